package com.lanroren.android;


import java.util.List;
import java.util.Objects;

/**
 * Immutable snapshot of 39 fields. The constructor, equals, hashCode and toString each list every
 * field, so a new field must be added to all four.
 */
public final class StatusSnapshot extends Base {
    public final boolean active;
    public final boolean enabled;
    public final boolean connected;
    public final boolean hidden;
    public final String name;
    public final String account;
    public final String statusText;
    public final String label;
    public final String token;
    public final String failure;
    public final String diagnostics;
    public final String code;
    public final List items;
    public final ConnectionState state;
    public final UserProfile profile;
    public final long startedAt;
    public final AccountInfo serverInfo;
    public final TrafficSample traffic;
    public final SettingsSnapshot settings;
    public final AutoLaunchState tunnelConfig;
    public final List entries;
    public final String server;
    public final TunnelConfigRecord nodeSelection;
    public final RouteRecord route;
    public final long lastSeen;
    public final SessionIdRecord sessionId;
    public final ConfigEntry entry;
    public final ErrorInfo error;
    public final SubmissionRecord submission;
    public final AppState appState;
    public final SessionContext context;
    public final ConnectionInfo connection;
    public final RouteStatus routeStatus;
    public final List games;
    public final String sessionLabel;
    public final String subtitle;
    public final String host;
    public final AccountKey updateInfo;
    public final FlagState flagState;

    public StatusSnapshot(boolean active, boolean enabled, boolean connected, boolean hidden, String name, String account, String statusText, String label, String token, String failure, String diagnostics, String code, List items, ConnectionState state, UserProfile profile, long startedAt, AccountInfo serverInfo, TrafficSample traffic, SettingsSnapshot settings, AutoLaunchState tunnelConfig, List entries, String server, TunnelConfigRecord nodeSelection, RouteRecord route, long lastSeen, SessionIdRecord sessionId, ConfigEntry entry, ErrorInfo error, SubmissionRecord submission, AppState appState, SessionContext context, ConnectionInfo connection, RouteStatus routeStatus, List games, String sessionLabel, String subtitle, String host, AccountKey updateInfo, FlagState flagState) {
        this.active = active;
        this.enabled = enabled;
        this.connected = connected;
        this.hidden = hidden;
        this.name = name;
        this.account = account;
        this.statusText = statusText;
        this.label = label;
        this.token = token;
        this.failure = failure;
        this.diagnostics = diagnostics;
        this.code = code;
        this.items = items;
        this.state = state;
        this.profile = profile;
        this.startedAt = startedAt;
        this.serverInfo = serverInfo;
        this.traffic = traffic;
        this.settings = settings;
        this.tunnelConfig = tunnelConfig;
        this.entries = entries;
        this.server = server;
        this.nodeSelection = nodeSelection;
        this.route = route;
        this.lastSeen = lastSeen;
        this.sessionId = sessionId;
        this.entry = entry;
        this.error = error;
        this.submission = submission;
        this.appState = appState;
        this.context = context;
        this.connection = connection;
        this.routeStatus = routeStatus;
        this.games = games;
        this.sessionLabel = sessionLabel;
        this.subtitle = subtitle;
        this.host = host;
        this.updateInfo = updateInfo;
        this.flagState = flagState;
    }

