/*
 * Drives the 游戏库 and 应用 tabs of a launched MainActivity against the backend from StandIns. Before
 * each test, three packages are put in the shadow PackageManager: two games and one app. Most
 * tests sign in through the controller and open a tab, then wait until the list is visible, no
 * catalogue sync runs and the panel's source entry is disabled. Assertions read rows from the
 * panel adapter, catalogue request counts from the backend's request log, and icon pixels from
 * each row once the activity's loader marks its request loaded.
 */
package com.lanroren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.AppListPanel;
import app.ui.AppSelectCard;
import app.ui.IconRequest;
import app.ui.InitialsDrawable;
import app.ui.RowHolder;
import app.ui.VpnUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import stubs.BackendStandIn;

/** The 游戏库 and 应用 tabs with the app card, on the stand-in's catalogue (three pages of three). */
@RunWith(RobolectricTestRunner.class)
public class CatalogTabsTest {
    /**
     * The backend the tests assert on through its request log, refusals, accounts and sessions.
     */
    private BackendStandIn backend;
    /**
     * Kept so the icon test can destroy this screen before launching a second one.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    private VpnSessionController controller;

    /**
     * The activity is launched before the packages are installed because install() uses its
     * PackageManager; uids 10101 to 10103 give each package its own Android UID.
     */
    @Before
    public void setUp() throws Exception {
        backend = StandIns.backend();
        screen = StandIns.launch();
        activity = screen.get();
        controller = activity.controller;
        install("com.example.starvoyage", "星海远征", ApplicationInfo.CATEGORY_GAME, 10101);
        install("com.example.deepsea", "深海传说", ApplicationInfo.CATEGORY_GAME, 10102);
        install("com.example.chatlink", "远聊", ApplicationInfo.CATEGORY_UNDEFINED, 10103);
    }

    /** An installed, launchable package with its own icon, as Android lists it. */
    private void install(String packageName, String label, int category, int uid) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        app.category = category;
        app.uid = uid;
        app.enabled = true;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        var packages = shadowOf(activity.getPackageManager());
        packages.installPackage(info);
        // Every installed package gets the solid colour 0xFF336699 as its icon, which is the
        // centre pixel the icon test expects for installed rows.
        packages.setApplicationIcon(packageName, new ColorDrawable(0xFF336699));
        // A MAIN/LAUNCHER activity makes the package launchable, so the 打开 test can check which
        // package was started.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** Registers, takes the trial and logs in through the controller, as the 我的 tab's buttons do. */
    private void signIn() throws Exception {
        String email = "player@example.com";
        // ANDROID_ID is set before RegisterTask is queued, so anything the task reads from
        // Settings.Secure is already present.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e41");
        controller.enqueueRequest("register", new RegisterTask(controller, "secret-pass-1", email, 0), null);
        // Waits for the account on the backend and for an empty inFlightKeys, so the register
        // request has fully ended before the trial and login are queued.
        StandIns.waitFor("registration", () -> backend.isRegistered(email) && controller.inFlightKeys.isEmpty());
        // The trial is granted on the backend between registration and login.
        StandIns.trial(backend, email, "secret-pass-1");
        controller.enqueueRequest("login", new SignInTask(controller, email, "secret-pass-1", false, false), null);
        // Login runs asynchronously, so the helper returns only once the controller reports being
        // logged in.
        StandIns.waitFor("login", () -> controller.isLoggedIn());
    }

    /** Opens a tab of the bottom bar and waits until its list shows rows, the sync ended on screen too. */
    private AppListPanel openTab(int index, AppListPanel panel) {
        activity.tabButtons[index].performClick();
        // A visible list is not enough by itself; the wait also needs no catalogue sync in
        // progress and a disabled source entry, the same conditions the retry test waits on.
        StandIns.waitFor("the list", () -> panel.listView.getVisibility() == View.VISIBLE
                && !controller.catalogRefreshing && !panel.source.entry.enabled);
        return panel;
    }

