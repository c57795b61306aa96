package config;

import java.util.regex.Pattern;

/**
 * DEFAULT_ROUTES splits a comma-separated route list, so DEFAULT_ROUTES.split("0.0.0.0/0") gives
 * the single IPv4 default route.
 */
public final class RouteConstants {
    public static final Pattern DEFAULT_ROUTES = Pattern.compile("\\s*,\\s*");

    private RouteConstants() {
    }
}
