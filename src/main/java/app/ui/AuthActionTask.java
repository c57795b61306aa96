/*
 * Runs one of the account panel's actions, chosen by the kind given at construction, against the
 * panel's controller. Kinds 0 and 1 send email-code, login, register or password-reset requests.
 * Kinds 2 and 3 request and verify an account email, kind 4 schedules a TunnelTask, kind 5 logs
 * out, and the remaining kinds switch the panel mode. Kinds 0 to 3 first set the panel's
 * pendingRequest, clear its messages and re-render, and only then pass a task and an optional
 * ActionConsumer to enqueueRequest. The pending marker is therefore in place before any result can
 * arrive.
 */
package app.ui;

import api.ApiClient;

import com.lanroren.android.AccountAction;
import com.lanroren.android.AccountTask;
import com.lanroren.android.AsyncAction;
import com.lanroren.android.ConnectionSession;
import com.lanroren.android.CredentialTask;
import com.lanroren.android.GameVpnService;
import com.lanroren.android.MainActivity;
import com.lanroren.android.RegisterTask;
import com.lanroren.android.SignInTask;
import com.lanroren.android.StateUpdateTask;
import com.lanroren.android.TaskRunnable;
import com.lanroren.android.TunnelTask;
import com.lanroren.android.VpnSessionController;

import java.io.IOException;

public final class AuthActionTask implements Runnable {
    public final int kind;
    public final AccountPanel host;

