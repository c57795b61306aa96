/*
 * Application entry point that creates the VPN session controller when the process starts. It then
 * registers two package-change receivers: one for package install, removal and change broadcasts,
 * and one for external-storage apps becoming available.
 */
package com.lanroren.android;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public final class LanroRen extends Application {
    public VpnSessionController controller;

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        this.controller = new VpnSessionController(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        intentFilter.addAction("android.intent.action.PACKAGE_CHANGED");
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package");
        // The int argument selects the receiver's mode; mode 1 is used below for the
        // external-applications filter.
        PackageChangeReceiver packageChangeReceiver = new PackageChangeReceiver(this, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED takes effect from API 33; older releases use the call without
            // flags.
            registerReceiver(packageChangeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(packageChangeReceiver, intentFilter);
        }
        // This broadcast carries no package URI, so it gets its own filter with no data scheme.
        IntentFilter intentFilter2 = new IntentFilter("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE");
        PackageChangeReceiver packageChangeReceiver2 = new PackageChangeReceiver(this, 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(packageChangeReceiver2, intentFilter2, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(packageChangeReceiver2, intentFilter2);
        }
    }
}
