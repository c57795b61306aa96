/*
 * Network callback for a GameVpnService whose kind picks the events it handles. Kind 1 handles
 * blocked-status changes and loss of the underlying network, and kind 0 handles capability
 * changes; every other event goes to the base NetworkCallback method. A loss, or capabilities
 * reported for a different non-VPN network, notifies the controller through
 * onDefaultNetworkChanged and stops the service with a message. Blocked changes are stored on the
 * service and posted to the scheduler.
 */
package com.lanroren.android;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
  public final int kind;
  public final GameVpnService service;

  public NetworkWatcher(GameVpnService service, int i) {
    this.kind = i;
    this.service = service;
  }

  @Override
  public void onBlockedStatusChanged(Network network, boolean blocked) {
    switch (kind) {
      case 1: {
        GameVpnService vpnService = service;
        // Only events for the recorded underlying network count.
        if (network.equals(vpnService.underlyingNetwork)) {
          vpnService.networkBlocked = blocked;
          // The boxed flag becomes a kind 1 DispatchTask, which sets controller.networkBlocked,
          // refreshes the system check and publishes state.
          vpnService.appState.scheduler.execute(new DispatchTask(vpnService.appState, blocked, 1));
        }
        return;
      }
      default: {
        super.onBlockedStatusChanged(network, blocked);
      }
    }
  }

  @Override
  public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
    switch (kind) {
      case 0: {
        GameVpnService vpnService = service;
        Network underlying = vpnService.underlyingNetwork;
        // VPN networks, this one included, never trigger a stop.
        boolean isVpnTransport = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        // Any capabilities report for a different non-VPN network counts as a switch, and is
        // ignored when no underlying network is set or a stop is already requested.
        if (underlying != null && network != null
            && !isVpnTransport && !underlying.equals(network)
            && !vpnService.stopRequested.get()) {
          // Passes true here, while onLost passes false.
          vpnService.appState.onDefaultNetworkChanged(vpnService, true);
          vpnService.stopWithMessage("物理默认网络已切换；不迁移当前产品会话");
        }
        return;
      }
      default: {
        super.onCapabilitiesChanged(network, caps);
      }
    }
  }

  @Override
  public void onLost(Network network) {
    switch (kind) {
      case 1: {
        GameVpnService vpnService = service;
        // Skipped once a stop has been requested, so that stop gets no second message.
        if (vpnService.underlyingNetwork != null && vpnService.underlyingNetwork.equals(network)
            && !vpnService.stopRequested.get()) {
          vpnService.appState.onDefaultNetworkChanged(vpnService, false);
          vpnService.stopWithMessage("原物理网络已断开");
        }
        return;
      }
      default: {
        super.onLost(network);
      }
    }
  }
}
