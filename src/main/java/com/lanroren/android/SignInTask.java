/*
 * Deferred login that forwards email and password to controller.login with a FlagPair and false.
 * The pair's first flag is rememberMe || autoLogin and its second is autoLogin, so setting
 * autoLogin alone also sets the first flag.
 */
package com.lanroren.android;

public final class SignInTask implements ThrowingRunnable {
  public final VpnSessionController owner;
  public final String email;
  public final String password;
  public final boolean rememberMe;
  public final boolean autoLogin;
  public SignInTask(VpnSessionController controller, String email, String password,
             boolean remembered, boolean autoLogin) {
    owner = controller;
    this.email = email;
    this.password = password;
    rememberMe = remembered;
    this.autoLogin = autoLogin;
  }
  @Override public void run() throws Exception {
    owner.login(email, password,
        new FlagPair(rememberMe || autoLogin, autoLogin), false);
  }
}
