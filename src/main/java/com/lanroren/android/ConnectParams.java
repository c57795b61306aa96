/*
 * Groups the settings and flags passed together when starting a connection.
 */
package com.lanroren.android;

import org.json.JSONObject;

public record ConnectParams(JSONObject config, NodeStats assignedSnapshot, long connectNonce,
                            long disconnectGuard, boolean enabled, boolean secure) {
}
