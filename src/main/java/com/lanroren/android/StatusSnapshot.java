/*
 * Carries a complete status picture (login, connection, traffic, app state, selections and more)
 * as one immutable value, so any change means building a new instance. copyWithStopping is the one
 * derived copy. It moves the snapshot into ConnectionState.STOPPING, reduces the traffic sample,
 * resets the app state and clears the launch fields. equals and hashCode cover all 39 fields, so
 * two snapshots are equal only when every field matches. toString labels the values with single
 * letters in field order.
 */
package com.lanroren.android;


import java.util.List;
import java.util.Objects;

/**
 * Immutable snapshot of 39 fields. The constructor, equals, hashCode and toString each list every
 * field, so a new field must be added to all four.
 */
public final class StatusSnapshot extends Base {
    public final boolean loggedIn;
    public final boolean busy;
    public final boolean connected;
    public final boolean canStart;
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
    public final long accountRefreshedAt;
    public final AccountInfo serverInfo;
    public final TrafficSample traffic;
    public final SettingsSnapshot settings;
    public final AutoLaunchState autoLaunch;
    public final List entries;
    public final String catalogError;
    public final ErrorRecord lastError;
    public final RouteRecord route;
    public final long lastSeen;
    /**
     * copyWithStopping always sets this to null in the copy it returns.
     */
    public final SessionIdRecord pendingLaunch;
    public final ConfigEntry entry;
    public final Capabilities error;
    public final SubmissionRecord submission;
    public final AppState appState;
    public final SessionContext context;
    public final ConnectionInfo connection;
    public final RouteStatus routeStatus;
    public final List games;
    public final String selectedApp;
    public final String gameSelection;
    public final String appSelection;
    public final AccountKey updateInfo;
    public final FlagState savedAccount;

    /**
     * Parameter order matches field declaration order. Each argument is stored unchanged, so lists
     * and nested objects are shared with the caller, not copied.
     */
    public StatusSnapshot(boolean loggedIn, boolean busy, boolean connected, boolean canStart, String name, String account, String statusText, String label, String token, String failure, String diagnostics, String code, List items, ConnectionState state, UserProfile profile, long accountRefreshedAt, AccountInfo serverInfo, TrafficSample traffic, SettingsSnapshot settings, AutoLaunchState autoLaunch, List entries, String catalogError, ErrorRecord lastError, RouteRecord route, long lastSeen, SessionIdRecord pendingLaunch, ConfigEntry entry, Capabilities error, SubmissionRecord submission, AppState appState, SessionContext context, ConnectionInfo connection, RouteStatus routeStatus, List games, String selectedApp, String gameSelection, String appSelection, AccountKey updateInfo, FlagState savedAccount) {
        this.loggedIn = loggedIn;
        this.busy = busy;
        this.connected = connected;
        this.canStart = canStart;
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
        this.accountRefreshedAt = accountRefreshedAt;
        this.serverInfo = serverInfo;
        this.traffic = traffic;
        this.settings = settings;
        this.autoLaunch = autoLaunch;
        this.entries = entries;
        this.catalogError = catalogError;
        this.lastError = lastError;
        this.route = route;
        this.lastSeen = lastSeen;
        this.pendingLaunch = pendingLaunch;
        this.entry = entry;
        this.error = error;
        this.submission = submission;
        this.appState = appState;
        this.context = context;
        this.connection = connection;
        this.routeStatus = routeStatus;
        this.games = games;
        this.selectedApp = selectedApp;
        this.gameSelection = gameSelection;
        this.appSelection = appSelection;
        this.updateInfo = updateInfo;
        this.savedAccount = savedAccount;
    }

