/*
 * Runs one of two background account actions chosen by kind, and lets checked exceptions reach its
 * caller. Kind 0 signs in with a saved credential and passes any failure to the owner's
 * reportFailure instead of rethrowing it. Every other kind asks for a verification email through
 * the API client captured in the payload. It does this only while that client is still the owner's
 * current one, and on success it sets the owner's status title and message.
 */
package com.lanroren.android;

public final class AsyncAction implements ThrowingRunnable {
    public final int kind;
    public final VpnSessionController owner;
    public final Object payload;

    public AsyncAction(VpnSessionController owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() throws Exception {
        switch (kind) {
            case 0:
                VpnSessionController owner0 = owner;
                SavedSignIn credential = (SavedSignIn)payload;
                try {
                    owner0.login(credential.account(), credential.token(), null, false);
                } catch (Exception e) {
                    owner0.reportFailure("\u81ea\u52a8\u767b\u5f55\u672a\u5b8c\u6210", e);
                }
                break;
            default:
                VpnSessionController owner1 = owner;
                api.ApiClient expectedClient = (api.ApiClient)payload;
                owner1.requireLogin();
                // The reference comparison detects that the account changed after this task was
                // queued. In that case nothing is posted, the status fields are left alone, and an
                // IOException goes to the caller.
                boolean sameClient = owner1.apiClient == expectedClient;
                if (sameClient) {
                    expectedClient.post("account/email", new org.json.JSONObject());
                    owner1.statusTitle = "\u9a8c\u8bc1\u90ae\u4ef6\u8bf7\u6c42\u5df2\u53d7\u7406";
                    owner1.statusMessage = "\u8bf7\u4ece\u90ae\u4ef6\u590d\u5236\u5b8c\u6574\u9a8c\u8bc1\u7801\u3002";
                    break;
                }
                throw new java.io.IOException("\u767b\u5f55\u8d26\u53f7\u5df2\u6539\u53d8\uff0c\u8bf7\u5728\u5f53\u524d\u8d26\u53f7\u91cd\u65b0\u64cd\u4f5c");
        }
    }
}
