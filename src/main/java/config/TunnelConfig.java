/*
 * Fixes a TunnelConfiguration into an interface section and a copied peer list, then renders them
 * as text. line() leaves out any key whose value is empty, and join() writes collections as
 * comma-separated values in iteration order. The private key is always read from the interface
 * section's configuration.
 */
package config;

import crypto.KeyCodec;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A finished tunnel configuration. toWgQuickString() gives it as the text the native tunnel
 * starts from.
 */
public final class TunnelConfig {
    public final InterfaceSection settings;
    public final List<Peer> peers;

    public TunnelConfig(TunnelConfiguration configuration) {
        settings = configuration.interfaceSection;
        // List.copyOf returns an unmodifiable copy and throws on null elements. Peers added to
        // configuration.peers afterwards are not seen.
        peers = List.copyOf(configuration.peers);
    }

    /**
     * One [Interface] section (private key, addresses, DNS, MTU) and one [Peer] section per peer
     * (public key, endpoint, allowed IPs, keepalive), one "Key = value" line each; empty values
     * are left out.
     */
    public String toWgQuickString() {
        StringBuilder text = new StringBuilder("[Interface]\n");
        // The section's configuration must have been made with kind 3. Otherwise keyCodec is null
        // and this call throws NullPointerException.
        line(text, "PrivateKey", ((KeyCodec) settings.configuration.keyCodec).privateKey());
        line(text, "Address", join(settings.addresses));
        List<String> dns = new ArrayList<>();
        for (InetAddress server : settings.dnsServers) dns.add(server.getHostAddress());
        line(text, "DNS", join(dns));
        // An empty mtu maps to "", which line() skips, so no MTU line is written.
        line(text, "MTU", settings.mtu.map(String::valueOf).orElse(""));
        for (Peer peer : peers) {
            text.append("\n[Peer]\n");
            line(text, "PublicKey", Base64.getEncoder().encodeToString(peer.publicKey));
            // String.valueOf uses Endpoint.toString, which gives host:port with IPv6 brackets.
            line(text, "Endpoint", peer.endpoint.map(String::valueOf).orElse(""));
            line(text, "AllowedIPs", join(peer.allowedIps));
            line(text, "PersistentKeepalive", peer.persistentKeepalive.map(String::valueOf).orElse(""));
        }
        return text.toString();
    }

    private static void line(StringBuilder text, String key, String value) {
        if (!value.isEmpty()) text.append(key).append(" = ").append(value).append('\n');
    }

    private static String join(Iterable<?> values) {
        StringBuilder text = new StringBuilder();
        for (Object value : values) text.append(text.length() == 0 ? "" : ", ").append(value);
        return text.toString();
    }
}
