/*
 * Runs one of two account operations chosen by kind, with the three Object slots cast to the types
 * that kind expects. Kind 0 posts a password reset. When the locally remembered sign-in for that
 * same email still holds a token and did not change during the request, it rewrites that sign-in
 * without the token. Every other kind performs a local logout, but only if the controller still
 * has the API client, attempt and VPN service the action captured. The logout clears session
 * state, publishes it, then starts a background thread for the remote logout.
 */
package com.lanroren.android;

import android.os.SystemClock;

import java.io.IOException;
import java.util.Locale;

import app.ui.VpnUtils;
import api.ApiClient;
import org.json.JSONObject;

public final class AccountAction implements ThrowingRunnable {
	public final int kind;

	public final VpnSessionController target;

	public final Object first;

	public final Object second;

	public final Object third;

	/**
	 * Kind comes last. For kind 0 the slots must hold three Strings (email, email token, new
	 * password); otherwise they hold an ApiClient, ConnectionSession and GameVpnService. A
	 * mismatch makes run() throw ClassCastException.
	 */
	public AccountAction(VpnSessionController vpnsessioncontroller, Object first, Object second, Object third, int i) {
		this.kind = i;
		target = vpnsessioncontroller;
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public final void run() throws Exception {
		int i = this.kind;
		switch (i) {
			case 0: {
				// Reset the password, then forget a locally saved password for the same account
				VpnSessionController vpnsessioncontroller = target;
				String s = (String) first;
				String s1 = (String) second;
				String s2 = (String) third;
				EmailSignInStore credentialstore = vpnsessioncontroller.credentialStore;
				// Read before the request so the check below can tell whether the store changed
				// while the reset was in flight.
				SavedSignIn savedcredential = credentialstore.loadCredentials();
				ApiClient client = new ApiClient("https://api.service.example");
				JSONObject payload = VpnUtils.toEmailJson(s).put("email_token", (Object) s1.trim()).put("password", (Object) s2);
				// A failing post throws out of run(), leaving the status text and the saved
				// sign-in untouched.
				client.post("password/reset", payload);
				vpnsessioncontroller.statusTitle = "密码已重设";
				vpnsessioncontroller.statusMessage = "请使用邮箱和新密码登录。";
				if (savedcredential != null) {
					String s3 = savedcredential.account();
					String s4 = savedcredential.token();
					if (s4 != null && s3.equals(s.trim().toLowerCase(Locale.ROOT)) && savedcredential.equals(credentialstore.loadCredentials()))
						try {
							// Keeps the account but drops the token and the persistent flag.
							credentialstore.saveCredentials(new SavedSignIn(s3, null, false));
							vpnsessioncontroller.credentialState = vpnsessioncontroller.buildCredentialState(credentialstore.loadCredentials());
						} catch (IOException ignored) {
							// The reset itself already succeeded and only the local cleanup
							// failed, so the message tells the user to clear the saved login by
							// hand.
							vpnsessioncontroller.statusMessage = "密码已重设；本机旧密码未清除，请在设置中清除保存的登录。";
							vpnsessioncontroller.logEvent("密码已重设；本机旧密码未清除，请在设置中清除保存的登录。");
						}
				}
				break;
			}
			default: {
				// Local logout, only if the session, attempt and service are still the ones this action was created for
				VpnSessionController vpnsessioncontroller1 = target;
				ApiClient apiclient1 = (ApiClient) first;
				ConnectionSession connectionsession = (ConnectionSession) second;
				GameVpnService vpnservice = (GameVpnService) third;
				// Identity checks: if a new client, attempt or service replaced the captured ones,
				// the action does nothing.
				if (vpnsessioncontroller1.apiClient == apiclient1
						&& (vpnsessioncontroller1.activeAttempt.get() == null || vpnsessioncontroller1.activeAttempt.get() == connectionsession)
						&& (vpnsessioncontroller1.vpnService == null || vpnsessioncontroller1.vpnService == vpnservice)) {
					SavedSignIn remembered = vpnsessioncontroller1.credentialStore.loadCredentials();
					// A store flagged as corrupted aborts before any state is cleared.
					if (vpnsessioncontroller1.credentialStore.corrupted)
						throw new IOException("无法确认已保存的自动登录设置；本次未撤销登录");
					// Proceeds when nothing is remembered, when it belongs to another account,
					// when it is not persistent, or when it was rewritten as non-persistent. A
					// false return from saveCredentials skips the whole logout.
					if (remembered == null || !remembered.account().equals(vpnsessioncontroller1.email)
							|| (!remembered.persistent() || vpnsessioncontroller1.saveCredentials(new SavedSignIn(remembered.account(), remembered.token(), false)))) {
						vpnsessioncontroller1.requireLogin();
						ApiClient token = vpnsessioncontroller1.apiClient;
						// The logout client is derived while the live client's token is still set;
						// the token is blanked only afterwards.
						ApiClient logoutClient = VpnSessionController.copyApiClient(token);
						token.token = "";
						vpnsessioncontroller1.clearSessionState();
						vpnsessioncontroller1.countryCode = null;
						vpnsessioncontroller1.catalogRefreshing = false;
						vpnsessioncontroller1.refreshReason = "";
						// Traffic counters, diagnostics and link state are reset only when no
						// service or attempt is running, so a live connection keeps them.
						if (vpnsessioncontroller1.vpnService == null && vpnsessioncontroller1.activeAttempt.get() == null) {
							vpnsessioncontroller1.trafficStats.reset(SystemClock.elapsedRealtime());
							vpnsessioncontroller1.diagnostics.reset();
							vpnsessioncontroller1.linkState = AppState.createDefault();
						}
						vpnsessioncontroller1.accountInfo = UserProfile.empty();
						vpnsessioncontroller1.capabilities = new Capabilities(0, "", "", 0);
						vpnsessioncontroller1.redeemState = new SubmissionRecord(SubmitState.IDLE, "", "", false, 0L);
						if (vpnsessioncontroller1.vpnService == null && vpnsessioncontroller1.activeAttempt.get() == null)
							vpnsessioncontroller1.clearSessionFields();
						vpnsessioncontroller1.statusTitle = "已退出登录";
						vpnsessioncontroller1.statusMessage = "本地登录已结束。";
						vpnsessioncontroller1.logEvent("本地退出登录");
						vpnsessioncontroller1.publishState();
						new Thread(new VpnServiceTask(vpnsessioncontroller1, logoutClient, token, 6), "logout-once").start();
					}
				}
				break;
			}
		}
	}
}
