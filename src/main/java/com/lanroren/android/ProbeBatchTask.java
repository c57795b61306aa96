/*
 * Probes the given route entries on one Network in batches of 16, and its CancelScope can stop it
 * early. Before each batch it checks by identity that session.preparationTriedRoutes is still the
 * expected set, and cancels the scope otherwise. Any failure other than cancellation becomes an
 * error string. The scope is cancelled in the finally block, and then a StatusUpdateTask carrying
 * the generation, the scope and the error (empty on success or cancellation) is queued on the
 * session scheduler.
 */
package com.lanroren.android;

import android.net.Network;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.CancellationException;

public final class ProbeBatchTask implements Runnable {
    public final VpnSessionController session;
    public final LinkedHashMap nodes;
    public final Set expected;
    public final CancelScope guard;
    public final Network network;
    public final long generation;

    public ProbeBatchTask(final VpnSessionController session, final LinkedHashMap nodes, final Set expected, final CancelScope guard, final Network network, final long l) {
        this.session = session;
        this.nodes = nodes;
        this.expected = expected;
        this.guard = guard;
        this.network = network;
        this.generation = l;
    }

    @Override
    public void run() {
        final var session = this.session;
        final var nodes = this.nodes;
        final var expected = this.expected;
        final var guard = this.guard;
        final var network = this.network;
        final var generation = this.generation;
        String error = "";
        try {
            final var values = HashUtil.toImmutableList(nodes.values());
            // With 40 entries the batches are [0,16), [16,32) and [32,40), with Math.min capping
            // the last end.
            for (int offset = 0; offset < values.size(); offset += 16) {
                // Identity check: if preparationTriedRoutes was replaced, the scope is cancelled and
                // the next line ends the loop.
                if (session.preparationTriedRoutes != expected) guard.cancel();
                guard.throwIfCancelled();
                RouteUtils.probeEntries(values.subList(offset, Math.min(offset + 16, values.size())), network, guard);
            }
        } catch (final Exception e) {
            if (!(e instanceof CancellationException)) error = "入口探测失败：" + VpnSessionController.errorMessage(e);
        } finally {
            guard.cancel();
        }
        session.scheduler.execute(new StatusUpdateTask(session, generation, guard, error));
    }
}
