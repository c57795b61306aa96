/*
 * Runs one of several VPN service and session-controller jobs, chosen by the integer kind, with up
 * to three untyped operands that run() casts per branch. The tunnel-start branch builds the native
 * tunnel, measures MTU and queues the MTU branch on the app scheduler. The session-start branch
 * validates the selected packages, picks a route, posts a device session and advances tunnel
 * setup. The logout branch posts a revocation and queues a follow-up branch that publishes the
 * outcome. Most branches first confirm that the controller's vpnService and activeAttempt still
 * match their operands and that nothing is cancelled or stopping, so stale work ends without
 * touching state.
 */
package com.lanroren.android;

import android.net.Network;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.json.JSONObject;

import api.ApiClient;
import config.TunnelConfig;
import crypto.KeyCodec;

/**
 * The three fields hold different objects depending on kind, so a task must be built with the
 * constructor whose field mapping the chosen branch expects.
 */
public final class VpnServiceTask implements Runnable {
    /**
     * Selects the branch in run(); any value not handled explicitly falls to the default branch,
     * which forwards tunnel statistics to the controller.
     */
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object payload;

    /**
     * Stores each argument in the field of the same name, with no reordering.
     */
    public VpnServiceTask(Object owner, Object first, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.payload = payload;
    }

    /**
     * The argument order differs from the field order: the controller goes to first and the
     * service to owner, matching the casts in the branches that read first as the controller and
     * owner as the service, such as kind 5.
     */
    public VpnServiceTask(VpnSessionController controller, GameVpnService vpnService, Object eventInput, int kind) {
        this.kind = kind;
        this.first = controller;
        this.owner = vpnService;
        this.payload = eventInput;
    }

