/*
 * Keeps the whole client state of an Android VPN app and drives it from login, through product and
 * route selection and VPN permission, to a running tunnel and its stop. The constructor restores
 * settings from SharedPreferences. login creates the ApiClient and its token, then refreshAccount
 * and refreshCatalog load account and catalog data. chooseRoute measures candidate routes, and
 * requestVpnStart starts the foreground GameVpnService. While a tunnel is current, scheduled polls
 * call fetchSession; applySessionResponse and advanceTunnelSetup then move the session through
 * DNS, MTU budget, entry probe, node application and TUN setup. Most fields are shared between the
 * main thread and several single-thread executors, so callbacks compare the attempt, service and
 * client they captured with the current ones and drop stale results. publishState freezes
 * everything into a versioned StatusSnapshot that notifyListeners hands to the visible activities.
 */
package com.lanroren.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import api.ApiClient;
import config.ConfigParseException;
import crypto.KeyFormatException;
import config.TunnelConfig;
import config.TunnelConfiguration;

import app.ui.FieldExtractor;
import app.ui.ItemFilter;
import app.ui.SheetHost;
import app.ui.VpnStatusSheet;
import app.ui.VpnUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VpnSessionController {
    /**
     * True only while chooseRoute runs; buildLineSnapshot reports it as a measurement in progress.
     */
    public boolean selectingRoute;
    /**
     * When set and no attempt or service exists, pollSession re-reads the active network and
     * scheduleRefresh keeps polling even without a tunnel.
     */
    public boolean networkWatching;
    /**
     * advanceTunnelSetup returns at once while this is null; it is cleared after the TUN request,
     * so the tunnel configuration is built from it only once.
     */
    public TunnelConfiguration setupClient;
    /**
     * Once true, a later ENTRY_READY budget does not dispatch a second entry probe in
     * advanceTunnelSetup.
     */
    public boolean entryProbeStarted;
    /**
     * Once the TUN has been requested, advanceTunnelSetup stops doing anything for this attempt.
     */
    public boolean tunRequested;
    /**
     * Set the first time updateStatusMessage sees a healthy tunnel; until then scheduleRefresh
     * polls every 250 ms instead of every 5000 ms.
     */
    public boolean handshakeNotified;
    public boolean mtuFinalizing;
    /**
     * Pending MTU finalization: its sequence is a deadline in elapsedRealtime milliseconds and its
     * productId is compared with sessionId. It is cleared when the budget seals, changes,
     * mismatches, is refused or when the deadline passes.
     */
    public SessionRecord mtuAttempt;
    public JSONObject sessionJson;
    public boolean terminating;
    public boolean statusUnconfirmed;
    /**
     * Passed together with vpnPermissionGranted to the system check; null means not yet known.
     */
    public Boolean networkBlocked;
    public volatile boolean vpnRunning;
    public volatile boolean uiVisible;
    public volatile Boolean vpnPermissionGranted;
    /**
     * Error from the last failed system check. lastError is cleared on a later success only if it
     * is still this same object, so other errors survive.
     */
    public ErrorRecord pendingError;
    /**
     * Null until a session response has been read; false makes applySessionResponse stop the
     * service.
     */
    public Boolean continuationAllowed;
    public long sessionUpdatedAt;
    public long sessionUpdatedElapsed;
    public long vpnStartedAt;
    public long vpnStartedElapsed;
    public long accountRefreshedAt;
    /**
     * Shown in the line snapshot only while a VPN service exists.
     */
    public LabelInfo activeRoute;
    public ForecastQuery activeCandidate;
    /**
     * Memo key for buildLineSnapshot; when an equal key is built again, cachedStatus is returned
     * without recomputing.
     */
    public RouteViewKey routeViewKey;
    public boolean catalogRefreshing;
    public RouteStatus cachedStatus;
    public volatile StatusSnapshot currentState;
    public FlagState credentialState;
    /**
     * Incremented for every published snapshot; notifyListeners ignores any version not above
     * notifiedVersion, so a late post cannot overwrite newer UI state.
     */
    public long stateVersion;
    public long notifiedVersion;
    /**
     * Holds the attempt and the network chosen in requestVpnStart before the service is started;
     * failAttempt clears it.
     */
    public volatile NetworkBinding pendingTunnelRequest;
    public volatile GameVpnService vpnService;
    /**
     * The scheduled poll and its interval; scheduleRefresh replaces the future only when the
     * wanted interval differs or no future exists.
     */
    public ScheduledFuture pollFuture;
    public long pollIntervalMs;
    /**
     * Report coalescing state of the current service; read and written only under telemetryLock.
     */
    public TunnelState tunnelMonitor;
    public SettingsSnapshot systemCheck;
    public CatalogCache productCatalog;
    public String countryCode;
    public volatile ApiClient apiClient;
    public Network currentNetwork;
    /**
     * Normalized account that must confirm an identity rebuild; empty means none is pending, and
     * matchesAccount never matches then.
     */
    public volatile String pendingAccountKey = "";
    /**
     * First-login operation ids per profile key that are not yet saved, so a repeated login of an
     * isolated account reuses the same id.
     */
    public final LinkedHashMap<String, String> firstLoginOps = new LinkedHashMap<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * All three executors are single-threaded, so tasks given to one of them run one after another
     * in submission order.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService sessionExecutor = Executors.newSingleThreadExecutor();
    /**
     * Scope of the idle route measurement; replacing it through cancelMeasurement cancels the old
     * scope.
     */
    public final AtomicReference<CancelScope> activeMeasurement = new AtomicReference<>();
    public String routeSelectionKey = "";
    public final AtomicReference<CancelScope> routeSearch = new AtomicReference<>();
    /**
     * Changes on every cancelRouteSelection, even when no search is running.
     */
    public final AtomicLong routeSequence = new AtomicLong();
    public List<ForecastQuery> routeCandidates = Collections.EMPTY_LIST;
    /**
     * Sample windows keyed by endpoint host or route label; a new network discards all of them.
     */
    public LinkedHashMap<String, SampleWindow> endpointTunnels = new LinkedHashMap<>();
    /**
     * A fresh object whenever route state is reset, so holders of the old one can tell by identity
     * that a reset happened.
     */
    public Object routeToken = new Object();
    public Set unavailableRoutes = Collections.EMPTY_SET;
    /**
     * Starts as the same empty set as unavailableRoutes; resets assign it again.
     */
    public volatile Set preparationTriedRoutes = unavailableRoutes;
    public boolean autoRoute = true;
    public String routingMode = "";
    public String preferredRouteId = "";
    public List routeOptions = Collections.EMPTY_LIST;
    public String routeSummary = "";
    public String routeStatus = "NOT_READ";
    public String routeError = "";
    public String statusNote = "";
    /**
     * Keys of requests queued through enqueueRequest; while any remain, the state counts as busy
     * and a start is not offered.
     */
    public final ConcurrentHashMap.KeySetView<String, Boolean> inFlightKeys = ConcurrentHashMap.newKeySet();
    public final AtomicReference<ConnectionSession> activeAttempt = new AtomicReference<>();
    /**
     * Product to launch automatically after the first healthy handshake; cleared whenever the
     * tunnel is not healthy, is stopping, or the UI is hidden.
     */
    public final AtomicReference<SessionIdRecord> pendingLaunch = new AtomicReference<>();
    public final AtomicReference<Object> retiredAttempt = new AtomicReference<>();
    public final AtomicLong attemptCounter = new AtomicLong();
    public final CopyOnWriteArraySet<StateListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Event log shown in the snapshot; logEvent keeps at most 60 lines.
     */
    public final ArrayList<String> logLines = new ArrayList<>();
    public final SessionStateTracker diagnostics = new SessionStateTracker();
    public final RateSampler trafficStats = new RateSampler();
    public JSONObject profiles = new JSONObject();
    public JSONObject currentProfile = new JSONObject();
    public String profileKey = "";
    public String statusTitle = "未登录";
    public String statusMessage = "登录后选择游戏或应用。";
    public String sessionState = "NO_SESSION";
    public String sessionId = "";
    public String catalogState = "NOT_READ";
    public String catalogSource = "";
    public String catalogRevision = "";
    public String refreshReason = "";
    public List<String> selectedProductIds = Collections.EMPTY_LIST;
    public List<String> gameProductIds = Collections.EMPTY_LIST;
    public List<String> applicationPackages = Collections.EMPTY_LIST;
    public String selectedApplicationPackage = "";
    public String selectedApplication = "";
    public String gameProductId = "";
    public String applicationProductId = "";
    public Map routeLabels = Collections.EMPTY_MAP;
    public UserProfile accountInfo = UserProfile.empty();
    public String lastRunOwner = "";
    public String catalogError = "";
    /**
     * Catalog load phase; PENDING or RETIRED blocks canStart in publishState.
     */
    public AccountKey routeLoadState = new AccountKey(EntryStatus.PENDING, "");
    public Capabilities capabilities = new Capabilities(0, "", "", 0);
    public SubmissionRecord redeemState = new SubmissionRecord(SubmitState.IDLE, "", "", false, 0L);
    public AppState linkState = AppState.createDefault();
    public SessionContext routeEstimate = SessionContext.empty();
    public ConnectionInfo mtuBudget = ConnectionInfo.unknown();
    public ContactInfo routeAvailability = new ContactInfo("UNKNOWN", "", "");
    public String nodeApplicationStatus = "UNOBSERVED";
    public String endReason = "";
    /**
     * Activities currently visible; uiVisible is true exactly when this is non-empty.
     */
    public final HashSet<MainActivity> attachedActivities = new HashSet<>();
    public volatile ConnectionState runPhase = ConnectionState.IDLE;
    /**
     * Separate from the monitor of this object, so tunnel reports can be filtered without waiting
     * for publishState.
     */
    public final Object telemetryLock = new Object();
    public final LanroRen app;
    public SharedPreferences preferences;
    public final VpnStatusSheet systemChecker;
    public String apiBaseUrl;
    public String email;
    public final EmailSignInStore credentialStore;
    public AutoLaunchState autoLaunchSetting;
    public RouteRecord lastRun;
    /**
     * True when the stored profiles could not be parsed and the separate recovery settings were
     * used instead.
     */
    public final boolean recoveryMode;
    public ErrorRecord lastError;
    /**
     * Copy of the setting that updateStatusMessage reads when deciding on an automatic launch.
     */
    public volatile boolean autoLaunchSingle;

    /**
     * Restores settings, stored profiles and the last run summary, then publishes a first snapshot
     * and starts the background work. Any failure is kept as lastError and shown in the status
     * message instead of being thrown, so the controller is always constructed.
     */
    public VpnSessionController(LanroRen app) {
        trafficStats.note = "";
        this.app = app;
        SharedPreferences settings = app.getSharedPreferences("client", Context.MODE_PRIVATE);
        preferences = settings;
        systemChecker = new VpnStatusSheet(app);
        apiBaseUrl = "https://api.service.example";
        email = settings.getString("email", "");
        credentialStore = new EmailSignInStore(app);
        autoLaunchSetting = new AutoLaunchState(settings.getBoolean("auto_launch_single", false));
        boolean recovery = false;
        // Set once the stored profile of the current account has been selected.
        boolean profileSelected = false;
        Exception failure = null;
        boolean profilesRead;
        // A profile store that cannot be parsed switches every later read and write to the
        // recovery preferences; the values read so far serve as defaults there.
        try {
            profiles = new JSONObject(settings.getString("email_profiles", "{}"));
            profilesRead = true;
        } catch (Exception error) {
            profilesRead = false;
            failure = error;
            try {
                recovery = true;
                SharedPreferences recoverySettings = app.getSharedPreferences("client-recovery-settings", Context.MODE_PRIVATE);
                preferences = recoverySettings;
                email = recoverySettings.getString("email", email);
                autoLaunchSetting = new AutoLaunchState(recoverySettings.getBoolean(
                        "auto_launch_single", autoLaunchSetting.enabled));
                gameProductId = recoverySettings.getString("game_product_id", "");
                applicationProductId = recoverySettings.getString("application_product_id", "");
                selectedApplicationPackage = recoverySettings.getString("selected_application_package", "");
            } catch (Exception recoveryError) {
                failure = recoveryError;
            }
        }
        // The legacy-key cleanup, selection and last-run reads run only for a readable profile
        // store; in recovery the selection comes from the recovery settings read above.
        if (profilesRead) {
            try {
                boolean changed = false;
                for (Iterator<String> accounts = profiles.keys(); accounts.hasNext(); ) {
                    JSONObject profile = profiles.optJSONObject(accounts.next());
                    if (profile == null) {
                        continue;
                    }
                    // These per-session operation keys are removed from every stored profile; the
                    // store is written back only when at least one was found.
                    for (String legacyOperation : List.of("switch_op", "session_id", "create_op",
                            "stop_op", "logout_op")) {
                        if (profile.has(legacyOperation)) {
                            profile.remove(legacyOperation);
                            changed = true;
                        }
                    }
                }
                // commit is synchronous, and a failed write is thrown here and recorded as the
                // load failure below.
                if (changed && !preferences.edit().putString("email_profiles", profiles.toString()).commit()) {
                    throw new IOException("本地操作记录写入失败");
                }
                gameProductId = preferences.getString("game_product_id", "");
                applicationProductId = preferences.getString("application_product_id", "");
                selectedApplicationPackage = preferences.getString("selected_application_package", "");
                // The same baseUrl, newline and email key that login builds, so a profile saved at
                // login is found here on the next start.
                profileKey = apiBaseUrl + "\n" + email;
                JSONObject selectedProfile = profiles.optJSONObject(profileKey);
                if (selectedProfile != null) {
                    currentProfile = selectedProfile;
                }
                profileSelected = true;
                // A record without "started" leaves lastRun null; if "started" exists, duration
                // and packages are required and any missing one ends the load as a failure.
                JSONObject record = new JSONObject(preferences.getString("last_run", "{}"));
                lastRunOwner = record.optString("owner");
                if (record.has("started")) {
                    long started = record.getLong("started");
                    long duration = record.getLong("duration");
                    String route = record.optString("route");
                    List packages = List.copyOf(CatalogCache.toStringList(record.getJSONArray("packages")));
                    Long rx = optionalLong("rx", record);
                    Long tx = optionalLong("tx", record);
                    Long handshake = optionalLong("handshake", record);
                    String reason = record.optString("reason");
                    lastRun = new RouteRecord(started, duration, route, packages, rx, tx, handshake, reason);
                }
            } catch (Exception error) {
                failure = error;
            }
        }
        recoveryMode = recovery;
        if (failure != null) {
            // The message is appended to the default status text, so the first snapshot already
            // shows why the settings were not read.
            lastError = classifyError(failure);
            statusMessage = "本地设置读取失败：" + lastError.message();
        }
        autoLaunchSingle = autoLaunchSetting.enabled;
        publishState();
        new Thread(new TunnelTask(this, 10), "client-version").start();
        // profileSelected tells the background task whether the stored profile of this account was
        // chosen.
        scheduler.execute(new BackgroundTask(this, app, profileSelected, 0));
    }

    /**
     * Builds the multi-line traffic, backbone and MTU text of the snapshot, with placeholder text
     * for every null value. A null handshake reads as not yet read when the sample timestamp is 0
     * and as no handshake otherwise. Loss is a fraction, so 0.05 prints as "5.0%".
     */
    public static String formatStatusSnapshot(TrafficSample sample, SessionContext estimate, ConnectionInfo budget) {
        StringBuilder text = new StringBuilder("WireGuard 接收 ")
                .append(sample.downloadBytes == null ? "未读取" : formatBytes(sample.downloadBytes))
                .append("   发送 ")
                .append(sample.uploadBytes != null ? formatBytes(sample.uploadBytes) : "未读取")
                .append("\n采样速率 接收 ").append(formatRate(sample.downloadRate))
                .append(" / 发送 ").append(formatRate(sample.uploadRate))
                .append("\n本地运行时长 ").append(sample.elapsedMillis / 1000L)
                .append(" 秒\n入口最近握手：")
                .append(sample.handshakeMillis == null
                        ? sample.timestamp == 0L ? "尚未读取" : "尚无握手"
                        : (Object) Instant.ofEpochMilli(sample.handshakeMillis))
                .append("\n");
        LocationFix backbone = estimate.sampleOrEmpty();
        String backboneText = new StringBuilder("骨干估算：RTT ")
                .append(backbone.rttMs == null ? "未知" : backbone.rttMs + " ms")
                .append("；探测丢包 ")
                .append(backbone.lossRate == null ? "未知"
                        : String.format(Locale.ROOT, "%.1f%%", backbone.lossRate * 100.0))
                .append("；观察时间 ")
                .append(backbone.observedAtMillis == null ? "未知"
                        : (Object) Instant.ofEpochMilli(backbone.observedAtMillis))
                .append(estimate.label.isEmpty() ? "" : "；".concat(estimate.label))
                .toString();
        return text.append(backboneText)
                .append("\n总控 MTU ").append(budget.type())
                .append("：内层上行 ").append(budget.signal() == null ? "未知" : budget.signal())
                .append(" / 下行 ").append(budget.band() == null ? "未知" : budget.band())
                .append("\n已确认上行复制/SCF 外层 IPv4 字节：")
                .append(sample.extraTrafficBytes != null ? formatBytes(sample.extraTrafficBytes) : "未知")
                .append(!sample.sampleError.isEmpty() ? "\n统计读取错误：".concat(sample.sampleError) : "")
                .toString();
    }

    /**
     * Separates an absent or JSON-null field, returned as null, from a stored 0.
     */
    public static Long optionalLong(String name, JSONObject object) {
        if (object.has(name) && !object.isNull(name)) {
            return object.optLong(name);
        }
        return null;
    }

    /**
     * Rounds to whole bytes before formatting, e.g. 1536.4 becomes 1536 and prints as "1.5 KiB/s".
     */
    public static String formatRate(Double rate) {
        if (rate == null) {
            return "无当前读数";
        }
        return formatBytes(Math.round(rate)) + "/s";
    }

    /**
     * Joins subtitle, region and extra with newlines; buildLineSnapshot uses it as the selected
     * key of the active route.
     */
    public static String routeKey(LabelInfo route) {
        return route.subtitle + "\n" + route.region + "\n" + route.extra;
    }

    /**
     * The order of the checks matters: a SocketTimeoutException is an IOException but gets its own
     * text. Only the exact IOException class shows its message; other subclasses, e.g.
     * ConnectException, show only their simple class name.
     */
    public static String errorMessage(Throwable error) {
        if (error instanceof HttpException) {
            return error.getMessage();
        }
        if (error instanceof PackageManager.NameNotFoundException) {
            return "应用不可见或未安装：" + error.getMessage();
        }
        if (error instanceof SSLException) {
            return "HTTPS TLS 连接失败；未绕过系统信任：".concat(error.getClass().getSimpleName());
        }
        if (error instanceof SocketTimeoutException) {
            return "网络请求超时；写操作结果可能未知";
        }
        if (error instanceof JSONException) {
            return "JSON 解析失败：".concat(error.getClass().getSimpleName());
        }
        if (error.getClass() == IOException.class) {
            return error.getMessage();
        }
        return error.getClass().getSimpleName();
    }

    /**
     * Binary units: 1023 gives "1023 B", 1024 gives "1.0 KiB", 1048576 gives "1.00 MiB"; negative
     * values also take the byte branch.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        if (bytes < 1048576L) {
            return String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0);
        }
        return String.format(Locale.ROOT, "%.2f MiB", bytes / 1048576.0);
    }

    /**
     * The copy shares baseUrl and the current token, but a later change of the token on the
     * original, such as the clear in handleSessionExpired, does not reach it.
     */
    public static ApiClient copyApiClient(ApiClient client) throws IOException, URISyntaxException {
        ApiClient copy = new ApiClient(client.baseUrl);
        copy.token = client.token;
        return copy;
    }

    /**
     * Maps an exception to a category: HttpException is HTTP, SSLException TLS, JSONException
     * PARSE, timeouts, refused connections and unknown hosts NETWORK, all else LOCAL. Only HTTP
     * errors carry a status code and detail; others get 0 and "UNKNOWN", e.g. an
     * UnknownHostException gives NETWORK, 0 and "UNKNOWN".
     */
    public static ErrorRecord classifyError(Exception error) {
        boolean http = error instanceof HttpException;
        String category = http ? "HTTP"
                : error instanceof SSLException ? "TLS"
                : error instanceof JSONException ? "PARSE"
                : !(error instanceof SocketTimeoutException) && !(error instanceof ConnectException)
                && !(error instanceof UnknownHostException) ? "LOCAL" : "NETWORK";
        return new ErrorRecord(category,
                http ? ((HttpException) error).reason : error.getClass().getSimpleName(),
                http ? ((HttpException) error).statusCode : 0,
                http ? ((HttpException) error).detail : "UNKNOWN",
                errorMessage(error), System.currentTimeMillis());
    }

    /**
     * Compares against the normalized form, so input differing only in what normalizeEmail changes
     * still matches.
     */
    public final boolean matchesAccount(String account) {
        return !pendingAccountKey.isEmpty() && pendingAccountKey.equals(VpnUtils.normalizeEmail(account));
    }

    /**
     * A measurement result counts only if nothing changed since it began: the same scope and
     * client, still logged in and watching, no attempt or service, and the same active network.
     */
    public final boolean isCurrentMeasurement(CancelScope measurement, ApiClient client, Network network) {
        return activeMeasurement.get() == measurement
                && isLoggedIn()
                && apiClient == client
                && networkWatching
                && vpnService == null
                && activeAttempt.get() == null
                && Objects.equals(network, app.getSystemService(ConnectivityManager.class).getActiveNetwork());
    }

    /**
     * The MTU record must be the pending one and belong to the current attempt and session id, and
     * its service must still be current without a stop request.
     */
    public final boolean isCurrentMtuAttempt(SessionRecord attempt) {
        if (attempt != null && mtuAttempt == attempt && activeAttempt.get() == attempt.profile
                && sessionId.equals(attempt.productId)) {
            GameVpnService owner = attempt.service;
            if (VpnUtils.isCurrentSession(attempt.profile, this.vpnService, owner, owner.stopRequested.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called after a blocking request to check that the attempt, client, session id and service
     * captured before it are still current, so a late response is dropped.
     */
    public final boolean isCurrentSession(ConnectionSession attempt, GameVpnService service,
            ApiClient client, String expectedSession) {
        return activeAttempt.get() == attempt
                && apiClient == client
                && sessionId.equals(expectedSession)
                && service != null
                && VpnUtils.isCurrentSession(attempt, vpnService, service, service.stopRequested.get());
    }

    /**
     * Only the first reason is kept while the tracker is active; a later network change does not
     * overwrite it.
     */
    public final void onDefaultNetworkChanged(GameVpnService service, boolean changed) {
        if (vpnService == service) {
            SessionStateTracker tracker = diagnostics;
            synchronized (tracker) {
                if (tracker.active && tracker.message.isEmpty()) {
                    tracker.message = changed ? "DEFAULT_CHANGED" : "ORIGINAL_LOST";
                }
            }
        }
    }

    /**
     * Two independent parts: with no tunnel it follows network changes, and with a current tunnel
     * it reads the remote session.
     */
    public final void pollSession() {
        if (networkWatching && activeAttempt.get() == null && vpnService == null) {
            refreshNetwork();
            publishState();
        }
        if (isLoggedIn() && !terminating && isTunnelActive()) {
            try {
                fetchSession();
            } catch (Exception error) {
                recordFailure(error);
                statusUnconfirmed = true;
                updateStatusMessage();
                // The message is set after updateStatusMessage, so this read failure text wins
                // over the one that call writes.
                lastError = classifyError(error);
                statusMessage = "总控状态读取失败：" + lastError.message()
                        + (vpnRunning ? "；本地 VPN 仍接管所选应用。" : "；本次启动尚未完成。");
                // A 401 means the login is no longer accepted; handleSessionExpired clears the
                // token and stops the service.
                if (error instanceof HttpException && ((HttpException) error).statusCode == 401) {
                    handleSessionExpired();
                }
            }
            publishState();
        }
    }

    /**
     * Synchronized so that publishes from different threads build snapshots one at a time and get
     * increasing versions.
     */
    public final synchronized void publishState() {
        GameVpnService service = this.vpnService;
        // A pending stop request overrides whatever phase was set, and any automatic launch is
        // dropped.
        if (service != null && service.stopRequested.get()) {
            this.runPhase = ConnectionState.STOPPING;
            pendingLaunch.set(null);
        }
        diagnostics.recordState(this.runPhase);
        ConnectionSession attempt = activeAttempt.get();
        SubscriptionStatus timing = linkState.status;
        Long timeline;
        // The timeline passed to the sampler is startTime plus expiry, or null when either is
        // missing.
        if (timing.expiry != null && timing.startTime != null) {
            timeline = timing.startTime + timing.expiry;
        } else {
            timeline = null;
        }
        TrafficSample sample = trafficStats.snapshot(SystemClock.elapsedRealtime(), vpnRunning, timeline);
        SessionContext routeContext = routeEstimate.ifMatches(sessionId,
                sessionJson == null ? "" : sessionJson.optString("route_id"));
        if (attempt != null) {
            diagnostics.setContext(sample, routeContext, mtuBudget, linkState);
        }
        RouteStatus line = buildLineSnapshot();
        boolean loggedIn = isLoggedIn();
        boolean busy = terminating || !inFlightKeys.isEmpty();
        boolean running = vpnRunning;
        EntryStatus catalogPhase = routeLoadState.status();
        // Starting needs a finished catalog, a login, no stop, no queued request, no attempt or
        // service, a usable route (smart mode or a selected one) and at least one selected
        // product.
        boolean canStart = catalogPhase != EntryStatus.PENDING
                && catalogPhase != EntryStatus.RETIRED
                && isLoggedIn() && !terminating && inFlightKeys.isEmpty() && attempt == null
                && this.vpnService == null
                && (line.smart || line.findSelectedRoute() != null) && !selectedProductIds.isEmpty();
        String loginSummary = accountInfo.bio.isEmpty() ? "—"
                : accountInfo.bio + " · " + accountInfo.location + " · " + accountInfo.website;
        String snapshotText = formatStatusSnapshot(sample, routeContext, mtuBudget);
        String log = String.join("\n", logLines);
        AccountInfo sessionView = new AccountInfo(sessionId, sessionState,
                sessionJson == null ? "" : sessionJson.optString("route_id"), continuationAllowed,
                sessionUpdatedAt, statusUnconfirmed, routeAvailability, nodeApplicationStatus, endReason);
        List entries = Collections.EMPTY_LIST;
        if (isLoggedIn()) {
            CatalogCache catalog = productCatalog;
            if (catalog != null) {
                // The catalog snapshot is read under the catalog lock, and only while logged in.
                synchronized (catalog) {
                    entries = catalog.snapshot;
                }
            }
        }
        // The last run is shown only to the profile that owns it.
        RouteRecord visibleRun = isLoggedIn() && profileKey.equals(lastRunOwner) ? this.lastRun : null;
        // The id lets the UI ask for VPN permission for exactly this attempt; 0 means no request
        // is pending.
        long permissionAttempt = this.runPhase == ConnectionState.VPN_PERMISSION && attempt != null
                ? attempt.id : 0L;
        SessionIdRecord launch = pendingLaunch.get();
        ConfigEntry catalogEntry = new ConfigEntry(catalogState, catalogSource, catalogRevision,
                refreshReason, catalogRefreshing);
        currentState = new StatusSnapshot(loggedIn, busy, running, canStart, apiBaseUrl, email, statusTitle,
                statusMessage, loginSummary, sessionState, snapshotText, log, selectedProductIds, this.runPhase,
                accountInfo, accountRefreshedAt, sessionView, sample, systemCheck, autoLaunchSetting, entries,
                catalogError, lastError, visibleRun, permissionAttempt, launch, catalogEntry, capabilities,
                redeemState, linkState, routeContext, mtuBudget, line, gameProductIds, selectedApplication,
                gameProductId, applicationProductId, routeLoadState, credentialState);
        StatusSnapshot published = currentState;
        long version = ++stateVersion;
        // The snapshot is delivered on the main thread; every publish also re-evaluates the poll
        // interval.
        mainHandler.post(new PublishTask(this, published, version, 1));
        scheduleRefresh();
    }

    /**
     * Reads the remote session of the current tunnel, applies it, settles any pending MTU
     * finalization and then advances tunnel setup. The attempt, service, session id and client are
     * captured first so every later step can tell whether they are still current.
     */
    public final void fetchSession() throws Exception {
        ConnectionSession attempt = activeAttempt.get();
        GameVpnService service = this.vpnService;
        String expected = sessionId;
        ApiClient client = apiClient;
        if (!isTunnelActive()) {
            return;
        }
        JSONObject session;
        try {
            session = client.request("GET", "android/sessions/" + Uri.encode(expected), null, attempt.cancelScope);
        } catch (Exception error) {
            if (!isCurrentSession(attempt, service, client, expected)) {
                return;
            }
            // On a read error, a pending MTU finalization whose deadline has passed stops the
            // tunnel instead of reporting the error. A 401, no current MTU attempt, or a deadline
            // still ahead rethrows; short-circuiting keeps a null record from being read.
            SessionRecord pendingMtu = mtuAttempt;
            if (error instanceof HttpException && ((HttpException) error).statusCode == 401
                    || !isCurrentMtuAttempt(pendingMtu)
                    || SystemClock.elapsedRealtime() < pendingMtu.sequence) {
                recordFailure(error);
                statusUnconfirmed = true;
                updateStatusMessage();
                throw error;
            }
            mtuAttempt = null;
            diagnostics.setFailureCode("START_DEADLINE");
            service.stopWithMessage("本次启动期限已结束；MTU 提交结果未确认。请手动重新加速");
            return;
        }
        if (!isCurrentSession(attempt, service, client, expected)) {
            return;
        }
        sessionJson = session;
        applySessionResponse();
        SessionStateTracker tracker = diagnostics;
        SessionRecord finalization = mtuAttempt;
        // Handles a pending MTU finalization against the budget just read; the budget and session
        // ids must still match the submitted payload.
        if (isCurrentMtuAttempt(finalization)) {
            JSONObject budget = sessionJson.optJSONObject("mtu_budget");
            if (budget != null) {
                JSONObject payload = finalization.payload;
                GameVpnService owner = finalization.service;
                if (finalization.productId.equals(sessionJson.optString("session_id"))
                        && payload.getString("budget_id").equals(budget.optString("budget_id"))) {
                    // A sealed budget ends the finalization; the sealed outer MTU values must
                    // equal the ones this attempt submitted, otherwise the tunnel is stopped.
                    if ("SEALED".equals(budget.optString("status"))) {
                        tracker.setSealed(true);
                        mtuAttempt = null;
                        if (payload.getInt("uplink_outer_ipv4") != budget.optInt("access_uplink_outer_ipv4")
                                || payload.getInt("downlink_outer_ipv4")
                                != budget.optInt("access_downlink_outer_ipv4")) {
                            tracker.setFailureCode("MTU_SEAL_MISMATCH");
                            owner.stopWithMessage("总控封存的 MTU 与本次结果不同；需要手动重新加速");
                        }
                    } else if (SystemClock.elapsedRealtime() >= finalization.sequence) {
                        mtuAttempt = null;
                        tracker.setFailureCode("START_DEADLINE");
                        owner.stopWithMessage("本次启动期限已结束；需要手动重新加速");
                    } else if (Boolean.TRUE.equals(continuationAllowed) && !"STOPPING".equals(sessionState)
                            && !"CLOSED".equals(sessionState)) {
                        if (!finalization.force) {
                            mtuAttempt = null;
                            tracker.setFailureCode("MTU_NOT_RETRYABLE");
                            owner.stopWithMessage("总控未封存本次 MTU 结果且明确不可重试；需要手动重新加速");
                        } else {
                            JSONObject probe = budget.optJSONObject("access_probe");
                            if (probe != null) {
                                if (!payload.getString("round_id").equals(probe.optString("round_id"))) {
                                    mtuAttempt = null;
                                    tracker.setFailureCode("MTU_ROUND_CHANGED");
                                    owner.stopWithMessage("本次 MTU 测量轮次已变化；需要手动重新加速");
                                } else {
                                    finalizeMtu(finalization);
                                }
                            }
                        }
                    }
                } else {
                    mtuAttempt = null;
                    tracker.setFailureCode("MTU_BUDGET_CHANGED");
                    owner.stopWithMessage("本次 MTU 预算已变化；需要手动重新加速");
                }
            }
        }
        advanceTunnelSetup();
    }

    /**
     * Loads account, device id, capabilities and catalog state and then, with a current tunnel,
     * the remote session. Profile parsing ends before the fields are assigned, so a missing
     * account or device_id leaves the previous values; a missing catalog object throws after
     * profile, capabilities and redeem state were already updated.
     */
    public final void refreshAccount() throws Exception {
        requireLogin();
        JSONObject home = apiClient.request("GET", "android/home", null, null);
        SubmissionRecord redeem = redeemState;
        JSONObject account = home.getJSONObject("account");
        String deviceId = home.getString("device_id");
        ArrayList<SessionInfo> balances = new ArrayList<>();
        JSONArray array = account.optJSONArray("balances");
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                JSONObject balance = array.getJSONObject(index);
                balances.add(new SessionInfo(balance.optString("group"), balance.optString("remaining_seconds"),
                        balance.optString("scheduled_until"), balance.optBoolean("active")));
            }
        }
        String userId = account.optString("user_id");
        String accountEmail = account.optString("email");
        String status = account.optString("status");
        String group = account.optString("group");
        String baseGroup = account.optString("base_group");
        String paidUntil = account.optString("paid_until");
        String groupUntil = account.optString("group_until");
        String graceUntil = account.optString("grace_until");
        List<SessionInfo> balanceList = List.copyOf(balances);
        // Null when the server sends no value or JSON null, so unknown is not shown as unverified.
        Boolean emailVerified = account.has("email_verified") && !account.isNull("email_verified")
                ? Boolean.valueOf(account.getBoolean("email_verified")) : null;
        UserProfile profile = new UserProfile(userId, deviceId, accountEmail, status, group, baseGroup,
                paidUntil, groupUntil, graceUntil, balanceList, emailVerified);
        SubmitState phase = redeem.state;
        // A succeeded redemption gets its confirmation text once the account has been read again.
        if (phase == SubmitState.SUCCEEDED) {
            redeem = new SubmissionRecord(phase, redeem.error, "兑换已确认，账号权益已刷新", true, redeem.deadline);
        }
        JSONObject capabilityObject = home.optJSONObject("capabilities");
        Capabilities capabilityInfo;
        // Without capabilities every version is 0 and every contract empty.
        if (capabilityObject == null) {
            capabilityInfo = new Capabilities(0, "", "", 0);
        } else {
            capabilityInfo = new Capabilities(capabilityObject.optInt("access_protection_version"),
                    capabilityObject.optString("mtu_contract"),
                    capabilityObject.optString("replication_carrier"),
                    capabilityObject.optInt("replication_control_version"));
        }
        accountRefreshedAt = System.currentTimeMillis();
        accountInfo = profile;
        capabilities = capabilityInfo;
        redeemState = redeem;
        catalogState = home.getJSONObject("catalog").getString("state");
        if (isTunnelActive()) {
            fetchSession();
        }
        logEvent("已读取账号与 Android 线路状态");
    }

    /**
     * Builds the system check from the current blocked and permission flags; with no attempt or
     * service it also re-reads the active network.
     */
    public final void refreshSystemCheck() {
        try {
            systemCheck = systemChecker.buildStatus(networkBlocked, vpnPermissionGranted);
            if (lastError == pendingError) {
                lastError = null;
            }
            pendingError = null;
            if (activeAttempt.get() == null && vpnService == null) {
                refreshNetwork();
            }
        } catch (RuntimeException error) {
            systemCheck = null;
            lastError = pendingError = classifyError(error);
        }
    }

    /**
     * Failures are recorded in diagnostics only while the service is still current, so errors of
     * an ended tunnel do not reach the new one.
     */
    public final void recordFailure(Exception error) {
        ConnectionSession attempt = activeAttempt.get();
        GameVpnService service = this.vpnService;
        if (service != null && VpnUtils.isCurrentSession(attempt, this.vpnService, service,
                service.stopRequested.get())) {
            diagnostics.recordFailure(runPhase, error);
        }
    }

    /**
     * With no attempt or service, drops the current measurement and the routes already tried, then
     * queues a new background task.
     */
    public final void resetMeasurements() {
        if (activeAttempt.get() == null && vpnService == null) {
            cancelMeasurement();
            preparationTriedRoutes = Collections.EMPTY_SET;
            scheduler.execute(new TunnelTask(this, 8));
        }
    }

    public final void prepareAttempt() {
        // A new attempt chooses its route itself, so the idle route measurement is stopped first.
        // While an attempt or service is current this does nothing.
        if (activeAttempt.get() == null && vpnService == null) {
            cancelMeasurement();
        }
    }

    /**
     * vpnRunning counts too, so a tunnel still shutting down blocks changes of applications or
     * routes.
     */
    public final void requireNoActiveSession() throws IOException {
        if (activeAttempt.get() != null || vpnService != null || vpnRunning) {
            throw new IOException("请先停止当前会话，再修改接管应用或线路");
        }
    }

    public final void requireLogin() throws IOException {
        if (!isLoggedIn()) {
            throw new IOException("请先登录");
        }
    }

    /**
     * Runs the full smart route selection on the caller's thread: country lookup, route discovery,
     * candidate narrowing, entry probes and the final pick, returning the chosen route. Route
     * fields are reset and published first. Failures are rethrown unchecked; the catch decides by
     * stage whether routeError is replaced, so discovery errors found during filtering keep the
     * server text.
     */
    public final LabelInfo chooseRoute(ConnectionSession session, Network network) {
        // A different network makes earlier endpoint samples worthless, so the cache starts empty.
        if (!Objects.equals(currentNetwork, network)) {
            currentNetwork = network;
            endpointTunnels = new LinkedHashMap<>();
        }
        if (session.isCancelled()) {
            throw new CancellationException();
        }
        countryCode = null;
        routeCandidates = Collections.EMPTY_LIST;
        unavailableRoutes = Collections.EMPTY_SET;
        selectingRoute = true;
        routeError = "";
        routeSummary = "";
        runPhase = ConnectionState.SELECTING_ROUTE;
        statusTitle = "正在智能匹配线路";
        publishState();
        // The search scope is tied to the session's attachment, and cancelMeasurement stops any
        // idle measurement and older search before this one is registered.
        CancelScope search = new CancelScope(session.attachment);
        cancelMeasurement();
        routeSearch.set(search);
        // 0: reading routes, 1: filtering the discovered routes, 2: probing entries
        int stage = 0;
        try {
            if (session.isCancelled()) {
                throw new CancellationException();
            }
            // The country from the lookup is only a request parameter; after discovery it is
            // replaced by the title, or "" when that is null.
            countryCode = VpnUtils.fetchCountryCode(network, search).token;
            RouteDiscovery discovery = RouteUtils.fetchRouteCandidates(copyApiClient(apiClient), selectedProductIds,
                    buildRouteOverrides(), true, countryCode, singleRouteId(), preferredRouteId,
                    endpointTunnels, search);
            stage = 1;
            routeCandidates = discovery.tags;
            unavailableRoutes = HashUtil.toImmutableSet(discovery.links);
            routeStatus = discovery.key;
            routeError = discovery.body;
            routingMode = discovery.footer;
            routeOptions = discovery.items;
            if ("GAME_NOT_MATCHED".equals(routeStatus)) {
                throw new IOException("所选应用未映射总控游戏，请手动选择线路");
            }
            countryCode = discovery.title != null ? discovery.title : "";
            if (routeCandidates.isEmpty()) {
                throw new IOException(discovery.body.isEmpty() ? "当前没有可用线路" : discovery.body);
            }
            // Candidates are narrowed by the filter over unavailableRoutes, but if that leaves
            // none the wider list is kept so there is still something to measure.
            List<ForecastQuery> candidates = routeCandidates.stream()
                    .filter(new MatchFilter(this, 0)).toList();
            List<ForecastQuery> available = candidates.stream()
                    .filter(new SessionFilter(unavailableRoutes, 3)).toList();
            if (!available.isEmpty()) {
                candidates = available;
            }
            List<ForecastQuery> probePool = candidates.stream().filter(new MatchFilter(this, 1)).toList();
            // Without a preferred route, nearest_single_hop narrows the probe pool with
            // ItemFilter(4) only when some candidate passes ItemFilter(3); other modes keep only
            // candidates whose KeyExtractor(0) value equals the smallest one, and an empty pool
            // gives 0.
            if (preferredRouteId.isEmpty() && ("nearest_single_hop".equals(routingMode)
                    && probePool.stream().anyMatch(new ItemFilter(3)))) {
                probePool = probePool.stream().filter(new ItemFilter(4)).toList();
            } else if (preferredRouteId.isEmpty() && !"nearest_single_hop".equals(routingMode)) {
                int fewestNodes = probePool.stream().mapToInt(new KeyExtractor(0)).min().orElse(0);
                probePool = probePool.stream().filter(new FieldMatcher(fewestNodes, 0)).toList();
            }
            stage = 2;
            if (session.isCancelled()) {
                throw new CancellationException();
            }
            // Probes run only for pool entries passing the session filter, then both the search
            // and the session are checked so a cancel during probing is not turned into a result.
            RouteUtils.probeEntries(probePool.stream().filter(new SessionFilter(session, 1)).toList(),
                    network, search);
            search.throwIfCancelled();
            if (session.isCancelled()) {
                throw new CancellationException();
            }
            // The pick runs over all candidates, not only the probed pool, using quality groups
            // from RouteUtils.
            ForecastQuery best = RouteUtils.selectRoute(candidates, routingMode,
                    !preferredRouteId.isEmpty(), RouteUtils.groupByKey(candidates));
            if (best == null) {
                routeStatus = "NO_MEASUREMENT";
                throw new IOException("候选线路暂无可用测量结果，请重试或手动选择线路");
            }
            routeSummary = best.describe();
            return best.origin;
        } catch (Exception error) {
            if (stage == 0) {
                if (!(error instanceof CancellationException)) {
                    routeError = "线路读取失败：" + errorMessage(error);
                }
            } else if (stage == 2) {
                if (!"NO_MEASUREMENT".equals(routeStatus) && !(error instanceof CancellationException)) {
                    routeError = "入口探测失败：" + errorMessage(error);
                }
            }
            // sneakyThrow rethrows checked exceptions unchanged without declaring them.
            throw sneakyThrow(error);
        } finally {
            selectingRoute = false;
            // Clears the slot only while it still holds this search and retries just while that
            // stays true; a newer search that replaced it is left in place.
            while (!routeSearch.compareAndSet(search, null) && routeSearch.get() == search) {
            }
            search.cancel();
        }
    }

    /**
     * Rebuilds the game and application selection from the catalog, only when no tunnel exists and
     * no catalog refresh runs. A change of the selected products resets the route state, since
     * routes were chosen for the old selection.
     */
    public final void refreshSelectedProducts() {
        if (productCatalog != null && activeAttempt.get() == null && vpnService == null && !vpnRunning
                && !catalogRefreshing) {
            SessionParams game = productCatalog.findProductView(gameProductId);
            SessionParams application = productCatalog.findProductView(applicationProductId);
            List<String> previous = selectedProductIds;
            gameProductIds = game != null && "game".equals(game.locale)
                    ? (List) game.allowedKinds.stream().filter(new ItemFilter(5)).map(new FieldExtractor(2))
                    .collect(Collectors.toUnmodifiableList()) : Collections.EMPTY_LIST;
            String selectedPackage = selectedApplicationPackage;
            // With no stored package, an application view with exactly one tag uses that tag.
            if (selectedPackage.isEmpty() && application != null && application.tags.size() == 1) {
                selectedPackage = (String) application.tags.get(0);
            }
            String chosen;
            if (application != null && "application".equals(application.locale)) {
                chosen = (String) application.allowedKinds.stream().filter(new RouteFilter(0, selectedPackage))
                        .map(new FieldExtractor(2)).findFirst().orElse("");
            } else {
                chosen = "";
            }
            selectedApplication = chosen;
            // A package already covered by the game list is not added again as a separate
            // application.
            if (gameProductIds.contains(chosen)) {
                selectedApplication = "";
            }
            rebuildSelectedProducts();
            if (!selectedProductIds.equals(previous)) {
                clearSessionState();
            }
        }
    }

    /**
     * Builds the route view of the snapshot: the active route first, with its server estimate
     * merged with measured stats, then every other visible candidate. The result is cached by a
     * key of all inputs, including the RouteUtils sequence, so repeated publishes with unchanged
     * state reuse it.
     */
    public final RouteStatus buildLineSnapshot() {
        LabelInfo active = this.vpnService == null ? null : activeRoute;
        boolean measuring = selectingRoute || this.activeMeasurement.get() != null;
        // A measurement is running but the country lookup has not finished yet.
        boolean awaitingLocation = countryCode == null && this.activeMeasurement.get() != null;
        RouteViewKey key = new RouteViewKey(routeCandidates, unavailableRoutes, preferredRouteId, routingMode,
                autoRoute, measuring, routeSummary, routeStatus, routeError, routeOptions, active, activeCandidate,
                awaitingLocation, routeEstimate, linkState.stats, RouteUtils.sequence.get());
        if (key.equals(routeViewKey)) {
            return cachedStatus;
        }
        List<ForecastQuery> visible = routeCandidates.stream().filter(new MatchFilter(this, 2)).toList();
        IdentityHashMap qualities = RouteUtils.groupByKey(visible);
        List<ForecastQuery> available = visible.stream().filter(new SessionFilter(unavailableRoutes, 3)).toList();
        // The best route is picked from available candidates, falling back to all visible ones
        // when none are available, as in chooseRoute.
        ForecastQuery best = RouteUtils.selectRoute(available.isEmpty() ? visible : available,
                routingMode, !preferredRouteId.isEmpty(), qualities);
        String bestKey;
        // While the country is still being looked up, no best route is named.
        if (best != null && !awaitingLocation) {
            bestKey = best.describe();
        } else {
            bestKey = "";
        }
        ArrayList<PlanRecord> views = new ArrayList<>();
        // In auto mode the selection follows the best route, otherwise the last summary from
        // chooseRoute; a running route overrides both.
        String selectedKey = autoRoute ? bestKey : routeSummary;
        if (active != null) {
            selectedKey = routeKey(active);
            ForecastQuery current = activeCandidate;
            SessionContext estimate = routeEstimate.ifMatches(sessionId, active.subtitle);
            NodeStats measured = linkState.stats;
            NodeStats merged = estimate.mergeWith(measured);
            views.add(new PlanRecord(selectedKey, active,
                    current == null ? "" : current.unit,
                    current == null ? "" : current.source,
                    current == null ? 0 : current.count,
                    merged.rttMs, merged.lossRate,
                    current != null ? current.label : "",
                    measured.observedAt, estimate.sampleOrEmpty().observedAtMillis, measured.error));
        }
        for (ForecastQuery candidate : visible) {
            // With an active route, the candidate equal to it is skipped so it does not appear
            // twice; with none, every visible candidate gets a row.
            if (active == null || !candidate.describe().equals(selectedKey)) {
                NodeStats measured = (NodeStats) qualities.get(candidate.window);
                NodeStats merged = candidate.blend(measured);
                views.add(new PlanRecord(candidate.describe(), candidate.origin, candidate.unit,
                        candidate.source, candidate.count, merged.rttMs, merged.lossRate, candidate.label,
                        measured.observedAt, candidate.range.observedAtMillis, merged.error));
            }
        }
        routeViewKey = key;
        return cachedStatus = new RouteStatus(autoRoute, key.active, selectedKey, routeStatus, routeError,
                List.copyOf(views), preferredRouteId, bestKey, routeOptions);
    }

    /**
     * Returns the target region only when the game's rule names exactly one distinct non-empty
     * region, e.g. "a", "a" and "" give "a" while "a" and "b" give "". Needs productCatalog
     * whenever gameProductIds is non-empty.
     */
    public final String singleRouteId() {
        if (gameProductIds.isEmpty()) {
            return "";
        }
        ArticleDetails rule = productCatalog.findEntry(gameProductId);
        if (rule == null) {
            return "";
        }
        Set<String> routes = new LinkedHashSet<>();
        for (Region entry : rule.comments) {
            if (!entry.targetRegionId().isEmpty()) {
                routes.add(entry.targetRegionId());
            }
        }
        if (routes.size() == 1) {
            return routes.iterator().next();
        }
        return "";
    }

    /**
     * Writes the record read back by the constructor: firstSeen as started, lastSeen as duration,
     * bytes as rx, retries as tx and limit as handshake. Needs lastRun to be non-null, and a
     * failed synchronous commit is thrown.
     */
    public final void saveLastRun() throws IOException, JSONException {
        RouteRecord run = this.lastRun;
        JSONObject record = new JSONObject().put("owner", lastRunOwner).put("started", run.firstSeen())
                .put("duration", run.lastSeen()).put("route", run.label())
                .put("packages", new JSONArray(run.items())).put("rx", run.bytes()).put("tx", run.retries())
                .put("handshake", run.limit()).put("reason", run.note());
        if (!preferences.edit().putString("last_run", record.toString()).commit()) {
            throw new IOException("本地停止摘要写入失败");
        }
    }

    /**
     * Writes a copy and replaces profiles only after the commit succeeds, so on failure memory
     * still matches storage.
     */
    public final void saveProfiles() throws IOException, JSONException {
        JSONObject updated = new JSONObject(profiles.toString());
        updated.put(profileKey, new JSONObject(currentProfile.toString()));
        if (!preferences.edit().putString("email_profiles", updated.toString()).commit()) {
            throw new IOException("本地操作记录写入失败");
        }
        profiles = updated;
    }

    /**
     * apply() writes in the background and reports no failure, unlike the commit calls used for
     * profiles.
     */
    public final void saveSelection() {
        rebuildSelectedProducts();
        preferences.edit().putString("game_product_id", gameProductId)
                .putString("application_product_id", applicationProductId)
                .putString("selected_application_package", selectedApplicationPackage).apply();
    }

    /**
     * Cancels the attempt, clears the pending tunnel request and clears activeAttempt only if it
     * still holds this attempt, then lets the scheduler publish the message. A non-null error is
     * recorded under the permission phase.
     */
    public final void failAttempt(ConnectionSession attempt, String message, Exception error) {
        if (error != null) {
            diagnostics.recordFailure(ConnectionState.VPN_PERMISSION, error);
        }
        attempt.cancel();
        pendingTunnelRequest = null;
        while (!activeAttempt.compareAndSet(attempt, null) && activeAttempt.get() == attempt) {
        }
        scheduler.execute(new StateUpdateTask(this, message, error, 1));
    }

    /**
     * Chooses the poll interval: 250 ms while a live attempt waits for its first healthy
     * handshake, 5000 ms otherwise, and 0 (no poll) when there is neither a current tunnel nor
     * network watching. The future is replaced only when none exists or the interval changes.
     */
    public final void scheduleRefresh() {
        boolean polling = isLoggedIn() && !terminating && isTunnelActive();
        boolean watching = isLoggedIn() && networkWatching && activeAttempt.get() == null && vpnService == null;
        ConnectionSession attempt = activeAttempt.get();
        long interval;
        if (polling && attempt != null && !attempt.isCancelled() && !handshakeNotified) {
            interval = 250L;
        } else {
            interval = 5000L;
        }
        if (!polling && !watching) {
            interval = 0L;
        }
        Future previous = pollFuture;
        if (previous == null || interval != pollIntervalMs) {
            if (previous != null) {
                previous.cancel(false);
                pollFuture = null;
            }
            pollIntervalMs = interval;
            if (interval != 0L) {
                pollFuture = scheduler.schedule(new TunnelTask(this, 7), interval, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Moves a current attempt one step towards a running tunnel, based on the last session JSON.
     * It needs a live service, a live attempt and setupClient, and each missing condition leaves
     * runPhase and statusTitle saying what is awaited. Steps run in order: session DNS, MTU
     * budget, entry probe while the budget is unsealed, then node application and TUN.
     */
    public final void advanceTunnelSetup() throws KeyFormatException, ConfigParseException, IOException,
            JSONException {
        ConnectionState waiting = ConnectionState.WAITING_NODE;
        GameVpnService service = this.vpnService;
        ConnectionSession attempt = activeAttempt.get();
        if (service == null || service.stopRequested.get() || attempt == null || attempt.isCancelled()
                || setupClient == null || tunRequested) {
            return;
        }
        JSONObject session = sessionJson;
        if (session == null) {
            return;
        }
        // No TUN is built without the session's own DNS servers; the session is kept and polling
        // continues.
        if (!VpnUtils.hasVpnDnsServers(session)) {
            runPhase = waiting;
            statusTitle = "会话 DNS 暂不可用";
            statusMessage = "总控暂未提供本次会话 VPN DNS；尚未建立 TUN，保留同一会话等待原轮询，可停止该会话。不使用本地 DNS 回退。";
            return;
        }
        JSONObject budget = sessionJson.optJSONObject("mtu_budget");
        if (budget == null) {
            runPhase = waiting;
            statusTitle = "等待本次会话 MTU 预算";
            return;
        }
        if (!"SEALED".equals(budget.optString("status"))) {
            // ENTRY_READY starts the entry probe once, configured with the probe's carrier inner
            // IPv4 MTU.
            if (!entryProbeStarted && "ENTRY_READY".equals(budget.optString("status"))) {
                JSONObject current = sessionJson;
                TunnelConfig config = VpnUtils.buildTunnelConfig(current, setupClient, attempt.entries,
                        current.getJSONObject("mtu_budget").getJSONObject("access_probe")
                                .getInt("carrier_inner_ipv4"));
                entryProbeStarted = true;
                runPhase = ConnectionState.PREPARING_TRANSPORT;
                statusTitle = "正在连接入口并测量 MTU";
                JSONObject snapshot = sessionJson;
                if (!service.stopRequested.get()) {
                    service.executeIfActive(new VpnServiceTask(service, config, snapshot, 1));
                }
            } else if (!entryProbeStarted) {
                runPhase = waiting;
                statusTitle = "等待入口应用会话";
            } else if (mtuFinalizing) {
                runPhase = ConnectionState.FINALIZING_MTU;
                statusTitle = "MTU 结果待总控确认";
            }
            return;
        }
        JSONObject application = sessionJson.optJSONObject("node_application");
        if (application != null && "APPLIED".equals(application.optString("status"))) {
            JSONObject current = sessionJson;
            TunnelConfiguration client = setupClient;
            List packages = attempt.entries;
            JSONObject sealed = current.getJSONObject("mtu_budget");
            // The TUN uses the smaller sealed inner MTU, e.g. uplink 1380 and downlink 1420 give
            // 1380.
            TunnelConfig config = VpnUtils.buildTunnelConfig(current, client, packages,
                    Math.min(sealed.getInt("uplink_inner_ipv4"), sealed.getInt("downlink_inner_ipv4")));
            tunRequested = true;
            runPhase = ConnectionState.STARTING_TUN;
            statusTitle = "正在建立本地隧道";
            JSONObject snapshot = sessionJson;
            String endpoint = snapshot.getJSONObject("tunnel").getString("endpoint");
            // Keeps everything before the last colon, so a host that itself contains colons keeps
            // them and only the port is dropped.
            String host = endpoint.substring(0, endpoint.lastIndexOf(':'));
            SampleWindow endpointState = (SampleWindow) endpointTunnels.computeIfAbsent(host,
                    new FieldExtractor(5));
            if (!service.stopRequested.get() && !service.tunnelStarted) {
                service.executeIfActive(new TaskRunnable(service, config, snapshot, endpointState, 0));
            }
            // Cleared after the request so later polls do not build the tunnel again.
            setupClient = null;
            logEvent("请求建立本地 TUN；等待总控线路状态和入口握手");
            return;
        }
        runPhase = waiting;
        statusTitle = "等待线路节点应用会话";
    }

    /**
     * Maps each selected product id to its packages: the game product to its package list, the
     * application product to its single package.
     */
    public final LinkedHashMap<String, Collection<String>> buildRouteOverrides() {
        LinkedHashMap<String, Collection<String>> overrides = new LinkedHashMap<>();
        if (!gameProductIds.isEmpty()) {
            overrides.put(gameProductId, gameProductIds);
        }
        if (!selectedApplication.isEmpty()) {
            overrides.put(applicationProductId, List.of(selectedApplication));
        }
        return overrides;
    }

    /**
     * Applies a freshly read session JSON to the controller fields. A response for another session
     * id is refused. While the session is neither terminated nor stopping or closed, it reads
     * availability, a validated line estimate, the MTU budget, node status and the continuation
     * permission; otherwise it denies continuation and stops the service.
     */
    public final void applySessionResponse() throws IOException, JSONException {
        if (!sessionId.equals(sessionJson.optString("session_id"))) {
            throw new IOException("总控返回的会话不属于当前本地隧道");
        }
        sessionState = sessionJson.getString("state");
        endReason = sessionJson.optString("end_reason");
        sessionUpdatedAt = System.currentTimeMillis();
        sessionUpdatedElapsed = SystemClock.elapsedRealtime();
        statusUnconfirmed = false;
        if (!sessionJson.optBoolean("termination_confirmed") && !"STOPPING".equals(sessionState)
                && !"CLOSED".equals(sessionState)) {
            JSONObject availabilityObject = sessionJson.optJSONObject("route_availability");
            if (availabilityObject == null) {
                routeAvailability = new ContactInfo("UNKNOWN", "", "");
            } else {
                routeAvailability = new ContactInfo(availabilityObject.optString("status", "UNKNOWN"),
                        availabilityObject.optString("reason"), availabilityObject.optString("checked_at"));
            }
            JSONObject response = sessionJson;
            JSONObject metrics = response.optJSONObject("line_metrics");
            SessionContext observed;
            if (metrics != null && "ACTIVE".equals(response.optString("state"))) {
                try {
                    String observedSession = response.getString("session_id");
                    String observedRoute = response.getString("route_id");
                    // The estimate is used only with the expected version and when its session and
                    // route equal those of the response; RTT must be finite and not negative and
                    // loss finite within 0 to 1, otherwise the sample is left null.
                    if ("icmp-route-v1".equals(metrics.getString("version"))
                            && observedSession.equals(metrics.getString("session_id"))
                            && observedRoute.equals(metrics.getString("route_id"))) {
                        JSONObject estimate = metrics.optJSONObject("estimate");
                        LocationFix sample = null;
                        if (estimate != null) {
                            Double observedRtt = VpnUtils.optionalDouble("rtt_ms", estimate);
                            Double observedLoss = VpnUtils.optionalDouble("loss_rate", estimate);
                            if ((observedRtt == null || Double.isFinite(observedRtt) && !(observedRtt < 0.0))
                                    && (observedLoss == null || Double.isFinite(observedLoss)
                                    && !(observedLoss < 0.0) && !(observedLoss > 1.0))) {
                                sample = new LocationFix(observedRtt, observedLoss,
                                        VpnUtils.parseObservedAtMillis(estimate));
                            }
                        }
                        observed = new SessionContext(observedSession, observedRoute, true, sample, "");
                    } else {
                        observed = SessionContext.empty();
                    }
                } catch (JSONException invalid) {
                    // An unreadable estimate is kept as a context with a label and no sample.
                    observed = new SessionContext(response.optString("session_id"),
                            response.optString("route_id"), false, null, "线路估算读取失败");
                }
            } else {
                observed = SessionContext.empty();
            }
            SessionContext sameRoute = routeEstimate.ifMatches(observed.userId, observed.deviceId);
            // A non-empty label only comes from the read failure above.
            if (!observed.label.isEmpty()) {
                // Keep the last valid sample of the same route when the new estimate is unreadable.
                observed = new SessionContext(observed.userId, observed.deviceId, observed.enabled,
                        sameRoute.sample, observed.label);
            }
            routeEstimate = observed;
            JSONObject budget = sessionJson.optJSONObject("mtu_budget");
            ConnectionInfo budgetInfo;
            if (budget == null) {
                budgetInfo = ConnectionInfo.unknown();
            } else {
                // A budget with unreadable values becomes unknown instead of failing the whole
                // response.
                try {
                    budgetInfo = new ConnectionInfo(budget.optString("status", "UNKNOWN"),
                            VpnUtils.optionalInt("uplink_inner_ipv4", budget),
                            VpnUtils.optionalInt("downlink_inner_ipv4", budget),
                            VpnUtils.optionalInt("access_uplink_outer_ipv4", budget),
                            VpnUtils.optionalInt("access_downlink_outer_ipv4", budget));
                } catch (Exception error) {
                    budgetInfo = ConnectionInfo.unknown();
                }
            }
            mtuBudget = budgetInfo;
            JSONObject nodeApplication = sessionJson.optJSONObject("node_application");
            nodeApplicationStatus = nodeApplication != null
                    ? nodeApplication.optString("status", "UNOBSERVED") : "UNOBSERVED";
            // A missing authority object throws to the caller, after the availability, estimate
            // and budget fields were already updated.
            continuationAllowed = sessionJson.getJSONObject("authority").getBoolean("continuation_allowed");
            GameVpnService service = this.vpnService;
            if (!continuationAllowed) {
                if (service != null) {
                    service.stopWithMessage(endReason.isEmpty()
                            ? "总控已明确停止该会话继续使用" : "总控已停止：" + endReason);
                }
            } else if (vpnRunning && service != null && VpnUtils.isCurrentSession(activeAttempt.get(),
                    this.vpnService, service, service.stopRequested.get())) {
                JSONObject current = sessionJson;
                if (!service.stopRequested.get()) {
                    service.executeIfActive(new DispatchTask(service, current, 0));
                }
            }
            if (continuationAllowed && !VpnUtils.hasVpnDnsServers(sessionJson) && !vpnRunning) {
                statusTitle = "会话 DNS 暂不可用";
                statusMessage = "总控暂未提供本次会话 VPN DNS；未建立新的 TUN，原远端会话仍存在，可停止该会话。不使用本地 DNS 回退。";
            }
            updateStatusMessage();
            return;
        }
        continuationAllowed = Boolean.FALSE;
        GameVpnService service = this.vpnService;
        if (service != null) {
            service.stopWithMessage(endReason.isEmpty() ? "总控已明确停止该会话" : "总控已停止：" + endReason);
        }
    }

    /**
     * Describes up to two products, game then application, each with its kind, rule revision and
     * packages; kind and revision are empty when the catalog has no rule.
     */
    public final JSONArray buildProductsJson() throws JSONException {
        JSONArray products = new JSONArray();
        ArrayList<String> selectedProducts = new ArrayList<>();
        if (!gameProductIds.isEmpty()) {
            selectedProducts.add(gameProductId);
        }
        if (!selectedApplication.isEmpty()) {
            selectedProducts.add(applicationProductId);
        }
        for (String product : List.copyOf(selectedProducts)) {
            ArticleDetails rule = productCatalog.findEntry(product);
            List<String> packages;
            if (product.equals(gameProductId)) {
                packages = gameProductIds;
            } else {
                packages = List.of(selectedApplication);
            }
            products.put(new JSONObject()
                    .put("product_id", product)
                    .put("kind", rule == null ? "" : rule.category)
                    .put("rule_revision", rule != null ? rule.publishedAt : "")
                    .put("packages", new JSONArray(packages)));
        }
        return products;
    }

    /**
     * Tracks which activities are visible. When the last one hides, the automatic launch and tried
     * routes are dropped, an idle measurement is stopped and two background tasks are queued.
     */
    public final void setActivityVisible(MainActivity activity, boolean visible) {
        if (visible) {
            attachedActivities.add(activity);
        } else {
            attachedActivities.remove(activity);
        }
        uiVisible = !attachedActivities.isEmpty();
        if (!uiVisible) {
            pendingLaunch.set(null);
            preparationTriedRoutes = Collections.EMPTY_SET;
            if (activeAttempt.get() == null) {
                cancelMeasurement();
            }
            scheduler.execute(new TunnelTask(this, 4));
            scheduler.execute(new TunnelTask(this, 2));
        }
    }

    public final void cancelRouteSelection() {
        routeSequence.incrementAndGet();
        CancelScope old = routeSearch.getAndSet(null);
        if (old != null) {
            old.cancel();
        }
    }

    /**
     * Stops the current attempt and service with a message, only if they are still the current
     * pair. A service is stopped directly; without one, an attempt in state 1 or 3 goes to a start
     * task and any other attempt fails with a message that no remote session was created.
     */
    public final void handleVpnStopped(String message, ConnectionSession attempt, GameVpnService service) {
        if (activeAttempt.get() == attempt && vpnService == service) {
            cancelMeasurement();
            if (attempt != null) {
                attempt.cancel();
            }
            if (service != null) {
                scheduler.execute(new VpnServiceTask(this, service, attempt, 2));
                service.stopWithMessage(message);
                return;
            }
            if (attempt != null) {
                int state = attempt.state.get();
                if (state == 1 || state == 3) {
                    scheduler.execute(new VpnStartTask(this, attempt, 1));
                    return;
                }
            }
            if (attempt != null) {
                failAttempt(attempt, "已取消；未创建远端会话", null);
            }
        }
    }

    public final void cancelMeasurement() {
        CancelScope old = activeMeasurement.getAndSet(null);
        if (old != null) {
            old.cancel();
        }
        cancelRouteSelection();
    }

    /**
     * A null sign-in deletes both the credential file and its temporary file. On an IO failure the
     * credential state is rebuilt from what the store can still load, the failure is reported, and
     * false is returned.
     */
    public final boolean saveCredentials(SavedSignIn saved) {
        EmailSignInStore store = credentialStore;
        try {
            if (saved == null) {
                Files.deleteIfExists(store.file.toPath());
                Files.deleteIfExists(store.tempFile.toPath());
            } else {
                store.saveCredentials(saved);
            }
            credentialState = buildCredentialState(saved);
            return true;
        } catch (IOException error) {
            credentialState = buildCredentialState(store.loadCredentials());
            reportFailure("保存的登录未更新", error);
            return false;
        }
    }

    /**
     * Resets all route selection state to its defaults and cancels any measurement;
     * unavailableRoutes and preparationTriedRoutes end up as the same empty set.
     */
    public final void clearSessionState() {
        cancelMeasurement();
        routeCandidates = Collections.EMPTY_LIST;
        unavailableRoutes = Collections.EMPTY_SET;
        endpointTunnels = new LinkedHashMap<>();
        routeToken = new Object();
        routeSelectionKey = "";
        preparationTriedRoutes = unavailableRoutes;
        routeSummary = "";
        autoRoute = true;
        selectingRoute = false;
        routeError = "";
        routeStatus = "NOT_READ";
        preferredRouteId = "";
        routingMode = "";
        routeOptions = Collections.EMPTY_LIST;
    }

    /**
     * A key already in flight makes the call a no-op, so repeated taps do not queue the same
     * request twice.
     */
    public final void enqueueRequest(String key, ThrowingRunnable work, Consumer consumer) {
        if (!inFlightKeys.add(key)) {
            return;
        }
        TaskRunnable task = new TaskRunnable(this, work, key, consumer, 1);
        scheduler.execute(task);
    }

    /**
     * Game packages keep their order and the application package is appended; the set drops
     * duplicates.
     */
    public final void rebuildSelectedProducts() {
        LinkedHashSet<String> products = new LinkedHashSet<>(gameProductIds);
        if (!selectedApplication.isEmpty()) {
            products.add(selectedApplication);
        }
        selectedProductIds = List.copyOf(products);
    }

    /**
     * Submits the measured MTU of a current attempt and applies the response. Currency is checked
     * again after the network call because the attempt may have ended meanwhile. A sealed budget
     * clears mtuAttempt; on failure, a NOT_APPLIED detail without retryable true stops the
     * service, and retryable false replaces the record with force false, which fetchSession later
     * treats as not retryable.
     */
    public final void finalizeMtu(SessionRecord finalization) {
        if (isCurrentMtuAttempt(finalization)) {
            try {
                SessionStateTracker tracker = diagnostics;
                synchronized (tracker) {
                    if (tracker.active) {
                        tracker.sealStatus = "SUBMITTED";
                    }
                }
                JSONObject response = apiClient.post("android/sessions/" + Uri.encode(finalization.productId)
                        + "/mtu-finalize", finalization.payload);
                if (isCurrentMtuAttempt(finalization)) {
                    sessionJson = response;
                    applySessionResponse();
                    advanceTunnelSetup();
                    diagnostics.setSealed("SEALED".equals(
                            sessionJson.getJSONObject("mtu_budget").optString("status")));
                    if ("SEALED".equals(sessionJson.getJSONObject("mtu_budget").optString("status"))) {
                        mtuAttempt = null;
                        return;
                    }
                }
            } catch (Exception error) {
                if (isCurrentMtuAttempt(finalization)) {
                    diagnostics.recordFailure(runPhase, error);
                    SessionStateTracker tracker = diagnostics;
                    synchronized (tracker) {
                        if (tracker.active) {
                            tracker.sealStatus = SessionStateTracker.classifyError(error);
                        }
                    }
                    statusUnconfirmed = true;
                    reportFailure("MTU 确认未完成", error);
                    boolean http = error instanceof HttpException;
                    if (http) {
                        HttpException httpError = (HttpException) error;
                        if ("NOT_APPLIED".equals(httpError.detail) && !Boolean.TRUE.equals(httpError.retryable)) {
                            mtuAttempt = null;
                            finalization.service.stopWithMessage("总控未接受本次 MTU 结果；需要手动重新加速");
                            return;
                        }
                    }
                    if (http) {
                        HttpException httpError = (HttpException) error;
                        if (Boolean.FALSE.equals(httpError.retryable)) {
                            mtuAttempt = new SessionRecord(finalization.profile, finalization.service,
                                    finalization.productId, finalization.payload, finalization.sequence, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a stats sample only from the current service while running. A sample that cannot be
     * parsed clears the current rates and stores an error link state, so the UI shows no stale
     * speed.
     */
    public final void onTunnelStats(GameVpnService service, ConnectParams sample) {
        if (VpnUtils.isCurrentSession(activeAttempt.get(), vpnService, service, service.stopRequested.get())
                && vpnRunning) {
            try {
                AppState parsed = VpnUtils.parseStatus(sample.config(), sample.assignedSnapshot(), sample.disconnectGuard());
                trafficStats.recordSample(sample.config().getLong("rx_bytes"), sample.config().getLong("tx_bytes"),
                        sample.config().getLong("handshake_epoch_ms"), sample.connectNonce(), sample.disconnectGuard(),
                        sample.enabled(), sample.secure());
                linkState = parsed;
            } catch (Exception error) {
                RateSampler stats = trafficStats;
                stats.note = errorMessage(error);
                stats.rateA = null;
                stats.rateB = null;
                stats.countA = 0L;
                linkState = new AppState(null, sample.assignedSnapshot(), SubscriptionStatus.unknown(),
                        new IntTriple(null, null, null), sample.disconnectGuard(), errorMessage(error));
            }
            updateStatusMessage();
            publishState();
        }
    }

    /**
     * Derives the phase and status texts of a running tunnel. It is healthy only with a confirmed
     * status, session DNS, a handshake, route availability AVAILABLE, continuation allowed and an
     * active link. The first reason found is shown in the order unconfirmed, DNS, handshake, route
     * availability.
     */
    public final void updateStatusMessage() {
        if (vpnRunning && runPhase != ConnectionState.STOPPING) {
            SubscriptionStatus timing = linkState.status;
            Long timeline;
            if (timing.expiry != null && timing.startTime != null) {
                timeline = timing.startTime + timing.expiry;
            } else {
                timeline = null;
            }
            TrafficSample sample = trafficStats.snapshot(SystemClock.elapsedRealtime(), true, timeline);
            boolean dnsPresent = VpnUtils.hasVpnDnsServers(sessionJson);
            boolean healthy = !statusUnconfirmed && dnsPresent && sample.handshakeMillis != null
                    && "AVAILABLE".equals(routeAvailability.code)
                    && Boolean.TRUE.equals(continuationAllowed)
                    && Boolean.TRUE.equals(linkState.active);
            runPhase = healthy ? ConnectionState.RUNNING : ConnectionState.CONNECTING;
            if (!healthy) {
                pendingLaunch.set(null);
                String availability;
                if (statusUnconfirmed) {
                    availability = "总控状态待确认";
                } else if (!dnsPresent) {
                    availability = "会话 DNS 暂不可用";
                } else if (sample.handshakeMillis == null) {
                    availability = "正在连接入口";
                } else {
                    switch (routeAvailability.code) {
                        case "UNKNOWN":
                            availability = "总控线路状态未知";
                            break;
                        case "RECOVERING":
                            availability = "线路恢复中";
                            break;
                        case "UNAVAILABLE":
                            availability = "总控线路当前不可用";
                            break;
                        case "PREPARING":
                            availability = "线路准备中";
                            break;
                        default:
                            availability = "正在确认本地连接状态";
                            break;
                    }
                }
                statusTitle = availability;
                statusMessage = "本地 VPN 仍接管所选应用；"
                        + (statusUnconfirmed ? "总控读取失败，上次线路状态 " : "总控线路状态 ")
                        + routeAvailability.code
                        + (routeAvailability.label.isEmpty() ? "" : "（" + routeAvailability.label + "）")
                        + "。保留同一会话，不自动重连。";
                if (!statusUnconfirmed && !dnsPresent) {
                    statusMessage = "总控暂未提供当前会话 DNS；已建立 TUN 保留原配置，当前 DNS 可用性未确认。可停止原会话；不切换解析器或使用本地 DNS 回退。";
                }
            } else {
                statusTitle = "加速中";
                statusMessage = "入口已握手，总控线路可用。整线指标由入口与骨干独立测量估算。";
                // The first healthy state logs once and may set an automatic launch when exactly
                // one game package is selected and the UI is visible.
                if (!handshakeNotified) {
                    handshakeNotified = true;
                    if (autoLaunchSingle && uiVisible && gameProductIds.size() == 1) {
                        pendingLaunch.set(new SessionIdRecord(attemptCounter.incrementAndGet(),
                                gameProductIds.get(0)));
                    }
                    logEvent("入口已握手；总控原会话线路可用");
                }
            }
        }
    }

    /**
     * Does nothing while the active network is unchanged. A new network clears the country,
     * availability and endpoint samples and cancels measurement, then rebuilds every candidate
     * with a fresh sample window from the new map; candidates with the same label share one
     * window.
     */
    public final void refreshNetwork() {
        Network active = app.getSystemService(ConnectivityManager.class).getActiveNetwork();
        if (Objects.equals(currentNetwork, active)) {
            return;
        }
        currentNetwork = active;
        countryCode = null;
        unavailableRoutes = Collections.EMPTY_SET;
        cancelMeasurement();
        endpointTunnels = new LinkedHashMap<>();
        routeToken = new Object();
        routeCandidates = routeCandidates.stream().map(c -> new ForecastQuery(c.origin, c.label, c.unit,
                c.source, c.note, c.count, c.ratio, c.limit, c.range, c.summary,
                (SampleWindow) endpointTunnels.computeIfAbsent(c.label, new FieldExtractor(5))))
                .collect(Collectors.toList());
        preparationTriedRoutes = unavailableRoutes;
        selectingRoute = false;
    }

    /**
     * Hands a snapshot to every listener unless a newer one was already delivered; each listener
     * is treated as a MainActivity.
     */
    public final void notifyListeners(StatusSnapshot state, long version) {
        if (version > notifiedVersion) {
            notifiedVersion = version;
            for (StateListener listener : listeners) {
                MainActivity activity = (MainActivity) listener;
                activity.lastState = state;
                activity.refreshUi();
                SheetHost sheet = (SheetHost) activity.overlay.current;
                if (sheet != null) {
                    sheet.onAttach(state);
                }
                activity.clearPendingStart(state);
            }
        }
    }

    /**
     * A corrupted store wins over any sign-in, and the persistent flag is set only when a password
     * is present.
     */
    public final FlagState buildCredentialState(SavedSignIn saved) {
        if (credentialStore.corrupted) {
            return new FlagState("", false, false, true);
        }
        if (saved == null) {
            return new FlagState("", false, false, false);
        }
        String password = saved.token();
        return new FlagState(saved.account(), password != null, password != null && saved.persistent(), false);
    }

    /**
     * Resets only the remote session view; route selection state is reset separately by
     * clearSessionState.
     */
    public final void clearSessionFields() {
        sessionId = "";
        sessionJson = null;
        sessionState = "NOT_TRACKED";
        continuationAllowed = null;
        sessionUpdatedAt = 0L;
        statusUnconfirmed = false;
        routeEstimate = SessionContext.empty();
        mtuBudget = ConnectionInfo.unknown();
        routeAvailability = new ContactInfo("UNKNOWN", "", "");
        nodeApplicationStatus = "UNOBSERVED";
        endReason = "";
    }

    /**
     * Each line gets the local time to whole seconds; the oldest line is removed once the log
     * reaches 61 lines, keeping 60.
     */
    public final void logEvent(String message) {
        String event = LocalTime.now().withNano(0) + "  " + message;
        ArrayList<String> lines = logLines;
        lines.add(event);
        if (lines.size() > 60) {
            lines.remove(0);
        }
    }

    /**
     * Shows the failure as status and log entry; a 401 also ends the login.
     */
    public final void reportFailure(String context, Exception error) {
        lastError = classifyError(error);
        if (error instanceof HttpException && ((HttpException) error).statusCode == 401) {
            handleSessionExpired();
        }
        statusTitle = context;
        statusMessage = lastError.message();
        logEvent(context + "：" + statusMessage);
    }

    /**
     * Continues the attempt with this id after the permission dialog, only if it is current and
     * not cancelled. VpnService.prepare returns null when permission is already held. The state
     * change from 0 to 1 lets only one call start the service, and a network that is itself a VPN
     * is refused. Failures end the attempt through failAttempt.
     */
    public final void requestVpnStart(long attemptId, boolean granted) {
        ConnectionSession attempt = activeAttempt.get();
        if (attempt != null && attempt.id == attemptId && !attempt.isCancelled()) {
            try {
                vpnPermissionGranted = granted && VpnService.prepare(app) == null;
                if (!vpnPermissionGranted) {
                    failAttempt(attempt, "VPN 授权未取得；未创建远端会话", null);
                    return;
                }
                if (attempt.state.compareAndSet(0, 1)) {
                    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
                    Network selected = connectivity.getActiveNetwork();
                    NetworkCapabilities networkCapabilities = connectivity.getNetworkCapabilities(selected);
                    if (networkCapabilities != null
                            && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        throw new IOException("当前应用仍受另一个 VPN 接管；请在系统 VPN 设置处理后重新开始");
                    }
                    SessionStateTracker tracker = diagnostics;
                    String transport = VpnStatusSheet.transportName(networkCapabilities);
                    synchronized (tracker) {
                        if (tracker.active) {
                            tracker.lastStatus = transport;
                        }
                    }
                    // The attempt and network are stored before the service is started, and the
                    // service intent carries the attempt id.
                    pendingTunnelRequest = new NetworkBinding(attempt, selected);
                    scheduler.execute(new TunnelTask(this, 9));
                    app.startForegroundService(new Intent(app, GameVpnService.class)
                            .setAction("com.lanroren.android.CONNECT").putExtra("attempt_id", attempt.id));
                }
            } catch (RuntimeException | IOException error) {
                failAttempt(attempt, "VPN 服务未启动", error);
            }
        }
    }

    /**
     * A tunnel counts as active only with a session id and a current, not stopping service.
     */
    public final boolean isTunnelActive() {
        GameVpnService service = this.vpnService;
        return !sessionId.isEmpty() && service != null
                && VpnUtils.isCurrentSession(activeAttempt.get(), this.vpnService, service, service.stopRequested.get());
    }

    /**
     * Clearing the token makes isLoggedIn false, which disables polling and starting.
     */
    public final void handleSessionExpired() {
        catalogRefreshing = false;
        clearSessionState();
        countryCode = null;
        if (apiClient != null) {
            apiClient.token = "";
        }
        if (vpnService != null) {
            vpnService.stopWithMessage("总控已拒绝当前登录身份；本地 VPN 停止");
        }
    }

    /**
     * Only one refresh runs at a time; the client, catalog and selection are captured so the
     * worker uses the values of this moment.
     */
    public final void refreshCatalog(boolean boot) {
        if (!catalogRefreshing && productCatalog != null) {
            catalogRefreshing = true;
            refreshReason = "";
            publishState();
            ApiClient client = apiClient;
            CatalogCache catalog = productCatalog;
            List<String> selection = selectedProductIds;
            workerExecutor.execute(new RefreshTask(this, catalog, client, selection, boot));
        }
    }

    public final void refreshStatusAsync(ThrowingRunnable work) {
        DispatchTask task = new DispatchTask(this, work, 5);
        scheduler.execute(task);
    }

    /**
     * Filters and coalesces native tunnel reports under telemetryLock. Reports of another or
     * stopping service are dropped. The monitor keeps last rx in deadline, last tx in lastSeen,
     * handshake flag in stopped, plus health and replication detail. A falling counter, e.g. rx
     * 5000 then 4000, marks a reset.
     */
    public final void onTunnelReport(GameVpnService service, JSONObject report, NodeStats quality) {
        long now = SystemClock.elapsedRealtime();
        long wallNow = System.currentTimeMillis();
        synchronized (this.telemetryLock) {
            TunnelState monitor = this.tunnelMonitor;
            if (monitor == null || monitor.service != service || vpnService != service
                    || service.stopRequested.get()) {
                return;
            }
            boolean rxReset = false;
            boolean txReset = false;
            // Unreadable or changed reports are published at once; unchanged healthy ones are coalesced.
            boolean urgent = true;
            try {
                long rx = report.getLong("rx_bytes");
                long tx = report.getLong("tx_bytes");
                boolean handshaken = report.getLong("handshake_epoch_ms") > 0L;
                boolean healthy = report.getBoolean("backend_healthy");
                String replication = report.optString("replication_state", "UNKNOWN");
                rxReset = monitor.deadline != null && rx < monitor.deadline;
                txReset = monitor.lastSeen != null && tx < monitor.lastSeen;
                boolean changed = rxReset || txReset
                        || monitor.stopped == null
                        || monitor.stopped.booleanValue() != handshaken
                        || monitor.healthy.booleanValue() != healthy
                        || !replication.equals(monitor.detail)
                        || !healthy
                        || !quality.error.isEmpty()
                        || !report.isNull("native_error") && !report.optString("native_error").isEmpty()
                        || !report.isNull("replication_error") && !report.optString("replication_error").isEmpty();
                monitor.deadline = rx;
                monitor.lastSeen = tx;
                monitor.stopped = handshaken;
                monitor.healthy = healthy;
                monitor.detail = replication;
                urgent = changed;
            } catch (Exception error) {
                urgent = true;
            }
            ConnectParams sample = new ConnectParams(report, quality, now, wallNow, rxReset, txReset);
            // Urgent reports drop any coalesced sample and bump the generation so a pending
            // delayed publish is outdated; calm reports keep only the latest sample and schedule
            // at most one delayed publish per generation.
            if (urgent) {
                monitor.session = null;
                monitor.startedAt += 1L;
                scheduler.execute(new VpnServiceTask(this, service, sample, 8));
            } else {
                monitor.session = sample;
                if (!monitor.running) {
                    monitor.running = true;
                    long generation = monitor.startedAt;
                    scheduler.execute(new PublishTask(this, monitor, generation, 2));
                }
            }
        }
    }

    /**
     * Drops any coalesced sample and bumps the generation before the error is handled on the
     * scheduler.
     */
    public final void onTunnelError(GameVpnService service, Exception error) {
        synchronized (telemetryLock) {
            TunnelState monitor = this.tunnelMonitor;
            if (monitor == null || monitor.service != service) {
                return;
            }
            monitor.session = null;
            monitor.startedAt += 1L;
            scheduler.execute(new SessionErrorTask(this, service, error, 1));
        }
    }

    /**
     * Marks the service as stopping and publishes at once. telemetryLock and the object monitor
     * are taken one after the other, never nested, and the measurement is cancelled only after
     * both are released.
     */
    public final void onVpnStopped(GameVpnService service, String message) {
        synchronized (this.telemetryLock) {
            TunnelState monitor = this.tunnelMonitor;
            if (monitor != null && monitor.service == service) {
                monitor.session = null;
                monitor.startedAt += 1L;
            }
        }
        StatusSnapshot published;
        long version;
        synchronized (this) {
            if (vpnService != service) {
                return;
            }
            SessionStateTracker tracker = diagnostics;
            ConnectionState stopping = ConnectionState.STOPPING;
            tracker.recordState(stopping);
            ConnectionSession attempt = activeAttempt.get();
            if (attempt != null) {
                attempt.cancel();
            }
            runPhase = stopping;
            pendingLaunch.set(null);
            statusTitle = "正在停止本地 VPN";
            statusMessage = message;
            currentState = currentState.copyWithStopping(message, false);
            published = currentState;
            version = ++stateVersion;
        }
        mainHandler.post(new PublishTask(this, published, version, 0));
        cancelMeasurement();
    }

    public final boolean isLoggedIn() {
        return apiClient != null && !apiClient.token.isEmpty();
    }

    /**
     * Signs in after checking that there is no login, attempt or service. The profile key is
     * baseUrl, newline and normalized email. A stored profile that is not an object, or recovery
     * mode, keeps the device identity in a separate file instead of the shared profiles. On
     * success all session, route and account state is reset and the catalog and account are loaded
     * again.
     */
    public final void login(String inputEmail, String password, FlagPair remember, boolean rebuild)
            throws Exception {
        if (isLoggedIn()) {
            throw new IOException("请先退出当前登录");
        }
        if (vpnService != null || activeAttempt.get() != null) {
            throw new IOException("本地 VPN 正在结束，请等待资源关闭后登录");
        }
        ApiClient client = new ApiClient("https://api.service.example");
        String account = VpnUtils.normalizeEmail(inputEmail);
        String key = client.baseUrl + "\n" + account;
        JSONObject saved = profiles.optJSONObject(key);
        // An unreadable stored profile keeps the device identity in a separate file instead.
        boolean isolated = recoveryMode || (profiles.has(key) && saved == null);
        File identityFile;
        if (isolated) {
            // The file name is the URL-safe Base64 of the key, and names longer than 247
            // characters are refused before anything is written.
            String fileName = "identity-" + Base64.encodeToString(key.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            if (fileName.length() + 8 > 255) {
                throw new IOException("无法隔离此账号的身份文件；原资料未改动");
            }
            identityFile = new File(app.getNoBackupFilesDir(), fileName);
            if (!Files.notExists(identityFile.toPath())) {
                String stored = new String(Files.readAllBytes(identityFile.toPath()), StandardCharsets.UTF_8);
                String storedDeviceId = new JSONObject(stored).getString("device_id");
                if (storedDeviceId.isEmpty()) {
                    throw new IOException("独立身份文件无法读取；原资料未改动");
                }
                saved = new JSONObject().put("device_id", storedDeviceId);
            } else if (!rebuild) {
                pendingAccountKey = account;
                throw new IOException("原设备资料无法读取。重新输入密码并选择重建，仅另存此账号的设备身份。");
            }
        } else {
            identityFile = null;
        }
        currentProfile = saved == null ? new JSONObject() : new JSONObject(saved.toString());
        profileKey = key;
        apiBaseUrl = client.baseUrl;
        email = account;
        JSONObject body = VpnUtils.toEmailJson(account).put("password", password).put("platform", "android");
        String deviceId = currentProfile.optString("device_id");
        // Without a device id, a first-login operation id is sent; it is reused from the profile
        // or the in-memory map and, for shared profiles, saved before the request so a retry sends
        // the same id.
        if (deviceId.isEmpty()) {
            String operation = currentProfile.optString("first_login_op");
            if (operation.isEmpty()) {
                operation = (String) firstLoginOps.computeIfAbsent(key, new FieldExtractor(6));
                currentProfile.put("first_login_op", operation);
                if (!isolated) {
                    saveProfiles();
                    firstLoginOps.remove(key);
                }
            }
            body.put("first_login_operation_id", operation.replace("-", ""));
        } else {
            body.put("device_id", deviceId);
        }
        statusTitle = "正在登录";
        publishState();
        JSONObject response;
        try {
            response = client.post("login/v3", body);
        } catch (HttpException error) {
            String code = password.isEmpty() ? error.reason : error.reason.replace(password, "[已隐藏]");
            String reason = password.isEmpty() ? error.detail : error.detail.replace(password, "[已隐藏]");
            throw new HttpException(error.statusCode, code, reason, error.retryable);
        }
        String token = response.getString("token");
        currentProfile.put("device_id", response.getString("device_id"));
        currentProfile.remove("first_login_op");
        if (isolated) {
            if (deviceId.isEmpty()) {
                // The profile is written and synced to a temporary file first; the finally block
                // removes only the temporary name.
                File temporary = File.createTempFile("identity-", ".tmp", app.getNoBackupFilesDir());
                try {
                    try (FileOutputStream stream = new FileOutputStream(temporary)) {
                        stream.write(currentProfile.toString().getBytes(StandardCharsets.UTF_8));
                        stream.getFD().sync();
                    }
                    // The identity file only becomes visible once its content is complete.
                    Files.createLink(identityFile.toPath(), temporary.toPath());
                } finally {
                    temporary.delete();
                }
            }
            firstLoginOps.remove(key);
            pendingAccountKey = "";
        } else {
            saveProfiles();
        }
        apiClient = client;
        apiClient.token = token;
        clearSessionFields();
        clearSessionState();
        countryCode = null;
        accountRefreshedAt = 0L;
        trafficStats.reset(SystemClock.elapsedRealtime());
        diagnostics.reset();
        sessionUpdatedAt = 0L;
        accountInfo = UserProfile.empty();
        capabilities = new Capabilities(0, "", "", 0);
        redeemState = new SubmissionRecord(SubmitState.IDLE, "", "", false, 0L);
        linkState = AppState.createDefault();
        routeAvailability = new ContactInfo("UNKNOWN", "", "");
        nodeApplicationStatus = "UNOBSERVED";
        endReason = "";
        routeEstimate = SessionContext.empty();
        mtuBudget = ConnectionInfo.unknown();
        catalogState = "NOT_READ";
        refreshReason = "";
        catalogRevision = "";
        catalogSource = "";
        catalogRefreshing = false;
        try {
            CatalogCache catalog = productCatalog;
            if (catalog != null) {
                catalog.loadScope(profileKey, client);
            }
        } catch (Exception error) {
            catalogError = errorMessage(error);
        }
        gameProductIds = Collections.EMPTY_LIST;
        selectedApplication = "";
        rebuildSelectedProducts();
        sessionJson = null;
        sessionState = "NOT_TRACKED";
        continuationAllowed = null;
        // The email preference is written unless the login is isolated outside recovery mode; in
        // recovery mode these preferences are the recovery settings.
        if (!isolated || recoveryMode) {
            preferences.edit().putString("email", email).apply();
        }
        statusTitle = "已登录";
        statusMessage = "选择应用与线路后手动开始。";
        logEvent("登录完成；未自动启动 VPN");
        refreshCatalog(false);
        // Credentials are saved or removed only for non-isolated logins with a remember choice and
        // a readable store.
        if (!isolated && remember != null && !credentialStore.corrupted) {
            saveCredentials(remember.primary ? new SavedSignIn(email, password, remember.secondary) : null);
        }
        // This runs after the login already took effect, so its failure reaches the caller while
        // the account stays signed in.
        refreshAccount();
    }

    /**
     * The unchecked cast is erased at runtime, so any Throwable passes through as thrown without
     * being wrapped.
     */
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
