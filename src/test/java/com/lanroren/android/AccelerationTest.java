/*
 * Robolectric tests drive the 加速 page end to end. setUp installs a game with a launcher entry and
 * gives the device an Android id. signIn registers and logs in through the controller's request
 * queue, chooseGame selects the game from its card, and start clicks 开始加速, answers any
 * notification or VPN consent prompt and builds the GameVpnService that Android would create. The
 * app's worker threads run in real time, so every wait goes through await, which pumps the main
 * looper and moves the shadow clock with wall time. The tests then check the page's figures, the
 * backend's session record and the established TUN, and stop a run from the button, the
 * notification or a network change.
 */
package com.lanroren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.view.View;

import app.ui.AppSelectCard;
import app.ui.FormatUtils;
import app.ui.HomeView;
import app.ui.VpnUtils;

import config.ConfigValidationException;
import config.TunnelConfig;
import config.TunnelConfiguration;

import crypto.KeyFormatException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import stubs.BackendStandIn;
import stubs.ShadowVpnBuilderStandIn;

/** Acceleration on 加速: start, run with live figures, auto-launch, stop. */
@RunWith(RobolectricTestRunner.class)
public class AccelerationTest {
    /**
     * Used as the installed package, as the only app the TUN allows and as the launcher
     * component's package. chooseGame only passes if the card g-star-voyage selects this same
     * package.
     */
    private static final String GAME = "com.example.starvoyage";

    private BackendStandIn backend;
    private Application app;
    private MainActivity activity;
    private VpnSessionController controller;
    private HomeView home;

    @Before
    public void setUp() throws Exception {
        backend = StandIns.backend();
        // The Builder class keeps established TUNs in a static list, so it is cleared for each
        // test. The first test reads index 0 and would otherwise see a TUN left by an earlier
        // test.
        ShadowVpnBuilderStandIn.clear();
        app = RuntimeEnvironment.getApplication();
        // The device: the game installed with a launcher entry, and an Android id for registration.
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = GAME;
        info.nonLocalizedLabel = "星海远征";
        info.category = ApplicationInfo.CATEGORY_GAME;
        info.uid = 10101;
        PackageInfo installed = new PackageInfo();
        installed.packageName = GAME;
        installed.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(installed);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = GAME;
        launcher.activityInfo.name = GAME + ".Main";
        // The launcher entry lets auto-launch resolve the game's main activity. The first test
        // expects exactly GAME.Main to be started, once.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(GAME), launcher);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d1e2b4a67");
        activity = StandIns.launch().get();
        controller = activity.controller;
        home = activity.boostPanel;
    }

    /** Registers, takes the trial and signs in as the 我的 tab does, and waits for the catalogue. */
    private void signIn() throws Exception {
        signIn(true);
    }

    private void signIn(boolean trial) throws Exception {
        String email = "player@example.com";
        // Waiting for the controller's in-flight keys to empty, and not only for the backend
        // record, keeps the login from being queued while the app is still handling registration.
        controller.enqueueRequest("register", new RegisterTask(controller, "secret-pass-1", email, 0), null);
        await("registration", () -> backend.isRegistered(email) && controller.inFlightKeys.isEmpty());
        if (trial) {
            // Without the trial the account has no membership, which
            // anAccountWithoutMembershipIsRefusedAtStart relies on for its 403.
            StandIns.trial(backend, email, "secret-pass-1");
        }
        controller.enqueueRequest("login", new SignInTask(controller, email, "secret-pass-1", false, false), null);
        // chooseGame needs the catalogue entries loaded and no refresh or request still running.
        await("catalogue", () -> controller.isLoggedIn() && !controller.catalogRefreshing
                && !activity.lastState.entries.isEmpty() && controller.inFlightKeys.isEmpty());
    }

    /** Chooses the game from its card, as the 游戏库 tab opens it. */
    private void chooseGame() {
        AppSelectCard card = new AppSelectCard(activity, "g-star-voyage", false);
        activity.showPanel(card);
        card.actionButton.performClick();
        // canStart is awaited as well, because start() clicks the primary button, and
        // withoutAChosenGameStartStaysDisabled shows that button stays disabled until a game is
        // chosen.
        await("the chosen game", () -> activity.lastState.games.contains(GAME) && activity.lastState.canStart);
    }