    /**
     * Returns a copy in the STOPPING state. canStart is always cleared, lastSeen becomes 0 and
     * pendingLaunch becomes null, while most other fields carry over.
     */
    public StatusSnapshot copyWithStopping(String label, boolean visualOnly) {
        // traffic must be non-null. Byte, packet and sample counters are kept; the three null
        // slots and the 0L replace the live values of the sample.
        TrafficSample updatedTraffic = new TrafficSample(traffic.downloadBytes, traffic.uploadBytes, null, null, traffic.handshakeMillis, traffic.timestamp, 0L, traffic.sampleError, null);
        // visualOnly forces disconnected. Otherwise the current connected flag is kept.
        boolean connected = !visualOnly && this.connected;
        // The status text is always replaced, and visualOnly picks one of two fixed texts. The
        // label argument replaces the old label, while name, account and token carry over.
        String statusText = visualOnly ? "本地 VPN 已停止" : "正在停止本地 VPN";
        // These locals hold the same references that go into the new snapshot, so the rebuilt
        // diagnostics describe exactly the context and connection the copy carries.
        ConnectionInfo connection = this.connection;
        SessionContext context = this.context;
        // Diagnostics are rebuilt from the reduced sample and the unchanged context and
        // connection.
        String diagnostics = VpnSessionController.formatStatusSnapshot(updatedTraffic, context, connection);
        AppState appState = this.appState;
        // appState must be non-null. Only its config carries over; every other part is reset to
        // empty or unknown values.
        AppState updatedAppState = new AppState(Boolean.FALSE, new NodeStats(null, null, null, ""), SubscriptionStatus.unknown(), new IntTriple(null, null, null), appState.timestamp, "");
        // Position matters in this 39-argument call. label from the argument, false for canStart,
        // STOPPING for state, 0L for lastSeen and null for pendingLaunch replace values, and every
        // other argument is this instance's own field. Example: with visualOnly false and
        // connected true, the copy is still connected, is STOPPING and cannot start. With
        // visualOnly true, it is disconnected as well.
        return new StatusSnapshot(loggedIn, busy, connected, false, name, account, statusText, label, token, failure, diagnostics, code, items, ConnectionState.STOPPING, profile, accountRefreshedAt, serverInfo, updatedTraffic, settings, autoLaunch, entries, catalogError, lastError, route, 0L, null, entry, error, submission, updatedAppState, context, connection, routeStatus, games, selectedApp, gameSelection, appSelection, updateInfo, savedAccount);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null.
        if (!(o instanceof StatusSnapshot)) return false;
        // The && chain stops at the first difference, so check order affects only speed, not the
        // result.
        StatusSnapshot value = (StatusSnapshot) o;
        // Primitive fields are compared first because they are the cheapest checks. All reference
        // fields allow null.
        return loggedIn == value.loggedIn
                && busy == value.busy
                && connected == value.connected
                && canStart == value.canStart
                && accountRefreshedAt == value.accountRefreshedAt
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
                && Objects.equals(autoLaunch, value.autoLaunch)
                && Objects.equals(entries, value.entries)
                && Objects.equals(catalogError, value.catalogError)
                && Objects.equals(lastError, value.lastError)
                && Objects.equals(route, value.route)
                && Objects.equals(pendingLaunch, value.pendingLaunch)
                && Objects.equals(entry, value.entry)
                && Objects.equals(error, value.error)
                && Objects.equals(submission, value.submission)
                && Objects.equals(appState, value.appState)
                && Objects.equals(context, value.context)
                && Objects.equals(connection, value.connection)
                && Objects.equals(routeStatus, value.routeStatus)
                && Objects.equals(games, value.games)
                && Objects.equals(selectedApp, value.selectedApp)
                && Objects.equals(gameSelection, value.gameSelection)
                && Objects.equals(appSelection, value.appSelection)
                && Objects.equals(updateInfo, value.updateInfo)
                && Objects.equals(savedAccount, value.savedAccount);
    }

