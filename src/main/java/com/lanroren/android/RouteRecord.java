/*
 * Holds a route's seen times, label, items, nullable counters and a note.
 */
package com.lanroren.android;

import java.util.List;

public record RouteRecord(
    long firstSeen,
    long lastSeen,
    String label,
    List<String> items,
    Long bytes,
    Long retries,
    Long limit,
    String note
) {
}
