/*
 * Runs one controller action, chosen by kind, on the shared VpnSessionController: clearing the MTU
 * cache, refreshing checks, catalogs, errors and routes, polling the session, or checking the
 * client version. Most branches change controller fields and then call publishState. Kind 8 hands
 * route resolution to a new thread. Kind 10 and the default pass their follow-up work to
 * tunnel.scheduler.
 */
package com.lanroren.android;

import java.io.IOException;

import api.ApiClient;

public final class TunnelTask implements Runnable {

    public final int kind;

    public final VpnSessionController tunnel;

    public TunnelTask(final VpnSessionController tunnel, final int kind) {
        this.kind = kind;
        this.tunnel = tunnel;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                final var tunnel = this.tunnel;
                try {
                    NativeTunnel.clearStartupMtuCache(tunnel.app);
                    tunnel.statusMessage = "启动 MTU 缓存已清除，下次启动重新测量。";
                } catch (Exception exception) {
                    // Both outcomes fall through to publishState, so either the status text or the
                    // reported failure is published.
                    tunnel.reportFailure("MTU 缓存清除失败", exception);
                }
                tunnel.publishState();
            }
            case 1 -> {
                final var tunnel = this.tunnel;
                tunnel.refreshSystemCheck();
                tunnel.publishState();
            }
            case 2 -> {
                final var tunnel = this.tunnel;
                // routeToken is replaced only when no attempt is active. A new Object compares
                // unequal by identity to every earlier token.
                if (tunnel.activeAttempt.get() == null)
                    tunnel.routeToken = new Object();
            }
            case 3 -> {
                final var tunnel = this.tunnel;
                tunnel.lastError = null;
                tunnel.publishState();
            }
            case 4 -> {
                final var tunnel = this.tunnel;
                tunnel.networkWatching = false;
                // Network watching stops unconditionally. The measurement is cancelled and
                // selectingRoute cleared only when no connection attempt is running.
                if (tunnel.activeAttempt.get() == null) {
                    tunnel.cancelMeasurement();
                    tunnel.selectingRoute = false;
                }
                tunnel.publishState();
            }
            case 5 -> {
                final var tunnel = this.tunnel;
                // Skips when signed out or when a refresh is already running. A failed cache load
                // leaves productCatalog null, so the next run tries again.
                if (!tunnel.isLoggedIn() || tunnel.catalogRefreshing) return;
                if (tunnel.productCatalog == null) {
                    try {
                        final var cache = new CatalogCache(tunnel.app);
                        cache.loadScope(tunnel.profileKey, tunnel.apiClient);
                        tunnel.productCatalog = cache;
                    } catch (Exception exception) {
                        tunnel.catalogError = VpnSessionController.errorMessage(exception);
                        tunnel.publishState();
                        return;
                    }
                }
                // Passes true. Kind 6 passes false and runs only for a catalog that exists and is
                // not fresh.
                tunnel.refreshCatalog(true);
            }
            case 6 -> {
                final var tunnel = this.tunnel;
                if (!tunnel.isLoggedIn()) return;
                final var catalog = tunnel.productCatalog;
                if (catalog == null || catalog.isFresh() || tunnel.catalogRefreshing) return;
                tunnel.refreshCatalog(false);
            }
            case 7 -> {
                final var tunnel = this.tunnel;
                // pollFuture is cleared first and rescheduling sits in finally, so a failing poll
                // does not end the cycle.
                tunnel.pollFuture = null;
                try {
                    tunnel.pollSession();
                } finally {
                    tunnel.scheduleRefresh();
                }
            }
            case 8 -> {
                final var tunnel = this.tunnel;
                // Starts a manual route measurement only when signed in, with no connection
                // attempt and no running VPN service.
                if (!tunnel.isLoggedIn() || tunnel.activeAttempt.get() != null || tunnel.vpnService != null) return;
                tunnel.networkWatching = true;
                tunnel.routeToken = new Object();
                tunnel.refreshNetwork();
                final var scope = new CancelScope(tunnel.routeToken);
                // 置换并取消前一份测量
                final var previous = tunnel.activeMeasurement.getAndSet(scope);
                if (previous != null) previous.cancel();
                // These fields are read into locals here so the thread receives the values current
                // at this point.
                final var apiClient = tunnel.apiClient;
                final var network = tunnel.currentNetwork;
                final var selected = tunnel.selectedProductIds;
                final var overrides = tunnel.buildRouteOverrides();
                final var endpointTunnels = tunnel.endpointTunnels;
                final String selectedRouteId;
                try {
                    selectedRouteId = tunnel.singleRouteId();
                } catch (RuntimeException exception) {
                    // Removes this scope only if activeMeasurement still holds it, so a newer
                    // measurement installed in the meantime is left alone.
                    while (!tunnel.activeMeasurement.compareAndSet(scope, null)) {
                        if (tunnel.activeMeasurement.get() != scope) break;
                    }
                    tunnel.routeError = "线路读取失败：" + VpnSessionController.errorMessage(exception);
                    tunnel.publishState();
                    return;
                }
                final var endpoint = tunnel.countryCode;
                // Clears any earlier route error before the thread starts.
                tunnel.routeError = "";
                tunnel.publishState();
                new Thread(new ResolveTask(tunnel, endpoint, apiClient, selected, overrides, selectedRouteId, endpointTunnels, scope, network), "manual-route-catalog").start();
            }
            case 9 -> {
                final var tunnel = this.tunnel;
                // Sets the STARTING_SERVICE phase and its title together before a single
                // publishState.
                tunnel.runPhase = ConnectionState.STARTING_SERVICE;
                tunnel.statusTitle = "正在启动 VPN 服务";
                tunnel.publishState();
            }
            case 10 -> {
                final var tunnel = this.tunnel;
                AccountKey state;
                try {
                    // Version check: the status string maps onto EntryStatus, and any unknown
                    // value throws. The catch turns that, like any other exception, into FAILED
                    // with an empty update URL.
                    final var version = new ApiClient("https://api.vpn-provider.example")
                            .request("GET", "client-version?platform=android&version=1.0.5", null, null);
                    final EntryStatus status = switch (version.getString("status")) {
                        case "SUGGESTED" -> EntryStatus.SUGGESTED;
                        case "RETIRED" -> EntryStatus.RETIRED;
                        case "UNCONFIGURED" -> EntryStatus.UNCONFIGURED;
                        case "CURRENT" -> EntryStatus.CURRENT;
                        default -> throw new IOException("无法识别版本状态");
                    };
                    state = new AccountKey(status, version.getString("update_url"));
                } catch (Exception exception) {
                    state = new AccountKey(EntryStatus.FAILED, "");
                }
                // The result always reaches tunnel.scheduler as a DispatchTask of kind 2, whether
                // it succeeded or is FAILED.
                tunnel.scheduler.execute(new DispatchTask(tunnel, state, 2));
            }
            default -> {
                final var tunnel = this.tunnel;
                // Queues kind 3 on the scheduler, which clears lastError and publishes.
                tunnel.scheduler.execute(new TunnelTask(tunnel, 3));
            }
        }
    }

}
