/*
 * Describes a link by type with optional signal, band, channel and speed; unknown() gives
 * "UNKNOWN" with every number null.
 */
package com.lanroren.android;

public record ConnectionInfo(
        String type,
        Integer signal,
        Integer band,
        Integer channel,
        Integer speed) {
    public static ConnectionInfo unknown() {
        return new ConnectionInfo("UNKNOWN", null, null, null, null);
    }
}
