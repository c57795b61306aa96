/*
 * Applies a country-based route discovery on the session scheduler, dropping results whose guard,
 * client or network is no longer the current measurement. Otherwise it stores label as the country
 * code, replaces unavailableRoutes with an unmodifiable set of the discovered links and publishes
 * state.
 */
package com.lanroren.android;

import android.net.Network;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;

public final class ResultApplyTask implements Runnable {
    public final VpnSessionController session;
    public final CancelScope guard;
    public final api.ApiClient target;
    public final Network network;
    public final String label;
    public final RouteDiscovery result;

    public ResultApplyTask(final VpnSessionController session, final CancelScope guard, final api.ApiClient target, final Network network, final String label, final RouteDiscovery result) {
        super();
        this.session = session;
        this.guard = guard;
        this.target = target;
        this.network = network;
        this.label = label;
        this.result = result;
    }

    @Override
    public void run() {
        // Dropping stale results keeps an earlier client or network from overwriting the current
        // routes.
        if (!session.isCurrentMeasurement(guard, target, network)) return;
        session.countryCode = label;
        final Collection links = result.links;
        final HashSet copy = new HashSet<>(links.size());
        // A null link throws before unavailableRoutes is replaced, so a partial set is never
        // published. Duplicate links collapse.
        for (final Object link : links) {
            Objects.requireNonNull(link);
            copy.add(link);
        }
        // Readers get a newly built set each time, instead of one that is changed in place.
        session.unavailableRoutes = Collections.unmodifiableSet(copy);
        session.publishState();
    }
}
