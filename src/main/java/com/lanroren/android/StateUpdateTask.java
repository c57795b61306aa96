/*
 * Applies controller state changes that carry a message and an optional error. Kind 0 reports the
 * failure and publishes state unconditionally. Other kinds return the controller to idle, but only
 * when no attempt is active and no VPN service exists. They then refresh selections, set the title
 * and message, record the message, mark diagnostics idle and recheck the system before publishing.
 */
package com.lanroren.android;

public final class StateUpdateTask implements Runnable {
    public final int kind;

    public final VpnSessionController owner;
    public final String message;
    public final Exception error;

    public StateUpdateTask(VpnSessionController owner, String message, Exception error, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.message = message;
        this.error = error;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                VpnSessionController o = owner;
                o.reportFailure(message, error);
                o.publishState();
            }
            default -> {
                VpnSessionController o = owner;
                String message = this.message;
                Exception error = this.error;
                // While an attempt is active or the service still exists the task does nothing, so
                // a late idle update cannot overwrite a live connection's state.
                if (o.activeAttempt.get() == null && o.vpnService == null) {
                    o.runPhase = ConnectionState.IDLE;
                    try {
                        o.refreshSelectedProducts();
                    } catch (RuntimeException e) {
                        o.catalogError = VpnSessionController.errorMessage(e);
                    }
                    o.statusTitle = message;
                    o.statusMessage = message;
                    // With no error the message is only logged as an event.
                    if (error != null) {
                        o.reportFailure(message, error);
                    } else {
                        o.logEvent(message);
                    }
                    o.diagnostics.markIdle();
                    o.refreshSystemCheck();
                    o.publishState();
                }
            }
        }
    }
}
