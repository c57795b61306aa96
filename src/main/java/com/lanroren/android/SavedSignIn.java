/*
 * Saved sign-in data whose toString hides the account and token.
 */
package com.lanroren.android;

public record SavedSignIn(String account, String token, boolean persistent) {
    @Override public String toString() { return "[redacted saved sign-in]"; }
}
