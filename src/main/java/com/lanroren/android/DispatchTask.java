/*
 * Runs one of twelve numbered actions, chosen by kind, on two untyped slots, target and argument,
 * which each case casts to the types it expects. Callers such as NetworkWatcher build an instance
 * and hand it to an executor, so controller field updates, service stop steps, the session cleanup
 * request and UI callbacks run there. Most controller cases change fields and then call
 * publishState; case 4 also starts a route probe batch on sessionExecutor. Any kind outside 0 to
 * 11 reaches the default app-chooser case.
 */
package com.lanroren.android;

import android.net.Network;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import api.ApiClient;
import org.json.JSONObject;
import app.ui.ResultConsumer;
import app.ui.VpnUtils;

public final class DispatchTask implements Runnable {
  public final int kind;
  public final Object argument;
  public final Object target;

  /**
   * Kind 7 constructor: it stores the controller in argument and the service in target, which are
   * the slots case 7 casts them from.
   */
  public DispatchTask(VpnSessionController controller, GameVpnService vpnService) {
    this.kind = 7;
    this.argument = controller;
    this.target = vpnService;
  }

  /**
   * The first object becomes target and the second becomes argument, so new
   * DispatchTask(controller, true, 1) gives kind 1 a controller target and a Boolean argument.
   */
  public DispatchTask(Object obj, Object obj2, int i) {
    this.kind = i;
    this.target = obj;
    this.argument = obj2;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        GameVpnService vpnService = (GameVpnService)target;
        JSONObject statusJson = (JSONObject)argument;
        // The started check and update both run under tunnelLock, the same lock the health
        // check reads status under, so the two never interleave.
        synchronized (vpnService.tunnelLock) {
          if (vpnService.tunnelStarted && !vpnService.stopRequested.get()) {
            try { vpnService.tunnel.update(statusJson); }
            catch (Exception e) {
              VpnSessionController appState = vpnService.appState;
              appState.scheduler.execute(new SessionErrorTask(appState, vpnService, e, 0));
            }
          }
        }
        return;
      }
      case 1: {
        VpnSessionController controller = (VpnSessionController)target;
        // A null argument is kept as is; the field is a Boolean, so nothing is unboxed.
        controller.networkBlocked = (Boolean)argument;
        controller.refreshSystemCheck();
        controller.publishState();
        return;
      }
      case 2: {
        VpnSessionController controller = (VpnSessionController)target;
        controller.routeLoadState = (AccountKey)argument;
        controller.publishState();
        return;
      }
      case 3: {
        ApiClient api = (ApiClient)target;
        String session = (String)argument;
        try {
          // Uri.encode escapes any slash or space in the session id, so the id stays one path
          // segment; each call sends a fresh random operation_id.
          api.post("android/sessions/" + Uri.encode(session) + "/stop",
              new JSONObject().put("operation_id", UUID.randomUUID().toString()));
        } catch (Exception e) {
          // A failure is only logged, nothing is retried, and run returns normally.
          Log.w("StarCross", "Startup cleanup request did not complete", e);
        }
        return;
      }
      case 4: {
        VpnSessionController controller = (VpnSessionController)target;
        Set<String> failedGroups = (Set<String>)argument;
        // Proceeds only while the network is watched, the user is logged in, and there is no
        // active attempt and no VPN service. preparationTriedRoutes must also be the very Set
        // passed in, compared by reference, so a newer set makes this task a no-op.
        if (!controller.networkWatching || !controller.isLoggedIn()
            || controller.activeAttempt.get() != null || controller.vpnService != null
            || controller.preparationTriedRoutes != failedGroups) return;
        controller.refreshNetwork();
        // If refreshNetwork replaced preparationTriedRoutes, this result is stale, so the code only
        // republishes state.
        if (controller.preparationTriedRoutes != failedGroups) { controller.publishState(); return; }
        // Maps each failed group descriptor to the label of the first candidate whose describe()
        // matches; a group with no matching candidate adds nothing.
        Set<String> groupLabels = new LinkedHashSet<>();
        for (String g : failedGroups) {
          ForecastQuery q = controller.routeCandidates.stream()
              .filter(x -> x.describe().equals(g)).findFirst().orElse(null);
          if (q != null) groupLabels.add(q.label);
        }
        Set<String> pending = new LinkedHashSet<>();
        // Collects the routes in those groups that have not been probed under the current
        // routeToken. A null lock counts as not probed.
        for (ForecastQuery q : controller.routeCandidates) {
          if (groupLabels.contains(q.label)) {
            Object lock = controller.routeToken;
            boolean probed;
            // A candidate already probed under the current route lock is skipped
            synchronized (q.window) {
              probed = lock != null && q.window.payload == lock;
            }
            if (!probed) {
              pending.add(q.label);
            }
          }
        }
        // Cleared first, so the early return below publishes a state that is not selecting.
        controller.selectingRoute = false;
        if (pending.isEmpty()) { controller.publishState(); return; }
        // The scope is built from the current routeToken and stored in routeSearch only after
        // cancelRouteSelection runs, so that call cannot reach it through routeSearch.
        CancelScope localSearch = new CancelScope(controller.routeToken);
        controller.cancelRouteSelection();
        controller.routeSearch.set(localSearch);
        // The sequence and network are read here and passed to the batch together with the scope
        // and the failed set.
        long localSequence = controller.routeSequence.get();
        Network localNetwork = controller.currentNetwork;
        // putIfAbsent keeps one candidate per label, the first in routeCandidates order: with two
        // candidates labelled A, only the first is probed.
        LinkedHashMap<String, ForecastQuery> localCandidates = new LinkedHashMap<>();
        for (ForecastQuery q : controller.routeCandidates) {
          if (pending.contains(q.label)) localCandidates.putIfAbsent(q.label, q);
        }
        // State is published as selecting before the probe batch is queued on sessionExecutor.
        controller.selectingRoute = true;
        controller.publishState();
        controller.sessionExecutor.execute(new ProbeBatchTask(
            controller, localCandidates, failedGroups, localSearch, localNetwork, localSequence));
        return;
      }
      case 5: {
        VpnSessionController controller = (VpnSessionController)target;
        ThrowingRunnable task = (ThrowingRunnable)argument;
        // publishState runs both when the task succeeds and when its failure has been reported.
        try { task.run(); } catch (Exception e) { controller.reportFailure("本地操作未完成", e); }
        controller.publishState();
        return;
      }
      case 6: {
        Consumer<ErrorRecord> consumer = (Consumer<ErrorRecord>)target;
        consumer.accept((ErrorRecord)argument);
        return;
      }
      case 7: {
        VpnSessionController controller = (VpnSessionController)argument;
        GameVpnService vpnService = (GameVpnService)target;
        // Acts only if VpnUtils.isCurrentSession accepts this service against the active attempt,
        // the controller's service and the stop flag; otherwise this start is ignored.
        if (!VpnUtils.isCurrentSession(controller.activeAttempt.get(), controller.vpnService, vpnService, vpnService.stopRequested.get())) return;
        controller.vpnRunning = true;
        controller.runPhase = ConnectionState.CONNECTING;
        // Both clocks are recorded. Traffic stats reset from elapsedRealtime, which keeps counting
        // in deep sleep and does not move when the wall clock is changed.
        controller.vpnStartedAt = System.currentTimeMillis();
        controller.vpnStartedElapsed = SystemClock.elapsedRealtime();
        controller.trafficStats.reset(controller.vpnStartedElapsed);
        controller.statusTitle = "正在连接入口";
        controller.statusMessage = "本地 VPN 已接管所选应用；等待入口握手和总控线路状态。";
        controller.logEvent("TUN 与 WireGuard 已启动；等待入口握手与总控线路状态");
        controller.refreshSystemCheck();
        controller.publishState();
        return;
      }
      case 8: {
        ResultConsumer resultCb = (ResultConsumer)target;
        SessionParams session = (SessionParams)argument;
        // A null session gets a fixed message, and a found session gets an empty message.
        resultCb.accept(session, session == null ? "条目已不在目录中" : "");
        return;
      }
      case 9: {
        ResultConsumer resultCb = (ResultConsumer)target;
        // Reports no result, with the exception turned into text by errorMessage.
        resultCb.accept(null, VpnSessionController.errorMessage((Exception)argument));
        return;
      }
      case 10: {
        VpnSessionController controller = (VpnSessionController)target;
        CancelScope s = (CancelScope)argument;
        AtomicReference measurement = controller.activeMeasurement;
        // Clear the measurement only while it is still this scope
        while (!measurement.compareAndSet(s, null)) {
          // compareAndSet compares by reference. If it fails while s is still stored, the loop
          // retries; once another scope has replaced s, the method returns without publishing.
          if (measurement.get() != s) {
            return;
          }
        }
        controller.publishState();
        return;
      }
      case 11: {
        GameVpnService vpnService = (GameVpnService)target;
        Throwable e = (Throwable)argument;
        // An error from the backend close is appended to statusMessage; a null error leaves the
        // message unchanged.
        if (e != null) vpnService.statusMessage = vpnService.statusMessage + "；后端关闭返回 " + VpnSessionController.errorMessage(e);
        vpnService.stopOnDestroy = true;
        // stopOnDestroy is set first. A service that is already destroying stops its tunnel
        // directly, and any other service calls stopSelf.
        if (vpnService.destroying) vpnService.stopTunnel();
        else vpnService.stopSelf();
        return;
      }
      default: {
        picker.AppChooserSheet chooser = (picker.AppChooserSheet)target;
        String finalTarget = (String)argument;
        // Every other kind lands here, and chooser.owner must be a MainActivity.
        MainActivity activity = (MainActivity)chooser.owner;
        activity.dismissOverlay();
        activity.launchApp(finalTarget);
      }
    }
  }
}
