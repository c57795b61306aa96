/*
 * Passes the platform's back-gesture callback straight to the activity, so all back handling stays
 * in MainActivity's handleBack.
 */
package com.lanroren.android;

import android.window.OnBackInvokedCallback;

public final class BackInvokeCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokeCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.window.OnBackInvokedCallback
    public final void onBackInvoked() {
        this.activity.handleBack();
    }
}
