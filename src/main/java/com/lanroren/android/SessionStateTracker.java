/*
 * Records how one connection attempt progresses and, if it fails before reaching RUNNING, why. The
 * synchronized setters do nothing while active is false. recordState timestamps the first entry
 * into each ConnectionState, measured from startedAtMillis. recordFailure and setFailureCode keep
 * only the first error code, and markIdle closes the attempt. reset clears the per-attempt fields
 * and sets active to false, but leaves startedAtMillis, state, failedAtMillis and deadlineMillis
 * untouched.
 */
package com.lanroren.android;

public final class SessionStateTracker {

    /**
     * Maps each ConnectionState to the milliseconds since start when it was first entered. The
     * LinkedHashMap keeps the order in which the states were entered.
     */
    public final java.util.LinkedHashMap stateTimes = new java.util.LinkedHashMap();
    public long startedAtMillis;
    public boolean active;
    public ConnectionState state = ConnectionState.IDLE;
    public String errorCode = "NONE";
    public String failedPhase = "UNKNOWN";
    public String sealStatus = "NOT_ATTEMPTED";
    public String lastStatus = "UNKNOWN";
    public String message = "";
    public Long attemptElapsedMillis;
    public boolean reachedRunning;
    public ConnectionInfo endpoint;
    public AppState transportConfig;
    public Integer mtuBudget;
    public Integer mtuRoundLimit;
    public long failedAtMillis;
    public long deadlineMillis;
    public TrafficSample snapshot;
    public SessionContext sessionContext;

    // Maps a failure to a stable error code.
    public static String classifyError(Throwable error) {
        // HTTP failures become reason:HTTP_status:commitStatus. For example, status 503 with
        // reason UNAVAILABLE and an unlisted detail gives UNAVAILABLE:HTTP_503:UNKNOWN. An
        // unlisted reason becomes HTTP_ERROR, and a status outside 100 to 599 becomes 0.
        if (error instanceof HttpException) {
            HttpException httpError = (HttpException) error;
            java.util.Set reasons = HashUtil.toImmutableSet(java.util.Arrays.asList(
                    "FORBIDDEN",
                    "UNAUTHENTICATED",
                    "UNAVAILABLE",
                    "INVALID_REQUEST",
                    "MTU_MEASUREMENT_INCOMPLETE",
                    "MTU_ACCESS_UNSUPPORTED",
                    "MTU_BACKBONE_UNSUPPORTED",
                    "COMMIT_UNKNOWN",
                    "HOLD",
                    "CONFLICT"
            ));
            java.util.Set commitStatuses = HashUtil.toImmutableSet(java.util.Arrays.asList(
                    "NOT_APPLIED",
                    "APPLIED",
                    "UNKNOWN"
            ));
            String serverReason = httpError.reason;
            String commitStatus = httpError.detail;
            String reason = reasons.contains(String.valueOf(serverReason))
                    ? httpError.reason
                    : "HTTP_ERROR";
            int status = httpError.statusCode >= 100 && httpError.statusCode <= 599
                    ? httpError.statusCode
                    : 0;
            commitStatus = commitStatuses.contains(String.valueOf(commitStatus))
                    ? commitStatus
                    : "UNKNOWN";
            return reason + ":HTTP_" + status + ":" + commitStatus;
        }
        // The checks run in order, so the more specific IOException subclasses (SSL, socket
        // timeout, connect, unknown host) are matched before the general IO_ERROR.
        if (error instanceof java.util.concurrent.CancellationException) {
            return "CANCELLED";
        }
        if (error instanceof javax.net.ssl.SSLException) {
            return "TLS_ERROR";
        }
        if (error instanceof java.net.SocketTimeoutException) {
            return "NETWORK_TIMEOUT";
        }
        if (error instanceof java.net.ConnectException || error instanceof java.net.UnknownHostException) {
            return "NETWORK_UNAVAILABLE";
        }
        if (error instanceof org.json.JSONException) {
            return "RESPONSE_PARSE_ERROR";
        }
        if (error instanceof LinkageError) {
            return "NATIVE_LOAD_ERROR";
        }
        if (error instanceof java.io.IOException) {
            return "IO_ERROR";
        }
        return "LOCAL_ERROR";
    }

    public final synchronized void reset() {
        reachedRunning = false;
        active = false;
        message = "";
        stateTimes.clear();
        snapshot = null;
        sessionContext = null;
        endpoint = null;
        transportConfig = null;
        attemptElapsedMillis = null;
        errorCode = "NONE";
        lastStatus = "UNKNOWN";
        failedPhase = "UNKNOWN";
        sealStatus = "NOT_ATTEMPTED";
        mtuBudget = null;
        mtuRoundLimit = null;
    }

    /**
     * Uses elapsedRealtime, which keeps counting during deep sleep, and clamps the result to 0 if
     * startedAtMillis is ahead of it.
     */
    public final long elapsedSinceStart() {
        return Math.max(0L, android.os.SystemClock.elapsedRealtime() - startedAtMillis);
    }

    // Only the first failure before the session reaches RUNNING is recorded.
    public final synchronized void recordFailure(ConnectionState phase, Throwable error) {
        if (!active || reachedRunning) {
            return;
        }
        // Failures reported in the STOPPING or IDLE phase are not recorded.
        if (phase == ConnectionState.STOPPING || phase == ConnectionState.IDLE) {
            return;
        }
        // NONE marks that no error has been stored yet. Once a code is set, later errors cannot
        // replace it.
        if (!errorCode.equals("NONE")) {
            return;
        }
        errorCode = classifyError(error);
        failedPhase = phase.name();
        failedAtMillis = elapsedSinceStart();
    }

    public final synchronized void setSealed(boolean sealed) {
        // Only SEALED or NOT_SEALED is written here. NOT_ATTEMPTED remains until this method is
        // called during an active attempt.
        if (active) {
            sealStatus = sealed ? "SEALED" : "NOT_SEALED";
        }
    }

    public final synchronized void setContext(TrafficSample traffic, SessionContext context, ConnectionInfo info, AppState config) {
        // Context is captured only while an attempt is under way, together with the elapsed time
        // at the moment of capture.
        if (!active || state == ConnectionState.IDLE || state == ConnectionState.STOPPING) {
            return;
        }
        this.snapshot = traffic;
        sessionContext = context;
        endpoint = info;
        transportConfig = config;
        attemptElapsedMillis = elapsedSinceStart();
    }

    public final synchronized void recordState(ConnectionState next) {
        if (!active) {
            return;
        }
        state = next;
        // putIfAbsent keeps the first time each state was entered, so returning to a state does
        // not move its timestamp.
        stateTimes.putIfAbsent(next, elapsedSinceStart());
        if (next == ConnectionState.RUNNING) {
            // From here on, recordFailure and setFailureCode ignore every call for this attempt.
            reachedRunning = true;
        }
    }

    public final synchronized void setFailureCode(String code) {
        if (!active || reachedRunning) {
            return;
        }
        if (!errorCode.equals("NONE")) {
            return;
        }
        // Only codes in HashUtil.mtuReasons are accepted. The failed phase is taken from the
        // current state instead of being passed in.
        if (!HashUtil.mtuReasons().contains(code)) {
            return;
        }
        errorCode = code;
        failedPhase = state.name();
        failedAtMillis = elapsedSinceStart();
    }

    public final synchronized void markIdle() {
        if (active) {
            // IDLE gets a timestamp only if it has none yet. After this, every setter guarded by
            // active does nothing.
            stateTimes.putIfAbsent(ConnectionState.IDLE, elapsedSinceStart());
            active = false;
        }
    }
}
