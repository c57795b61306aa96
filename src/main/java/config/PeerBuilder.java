/*
 * Mutable holder that starts empty: no key, no endpoint, no allowed IPs and no keepalive.
 */
package config;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * The peer's fields, filled one by one before a Peer is made from them.
 */
public final class PeerBuilder {
    /**
     * Stays null until assigned, and the Peer constructor clones it.
     */
    public byte[] publicKey;
    public Optional<Endpoint> endpoint = Optional.empty();
    public final Set<InterfaceAddress> allowedIps = new LinkedHashSet<>();
    public Optional<Integer> persistentKeepalive = Optional.empty();
}
