/*
 * Tests redeeming codes in the ExchangePage sheet against the backend. setUp registers the account
 * over HTTP with ApiClient, launches the activity and logs in by typing into the 我的 panel, then
 * waits until the profile is read and nothing is busy. Each test opens the sheet from the account
 * card and types a code, then follows controller.currentState until the submission ends. It then
 * checks the sheet texts, the card, the backend account and the recorded error.
 */
package com.lanroren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import api.ApiClient;
import app.ui.AccountPanel;
import app.ui.ExchangePage;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.BackendStandIn;

/** Job 3: redeem a code in the 兑换与续期 sheet, opened from the account card. */
@RunWith(RobolectricTestRunner.class)
public class RedeemTest {
    private static final String EMAIL = "redeem@example.com";
    private BackendStandIn backend;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = StandIns.backend();
        // Registered through the stand-in's HTTP API, logged in through the account tab's controls.
        new ApiClient("https://api.service.example").post("register", new JSONObject().put("email", EMAIL)
                .put("password", "secret-pass-1").put("platform", "android")
                .put("registration_device_id", "ab".repeat(32)));
        activity = StandIns.launch().get();
        AccountPanel panel = activity.mePanel;
        activity.tabButtons[3].performClick();
        panel.emailInput.setText(EMAIL);
        panel.passwordInput.setText("secret-pass-1");
        panel.submitButton.performClick();
        // A non-empty displayName with busy false marks the account read as finished.
        StandIns.waitFor("account read", () -> !state().profile.displayName.isEmpty() && !state().busy);
    }

    private StatusSnapshot state() {
        return activity.controller.currentState;
    }

    /** Opens the sheet from the card's 兑换与续期 button. */
    private ExchangePage open() {
        activity.mePanel.exchangeButton.performClick();
        return (ExchangePage) activity.overlay.current;
    }

    /** Types the code in the sheet and taps 兑换. */
    private void redeem(ExchangePage page, String code, SubmitState end) {
        page.codeInput.setText(code);
        page.redeemButton.performClick();
        // The input is expected to be empty right after 兑换, before the request ends.
        assertEquals("", page.codeInput.getText().toString());
        // The wait needs both the expected SubmitState and busy false.
        StandIns.waitFor("redeem " + end, () -> state().submission.state == end && !state().busy);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /** The value of the account card's detail row with this label. */
    private String row(String label) {
        ViewGroup rows = activity.mePanel.detailList;
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            if (label.equals(text((TextView) row.getChildAt(0)))) {
                return text((TextView) row.getChildAt(1));
            }
        }
        return null;
    }

    @Test
    public void unknownCodeFailsAndUnknownOutcomeIsMasked() throws Exception {
        // paid_until is read first so the test can show that a refused code left it unchanged.
        String paid = backend.account(EMAIL).optString("paid_until");
        ExchangePage page = open();
        redeem(page, "CDK-NOT-SOLD-1", SubmitState.FAILED);
        assertEquals("CDK-NOT-SOLD-1", backend.lastBody("redeem").getString("code"));
        assertEquals("兑换未完成", text(page.statusPanel.titleView));
        assertEquals("总控拒绝本次兑换", text(page.statusPanel.messageView));
        assertEquals("兑换未完成", text(activity.mePanel.renewalStatus.titleView));
        assertEquals(paid, backend.account(EMAIL).optString("paid_until"));
        assertEquals("INVALID_REQUEST", state().lastError.reason());

        // A 5xx of unknown commit status may have applied the code: UNKNOWN, and the echoed code
        // is masked in every error text.
        backend.refuse("redeem", 503, "BUSY_CDK-ECHO-2", "UNKNOWN", true);
        redeem(page, "CDK-ECHO-2", SubmitState.UNKNOWN);
        assertEquals("兑换结果未知", text(page.statusPanel.titleView));
        ErrorRecord error = state().lastError;
        assertEquals("BUSY_[已隐藏]", error.reason());
        assertEquals("BUSY_[已隐藏] (HTTP 503, UNKNOWN)", error.message());
        assertEquals(error.message(), state().label);
        // The code must not appear even in the whole snapshot's toString.
        assertFalse(state().toString().contains("CDK-ECHO-2"));
    }

    @Test
    public void validCodeSucceedsAndRefreshesAccount() throws Exception {
        backend.setValidRedeemCode("CDK-PAID-30");
        ExchangePage page = open();
        // The code is typed with spaces around it and still succeeds.
        redeem(page, " CDK-PAID-30 ", SubmitState.SUCCEEDED);
        String paid = backend.account(EMAIL).getString("paid_until");
        assertFalse(paid.isEmpty());
        // After success, submission.error and profile.language both hold the new paid_until value.
        assertEquals(paid, state().submission.error);
        assertEquals(paid, state().profile.language);
        assertTrue(state().submission.active);
        assertEquals("兑换已确认", text(page.statusPanel.titleView));
        assertEquals("兑换已确认，账号权益已刷新", text(page.statusPanel.messageView));
        assertEquals("兑换已确认", text(activity.mePanel.renewalStatus.titleView));
        assertEquals("MEMBER", row("等级"));
        // The sheet stays open after a success.
        assertSame(page, activity.overlay.current);

        // 刷新账号权益 reads the account again.
        long readAt = state().accountRefreshedAt;
        // The short sleep lets a new read get a strictly later accountRefreshedAt.
        Thread.sleep(5);
        page.statusPanel.retryButton.performClick();
        StandIns.waitFor("account read again", () -> state().accountRefreshedAt > readAt && !state().busy);
    }

    @Test
    public void sheetClosesWhenTheAccountChanges() {
        // A 401 on redeem signs the user out, which closes the sheet and hides the account card.
        backend.refuse("redeem", 401, "UNAUTHENTICATED");
        ExchangePage page = open();
        redeem(page, "CDK-ANY-3", SubmitState.FAILED);
        StandIns.waitFor("signed out", () -> !state().loggedIn);
        assertNull(activity.overlay.current);
        assertEquals(View.GONE, activity.mePanel.accountCard.getVisibility());
    }
}
