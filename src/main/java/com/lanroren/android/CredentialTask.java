/*
 * Loads the saved sign-in for one email and, depending on kind, either rewrites its remember and
 * auto-login flags (kind 0) or signs in with the stored password (any other kind). Both paths
 * first refresh credentialState from the store. Each path acts only when the saved account equals
 * the normalized email.
 */
package com.lanroren.android;

import java.io.IOException;

import app.ui.VpnUtils;

public final class CredentialTask implements ThrowingRunnable {

    public final int kind;

    public final VpnSessionController tunnel;

    public final String email;

    public final boolean rememberMe;

    public final boolean autoLogin;

    public CredentialTask(final VpnSessionController tunnel, final String email, final boolean rememberMe, final boolean autoLogin, final int kind) {
        this.kind = kind;
        this.tunnel = tunnel;
        this.email = email;
        this.rememberMe = rememberMe;
        this.autoLogin = autoLogin;
    }

    @Override
    public void run() throws Exception {
        switch (kind) {
            case 0 -> {
                final var tunnel = this.tunnel;
                final SavedSignIn saved = tunnel.credentialStore.loadCredentials();
                // credentialState is refreshed from the store even when nothing is saved.
                tunnel.credentialState = tunnel.buildCredentialState(saved);
                if (saved != null) {
                    final String password = saved.token();
                    final String account = saved.account();
                    if (account.equals(VpnUtils.normalizeEmail(email))) {
                        // For example, rememberMe false drops the password and forces auto-login
                        // off, while rememberMe true with autoLogin true keeps both only when a
                        // password was saved.
                        final String keptPassword = rememberMe ? password : null;
                        final boolean keepAutoLogin = rememberMe && password != null && autoLogin;
                        tunnel.saveCredentials(new SavedSignIn(account, keptPassword, keepAutoLogin));
                    }
                }
            }
            default -> {
                final var tunnel = this.tunnel;
                final SavedSignIn saved = tunnel.credentialStore.loadCredentials();
                tunnel.credentialState = tunnel.buildCredentialState(saved);
                if (saved != null) {
                    final String account = saved.account();
                    final String password = saved.token();
                    // Only a saved, non-null password for the same normalized account leads to a
                    // sign-in. The first flag passed is set whenever either rememberMe or
                    // autoLogin is set.
                    if (password != null && account.equals(VpnUtils.normalizeEmail(email))) {
                        tunnel.login(account, password, new FlagPair(rememberMe || autoLogin, autoLogin), false);
                        return;
                    }
                }
                // A missing record, a missing password or a different account all end here, with
                // an IOException asking the user to type the password.
                throw new IOException("没有保存此邮箱的密码，请输入密码");
            }
        }
    }

}
