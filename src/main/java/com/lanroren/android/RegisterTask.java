/*
 * Kind 0 registers a new account while logged out. It sends email, password, platform and a
 * SHA-256 digest of the device identifier, then sets a status asking the user to sign in. Any
 * other kind passes the password field and then the params field to controller.login, with a null
 * flag pair and true.
 */
package com.lanroren.android;

import api.ApiClient;
import app.ui.VpnUtils;

public final class RegisterTask implements ThrowingRunnable {
  public final int kind;
  public final VpnSessionController owner;
  public final String password;
  public final String params;
  public RegisterTask(VpnSessionController controller, String pwd, String nick, int taskKind) {
    kind = taskKind;
    owner = controller;
    password = pwd;
    params = nick;
  }
  @Override public void run() throws Exception {
    switch (kind) {
      case 0: {
      var controller = owner;
          // Registration is refused before any device read or network call while a session exists.
          if (controller.isLoggedIn()) {
            throw new java.io.IOException("请先退出当前登录，再注册另一个账号");
          }
          var androidId = android.provider.Settings.Secure.getString(
              controller.app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
          var client = new ApiClient("https://api.service.example");
          var body = VpnUtils.toEmailJson(params)
              .put("password", password).put("platform", "android");
          // The missing-id check comes after the body is built but before posting, so an
          // unreadable ANDROID_ID aborts with nothing sent.
          if (androidId == null || androidId.isEmpty()) {
            throw new java.io.IOException("无法读取注册设备标识；本次未提交注册，已有账号仍可登录");
          }
          // 设备标识只以 SHA-256 十六进制摘要提交
          var deviceHash = java.security.MessageDigest.getInstance("SHA-256")
              .digest(("game-route-lab:registration-device:v1:android:android-id:" + androidId)
                  .getBytes(java.nio.charset.StandardCharsets.UTF_8));
          // Each digest byte becomes two lowercase hex digits, high nibble first, giving 64
          // characters for 32 bytes. The & 0xff stops sign extension, so byte 0xA5 yields "a5"
          // rather than a bogus high nibble.
          var hex = new StringBuilder(64);
          for (var value : deviceHash) {
            hex.append(Character.forDigit((value & 0xff) >>> 4, 16));
            hex.append(Character.forDigit(value & 0x0f, 16));
          }
          // The success status and log entry are written only after register returns without
          // throwing.
          client.post("register", body.put("registration_device_id", hex.toString()));
          controller.statusTitle = "账号已创建";
          controller.statusMessage = "请使用邮箱登录，验证邮箱后可领取三天会员。";
          controller.logEvent("注册接口已返回创建成功");
      break;
      }
      default: {
      owner.login(password, params, null, true);
      break;
      }
    }
  }
}