    /**
     * Returns a copy in the STOPPING state. hidden is always cleared, lastSeen becomes 0 and
     * sessionId becomes null, while most other fields carry over.
     */
    public StatusSnapshot copyWithStopping(String label, boolean visualOnly) {
        // traffic must be non-null. Byte, packet and sample counters are kept; the three null
        // slots and the 0L replace the live values of the sample.
        TrafficSample updatedTraffic = new TrafficSample(traffic.downloadBytes, traffic.uploadBytes, null, null, traffic.latency, traffic.timestamp, 0L, traffic.label, null);
        // visualOnly forces disconnected. Otherwise the current connected flag is kept.
        boolean connected = !visualOnly && this.connected;
        String statusText = visualOnly ? "本地 VPN 已停止" : "正在停止本地 VPN";
        ConnectionInfo connection = this.connection;
        SessionContext context = this.context;
        // Diagnostics are rebuilt from the reduced sample and the unchanged context and
        // connection.
        String diagnostics = VpnSessionController.formatStatusSnapshot(updatedTraffic, context, connection);
        AppState appState = this.appState;
        // appState must be non-null. Only its config carries over; every other part is reset to
        // empty or unknown values.
        AppState updatedAppState = new AppState(Boolean.FALSE, new NodeStats(null, null, null, ""), SubscriptionStatus.unknown(), new IntTriple(null, null, null), appState.timestamp, "");
        return new StatusSnapshot(active, enabled, connected, false, name, account, statusText, label, token, failure, diagnostics, code, items, ConnectionState.STOPPING, profile, startedAt, serverInfo, updatedTraffic, settings, tunnelConfig, entries, server, nodeSelection, route, 0L, null, entry, error, submission, updatedAppState, context, connection, routeStatus, games, sessionLabel, subtitle, host, updateInfo, flagState);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null.
        if (!(o instanceof StatusSnapshot)) return false;
        StatusSnapshot value = (StatusSnapshot) o;
        // Primitive fields are compared first because they are the cheapest checks. All reference
        // fields allow null.
        return active == value.active
                && enabled == value.enabled
                && connected == value.connected
                && hidden == value.hidden
                && startedAt == value.startedAt
                && lastSeen == value.lastSeen
                && Objects.equals(name, value.name)
                && Objects.equals(account, value.account)
                && Objects.equals(statusText, value.statusText)
                && Objects.equals(label, value.label)
                && Objects.equals(token, value.token)
                && Objects.equals(failure, value.failure)
                && Objects.equals(diagnostics, value.diagnostics)
                && Objects.equals(code, value.code)
                && Objects.equals(items, value.items)
                && Objects.equals(state, value.state)
                && Objects.equals(profile, value.profile)
                && Objects.equals(serverInfo, value.serverInfo)
                && Objects.equals(traffic, value.traffic)
                && Objects.equals(settings, value.settings)
                && Objects.equals(tunnelConfig, value.tunnelConfig)
                && Objects.equals(entries, value.entries)
                && Objects.equals(server, value.server)
                && Objects.equals(nodeSelection, value.nodeSelection)
                && Objects.equals(route, value.route)
                && Objects.equals(sessionId, value.sessionId)
                && Objects.equals(entry, value.entry)
                && Objects.equals(error, value.error)
                && Objects.equals(submission, value.submission)
                && Objects.equals(appState, value.appState)
                && Objects.equals(context, value.context)
                && Objects.equals(connection, value.connection)
                && Objects.equals(routeStatus, value.routeStatus)
                && Objects.equals(games, value.games)
                && Objects.equals(sessionLabel, value.sessionLabel)
                && Objects.equals(subtitle, value.subtitle)
                && Objects.equals(host, value.host)
                && Objects.equals(updateInfo, value.updateInfo)
                && Objects.equals(flagState, value.flagState);
    }

