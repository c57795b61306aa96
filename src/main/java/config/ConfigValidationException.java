/*
 * The message passed up is null, so getMessage() returns null and only the wrapped cause describes
 * what failed.
 */
package config;

/**
 * Thrown when configuration values were read but do not make a valid tunnel. It is a kind of
 * ConfigParseException, so callers that declare that exception also pass this one on.
 */
public final class ConfigValidationException extends ConfigParseException {
    public ConfigValidationException(Throwable cause) {
        super(null, cause);
    }
}
