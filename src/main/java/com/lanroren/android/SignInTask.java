package com.lanroren.android;

public final class SignInTask implements ThrowingRunnable {
  public final VpnSessionController owner;
  public final String token;
  public final String email;
  public final boolean rememberMe;
  public final boolean autoLogin;
  public SignInTask(VpnSessionController controller, String secret, String label,
             boolean remembered, boolean autoConnect) {
    owner = controller;
    token = secret;
    email = label;
    rememberMe = remembered;
    autoLogin = autoConnect;
  }
  /**
   * The first flag is set when either option is true, so autoLogin alone also sets it. The second
   * flag mirrors autoLogin only.
   */
  @Override public void run() throws Exception {
    var c = owner;
    c.login(token, email,
        new FlagPair(rememberMe || autoLogin, autoLogin), false);
  }
}
