/*
 * Scroll listener: kind 0 drains an IconCache's queue, and any other kind makes a RoutePage report
 * its visible routes. The target's class must match the kind, or the cast throws.
 */
package app.ui;

import android.view.ViewTreeObserver;

public final class ScrollCallback implements ViewTreeObserver.OnScrollChangedListener {
    public final Object target;
    public final int kind;

    public ScrollCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onScrollChanged() {
        switch (kind) {
            case 0 -> ((IconCache) target).processQueue();
            default -> ((RoutePage) target).reportVisibleRoutes();
        }
    }
}