    public AuthActionTask(AccountPanel host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void run() {
        int kind = this.kind;
        AccountPanel host = this.host;
        switch (kind) {
            case 0:
                // Kind 0 proceeds only when pendingRequest is 0 or 1 and the controller is not
                // busy; any other tap is ignored without a re-render.
                if (host.pendingRequest != 0 && host.pendingRequest != 1) {
                    break;
                }
                if (host.controller.currentState.busy) {
                    break;
                }
                // The value 4 is used as both the pending marker and the operation, and it matches
                // the ActionConsumer kind that receives the result below.
                host.pendingRequest = 4;
                host.operation = 4;
                // codeSent and hintMessage are reset before renderLoggedOut draws the form, so the
                // render reflects the new request rather than the previous one.
                host.codeSent = false;
                host.hintMessage = "";
                host.renderLoggedOut(host.controller.currentState);
                host.controller.enqueueRequest("password-email",
                        new com.lanroren.android.ActionTask(host.controller,
                                host.emailInput.getText().toString(), 0),
                        new ActionConsumer(host, 4));
                break;
            case 1:
                if (host.pendingRequest != 0 && host.pendingRequest != 1) {
                    break;
                }
                if (host.controller.currentState.busy) {
                    break;
                }
                // The password and verification-code fields are read into locals and then cleared,
                // so their text leaves the form before any request is queued.
                String password = host.passwordInput.getText().toString();
                host.passwordInput.setText("");
                // Mode 1 maps to 1, mode 2 to 2, and any other mode to 3. The same value becomes
                // operation.
                host.pendingRequest = host.mode == 1
                        ? 1
                        : host.mode == 2
                                ? 2
                                : 3;
                host.operation = host.pendingRequest;
                host.codeSent = false;
                host.hintMessage = "";
                String verificationCode = host.codeInput.getText().toString();
                host.codeInput.setText("");
                host.renderLoggedOut(host.controller.currentState);
                if (host.mode == 1) {
                    // matchesAccount is checked on the field text and again on the copied string.
                    // The RegisterTask login is sent only if both checks pass.
                    if (host.controller
                            .matchesAccount(host.emailInput.getText().toString())) {
                        String email = host.emailInput.getText().toString();
                        if (host.controller.matchesAccount(email)) {
                            host.controller.enqueueRequest("login",
                                    new RegisterTask(host.controller,
                                            email,
                                            password,
                                            1),
                                    null);
                        }
                    } else if (password.isEmpty() && host.hasSavedLogin()) {
                        host.controller.enqueueRequest("login",
                                new CredentialTask(host.controller,
                                        host.emailInput.getText().toString(),
                                        host.savePasswordBox.isChecked(),
                                        host.autoLoginBox.isChecked(),
                                        1),
                                null);
                    } else {
                        // Otherwise the typed password goes to SignInTask, together with the
                        // save-password and auto-login checkbox states.
                        host.controller.enqueueRequest("login",
                                new SignInTask(host.controller,
                                        host.emailInput.getText().toString(),
                                        password,
                                        host.savePasswordBox.isChecked(),
                                        host.autoLoginBox.isChecked()),
                                null);
                    }
                } else if (host.mode == 2) {
                    // Register passes the password before the email, the reverse of the argument
                    // order in the login RegisterTask above. Its result goes to ActionConsumer
                    // kind 1.
                    host.controller.enqueueRequest("register",
                            new RegisterTask(host.controller,
                                    password,
                                    host.emailInput.getText().toString(),
                                    0),
                            new ActionConsumer(host, 1));
                } else {
                    // Any mode other than 1 or 2 sends a password reset carrying the email, the
                    // verification code read earlier and the new password. Its result goes to
                    // ActionConsumer kind 2.
                    host.controller.enqueueRequest("password-reset",
                            new AccountAction(host.controller,
                                    host.emailInput.getText().toString(),
                                    verificationCode,
                                    password,
                                    0),
                            new ActionConsumer(host, 2));
                }
                break;
            case 2:
                // The account-email actions require pendingRequest to be exactly 0, which is
                // stricter than kinds 0 and 1, where 1 is also accepted.
                if (host.pendingRequest != 0 || host.controller.currentState.busy) {
                    break;
                }
                // Pending value 5 marks the email request. statusMessage and lastResult are
                // cleared before renderState, so an earlier result is not drawn while this one
                // runs.
                host.pendingRequest = 5;
                host.statusMessage = "";
                host.lastResult = null;
                host.renderState(host.controller.currentState);
                host.controller.enqueueRequest("account-email",
                        new AsyncAction(host.controller,
                                host.controller.apiClient, 1),
                        new ActionConsumer(host, 3));
                break;
            case 3:
                if (host.pendingRequest != 0 || host.controller.currentState.busy) {
                    break;
                }
                // The redeem code is read and cleared before pending value 6 is set and the verify
                // request is queued; its result goes to ActionConsumer kind 0.
                String emailCode = host.redeemCodeInput.getText().toString();
                host.redeemCodeInput.setText("");
                host.pendingRequest = 6;
                host.statusMessage = "";
                host.lastResult = null;
                host.renderState(host.controller.currentState);
                host.controller.enqueueRequest("account-email-verify",
                        new AccountTask(host.controller,
                                host.controller.apiClient, emailCode, 1),
                        new ActionConsumer(host, 0));
                break;
            case 4:
                // Kind 4 has no pending or busy guard. It clears the messages, hands TunnelTask
                // kind 3 to the scheduler and re-renders without waiting for the task.
                host.statusMessage = "";
                host.lastResult = null;
                host.controller.scheduler.execute(
                        new TunnelTask(host.controller, 3));
                host.renderState(host.controller.currentState);
                break;
            case 5: {
                VpnSessionController controller = host.controller;
                // While busy, logout is not run directly. A sheet is shown carrying a TaskRunnable
                // built from the current client, session and service.
                if (ButtonState.isBusy(controller.currentState)) {
                    MainActivity activity = host.activity;
                    ApiClient apiClient = controller.apiClient;
                    ConnectionSession session =
                            (ConnectionSession) controller.activeAttempt.get();
                    GameVpnService vpnService = controller.vpnService;
                    TaskRunnable logoutAction = new TaskRunnable(
                            controller, apiClient, session, vpnService);
                    activity.showPanel(new VpnStatusSheet(activity, logoutAction));
                    break;
                }
                ApiClient apiClient = controller.apiClient;
                ConnectionSession session =
                        (ConnectionSession) controller.activeAttempt.get();
                GameVpnService vpnService = controller.vpnService;
                // Log out only while the captured login and local session are still current
                if (controller.isLoggedIn()
                        && apiClient == controller.apiClient
                        && controller.activeAttempt.get() == session
                        && controller.vpnService == vpnService) {
                    // The local VPN is stopped before the logout request is queued, and only when
                    // a service or a session exists; if both are null, only the request is sent.
                    if (vpnService != null || session != null) {
                        controller.handleVpnStopped(
                                "\u9000\u51fa\u767b\u5f55\uff1b\u672c\u5730 VPN \u505c\u6b62",
                                session, vpnService);
                    }
                    controller.enqueueRequest("logout",
                            new AccountAction(controller, apiClient, session, vpnService, 1),
                            null);
                } else {
                    // When the check fails, no logout is queued; instead, the scheduler runs a
                    // StateUpdateTask that carries this IOException.
                    IOException error = new IOException(
                            "\u539f\u767b\u5f55\u6216\u672c\u5730\u4f1a\u8bdd\u5df2\u6539\u53d8");
                    controller.scheduler.execute(new StateUpdateTask(
                            controller, "\u9000\u51fa\u672a\u6267\u884c", error, 0));
                }
                break;
            }
            case 6:
                host.setMode(1);
                break;
            case 7:
                host.setMode(2);
                break;
            // Kinds 6 and 7 select modes 1 and 2, and any kind outside 0 to 7, including negative
            // values, selects mode 3.
            default:
                host.setMode(3);
                break;
        }
    }
}
