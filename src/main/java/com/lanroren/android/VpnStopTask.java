/*
 * Resets the session after the given VPN service stops, and does nothing if another service has
 * since taken over. It can save a last-run summary. It then returns the route, MTU, tunnel and
 * attempt fields and the link state to idle, and writes a stop message built from reason. If the
 * tunnel never started while a logged-in session id exists, it sends a one-time stop request on a
 * new thread. It ends by clearing session fields, resetting diagnostics, refreshing products and
 * the system check, and publishing state.
 */
package com.lanroren.android;

import android.util.Log;

import java.util.Collections;

public final class VpnStopTask implements Runnable {

    public final GameVpnService service;
    public final boolean saveSummary;
    public final long timestamp;
    public final TrafficSample stats;
    public final String reason;
    public final VpnSessionController session;

    public VpnStopTask(final VpnSessionController session, final GameVpnService service, final boolean saveSummary, final long timestamp, final TrafficSample stats, final String reason) {
        this.session = session;
        this.service = service;
        this.saveSummary = saveSummary;
        this.timestamp = timestamp;
        this.stats = stats;
        this.reason = reason;
    }

    @Override
    public void run() {
        final var session = this.session;
        final var service = this.service;
        final var saveSummary = this.saveSummary;
        final var timestamp = this.timestamp;
        final var stats = this.stats;
        final var reason = this.reason;
        // This identity check means a late stop for an older service leaves the current one alone.
        if (session.vpnService != service) return;
        // The summary spans vpnStartedAt to the given stop time. A failed save is only
        // reported, so teardown still continues.
        if (saveSummary) {
            session.lastRunOwner = session.profileKey;
            // A null activeRoute gives an empty subtitle, and stats must be non-null here because
            // its fields are read.
            session.lastRun = new RouteRecord(session.vpnStartedAt, timestamp,
                    session.activeRoute == null ? "" : session.activeRoute.subtitle,
                    session.applicationPackages, stats.downloadBytes, stats.uploadBytes, stats.handshakeMillis, reason);
            try { session.saveLastRun(); } catch (final Exception e) { session.reportFailure("停止摘要保存失败", e); }
        }
        session.activeRoute = null;
        session.activeCandidate = null;
        session.setupClient = null;
        session.mtuFinalizing = false;
        session.handshakeNotified = false;
        session.tunRequested = false;
        session.entryProbeStarted = false;
        session.mtuAttempt = null;
        // The reset link state keeps the previous timestamp and sets active to FALSE, not null as
        // createDefault does.
        session.linkState = new AppState(Boolean.FALSE, new NodeStats(null, null, null, ""),
                SubscriptionStatus.unknown(),
                new IntTriple(null, null, null),
                session.linkState.timestamp, "");
        session.vpnService = null;
        session.vpnRunning = false;
        session.networkBlocked = null;
        session.activeAttempt.set(null);
        session.pendingTunnelRequest = null;
        session.pendingLaunch.set(null);
        session.routeLabels = Collections.emptyMap();
        session.runPhase = ConnectionState.IDLE;
        session.statusTitle = "本地 VPN 已停止";
        session.statusMessage = reason + "。需要手动重新加速。";
        session.logEvent(reason);
        // The label lets a failed client copy skip the request without ending the task, so the
        // cleanup below still runs.
        cleanup:
        if (service.tunnelStartTime == 0L && !session.sessionId.isEmpty() && session.isLoggedIn()) {
            final var startupSession = session.apiClient;
            // The client and session id are read here, before clearSessionFields runs further
            // down.
            final var startupId = session.sessionId;
            final api.ApiClient startupCopy;
            try {
                startupCopy = VpnSessionController.copyApiClient(startupSession);
            } catch (final Exception failure) {
                Log.w("StarCross", "Startup cleanup request could not be prepared", failure);
                break cleanup;
            }
            final var startupRequest = new DispatchTask(startupCopy, startupId, 3);
            // A separate thread named startup-stop-once means teardown does not wait for the
            // request.
            new Thread(startupRequest, "startup-stop-once").start();
        }
        session.clearSessionFields();
        session.diagnostics.reset();
        // A refresh failure is stored as catalogError so the rest of teardown still runs.
        try { session.refreshSelectedProducts(); } catch (final RuntimeException failure) { session.catalogError = VpnSessionController.errorMessage(failure); }
        session.refreshSystemCheck();
        session.publishState();
    }
}
