/*
 * Drives the 我的 account panel the way a user would. Helpers tap only shown, enabled controls, type
 * into the inputs and wait for pendingRequest to return to zero or for a banner or card to appear.
 * Each test then checks the panel's views, the controller's state and the backend's records. start
 * can be called again mid-test to begin a new app process. button and detail read values out of
 * view trees by their labels.
 */
package com.lanroren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.ui.AccountPanel;
import app.ui.AppSelectCard;
import app.ui.StatusBanner;
import app.ui.VpnStatusSheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubs.BackendStandIn;

/** The account tab 我的: each job from the panel's controls through the controller to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String EMAIL = "player@example.com";
    private static final String PASSWORD = "first-secret";

    private BackendStandIn backend;
    private MainActivity activity;
    private AccountPanel panel;

    @Before
    public void setUp() throws Exception {
        backend = StandIns.backend();
        // A device has an ANDROID_ID (registration sends its digest); Robolectric starts without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f1c0a7e9b3d2468");
        start();
    }

    @Test
    public void registerThenLogInShowsTheCard() throws Exception {
        register(EMAIL, PASSWORD);
        assertTrue(backend.isRegistered(EMAIL));
        assertEquals("注册成功，请登录后验证邮箱，领取三天会员", title(panel.emailStatus));
        assertTrue(panel.loginTab.isSelected());
        // The address is typed with spaces and capitals, yet the card's title is EMAIL and the
        // backend signs in EMAIL, so the panel trims and lower-cases it.
        logIn(" Player@Example.com ", PASSWORD, false, false);
        assertTrue(backend.isSignedIn(EMAIL));
        assertEquals(EMAIL, panel.titleText.getText().toString());
        assertEquals("FREE", detail("等级"));
        assertEquals("未验证", detail("邮箱"));
        // A FREE account with an unverified address shows the renewal box. verifyWithTheMailedCode
        // shows it hidden once the level is MEMBER.
        assertTrue(panel.renewalBox.isShown());
        // No error: the hero banner stays hidden.
        assertFalse(activity.hero.root.isShown());
    }

    @Test
    public void wrongPasswordShowsTheServersRefusalUntilClosedOrTheTabChanges() throws Exception {
        register(EMAIL, PASSWORD);
        // Runs twice with the same wrong password: first the banner's close button clears the
        // error, then switching to the register tab does.
        for (View clear : new View[] {panel.emailStatus.closeButton, panel.registerTab}) {
            submit(panel.loginTab, EMAIL, "wrong-secret");
            StandIns.waitFor("the refusal", () -> panel.pendingRequest == 0 && panel.emailStatus.root.isShown());
            assertFalse(backend.isSignedIn(EMAIL));
            assertFalse(panel.accountCard.isShown());
            assertEquals("登录未完成", title(panel.emailStatus));
            assertEquals("UNAUTHENTICATED (HTTP 401, NOT_APPLIED)", message(panel.emailStatus));
            // Closing the banner or switching the tab clears the last error.
            tap(clear);
            StandIns.waitFor("the error cleared", () -> activity.controller.currentState.lastError == null);
            // After clearing, the banner may still be shown, but never with the login error.
            assertFalse(title(panel.emailStatus).equals("登录未完成") && panel.emailStatus.root.isShown());
        }
        // The loop ends with the register tab selected, whose banner shows the verification hint
        // instead.
        assertEquals("验证邮箱后领取三天会员", title(panel.emailStatus));
    }

    @Test
    public void emptyEmailIsRefused() throws Exception {
        // An empty address and a blank one are refused alike with HTTP 400, and no sign-in
        // follows.
        submit(panel.registerTab, "", PASSWORD);
        StandIns.waitFor("the refusal", () -> panel.pendingRequest == 0 && panel.emailStatus.root.isShown());
        assertEquals("注册未完成", title(panel.emailStatus));
        assertEquals("INVALID_REQUEST (HTTP 400, NOT_APPLIED)", message(panel.emailStatus));
        submit(panel.loginTab, "  ", PASSWORD);
        StandIns.waitFor("the refusal", () -> panel.pendingRequest == 0 && panel.emailStatus.root.isShown());
        assertEquals("登录未完成", title(panel.emailStatus));
        assertEquals("INVALID_REQUEST (HTTP 400, NOT_APPLIED)", message(panel.emailStatus));
        assertFalse(activity.controller.isLoggedIn());
    }

    @Test
    public void savedPasswordAndAutomaticLogInAtANewStart() throws Exception {
        register(EMAIL, PASSWORD);
        logIn(EMAIL, PASSWORD, true, true);
        // A new start of the app (a new controller): the saved sign-in logs in by itself; refused, the
        // form says the login has lapsed, and the next start tries again.
        backend.refuse("login/v3", 401, "UNAUTHENTICATED");
        start();
        StandIns.waitFor("the refusal", () -> panel.emailStatus.root.isShown());
        assertEquals("登录已失效", title(panel.emailStatus));
        // A lapsed automatic log-in keeps the saved address in the form.
        assertEquals(EMAIL, panel.emailInput.getText().toString());
        start();
        StandIns.waitFor("automatic log-in", () -> panel.accountCard.isShown());
        assertEquals(EMAIL, panel.titleText.getText().toString());
        logOut();
        // Logging out turns automatic log-in off and keeps the password.
        assertEquals(EMAIL, panel.emailInput.getText().toString());
        // Log-out keeps 保存密码 ticked, and the hint says the saved password can be used, so
        // submitting without typing a password signs in.
        assertTrue(panel.savePasswordBox.isChecked());
        assertFalse(panel.autoLoginBox.isChecked());
        assertEquals("已保存密码，可直接登录", panel.passwordInput.getHint().toString());
        tap(panel.submitButton);
        StandIns.waitFor("log-in with the saved password", () -> panel.accountCard.isShown());
        assertTrue(backend.isSignedIn(EMAIL));
        // On the form the boxes rewrite the saved sign-in: 自动登录 on again, then 保存密码 off takes both.
        logOut();
        // On the form, ticking 自动登录 marks the saved account pending. Unticking 保存密码 then disables
        // it, drops the pending flag and unticks 自动登录 as well.
        tap(panel.autoLoginBox);
        StandIns.waitFor("automatic log-in saved", () -> activity.controller.currentState.savedAccount.pending);
        tap(panel.savePasswordBox);
        StandIns.waitFor("the password forgotten", () -> !activity.controller.currentState.savedAccount.enabled);
        assertFalse(activity.controller.currentState.savedAccount.pending);
        assertFalse(panel.autoLoginBox.isChecked());
        assertEquals("", panel.passwordInput.getHint().toString());
    }

    @Test
    public void resetWithTheMailedCodeThenLogInWithTheNewPassword() throws Exception {
        register(EMAIL, PASSWORD);
        logIn(EMAIL, PASSWORD, true, false);
        logOut();
        tap(panel.resetTab);
        // The code request uses the address still in the email input from the last log-in.
        tap(panel.sendCodeButton);
        StandIns.waitFor("the reset mail", () -> panel.pendingRequest == 0 && backend.lastMailedCode(EMAIL) != null);
        // The wording does not reveal whether the address is registered.
        assertEquals("若邮箱已注册，将收到验证码", title(panel.emailStatus));
        panel.codeInput.setText("WRONG1");
        submit(panel.resetTab, EMAIL, "second-secret");
        StandIns.waitFor("the refusal", () -> panel.pendingRequest == 0 && panel.emailStatus.root.isShown());
        // A wrong code is refused with a request to fetch a new one. The mailed code then
        // succeeds.
        assertEquals("密码重设未完成", title(panel.emailStatus));
        assertEquals("验证码无效或已过期，请重新获取。", message(panel.emailStatus));
        panel.codeInput.setText(backend.lastMailedCode(EMAIL));
        submit(panel.resetTab, EMAIL, "second-secret");
        StandIns.waitFor("the reset", () -> panel.pendingRequest == 0);
        assertEquals("密码已重设，请用邮箱登录", title(panel.emailStatus));
        assertTrue(panel.loginTab.isSelected());
        // The stored password of that address is dropped.
        assertFalse(activity.controller.currentState.savedAccount.enabled);
        assertEquals("", panel.passwordInput.getHint().toString());
        logIn(EMAIL, "second-secret", false, false);
    }

    @Test
    public void verifyWithTheMailedCode() throws Exception {
        register(EMAIL, PASSWORD);
        logIn(EMAIL, PASSWORD, false, false);
        // Resend mails a verification code. A wrong code leaves the address unverified, while the
        // mailed one verifies it and refreshes the level to MEMBER.
        tap(panel.resendButton);
        StandIns.waitFor("the verification mail", () -> panel.pendingRequest == 0);
        assertEquals("验证邮件请求已受理，请查收邮箱", title(panel.exchangeStatus));
        panel.redeemCodeInput.setText("WRONG1");
        tap(panel.redeemButton);
        StandIns.waitFor("the refusal", () -> panel.pendingRequest == 0);
        assertEquals("验证码无效或已过期，请重新获取。", title(panel.exchangeStatus));
        assertEquals("未验证", detail("邮箱"));
        panel.redeemCodeInput.setText(backend.lastMailedCode(EMAIL));
        tap(panel.redeemButton);
        StandIns.waitFor("the verification", () -> panel.pendingRequest == 0);
        assertEquals("邮箱已验证，账号权益已刷新", title(panel.exchangeStatus));
        assertEquals("已验证", detail("邮箱"));
        assertEquals("MEMBER", detail("等级"));
        assertFalse(panel.renewalBox.isShown());
    }

    @Test
    public void refreshReadsTheAccountAgainAndShowsItsFailure() throws Exception {
        register(EMAIL, PASSWORD);
        logIn(EMAIL, PASSWORD, false, false);
        // Counts exact home reads, so the wait proves that the refresh made exactly one more
        // request and that the button came back enabled.
        int reads = homeReads();
        tap(panel.refreshButton);
        StandIns.waitFor("the refresh", () -> homeReads() == reads + 1 && panel.refreshButton.isEnabled());
        // A failed refresh shows in the activity's hero banner while the account card stays
        // visible.
        backend.refuse("android/home", 503, "UNAVAILABLE");
        tap(panel.refreshButton);
        StandIns.waitFor("the refusal", () -> activity.hero.root.isShown());
        assertEquals("UNAVAILABLE (HTTP 503, NOT_APPLIED)", message(activity.hero));
        assertTrue(panel.accountCard.isShown());
        tap(activity.hero.closeButton);
        StandIns.waitFor("the banner closed", () -> !activity.hero.root.isShown());
    }

    @Test
    public void logOutClearsTheCard() throws Exception {
        register(EMAIL, PASSWORD);
        logIn(EMAIL, PASSWORD, false, false);
        logOut();
        assertFalse(panel.accountCard.isShown());
        // The profile is reset locally at once. The server log-out is awaited separately, since it
        // may finish later.
        assertEquals(UserProfile.empty(), activity.controller.currentState.profile);
        assertFalse(activity.controller.isLoggedIn());
        StandIns.waitFor("the server log-out", () -> !backend.isSignedIn(EMAIL));
    }

    @Test
    public void logOutWhileAcceleratingStopsFirstThroughTheConfirmSheet() throws Exception {
        // The device has the game installed.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.starvoyage";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        register(EMAIL, PASSWORD);
        logIn(EMAIL, PASSWORD, false, false);
        StandIns.waitFor("the catalogue", () -> !activity.lastState.entries.isEmpty() && !activity.lastState.busy);
        // The game's card, as 游戏库 opens it: 选择.
        AppSelectCard card = new AppSelectCard(activity, "g-star-voyage", false);
        activity.showPanel(card);
        tap(card.actionButton);
        StandIns.waitFor("the chosen game", () -> activity.lastState.canStart && activity.overlay.current == null);
        // 开始加速; Android answers the notification request (refused), then the attempt waits for the
        // VPN consent.
        tap(activity.tabButtons[0]);
        tap(activity.boostPanel.primaryButton);
        // Notifications are denied by hand, after which the attempt stops at VPN_PERMISSION,
        // waiting for consent that never comes.
        activity.onRequestPermissionsResult(13, new String[] {"android.permission.POST_NOTIFICATIONS"},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        StandIns.waitFor("the attempt", () -> activity.lastState.state == ConnectionState.VPN_PERMISSION);
        tap(activity.tabButtons[3]);
        tap(panel.logoutButton);
        // With an attempt open, log-out shows the VPN status sheet and the account stays logged
        // in. Tapping 停止并退出 ends the attempt, returns to IDLE and only then logs out.
        assertTrue(activity.overlay.current instanceof VpnStatusSheet);
        assertTrue(activity.controller.isLoggedIn());
        tap(button(((VpnStatusSheet) activity.overlay.current).getLayout(), "停止并退出"));
        StandIns.waitFor("the form", () -> panel.authForm.isShown());
        assertEquals(null, activity.controller.activeAttempt.get());
        assertEquals(ConnectionState.IDLE, activity.lastState.state);
        assertFalse(activity.controller.isLoggedIn());
        StandIns.waitFor("the server log-out", () -> !backend.isSignedIn(EMAIL));
    }

    // ---- helpers ----

    /** Starts the app (the second time with a new controller, as a new process) on 我的. */
    private void start() {
        LanroRen app = (LanroRen) RuntimeEnvironment.getApplication();
        // Robolectric has already created the application once, so onCreate is re-run only from
        // the second start on.
        if (activity != null) app.onCreate();
        activity = StandIns.launch().get();
        tap(activity.tabButtons[3]);
        panel = activity.mePanel;
    }

    /** Clicks a control once it is shown and enabled, as a user can. */
    private void tap(View view) {
        // Waiting for the control to be shown and enabled keeps a test from clicking what a user
        // could not reach. Idling afterwards runs what the click posted to the main thread.
        StandIns.waitFor("an enabled control", () -> view.isShown() && view.isEnabled());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void submit(View tab, String email, String password) {
        tap(tab);
        panel.emailInput.setText(email);
        panel.passwordInput.setText(password);
        tap(panel.submitButton);
    }

    private void register(String email, String password) {
        submit(panel.registerTab, email, password);
        StandIns.waitFor("registration", () -> panel.pendingRequest == 0);
    }

    private void logIn(String email, String password, boolean save, boolean auto) {
        tap(panel.loginTab);
        panel.emailInput.setText(email);
        // Tapping toggles the boxes, so save and auto assume both start unchecked; an already
        // checked box would be turned off.
        if (save) tap(panel.savePasswordBox);
        if (auto) tap(panel.autoLoginBox);
        panel.passwordInput.setText(password);
        tap(panel.submitButton);
        // The detail rows may fill in after the card appears, so the wait also needs the 等级 row.
        StandIns.waitFor("the account card", () -> panel.accountCard.isShown() && detail("等级") != null);
    }

    private void logOut() {
        tap(panel.logoutButton);
        StandIns.waitFor("the form", () -> panel.authForm.isShown());
    }

    private int homeReads() {
        // Counts the GET requests to android/home that the backend has logged.
        return (int) backend.requests().stream().filter("GET api.service.example/android/home"::equals).count();
    }

    private static String title(StatusBanner banner) {
        return banner.titleView.getText().toString();
    }

    private static String message(StatusBanner banner) {
        return banner.messageView.getText().toString();
    }

    /** The button with this label under the view. */
    private static View button(View view, String label) {
        // Searches depth first in child order and returns the first Button whose text equals the
        // label, or null.
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** The value of the card's detail row with this label, or null. */
    private String detail(String label) {
        ViewGroup rows = panel.detailList;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each child of detailList is taken as a row whose first child is the label and second
            // the value. Any other shape throws a ClassCastException.
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(label)) {
                return ((TextView) row.getChildAt(1)).getText().toString();
            }
        }
        return null;
    }
}
