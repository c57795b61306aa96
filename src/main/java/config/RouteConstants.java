package config;

import java.util.regex.Pattern;

/**
 * LIST_SEPARATOR splits a comma-separated list, so LIST_SEPARATOR.split("0.0.0.0/0") gives the
 * single IPv4 default route.
 */
public final class RouteConstants {
    public static final Pattern LIST_SEPARATOR = Pattern.compile("\\s*,\\s*");

    private RouteConstants() {
    }
}
