/*
 * Value pair of a connection session and its network, compared and hashed by both fields so that
 * pairs can serve as map or set keys.
 */
package com.lanroren.android;

import android.net.Network;


import java.util.Objects;

public final class NetworkBinding extends Base {
    public final ConnectionSession owner;
    public final Network network;

    public NetworkBinding(ConnectionSession connectionSession, Network network) {
        this.owner = connectionSession;
        this.network = network;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (!(obj instanceof NetworkBinding)) {
            return false;
        }
        NetworkBinding networkBinding = (NetworkBinding) obj;
        // Objects.equals accepts null fields, so two bindings whose fields are both null are
        // equal.
        return Objects.equals(this.owner, networkBinding.owner) && Objects.equals(this.network, networkBinding.network);
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Combines the two hashes as owner times 31 plus network; a null field hashes to 0.
        return (Objects.hashCode(this.owner) * 31) + Objects.hashCode(this.network);
    }

    @Override // java.lang.Object
    public String toString() {
        Object[] values = new Object[2];
        values[0] = this.owner;
        values[1] = this.network;
        String[] names;
        // The labels come from splitting "a;b" into a and b; for this literal the empty branch is
        // never taken.
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b".split(";");
        }
        StringBuilder builder = new StringBuilder();
        HashUtil.appendSimpleName(NetworkBinding.class, builder, "[");
        // Writes name=value pairs with a comma and space between them, so the output ends like
        // a=..., b=...].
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
