package com.lanroren.android;

import java.util.Objects;


/**
 * Immutable settings snapshot. vpnEnabled, ipv6 and mtuOverride are boxed and may be null, and
 * null compares equal only to null.
 */
public final class SettingsSnapshot extends Base {

    public final Boolean vpnEnabled;

    public final boolean notify;

    public final Boolean ipv6;

    public final boolean splitTunnel;

    public final boolean dnsOverride;

    public final boolean bypassLan;

    public final boolean keepAlive;

    public final boolean logEnabled;

    public final boolean autoReconnect;

    public final boolean allowRoaming;

    public final String dnsServer;

    public final String mode;

    public final Boolean mtuOverride;

    public SettingsSnapshot(final Boolean vpnEnabled, final boolean notify, final Boolean ipv6, final boolean splitTunnel, final boolean dnsOverride, final boolean bypassLan, final boolean keepAlive, final boolean logEnabled, final boolean autoReconnect, final boolean allowRoaming, final String dnsServer, final String mode, final Boolean mtuOverride) {
        this.vpnEnabled = vpnEnabled;
        this.notify = notify;
        this.ipv6 = ipv6;
        this.splitTunnel = splitTunnel;
        this.dnsOverride = dnsOverride;
        this.bypassLan = bypassLan;
        this.keepAlive = keepAlive;
        this.logEnabled = logEnabled;
        this.autoReconnect = autoReconnect;
        this.allowRoaming = allowRoaming;
        this.dnsServer = dnsServer;
        this.mode = mode;
        this.mtuOverride = mtuOverride;
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof SettingsSnapshot) {
            final SettingsSnapshot snapshot = (SettingsSnapshot) other;
            // Primitive flags are checked before the nullable fields, which go through
            // Objects.equals.
            if (notify == snapshot.notify && splitTunnel == snapshot.splitTunnel
                    && dnsOverride == snapshot.dnsOverride && bypassLan == snapshot.bypassLan
                    && keepAlive == snapshot.keepAlive && logEnabled == snapshot.logEnabled
                    && autoReconnect == snapshot.autoReconnect && allowRoaming == snapshot.allowRoaming
                    && Objects.equals(vpnEnabled, snapshot.vpnEnabled) && Objects.equals(ipv6, snapshot.ipv6)
                    && Objects.equals(dnsServer, snapshot.dnsServer) && Objects.equals(mode, snapshot.mode)
                    && Objects.equals(mtuOverride, snapshot.mtuOverride)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hash order is not constructor order: the eight primitive flags come first, then
        // vpnEnabled, ipv6, dnsServer, mode and mtuOverride. Changing this order alters every hash
        // but not equality.
        int hash = Boolean.hashCode(notify) * 31;
        hash = (Boolean.hashCode(splitTunnel) + hash) * 31;
        hash = (Boolean.hashCode(dnsOverride) + hash) * 31;
        hash = (Boolean.hashCode(bypassLan) + hash) * 31;
        hash = (Boolean.hashCode(keepAlive) + hash) * 31;
        hash = (Boolean.hashCode(logEnabled) + hash) * 31;
        hash = (Boolean.hashCode(autoReconnect) + hash) * 31;
        hash = (Boolean.hashCode(allowRoaming) + hash) * 31;
        hash = (Objects.hashCode(vpnEnabled) + hash) * 31;
        hash = (Objects.hashCode(ipv6) + hash) * 31;
        hash = HashUtil.hashCombine(dnsServer, hash, 31);
        hash = HashUtil.hashCombine(mode, hash, 31);
        return Objects.hashCode(mtuOverride) + hash;
    }

    @Override
    public String toString() {
        // Thirteen values in constructor order pair by index with labels a to m. A value without a
        // label is dropped, and a label without a value throws ArrayIndexOutOfBoundsException.
        final Object[] values = {vpnEnabled, notify, ipv6, splitTunnel, dnsOverride, bypassLan, keepAlive,
                logEnabled, autoReconnect, allowRoaming, dnsServer, mode, mtuOverride};
        final String[] names;
        if ("a;b;c;d;e;f;g;h;i;j;k;l;m".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e;f;g;h;i;j;k;l;m".split(";");
        }
        final StringBuilder builder = new StringBuilder();
        HashUtil.appendSimpleName(SettingsSnapshot.class, builder, "[");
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
