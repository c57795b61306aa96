package com.lanroren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.ui.SettingsPage;
import app.ui.StatusRow;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubs.BackendStandIn;

/** The settings page: each control, through the controller, to the stand-ins and back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    private BackendStandIn backend;
    private LanroRen app;
    private MainActivity activity;
    private SettingsPage page;

    @Before
    public void setUp() throws Exception {
        backend = StandIns.backend();
        app = (LanroRen) RuntimeEnvironment.getApplication();
        activity = StandIns.launch().get();
        page = activity.settingsPanel;
        // The settings icon on 加速 opens the page.
        find(activity.boostPanel.rootLayout, "设置与诊断").performClick();
        // The click only starts the change; polling runs the main looper until the page is
        // visible.
        StandIns.waitFor("settings page", () -> page.root.getVisibility() == View.VISIBLE);
    }

    @Test
    public void backClosesThePage() {
        find(page.root, "返回").performClick();
        // Back hides the page instead of leaving it over the boost panel, which is shown again.
        assertEquals(View.GONE, page.root.getVisibility());
        assertEquals(View.VISIBLE, activity.boostPanel.rootLayout.getVisibility());
    }

    @Test
    public void switchStoresTheSettingAndARedrawDoesNotFlipIt() {
        SharedPreferences prefs = app.getSharedPreferences("client", 0);
        page.autoLaunchSwitch.performClick();
        // A redraw from the state published before the tap sets the switch back without a change.
        activity.refreshUi();
        // The preference and the published state are awaited rather than asserted at once, because
        // the change lands asynchronously; the switch is read only after both agree.
        StandIns.waitFor("stored on", () -> prefs.getBoolean("auto_launch_single", false)
                && activity.lastState.autoLaunch.enabled);
        assertTrue(page.autoLaunchSwitch.isChecked());
        // The controller's own copy of the flag follows the stored one.
        assertTrue(activity.controller.autoLaunchSingle);
        page.autoLaunchSwitch.performClick();
        StandIns.waitFor("stored off", () -> !prefs.getBoolean("auto_launch_single", true)
                && !activity.lastState.autoLaunch.enabled);
        assertFalse(page.autoLaunchSwitch.isChecked());
    }

    @Test
    public void forgetRemovesTheSavedPassword() {
        VpnSessionController controller = activity.controller;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0d1e3a4b6c");
        controller.enqueueRequest("register", new RegisterTask(controller, "secret-123", "ann@example.com", 0), null);
        StandIns.waitFor("registered", () -> backend.isRegistered("ann@example.com"));
        controller.enqueueRequest("login",
                new SignInTask(controller, "ann@example.com", "secret-123", true, false), null);
        // The clear button turning enabled marks that the saved login is on the page.
        StandIns.waitFor("saved login shown", () -> page.clearButton.isEnabled());
        // The 已保存密码 suffix means the password was kept; after clearing, the address alone is
        // shown.
        assertEquals("ann@example.com，已保存密码", page.savedLogin.getText().toString());
        page.clearButton.performClick();
        StandIns.waitFor("password forgotten",
                () -> "ann@example.com".equals(page.savedLogin.getText().toString()));
        // Clearing also drops the stored token, not just the text on the page.
        assertNull(controller.credentialStore.loadCredentials().token());
    }

    @Test
    public void rereadShowsTheSystemStateInTheRows() {
        // The first read shows the defaults of the Robolectric device: no VPN check yet, app
        // notifications off, background normal.
        StandIns.waitFor("rows read", () -> "尚未检查".equals(page.vpnRow.valueText.getText().toString()));
        assertEquals("应用通知未开启", page.notifyRow.valueText.getText().toString());
        assertEquals("正常", page.backgroundRow.valueText.getText().toString());
        // Granting the permission changes nothing until the page is re-read; the row then reports
        // the next missing piece, the VPN notification channel.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        find(page.root, "重新读取").performClick();
        StandIns.waitFor("rows re-read",
                () -> "VPN 频道尚未创建".equals(page.notifyRow.valueText.getText().toString()));
    }

    @Test
    public void clearRemovesTheStartupMtuCacheOrReportsWhyNot() throws Exception {
        // The startup MTU cache file in the app's files directory, which the clear control
        // deletes.
        File cache = new File(app.getFilesDir(), "startup-mtu-cache.json");
        // A directory in its place cannot be removed: the failure is shown.
        assertTrue(new File(cache, "entry").mkdirs());
        find(page.root, "清除").performClick();
        StandIns.waitFor("failure shown", () -> "MTU 缓存清除失败".equals(activity.lastState.statusText));
        // Removes the blocking directory and puts an empty file in its place, which the second
        // clear can delete.
        assertTrue(new File(cache, "entry").delete() && cache.delete() && cache.createNewFile());
        find(page.root, "清除").performClick();
        // Matched by prefix, as more text may follow the cleared message.
        StandIns.waitFor("cache cleared", () -> !cache.exists()
                && activity.lastState.label.startsWith("启动 MTU 缓存已清除"));
    }

    @Test
    public void copyPutsAReportWithThePhaseOnTheClipboard() {
        // The clipboard is read straight after the click, with no wait, so copying has to finish
        // within the click.
        find(page.root, "复制").performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        String report = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // With the surrounding newlines the phase must fill a whole line: a phase named A would
        // not match a line phase=AB. The report itself is the failure message.
        assertTrue(report, report.contains("\nphase=" + activity.controller.runPhase.name() + "\n"));
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachRowStartsItsSystemScreen() {
        // Tapping a row's button starts a system settings screen, which the shadow activity
        // records instead of opening.
        rowButton(page.vpnRow).performClick();
        assertEquals("android.settings.VPN_SETTINGS", nextStarted().getAction());
        rowButton(page.backgroundRow).performClick();
        Intent details = nextStarted();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        // App details are opened for this app's own package, passed as a package: URI.
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        // The first tap asks for the notification permission, a later one opens the settings.
        rowButton(page.notifyRow).performClick();
        // 11 is the request code the activity uses for the notification permission; this first tap
        // prompts instead of starting a screen.
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
        rowButton(page.notifyRow).performClick();
        Intent notify = nextStarted();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notify.getAction());
        assertEquals(app.getPackageName(), notify.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    /**
     * Each call takes the next recorded intent off the shadow's queue, so the calls must follow
     * the taps in order.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depends on StatusRow placing its action button as the last child of row.
     */
    private static View rowButton(StatusRow row) {
        return row.row.getChildAt(row.row.getChildCount() - 1);
    }

    /** The first view under root, in drawing order, whose text or description is label. */
    private static View find(View root, String label) {
        // && binds tighter than ||: text is compared only for TextViews, the content description
        // for every view. A null description becomes "null" through String.valueOf, so it matches
        // no real label.
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString())
                || label.equals(String.valueOf(root.getContentDescription()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Depth-first with children in index order, so a parent's own label is checked before
            // its children and the first match wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
