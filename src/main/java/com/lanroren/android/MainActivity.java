/*
 * Drives the main screen: onCreate builds the whole view tree in code, with an error banner, a
 * content frame holding four tab panels and a settings page, a status bar, a tab bar and a
 * bottom-sheet overlay drawn above them. updateNavigation switches visibility from the tab and
 * settingsOpen fields, and refreshUi then paints only the visible page from lastState, the
 * StatusSnapshot taken from the shared VpnSessionController. Start and stop commands go through
 * handleAction to the controller. requestVpnStart first asks once for notification permission and
 * then for VPN consent, and that result comes back in onActivityResult, matched by vpnRequestId.
 * Back handling, instance-state saving and the lifecycle callbacks keep the tab, the settings
 * flag, the pending requests and the controller's listener registration in step.
 */
package com.lanroren.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import app.ui.AccountPanel;
import app.ui.ActionRunnable;
import app.ui.ActionTask;
import app.ui.AppListPanel;
import app.ui.BottomSheet;
import app.ui.ButtonState;
import app.ui.FieldExtractor;
import app.ui.FilterPredicate;
import app.ui.FormatUtils;
import app.ui.HomeView;
import app.ui.IconCache;
import app.ui.NameMatchPredicate;
import app.ui.RouteKey;
import app.ui.SettingsPage;
import app.ui.SheetHost;
import app.ui.ServiceCommand;
import app.ui.StarLoaderView;
import app.ui.StatusBanner;
import app.ui.StatusRow;
import app.ui.TabSelectTask;
import app.ui.VpnState;
import app.ui.VpnUtils;
import app.ui.ViewFactory;

import picker.AppChooserSheet;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Hosts the four tabs, the settings page and a bottom sheet over them. It renders StatusSnapshot
 * snapshots from the shared VpnSessionController and stays in the controller's listener list only
 * between onStart and onStop.
 */