    @Override
    public int hashCode() {
        // Each step adds one field's hash and multiplies by 31, with fields taken in the same
        // order as equals. The last field is added without the multiply, and overflow simply
        // wraps.
        int result = Boolean.hashCode(loggedIn) * 31;
        // Example: Boolean.hashCode gives 1231 for true and 1237 for false. So loggedIn false then
        // busy true gives (1231 + 1237 * 31) * 31 = (1231 + 38347) * 31 = 1226918.
        result = (Boolean.hashCode(busy) + result) * 31;
        result = (Boolean.hashCode(connected) + result) * 31;
        result = (Boolean.hashCode(canStart) + result) * 31;
        // Long.hashCode mixes the high and low halves, so two timestamps that differ only above
        // bit 31 still hash differently.
        result = (Long.hashCode(accountRefreshedAt) + result) * 31;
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
        // Objects.hashCode gives 0 for null, so a null field adds nothing but the running value is
        // still multiplied by 31.
        result = (Objects.hashCode(items) + result) * 31;
        result = (Objects.hashCode(state) + result) * 31;
        result = (Objects.hashCode(profile) + result) * 31;
        result = (Objects.hashCode(serverInfo) + result) * 31;
        result = (Objects.hashCode(traffic) + result) * 31;
        result = (Objects.hashCode(settings) + result) * 31;
        result = (Objects.hashCode(autoLaunch) + result) * 31;
        result = (Objects.hashCode(entries) + result) * 31;
        result = HashUtil.hashCombine(catalogError, result, 31);
        result = (Objects.hashCode(lastError) + result) * 31;
        result = (Objects.hashCode(route) + result) * 31;
        result = (Objects.hashCode(pendingLaunch) + result) * 31;
        result = (Objects.hashCode(entry) + result) * 31;
        result = (Objects.hashCode(error) + result) * 31;
        result = (Objects.hashCode(submission) + result) * 31;
        result = (Objects.hashCode(appState) + result) * 31;
        result = (Objects.hashCode(context) + result) * 31;
        result = (Objects.hashCode(connection) + result) * 31;
        result = (Objects.hashCode(routeStatus) + result) * 31;
        result = (Objects.hashCode(games) + result) * 31;
        result = HashUtil.hashCombine(selectedApp, result, 31);
        result = HashUtil.hashCombine(gameSelection, result, 31);
        result = HashUtil.hashCombine(appSelection, result, 31);
        result = (Objects.hashCode(updateInfo) + result) * 31;
        // If equals gains or loses a field, this chain must change the same way, or equal
        // snapshots could get different hashes.
        return Objects.hashCode(savedAccount) + result;
    }

    @Override
    public String toString() {
        // Each index must line up with the same position in names. With fewer names, trailing
        // values are left out; with more, the loop runs past the array and throws.
        Object[] values = new Object[39];
        // Autoboxing puts the booleans and longs into the Object array, and they print as true,
        // false or a number.
        values[0] = loggedIn;
        values[1] = busy;
        values[2] = connected;
        values[3] = canStart;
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
        values[15] = accountRefreshedAt;
        values[16] = serverInfo;
        values[17] = traffic;
        values[18] = settings;
        values[19] = autoLaunch;
        values[20] = entries;
        values[21] = catalogError;
        values[22] = lastError;
        values[23] = route;
        values[24] = lastSeen;
        values[25] = pendingLaunch;
        values[26] = entry;
        values[27] = error;
        values[28] = submission;
        values[29] = appState;
        values[30] = context;
        values[31] = connection;
        values[32] = routeStatus;
        values[33] = games;
        values[34] = selectedApp;
        values[35] = gameSelection;
        values[36] = appSelection;
        values[37] = updateInfo;
        values[38] = savedAccount;
        String[] names;
        if ("a;b;c;d;e;f;g;h;i;j;k;l;m;n;o;p;q;r;s;t;u;v;w;x;y;z;A;B;C;D;E;F;G;H;I;J;K;L;M".length() == 0) {
            names = new String[0];
        } else {
            // Splitting gives 39 names, a to z for indices 0 to 25 and A to M for 26 to 38. So
            // values[26] (entry) prints as A and values[38] (savedAccount) prints as M.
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
        // The closing bracket is appended once, after the loop, so it follows the last pair.
        return builder.append("]").toString();
    }
}
