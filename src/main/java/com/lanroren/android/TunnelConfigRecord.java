package com.lanroren.android;

/**
 * Plain immutable holder; the record does no checking of port or expiry.
 */
public record TunnelConfigRecord(
    String host,
    String name,
    int port,
    String path,
    String token,
    long expiresAt
) {
}
