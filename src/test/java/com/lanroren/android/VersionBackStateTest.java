package com.lanroren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.WindowOnBackInvokedDispatcher;
import app.ui.AppSelectCard;
import app.ui.RoutePage;
import app.ui.StatusBanner;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import stubs.BackendStandIn;

/** Start: the version check and its banner; back navigation; saved state across recreation. */
@RunWith(RobolectricTestRunner.class)
public class VersionBackStateTest {
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = StandIns.backend();
    }

    @Test
    public void versionCheckShowsBannerAndRetiredBlocksStart() {
        // Signed in, game chosen and the first version answer in, so a later change of canStart
        // comes from the status set here.
        MainActivity activity = readyToStart();
        VpnSessionController controller = activity.controller;
        StatusBanner banner = activity.boostPanel.versionBanner;
        // SUGGESTED: banner, start still allowed; an update link that is not http(s) is not opened.
        checkVersion(activity, "SUGGESTED", "market://details?id=com.lanroren.android");
        assertEquals("建议更新客户端", banner.titleView.getText().toString());
        assertTrue(controller.currentState.canStart);
        banner.retryButton.performClick();
        // The link is refused without starting any activity; the toast is the only feedback.
        assertEquals("更新地址不可用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // RETIRED: banner with the update page button, which opens the link in a browser.
        checkVersion(activity, "RETIRED", "https://update.example/client");
        assertEquals(View.VISIBLE, banner.root.getVisibility());
        assertEquals("当前版本已退役", banner.titleView.getText().toString());
        assertEquals("打开更新页面", banner.retryButton.getText().toString());
        banner.retryButton.performClick();
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://update.example/client", update.getDataString());
        // The selector carries the browser category, so the link resolves to a browser app rather
        // than to any app claiming the URL.
        assertTrue(update.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        // The start button does not start: no attempt, no permission prompt, no consent screen.
        assertFalse(controller.currentState.canStart);
        assertFalse(activity.boostPanel.primaryButton.isEnabled());
        // performClick runs the listener even on a disabled view, so this also checks that the
        // listener itself refuses to start.
        activity.boostPanel.primaryButton.performClick();
        // No attempt object exists, so nothing was started.
        assertNull(controller.activeAttempt.get());
        assertFalse(activity.notificationPending);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backClosesSheetThenSettingsThenTab() {
        // What android:enableOnBackInvokedCallback="true" sets (the build's framework-res predates it).
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        MainActivity activity = StandIns.launch().get();
        WindowOnBackInvokedDispatcher dispatcher =
                activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        // Before anything is opened, the top callback is not one of the app's, so the system would
        // handle back.
        assertFalse(top(dispatcher) instanceof BackInvokeCallback);
        // Tabs count from one more than the button index: button 3 gives tab 4, and in the
        // recreation test button 2 gives tab 3.
        activity.tabButtons[3].performClick();
        ArrayList<View> found = new ArrayList<>();
        activity.mePanel.rootView.findViewsWithText(found, "设置与诊断", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The settings entry on 我的 is found by content description, and the first match is tapped.
        found.get(0).performClick();
        // An overlay on top of the settings page, giving three layers to close.
        activity.showPanel(new RoutePage(activity));
        assertTrue(activity.overlay.current != null && activity.settingsOpen && activity.tab == 4);

        // The first back closes only the overlay; settings and the tab stay.
        top(dispatcher).onBackInvoked();
        assertTrue(activity.overlay.current == null && activity.settingsOpen && activity.tab == 4);
        // The second closes settings and shows the 我的 panel again.
        top(dispatcher).onBackInvoked();
        assertTrue(!activity.settingsOpen && activity.tab == 4);
        assertEquals(View.VISIBLE, activity.mePanel.rootView.getVisibility());
        // The third returns to the first tab.
        top(dispatcher).onBackInvoked();
        assertEquals(1, activity.tab);
        // At the root nothing of the app's is left to close: the system handles back.
        assertFalse(top(dispatcher) instanceof BackInvokeCallback);
    }

    @Test
    public void recreatedActivityKeepsTabQueriesAndRequests() {
        // The controller is kept so the same activity can be recreated.
        ActivityController<MainActivity> launched = StandIns.launch();
        MainActivity activity = launched.get();
        activity.tabButtons[2].performClick();
        activity.appsPanel.searchBox.setText("龙域");
        activity.libraryPanel.searchBox.setText("星海");
        activity.showSettingsDiagnosticActivity();
        // Set directly, as a pending VPN request and notification prompt would leave them, to
        // check that both survive in the saved state.
        activity.vpnRequestId = 42;
        activity.notificationPending = true;

        // recreate destroys the activity and builds a new one from its saved instance state.
        MainActivity recreated = launched.recreate().get();
        assertTrue(recreated != activity);
        assertEquals(3, recreated.tab);
        assertTrue(recreated.settingsOpen);
        assertEquals("龙域", recreated.appsPanel.searchBox.getText().toString());
        assertEquals("星海", recreated.libraryPanel.searchBox.getText().toString());
        assertEquals(42, recreated.vpnRequestId);
        assertTrue(recreated.notificationPending);
        // Back without the dispatcher (onBackPressed): settings, then the tab, then the system.
        recreated.onBackPressed();
        assertTrue(!recreated.settingsOpen && recreated.tab == 3);
        recreated.onBackPressed();
        assertEquals(1, recreated.tab);
        assertFalse(recreated.isFinishing());
        // On the first tab with nothing open, the app leaves back to the system, which finishes
        // the activity.
        recreated.onBackPressed();
        assertTrue(recreated.isFinishing());
    }

    private static OnBackInvokedCallback top(WindowOnBackInvokedDispatcher dispatcher) {
        // The callback that would receive the next back event.
        return dispatcher.getTopCallback();
    }

    /**
     * Sets the stand-in's answer, runs the check the controller runs at start on its thread, and
     * waits for the screen to get the result.
     */
    private void checkVersion(MainActivity activity, String status, String url) {
        backend.setVersionStatus(status, url);
        new Thread(new TunnelTask(activity.controller, 10), "client-version").start();
        StandIns.waitFor(status, () -> activity.lastState.updateInfo.status().name().equals(status));
    }

    /**
     * Signed in with a game chosen, so that only the version can keep the start button from
     * starting: one installed game package, an account registered and signed in on 我的, the game
     * chosen on its card. The version check of the start has answered by then.
     */
    private MainActivity readyToStart() {
        // One installed game package, added through the shadow package manager.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.starvoyage";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978");
        MainActivity activity = StandIns.launch().get();
        VpnSessionController controller = activity.controller;
        activity.tabButtons[3].performClick();
        activity.mePanel.registerTab.performClick();
        submit(activity, "version@example.com", "version-pass-1");
        StandIns.waitFor("register", () -> backend.isRegistered("version@example.com")
                && activity.mePanel.pendingRequest == 0 && !controller.currentState.busy);
        activity.mePanel.loginTab.performClick();
        submit(activity, "version@example.com", "version-pass-1");
        // Signing in brings the catalogue; the chosen product must be in it before its card can
        // act.
        StandIns.waitFor("catalogue", () -> controller.productCatalog != null
                && controller.productCatalog.findProductView("g-star-voyage") != null);
        AppSelectCard card = new AppSelectCard(activity, "g-star-voyage", false);
        activity.showPanel(card);
        card.actionButton.performClick();
        // Waits until the choice allows starting and the start's own version check has answered,
        // so that answer cannot overwrite a status set later by checkVersion.
        StandIns.waitFor("start allowed", () -> controller.currentState.canStart
                && controller.currentState.updateInfo.status() != EntryStatus.PENDING);
        // Closes the card and returns to the first tab, whose panel holds the start button and the
        // version banner.
        activity.dismissOverlay();
        activity.tabButtons[0].performClick();
        return activity;
    }

    private static void submit(MainActivity activity, String email, String password) {
        // Fills the 我的 form and submits it; the panel's selected tab decides whether this
        // registers or signs in.
        activity.mePanel.emailInput.setText(email);
        activity.mePanel.passwordInput.setText(password);
        activity.mePanel.submitButton.performClick();
    }
}