    /** 开始加速 until Android starts the service; notifications granted, consent given if asked. */
    private ServiceController<GameVpnService> start() {
        assertEquals("开始加速", home.primaryButton.getText().toString());
        home.primaryButton.performClick();
        // Each prompt is answered only if the activity raised it: notifications while
        // notificationPending is set, VPN consent while vpnRequestId holds a request. That lets
        // the same helper serve a second run in which both are already settled.
        if (activity.notificationPending) {
            answerNotificationRequest(true);
        }
        if (activity.vpnRequestId != MainActivity.NO_REQUEST) {
            consent(Activity.RESULT_OK);
        }
        await("the service start", () -> shadowOf(app).peekNextStartedService() != null);
        // Host step: Robolectric records startForegroundService; Android would create the service.
        return Robolectric.buildService(GameVpnService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private void answerNotificationRequest(boolean granted) {
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Robolectric does not answer runtime permission requests, so the result is delivered by
        // hand with request code 13. Granting the permission first keeps the permission check in
        // line with the reported result.
        activity.onRequestPermissionsResult(13, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** The VPN consent screen (request 10) answered as Android delivers it. */
    private void consent(int result) {
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (result == Activity.RESULT_OK) {
            // A null prepare result makes VpnService.prepare report consent as held from now on.
            // On a refusal it is left as it is, so the next start asks again with request 10.
            ShadowVpnService.setPrepareResult(null);
        }
        shadowOf(activity).receiveResult(consent, result, null);
    }

    /** Android destroys a service once it stops itself; then the page settles idle. */
    private void awaitStopped(ServiceController<GameVpnService> service) {
        await("the service to stop itself", () -> shadowOf(service.get()).isStoppedBySelf());
        // Robolectric does not destroy a self-stopped service, so destroy() runs the service's
        // teardown before the wait for the idle page.
        service.destroy();
        await("idle", () -> controller.vpnService == null && activity.lastState.state == ConnectionState.IDLE
                && !activity.lastState.connected);
    }

    /** Runs the main looper while the app's threads work; the device clock keeps real time. */
    private static void await(String what, BooleanSupplier condition) {
        // Gives up about 20 seconds of real time after the first check. The deadline is compared
        // with the last measured time, so the failure comes on the poll after the deadline passes.
        long deadline = System.currentTimeMillis() + 20_000;
        long last = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            if (last > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                // Sleeping in real time lets the app's own threads progress. The shadow clock is
                // then moved by exactly the elapsed wall time (a 23 ms sleep moves it 23 ms), so
                // main-looper timers fire in step with those threads.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            long now = System.currentTimeMillis();
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
            last = now;
            ShadowLooper.idleMainLooper();
        }
        // One more idle after success runs anything posted by the work that met the condition, so
        // the caller's asserts see settled views.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startRunsWithFiguresLaunchesTheGameOnceAndStopClosesTheSession() throws Exception {
        signIn();
        chooseGame();
        activity.showSettingsDiagnosticActivity();
        // Auto-launch is switched on in the settings page and confirmed on the controller before
        // start, so the launch count checked at the end belongs to this run.
        activity.settingsPanel.autoLaunchSwitch.setChecked(true);
        await("auto-launch on", () -> controller.autoLaunchSingle);
        activity.handleBack();

        ServiceController<GameVpnService> service = start();
        await("加速中", () -> "加速中".equals(home.statusLabel.getText().toString()));
        String sessionId = backend.lastSessionId();
        JSONObject session = backend.session(sessionId);
        // The backend's record of this session is the reference the TUN must match below.
        assertEquals("SEALED", session.getJSONObject("mtu_budget").getString("status"));
        // The TUN as the Builder was given it from the session.
        ShadowVpnBuilderStandIn.Established tun = ShadowVpnBuilderStandIn.established.get(0);
        // Each Builder input comes from the session: the address is the client_prefix, traffic is
        // limited to the game, the route covers all of IPv4 and the MTU is the budget's
        // uplink_inner_ipv4.
        assertEquals(List.of(session.getString("client_prefix")), tun.addresses);
        assertEquals(List.of("10.77.0.1"), tun.dnsServers);
        assertEquals(List.of(GAME), tun.allowedApplications);
        assertEquals(List.of("0.0.0.0/0"), tun.routes);
        assertEquals(session.getJSONObject("mtu_budget").getInt("uplink_inner_ipv4"), tun.mtu);

        // The game's traffic through the TUN; the entry stand-in sends it back.
        await("a duration and both rates", () -> {
            try {
                // A 700-byte packet is written on every poll, so upload keeps growing until the
                // duration leaves 00:00:00 and both rates read like 512 B/s or 1.4 KiB/s, with a
                // nonzero first digit.
                tun.appSide.write(ByteBuffer.wrap(new byte[700]));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return !"00:00:00".equals(home.accelDuration.getText().toString())
                    && home.downloadSpeed.getText().toString().matches("[1-9][0-9.]* (B|KiB)/s")
                    && home.uploadSpeed.getText().toString().matches("[1-9][0-9.]* (B|KiB)/s");
        });
        TrafficSample traffic = activity.lastState.traffic;
        // The trailing lines are the last state's cumulative byte counts, formatted by
        // FormatUtils. Upload must cover at least one 700-byte write.
        assertEquals("↓ " + FormatUtils.formatBytes(traffic.downloadBytes), home.trailingTop.getText().toString());
        assertEquals("↑ " + FormatUtils.formatBytes(traffic.uploadBytes), home.trailingBottom.getText().toString());
        assertTrue(traffic.uploadBytes >= 700);
        // Network type, the accel line and packet loss are checked as exact text. Carrier and
        // latency are checked only for their ms unit.
        assertEquals("移动网络", home.networkType.getText().toString());
        assertEquals("48.0 ms", home.accelLine.getText().toString());
        assertTrue(home.carrierNetwork.getText().toString().endsWith(" ms"));
        assertTrue(home.latencyEstimate.getText().toString().endsWith(" ms"));
        assertEquals("0.0%", home.packetLoss.getText().toString());
        // The status bar over the other pages.
        activity.tabButtons[1].performClick();
        assertEquals(View.VISIBLE, activity.statusBar.getVisibility());
        assertEquals("加速中", activity.titleView.getText().toString());
        assertNotEquals("00:00:00", activity.subtitleView.getText().toString());
        assertEquals("停止加速", activity.actionButton.getText().toString());
        activity.tabButtons[0].performClick();

        assertEquals("停止加速", home.secondaryButton.getText().toString());
        home.secondaryButton.performClick();
        awaitStopped(service);
        assertEquals("CLOSED", backend.sessionState(sessionId));
        assertEquals("开始加速", home.primaryButton.getText().toString());
        assertTrue(home.primaryButton.isEnabled());
        // The finished run is kept as lastRun and persisted under last_run in the client
        // preferences.
        assertEquals(List.of(GAME), controller.lastRun.items());
        assertTrue(app.getSharedPreferences("client", 0).getString("last_run", "").contains(GAME));
        List<String> launched = new ArrayList<>();
        // The loop drains every recorded activity start and keeps only those into the game's
        // package. A single GAME.Main therefore means auto-launch fired exactly once for the run.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && GAME.equals(started.getComponent().getPackageName())) {
                launched.add(started.getComponent().getClassName());
            }
        }
        assertEquals(List.of(GAME + ".Main"), launched);
    }

    @Test
    public void theNotificationStopsAndASecondRunStopsOnANewDefaultNetwork() throws Exception {
        signIn();
        chooseGame();
        ServiceController<GameVpnService> first = start();
        await("加速中", () -> "加速中".equals(home.statusLabel.getText().toString()));
        // Notification id 1 is the ongoing session notice, and its first action is 停止.
        Notification ongoing = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("停止", ongoing.actions[0].title.toString());
        // Sending the action's PendingIntent only records a service start here. That intent is
        // then delivered to the same service as its second command (startId 2).
        ongoing.actions[0].actionIntent.send();
        first.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        awaitStopped(first);
        assertEquals("CLOSED", backend.sessionState(backend.lastSessionId()));
        assertEquals("用户停止；应用恢复普通联网。需要手动重新加速。", activity.lastState.label);

        ServiceController<GameVpnService> second = start();
        await("加速中 again", () -> "加速中".equals(home.statusLabel.getText().toString()));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // A Wi-Fi capability change is fed straight to the service's default-network callback. The
        // diagnostics message is set at once, before the service stops itself.
        second.get().defaultNetworkCallback.onCapabilitiesChanged(ShadowNetwork.newInstance(9), wifi);
        assertEquals("DEFAULT_CHANGED", controller.diagnostics.message);
        awaitStopped(second);
        assertEquals("CLOSED", backend.sessionState(backend.lastSessionId()));
        assertEquals("物理默认网络已切换；不迁移当前产品会话。需要手动重新加速。", activity.lastState.label);
    }

    @Test
    public void deniedConsentShowsTheNoticeAndNotificationsAreAskedOnce() throws Exception {
        signIn();
        chooseGame();
        home.primaryButton.performClick();
        answerNotificationRequest(false);
        // Notifications are denied and consent is cancelled, so no service start is recorded and
        // no session POST reaches the backend.
        consent(Activity.RESULT_CANCELED);
        await("the notice", () -> home.permissionBanner.root.getVisibility() == View.VISIBLE);
        assertEquals("未取得 VPN 授权", home.permissionBanner.titleView.getText().toString());
        assertNull(shadowOf(app).peekNextStartedService());
        assertFalse(backend.requests().contains("POST api.service.example/android/sessions"));
        // A second start asks for consent again but not for notifications.
        home.primaryButton.performClick();
        // Request code 10 is the VPN consent screen. notificationPending stays false because
        // notifications, once denied, are not asked for again.
        assertEquals(10, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertFalse(activity.notificationPending);
    }

    @Test
    public void withoutAChosenGameStartStaysDisabled() throws Exception {
        signIn();
        assertEquals("开始加速", home.primaryButton.getText().toString());
        assertFalse(home.primaryButton.isEnabled());
        // performClick runs the click listener even on a disabled view. The empty attempt and the
        // missing permission request therefore show that the handler itself refuses to start.
        home.primaryButton.performClick();
        assertNull(controller.activeAttempt.get());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aRefusedSessionShowsItsError() throws Exception {
        signIn();
        chooseGame();
        // The refusal makes the session POST fail with 409. The service still starts, then stops
        // itself, and no session id is recorded.
        backend.refuse("android/sessions", 409, "CONFLICT");
        awaitStopped(start());
        assertEquals("本地 VPN 已停止", home.routeBanner.titleView.getText().toString());
        assertEquals("启动未完成：CONFLICT (HTTP 409, NOT_APPLIED)。需要手动重新加速。",
                home.routeBanner.messageView.getText().toString());
        assertNull(backend.lastSessionId());
    }

    @Test
    public void anAccountWithoutMembershipIsRefusedAtStart() throws Exception {
        signIn(false);
        chooseGame();
        awaitStopped(start());
        assertEquals("启动未完成：FORBIDDEN (HTTP 403, NOT_APPLIED)。需要手动重新加速。",
                home.routeBanner.messageView.getText().toString());
        assertNull(backend.lastSessionId());
    }

    @Test
    public void tunnelConfigFromTheSessionBody() throws Exception {
        TunnelConfiguration keys = new TunnelConfiguration(3);
        String peer = "hSDwCYkwp1R0i33ctD73Wg2/Og0mOBr066SpjqqbTmo=";
        JSONObject body = new JSONObject().put("client_prefix", "10.77.0.9/32")
                .put("dns", new JSONObject().put("ipv4_servers", new JSONArray().put("10.77.0.1").put("10.77.0.2")))
                .put("tunnel", new JSONObject().put("endpoint", "192.0.2.7:51820").put("peer_public_key", peer));
        TunnelConfig config = VpnUtils.buildTunnelConfig(body, keys, List.of(GAME), 1280);
        assertEquals("[10.77.0.9/32]", config.settings.addresses.toString());
        assertEquals("[/10.77.0.1, /10.77.0.2]", config.settings.dnsServers.toString());
        assertEquals(List.of(GAME), List.copyOf(config.settings.allowedApps));
        assertEquals(1280, (int) config.settings.mtu.get());
        assertEquals("[0.0.0.0/0]", config.peers.get(0).allowedIps.toString());
        assertEquals("192.0.2.7:51820", config.peers.get(0).endpoint.get().toString());
        assertTrue(config.toWgQuickString().contains("PublicKey = " + peer + "\n"));

        // A peer key that does not parse is refused as a ConfigValidationException whose cause is
        // the KeyFormatException.
        body.getJSONObject("tunnel").put("peer_public_key", "not-a-key");
        try {
            VpnUtils.buildTunnelConfig(body, keys, List.of(GAME), 1280);
            fail("a malformed peer key was taken");
        } catch (ConfigValidationException refused) {
            assertTrue(refused.getCause() instanceof KeyFormatException);
        }
        // The key is still malformed here, yet the expected refusal is the IPv4-only message, so
        // the client_prefix check must run before the peer key is parsed.
        body.put("client_prefix", "fd00::9/128");
        try {
            VpnUtils.buildTunnelConfig(body, keys, List.of(GAME), 1280);
            fail("an IPv6 client_prefix was taken");
        } catch (IOException refused) {
            assertEquals("当前客户端只接入内层 IPv4", refused.getMessage());
        }
    }
}
