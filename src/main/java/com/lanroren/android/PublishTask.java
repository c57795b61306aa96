/*
 * Runnable posted to the controller's scheduler to deliver status or tunnel updates. Kinds 0 and 1
 * both forward a StatusSnapshot and its timestamp to notifyListeners. Any other kind passes a
 * tunnel monitor's pending session to onTunnelStats. Before doing so it checks, under
 * telemetryLock, that the monitor is still the current one and that its start time matches the one
 * captured when the task was queued.
 */
package com.lanroren.android;

public final class PublishTask implements Runnable {
    public final int kind;
    public final VpnSessionController target;
    public final Object payload;
    public final long timestamp;

    public PublishTask(VpnSessionController target, Object payload, long timestamp, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                target.notifyListeners((StatusSnapshot) payload, timestamp);
                break;
            case 1:
                target.notifyListeners((StatusSnapshot) payload, timestamp);
                break;
            default:
                // Delivers the pending session only if no newer start was queued meanwhile.
                TunnelState state = (TunnelState)payload;
                VpnSessionController owner = target;
                long expectedStart = timestamp;
                ConnectParams stalePeer;
                synchronized (owner.telemetryLock) {
                    // A monitor that has been replaced is dropped without any of its state being
                    // touched.
                    if (owner.tunnelMonitor != state) {
                        break;
                    }
                    state.running = false;
                    long currentStart = state.startedAt;
                    // startedAt has changed since this task was queued. If a session is waiting,
                    // running is set again and a new task carrying the newer start time is queued,
                    // so the session is delivered by that run instead of this stale one.
                    if (currentStart != expectedStart) {
                        if (state.session != null) {
                            state.running = true;
                            owner.scheduler.execute(
                                    new PublishTask(owner, state, currentStart, 2));
                        }
                        break;
                    }
                    stalePeer = state.session;
                    // The session is cleared while the lock is still held, so no other task can
                    // also claim it. The callback then runs outside the lock.
                    state.session = null;
                }
                if (stalePeer != null) {
                    owner.onTunnelStats(state.service, stalePeer);
                }
                break;
        }
    }
}
