/*
 * Applies system-bar, cutout and keyboard insets to the activity's layout. The root view gets side
 * and top padding and the overlay sheet gets bottom padding. The activity's inset fields are
 * updated before it recomputes its own padding.
 */
package com.lanroren.android;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public WindowInsetsListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        int left;
        int top;
        int right;
        int bottom;
        int imeBottom;
        // From API 30, insets are read by type and the keyboard height is read separately. Older
        // releases use the system-window insets and take the keyboard height as zero.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            left = insets.left;
            top = insets.top;
            right = insets.right;
            bottom = insets.bottom;
            imeBottom = windowInsets.getInsets(WindowInsets.Type.ime()).bottom;
        } else {
            left = windowInsets.getSystemWindowInsetLeft();
            top = windowInsets.getSystemWindowInsetTop();
            right = windowInsets.getSystemWindowInsetRight();
            bottom = windowInsets.getSystemWindowInsetBottom();
            imeBottom = 0;
        }
        // Bottom padding stays 0 here; the bottom inset goes to the sheet and to the activity
        // instead.
        view.setPadding(left, top, right, 0);
        MainActivity mainActivity = this.activity;
        mainActivity.topInset = bottom;
        // True only when the keyboard is taller than the bottom bar: a keyboard of 800 over a bar
        // of 48 gives true.
        mainActivity.insetsHidden = imeBottom > bottom;
        // Takes the larger of bar and keyboard so the sheet clears whichever one is on top; 48 and
        // 800 give 800.
        int bottomPadding = mainActivity.bottomInset = Math.max(bottom, imeBottom);
        ((LinearLayout) mainActivity.overlay.sheet).setPadding(0, 0, 0, bottomPadding);
        mainActivity.updatePadding();
        // Returned unconsumed so child views still receive the insets.
        return windowInsets;
    }
}
