/*
 * Applies one auto-launch choice to a VpnSessionController: it updates the controller's in-memory
 * settings, empties any pending launch when turning the option off, and persists the choice under
 * "auto_launch_single".
 */
package com.lanroren.android;

public final class AutoLaunchToggle implements ThrowingRunnable {

    public final VpnSessionController tunnel;

    public final boolean autoLaunch;

    public AutoLaunchToggle(final VpnSessionController tunnel, final boolean autoLaunch) {
        this.tunnel = tunnel;
        this.autoLaunch = autoLaunch;
    }

    @Override
    public void run() {
        final var tunnel = this.tunnel;
        tunnel.autoLaunchSetting = new AutoLaunchState(autoLaunch);
        tunnel.autoLaunchSingle = autoLaunch;
        if (!autoLaunch) {
            // NullOperator yields null here, so this leaves pendingLaunch empty.
            tunnel.pendingLaunch.updateAndGet(new NullOperator(1));
        }
        tunnel.preferences.edit().putBoolean("auto_launch_single", autoLaunch).apply();
    }

}
