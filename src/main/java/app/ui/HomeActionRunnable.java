/*
 * Performs one of three home-screen actions, chosen by kind when run. The command kinds read the
 * owner's command fields at run time, so the values current at click time reach handleAction. The
 * settings kind starts a VPN settings intent and falls back to a toast if starting it throws.
 */
package app.ui;

import android.content.Intent;

import com.lanroren.android.MainActivity;

/**
 * Kind 0 handles primaryCommand and kind 1 handles secondaryCommand. Any other kind opens the system VPN
 * settings.
 */
public final class HomeActionRunnable implements Runnable {
    public final int kind;
    public final HomeView owner;
    public final MainActivity activity;

    public HomeActionRunnable(HomeView view, MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.owner = view;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.handleAction(owner.primaryCommand);
                return;
            case 1:
                activity.handleAction(owner.secondaryCommand);
                return;
            default:
                MainActivity mainActivity = activity;
                // Throws NullPointerException before opening settings if systemChecker is null.
                owner.controller.systemChecker.getClass();
                Intent intent = new Intent("android.settings.VPN_SETTINGS");
                try {
                    // ActivityNotFoundException is a RuntimeException, so a device without this
                    // settings screen ends in the toast instead of a crash.
                    mainActivity.startActivity(intent);
                } catch (RuntimeException ignored) {
                    mainActivity.showToast("系统没有提供这个设置入口");
                }
        }
    }
}