public final class MainActivity
        extends Activity
        implements StateListener {

    /**
     * Sentinel for vpnRequestId meaning no VPN consent dialog is outstanding. requestVpnStart
     * refuses to begin while the stored id differs from it.
     */
    public static final int NO_REQUEST = 0;

    /**
     * Current tab, counted from 1. updateNavigation shows the boost panel for 1, the two app-list
     * panels for 2 and 3 and the account panel for 4. handleBack and onBackPressed treat 1 as the
     * home tab.
     */
    public int tab = 1;
    /**
     * While true, the settings page covers every tab panel and the tab bar is hidden, whatever
     * value tab holds.
     */
    public boolean settingsOpen;
    /**
     * Snapshot that refreshUi paints. It stays null until onStart stores the controller's current
     * state, so refreshUi returns early before then.
     */
    public StatusSnapshot lastState;
    public VpnSessionController controller;
    public ViewFactory viewFactory;
    /**
     * Id of the attempt whose VPN consent dialog is showing. It is saved in the instance state so
     * the result can still be matched after the activity is recreated.
     */
    public long vpnRequestId = NO_REQUEST;
    public LinearLayout pageContainer;
    public FrameLayout contentFrame;
    public LinearLayout statusBar;
    public View topIcon;
    public TextView titleView;
    public TextView subtitleView;
    public Button actionButton;
    /**
     * overlay.current holds the open sheet handler, or null. handleBack, onBackPressed,
     * updateBackCallback and onDestroy all test it before acting.
     */
    public BottomSheet overlay;
    public HomeView boostPanel;
    public AppListPanel libraryPanel;
    public AppListPanel appsPanel;
    public AccountPanel mePanel;
    public SettingsPage settingsPanel;
    public StatusBanner hero;
    public IconCache loader;
    /**
     * The four tab arrays share one length and one index. onCreate fills them side by side and
     * updateNavigation recolors them together.
     */
    public final View[] tabIndicators = new View[HashUtil.copyIndices(4).length];
    public final ImageView[] tabIcons = new ImageView[HashUtil.copyIndices(4).length];
    public final TextView[] tabLabels = new TextView[HashUtil.copyIndices(4).length];
    public final LinearLayout[] tabButtons = new LinearLayout[HashUtil.copyIndices(4).length];
    public LinearLayout tabBar;
    /**
     * insetsHidden, topInset and bottomInset are read only by updatePadding in this class.
     */
    public boolean insetsHidden;
    public int topInset;
    public int bottomInset;
    /**
     * Command behind the status-bar action button. refreshUi rewrites it whenever the bar is
     * visible, so it always matches the label shown on the button.
     */
    public ServiceCommand pendingAction = ServiceCommand.NONE;
    /**
     * True between onResume and onPause. clearPendingStart launches nothing while it is false.
     */
    public boolean resumed;
    /**
     * Set while the notification prompt raised by requestVpnStart is open. Further start requests
     * are ignored until onRequestPermissionsResult clears it and resumes the start.
     */
    public boolean notificationPending;
    /**
     * Created on first need in updateBackCallback and reused for every later registration, so
     * unregistering removes the same object that was registered.
     */
    public BackInvokeCallback backCallback;
    /**
     * Mirrors whether backCallback is registered with the dispatcher, so updateBackCallback only
     * calls the dispatcher when the wanted state changes.
     */
    public boolean backCallbackRegistered;

    /**
     * Closes the open bottom sheet. handleBack and onDestroy call it only after checking that
     * overlay.current is non-null.
     */
    public final void dismissOverlay() {
        overlay.dismiss();
    }

    // Opens the settings page, the same as ActivityTask kind 0.
    public final void showSettingsDiagnosticActivity() {
        new app.ui.ActivityTask(this, 0).run();
    }

    // Opens the redeem sheet, the same as ActivityTask kind 1.
    public final void showRenewalActivity() {
        new app.ui.ActivityTask(this, 1).run();
    }

    /**
     * Switches tab, always closes settings and repaints through updateNavigation. The two app-list
     * tabs, 2 and 3, also queue TunnelTask kind 6 on the controller's scheduler. onStart queues
     * the same task when the activity returns to one of those tabs.
     */
    public final void setTab(int targetTab) {
        tab = targetTab;
        settingsOpen = false;
        updateNavigation();
        if (targetTab != 2 && targetTab != 3) {
            return;
        }
        VpnSessionController controller = this.controller;
        controller.scheduler.execute(new TunnelTask(controller, 6));
    }

    /**
     * Unwinds one level per call: an open sheet first, then the settings page, then any tab other
     * than home. On the home tab with nothing open it does nothing, which is why onBackPressed
     * hands that case to the system.
     */
    public final void handleBack() {
        if ((SheetHost) overlay.current != null) {
            dismissOverlay();
        } else if (settingsOpen) {
            settingsOpen = false;
            updateNavigation();
        } else if (tab != 1) {
            setTab(1);
        }
    }

    /**
     * Only one of the two views carries bottom padding. With the tab bar visible, the tab bar is
     * padded by topInset. Otherwise the tab bar is hidden and the page container takes bottomInset
     * instead.
     */
    public final void updatePadding() {
        boolean primaryInset = !settingsOpen && !insetsHidden;
        ViewFactory.setVisibleFlag(tabBar, primaryInset);
        tabBar.setPadding(0, 0, 0, primaryInset ? topInset : 0);
        pageContainer.setPadding(0, 0, 0, primaryInset ? 0 : bottomInset);
    }

    /**
     * Failures never propagate to the caller. A missing launch entry is turned into an IOException
     * so it takes the same path as a startActivity error. Both are reported through a
     * StateUpdateTask on the controller's scheduler instead of being shown here.
     */
    public final void launchApp(String packageName) {
        try {
            Intent launchIntent = ((LanroRen)
                    controller.app).getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                throw new IOException("Android 未提供该应用的启动入口");
            }
            startActivity(launchIntent);
        } catch (Exception exception) {
            VpnSessionController controller = this.controller;
            controller.scheduler.execute(new StateUpdateTask(controller, "应用未打开", exception, 0));
        }
    }

    // Launches the app queued for the current session once the tunnel is running.
    public final void clearPendingStart(StatusSnapshot state) {
        // Nothing happens while paused or when the snapshot has no queued launch. onResume and
        // onStart both call this, so a launch skipped while paused is checked again on resume
        // against the current state.
        if (!resumed || state.pendingLaunch == null) {
            return;
        }
        VpnSessionController controller = this.controller;
        // launchId comes from the snapshot and request comes from the controller's live reference.
        // They must name the same request for the launch to go ahead, so an old snapshot cannot
        // fire a request that has since been replaced.
        long launchId = state.pendingLaunch.id();
        SessionIdRecord request = (SessionIdRecord) controller.pendingLaunch.get();
        ConnectionSession attempt = (ConnectionSession) controller.activeAttempt.get();
        consume: {
            // The request is consumed only while an uncancelled attempt exists, the VPN and route
            // are ready, the connection is RUNNING and the service has not been asked to stop. A
            // non-null request also needs autoLaunchSingle.
            if (attempt != null && !attempt.isCancelled()
                    && (request == null || controller.autoLaunchSingle)
                    && controller.vpnRunning && controller.activeRoute != null
                    && controller.runPhase == ConnectionState.RUNNING
                    && controller.vpnService != null
                    && !controller.vpnService.stopRequested.get()) {
                // On a match, clearing the reference is the claim: request is kept, and the launch
                // happens, only for the caller whose compareAndSet succeeds. If a different
                // request is swapped in first, the loop ends, request is nulled below and nothing
                // launches.
                if (request != null && request.id() == launchId) {
                    AtomicReference reference = controller.pendingLaunch;
                    do {
                        if (reference.compareAndSet(request, null)) {
                            break consume;
                        }
                    } while (reference.get() == request);
                }
            } else {
                // When the conditions fail, the queued request is dropped rather than kept for a
                // later try. The loop stops as soon as the reference holds anything other than
                // this request.
                AtomicReference reference = controller.pendingLaunch;
                while (!reference.compareAndSet(request, null) && reference.get() == request) {
                }
            }
            // Reached when the request is null, has another id, or was just dropped. A null
            // request skips launchApp.
            request = null;
        }
        if (request != null) {
            // The request's label is what launchApp receives as the package to open.
            launchApp(request.label());
        }
    }

    /**
     * Falls back to the controller's current state before onStart has stored a snapshot. The
     * switch uses the command's ordinal: 1 starts, 2 and 3 stop or cancel, 4 opens the target app
     * and 5 jumps to tab 4. Any other ordinal does nothing.
     */
    public final void handleAction(ServiceCommand action) {
        StatusSnapshot state = lastState != null
                ? lastState : controller.currentState;
        switch (action.ordinal()) {
            case 1:
                requestVpnStart(state);
                break;
            case 2:
            case 3:
                GameVpnService service = controller.vpnService;
                // A nonzero tunnelStartTime decides the message. An established tunnel reports a
                // user stop, and an earlier stop reports a cancelled start.
                controller.handleVpnStopped(
                        service != null && service.tunnelStartTime != 0L
                                ? "用户停止；所选应用恢复普通联网"
                                : "用户取消本次启动；尚未接管应用流量",
                        (ConnectionSession) controller.activeAttempt.get(),
                        controller.vpnService);
                break;
            case 4:
                // Games take precedence over items. A single target is launched directly. Zero or
                // several targets open the chooser sheet, so two games give a chooser listing
                // both.
                List<String> targets = state.games.isEmpty()
                        ? state.items : state.games;
                if (targets.size() == 1) {
                    launchApp(targets.get(0));
                } else {
                    showPanel(new AppChooserSheet(
                            this, targets, state));
                }
                break;
            case 5:
                setTab(4);
                break;
            default:
                break;
        }
    }

    /**
     * Paints only what is visible: the settings page when settingsOpen is set, otherwise the panel
     * for the current tab. In every case it then paints the error banner and the status bar. It
     * reads everything from lastState and schedules no work on the controller, so updateNavigation
     * and onStart can call it freely.
     */
    public final void refreshUi() {
        StatusSnapshot state = lastState;
        if (state == null) {
            return;
        }
        TrafficSample snapshot = state.traffic;
        String trafficError = snapshot.sampleError;
        long elapsedMillis = snapshot.elapsedMillis;
        // tunnelConfigured is the snapshot's loggedIn flag. Below, it gates the route banner, the
        // line row and the error banner.
        boolean tunnelConfigured = state.loggedIn;
        SettingsSnapshot appSettings = state.settings;
        boolean serverBusy = state.busy;
        AppState appState = state.appState;
        if (settingsOpen) {
            SettingsPage page = settingsPanel;
            StatusRow appRow = page.backgroundRow;
            StatusRow notificationRow = page.notifyRow;
            StatusRow vpnRow = page.vpnRow;
            // Keeps the switch listener from reacting to this update.
            page.pendingChange = true;
            page.autoLaunchSwitch.setChecked(state.autoLaunch.enabled);
            page.pendingChange = false;
            FlagState auth = state.savedAccount;
            // Shown while savedAccount is still null. A hidden record means the read failed, and an
            // empty name means nothing is saved.
            String text = "正在读取";
            if (auth != null) {
                text = auth.name;
                if (auth.hidden) {
                    text = "读取失败，请手动登录";
                } else {
                    // For example, a saved name with enabled true and pending false reads as the
                    // name plus the saved-password note. When both flags are set, both notes
                    // follow the name in that order.
                    text = text.isEmpty()
                            ? "没有保存"
                            : text + (auth.enabled ? "，已保存密码" : "")
                            + (auth.pending ? "，自动登录" : "");
                }
            }
            ViewFactory.setTextIfChanged(page.savedLogin, text);
            // Clearing is offered only once a saved record has loaded with a non-empty name and no
            // server request is running.
            page.clearButton.setEnabled(
                    auth != null && !auth.name.isEmpty() && !serverBusy);
            // Accelerating is checked before busy. Only a state that is busy but not accelerating
            // shows the live status text, and any other state shows the idle label.
            String connectionStatus = ButtonState.isAccelerating(state)
                    ? "加速中" : ButtonState.isBusy(state)
                    ? ButtonState.statusText(state) : "未加速";
            String compensation;
            // The switch matches on the status's name string, so a name with no case here falls to
            // the unknown label instead of failing.
            switch (appState.status.name) {
                case "WAITING_KEY":
                    compensation = "等待接入密钥";
                    break;
                case "APPLIED":
                    compensation = "ENTRY 已应用";
                    break;
                case "OFF":
                    compensation = "未启用";
                    break;
                case "PENDING":
                    compensation = "等待 ENTRY 确认";
                    break;
                case "ERROR":
                    compensation = "执行失败";
                    break;
                case "WAITING_ACTUAL":
                    compensation = "等待执行状态";
                    break;
                default:
                    compensation = "未知";
                    break;
            }
            // The info block keeps a fixed order: connection status, loss compensation, then MTU,
            // which shows a dash while ranking.rank is null. The app message is added last, and
            // only when it is non-empty.
            ViewFactory.setTextIfChanged(page.connectionInfo,
                    connectionStatus
                            + "\n智能丢包补偿："
                            + compensation
                            + "\nMTU："
                            + (appState.ranking.rank != null
                            ? appState.ranking.rank : "—")
                            + (appState.message.isEmpty() ? ""
                            : "\n" + appState.message));
            // With no settings snapshot, every row shows unknown at level 1. With one, each row
            // uses level 2 for its satisfied case and level 3 otherwise.
            if (appSettings == null) {
                vpnRow.updateValue(1, "未知");
                notificationRow.updateValue(1, "未知");
                appRow.updateValue(1, "未知");
            } else {
                Boolean ipv6TunOn = appSettings.vpnChannelEnabled;
                Boolean vpnAllowed = appSettings.vpnAuthorized;
                // vpnEnabled is tri-state, and null means it was never checked.
                // Boolean.TRUE.equals avoids unboxing a null.
                vpnRow.updateValue(Boolean.TRUE.equals(vpnAllowed) ? 2 : 3,
                        vpnAllowed == null ? "尚未检查"
                                : vpnAllowed ? "上次已授权" : "上次未授权");
                // Level 2 needs app notifications on, the notification permission granted and a
                // channel flag that is exactly TRUE. With notifications on and the channel flag
                // null, the row says the VPN channel has not been created yet.
                boolean level = appSettings.notificationsEnabled
                        && appSettings.notificationPermission;
                notificationRow.updateValue(
                        level && Boolean.TRUE.equals(ipv6TunOn) ? 2 : 3,
                        !level ? "应用通知未开启"
                                : ipv6TunOn == null
                                ? "VPN 频道尚未创建"
                                : ipv6TunOn ? "已开启" : "VPN 频道已关闭");
                // Background restriction is a plain boolean, so this row never shows unknown once
                // settings exist.
                boolean restricted = appSettings.backgroundRestricted;
                appRow.updateValue(restricted ? 3 : 2,
                        restricted ? "受限" : "正常");
            }
        } else {
            // The position from HashUtil.decrementChecked(tab) picks the panel; updateNavigation
            // compares the same value against tab indices. Position 0 is the boost panel, painted
            // inline here. The other positions hand the snapshot to their panel objects.
            switch (HashUtil.decrementChecked(tab)) {
                case 3:
                    mePanel.renderState(state);
                    break;
                case 2:
                    appsPanel.setSource(state);
                    break;
                case 1:
                    libraryPanel.setSource(state);
                    break;
                case 0:
                    HomeView boostPanel = this.boostPanel;
                    StatusBanner accelerationBanner =
                            boostPanel.permissionBanner;
                    StatusBanner subscriptionBanner =
                            boostPanel.versionBanner;
                    StatusBanner routeBanner = boostPanel.routeBanner;
                    ButtonState boostButtonState =
                            ButtonState.buildState(state);
                    List<String> boostGroups = state.games;
                    // serverInfo.active is treated as the status being unconfirmed. It selects the
                    // route banner's pending-confirmation message and the footnote's fallback
                    // line.
                    boolean statusUnconfirmed =
                            state.serverInfo.active;
                    RouteStatus routeState = state.routeStatus;
                    boolean routeExpanded = state.connected;
                    String selectedApp = state.selectedApp;
                    List groups =
                            state.entries;
                    boolean trafficBusy = ButtonState.isBusy(state);
                    String errorText =
                            ButtonState.statusText(state);
                    // The indicator row shows only when ButtonState has status text to display.
                    ViewFactory.setVisibleFlag(
                            boostPanel.indicatorRow, !errorText.isEmpty());
                    ViewFactory.setTextIfChanged(boostPanel.statusLabel, errorText);
                    ViewFactory factory = boostPanel.factory;
                    boolean active = boostButtonState.accelerating;
                    factory.applyStateBackground(boostPanel.indicator,
                            active ? 2 : 3, false);
                    StarLoaderView outboundLoader = boostPanel.starView;
                    ConnectionState connectionState = state.state;
                    // Transitioning means any state other than IDLE, RUNNING and STOPPING. The
                    // loader shows ACTIVE while accelerating, PREPARING while transitioning and
                    // IDLE otherwise.
                    boolean transitioning = connectionState != ConnectionState.IDLE
                            && connectionState != ConnectionState.RUNNING
                            && connectionState != ConnectionState.STOPPING;
                    outboundLoader.setMode(active
                            ? VpnState.ACTIVE
                            : transitioning ? VpnState.PREPARING : VpnState.IDLE);
                    double progress;
                    // Each startup-phase ordinal maps to a fixed fraction for the loader's
                    // progress. Ordinals without a case, including 0 and anything above 9, give 0.
                    switch (connectionState.ordinal()) {
                        case 1:
                            progress = 0.08;
                            break;
                        case 2:
                            progress = 0.22;
                            break;
                        case 3:
                            progress = 0.36;
                            break;
                        case 4:
                            progress = 0.56;
                            break;
                        case 5:
                            progress = 0.68;
                            break;
                        case 6:
                            progress = 0.76;
                            break;
                        case 7:
                            progress = 0.6;
                            break;
                        case 8:
                            progress = 0.86;
                            break;
                        case 9:
                            progress = 0.92;
                            break;
                        default:
                            progress = 0.0;
                            break;
                    }
                    outboundLoader.setProgress(progress);
                    ConnectionState previousState = boostPanel.lastConnectionState;
                    // A pulse fires only when the phase actually changes between two paints, not
                    // on the first paint, because lastConnectionState starts as null. Pulses fill
                    // a fixed array, so once pulseCount reaches its length this code adds no more.
                    if (previousState != null && previousState != connectionState
                            && transitioning && !outboundLoader.paused) {
                        // Emits a new pulse when the startup phase changes.
                        int pulseCount = outboundLoader.pulseCount;
                        double[] pulses = outboundLoader.pulses;
                        if (pulseCount < pulses.length) {
                            outboundLoader.pulseCount = pulseCount + 1;
                            pulses[pulseCount] = 0.0;
                            outboundLoader.flash = 1.0;
                            outboundLoader.invalidate();
                        }
                    }
                    boostPanel.lastConnectionState = connectionState;
                    // The loader is resized only when the active layout flips, or on the first
                    // paint while its minimum height is still 0: 150 dp while accelerating, 230 dp
                    // otherwise.
                    if (active != boostPanel.activeLayout
                            || outboundLoader.getMinimumHeight() == 0) {
                        boostPanel.activeLayout = active;
                        outboundLoader.setMinimumHeight(factory.dp(active ? 150.0F : 230.0F));
                    }
                    AccountKey versionStatus = state.updateInfo;
                    // The retry action is cleared first, so the only button left on the banner is
                    // the one that the update cases 4 and 5 set themselves.
                    subscriptionBanner.showRetry("打开更新页面", null);
                    // Status ordinals 0 (still loading), 1 (read failed), 4 and 5 (update advised
                    // or version retired) show the banner. Every other ordinal hides it.
                    switch (versionStatus.status().ordinal()) {
                        case 0:
                            subscriptionBanner.show(
                                    1,
                                    "正在读取版本状态",
                                    "读取完成后可开始新的加速。",
                                    true);
                            break;
                        case 1:
                            subscriptionBanner.show(
                                    2,
                                    "版本状态读取失败",
                                    "", true);
                            break;
                        case 4:
                        case 5:
                            boolean retired =
                                    versionStatus.status() == EntryStatus.RETIRED;
                            subscriptionBanner.show(
                                    2,
                                    retired ? "当前版本已退役"
                                            : "建议更新客户端",
                                    retired
                                            ? "从外部页面下载安装新版后才能开始新的加速。"
                                            + "仍可登录和停止本机活动会话。"
                                            : "可以继续使用，或前往外部页面更新。",
                                    true);
                            subscriptionBanner.showRetry("打开更新页面",
                                    new ActionTask(
                                            boostPanel, versionStatus, 2));
                            break;
                        default:
                            subscriptionBanner.hide();
                            break;
                    }
                    // onActivityResult sets vpnDenied after a refused consent dialog, and
                    // requestVpnStart clears it when a start gets past its guards. The banner
                    // stays hidden while a start is busy.
                    if (boostPanel.vpnDenied && !ButtonState.isBusy(state)) {
                        accelerationBanner.show(
                                2,
                                "未取得 VPN 授权", "", true);
                    } else {
                        accelerationBanner.hide();
                    }
                    // As with the version banner, the retry action is cleared first. Only the
                    // route-problem case below adds its own action.
                    routeBanner.showRetry("", null);
                    // Messages are chosen by priority. First comes unconfirmed status while busy,
                    // then a traffic sampling error while the route panel is expanded, then a
                    // connected but not yet accelerating status, then route problems, and finally
                    // the stopped-VPN notice.
                    if (statusUnconfirmed && ButtonState.isBusy(state)) {
                        routeBanner.show(
                                2,
                                "连接状态待确认",
                                "暂时无法更新线路状态。", true);
                    } else if (routeExpanded && !trafficError.isEmpty()) {
                        routeBanner.show(
                                2,
                                "本次业务采样失败",
                                trafficError, true);
                    } else if (routeExpanded && !ButtonState.isAccelerating(state)) {
                        routeBanner.show(
                                1,
                                ButtonState.statusText(state),
                                "", true);
                    } else {
                        // Because && binds tighter than ||, a route problem is either an error
                        // text, or, once loading ends, an empty selection with a code other than
                        // NOT_READ, or a smart route whose code is CONTINENT_UNKNOWN or
                        // NO_MEASUREMENT. All of it applies only when logged in and nothing is
                        // busy.
                        boolean routeProblem = tunnelConfigured
                                && !ButtonState.isBusy(state)
                                && !serverBusy
                                && (!routeState.error.isEmpty()
                                || !routeState.loading
                                && (routeState.selection.isEmpty()
                                && !"NOT_READ".equals(routeState.code)
                                || routeState.smart
                                && ("CONTINENT_UNKNOWN".equals(routeState.code)
                                || "NO_MEASUREMENT".equals(routeState.code))));
                        if (routeProblem) {
                            routeBanner.show(
                                    2,
                                    routeState.error.isEmpty()
                                            ? routeState.getStatusMessage()
                                            : "线路读取或探测失败", routeState.error,
                                    true);
                            routeBanner.showRetry("选择线路",
                                    new ActionRunnable(boostPanel, 2));
                        } else if (!ButtonState.isBusy(state) && tunnelConfigured
                                && state.statusText.equals("本地 VPN 已停止")) {
                            routeBanner.show(
                                    1,
                                    "本地 VPN 已停止",
                                    state.label, true);
                        } else {
                            routeBanner.hide();
                        }
                    }
                    ImageView targetIcon = boostPanel.iconView;
                    TextView interactionCue =
                            boostPanel.badgeText;
                    TextView targetText =
                            boostPanel.nameText;
                    LinearLayout targetButton =
                            boostPanel.addRow;
                    String selectedRoute = state.gameSelection;
                    boolean emptyTarget =
                            boostGroups.isEmpty();
                    // The target button's drawables are rebuilt only when it flips between empty
                    // and filled, or on the first paint while its tag is still null. The tag
                    // records that this first paint has happened.
                    if (emptyTarget != boostPanel.emptyTarget
                            || targetButton.getTag() == null) {
                        boostPanel.emptyTarget = emptyTarget;
                        targetButton.setTag("painted");
                        GradientDrawable mask =
                                emptyTarget
                                        ? boostPanel.strokeBackground
                                        : boostPanel.normalBackground;
                        GradientDrawable targetBg =
                                factory.createRoundedBackground(
                                        Color.WHITE, 14.0F);
                        // RippleDrawable takes content before mask. Here the stroke or normal
                        // background is the content, and the fresh white rounded shape is the
                        // mask.
                        targetButton.setBackground(new RippleDrawable(
                                ColorStateList.valueOf(0x1F131416),
                                mask, targetBg));
                        targetButton.setGravity(emptyTarget
                                ? Gravity.CENTER
                                : Gravity.CENTER_VERTICAL);
                        // The child tagged spacer is hidden in the empty state, where the row's
                        // contents are centered.
                        targetButton.findViewWithTag("spacer")
                                .setVisibility(emptyTarget ? View.GONE : View.VISIBLE);
                    }
                    ViewFactory.setVisibleFlag(boostPanel.plusIcon, emptyTarget);
                    ViewFactory.setVisibleFlag(targetIcon, !emptyTarget);
                    targetButton.setEnabled(!trafficBusy);
                    targetButton.setContentDescription(
                            emptyTarget ? "选择游戏" : null);
                    // The traffic counters show only while accelerating with no app selected.
                    ViewFactory.setVisibleFlag(boostPanel.trailingBox,
                            active
                                    && selectedApp.isEmpty());
                    ViewFactory.setVisibleFlag(boostPanel.chevronIcon,
                            !trafficBusy && !emptyTarget);
                    if (emptyTarget) {
                        ViewFactory.setTextIfChanged(
                                targetText, "选择游戏");
                        targetText.setTextSize(15.0F);
                        ViewFactory.setVisibleFlag(interactionCue, false);
                    } else {
                        targetText.setTextSize(17.0F);
                        String targetTextValue = "";
                        if (!boostGroups.isEmpty()) {
                            SessionParams group =
                                    HomeView.findGroupByName(groups, selectedRoute);
                            InstalledPackage app =
                                    HomeView.findItemByName(groups, boostGroups.get(0));
                            // The name comes from a matching group's region first, then from the
                            // installed app's label. A generic label is used when that label is
                            // just the package name or nothing matches.
                            String gameName = group != null
                                    ? group.region
                                    : app != null
                                    ? (app.label.equals(app.packageName)
                                    ? "已选择的游戏"
                                    : app.label)
                                    : "已选择的游戏";
                            // Several games with no matching group read as the first name plus a
                            // count, so three games show the name followed by 等 3 个. A matching
                            // group's region is shown alone.
                            targetTextValue = boostGroups.size() > 1
                                    && group == null
                                    ? gameName + " 等 "
                                    + boostGroups.size() + " 个"
                                    : gameName;
                        }
                        ViewFactory.setTextIfChanged(targetText, targetTextValue);
                        SessionParams group =
                                HomeView.findGroupByName(groups, selectedRoute);
                        // The icon is requested for the first game, passing the matching group's
                        // version when there is one.
                        boostPanel.activity.loader.loadIcon(
                                targetIcon, boostGroups.get(0), targetTextValue,
                                group == null ? "" : group.version);
                        // Counts the games that FilterPredicate kind 1 keeps. The badge shows the
                        // bare not-installed label when every game is counted, and a count such as
                        // 1 个未安装 when one game of three is.
                        long missingGameCount =
                                boostGroups.stream()
                                        .filter(new FilterPredicate(state, 1))
                                        .count();
                        ViewFactory.setVisibleFlag(
                                interactionCue, missingGameCount > 0);
                        if (missingGameCount > 0) {
                            ViewFactory.setTextIfChanged(
                                    interactionCue,
                                    missingGameCount == boostGroups.size()
                                            ? "未安装" : missingGameCount
                                            + " 个未安装");
                        }
                        if (active) {
                            TextView downloadValue = boostPanel.trailingTop;
                            ViewFactory.setTextIfChanged(
                                    downloadValue,
                                    "↓ " + (snapshot.downloadBytes == null
                                            ? "—"
                                            : FormatUtils.formatBytes(snapshot.downloadBytes)));
                            TextView uploadValue = boostPanel.trailingBottom;
                            ViewFactory.setTextIfChanged(
                                    uploadValue,
                                    "↑ " + (snapshot.uploadBytes == null
                                            ? "—"
                                            : FormatUtils.formatBytes(snapshot.uploadBytes)));
                        }
                    }
                    // The app row prefers a group matched by appSelection, then the installed app
                    // found by selectedApp, with the same package-name fallback as the target
                    // name. An empty selection shows the optional prompt.
                    InstalledPackage selectedAppInfo =
                            HomeView.findItemByName(groups, selectedApp);
                    SessionParams selectedGameInfo =
                            HomeView.findGroupByName(groups, state.appSelection);
                    TextView selectedAppName = boostPanel.appValue;
                    ViewFactory.setTextIfChanged(selectedAppName,
                            selectedApp.isEmpty()
                                    ? "选择一个应用（可选）"
                                    : selectedGameInfo != null
                                    ? selectedGameInfo.region
                                    : selectedAppInfo != null
                                    ? (selectedAppInfo.label.equals(
                                    selectedAppInfo.packageName)
                                    ? "已选择的应用"
                                    : selectedAppInfo.label)
                                    : "已选择的应用");
                    boostPanel.appRow.setEnabled(!trafficBusy);
                    TextView networkRoute = boostPanel.lineValue;
                    // The line row shows when logged in or while busy. Its chevron is hidden while
                    // busy, and the app row is disabled then.
                    ViewFactory.setVisibleFlag(boostPanel.lineRow,
                            tunnelConfigured
                                    || trafficBusy);
                    LabelInfo label =
                            routeState.findSelectedRoute();
                    boolean loading = routeState.loading;
                    String networkNode = routeState.code;
                    String selectedId = routeState.preferredRouteId;
                    boolean smartLine = routeState.smart;
                    ViewFactory.setVisibleFlag(boostPanel.lineChevron, !trafficBusy);
                    // The color is reset to the dark default on every paint because only the last
                    // branch below turns it orange. Without the reset, the orange would stay after
                    // a line is chosen.
                    networkRoute.setTextColor(0xFF131416);
                    // A resolved line's name is shown while busy or for a manual route. A smart
                    // route shows its recommendation or matching state instead.
                    if (label != null && (trafficBusy || !smartLine)) {
                        ViewFactory.setTextIfChanged(
                                networkRoute, label.name);
                    } else if (smartLine && !selectedId.isEmpty()) {
                        // The preferred id is resolved to a line name through NameMatchPredicate
                        // and FieldExtractor. When no line matches, the raw id is shown, and the
                        // auto-recommend suffix follows in both cases.
                        ViewFactory.setTextIfChanged(networkRoute,
                                (String) routeState.lines.stream()
                                        .filter(new NameMatchPredicate(routeState, 0))
                                        .map(new FieldExtractor(0))
                                        .findFirst().orElse(selectedId)
                                        + " · 自动推荐");
                    } else if (smartLine) {
                        // Codes starting with REGION_ show the route's status message, and
                        // CONTINENT_UNKNOWN shows a dash. Any other code shows the
                        // matching-in-progress text while loading and the plain smart label
                        // afterwards.
                        ViewFactory.setTextIfChanged(networkRoute,
                                networkNode.startsWith("REGION_")
                                        ? routeState.getStatusMessage()
                                        : "CONTINENT_UNKNOWN".equals(networkNode)
                                        ? "—" : loading ? "正在智能匹配线路"
                                        : "智能匹配");
                    } else {
                        ViewFactory.setTextIfChanged(networkRoute, loading
                                ? "正在读取"
                                : "请选择");
                        networkRoute.setTextColor(0xFFA8420A);
                    }
                    TextView boostDuration = boostPanel.footnote;
                    ViewFactory.setVisibleFlag(boostPanel.networkPanel, routeExpanded);
                    // The network panel's figures are filled only while the route is expanded.
                    // While it is hidden, the fields keep whatever they last showed.
                    if (routeExpanded) {
                        ViewFactory.setTextIfChanged(
                                boostPanel.accelDuration,
                                FormatUtils.formatDuration(elapsedMillis));
                        TextView networkType = boostPanel.networkType;
                        String networkName = "—";
                        if (appSettings != null) {
                            // The switch runs on the network type string. A value with no case
                            // shows the generic other label, and missing settings leave a dash.
                            switch (appSettings.networkType) {
                                case "ETHERNET":
                                    networkName = "有线网络";
                                    break;
                                case "CELLULAR":
                                    networkName = "移动网络";
                                    break;
                                case "VPN":
                                    networkName = "其他 VPN";
                                    break;
                                case "NONE":
                                    networkName = "无网络";
                                    break;
                                case "WIFI":
                                    networkName = "Wi-Fi";
                                    break;
                                default:
                                    networkName = "其他";
                                    break;
                            }
                        }
                        ViewFactory.setTextIfChanged(networkType, networkName);
                        ViewFactory.setTextIfChanged(
                                boostPanel.downloadSpeed,
                                FormatUtils.formatSpeed(snapshot.downloadRate));
                        ViewFactory.setTextIfChanged(
                                boostPanel.uploadSpeed,
                                FormatUtils.formatSpeed(snapshot.uploadRate));
                        SessionContext routeStats = state.context;
                        NodeStats entrySample = appState.stats;
                        TextView entry = boostPanel.carrierNetwork;
                        // Entry latency comes from the app state's stats and backbone latency from
                        // the session context's sample. Total latency and loss come from merging
                        // the two. A null value shows a placeholder.
                        ViewFactory.setTextIfChanged(entry,
                                entrySample.rttMs == null
                                        ? "-"
                                        : VpnUtils.formatLatency(
                                        entrySample.rttMs));
                        TextView ground = boostPanel.accelLine;
                        ViewFactory.setTextIfChanged(ground,
                                routeStats.sampleOrEmpty().rttMs != null
                                        ? VpnUtils.formatLatency(
                                        routeStats.sampleOrEmpty().rttMs) : "-");
                        TextView outbound = boostPanel.latencyEstimate;
                        ViewFactory.setTextIfChanged(outbound,
                                VpnUtils.formatLatency(
                                        routeStats.mergeWith(entrySample).rttMs));
                        TextView routeFocus = boostPanel.packetLoss;
                        Double lossRate = routeStats.mergeWith(entrySample).lossRate;
                        // Loss is a fraction, so 0.0123 formats as 1.2%. Locale.ROOT keeps the
                        // decimal point fixed whatever the device locale.
                        ViewFactory.setTextIfChanged(routeFocus,
                                lossRate == null
                                        ? "未知"
                                        : String.format(
                                        Locale.ROOT, "%.1f%%",
                                        Double.valueOf(lossRate.doubleValue() * 100.0)));
                        // The extra lines start from the route label. When that label is empty and
                        // the status is unconfirmed, the not-yet-updated notice is used instead.
                        // Traffic and entry sampling errors are each added on a line of their own.
                        String extra = routeStats.label;
                        if (extra.isEmpty()) {
                            extra = statusUnconfirmed ? "线路状态暂未更新" : "";
                        }
                        if (!trafficError.isEmpty()) {
                            extra += (extra.isEmpty() ? "" : "\n")
                                    + "业务采样失败：" + trafficError;
                        }
                        // Observation times are epoch milliseconds, shown in the device's time
                        // zone. A null value shows a placeholder.
                        Long entryTime = entrySample.observedAt;
                        String entryObserved = entryTime == null
                                ? "时间未知"
                                : FormatUtils.TIME_FORMAT.format(Instant.ofEpochMilli(entryTime)
                                .atZone(ZoneId.systemDefault()));
                        Long backboneTime = routeStats.sampleOrEmpty().observedAtMillis;
                        String backboneObserved = backboneTime == null
                                ? "时间未知"
                                : FormatUtils.TIME_FORMAT.format(Instant.ofEpochMilli(backboneTime)
                                .atZone(ZoneId.systemDefault()));
                        String observed = "入口观察 " + entryObserved
                                + " · 骨干观察 " + backboneObserved;
                        String inputError =
                                entrySample.error;
                        if (!inputError.isEmpty()) {
                            extra += (extra.isEmpty() ? "" : "\n")
                                    + "入口采样失败：" + inputError;
                        }
                        ViewFactory.setTextIfChanged(
                                boostDuration, observed + (extra.isEmpty()
                                        ? "" : "\n" + extra));
                        ViewFactory.setVisibleFlag(
                                boostDuration, true);
                    }
                    Button optionButton = boostPanel.secondaryButton;
                    RouteKey primaryState = boostButtonState.primary;
                    // The primary command is stored on the panel next to its label, so the panel's
                    // action and the button text come from the same RouteKey.
                    boostPanel.primaryCommand =
                            primaryState.action;
                    Button primaryButton = boostPanel.primaryButton;
                    ViewFactory.setTextIfChanged(
                            primaryButton,
                            primaryState.label);
                    primaryButton.setEnabled(primaryState.active);
                    // The button is restyled only when the command changes. CANCEL uses style 3
                    // and every other command uses style 1.
                    if (boostPanel.primaryStyle != primaryState.action) {
                        boostPanel.primaryStyle = primaryState.action;
                        factory.styleButton(
                                primaryButton, primaryState.action
                                        == ServiceCommand.CANCEL
                                        ? 3
                                        : 1);
                    }
                    RouteKey secondaryState =
                            boostButtonState.secondary;
                    // When ButtonState provides no secondary command the button is hidden. The
                    // stored secondaryCommand then keeps its previous value.
                    ViewFactory.setVisibleFlag(optionButton,
                            secondaryState != null);
                    if (secondaryState != null) {
                        boostPanel.secondaryCommand =
                                secondaryState.action;
                        ViewFactory.setTextIfChanged(optionButton,
                                secondaryState.label);
                        optionButton.setEnabled(secondaryState.active);
                    }
                    break;
                default:
                    break;
            }
        }
        // The error banner is suppressed on tab 4 outside settings while logged out. Otherwise any
        // last error shows: at level 2 with the expired-login title for auth failures, and at
        // level 3 with no title for other errors. Its close action is a TunnelTask kind 11 on the
        // controller.
        ErrorRecord entry = state.lastError;
        boolean showBanner = tab == 4 && !settingsOpen
                && !tunnelConfigured;
        if (entry != null && !showBanner) {
            hero.show(ButtonState.hasAuthFailure(state) ? 2 : 3,
                    ButtonState.hasAuthFailure(state)
                            ? "登录已失效" : "", entry.message(), false);
            StatusBanner authenticationBanner = hero;
            VpnSessionController accountController =
                    controller;
            authenticationBanner.setCloseAction(
                    new TunnelTask(accountController, 11));
        } else {
            hero.hide();
        }
        // The status bar repeats the boost controls on every page except home, and only while
        // busy. Its button takes the secondary command while accelerating and the primary command
        // otherwise.
        boolean homePage = tab == 1 && !settingsOpen;
        ButtonState buttonState =
                ButtonState.buildState(state);
        boolean active = buttonState.accelerating;
        RouteKey action = active
                ? buttonState.secondary : buttonState.primary;
        boolean statusVisible = !homePage && ButtonState.isBusy(state);
        ViewFactory.setVisibleFlag(statusBar, statusVisible);
        if (statusVisible) {
            ViewFactory.setVisibleFlag(topIcon, active);
            if (active) {
                viewFactory.applyStateBackground(
                        topIcon, 2, true);
            }
            ViewFactory.setTextIfChanged(
                    titleView, ButtonState.statusText(state));
            ViewFactory.setVisibleFlag(subtitleView, active);
            if (active) {
                ViewFactory.setTextIfChanged(subtitleView,
                        FormatUtils.formatDuration(elapsedMillis));
            }
            pendingAction = action.action;
            ViewFactory.setTextIfChanged(
                    actionButton, action.label);
            actionButton.setEnabled(action.active);
        }
    }

    /**
     * Visibility is settled before refreshUi, so the page that gets painted is the one now shown.
     * The back callback is updated last because it depends on both settingsOpen and tab.
     */
    public final void updateNavigation() {
        ViewFactory.setVisibleFlag(boostPanel.rootLayout,
                !settingsOpen && tab == 1);
        ViewFactory.setVisibleFlag(libraryPanel.root,
                !settingsOpen && tab == 2);
        ViewFactory.setVisibleFlag(appsPanel.root,
                !settingsOpen && tab == 3);
        ViewFactory.setVisibleFlag(mePanel.rootView,
                !settingsOpen && tab == 4);
        ViewFactory.setVisibleFlag(settingsPanel.root, settingsOpen);
        updatePadding();
        // A tab slot is highlighted when its index equals the tab's position: it gets a dark
        // rounded indicator, a light icon tint and a dark label. Other slots get no indicator and
        // a grey icon and label.
        for (int index = 0; index < tabButtons.length; index++) {
            boolean active = HashUtil.decrementChecked(tab) == index;
            tabIndicators[index].setBackground(active
                    ? viewFactory.createRoundedBackground(
                    0xFF131416, 8.0F) : null);
            tabIcons[index].setImageTintList(ColorStateList.valueOf(
                    active ? 0xFFF3EFE5 : 0xFF55565A));
            tabLabels[index].setTextColor(active
                    ? 0xFF131416 : 0xFF55565A);
            tabButtons[index].setSelected(active);
        }
        refreshUi();
        updateBackCallback();
    }

    /**
     * Swaps the sheet's content. The old handler is detached first, then the new one is attached
     * with lastState, or with the controller's current state when no snapshot is stored yet.
     */
    public final void showPanel(SheetHost handler) {
        BottomSheet sheet = overlay;
        StatusSnapshot state = lastState == null
                ? controller.currentState : lastState;
        View scrim = (View) sheet.scrim;
        View panel = (LinearLayout) sheet.sheet;
        ScrollView scroll = (ScrollView) sheet.scrollView;
        SheetHost previous = (SheetHost) sheet.current;
        if (previous != null) {
            previous.onDetach();
        }
        sheet.current = handler;
        scroll.removeAllViews();
        scroll.addView(handler.getLayout());
        scroll.scrollTo(0, 0);
        handler.onAttach(state);
        // onAttach may itself close or replace the sheet. If current no longer points to this
        // handler, the entry animation is skipped.
        if ((SheetHost) sheet.current != handler) {
            return;
        }
        ((View) sheet.parent).setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Before the container is shown, the page under it is hidden from accessibility services
        // together with its descendants.
        ViewFactory.setVisibleFlag((FrameLayout) sheet.container, true);
        scrim.setAlpha(0.0F);
        scrim.animate().alpha(1.0F).setDuration(160L).start();
        // The panel slides up from 48 dp below and fades in over 200 ms, while the scrim fades in
        // over 160 ms.
        panel.setTranslationY(((ViewFactory) sheet.helper).dp(48.0F));
        panel.setAlpha(0.0F);
        // After the animations start, the sheet's onDismiss runnable runs. onCreate supplies it as
        // MainActionRunnable kind 2.
        panel.animate().translationY(0.0F).alpha(1.0F).setDuration(200L)
                .setInterpolator(new DecelerateInterpolator()).start();
        ((MainActionRunnable) sheet.onDismiss).run();
    }

    /**
     * Ignored while a notification prompt or VPN consent dialog is outstanding, or when the
     * snapshot does not allow a start, so repeated taps cannot stack requests.
     */
    public final void requestVpnStart(StatusSnapshot state) {
        if (notificationPending || vpnRequestId != NO_REQUEST
                || !state.canStart) {
            return;
        }
        // On Android 13 and later, the notification permission is asked for at most once; the
        // activity's preferences record that it was asked. The start then waits for
        // onRequestPermissionsResult with code 13, which restarts it whether or not the permission
        // was granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !getPreferences(MODE_PRIVATE)
                .getBoolean("start_notification_requested", false)) {
            notificationPending = true;
            getPreferences(MODE_PRIVATE).edit()
                    .putBoolean("start_notification_requested", true).apply();
            requestPermissions(new String[]{
                    Manifest.permission.POST_NOTIFICATIONS}, 13);
            return;
        }
        // The denied banner is cleared as soon as a start gets past the guards, before the new
        // attempt is even created.
        boostPanel.vpnDenied = false;
        VpnSessionController controller = this.controller;
        StatusSnapshot current = controller.currentState;
        TimedIntent permissionRequest = null;
        // A new attempt also needs the controller's own current state to allow a start, with no
        // tunnel request pending and no keys in flight. Otherwise the call ends here without any
        // message.
        if (current.canStart && controller.pendingTunnelRequest == null
                && controller.inFlightKeys.isEmpty()) {
            RouteStatus route = current.routeStatus;
            // A smart route needs no chosen line. A manual route must resolve its selected line,
            // or the user is told to pick one of the current lines.
            LabelInfo line = route.smart ? null : route.findSelectedRoute();
            if (line != null || current.routeStatus.smart) {
                controller.prepareAttempt();
                // The attempt id comes from the controller's counter, so each attempt gets a fresh
                // id.
                ConnectionSession attempt = new ConnectionSession(controller.attemptCounter.incrementAndGet(),
                        line, current.items, current.routeStatus.smart);
                AtomicReference reference = controller.activeAttempt;
                // The attempt is installed only when no other attempt is active. If compareAndSet
                // loses to another start, the loop ends because the reference is no longer null,
                // and this attempt is dropped without starting.
                do {
                    if (reference.compareAndSet(null, attempt)) {
                        SessionStateTracker diagnostics = controller.diagnostics;
                        SettingsSnapshot settings = current.settings;
                        String networkType = settings == null ? "UNKNOWN" : settings.networkType;
                        // Reset the diagnostics record for the new attempt.
                        synchronized (diagnostics) {
                            // Network types outside the known set are recorded as UNKNOWN. Phase
                            // timing then restarts with VPN_PERMISSION at 0.
                            diagnostics.lastStatus = !HashUtil.networkTypes()
                                    .contains(networkType) ? "UNKNOWN" : networkType;
                            diagnostics.message = "";
                            diagnostics.deadlineMillis += 1L;
                            diagnostics.startedAtMillis = SystemClock.elapsedRealtime();
                            diagnostics.active = true;
                            diagnostics.reachedRunning = false;
                            diagnostics.state = ConnectionState.VPN_PERMISSION;
                            diagnostics.stateTimes.clear();
                            diagnostics.stateTimes.put(diagnostics.state, 0L);
                            diagnostics.errorCode = "NONE";
                            diagnostics.failedPhase = "UNKNOWN";
                            diagnostics.failedAtMillis = 0L;
                            diagnostics.sealStatus = "NOT_ATTEMPTED";
                            diagnostics.attemptElapsedMillis = null;
                            diagnostics.mtuRoundLimit = null;
                            diagnostics.snapshot = null;
                            diagnostics.sessionContext = null;
                            diagnostics.endpoint = null;
                            diagnostics.transportConfig = null;
                            diagnostics.mtuBudget = null;
                        }
                        // VpnStartTask kind 0 is queued before consent is checked.
                        // VpnService.prepare returns null when the app already holds VPN consent,
                        // and then the controller is told at once that consent was granted.
                        controller.scheduler.execute(new VpnStartTask(controller, attempt, 0));
                        try {
                            Intent permissionIntent = VpnService.prepare(controller.app);
                            controller.vpnPermissionGranted = permissionIntent == null;
                            if (permissionIntent == null) {
                                controller.requestVpnStart(attempt.id, true);
                                break;
                            }
                            // Otherwise the system's consent intent is kept with the attempt id
                            // and launched after the loop ends.
                            permissionRequest = new TimedIntent(attempt.id, permissionIntent);
                            break;
                        } catch (RuntimeException exception) {
                            // A runtime failure while reading VPN permission fails this attempt
                            // through the controller.
                            controller.failAttempt(attempt, "读取 VPN 权限失败", exception);
                            break;
                        }
                    }
                } while (reference.get() == null);
            } else {
                // A manual route whose selected line is not among the current lines is reported
                // through a StateUpdateTask asking the user to choose again.
                IOException exception = new IOException("当前没有该线路");
                controller.scheduler.execute(
                        new StateUpdateTask(controller, "请选择当前返回的线路", exception, 0));
            }
        }
        if (permissionRequest != null) {
            // The id is stored before launching so onActivityResult can hand it back. If the
            // dialog cannot open, the controller gets a refusal for that id, the id is reset and a
            // toast asks the user to retry.
            vpnRequestId = permissionRequest.timestamp;
            try {
                startActivityForResult(permissionRequest.intent, 10);
            } catch (RuntimeException exception) {
                this.controller.requestVpnStart(
                        vpnRequestId, false);
                vpnRequestId = NO_REQUEST;
                showToast("无法打开 VPN 授权，请重试");
            }
        }
    }

    public final void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs only on Android 13 and later. The callback is wanted exactly when onBackPressed would
     * call handleBack instead of the default: an open sheet, settings, or a non-home tab. The
     * dispatcher is called only when that wanted state changes.
     */
    public final void updateBackCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        boolean enabled = (SheetHost) overlay.current != null
                || settingsOpen || tab != 1;
        if (enabled == backCallbackRegistered) {
            return;
        }
        backCallbackRegistered = enabled;
        if (backCallback == null) {
            backCallback = new BackInvokeCallback(this);
        }
        OnBackInvokedDispatcher dispatcher =
                getOnBackInvokedDispatcher();
        if (enabled) {
            BackCallbackHelper.register(dispatcher, backCallback);
        } else {
            dispatcher.unregisterOnBackInvokedCallback(backCallback);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 is the VPN consent dialog from requestVpnStart. Any result other than
        // RESULT_OK counts as a refusal, which also raises the denied banner on the boost tab.
        if (requestCode == 10) {
            boolean allowed = resultCode == RESULT_OK;
            boostPanel.vpnDenied = !allowed;
            controller.requestVpnStart(vpnRequestId, allowed);
            vpnRequestId = NO_REQUEST;
        }
    }

    @Override
    public final void onBackPressed() {
        // This is the same condition updateBackCallback checks. Only the home tab with no sheet
        // and no settings falls through to the default back behavior.
        if ((SheetHost) overlay.current == null && !settingsOpen && tab == 1) {
            super.onBackPressed();
        } else {
            handleBack();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller comes from the application object, so it outlives this activity. The view
        // tree below is rebuilt on every creation.
        controller = ((LanroRen) getApplication()).controller;
        viewFactory = new ViewFactory(this);
        loader = new IconCache(this);
        // The outstanding consent request and notification prompt survive recreation, so a dialog
        // result that arrives after a configuration change still matches.
        vpnRequestId = savedInstanceState == null ? NO_REQUEST : savedInstanceState.getLong("vpn_request", NO_REQUEST);
        notificationPending = savedInstanceState != null && savedInstanceState.getBoolean("notification_start_pending", false);
        // The root frame holds the page column (error banner, weighted content frame, status bar,
        // tab bar), with the sheet container added above it later.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFFE9E7E1);
        pageContainer = viewFactory.createVerticalLayout();
        hero = new StatusBanner(viewFactory);
        pageContainer.addView(hero.root);
        contentFrame = new FrameLayout(this);
        // Zero height with weight 1 lets the content frame fill whatever space the banner, status
        // bar and tab bar leave.
        pageContainer.addView(contentFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        statusBar = viewFactory.createHorizontalLayout();
        statusBar.setBackgroundColor(0xFF131416);
        statusBar.setPadding(viewFactory.dp(16), viewFactory.dp(6), viewFactory.dp(8), viewFactory.dp(6));
        statusBar.setMinimumHeight(viewFactory.dp(52));
        statusBar.addView(topIcon = viewFactory.createSpacer());
        titleView = viewFactory.createText("", 13, 0xFFF3EFE5);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        ViewGroup.MarginLayoutParams titleParams =
                ViewFactory.weightParams();
        titleParams.setMarginStart(viewFactory.dp(10));
        statusBar.addView(titleView, titleParams);
        subtitleView = viewFactory.createMonoText("", 13, 0xFFF3EFE5);
        ViewGroup.MarginLayoutParams subParams =
                new LinearLayout.LayoutParams(
                        -2, -2);
        subParams.setMarginEnd(viewFactory.dp(10));
        statusBar.addView(subtitleView, subParams);
        // The status bar button runs MainActionRunnable kind 0 and the title runs kind 1. The bar
        // starts hidden and stays so until refreshUi finds a busy state away from home.
        actionButton = viewFactory.createActionButton(4,
                40, new MainActionRunnable(this, 0), "");
        actionButton.setTextSize(13);
        statusBar.addView(actionButton, new LinearLayout.LayoutParams(-2, viewFactory.dp(40)));
        ViewFactory.makeClickable(titleView, new MainActionRunnable(this, 1));
        ViewFactory.setVisibleFlag(statusBar, false);
        pageContainer.addView(statusBar);
        tabBar = viewFactory.createHorizontalLayout();
        tabBar.setBackgroundColor(0xFFDFDCD4);
        // Icons and labels are listed in slot order. The value handed to TabSelectTask for each
        // slot is HashUtil.copyIndices(4) at that slot's index.
        int[] icons = {R.drawable.ic_nav_boost, R.drawable.ic_nav_library, R.drawable.ic_nav_apps, R.drawable.ic_nav_me};
        String[] labels = {"加速", "游戏库", "应用", "我的"};
        for (int index = 0; index < tabButtons.length; index++) {
            int item = HashUtil.copyIndices(4)[index];
            LinearLayout tabButton = viewFactory.createVerticalLayout();
            tabButton.setGravity(Gravity.CENTER);
            tabButton.setMinimumHeight(viewFactory.dp(64));
            tabButton.setContentDescription(labels[index]);
            FrameLayout indicatorFrame = new FrameLayout(this);
            tabIndicators[index] = indicatorFrame;
            ImageView icon = new ImageView(this);
            icon.setImageResource(icons[index]);
            icon.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            indicatorFrame.addView(icon, new FrameLayout.LayoutParams(viewFactory.dp(20),
                    viewFactory.dp(20), Gravity.CENTER));
            tabButton.addView(indicatorFrame, new LinearLayout.LayoutParams(viewFactory.dp(52),
                    viewFactory.dp(28)));
            tabIcons[index] = icon;
            tabLabels[index] = viewFactory.createText(labels[index], 11, 0xFF55565A);
            tabLabels[index].setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            tabLabels[index].setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            viewFactory.addWithTopMargin(tabButton, tabLabels[index], 3);
            ViewFactory.makeClickable(tabButton,
                    new TabSelectTask(this, item, 1));
            tabButtons[index] = tabButton;
            // Zero width with weight 1 gives each tab an equal share of the bar.
            tabBar.addView(tabButton, new LinearLayout.LayoutParams(0, -2, 1));
        }
        pageContainer.addView(tabBar);
        root.addView(pageContainer, new FrameLayout.LayoutParams(-1, -1));
        // The sheet receives the page column and MainActionRunnable kind 2. Its container is added
        // after the page, so it draws over it.
        overlay = new BottomSheet(viewFactory, pageContainer,
                new MainActionRunnable(this, 2));
        root.addView((FrameLayout) overlay.container, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        root.setOnApplyWindowInsetsListener(new WindowInsetsListener(this));
        // The panels are created after setContentView and the insets listener, then all five are
        // stacked in the content frame. updateNavigation later leaves only one of them visible.
        boostPanel = new HomeView(this);
        libraryPanel = new AppListPanel(this, false);
        appsPanel = new AppListPanel(this, true);
        mePanel = new AccountPanel(this);
        settingsPanel = new SettingsPage(this,
                new MainActionRunnable(this, 3));
        contentFrame.addView(boostPanel.rootLayout);
        contentFrame.addView(libraryPanel.root);
        contentFrame.addView(appsPanel.root);
        contentFrame.addView(mePanel.rootView);
        contentFrame.addView(settingsPanel.root);
        // Restores the tab from its saved position through HashUtil.copyIndices(4), reversing what
        // onSaveInstanceState writes. The settings flag and both list queries are restored under
        // their own keys.
        if (savedInstanceState != null) {
            tab = HashUtil.copyIndices(4)[savedInstanceState
                    .getInt("tab", 0)];
            settingsOpen = savedInstanceState.getBoolean("settings", false);
            libraryPanel.restoreState(savedInstanceState, "query");
            appsPanel.restoreState(savedInstanceState, "application_query");
        }
        // Runs last so visibility, padding, tab colors and the back callback reflect the restored
        // state. refreshUi returns early here because lastState is still null until onStart.
        updateNavigation();
    }

    @Override
    public final void onDestroy() {
        // The open sheet is dismissed before the cache and views are shut down.
        if ((SheetHost) overlay.current != null) {
            dismissOverlay();
        }
        IconCache cache = loader;
        // Both tree-observer listeners are removed so the decor view stops calling into the cache
        // that is closed next.
        cache.decorView.getViewTreeObserver().removeOnScrollChangedListener(cache.scrollListener);
        cache.decorView.getViewTreeObserver().removeOnGlobalLayoutListener(cache.layoutListener);
        // Shutdown runs while holding cache.pending, so it cannot interleave with other code
        // synchronized on that object.
        synchronized (cache.pending) {
            cache.closed = true;
            cache.pending.clear();
            cache.viewRequests.clear();
            cache.memoryCache.evictAll();
            cache.handler.removeCallbacksAndMessages(null);
            HttpURLConnection connection = cache.activeConnection;
            if (connection != null) {
                connection.disconnect();
            }
            // shutdownNow stops the executor and interrupts its running tasks, after the
            // connection has been disconnected above.
            cache.executor.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Clearing resumed makes clearPendingStart skip launches while the activity is not in
        // front.
        resumed = false;
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 11 and 13 both queue TunnelTask kind 1 after a permission answer, the same task
        // onStart queues.
        if (requestCode == 11 || requestCode == 13) {
            VpnSessionController controller = this.controller;
            controller.scheduler.execute(new TunnelTask(controller, 1));
        }
        // The start paused for the notification prompt resumes with the controller's current
        // state, whatever the answer was. The flag is cleared first so requestVpnStart does not
        // return early.
        if (requestCode == 13 && notificationPending) {
            notificationPending = false;
            requestVpnStart(controller.currentState);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // resumed is set before clearPendingStart because that method returns at once while it is
        // false.
        resumed = true;
        clearPendingStart(controller.currentState);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The tab is saved as a position, and onCreate maps it back through
        // HashUtil.copyIndices(4).
        outState.putInt("tab", HashUtil.decrementChecked(tab));
        outState.putBoolean("settings", settingsOpen);
        outState.putBoolean("notification_start_pending", notificationPending);
        appsPanel.saveState(outState, "application_query");
        outState.putLong("vpn_request", vpnRequestId);
        libraryPanel.saveState(outState, "query");
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The controller learns the activity is visible before the snapshot is read and the
        // listener is added.
        controller.setActivityVisible(this, true);
        VpnSessionController controller = this.controller;
        StatusSnapshot state;
        // The current state is read and notifiedVersion raised to at least stateVersion inside one
        // synchronized block on the controller, so the stored version mark matches the snapshot
        // taken.
        synchronized (controller) {
            state = controller.currentState;
            controller.notifiedVersion =
                    Math.max(controller.notifiedVersion,
                            controller.stateVersion);
        }
        // After joining the listeners, the snapshot read above is painted, handed to any open
        // sheet and checked for a queued launch.
        controller.listeners.add(this);
        lastState = state;
        refreshUi();
        SheetHost current = (SheetHost) overlay.current;
        if (current != null) {
            current.onAttach(state);
        }
        clearPendingStart(state);
        VpnSessionController settingsController = this.controller;
        // TunnelTask kind 1 is queued on every start. Kind 6 is added only while an app-list tab
        // shows outside settings, as in setTab.
        settingsController.scheduler.execute(new TunnelTask(settingsController, 1));
        if (!settingsOpen
                && (tab == 2 || tab == 3)) {
            VpnSessionController appsController = this.controller;
            appsController.scheduler.execute(new TunnelTask(appsController, 6));
        }
    }

    @Override
    public final void onStop() {
        // The listener is removed first, so no snapshot arrives after the controller is told the
        // activity is no longer visible.
        controller.listeners.remove(this);
        controller.setActivityVisible(this, false);
        super.onStop();
    }

}
