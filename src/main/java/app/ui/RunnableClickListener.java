/*
 * Wraps a Runnable as a view click listener, so each click runs the stored callback exactly once
 * on whichever thread delivers the click. A variant outside 0 to 2 reaches the default branch
 * instead of failing.
 */
package app.ui;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    // Which listener this instance stands for; every variant runs the callback
    public final int variant;

    public final Runnable callback;

    public RunnableClickListener(Runnable callback, int variant) {
        this.variant = variant;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        switch (this.variant) {
            case 0:
                this.callback.run();
                return;
            case 1:
                this.callback.run();
                return;
            case 2:
                this.callback.run();
                return;
            default:
                this.callback.run();
                return;
        }
    }
}
