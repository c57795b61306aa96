/*
 * Pairs a numeric session id with a label.
 */
package com.lanroren.android;

public record SessionIdRecord(long id, String label) {
}
