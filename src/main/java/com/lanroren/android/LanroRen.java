package com.lanroren.android;

import android.app.Application;
import android.content.IntentFilter;
import android.os.Build;

public final class LanroRen extends Application {
    public VpnSessionController app;

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        // The controller is set before any receiver registers, so a broadcast arriving just after
        // registration finds it in place.
        this.app = new VpnSessionController(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        intentFilter.addAction("android.intent.action.PACKAGE_CHANGED");
        // Package broadcasts carry a package data URI. Without this scheme the filter matches none
        // of them.
        intentFilter.addDataScheme("package");
        PackageChangeReceiver packageChangeReceiver = new PackageChangeReceiver(this, 0);
        if (Build.VERSION.SDK_INT >= 33) {
            // Flag 4 is Context.RECEIVER_NOT_EXPORTED, which takes effect from API 33; older
            // releases use the call without flags.
            registerReceiver(packageChangeReceiver, intentFilter, 4);
        } else {
            registerReceiver(packageChangeReceiver, intentFilter);
        }
        // This broadcast has no data URI, so it gets its own filter without the package scheme.
        IntentFilter intentFilter2 = new IntentFilter("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE");
        PackageChangeReceiver packageChangeReceiver2 = new PackageChangeReceiver(this, 1);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(packageChangeReceiver2, intentFilter2, 4);
        } else {
            registerReceiver(packageChangeReceiver2, intentFilter2);
        }
    }
}
