/*
 * Takes a builder's address, DNS and application sets and copies each into an insertion-ordered,
 * unmodifiable set. The section keeps the builder's order, and later changes to the builder do not
 * reach it.
 */
package config;

import app.ui.InterfaceBuilder;

import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * The tunnel interface, fixed from an InterfaceBuilder. configuration holds the interface's key
 * pair; allowedApps are the only applications routed through the tunnel.
 */
public final class InterfaceSection {
    public final TunnelConfiguration configuration;
    public final Set<InterfaceAddress> addresses;
    public final Set<InetAddress> dnsServers;
    public final Set<String> allowedApps;
    public final Optional<Integer> mtu;

    public InterfaceSection(InterfaceBuilder builder) {
        // configuration and mtu are shared with the builder, not copied. TunnelConfig later reads
        // configuration.keyCodec from here for the private key.
        configuration = builder.configuration;
        addresses = Collections.unmodifiableSet(new LinkedHashSet<>(builder.addresses));
        dnsServers = Collections.unmodifiableSet(new LinkedHashSet<>(builder.dnsServers));
        allowedApps = Collections.unmodifiableSet(new LinkedHashSet<>(builder.includedApplications));
        mtu = builder.mtu;
    }
}
