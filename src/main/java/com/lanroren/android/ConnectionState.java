/*
 * Lists the phases of a VPN connection that are stored in the controller's runPhase, declared from
 * IDLE through RUNNING to STOPPING.
 */
package com.lanroren.android;

public enum ConnectionState {
    IDLE,
    VPN_PERMISSION,
    STARTING_SERVICE,
    SELECTING_ROUTE,
    CREATING_SESSION,
    PREPARING_TRANSPORT,
    FINALIZING_MTU,
    WAITING_NODE,
    STARTING_TUN,
    CONNECTING,
    RUNNING,
    STOPPING
}
