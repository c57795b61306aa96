/*
 * Runs the VPN service for one user-started connection attempt. onStartCommand accepts a CONNECT
 * intent only if its attempt_id matches the controller's pending network binding. It then goes
 * foreground, registers network callbacks and a broadcast receiver, and hands the binding to a
 * VpnServiceTask on the controller's scheduler. Every stop path goes through stopWithMessage: it
 * records the message, cancels the native tunnel and queues a stop task on this service's own
 * scheduler. stopTunnel publishes the STOPPING state to the controller and passes the captured
 * figures to a VpnStopTask. TaskRunnable shares the public fields under tunnelLock and stateLock.
 */
package com.lanroren.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ui.ChannelStateReceiver;

/**
 * Stopping runs once. stopWithMessage acts only on its first call (stopFuture stays set after
 * it), and stopTunnel acts only on its first call (stopped stays true).
 */
public final class GameVpnService extends VpnService {
    public static final int UNSET = 0;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs tasks in submission order, so a stop task queued by stopWithMessage
     * runs after any action that executeIfActive queued earlier.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * TaskRunnable holds this lock for a whole tunnel start, so two start tasks never build the
     * tunnel at the same time.
     */
    public final Object tunnelLock = new Object();
    /**
     * Guards stopRequested, stopFuture and the creation of tunnel, so a stop and a tunnel start
     * see each other's changes in a fixed order.
     */
    public final Object stateLock = new Object();
    /**
     * stopWithMessage sets this under stateLock, and executeIfActive reads it under the same lock,
     * so no action can be queued after the stop task.
     */
    public final AtomicBoolean stopRequested = new AtomicBoolean();
    public final AtomicBoolean stopped = new AtomicBoolean();
    public final CancelScope idleWatcher = new CancelScope();
    public final NetworkWatcher defaultNetworkCallback = new NetworkWatcher(this, 0);
    public final NetworkWatcher networkCallback = new NetworkWatcher(this, 1);
    public final ChannelStateReceiver screenReceiver = new ChannelStateReceiver(this, 1);
    public VpnSessionController appState;
    /**
     * Created lazily under stateLock by the tunnel start task and read by stopWithMessage to
     * cancel it; it stays null if a stop comes first.
     */
    public volatile NativeTunnel tunnel;
    /**
     * The three registration flags let onDestroy unregister only what onStartCommand actually
     * registered before it returned or failed.
     */
    public boolean defaultCallbackRegistered;
    public boolean networkCallbackRegistered;
    public boolean screenReceiverRegistered;
    /**
     * When set, onDestroy calls stopTunnel only after super.onDestroy has run.
     */
    public boolean stopOnDestroy;
    public String tunnelEndpointHost;
    /**
     * Set under stateLock once the TUN interface is attached, and a later start task returns early
     * when it sees it.
     */
    public boolean tunnelStarted;
    /**
     * 0 means this instance has not accepted an attempt yet; a repeated nonzero id is ignored.
     */
    public long lastAttemptId;
    /**
     * Wall-clock milliseconds recorded after the TUN attaches, and 0 before then; it picks the
     * STOP wording and starts the notification chronometer.
     */
    public volatile long tunnelStartTime;
    public Network underlyingNetwork;
    public volatile Boolean networkBlocked;
    /**
     * onDestroy passes this default on, but it only takes effect if no earlier stop already set
     * stopFuture.
     */
    public volatile String statusMessage = "系统已停止 VPN；所选应用不再由本地隧道接管";
    public final AtomicBoolean networkChanged = new AtomicBoolean();
    public SampleWindow sessionConfig;
    public boolean channelDisabled;
    public boolean destroying;
    /**
     * Non-null once a stop has begun, which makes later stopWithMessage calls return at once.
     */
    public CompletableFuture<?> stopFuture;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this instance as the controller's current service, with a fresh TunnelState,
        // under telemetryLock.
        VpnSessionController controller = ((LanroRen) getApplication()).controller;
        appState = controller;
        synchronized (controller.telemetryLock) {
            controller.vpnService = this;
            controller.tunnelMonitor = new TunnelState(this);
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The "vpn" channel must exist before buildNotification posts anything on it.
        manager.createNotificationChannel(new NotificationChannel(
                "vpn", "游戏 VPN 状态", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // No intent means no explicit user request, so the service stops instead of resuming.
        if (intent == null) {
            stopWithMessage("系统未提供新的用户启动请求；不自动恢复");
            return START_NOT_STICKY;
        }
        if ("com.lanroren.android.STOP".equals(intent.getAction())) {
            // Until the TUN has attached, a STOP is reported as a cancelled start rather than as a
            // stop of live traffic.
            stopWithMessage(tunnelStartTime == 0
                    ? "用户取消启动；尚未接管应用流量"
                    : "用户停止；应用恢复普通联网");
            return START_NOT_STICKY;
        }
        if (!"com.lanroren.android.CONNECT".equals(intent.getAction())) {
            stopWithMessage("没有用户启动请求");
            return START_NOT_STICKY;
        }
        long attemptId = intent.getLongExtra("attempt_id", 0);
        // With lastAttemptId 7, a second intent carrying 7 returns here, but attempt id 0 never
        // counts as a duplicate.
        if (attemptId == lastAttemptId && attemptId != 0) {
            return START_NOT_STICKY;
        }
        VpnSessionController controller = appState;
        // Take the pending network binding only when it belongs to this attempt.
        NetworkBinding networkBinding = controller.pendingTunnelRequest;
        // A binding that belongs to another attempt stays in pendingTunnelRequest for that
        // attempt's own start.
        if (networkBinding != null && networkBinding.owner.id == attemptId) {
            controller.pendingTunnelRequest = null;
        } else {
            networkBinding = null;
        }
        if (networkBinding == null) {
            // Only a fresh instance stops here; an instance already serving an earlier attempt
            // ignores the stray request and keeps its session.
            if (lastAttemptId == 0) {
                // startForegroundService created this instance, so it must call startForeground
                // before it stops.
                startForeground(1, buildNotification("没有待执行的用户启动请求", false));
                stopWithMessage("没有待执行的用户启动请求");
            }
            return START_NOT_STICKY;
        }
        // Recorded before anything can fail, so a redelivered intent with the same id is ignored
        // even if this start fails.
        lastAttemptId = attemptId;
        try {
            Notification notification = buildNotification("正在建立设备会话", true);
            // From API 34 the foreground service type has to be passed with startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(1, notification);
            }
            // TaskRunnable later uses this network for the NativeTunnel and for
            // setUnderlyingNetworks.
            underlyingNetwork = networkBinding.network;
            ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
            // Callbacks arrive on the main thread through mainHandler.
            connectivity.registerDefaultNetworkCallback(defaultNetworkCallback, mainHandler);
            defaultCallbackRegistered = true;
            // This second callback matches only networks that have internet access and are not
            // VPNs.
            connectivity.registerNetworkCallback(new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                            .build(),
                    networkCallback,
                    mainHandler);
            networkCallbackRegistered = true;
            IntentFilter filter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            filter.addAction(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED);
            // Reads the initial state: IMPORTANCE_NONE means the user has blocked the "vpn"
            // channel.
            channelDisabled = getSystemService(NotificationManager.class)
                    .getNotificationChannel("vpn").getImportance()
                    == NotificationManager.IMPORTANCE_NONE;
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the receiver is registered as not exported.
                registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(screenReceiver, filter);
            }
            screenReceiverRegistered = true;
            // Cancellation is checked after registration, so the flags above still let onDestroy
            // undo it.
            if (networkBinding.owner.isCancelled()) {
                stopWithMessage("用户已取消本次启动；未创建远端会话");
                return START_NOT_STICKY;
            }
            appState.scheduler.execute(new VpnServiceTask(appState, networkBinding, this));
        } catch (RuntimeException error) {
            // A failure is recorded only while the controller still points at this instance, so a
            // stale service never overwrites a newer attempt's diagnostics.
            if (appState.vpnService == this) {
                appState.diagnostics.recordFailure(ConnectionState.STARTING_SERVICE, error);
            }
            stopWithMessage("VPN 服务启动失败：" + VpnSessionController.errorMessage(error));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // The permission flag is cleared before stopping, so the controller sees the revoked grant
        // when it handles the stop.
        appState.vpnPermissionGranted = false;
        stopWithMessage("系统撤销 VPN 授权或另一个 VPN 已替换本服务");
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        destroying = true;
        // This has no effect if a stop already began, and then its earlier message is kept.
        stopWithMessage(statusMessage);
        if (defaultCallbackRegistered) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(defaultNetworkCallback);
        }
        if (networkCallbackRegistered) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        }
        if (screenReceiverRegistered) {
            unregisterReceiver(screenReceiver);
        }
        // Already-queued tasks may still run, but new submissions are refused.
        scheduler.shutdown();
        // Foreground notification id 1 is removed, while the id-2 stop notice posted by stopTunnel
        // stays.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
        if (stopOnDestroy) {
            stopTunnel();
        }
    }

    public final void stopTunnel() {
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        // Posted under id 2 so that removing foreground notification 1 does not remove it.
        getSystemService(NotificationManager.class).notify(
                2, buildNotification("VPN 已停止：" + statusMessage, false));
        VpnSessionController controller = appState;
        String message = statusMessage;
        boolean wasActive;
        long activeMillis;
        TrafficSample routeStats;
        StatusSnapshot snapshot;
        long revision;
        synchronized (controller) {
            // If the controller has moved on to another service instance, nothing is published;
            // stopped stays true anyway.
            if (controller.vpnService != this) {
                return;
            }
            wasActive = controller.vpnRunning;
            // The elapsed time is clamped at 0, so a clock value older than vpnStartedElapsed never
            // gives a negative duration.
            activeMillis = wasActive
                    ? Math.max(0L, SystemClock.elapsedRealtime() - controller.vpnStartedElapsed)
                    : 0L;
            routeStats = controller.currentState.traffic;
            // Cancels the active connection session under the same controller monitor that also
            // sets the STOPPING state.
            ConnectionSession session = controller.activeAttempt.get();
            if (session != null) {
                session.cancel();
            }
            controller.vpnRunning = false;
            controller.runPhase = ConnectionState.STOPPING;
            controller.currentState = controller.currentState.copyWithStopping(message, true);
            snapshot = controller.currentState;
            // The revision is incremented with the snapshot under one lock, so each published
            // snapshot has a unique version.
            revision = ++controller.stateVersion;
        }
        // telemetryLock is taken only after the controller monitor is released. The two are never
        // held together here.
        synchronized (controller.telemetryLock) {
            TunnelState ref = controller.tunnelMonitor;
            // Only a monitor that belongs to this instance is cleared.
            if (ref != null && ref.service == this) {
                controller.tunnelMonitor = null;
            }
        }
        // The state is published on the main thread, and the stop work runs on the controller
        // scheduler with values captured under the lock.
        controller.mainHandler.post(new PublishTask(controller, snapshot, revision, 0));
        controller.scheduler.execute(
                new VpnStopTask(controller, this, wasActive, activeMillis, routeStats, message));
    }

    public final void stopWithMessage(String message) {
        synchronized (stateLock) {
            if (stopFuture != null) {
                return;
            }
            stopRequested.set(true);
            idleWatcher.cancel();
            statusMessage = message;
            // The controller is told while stateLock is held, before the tunnel is cancelled.
            appState.onVpnStopped(this, message);
            NativeTunnel currentTunnel = tunnel;
            // Set before the tunnel is cancelled, so any later call returns at the null check
            // above.
            stopFuture = new CompletableFuture<>();
            if (currentTunnel != null) {
                // An empty result means the cancel reported nothing; otherwise, for an error "E",
                // the note ending in E is added to statusMessage.
                String cancelError = currentTunnel.cancel();
                if (!cancelError.isEmpty()) {
                    statusMessage += "；入口停止通知本地提交返回：" + cancelError;
                }
            }
            CompletableFuture<?> boundFuture = stopFuture;
            // ServiceCallback runs when the future completes; the task queued next receives the
            // same future.
            boundFuture.whenComplete(new ServiceCallback(this));
            // currentTunnel is null when the stop comes before any tunnel was created.
            scheduler.execute(new VpnServiceTask(this, currentTunnel, boundFuture, 0));
        }
    }

    public final void executeIfActive(Runnable action) {
        // Testing and submitting under stateLock keeps an action from slipping in after
        // stopWithMessage has queued its stop task.
        synchronized (stateLock) {
            if (!stopRequested.get()) {
                scheduler.execute(action);
            }
        }
    }

    public final boolean isStopRequested() {
        return stopRequested.get();
    }

    public final PendingIntent createContentIntent() {
        // Immutable as required on newer API levels; SINGLE_TOP reuses the activity already on top
        // instead of stacking a new one.
        return PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class)
                        .setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final Notification buildNotification(String text, boolean ongoing) {
        Notification.Builder builder = new Notification.Builder(this, "vpn")
                .setSmallIcon(R.drawable.ic_route)
                .setContentTitle("星渡")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(createContentIntent())
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true);
        // The chronometer counts from tunnelStartTime, and only after the TUN has attached.
        if (ongoing && tunnelStartTime > 0) {
            builder.setWhen(tunnelStartTime).setUsesChronometer(true);
        }
        if (ongoing) {
            // Request code 1 keeps this service intent apart from the request-code-0 activity
            // intent, and onStartCommand handles its STOP action.
            PendingIntent disconnectIntent = PendingIntent.getService(
                    this,
                    1,
                    new Intent(this, GameVpnService.class).setAction("com.lanroren.android.STOP"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new Notification.Action.Builder(
                            null,
                            "停止",
                            disconnectIntent)
                    .build());
        }
        return builder.build();
    }

}
