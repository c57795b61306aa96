package com.lanroren.android;

import java.util.List;
import java.util.Objects;


/**
 * Immutable connection settings. servers is kept as the passed reference, so equality follows that
 * list's contents at compare time.
 */
public final class InstalledPackage extends Base {

    public final String address;

    public final String username;

    public final boolean enabled;

    public final boolean secure;

    public final boolean autoConnect;

    public final int port;

    public final String region;

    public final List servers;

    public InstalledPackage(final String address, final String username, final boolean enabled, final boolean secure, final boolean autoConnect, final int port, final String region, final List servers) {
        this.address = address;
        this.username = username;
        this.enabled = enabled;
        this.secure = secure;
        this.autoConnect = autoConnect;
        this.port = port;
        this.region = region;
        this.servers = servers;
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof InstalledPackage) {
            final InstalledPackage config = (InstalledPackage) other;
            // Primitive fields are compared first as a cheap reject before the null-safe object
            // comparisons.
            if (enabled == config.enabled && secure == config.secure && autoConnect == config.autoConnect
                    && port == config.port && Objects.equals(address, config.address)
                    && Objects.equals(username, config.username) && Objects.equals(region, config.region)
                    && Objects.equals(servers, config.servers)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = Boolean.hashCode(enabled) * 31;
        hash = (Boolean.hashCode(secure) + hash) * 31;
        // Port enters the fold as its raw int value. Booleans add 1231 or 1237, as
        // Boolean.hashCode defines.
        hash = ((Boolean.hashCode(autoConnect) + hash) * 31 + port) * 31;
        hash = HashUtil.hashCombine(address, hash, 31);
        hash = HashUtil.hashCombine(username, hash, 31);
        hash = HashUtil.hashCombine(region, hash, 31);
        return Objects.hashCode(servers) + hash;
    }

    @Override
    public String toString() {
        // Labels a to h must stay aligned with these eight values, in constructor order.
        final Object[] values = {address, username, enabled, secure, autoConnect, port, region, servers};
        final String[] names;
        if ("a;b;c;d;e;f;g;h".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e;f;g;h".split(";");
        }
        final StringBuilder builder = new StringBuilder();
        HashUtil.appendSimpleName(InstalledPackage.class, builder, "[");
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
