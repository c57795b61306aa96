/*
 * Applies one small controller action chosen by kind. Kind 0 requests a password-reset email
 * through a new ApiClient; kind 1 switches to automatic routing with a preferred route. Any other
 * kind pins a manual route that must be present in routeCandidates.
 */
package com.lanroren.android;

import api.ApiClient;
import app.ui.VpnUtils;

public final class ActionTask implements ThrowingRunnable {
  public final int kind;
  public final VpnSessionController owner;
  public final String argument;
  public ActionTask(VpnSessionController controller, String value, int taskKind) {
    kind = taskKind;
    owner = controller;
    argument = value;
  }
  @Override public void run() throws Exception {
    switch (kind) {
      case 0: {
      var c = owner;
      new ApiClient("https://api.service.example").post("password/email", VpnUtils.toEmailJson(argument));
      c.statusTitle = "找回邮件请求已受理";
      c.statusMessage = "若邮箱已注册，将收到邮件。请复制完整验证码。";
      break;
      }
      case 1: {
      var c = owner;
      // Both route branches call requireNoActiveSession before touching any routing field.
      c.requireNoActiveSession();
      c.preferredRouteId = argument;
      c.autoRoute = true;
      c.routeSummary = "";
      break;
      }
      default: {
      var c = owner;
      var id = argument;
      c.requireNoActiveSession();
      // When no candidate passes RouteFilter(2, id), the task throws and leaves autoRoute and
      // routeSummary as they were.
      if (c.routeCandidates.stream().filter(new RouteFilter(2, id)).findFirst().orElse(null) == null) {
      throw new java.io.IOException("此线路已更新，请刷新后选择");
      }
      c.autoRoute = false;
      c.routeSummary = id;
      break;
      }
    }
  }
}
