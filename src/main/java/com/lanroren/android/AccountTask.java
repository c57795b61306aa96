/*
 * Runs one of two account operations for a VpnSessionController against the ApiClient captured
 * when the task was built: kind 0 redeems a code, and any other kind verifies an email token. Both
 * write their results straight into the controller's public fields and then call refreshAccount. A
 * refresh that fails after a server-confirmed change is reported without undoing that change. Each
 * branch first compares the captured client with controller.apiClient, so a task queued before the
 * account changed does nothing or throws.
 */
package com.lanroren.android;

import api.ApiClient;

import org.json.JSONObject;

public final class AccountTask implements ThrowingRunnable {
  public final int kind;
  public final VpnSessionController owner;
  public final ApiClient client;
  public final String code;
  public AccountTask(VpnSessionController controller, ApiClient snapshot, String value, int taskKind) {
    kind = taskKind;
    owner = controller;
    client = snapshot;
    code = value;
  }
  @Override public void run() throws Exception {
    switch (kind) {
      case 0: {
      var controller = owner;
          var snapshot = client;
          var secret = code;
          var terminal = SubmitState.SUCCEEDED;
          // With a stale client or a logged-out controller the redeem returns silently, and no
          // state is published.
          if (controller.apiClient != snapshot || !controller.isLoggedIn()) {
            return;
          }
          // The SUBMITTING record is published before the network call, so it is visible while
          // post blocks.
          controller.redeemState = new SubmissionRecord(
              SubmitState.SUBMITTING, "", "正在兑换并刷新账号权益",
              false, System.currentTimeMillis());
          controller.publishState();
          final JSONObject response;
          try {
            // Each run sends a fresh random operation_id, and the code is trimmed before sending.
            response = snapshot.post("redeem", new JSONObject()
                .put("operation_id", java.util.UUID.randomUUID().toString())
                .put("code", secret.trim()));
          } catch (Exception error) {
            // NOT_APPLIED 或 408 以外的 4xx 视为明确拒绝，其余结果未知
            boolean rejected = error instanceof HttpException
                && ("NOT_APPLIED".equals(((HttpException) error).detail)
                || ((HttpException) error).statusCode >= 400
                && ((HttpException) error).statusCode < 500
                && ((HttpException) error).statusCode != 408);
            // A 403 or a NOT_APPLIED detail gives FAILED with the rejection text. A 408, a 500 or
            // any non-HTTP exception gives UNKNOWN with the advice to refresh rather than retry.
            var detail = rejected ? "总控拒绝本次兑换"
                : "兑换结果未知；请先刷新账号权益，不会自动重试";
            var failure = VpnSessionController.classifyError(error);
            // The trimmed code is masked in reason, detail and message before they are stored or
            // shown. An empty trimmed code skips the replacement.
            var hidden = secret.trim();
            var message = !hidden.isEmpty()
                ? failure.message().replace(hidden, "[已隐藏]") : failure.message();
            controller.lastError = new ErrorRecord(failure.category(),
                !hidden.isEmpty() ? failure.reason().replace(hidden, "[已隐藏]") : failure.reason(),
                failure.statusCode(),
                !hidden.isEmpty() ? failure.detail().replace(hidden, "[已隐藏]") : failure.detail(),
                message, failure.timestamp());
            // A 401 also ends the session through handleSessionExpired; the redeem record below is
            // still written afterwards.
            if (error instanceof HttpException
                && ((HttpException) error).statusCode == 401) {
              controller.handleSessionExpired();
            }
            controller.redeemState = new SubmissionRecord(
                rejected ? SubmitState.FAILED : SubmitState.UNKNOWN,
                "", detail, false, System.currentTimeMillis());
            controller.statusTitle = detail;
            controller.statusMessage = message;
            controller.logEvent(detail);
            return;
          }
          // The second argument, later read back as redeemState.error, carries the response's
          // until value; optString yields an empty string when that key is absent.
          controller.redeemState = new SubmissionRecord(
              terminal, response.optString("until"),
              "兑换已确认，正在刷新账号权益",
              false, System.currentTimeMillis());
          controller.statusTitle = "兑换已确认";
          controller.publishState();
          try {
            // refreshAccount may replace redeemState itself, so the record is rebuilt from
            // whatever redeemState holds afterwards. It keeps that record's second field and
            // deadline and sets active to true.
            controller.refreshAccount();
            controller.redeemState = new SubmissionRecord(terminal,
                controller.redeemState.error, "兑换已确认，账号权益已刷新",
                true, controller.redeemState.deadline);
            controller.statusMessage = "账号等级与余额以当前总控返回为准。";
          } catch (Exception refreshFailure) {
            // The record written above has active false. The fuller message appears only if
            // refreshAccount itself replaced redeemState with active true.
            var refreshed = controller.redeemState.active;
            var message = refreshed
                ? "兑换已确认，账号权益已刷新；其他状态读取失败"
                : "兑换已确认；账号权益刷新失败，请刷新而非重复兑换";
            // The failure is reported before redeemState is rewritten. The new record keeps the
            // confirmed terminal state, so a failed refresh never turns a confirmed redeem into
            // FAILED.
            controller.reportFailure(message, refreshFailure);
            controller.redeemState = new SubmissionRecord(
                terminal, controller.redeemState.error, message,
                refreshed, controller.redeemState.deadline);
          }
          controller.logEvent("CDK 兑换已确认");
      break;
      }
      default: {
      var c = owner;
          var target = client;
          var token = code;
          // Unlike the redeem branch, a logged-out controller or a changed account throws here, so
          // the caller sees a failure.
          c.requireLogin();
          if (c.apiClient != target) {
            throw new java.io.IOException("登录账号已改变，请在当前账号重新操作");
          }
          var response = target.post("account/email/verify",
              new JSONObject().put("email_token", token.trim()));
          // The locally held device id is kept, since the response does not return one.
          var currentDeviceId = c.accountInfo.avatarUrl;
          var balances = new java.util.ArrayList<SessionInfo>();
          var balanceArray = response.optJSONArray("Balances");
          if (balanceArray != null) for (var i = 0; i < balanceArray.length(); i++) {
            var balance = balanceArray.getJSONObject(i);
            balances.add(new SessionInfo(balance.optString("Group"),
                balance.optString("RemainingSeconds"), balance.optString("ScheduledUntil"),
                balance.optBoolean("Active")));
          }
          // ID and EmailVerified are read with getString and getBoolean, so a response lacking
          // either throws JSONException and leaves accountInfo unchanged. The balance list is
          // copied and wrapped as unmodifiable.
          c.accountInfo = new UserProfile(response.getString("ID"), currentDeviceId,
              response.optString("Email"), response.optString("Status"),
              response.optString("Group"), response.optString("BaseGroup"),
              response.optString("PaidUntil"), response.optString("GroupUntil"),
              response.optString("GraceUntil"), java.util.Collections.unmodifiableList(
              new java.util.ArrayList<>(balances)),
              response.getBoolean("EmailVerified"));
          // The verified profile and its timestamp are published before the refresh, so they
          // remain in place even if the refresh fails.
          c.accountRefreshedAt = System.currentTimeMillis();
          c.statusTitle = "邮箱已验证";
          c.statusMessage = "正在刷新账号权益。";
          c.publishState();
          try {
            c.refreshAccount();
            c.statusTitle = "邮箱已验证";
            c.statusMessage = "账号权益已刷新。";
          } catch (Exception error) {
            // The refresh failure is reported, not rethrown, so the task completes normally after
            // a successful verification.
            c.reportFailure("邮箱已验证；状态刷新未完成，请刷新", error);
          }
      break;
      }
    }
  }
}
