/*
 * Runs one reset on the shared controller, chosen by kind. Kind 0 refreshes the account, kind 1
 * clears the game product selection, and any other kind clears the application selection.
 */
package com.lanroren.android;

import java.util.Collections;

public final class ResetTask implements ThrowingRunnable {

    public final int kind;

    public final VpnSessionController tunnel;

    public ResetTask(final VpnSessionController tunnel, final int kind) {
        this.kind = kind;
        this.tunnel = tunnel;
    }

    @Override
    public void run() throws Exception {
        switch (kind) {
            case 0 -> {
                final var tunnel = this.tunnel;
                tunnel.refreshAccount();
            }
            case 1 -> {
                final var tunnel = this.tunnel;
                // requireNoActiveSession runs first, so if it throws, nothing below is cleared or
                // saved.
                tunnel.requireNoActiveSession();
                tunnel.clearSessionState();
                tunnel.gameProductId = "";
                tunnel.gameProductIds = Collections.emptyList();
                // Saving comes last so that the persisted selection reflects the emptied fields.
                tunnel.saveSelection();
            }
            default -> {
                final var tunnel = this.tunnel;
                // Uses the same guard and order as kind 1.
                tunnel.requireNoActiveSession();
                tunnel.clearSessionState();
                tunnel.applicationProductId = "";
                tunnel.selectedApplication = "";
                tunnel.selectedApplicationPackage = "";
                tunnel.saveSelection();
            }
        }
    }

}
