/*
 * Checked, so every method that throws it must declare or catch it. The cause may be null when no
 * lower exception exists.
 */
package config;

/**
 * Thrown when a tunnel configuration value cannot be read.
 */
public class ConfigParseException extends Exception {
    public ConfigParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
