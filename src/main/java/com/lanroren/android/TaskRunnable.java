/*
 * Runs one of three jobs, chosen by index, with untyped argument fields cast inside each branch.
 * Index 0 builds the WireGuard tunnel and the TUN interface for a GameVpnService. Index 1 runs a
 * controller operation with busy flags and a completion callback. Any other index checks the login
 * and session, then stops the local VPN and queues a logout.
 */
package com.lanroren.android;

import android.app.NotificationManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

import api.ApiClient;
import config.InterfaceAddress;
import config.TunnelConfig;

public final class TaskRunnable implements Runnable {
    /**
     * Picks the branch in run; the meaning and types of first, second, third and owner depend on
     * it, and a mismatch throws ClassCastException at the casts.
     */
    public final int index;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object owner;

    public TaskRunnable(VpnSessionController controller, ApiClient requestClient,
                        ConnectionSession session, GameVpnService requestService) {
        // Index 2 reaches the default branch, which is the logout job.
        index = 2;
        first = controller;
        second = requestClient;
        third = session;
        owner = requestService;
    }

    /**
     * Owner comes first and index last, unlike the field order used by the other constructor.
     */
    public TaskRunnable(Object owner, Object first, Object second, Object third, int index) {
        this.index = index;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        switch (index) {
            case 0 -> {
                GameVpnService vpnService = (GameVpnService) owner;
                TunnelConfig tunnelSettings = (TunnelConfig) first;
                JSONObject config = (JSONObject) second;
                SampleWindow sampleWindow = (SampleWindow) third;
                synchronized (vpnService.tunnelLock) {
                    // tunnelLock serializes start tasks, so a task that finds a stop or an earlier
                    // completed start simply returns.
                    if (vpnService.stopRequested.get() || vpnService.tunnelStarted) {
                        return;
                    }
                    try {
                        int mtu = tunnelSettings.settings.mtu.get();
                        String endpoint = config.getJSONObject("tunnel").getString("endpoint");
                        vpnService.tunnelEndpointHost = endpoint.substring(
                                0,
                                endpoint.lastIndexOf(':'));
                        vpnService.sessionConfig = sampleWindow;
                        final NativeTunnel currentTunnel;
                        boolean startNewTunnel;
                        // The tunnel is created only under stateLock: either stopWithMessage sees
                        // it and cancels it, or the stop flag set first makes this return.
                        synchronized (vpnService.stateLock) {
                            if (vpnService.stopRequested.get()) {
                                return;
                            }
                            startNewTunnel = vpnService.tunnel == null;
                            if (startNewTunnel) {
                                vpnService.tunnel = new NativeTunnel(vpnService, vpnService.underlyingNetwork);
                            }
                            currentTunnel = vpnService.tunnel;
                        }
                        // Only a newly created tunnel is started; one left from an earlier attempt
                        // is reused as it is.
                        if (startNewTunnel) {
                            currentTunnel.start(tunnelSettings.toWgQuickString(), config, mtu);
                        }
                        VpnService.Builder builder = vpnService.new Builder()
                                .setSession("StarCross")
                                .setConfigureIntent(vpnService.createContentIntent())
                                .setMtu(mtu)
                                .setMetered(false)
                                .setBlocking(false)
                                .setUnderlyingNetworks(new Network[]{vpnService.underlyingNetwork});
                        for (InterfaceAddress address : tunnelSettings.settings.addresses) {
                            builder.addAddress(address.address, address.prefix);
                        }
                        for (InetAddress dnsServer : tunnelSettings.settings.dnsServers) {
                            builder.addDnsServer(dnsServer);
                        }
                        // With no allowed apps listed, VpnService routes every app through the
                        // VPN.
                        for (String application : tunnelSettings.settings.allowedApps) {
                            builder.addAllowedApplication(application);
                        }
                        // The default IPv4 route sends all IPv4 traffic of the routed apps into
                        // the TUN.
                        builder.addRoute("0.0.0.0", 0);
                        // establish returns null if the VPN is not prepared; the descriptor is
                        // closed when this block ends, after attach.
                        try (ParcelFileDescriptor tun = builder.establish()) {
                            if (tun == null) {
                                throw new IOException("系统未建立应用 TUN");
                            }
                            currentTunnel.attach(tun, mtu, config);
                            vpnService.tunnelStartTime = System.currentTimeMillis();
                        }
                        // The last stop check comes before the start is marked done, so a stop
                        // during establish leaves tunnelStarted false.
                        synchronized (vpnService.stateLock) {
                            if (vpnService.stopRequested.get()) {
                                return;
                            }
                            vpnService.tunnelStarted = true;
                            VpnSessionController controller = vpnService.appState;
                            controller.scheduler.execute(new DispatchTask(controller, vpnService));
                            vpnService.getSystemService(NotificationManager.class)
                                    .notify(1, vpnService.buildNotification("本地 VPN 已启动 · 完整线路尚未测量", true));
                            // The health check first runs at once, then one second after each run
                            // ends, on the service's single thread.
                            vpnService.scheduler.scheduleWithFixedDelay(
                                    new HealthCheckTask(vpnService, 0),
                                    0, 1, TimeUnit.SECONDS);
                        }
                    } catch (Exception | LinkageError e) {
                        VpnSessionController controller = vpnService.appState;
                        if (controller.vpnService == vpnService) {
                            controller.diagnostics.recordFailure(ConnectionState.STARTING_TUN, e);
                        }
                        vpnService.stopWithMessage("TUN / WireGuard 启动失败：" + VpnSessionController.errorMessage(e));
                    }
                }
            }
            case 1 -> {
                VpnSessionController controller = (VpnSessionController) owner;
                ThrowingRunnable task = (ThrowingRunnable) first;
                String operationKey = (String) second;
                Consumer<ErrorRecord> callback = (Consumer<ErrorRecord>) third;
                Handler mainThread = controller.mainHandler;
                Set<String> operationKeys = controller.inFlightKeys;
                // The busy flag and a cleared error are published before the task runs, so
                // observers see the operation as in progress.
                controller.terminating = true;
                controller.lastError = null;
                controller.publishState();
                try {
                    try {
                        task.run();
                    } catch (Exception ex) {
                        controller.reportFailure("操作未完成", ex);
                    }
                } finally {
                    controller.terminating = false;
                    // The key is removed in finally, so a failed operation can be started again
                    // under the same key.
                    operationKeys.remove(operationKey);
                    controller.publishState();
                    ErrorRecord currentError = controller.lastError;
                    if (callback != null) {
                        // The callback runs on the main thread with the lastError left after the
                        // task; this may be null.
                        mainThread.post(new DispatchTask(callback, currentError, 6));
                    }
                }
            }
            default -> {
            VpnSessionController controller = (VpnSessionController) first;
            ApiClient requestClient = (ApiClient) second;
            ConnectionSession session = (ConnectionSession) third;
            GameVpnService requestService = (GameVpnService) owner;
            // The logout goes ahead only if the login, the API client, the active session and the
            // service are all unchanged since this task was created.
            if (!controller.isLoggedIn() || requestClient != controller.apiClient
                    || controller.activeAttempt.get() != session
                    || controller.vpnService != requestService) {
                IOException error = new IOException("原登录或本地会话已改变");
                controller.scheduler.execute(new StateUpdateTask(
                        controller, "退出未执行", error, 0));
                return;
            }
            // The local VPN is stopped first, and only when there is a service or session to stop.
            if (requestService != null || session != null) {
                controller.handleVpnStopped("退出登录；本地 VPN 停止", session, requestService);
            }
            // The logout request is queued under the key "logout" with no completion callback.
            controller.enqueueRequest("logout", new AccountAction(
                    controller, requestClient, session, requestService, 1), null);
            }
        }
    }

}
