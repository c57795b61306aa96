package com.lanroren.android;

/**
 * Plain immutable holder; the record does no checking of status code or time.
 */
public record ErrorRecord(
    String category,
    String reason,
    int statusCode,
    String detail,
    String message,
    long timestamp
) {
}
