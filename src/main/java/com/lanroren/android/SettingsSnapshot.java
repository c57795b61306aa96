/*
 * Immutable snapshot of thirteen device and app settings. It is compared field by field, hashed
 * over the same fields, and printed in declaration order.
 */
package com.lanroren.android;

import java.util.Objects;


/**
 * Immutable settings snapshot. vpnAuthorized, vpnChannelEnabled and networkBlocked are boxed and
 * may be null, and null compares equal only to null.
 */
public final class SettingsSnapshot extends Base {

    public final Boolean vpnAuthorized;

    public final boolean notificationsEnabled;

    public final Boolean vpnChannelEnabled;

    public final boolean notificationPermission;

    public final boolean backgroundRestricted;

    public final boolean ignoringBatteryOptimizations;

    public final boolean powerSaveMode;

    public final boolean deviceIdle;

    public final boolean interactive;

    public final boolean privateDnsActive;

    public final String privateDnsServer;

    public final String networkType;

    public final Boolean networkBlocked;

    /**
     * Thirteen positional arguments, eleven of them boolean or Boolean, so swapping two neighbours
     * still compiles. Callers must follow declaration order.
     */
    public SettingsSnapshot(final Boolean vpnAuthorized, final boolean notificationsEnabled, final Boolean vpnChannelEnabled, final boolean notificationPermission, final boolean backgroundRestricted, final boolean ignoringBatteryOptimizations, final boolean powerSaveMode, final boolean deviceIdle, final boolean interactive, final boolean privateDnsActive, final String privateDnsServer, final String networkType, final Boolean networkBlocked) {
        this.vpnAuthorized = vpnAuthorized;
        this.notificationsEnabled = notificationsEnabled;
        this.vpnChannelEnabled = vpnChannelEnabled;
        this.notificationPermission = notificationPermission;
        this.backgroundRestricted = backgroundRestricted;
        this.ignoringBatteryOptimizations = ignoringBatteryOptimizations;
        this.powerSaveMode = powerSaveMode;
        this.deviceIdle = deviceIdle;
        this.interactive = interactive;
        this.privateDnsActive = privateDnsActive;
        this.privateDnsServer = privateDnsServer;
        this.networkType = networkType;
        this.networkBlocked = networkBlocked;
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof SettingsSnapshot) {
            final SettingsSnapshot snapshot = (SettingsSnapshot) other;
            // The eight primitive flags are compared first and the boxed and String fields after.
            // Equals must keep covering all thirteen fields that hashCode uses.
            if (notificationsEnabled == snapshot.notificationsEnabled && notificationPermission == snapshot.notificationPermission
                    && backgroundRestricted == snapshot.backgroundRestricted && ignoringBatteryOptimizations == snapshot.ignoringBatteryOptimizations
                    && powerSaveMode == snapshot.powerSaveMode && deviceIdle == snapshot.deviceIdle
                    && interactive == snapshot.interactive && privateDnsActive == snapshot.privateDnsActive
                    && Objects.equals(vpnAuthorized, snapshot.vpnAuthorized) && Objects.equals(vpnChannelEnabled, snapshot.vpnChannelEnabled)
                    && Objects.equals(privateDnsServer, snapshot.privateDnsServer) && Objects.equals(networkType, snapshot.networkType)
                    && Objects.equals(networkBlocked, snapshot.networkBlocked)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash folds the eight primitive flags first, then vpnAuthorized and
        // vpnChannelEnabled, then both Strings through HashUtil.hashCombine, and networkBlocked
        // last. This order differs from declaration order. As an example, notificationsEnabled
        // true starts the hash at 1231 * 31 = 38161, and false starts it at 1237 * 31 = 38347.
        int hash = Boolean.hashCode(notificationsEnabled) * 31;
        hash = (Boolean.hashCode(notificationPermission) + hash) * 31;
        hash = (Boolean.hashCode(backgroundRestricted) + hash) * 31;
        hash = (Boolean.hashCode(ignoringBatteryOptimizations) + hash) * 31;
        hash = (Boolean.hashCode(powerSaveMode) + hash) * 31;
        hash = (Boolean.hashCode(deviceIdle) + hash) * 31;
        hash = (Boolean.hashCode(interactive) + hash) * 31;
        hash = (Boolean.hashCode(privateDnsActive) + hash) * 31;
        // Objects.hashCode gives 0 for null, 1231 for true and 1237 for false, so the three states
        // of each boxed flag hash differently.
        hash = (Objects.hashCode(vpnAuthorized) + hash) * 31;
        hash = (Objects.hashCode(vpnChannelEnabled) + hash) * 31;
        hash = HashUtil.hashCombine(privateDnsServer, hash, 31);
        hash = HashUtil.hashCombine(networkType, hash, 31);
        return Objects.hashCode(networkBlocked) + hash;
    }

    @Override
    public String toString() {
        // Values are listed in declaration order, unlike hashCode, and the thirteen labels split
        // below must stay in step with them.
        final Object[] values = {vpnAuthorized, notificationsEnabled, vpnChannelEnabled, notificationPermission, backgroundRestricted, ignoringBatteryOptimizations, powerSaveMode,
                deviceIdle, interactive, privateDnsActive, privateDnsServer, networkType, networkBlocked};
        final String[] names;
        if ("a;b;c;d;e;f;g;h;i;j;k;l;m".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e;f;g;h;i;j;k;l;m".split(";");
        }
        final StringBuilder builder = new StringBuilder();
        HashUtil.appendSimpleName(SettingsSnapshot.class, builder, "[");
        // Prints one "label=value" pair per label with ", " between them, and a null boxed flag
        // prints as null.
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }

}
