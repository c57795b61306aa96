/*
 * Mutable tunnel status for one service; the boxed fields start null, and running and startedAt
 * start false and 0.
 */
package com.lanroren.android;

public final class TunnelState {
  public boolean running;
  public Boolean stopped;
  public Boolean healthy;
  public String detail;
  public Long deadline;
  public ConnectParams session;
  public long startedAt;
  public Long lastSeen;
  public final GameVpnService service;

  public TunnelState(GameVpnService service) {
    this.service = service;
  }
}
