/*
 * Checks host text against an IPv4 pattern and an IPv6 pattern before handing it to
 * InetAddress.getByName. Only text shaped like a numeric address ever reaches that call. Every
 * failure is reported as ConfigParseException, with the original host text in the message.
 */
package config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Turns numeric address text into an InetAddress without any name lookup.
 */
public final class HostResolver {
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    /**
     * This is a loose shape check: hex digits, colons and dots with at least one colon, such as
     * "fe80::1". Malformed text that still fits the shape is left for getByName to reject.
     */
    private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*");

    private HostResolver() {
    }

    /** Accepts dotted IPv4 and IPv6 text (brackets allowed); a host name is refused. */
    public static InetAddress resolve(String host) throws ConfigParseException {
        // Brackets are stripped only when both are present. "[::1]" becomes "::1", while "[::1" is
        // checked as is and fails both patterns.
        String text = host != null && host.startsWith("[") && host.endsWith("]")
                ? host.substring(1, host.length() - 1) : host;
        if (text == null || !IPV4.matcher(text).matches() && !IPV6.matcher(text).matches())
            throw new ConfigParseException("Not a numeric address: " + host, null);
        try {
            return InetAddress.getByName(text);
        } catch (UnknownHostException e) {
            throw new ConfigParseException("Not a numeric address: " + host, e);
        }
    }
}
