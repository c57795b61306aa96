/*
 * Moves the controller through the start of a connection for one session. Kind 0 runs only if the
 * session is still the active attempt and not cancelled. It gives the session the current route
 * token, resets link, route, MTU and traffic data, and enters VPN_PERMISSION. Other kinds, if the
 * session is still active, switch to STOPPING. In both cases state is published at the end.
 */
package com.lanroren.android;

import android.os.SystemClock;

public final class VpnStartTask implements Runnable {
    public final int kind;

    public final VpnSessionController owner;
    public final ConnectionSession session;

    public VpnStartTask(VpnSessionController owner, ConnectionSession session, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.session = session;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                VpnSessionController o = owner;
                ConnectionSession session = this.session;
                if (o.activeAttempt.get() != session || session.isCancelled()) {
                    return;
                }
                // The session keeps the current token and the controller gets a fresh Object. The
                // attachment therefore identifies this attempt by reference, which SessionFilter
                // kind 1 compares against a window's payload.
                session.attachment = o.routeToken;
                o.routeToken = new Object();
                o.selectingRoute = false;
                o.networkWatching = false;
                o.lastError = null;
                o.linkState = AppState.createDefault();
                o.routeEstimate = SessionContext.empty();
                o.mtuBudget = ConnectionInfo.unknown();
                // Traffic counters restart from the monotonic elapsed-realtime clock.
                o.trafficStats.reset(SystemClock.elapsedRealtime());
                o.runPhase = ConnectionState.VPN_PERMISSION;
                o.statusTitle = "等待 VPN 同意";
                o.statusMessage = "尚未创建远端会话。";
                o.publishState();
            }
            default -> {
                VpnSessionController o = owner;
                ConnectionSession session = this.session;
                // Only the active-attempt check applies here, so a session that is already
                // cancelled can still enter STOPPING.
                if (o.activeAttempt.get() != session) {
                    return;
                }
                o.runPhase = ConnectionState.STOPPING;
                o.statusTitle = "正在取消启动";
                o.publishState();
            }
        }
    }
}
