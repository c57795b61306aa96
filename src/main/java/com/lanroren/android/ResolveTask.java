/*
 * Fetches route candidates for the given domain, or for an empty string when domain is null, and
 * queues the batch as LoginTask mode 3 on the session scheduler. With no domain it also looks up a
 * country code on the network; if one comes back, it fetches a second batch for that code and
 * queues a ResultApplyTask. Any exception is queued as LoginTask mode 4. In every case the finally
 * block queues DispatchTask mode 10 and then cancels the callback scope.
 */
package com.lanroren.android;

import android.net.Network;

import app.ui.VpnUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ResolveTask implements Runnable {
    public final VpnSessionController session;
    public final api.ApiClient target;
    public final List entries;
    public final LinkedHashMap options;
    public final String query;
    public final Map headers;
    public final CancelScope callback;
    public final Network network;
    public final String domain;

    public ResolveTask(final VpnSessionController session, final String domain, final api.ApiClient target, final List entries, final LinkedHashMap options, final String query, final LinkedHashMap headers, final CancelScope callback, final Network n) {
        this.session = session;
        this.domain = domain;
        this.target = target;
        this.entries = entries;
        this.options = options;
        this.query = query;
        this.headers = headers;
        this.callback = callback;
        this.network = n;
    }

    @Override
    public void run() {
        try {
            final var batch = RouteUtils.fetchRouteCandidates(
                    VpnSessionController.copyApiClient(target), entries, options, false,
                    domain == null ? "" : domain, query, "", headers, callback);
            // The main batch is queued before the country lookup, so a failure during that lookup
            // still queues mode 4 after mode 3 was already sent.
            session.scheduler.execute(new LoginTask(session, callback, target, network, batch, 3));
            if (domain == null) {
                final var country = VpnUtils.fetchCountryCode(network, callback);
                if (!country.token.isEmpty()) {
                    final var countryBatch = RouteUtils.fetchRouteCandidates(
                            VpnSessionController.copyApiClient(target), entries, options, false, country.token, query, "", headers, callback);
                    session.scheduler.execute(new ResultApplyTask(session, callback, target, network, country.token, countryBatch));
                }
            }
        } catch (final Exception e) {
            session.scheduler.execute(new LoginTask(session, callback, target, network, e, 4));
        } finally {
            session.scheduler.execute(new DispatchTask(session, callback, 10));
            callback.cancel();
        }
    }
}
