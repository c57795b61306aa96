/*
 * Tests the 选择线路 sheet against the backend. Before each test, an account is registered over HTTP
 * and given the trial, and 星海远征 is installed with uid 12345. The test then signs in on 我的 and
 * chooses the game on its app card. Each test opens RoutePage from the boost panel's line row and
 * waits on a predicate, reading rows through their content descriptions. start() runs a session
 * through a hand-built GameVpnService so the route_id sent to the backend can be checked.
 */
package com.lanroren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import api.ApiClient;
import app.ui.AppSelectCard;
import app.ui.RoutePage;
import app.ui.ServiceCommand;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import stubs.BackendStandIn;

/**
 * The route sheet 选择线路, opened from 加速's 线路 row, for the game 星海远征 (region jp: the stand-in
 * lists 东京直连 at 127.0.0.1, 大阪经香港 at 127.0.0.2 and 香港一线 at 127.0.0.3, echoes answered in
 * 11, 12 and 13 ms). Of the three rows only the first is on the 320x470 screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteSheetTest {
    private static final String EMAIL = "route@example.test";
    private static final String PASSWORD = "route-pass-1";

    private BackendStandIn backend;
    private MainActivity activity;
    private VpnSessionController controller;

    /** Takes the trial, signs in on 我的 and chooses 星海远征 on its app card, as a user does. */
    @Before
    public void signInAndChooseGame() throws Exception {
        backend = StandIns.backend();
        new ApiClient("https://api.service.example").post("register", new JSONObject().put("email", EMAIL)
                .put("password", PASSWORD).put("platform", "android").put("registration_device_id", "ab".repeat(32)));
        StandIns.trial(backend, EMAIL, PASSWORD);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.starvoyage";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.uid = 12345;
        shadowOf(app.getPackageManager()).installPackage(game);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = StandIns.launch().get();
        controller = activity.controller;
        // Tab 4 is 我的, where the login fields are.
        activity.setTab(4);
        activity.mePanel.emailInput.setText(EMAIL);
        activity.mePanel.passwordInput.setText(PASSWORD);
        activity.mePanel.submitButton.performClick();
        // Waits until the synced catalogue holds g-star-voyage, the product id the app card is
        // then built for.
        StandIns.waitFor("the catalogue", () -> !controller.catalogRefreshing && controller.currentState.entries
                .stream().anyMatch(entry -> ((SessionParams) entry).name.equals("g-star-voyage")));
        activity.showPanel(new AppSelectCard(activity, "g-star-voyage", false));
        ((AppSelectCard) activity.overlay.current).actionButton.performClick();
        // Setup is done once the activity is back on tab 1 with a product selected.
        StandIns.waitFor("the game chosen", () -> activity.tab == 1 && !controller.selectedProductIds.isEmpty());
    }

    private RoutePage openSheet(String what, Predicate<RoutePage> ready) {
        // Clicking the line row makes the sheet the current overlay, and the caller's predicate
        // decides when it has loaded enough.
        activity.boostPanel.lineRow.performClick();
        RoutePage page = (RoutePage) activity.overlay.current;
        StandIns.waitFor(what, () -> ready.test(page));
        return page;
    }

    /** Opens the sheet and waits until the on-screen row is probed and recommended. */
    private RoutePage openMeasuredSheet() {
        // Requires three routes, with row 0 marked 推荐 and showing a measured delay such as 11.0
        // ms; only row 0 is on screen, so only it is probed.
        return openSheet("the probed row", page -> page.routeViews.size() == 3
                && row(page, 0).startsWith("东京直连 · 推荐") && row(page, 0).matches("(?s).*入口＋骨干 \\d+\\.\\d ms.*"));
    }

    /** What a row says: its title, whether chosen, and its details. */
    private static String row(RoutePage page, int index) {
        return page.routeViews.get(index).getContentDescription().toString();
    }

    private void waitForLine(String text) {
        StandIns.waitFor("加速 showing " + text, () -> activity.boostPanel.lineValue.getText().toString().equals(text));
    }

    /** Starts as 开始加速 does, with VPN consent given; answers the session request the app sent. */
    private JSONObject start() throws Exception {
        // With prepare returning null, VPN consent counts as already given, so START goes on to
        // start the service.
        ShadowVpnService.setPrepareResult(null);
        activity.handleAction(ServiceCommand.START);
        Intent connect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records started services, so the service is built from that intent and
        // started by hand.
        Robolectric.buildService(GameVpnService.class, connect).create().startCommand(0, 1);
        // lastBody may throw; rethrowing it as an AssertionError fails the wait at once instead of
        // hiding the exception.
        StandIns.waitFor("the session request", () -> {
            try {
                return backend.lastBody("android/sessions") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return backend.lastBody("android/sessions");
    }

    @Test
    public void sheetListsTheRoutesForTheAnsweredCountryAndProbesTheVisibleRow() throws Exception {
        backend.setCountryCode("JP");
        RoutePage page = openMeasuredSheet();
        // The answered country JP is sent as client_country_code, after the country lookup
        // request.
        assertEquals("JP", backend.lastBody("android/route-candidates").getString("client_country_code"));
        assertTrue(backend.requests().contains("GET ipwho.is/"));
        // Rows off screen read 入口＋骨干 未知 because they were never probed.
        assertTrue(row(page, 1), row(page, 1).startsWith("大阪经香港，JP · 大阪\n入口＋骨干 未知"));
        assertTrue(row(page, 2), row(page, 2).startsWith("香港一线，HK · 香港\n入口＋骨干 未知"));
    }

    @Test
    public void fixedRouteShowsOnBoostAndTheNextStartSendsIt() throws Exception {
        openMeasuredSheet().routeViews.get(1).performClick();
        waitForLine("大阪经香港");
        // Picking row 1 fixes 大阪经香港, and the next session request carries its route_id.
        assertEquals("r-jp-osaka-hk", start().getString("route_id"));
    }

    /** Unmeasured, the order of exits would pick 香港一线; the echoes make 东京直连 the best. */
    @Test
    public void automaticChoicePicksTheBestMeasuredRoute() throws Exception {
        openMeasuredSheet().routeViews.get(2).performClick();
        waitForLine("香港一线");
        RoutePage page = openSheet("the fixed route shown", sheet -> row(sheet, 2).startsWith("香港一线，已选"));
        // Child 0 of the list is the automatic entry above the route rows; choosing it shows 智能匹配,
        // and the start sends r-jp-tokyo, whose 11 ms echo is the lowest.
        page.routeList.getChildAt(0).performClick();
        waitForLine("智能匹配");
        assertEquals("r-jp-tokyo", start().getString("route_id"));
    }

    @Test
    public void regionSpinnerNarrowsTheRoutes() {
        RoutePage page = openMeasuredSheet();
        // Spinner position 2 keeps only the Hong Kong route, and 加速's line row follows the region
        // with 自动推荐.
        page.regionSpinner.setSelection(2);
        StandIns.waitFor("the Hong Kong routes", () -> page.routeViews.size() == 1);
        assertTrue(row(page, 0).startsWith("香港一线"));
        assertEquals("香港 · 自动推荐", activity.boostPanel.lineValue.getText().toString());
    }

    @Test
    public void refusedCandidatesShowTheErrorBannerOnBothPagesAndRefreshReads() {
        // Two refusals cover the first open and the retry from the banner, so the refresh that
        // follows succeeds.
        backend.refuse("android/route-candidates", 503, "UNAVAILABLE");
        backend.refuse("android/route-candidates", 503, "UNAVAILABLE");
        openSheet("the error banner", sheet -> sheet.statusBanner.root.isShown());
        // Closing the sheet shows the same failure as a banner on 加速.
        activity.dismissOverlay();
        app.ui.StatusBanner boostBanner = activity.boostPanel.routeBanner;
        StandIns.waitFor("加速's route banner", () -> boostBanner.root.isShown());
        assertEquals("线路读取或探测失败", boostBanner.titleView.getText().toString());
        // The banner's retry reopens the sheet, which reads again and meets the second refusal.
        boostBanner.retryButton.performClick();
        RoutePage page = (RoutePage) activity.overlay.current;
        StandIns.waitFor("the second refusal", () -> page.statusBanner.root.isShown());
        assertEquals("线路读取或探测失败", page.statusBanner.titleView.getText().toString());
        assertTrue(page.statusBanner.messageView.getText().toString().startsWith("线路读取失败：UNAVAILABLE (HTTP 503"));
        // A failed read leaves no route rows.
        assertTrue(page.routeViews.isEmpty());
        page.refreshButton.performClick();
        // The read ends with the country lookup and the probe of the row on screen.
        StandIns.waitFor("the routes read and probed", () -> page.routeViews.size() == 3
                && !page.state.routeStatus.loading && row(page, 0).matches("(?s).*入口＋骨干 \\d+\\.\\d ms.*"));
        // A successful read hides the banner again.
        assertEquals(View.GONE, page.statusBanner.root.getVisibility());
    }
}