    /**
     * Reads each adapter item's region, which is the value the tests compare with row titles; it
     * reads the adapter and not the ListView, so rows off screen are included.
     */
    private static List<String> rows(AppListPanel panel) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < panel.adapter.getCount(); i++) {
            names.add(((SessionParams) panel.adapter.getItem(i)).region);
        }
        return names;
    }

    /**
     * Counts requests whose path ends in /android/catalog; one sync of the three-page catalogue
     * adds three.
     */
    private long catalogRequests() {
        return backend.requests().stream().filter(r -> r.endsWith("/android/catalog")).count();
    }

    /**
     * Searches the view tree depth first for the first TextView whose text equals the string, and
     * returns null if none matches, so a missing button fails at performClick.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The tests read the rows right after this call without waiting, so they expect the filter to
     * apply on the text change itself.
     */
    private static void search(AppListPanel panel, String text) {
        panel.searchBox.setText(text);
    }

    @Test
    public void catalogueFillsBothTabsAndInstalledShowsOnlyInstalled() throws Exception {
        signIn();
        AppListPanel games = openTab(1, activity.libraryPanel);
        // At first the tab lists only the two installed games.
        assertEquals(List.of("星海远征", "深海传说"), rows(games));
        games.tabButtons[1].performClick();
        // The second tab button adds the two catalogue games that are not installed, after the
        // installed ones.
        assertEquals(List.of("星海远征", "深海传说", "云端王国", "龙域竞技场"), rows(games));
        // One sync read all three pages.
        assertEquals(3, catalogRequests());
        // A finished sync leaves the catalogue free to be read again: 刷新 reads all pages anew.
        find(games.root, "刷新").performClick();
        // A count of 6 means a second full read of three pages.
        StandIns.waitFor("the second sync", () -> catalogRequests() == 6 && !controller.catalogRefreshing);
        assertEquals(4, rows(games).size());
        AppListPanel apps = openTab(2, activity.appsPanel);
        // The installed view of 应用 holds only 远聊, the one installed package that is not a game.
        assertEquals(List.of("远聊"), rows(apps));
        apps.tabButtons[1].performClick();
        assertEquals(List.of("远聊", "浪花视频", "音乐盒"), rows(apps));
    }

    @Test
    public void searchFindsLatinNameAndPackageAndClears() throws Exception {
        signIn();
        AppListPanel games = openTab(1, activity.libraryPanel);
        games.tabButtons[1].performClick();
        // A Latin-letter query finds 云端王国 by something other than its display name.
        search(games, "YunDuan");
        assertEquals(List.of("云端王国"), rows(games));
        // A fragment of a package name finds 龙域竞技场.
        search(games, "dragonarena.hd");
        assertEquals(List.of("龙域竞技场"), rows(games));
        search(games, "nothing-here");
        // With no match, the empty view appears and its primary button becomes 清除搜索; pressing it
        // empties the box and brings back all four rows.
        assertEquals(View.VISIBLE, games.emptyView.getVisibility());
        assertEquals("清除搜索", games.primaryButton.getText().toString());
        games.primaryButton.performClick();
        assertEquals("", games.searchBox.getText().toString());
        assertEquals(4, rows(games).size());
    }

    @Test
    public void choosingGameOrAppShowsOnBoostAndCancelClears() throws Exception {
        signIn();
        AppListPanel games = openTab(1, activity.libraryPanel);
        ListView list = games.listView;
        // Clicking the first row opens an AppSelectCard as the current overlay, and its details
        // arrive later, so pendingSelection is awaited before any of its buttons is used.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AppSelectCard card = (AppSelectCard) activity.overlay.current;
        StandIns.waitFor("details", () -> card.pendingSelection != null);
        find(card.optionsLayout, "打开").performClick();
        // 打开 starts the launcher activity registered for the package in install().
        assertEquals("com.example.starvoyage", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // The action button selects the game and returns to tab 1, where 加速 shows its name and the
        // controller holds its product id.
        card.actionButton.performClick();
        StandIns.waitFor("back on 加速", () -> activity.tab == 1);
        assertEquals("星海远征", activity.boostPanel.nameText.getText().toString());
        assertEquals("g-star-voyage", controller.gameProductId);
        openTab(1, games);
        // Back on 游戏库, a cancel button appears for the chosen game; pressing it clears
        // gameProductId and hides the button again.
        assertEquals(View.VISIBLE, games.cancelButton.getVisibility());
        games.cancelButton.performClick();
        StandIns.waitFor("cleared", () -> controller.gameProductId.isEmpty()
                && games.cancelButton.getVisibility() != View.VISIBLE);
        // Tab button 0 leads to tab 1 as well, where the name falls back to 选择游戏.
        activity.tabButtons[0].performClick();
        StandIns.waitFor("home", () -> activity.tab == 1);
        assertEquals("选择游戏", activity.boostPanel.nameText.getText().toString());
        // An application, through the row's ⋯ button.
        AppListPanel apps = openTab(2, activity.appsPanel);
        ((RowHolder) apps.listView.getChildAt(0).getTag()).menuButton.performClick();
        // An app is chosen through the row's menu button, the card's action reads 选这个应用, and
        // cancelling clears applicationProductId instead.
        AppSelectCard appCard = (AppSelectCard) activity.overlay.current;
        StandIns.waitFor("details", () -> appCard.pendingSelection != null);
        assertEquals("选这个应用", appCard.actionButton.getText().toString());
        appCard.actionButton.performClick();
        StandIns.waitFor("back on 加速", () -> activity.tab == 1);
        assertEquals("远聊", activity.boostPanel.appValue.getText().toString());
        openTab(2, apps).cancelButton.performClick();
        StandIns.waitFor("cleared", () -> controller.applicationProductId.isEmpty()
                && apps.cancelButton.getVisibility() != View.VISIBLE);
        activity.tabButtons[0].performClick();
        StandIns.waitFor("home", () -> activity.tab == 1);
        assertEquals("选择一个应用（可选）", activity.boostPanel.appValue.getText().toString());
    }

    @Test
    public void refusedCatalogueShowsRetryWhichLoads() throws Exception {
        // The tab is opened before signing in, so the panel is on screen when the refused
        // catalogue sync fails.
        backend.refuse("android/catalog", 503, "UNAVAILABLE");
        AppListPanel games = activity.libraryPanel;
        activity.tabButtons[1].performClick();
        signIn();
        StandIns.waitFor("the error", () -> games.emptyView.getVisibility() == View.VISIBLE
                && "重试".contentEquals(games.primaryButton.getText()));
        assertEquals("读取失败", games.titleView.getText().toString());
        // 重试 reads the catalogue again and now succeeds, since each refuse call covers one request
        // only.
        games.primaryButton.performClick();
        StandIns.waitFor("the list", () -> games.listView.getVisibility() == View.VISIBLE
                && !controller.catalogRefreshing && !games.source.entry.enabled);
        assertEquals(List.of("星海远征", "深海传说"), rows(games));
    }

    @Test
    public void staleCatalogueReloadsWhenItsTabOpens() throws Exception {
        backend.refuse("android/catalog", 503, "UNAVAILABLE");
        signIn();
        // One refused request with no sync running marks the failed first sync.
        StandIns.waitFor("the error", () -> catalogRequests() == 1 && !controller.catalogRefreshing);
        // The sync never finished, so the cache is stale: opening the tab reads it again.
        AppListPanel games = openTab(1, activity.libraryPanel);
        assertEquals(List.of("星海远征", "深海传说"), rows(games));
        // The count of 4 is the refused request plus the three pages read again when the tab
        // opens.
        assertEquals(4, catalogRequests());
    }

    /** Loading a scope that holds cached products publishes them before any sync page arrives. */
    @Test
    public void loadedScopePublishesCachedProducts() throws Exception {
        // Uses a CatalogCache of its own, apart from the controller's, so only the cache is
        // exercised.
        CatalogCache cache = new CatalogCache(activity);
        // A plain Object serves as the sync token, and storeProducts gets the same token that
        // loadScope was given.
        Object firstSync = new Object();
        cache.loadScope("cached", firstSync);
        cache.storeProducts(firstSync, List.of(VpnUtils.parseProduct(new JSONObject("{\"product_id\":\"starvoyage\","
                + "\"display_name\":\"星海远征\",\"packages\":[{\"package_name\":\"com.example.starvoyage\"}]}"))),
                true, "v1", true);
        // Loading the same scope under a fresh token must already show the stored product in
        // snapshot, before that sync stores anything.
        cache.loadScope("cached", new Object());
        assertEquals(List.of("星海远征"), cache.snapshot.stream().map(view -> view.region).toList());
    }

    @Test
    public void emptyViewsLeadToLoginAndToAllAndBackToInstalled() throws Exception {
        // With 远聊 removed, no installed catalogue app is left, so the installed view is empty.
        shadowOf(activity.getPackageManager()).deletePackage("com.example.chatlink");
        AppListPanel apps = activity.appsPanel;
        activity.tabButtons[2].performClick();
        StandIns.waitFor("登录", () -> "登录".contentEquals(apps.primaryButton.getText()));
        // Signed out, the empty view offers 登录, which switches to tab 4.
        apps.primaryButton.performClick();
        assertEquals(4, activity.tab);
        signIn();
        activity.tabButtons[2].performClick();
        // Signed in, after the three-page sync, the empty installed view offers 查看全部 instead.
        StandIns.waitFor("查看全部", () -> !controller.catalogRefreshing && catalogRequests() == 3
                && "查看全部".contentEquals(apps.primaryButton.getText()));
        assertEquals("没有已安装的收录应用", apps.titleView.getText().toString());
        apps.primaryButton.performClick();
        // The full list holds all three catalogue apps, including 远聊 although it is uninstalled.
        assertEquals(List.of("浪花视频", "远聊", "音乐盒"), rows(apps));
        // Back on 已安装 by a touch, while the list still shows rows: it empties again.
        StandIns.waitFor("rows on screen", () -> apps.listView.getChildCount() > 0);
        // Touch mode is forced and awaited so that 已安装 is tapped as a user would tap it while rows
        // show.
        apps.listView.getViewRootImpl().touchModeChanged(true);
        StandIns.waitFor("touch mode", () -> apps.listView.isInTouchMode());
        apps.tabButtons[0].performClick();
        assertEquals(View.VISIBLE, apps.emptyView.getVisibility());
        assertEquals("没有已安装的收录应用", apps.titleView.getText().toString());
    }

    @Test
    public void installedPackageChangesReachTheList() throws Exception {
        signIn();
        AppListPanel games = openTab(1, activity.libraryPanel);
        // 云端王国 is installed after the tab has loaded, and the list is expected to follow the
        // ACTION_PACKAGE_ADDED broadcast.
        install("com.example.cloudkingdom", "云端王国", ApplicationInfo.CATEGORY_GAME, 10104);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.cloudkingdom")));
        StandIns.waitFor("added", () -> rows(games).contains("云端王国"));
        shadowOf(activity.getPackageManager()).deletePackage("com.example.starvoyage");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.starvoyage")));
        StandIns.waitFor("removed", () -> !rows(games).contains("星海远征"));
        // The removed game is gone and the added one appears, giving 云端王国 then 深海传说.
        assertEquals(List.of("云端王国", "深海传说"), rows(games));
    }

    @Test
    public void iconsComeFromPackageManagerLogoWithDiskCacheOrInitials() throws Exception {
        // The logo of 龙域竞技场 is refused with a 404, so that row can only show initials.
        backend.refuse("rules/v3/mobile-images/games/dragon-arena.png", 404, "NOT_FOUND");
        signIn();
        AppListPanel games = openTab(1, activity.libraryPanel);
        // Installed rows show the PackageManager icon, whose centre pixel is the colour set in
        // install().
        assertEquals(List.of(0xFF336699, 0xFF336699), icons(activity, games));
        games.tabButtons[1].performClick();
        search(games, "yunduan");
        // 云端王国 is not installed, so its icon is a downloaded logo, whose pixel is neither 0 nor
        // the install colour.
        int logo = icons(activity, games).get(0);
        assertTrue(logo != 0 && logo != 0xFF336699);
        search(games, "lyjjc");
        // 0 marks the initials placeholder: there is neither a logo nor an installed icon.
        assertEquals(List.of(0), icons(activity, games));
        // A new screen has an empty memory cache: the logo comes from the disk cache.
        screen.pause().stop().destroy();
        MainActivity again = StandIns.launch().get();
        again.tabButtons[1].performClick();
        again.libraryPanel.tabButtons[1].performClick();
        search(again.libraryPanel, "yunduan");
        assertEquals(List.of(logo), icons(again, again.libraryPanel));
        // One cloud-kingdom.png request across both screens shows that the second screen
        // downloaded nothing.
        assertEquals(1, backend.requests().stream().filter(r -> r.endsWith("cloud-kingdom.png")).count());
    }

    @Test
    public void scrollingToTheEndShowsMoreRows() throws Exception {
        // 64 extra games make the full list longer than the first 60 rows shown.
        backend.addGames(64);
        signIn();
        AppListPanel games = openTab(1, activity.libraryPanel);
        games.tabButtons[1].performClick();
        assertEquals(60, games.listView.getCount());
        // Selecting row 59, the last one loaded, brings the next rows.
        games.listView.setSelection(59);
        // 68 is the 4 catalogue games plus the 64 added, so the whole list is loaded.
        StandIns.waitFor("more rows", () -> games.listView.getCount() == 68);
        assertEquals(68, rows(games).size());
    }

    /** Chooses 星海远征 and presses 开始加速 with notifications allowed: the attempt asks for VPN consent. */
    private void startWithGame() throws Exception {
        signIn();
        // Waits until the sync and every queued request have ended, so the selection is made with
        // nothing in flight.
        StandIns.waitFor("catalogue", () -> !controller.catalogRefreshing && controller.inFlightKeys.isEmpty());
        // Builds the card directly for the product id instead of picking a row.
        AppSelectCard card = new AppSelectCard(activity, "g-star-voyage", false);
        activity.showPanel(card);
        card.actionButton.performClick();
        StandIns.waitFor("the chosen game", () -> activity.lastState.canStart);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.boostPanel.primaryButton.performClick();
        // An attempt exists right after the press, before any VPN consent result arrives.
        assertTrue(controller.activeAttempt.get() != null);
    }

    @Test
    public void cancelSelectionIsRefusedWhileASessionStarts() throws Exception {
        startWithGame();
        AppListPanel games = openTab(1, activity.libraryPanel);
        // While the session starts, the cancel button stays shown but disabled.
        assertFalse(games.cancelButton.isEnabled());
        // A click that raced the start is refused by the controller too.
        games.cancelButton.performClick();
        // The controller answers with 本地操作未完成 and a label asking to stop the session first, and it
        // keeps the game chosen.
        StandIns.waitFor("the refusal", () -> "本地操作未完成".equals(activity.lastState.statusText));
        assertEquals("请先停止当前会话，再修改接管应用或线路", activity.lastState.label);
        assertEquals("g-star-voyage", controller.gameProductId);
        assertEquals(View.VISIBLE, games.cancelButton.getVisibility());
    }

    @Test
    public void removingTheRoutedGameStopsTheTunnel() throws Exception {
        startWithGame();
        // A null prepare result means consent is already given, and RESULT_OK is delivered to the
        // pending consent request so the controller can start GameVpnService.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        var app = shadowOf(activity.getApplication());
        StandIns.waitFor("the service start", () -> app.peekNextStartedService() != null);
        // Robolectric only records started services, so the service is built from the recorded
        // intent and started by hand.
        ServiceController<GameVpnService> service = Robolectric.buildService(GameVpnService.class,
                app.getNextStartedService()).create().startCommand(0, 1);
        // A route label for the game's package shows that the running tunnel routes it.
        StandIns.waitFor("加速中", () -> controller.vpnRunning && controller.routeLabels.containsKey("com.example.starvoyage"));
        // A package the tunnel does not route changes the list only.
        shadowOf(activity.getPackageManager()).deletePackage("com.example.chatlink");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.chatlink")));
        // installedPackages follows the broadcast, while the tunnel stays up.
        StandIns.waitFor("removed", () -> !controller.productCatalog.installedPackages.contains("com.example.chatlink"));
        assertTrue(controller.vpnRunning);
        shadowOf(activity.getPackageManager()).deletePackage("com.example.starvoyage");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.starvoyage")));
        // Removing the routed game makes the service stop itself; destroying it then lets the
        // controller drop vpnService and return to IDLE.
        StandIns.waitFor("the service to stop itself", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        StandIns.waitFor("idle", () -> controller.vpnService == null && activity.lastState.state == ConnectionState.IDLE);
        // The backend session ends CLOSED, and the label tells the user to choose again and
        // restart by hand.
        assertEquals("CLOSED", backend.sessionState(backend.lastSessionId()));
        assertEquals("所选应用已卸载或 Android UID 已改变；请重新选择后加速。需要手动重新加速。", activity.lastState.label);
    }

    /** The centre pixel of each row's icon once it has loaded; 0 for the initials placeholder. */
    private static List<Integer> icons(MainActivity activity, AppListPanel panel) {
        List<Integer> pixels = new ArrayList<>();
        // Each pass succeeds only if every visible row's title matches the adapter item at its
        // position and that row's icon request is loaded; otherwise the wait polls again.
        StandIns.waitFor("icons", () -> {
            pixels.clear();
            for (int i = 0; i < panel.listView.getChildCount(); i++) {
                RowHolder row = (RowHolder) panel.listView.getChildAt(i).getTag();
                ImageView icon = row.icon;
                if (!row.title.getText().toString().equals(rows(panel).get(i))) return false;
                synchronized (activity.loader.pending) {
                    IconRequest request = (IconRequest) activity.loader.viewRequests.get(icon);
                    if (request == null || !request.loaded) return false;
                }
                Drawable drawable = icon.getDrawable();
                pixels.add(drawable instanceof InitialsDrawable ? 0
                        : ((BitmapDrawable) drawable).getBitmap().getPixel(8, 8));
            }
            // The wait needs one row view per adapter item, so this helper only suits lists short
            // enough to fit on screen.
            return panel.listView.getChildCount() == panel.adapter.getCount();
        });
        return pixels;
    }
}
