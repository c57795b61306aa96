/*
 * Copies a PeerBuilder into fixed fields. The key array is cloned, and the allowed IPs go into an
 * ordered, unmodifiable set.
 */
package config;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * A peer of the tunnel, fixed from a PeerBuilder.
 */
public final class Peer {
    public final byte[] publicKey;
    public final Optional<Endpoint> endpoint;
    public final Set<InterfaceAddress> allowedIps;
    public final Optional<Integer> persistentKeepalive;

    public Peer(PeerBuilder builder) {
        // builder.publicKey must be set before this runs; if it is null, the clone call throws
        // NullPointerException.
        publicKey = builder.publicKey.clone();
        // The Endpoint object is shared with the builder, including its mutable resolved cache.
        endpoint = builder.endpoint;
        allowedIps = Collections.unmodifiableSet(new LinkedHashSet<>(builder.allowedIps));
        persistentKeepalive = builder.persistentKeepalive;
    }
}
