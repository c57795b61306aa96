/*
 * Two task kinds share one service. Kind 0 checks the tunnel: it may queue a LoginTask, then reads
 * tunnel statistics under tunnelLock, reports them to the controller, and stops the service when
 * the backend reports unhealthy. Any other kind only clears networkChanged. A kind 1 task is
 * handed to LoginTask as its follow-up.
 */
package com.lanroren.android;

import org.json.JSONObject;

public final class HealthCheckTask implements Runnable {
  public final int kind;
  public final GameVpnService service;

  public HealthCheckTask(GameVpnService service, int i) {
    this.kind = i;
    this.service = service;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        GameVpnService vpnService = service;
        if (!vpnService.stopRequested.get()) {
          // The flag stays true until the kind 1 task clears it, so later checks queue no further
          // LoginTask before then.
          if (vpnService.networkChanged.compareAndSet(false, true)) {
            vpnService.appState.sessionExecutor.execute(new LoginTask(
                vpnService.tunnelEndpointHost,
                vpnService.sessionConfig,
                vpnService.underlyingNetwork,
                vpnService.idleWatcher,
                new HealthCheckTask(vpnService, 1)
            ));
          }
          synchronized (vpnService.tunnelLock) {
            if (vpnService.tunnelStarted && !vpnService.stopRequested.get()) {
              try {
                JSONObject statusJson = vpnService.tunnel.statistics();
                vpnService.appState.onTunnelReport(vpnService, statusJson, vpnService.sessionConfig.summarize());
                // getBoolean throws JSONException when backend_healthy is missing; the catch below
                // passes that to onTunnelError.
                if (!statusJson.getBoolean("backend_healthy")) vpnService.stopWithMessage("WireGuard 数据面已停止");
              } catch (Exception e) { vpnService.appState.onTunnelError(vpnService, e); }
            }
          }
        }
        return;
      }
      default: {
        GameVpnService vpnService = service;
        vpnService.networkChanged.set(false);
      }
    }
  }
}
