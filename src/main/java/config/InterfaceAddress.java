/*
 * Parses "address/prefix" text into an address and a prefix length. HostResolver accepts only
 * numeric addresses, and the prefix is checked against the address family. toString writes the
 * pair back in the same slash form.
 */
package config;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * An address with its prefix length, written "address/prefix".
 */
public final class InterfaceAddress {
    public final InetAddress address;
    public final int prefix;

    public InterfaceAddress(InetAddress address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    /** Without "/prefix" the whole address is meant: 32 bits for IPv4, 128 for IPv6. */
    public static InterfaceAddress parse(String text) throws ConfigParseException {
        // A null text throws NullPointerException here, before any check.
        int slash = text.indexOf('/');
        InetAddress address = HostResolver.resolve(slash < 0 ? text : text.substring(0, slash));
        int max = address instanceof Inet4Address ? 32 : 128;
        int prefix;
        try {
            // parseInt also accepts a sign, so "/+24" reads as 24, while "/-1" parses and is then
            // caught by the range check.
            prefix = slash < 0 ? max : Integer.parseInt(text.substring(slash + 1));
        } catch (NumberFormatException e) {
            throw new ConfigParseException("Invalid prefix length: " + text, e);
        }
        // Both ends are inclusive, so "/0" and "/32" are accepted for IPv4.
        if (prefix < 0 || prefix > max) throw new ConfigParseException("Invalid prefix length: " + text, null);
        return new InterfaceAddress(address, prefix);
    }

    @Override
    public String toString() {
        return address.getHostAddress() + "/" + prefix;
    }
}
