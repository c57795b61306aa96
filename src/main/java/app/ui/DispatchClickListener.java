/*
 * Routes a click by kind: kind 0 switches the MainActivity target to tab 2, and any other kind
 * dismisses a BottomSheet target, so the target must have the type its kind expects or the cast
 * throws.
 */
package app.ui;

import android.view.View;

import com.lanroren.android.MainActivity;

public final class DispatchClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public DispatchClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                ((MainActivity) target).setTab(2);
                return;
            default:
                ((BottomSheet) target).dismiss();
        }
    }
}
