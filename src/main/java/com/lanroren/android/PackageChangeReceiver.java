/*
 * Turns package broadcasts into BackgroundTask jobs on the controller's scheduler, so onReceive
 * does no catalog work itself. Kind 0 handles a single-package intent and takes the name from its
 * data URI. Other kinds read EXTRA_CHANGED_PACKAGE_LIST and queue one task per name. The boolean
 * passed to each task is false for kind 0 and true for list entries.
 */
package com.lanroren.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class PackageChangeReceiver extends BroadcastReceiver {
    public final int kind;
    public final LanroRen app;

    public PackageChangeReceiver(LanroRen app, int kind) {
        this.kind = kind;
        this.app = app;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0 -> {
                VpnSessionController controller = app.controller;
                Uri data = intent.getData();
                // For a URI such as "package:com.x" the scheme-specific part is "com.x". With no
                // data URI the name is empty, and the task is still queued.
                String packageName = data == null ? "" : data.getSchemeSpecificPart();
                controller.scheduler.execute(
                        new BackgroundTask(controller, packageName, false, 1));
            }
            default -> {
                String[] changes = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                // A broadcast without the list queues nothing.
                if (changes == null) {
                    return;
                }
                for (String packageName : changes) {
                    VpnSessionController controller = app.controller;
                    controller.scheduler.execute(
                            new BackgroundTask(controller, packageName, true, 1));
                }
            }
        }
    }
}
