/*
 * Holds a peer address as host text and a port, and prints it in host:port form. resolved and
 * resolvedAt start as null and Instant.EPOCH and stay that way until something stores a lookup
 * result in these public mutable fields.
 */
package config;

import java.time.Instant;
import java.util.regex.Pattern;

/**
 * A peer's host and port. literal is true when host is a numeric address; for a host name,
 * resolved caches a literal Endpoint looked up at resolvedAt (guarded by lock).
 */
public final class Endpoint {
    /** Characters that would end the host:port part of a URI. */
    public static final Pattern FORBIDDEN_CHARACTERS = Pattern.compile("[/?#@\\s]");

    public final String host;
    public final boolean literal;
    public final int port;
    public final Object lock = new Object();
    public Endpoint resolved;
    public Instant resolvedAt = Instant.EPOCH;

    public Endpoint(String host, boolean literal, int port) {
        this.host = host;
        this.literal = literal;
        this.port = port;
    }

    /** IPv6 hosts are bracketed, as in "[2001:db8::1]:51820". */
    @Override
    public String toString() {
        return (host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host) + ":" + port;
    }
}
