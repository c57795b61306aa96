/*
 * Wraps one MainActivity operation in a Runnable, chosen by an integer code at construction. Code
 * 0 runs the pending action, 1 switches to tab 1 and 2 refreshes the back callback. Any other code
 * closes settings and refreshes navigation.
 */
package com.lanroren.android;

public final class MainActionRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActionRunnable(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // pendingAction is read when the runnable runs, not when it was created.
                mainActivity.handleAction(mainActivity.pendingAction);
                break;
            }
            case 1: {
                this.activity.setTab(1);
                break;
            }
            case 2: {
                this.activity.updateBackCallback();
                break;
            }
            default: {
                MainActivity mainActivity = this.activity;
                mainActivity.settingsOpen = false;
                mainActivity.updateNavigation();
                break;
            }
        }
    }
}