    @Override
    public int hashCode() {
        // Each step adds one field's hash and multiplies by 31, with fields taken in the same
        // order as equals. The last field is added without the multiply, and overflow simply
        // wraps.
        int result = Boolean.hashCode(active) * 31;
        result = (Boolean.hashCode(enabled) + result) * 31;
        result = (Boolean.hashCode(connected) + result) * 31;
        result = (Boolean.hashCode(hidden) + result) * 31;
        result = (Long.hashCode(startedAt) + result) * 31;
        result = (Long.hashCode(lastSeen) + result) * 31;
        // String fields are folded in through HashUtil.hashCombine, using the same multiplier of
        // 31.
        result = HashUtil.hashCombine(name, result, 31);
        result = HashUtil.hashCombine(account, result, 31);
        result = HashUtil.hashCombine(statusText, result, 31);
        result = HashUtil.hashCombine(label, result, 31);
        result = HashUtil.hashCombine(token, result, 31);
        result = HashUtil.hashCombine(failure, result, 31);
        result = HashUtil.hashCombine(diagnostics, result, 31);
        result = HashUtil.hashCombine(code, result, 31);
        result = (Objects.hashCode(items) + result) * 31;
        result = (Objects.hashCode(state) + result) * 31;
        result = (Objects.hashCode(profile) + result) * 31;
        result = (Objects.hashCode(serverInfo) + result) * 31;
        result = (Objects.hashCode(traffic) + result) * 31;
        result = (Objects.hashCode(settings) + result) * 31;
        result = (Objects.hashCode(tunnelConfig) + result) * 31;
        result = (Objects.hashCode(entries) + result) * 31;
        result = HashUtil.hashCombine(server, result, 31);
        result = (Objects.hashCode(nodeSelection) + result) * 31;
        result = (Objects.hashCode(route) + result) * 31;
        result = (Objects.hashCode(sessionId) + result) * 31;
        result = (Objects.hashCode(entry) + result) * 31;
        result = (Objects.hashCode(error) + result) * 31;
        result = (Objects.hashCode(submission) + result) * 31;
        result = (Objects.hashCode(appState) + result) * 31;
        result = (Objects.hashCode(context) + result) * 31;
        result = (Objects.hashCode(connection) + result) * 31;
        result = (Objects.hashCode(routeStatus) + result) * 31;
        result = (Objects.hashCode(games) + result) * 31;
        result = HashUtil.hashCombine(sessionLabel, result, 31);
        result = HashUtil.hashCombine(subtitle, result, 31);
        result = HashUtil.hashCombine(host, result, 31);
        result = (Objects.hashCode(updateInfo) + result) * 31;
        return Objects.hashCode(flagState) + result;
    }

    @Override
    public String toString() {
        // Each index must line up with the same position in names. With fewer names, trailing
        // values are left out; with more, the loop runs past the array and throws.
        Object[] values = new Object[39];
        values[0] = active;
        values[1] = enabled;
        values[2] = connected;
        values[3] = hidden;
        values[4] = name;
        values[5] = account;
        values[6] = statusText;
        values[7] = label;
        values[8] = token;
        values[9] = failure;
        values[10] = diagnostics;
        values[11] = code;
        values[12] = items;
        values[13] = state;
        values[14] = profile;
        values[15] = startedAt;
        values[16] = serverInfo;
        values[17] = traffic;
        values[18] = settings;
        values[19] = tunnelConfig;
        values[20] = entries;
        values[21] = server;
        values[22] = nodeSelection;
        values[23] = route;
        values[24] = lastSeen;
        values[25] = sessionId;
        values[26] = entry;
        values[27] = error;
        values[28] = submission;
        values[29] = appState;
        values[30] = context;
        values[31] = connection;
        values[32] = routeStatus;
        values[33] = games;
        values[34] = sessionLabel;
        values[35] = subtitle;
        values[36] = host;
        values[37] = updateInfo;
        values[38] = flagState;
        String[] names;
        if ("a;b;c;d;e;f;g;h;i;j;k;l;m;n;o;p;q;r;s;t;u;v;w;x;y;z;A;B;C;D;E;F;G;H;I;J;K;L;M".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e;f;g;h;i;j;k;l;m;n;o;p;q;r;s;t;u;v;w;x;y;z;A;B;C;D;E;F;G;H;I;J;K;L;M".split(";");
        }
        StringBuilder builder = new StringBuilder();
        HashUtil.appendSimpleName(StatusSnapshot.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            // A separator goes only between pairs, so the text ends with the last pair followed by
            // "]".
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
