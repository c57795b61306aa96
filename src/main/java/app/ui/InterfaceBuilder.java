package app.ui;

import config.InterfaceAddress;
import config.TunnelConfiguration;

import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * The tunnel interface's fields, filled one by one before a config.InterfaceSection is made from
 * them. configuration is the key pair; included and excluded applications are exclusive.
 */
public final class InterfaceBuilder {
    public final Set<String> includedApplications = new LinkedHashSet<>();
    public final Set<String> excludedApplications = new LinkedHashSet<>();
    public final Set<InterfaceAddress> addresses = new LinkedHashSet<>();
    public final Set<InetAddress> dnsServers = new LinkedHashSet<>();
    public TunnelConfiguration configuration;
    public Optional<Integer> mtu = Optional.empty();
}