    /**
     * Always builds a session-start task (kind 4), with the network binding in payload.
     */
    public VpnServiceTask(VpnSessionController controller, NetworkBinding attemptBinding, GameVpnService vpnService) {
        this.kind = 4;
        this.first = controller;
        this.payload = attemptBinding;
        this.owner = vpnService;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                GameVpnService handlerService0 = (GameVpnService) owner;
                NativeTunnel tunnel = (NativeTunnel) first;
                CompletableFuture<Void> completion = (CompletableFuture<Void>) payload;

                // Both paths clear tunnelStarted and settle the future, so a waiter never stays
                // blocked; LinkageError is caught too, so a failing native call still completes
                // the future exceptionally.
                try {
                    if (tunnel != null) {
                        tunnel.close();
                    }
                    handlerService0.tunnelStarted = false;
                    completion.complete(null);
                } catch (Exception | LinkageError e) {
                    handlerService0.tunnelStarted = false;
                    completion.completeExceptionally(e);
                }
                break;
            case 1:
                GameVpnService handlerService1 = (GameVpnService) owner;
                TunnelConfig tunnelConfig = (TunnelConfig) first;
                JSONObject sessionJson = (JSONObject) payload;
                // tunnelLock is held for the whole start and measurement, so only one start runs
                // at a time; stateLock is held only while checking and assigning the tunnel field,
                // so a second start sees it set and returns.
                synchronized (handlerService1.tunnelLock) {
                    if (handlerService1.stopRequested.get()) return;
                    NativeTunnel runningTunnel = null;
                    try {
                        synchronized (handlerService1.stateLock) {
                            if (handlerService1.stopRequested.get() || handlerService1.tunnel != null) return;
                            runningTunnel = new NativeTunnel(handlerService1, handlerService1.underlyingNetwork);
                            handlerService1.tunnel = runningTunnel;
                        }
                        // Starts the tunnel from the config rendered as wg-quick text, the session
                        // JSON and the configured MTU value.
                        runningTunnel.start(tunnelConfig.toWgQuickString(), sessionJson, tunnelConfig.settings.mtu.get());
                        // Stop is checked again after each blocking step, so a stop during start
                        // or measurement prevents the MTU task from being queued.
                        if (handlerService1.stopRequested.get()) {
                            return;
                        }
                        JSONObject mtuResult = runningTunnel.measure();
                        if (handlerService1.stopRequested.get()) {
                            return;
                        }
                        // Passes the measurement to kind 5 on the app scheduler instead of
                        // finalizing it here while tunnelLock is held.
                        handlerService1.appState.scheduler.execute(new VpnServiceTask(handlerService1.appState, handlerService1, mtuResult, 5));
                    } catch (Exception | LinkageError e) {
                        Throwable throwable = e;
                        // The failure is recorded only when this service is still the app's
                        // current one, but the service stops in every case.
                        if (handlerService1.appState.vpnService == handlerService1) {
                            handlerService1.appState.diagnostics.recordFailure(ConnectionState.PREPARING_TRANSPORT, throwable);
                        }
                        handlerService1.stopWithMessage("WireGuard / MTU 准备失败：" + VpnSessionController.errorMessage(throwable));
                    }
                }
                break;
            case 2:
                VpnSessionController appController2 = (VpnSessionController) first;
                GameVpnService handlerService2 = (GameVpnService) owner;
                ConnectionSession localAuthAttempt2 = (ConnectionSession) payload;

                // Kind 2 only marks the phase as stopping and publishes it, and only while both
                // the service and the attempt are still current.
                if (appController2.vpnService != handlerService2 || appController2.activeAttempt.get() != localAuthAttempt2) {
                    return;
                }

                appController2.runPhase = ConnectionState.STOPPING;
                appController2.statusTitle = "正在停止本地 VPN";
                appController2.publishState();
                break;
            case 3:
                VpnSessionController lookupController = (VpnSessionController) owner;
                String packageName = (String) first;
                app.ui.ResultConsumer callback = (app.ui.ResultConsumer) payload;
                android.os.Handler resultHandler = lookupController.mainHandler;

                try {
                    // The lookup runs on the calling thread; the view (DispatchTask kind 8) or the
                    // exception (kind 9) is posted to the main handler for the callback.
                    SessionParams view = lookupController.productCatalog.findProductView(packageName);
                    resultHandler.post(new DispatchTask(callback, view, 8));
                } catch (Exception exception) {
                    resultHandler.post(new DispatchTask(callback, exception, 9));
                }
                break;
            case 4:
                VpnSessionController controller = (VpnSessionController) first;
                NetworkBinding runtimeEntr = (NetworkBinding) payload;

                GameVpnService handlerService = (GameVpnService) owner;
                ConnectionSession localAuthAttempt = runtimeEntr.owner;
                GameVpnService service = handlerService;
                // Every later check of isCancelled and stopRequested drops the attempt as soon as it
                // is cancelled or stopping, before the next state change or network call.
                if (controller.vpnService != service || controller.activeAttempt.get() != localAuthAttempt || localAuthAttempt.isCancelled() || service.stopRequested.get()) {
                    return;
                }

                // terminating stays true during preparation; the finally block resets it and
                // publishes on every exit, including the early returns.
                controller.terminating = true;
                controller.statusTitle = "正在准备所选应用与线路";
                controller.publishState();

                try {
                    // Any exception from the login check reaches the generic failure handler
                    // below, which reports it and stops the service.
                    controller.requireLogin();
                    if (localAuthAttempt.isCancelled() || service.stopRequested.get()) {
                        return;
                    }

                    Network attemptNetwork = runtimeEntr.network;
                    if (attemptNetwork == null) {
                        throw new IOException("当前没有可用底层网络");
                    }

                    // When the underlying network changes, every label starts again with an empty
                    // tunnel map; computeIfAbsent creates one value per label, so candidates
                    // sharing a label share it, and the LinkedHashMap keeps first-seen label
                    // order.
                    if (!Objects.equals(controller.currentNetwork, attemptNetwork)) {
                        controller.currentNetwork = runtimeEntr.network;
                        controller.endpointTunnels = new LinkedHashMap<>();
                        // Each candidate is rebuilt on the window of its entry in the new map.
                        controller.routeCandidates = controller.routeCandidates.stream()
                                .map(c -> new ForecastQuery(c.origin, c.label, c.unit, c.source, c.note, c.count,
                                        c.ratio, c.limit, c.range, c.summary,
                                        controller.endpointTunnels.computeIfAbsent(c.label, new app.ui.FieldExtractor(4))))
                                .collect(Collectors.toList());
                    }
                    org.json.JSONArray array = new org.json.JSONArray();
                    LinkedHashMap<String, Integer> entry = new LinkedHashMap<>();
                    // Any failing package aborts the whole attempt with an IOException; with an
                    // empty entry list the catalog is never checked and the packages array stays
                    // empty.
                    for (String key : localAuthAttempt.entries) {
                        if (controller.productCatalog == null) {
                            throw new IOException("应用库读取尚未完成或已失败");
                        }
                        InstalledPackage info = controller.productCatalog.loadPackageInfo(key);
                        if (!info.installed) {
                            throw new IOException("应用不可见或未安装：" + key);
                        }

                        // The app's own UID is refused, so its traffic is never routed through the
                        // game VPN.
                        if (info.uid == controller.app.getApplicationInfo().uid) {
                            throw new IOException("不能把加速器自身 UID 加入游戏 VPN");
                        }

                        // A package listed twice keeps one map entry but appears twice in the JSON
                        // array.
                        entry.put(key, info.uid);
                        // Each package is sent with its version code and an empty signer list.
                        array.put(new org.json.JSONObject()
                                .put("package_name", key)
                                .put("version_code", info.versionCode)
                                .put("signer_sha256", new org.json.JSONArray()));
                    }

                    LabelInfo route;
                    // Automatic attempts choose a route for the bound network; otherwise the
                    // attempt's preconfigured route is used as is.
                    if (localAuthAttempt.enabled) {
                        route = controller.chooseRoute(localAuthAttempt, runtimeEntr.network);
                    } else
                        route = localAuthAttempt.config;
                    if (localAuthAttempt.isCancelled() || service.stopRequested.get()) {
                        return;
                    }
                    if (route != null) {
                        controller.routeLabels = HashUtil.toImmutableMap(entry);
                        controller.applicationPackages = localAuthAttempt.entries;
                        controller.activeRoute = route;
                        // Takes the first candidate that SessionFilter accepts for this route,
                        // then rebuilds it with the route as its origin while keeping its other
                        // fields.
                        controller.activeCandidate = (ForecastQuery) controller
                                .routeCandidates
                                .stream()
                                .filter(new SessionFilter(route, 0))
                                .findFirst()
                                .orElse(null);
                        if (controller.activeCandidate != null) {
                            controller.activeCandidate = new ForecastQuery(
                                    route,
                                    controller.activeCandidate.label,
                                    controller.activeCandidate.unit,
                                    controller.activeCandidate.source,
                                    controller.activeCandidate.note,
                                    controller.activeCandidate.count,
                                    controller.activeCandidate.ratio,
                                    controller.activeCandidate.limit,
                                    controller.activeCandidate.range,
                                    controller.activeCandidate.summary,
                                    controller.activeCandidate.window);
                        }
                    } else {
                        // With no route, the service stops with a manual-selection message;
                        // lastError is cleared, so this case carries no error.
                        controller.statusTitle = "所在洲未知，请手动选择线路";
                        controller.statusMessage = "所在洲未知，请手动选择线路";
                        controller.lastError = null;
                        controller.logEvent(controller.statusTitle);
                        service.stopWithMessage(controller.statusTitle);
                        return;
                    }
                    if (localAuthAttempt.isCancelled() || service.stopRequested.get()) {
                        return;
                    }
                    // A fresh configuration supplies the key pair whose public key is sent below,
                    // and the per-attempt flags are reset so that MTU finalization in kind 5 can
                    // run again for this session.
                    controller.setupClient = new config.TunnelConfiguration(3);
                    controller.mtuFinalizing = false;
                    controller.handshakeNotified = false;
                    controller.tunRequested = false;
                    controller.entryProbeStarted = false;
                    controller.mtuAttempt = null;
                    // A UUID string has 36 characters; removing the four dashes leaves a
                    // 32-character hex operation id.
                    String operationId = UUID.randomUUID().toString().replace("-", "");
                    org.json.JSONObject payload2 = new org.json.JSONObject()
                            .put("contract_version", "android-session-2")
                            .put("operation_id", operationId)
                            .put("client_public_key", ((KeyCodec) controller.setupClient.keyCodec).publicKey())
                            .put("route_id", route.subtitle)
                            .put("dns_version", route.host)
                            .put("mode", "GAME")
                            .put("policy_mode", "MANUAL")
                            .put("catalog_version", controller.catalogSource)
                            .put("selection", new org.json.JSONObject()
                                    .put("products", controller.buildProductsJson())
                                    .put("packages", array));

                    // The expected path id and version are sent only when the route has a
                    // non-empty region.
                    if (!route.region.isEmpty()) {
                        payload2.put("expected_path_id", route.region)
                                .put("expected_path_version", route.extra);
                    }

                    // Access protection is requested only when the advertised version is exactly
                    // 4, and the MTU contract only when it equals adaptive-mtu-v2.
                    boolean supportsAccessProtection = controller.capabilities.accessProtectionVersion == 4;
                    if (supportsAccessProtection) {
                        payload2.put("access_protection", new org.json.JSONObject().put("version", 4).put("mode", "managed"));
                    }

                    if ("adaptive-mtu-v2".equals(controller.capabilities.mtuContract)) {
                        payload2.put("mtu_contract", controller.capabilities.mtuContract);
                    }
                    ApiClient sessionClient = controller.apiClient;

                    if (localAuthAttempt.isCancelled() || service.stopRequested.get()) {
                        return;
                    }
                    // The creating-session phase is published first, and cancellation is checked
                    // again just before the blocking post.
                    controller.runPhase = ConnectionState.CREATING_SESSION;
                    controller.statusTitle = "正在建立设备会话";
                    controller.publishState();
                    if (localAuthAttempt.isCancelled() || service.stopRequested.get()) {
                        return;
                    }

                    // The post blocks; ownership is checked again afterwards, because the
                    // controller may have moved to another attempt or service while it ran.
                    JSONObject response = sessionClient.post("android/sessions", payload2);
                    String sessionId = response.getString("session_id");
                    if (controller.vpnService != service || controller.activeAttempt.get() != localAuthAttempt) {
                        // The attempt was superseded meanwhile; hand the new session to a one-off cleanup thread.
                        ApiClient cleanupClient;
                        try {
                            // If the client cannot be copied, only a warning is logged and no
                            // cleanup request is sent for the new session.
                            cleanupClient = VpnSessionController.copyApiClient(sessionClient);
                        } catch (Exception exception) {
                            android.util.Log.w("LinkPilot", "Startup cleanup request could not be prepared", exception);
                            return;
                        }
                        // DispatchTask kind 3 receives the copied client and the new session id on
                        // its own named thread.
                        new Thread(new DispatchTask(cleanupClient, sessionId, 3), "startup-stop-once").start();
                        return;
                    }
                    // The session is stored before the last cancellation check, so a stop from
                    // here on can already see sessionId.
                    controller.sessionJson = response;
                    controller.sessionId = sessionId;
                    if (localAuthAttempt.isCancelled() || service.isStopRequested()) {
                        return;
                    }
                    controller.applySessionResponse();
                    controller.statusMessage = "设备会话已返回；等待实际接入资源与隧道建立。";
                    controller.advanceTunnelSetup();
                } catch (CancellationException cancelled) {
                    service.stopWithMessage("启动已取消；未继续建立设备会话");
                } catch (Exception exception2) {
                    Exception e = exception2;
                    // The diagnostics and the user-visible failure go only to a still-current
                    // attempt, but this service stops either way.
                    if (controller.vpnService == service && controller.activeAttempt.get() == localAuthAttempt) {
                        controller.diagnostics.recordFailure(controller.runPhase, e);
                        controller.reportFailure("未建立加速", e);
                    }
                    service.stopWithMessage("启动未完成：" + VpnSessionController.errorMessage(e));
                } finally {
                    controller.terminating = false;
                    controller.publishState();
                }
                break;
            case 5:
                VpnSessionController invoker = (VpnSessionController) first;
                GameVpnService owner2 = (GameVpnService) owner;
                JSONObject measurement = (JSONObject) payload;
                ConnectionSession session = invoker.activeAttempt.get();
                // Stale measurements are dropped when the session, the service or the stop flag no
                // longer matches.
                if (!app.ui.VpnUtils.isCurrentSession(session, invoker.vpnService, owner2, owner2.stopRequested.get())) {
                    return;
                }

                // An empty sessionId means no session exists yet, and mtuFinalizing makes a second
                // measurement for the same session return here.
                if (invoker.sessionId.isEmpty() || invoker.mtuFinalizing) {
                    return;
                }
                invoker.mtuFinalizing = true;
                invoker.runPhase = ConnectionState.FINALIZING_MTU;
                invoker.statusTitle = "正在确认实测 MTU";

                invoker.publishState();
                try {
                    SessionStateTracker tracker = invoker.diagnostics;
                    int uplink = measurement.getInt("uplink_outer_ipv4");
                    int downlink = measurement.getInt("downlink_outer_ipv4");
                    // The tracker is written under its own lock and only while it is active.
                    synchronized (tracker) {
                        if (tracker.active) {
                            tracker.mtuRoundLimit = uplink;
                            tracker.mtuBudget = downlink;
                        }
                    }
                    JSONObject measured = new org.json.JSONObject()
                            .put("budget_id", measurement.getString("budget_id"))
                            .put("round_id", measurement.getString("round_id"))
                            .put("uplink_outer_ipv4", measurement.getInt("uplink_outer_ipv4"))
                            .put("downlink_outer_ipv4", measurement.getInt("downlink_outer_ipv4"))
                            .put("uplink_cached", measurement.optBoolean("uplink_cached"))
                            .put("downlink_cached", measurement.optBoolean("downlink_cached"));

                    // The deadline adds to sessionUpdatedElapsed the span from
                    // authority.checked_at to initial_admission_deadline: a deadline 30 s after
                    // the check adds 30000 ms, and a deadline earlier than the check adds 0,
                    // because of Math.max.
                    invoker.mtuAttempt = new SessionRecord(session, owner2, invoker.sessionId, measured, invoker.sessionUpdatedElapsed + Math.max(0L, java.time.Duration.between(java.time.Instant.parse(invoker.sessionJson.getJSONObject("authority").getString("checked_at")), java.time.Instant.parse(invoker.sessionJson.getString("initial_admission_deadline"))).toMillis()), true);
                    invoker.finalizeMtu(invoker.mtuAttempt);
                } catch (Exception throwable1) {
                    // A missing field or a finalizeMtu failure is classified into the tracker,
                    // marks the status as unconfirmed and stops the service, so a new start is
                    // needed.
                    invoker.diagnostics.recordFailure(invoker.runPhase, throwable1);
                    SessionStateTracker tracker = invoker.diagnostics;
                    synchronized (tracker) {
                        if (tracker.active) {
                            tracker.sealStatus = SessionStateTracker.classifyError(throwable1);
                        }
                    }
                    invoker.statusUnconfirmed = true;
                    invoker.reportFailure("MTU 确认未完成", throwable1);
                    owner2.stopWithMessage("本次 MTU 结果无法提交；需要手动重新加速");
                }
                // Publishes on both the success path and the failure path.
                invoker.publishState();
                break;
            case 6:
                VpnSessionController credentialOutcome = (VpnSessionController) owner;
                ApiClient logoutToken = (ApiClient) first;
                ApiClient logoutClient = (ApiClient) payload;

                Exception logoutFailure = null;
                try {
                    // The logout operation id keeps its dashes (36 characters), unlike the session
                    // operation id; a failed request is logged and passed on rather than rethrown.
                    logoutToken.post("logout", new org.json.JSONObject().put("operation_id", UUID.randomUUID().toString()));
                } catch (Exception exception1) {
                    logoutFailure = exception1;
                    android.util.Log.w("LinkPilot", "Logout request did not complete", logoutFailure);
                }
                // Queues kind 7 on the scheduler, with a null failure when the request succeeded.
                credentialOutcome.scheduler.execute(new VpnServiceTask(credentialOutcome, logoutClient, logoutFailure, 7));
                break;
            case 7:
                VpnSessionController logoutController = (VpnSessionController) owner;
                ApiClient logoutApiClient = (ApiClient) first;
                Exception logoutFailure2 = (Exception) payload;
                // The outcome is published only while the same client is still installed, the user
                // is logged out and there is no service or attempt; otherwise the task does
                // nothing.
                if (logoutController.apiClient == logoutApiClient && !logoutController.isLoggedIn() && logoutController.vpnService == null && logoutController.activeAttempt.get() == null) {
                    // A failed revocation replaces the title and message with the classified
                    // error; a successful one publishes the state unchanged.
                    if (logoutFailure2 != null) {
                        logoutController.lastError = VpnSessionController.classifyError(logoutFailure2);
                        logoutController.statusTitle = "已退出登录";
                        logoutController.statusMessage = "本地登录已结束；登录令牌撤销请求未完成：" + logoutController.lastError.message();
                    }
                    logoutController.publishState();
                }
                break;
            default:
                ((VpnSessionController) first).onTunnelStats((GameVpnService) owner, (ConnectParams) payload);
                break;
        }
    }
}
