/*
 * Applies a session error in one of two modes, and both publish state after updating. Mode 0 acts
 * only if the service is still the session's, is not stopping and the VPN is running; it swaps
 * just the subscription status for an ERROR status that holds the error message. Any other mode
 * asks VpnUtils.isCurrentSession and also requires vpnRunning. It then clears the traffic
 * sampler's rates and count, stores the message, and resets the link state with the current time.
 */
package com.lanroren.android;

import app.ui.VpnUtils;

public final class SessionErrorTask implements Runnable {
    public final VpnSessionController session;
    public final GameVpnService service;
    public final Exception error;
    public final int mode;

    public SessionErrorTask(final VpnSessionController session, final GameVpnService service, final Exception error, final int mode) {
        this.mode = mode;
        this.session = session;
        this.service = service;
        this.error = error;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                if (service != session.vpnService || service.stopRequested.get() || !session.vpnRunning) {
            return;
        }
        // AppState is immutable, so the other five fields are carried over into a new instance.
        session.linkState = new AppState(session.linkState.active, session.linkState.stats,
                new SubscriptionStatus("ERROR", null, null, null, null, null, null, VpnSessionController.errorMessage(error)),
                session.linkState.ranking, session.linkState.timestamp, session.linkState.message);
        session.publishState();
                break;
            default:
                if (!VpnUtils.isCurrentSession(session.activeAttempt.get(), session.vpnService, service, service.stopRequested.get())
                || !session.vpnRunning) return;
        final RateSampler sampler = session.trafficStats;
        sampler.note = VpnSessionController.errorMessage(error);
        sampler.rateB = null;
        sampler.rateA = null;
        sampler.countA = 0L;
        // Unlike the reset in VpnStopTask, active becomes null here rather than FALSE.
        session.linkState = new AppState(null,
                session.linkState.stats,
                SubscriptionStatus.unknown(),
                new IntTriple(null, null, null),
                System.currentTimeMillis(), VpnSessionController.errorMessage(error));
        session.updateStatusMessage();
        session.publishState();
                break;
        }
    }
}
