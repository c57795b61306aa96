/*
 * Builds and refreshes the account tab. Signed-out users get a form with login, register and
 * password-reset tabs; signed-in users get an account card with details, e-mail verification and
 * renewal actions. The constructor builds both views once inside a scroll view. renderState takes
 * each controller snapshot, shows exactly one of the two views and hands the signed-out case to
 * renderLoggedOut. pendingRequest holds the id of the request in flight and disables controls
 * while non-zero; onRegisterResult and onEmailResult act only when their id matches it, then clear
 * it and render again.
 */
package app.ui;

import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanroren.android.FlagState;
import com.lanroren.android.MainActivity;
import com.lanroren.android.R;
import com.lanroren.android.VpnSessionController;

import java.text.DateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class AccountPanel {
    /**
     * Tab modes 1 to 3 are also the values renderLoggedOut compares with operation to word its
     * failure headline.
     */
    private static final int MODE_LOGIN = 1;
    private static final int MODE_REGISTER = 2;
    private static final int MODE_RESET = 3;
    // Request ids of the verification mail and the e-mail verification.
    private static final int MODE_REDEEM = 5;
    /**
     * Both this and MODE_REDEEM are stored in pendingRequest and passed as request ids to
     * onEmailResult; neither is ever assigned to mode.
     */
    private static final int MODE_VERIFY_EMAIL = 6;
    public final MainActivity activity;
    public final ViewFactory factory;
    public final VpnSessionController controller;
    /**
     * Changed only by setMode and by onRegisterResult after a successful register or reset.
     */
    public int mode = MODE_LOGIN;
    /**
     * Zero means no request. 1 is the login request tracked through controller busy state, 2 and 3
     * are settled by onRegisterResult, and 5 and 6 are settled by onEmailResult.
     */
    public int pendingRequest = 0;
    /**
     * Set after request 3 succeeds and cleared on the next signed-in render; while it is set,
     * hasSavedLogin reports false.
     */
    public boolean resetDone;
    /**
     * Records that the controller was seen busy while login request 1 was pending, so a later idle
     * snapshot can end that request.
     */
    public boolean codeSent;
    /**
     * Outcome of the last e-mail request, where null means success; it picks the banner style in
     * the signed-in view.
     */
    public com.lanroren.android.ErrorRecord lastResult;
    /**
     * Saved-account record from the previous render, used to detect when the controller replaces
     * it.
     */
    public FlagState lastSession;
    /**
     * Result text for the e-mail requests; it is cleared whenever the signed-in account changes.
     */
    public String statusMessage = "";
    public String hintMessage = "";
    /**
     * Selects the failure headline in renderLoggedOut; this class reads it but never assigns it.
     */
    public int operation;
    /**
     * Signed-in flag from the previous render; a true-to-false change marks a sign-out.
     */
    public boolean wasLoggedIn;
    /**
     * Stays false until the first snapshot that carries a saved record fills the form.
     */
    public boolean credentialsLoaded;
    /**
     * Raised around programmatic checkbox changes so those changes can be told apart from user
     * taps.
     */
    public boolean suppressListener;
    public final LinearLayout rootView;
    public final LinearLayout authForm;
    public final Button loginTab;
    public final Button registerTab;
    public final Button resetTab;
    public final StatusBanner emailStatus;
    public final EditText emailInput;
    public final EditText passwordInput;
    public final LinearLayout codeRow;
    public final EditText codeInput;
    public final Button sendCodeButton;
    public final LinearLayout checkRow;
    public final CheckBox savePasswordBox;
    public final CheckBox autoLoginBox;
    /**
     * E-mail of the account shown at the last render, or "" while signed out.
     */
    public String lastEmail = "";
    public final Button submitButton;
    public final LinearLayout accountCard;
    public final TextView titleText;
    public final TextView statusText;
    public final LinearLayout detailList;
    public final LinearLayout renewalBox;
    public final Button resendButton;
    public final EditText redeemCodeInput;
    public final Button redeemButton;
    public final StatusBanner exchangeStatus;
    public final Button exchangeButton;
    public final StatusBanner renewalStatus;
    public final Button logoutButton;
    public final Button refreshButton;
    /**
     * Builds the header, then the sign-in form, then the account card, all in one scroll view.
     * updateModeTabs runs last so that tab styling, the code row and the checkbox row match the
     * initial login mode.
     */
    public AccountPanel(MainActivity activity) {
        this.activity = activity;
        factory = activity.viewFactory;
        controller = activity.controller;
        rootView = factory.createVerticalLayout();
        LinearLayout header = factory.createHorizontalLayout();
        header.setPadding(factory.dp(18), 0, factory.dp(10), 0);
        header.setMinimumHeight(factory.dp(60));
        TextView pageTitle = factory.createBoldText("我的", 24, 0xff131416);
        header.addView(pageTitle, ViewFactory.weightParams());
        header.addView(factory.createIconButton(R.drawable.ic_tune, 0xff131416, activity::showSettingsDiagnosticActivity, "设置与诊断"));
        rootView.addView(header);
        ScrollView contentScroll = new ScrollView(factory.context);
        LinearLayout content = factory.createVerticalLayout();
        content.setPadding(factory.dp(16), 0, factory.dp(16), factory.dp(18));
        contentScroll.addView(content);
        // Full width, zero height and weight 1 make the scroll view take all the space left under
        // the header.
        rootView.addView(contentScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        authForm = factory.createVerticalLayout();
        LinearLayout tabRow = factory.createHorizontalLayout();
        tabRow.setBackground(factory.createRoundedBackground(0xffdfdcd4, 11));
        tabRow.setPadding(factory.dp(3), factory.dp(3), factory.dp(3), factory.dp(3));
        loginTab = factory.createActionButton(2, 44, () -> setMode(MODE_LOGIN), "登录");
        registerTab = factory.createActionButton(2, 44, () -> setMode(MODE_REGISTER), "注册");
        resetTab = factory.createActionButton(2, 44, () -> setMode(MODE_RESET), "找回密码");
        loginTab.setTextSize(14);
        registerTab.setTextSize(14);
        resetTab.setTextSize(14);
        tabRow.addView(loginTab, new LinearLayout.LayoutParams(0, factory.dp(44), 1));
        tabRow.addView(registerTab, new LinearLayout.LayoutParams(0, factory.dp(44), 1));
        tabRow.addView(resetTab, new LinearLayout.LayoutParams(0, factory.dp(44), 1));
        authForm.addView(tabRow);
        emailStatus = new StatusBanner(factory);
        factory.addWithTopMargin(authForm, emailStatus.root, 12);
        emailInput = addInputField(authForm, "邮箱", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // This row is only visible in reset mode; updateModeTabs toggles it.
        codeRow = factory.createVerticalLayout();
        authForm.addView(codeRow);
        sendCodeButton = factory.createActionButton(3, 44, new AuthActionTask(this, 0), "发送验证码邮件");
        factory.addWithTopMargin(codeRow, sendCodeButton, 8);
        codeInput = addInputField(codeRow, "邮箱验证码", "粘贴邮件中的完整验证码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Kept out of saved instance state and out of autofill, so a one-time code is not restored
        // after the activity is recreated.
        codeInput.setSaveEnabled(false);
        codeInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        passwordInput = addInputField(authForm, "密码", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The password is not restored from instance state, but it stays available to autofill
        // services.
        passwordInput.setSaveEnabled(false);
        passwordInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        emailInput.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
        checkRow = factory.createHorizontalLayout();
        savePasswordBox = new CheckBox(factory.context);
        savePasswordBox.setText("保存密码");
        autoLoginBox = new CheckBox(factory.context);
        autoLoginBox.setText("自动登录");
        savePasswordBox.setTextColor(0xff131416);
        autoLoginBox.setTextColor(0xff131416);
        savePasswordBox.setSaveEnabled(false);
        autoLoginBox.setSaveEnabled(false);
        checkRow.addView(savePasswordBox, new LinearLayout.LayoutParams(0, -2, 1));
        checkRow.addView(autoLoginBox, new LinearLayout.LayoutParams(0, -2, 1));
        factory.addWithTopMargin(authForm, checkRow, 10);
        // Index 0 and 1 tell the shared listener class which checkbox fired.
        savePasswordBox.setOnCheckedChangeListener(new RememberOptionListener(this, 0));
        autoLoginBox.setOnCheckedChangeListener(new RememberOptionListener(this, 1));
        emailInput.addTextChangedListener(new EmailTextWatcher(this));
        submitButton = factory.createActionButton(1, 56, new AuthActionTask(this, 1), "登录");
        factory.addWithTopMargin(authForm, submitButton, 18);
        content.addView(authForm);

        accountCard = factory.createVerticalLayout();
        LinearLayout accountHeader = factory.createVerticalLayout();
        accountHeader.setBackground(factory.createRoundedBackground(0xff131416, 16));
        accountHeader.setPadding(factory.dp(18), factory.dp(14), factory.dp(18), factory.dp(14));
        titleText = factory.createBoldText("", 22, 0xfff3efe5);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        accountHeader.addView(titleText);
        statusText = factory.createText("", 13, 0xffb4b1a7);
        factory.addWithTopMargin(accountHeader, statusText, 2);
        accountCard.addView(accountHeader);
        detailList = factory.createCard(6);
        factory.addWithTopMargin(accountCard, detailList, 12);
        // Shown only when the profile reports the e-mail as explicitly unverified; see
        // renderState.
        renewalBox = factory.createCard(12);
        renewalBox.addView(factory.createBoldText("验证邮箱，领取三天会员", 16, 0xff131416));
        factory.addWithTopMargin(renewalBox, factory.createText("注册和登录无需验证码。每个账号仅领取一次，已有会员余额保留。", 13, 0xff55565a), 6);
        resendButton = factory.createActionButton(3, 44, new AuthActionTask(this, 2), "发送验证码邮件");
        factory.addWithTopMargin(renewalBox, resendButton, 12);
        redeemCodeInput = addInputField(renewalBox, "邮箱验证码", "粘贴邮件中的完整验证码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        redeemCodeInput.setSaveEnabled(false);
        redeemCodeInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        redeemButton = factory.createActionButton(1, 50, new AuthActionTask(this, 3), "验证并领取三天会员");
        factory.addWithTopMargin(renewalBox, redeemButton, 12);
        factory.addWithTopMargin(accountCard, renewalBox, 12);
        exchangeStatus = new StatusBanner(factory);
        factory.addWithTopMargin(accountCard, exchangeStatus.root, 8);
        exchangeButton = factory.createActionButton(1, 50, activity::showRenewalActivity, "兑换与续期");
        factory.addWithTopMargin(accountCard, exchangeButton, 12);
        renewalStatus = new StatusBanner(factory);
        factory.addWithTopMargin(accountCard, renewalStatus.root, 8);
        ViewGroup actionRow = factory.createHorizontalLayout();
        // The same refresh task is offered as the retry action on renewalStatus.
        refreshButton = factory.createActionButton(3, 50, new ControllerTask(controller, 0), "刷新");
        refreshButton.setTextSize(14);
        actionRow.addView(refreshButton, new LinearLayout.LayoutParams(0, factory.dp(50), 1));
        logoutButton = factory.createActionButton(3, 50, new AuthActionTask(this, 5), "退出登录");
        logoutButton.setTextSize(14);
        LinearLayout.LayoutParams logoutParams = new LinearLayout.LayoutParams(0, factory.dp(50), 1);
        logoutParams.setMarginStart(factory.dp(10));
        actionRow.addView(logoutButton, logoutParams);
        factory.addWithTopMargin(accountCard, actionRow, 12);
        content.addView(accountCard);
        updateModeTabs();
    }

    public final boolean hasSavedLogin() {
        FlagState saved = controller.currentState.savedAccount;
        return mode == MODE_LOGIN && !resetDone && saved != null && saved.enabled &&
                saved.name.equals(emailInput.getText().toString().trim().toLowerCase(Locale.ROOT));
    }

    /**
     * In login mode the hint is empty unless a saved login applies; the register and reset modes
     * show the minimum length.
     */
    public final void updatePasswordHint() {
        passwordInput.setHint(hasSavedLogin() ? "已保存密码，可直接登录" : mode == MODE_LOGIN ? "" : "至少 8 个字符");
    }

    /**
     * Steps run in order: sync saved credentials into the form, track the login request, reset
     * e-mail state when the account changes, then show either the account card or the form.
     */
    public final void renderState(com.lanroren.android.StatusSnapshot state) {
        FlagState flag = state.savedAccount;
        boolean connected = state.busy;
        String stateEmail = state.account;
        boolean signedIn = state.loggedIn;
        // True only on the render where the user goes from signed in to signed out; it forces the
        // form to be reloaded from the saved record.
        boolean flagCleared = wasLoggedIn && !signedIn;
        if (flag != null) {
            String savedEmail = flag.name;
            boolean savePassword = flag.enabled;
            boolean autoLogin = flag.pending;
            // After the first load, a changed record updates the checkboxes only if the previous
            // record belonged to the typed e-mail. Choices the user made for a different e-mail
            // are therefore not overwritten.
            if (credentialsLoaded && !flagCleared && !flag.equals(lastSession)) {
                FlagState old = lastSession;
                if (old != null && old.name.equals(emailInput.getText().toString().trim().toLowerCase(Locale.ROOT))) {
                    suppressListener = true;
                    savePasswordBox.setChecked(savePassword);
                    autoLoginBox.setChecked(autoLogin);
                    suppressListener = false;
                }
            }
            // Updated after the comparison above so that the next render compares against this
            // record.
            lastSession = flag;
            if (!credentialsLoaded || flagCleared) {
                credentialsLoaded = true;
                // Prefers the saved e-mail and falls back to the snapshot's account. The password
                // is always cleared.
                emailInput.setText(savedEmail.isEmpty() ? stateEmail : savedEmail);
                passwordInput.setText("");
                suppressListener = true;
                savePasswordBox.setChecked(savePassword);
                autoLoginBox.setChecked(autoLogin);
                suppressListener = false;
            }
        }
        if (signedIn) resetDone = false;
        wasLoggedIn = signedIn;
        // A login request ends once the controller has been busy and is idle again.
        if (pendingRequest == 1 && connected) codeSent = true;
        else if (pendingRequest == 1 && codeSent) pendingRequest = 0;
        // Signed-out renders map to "", so both signing in and signing out count as an account
        // change here.
        String accountEmail = signedIn ? stateEmail : "";
        if (!lastEmail.equals(accountEmail)) {
            lastEmail = accountEmail;
            redeemCodeInput.setText("");
            statusMessage = "";
            lastResult = null;
            // An e-mail request started for the previous account no longer applies, so it is
            // dropped and its later result is ignored.
            if (pendingRequest == MODE_REDEEM || pendingRequest == MODE_VERIFY_EMAIL) pendingRequest = 0;
        }
        ViewFactory.setVisibleFlag(authForm, !signedIn);
        ViewFactory.setVisibleFlag(accountCard, signedIn);
        if (signedIn) {
            com.lanroren.android.UserProfile profile = state.profile;
            long refreshedAt = state.accountRefreshedAt;
            String openId = profile.bio;
            String tierName = profile.timezone;
            List<com.lanroren.android.SessionInfo> sessions = profile.roles;
            Boolean emailVerified = profile.verified;
            // The bio field is used as the title when it is set; otherwise the e-mail is shown.
            ViewFactory.setTextIfChanged(titleText, openId.isEmpty() ? stateEmail : openId);
            String profileStatus = profile.location;
            String warning;
            // An empty status counts as active. Any value not listed gets the generic
            // abnormal-status warning.
            switch (profileStatus) {
                case "ACTIVE": case "": warning = ""; break;
                case "SUSPENDED": warning = "账号已暂停"; break;
                case "REVOKED": warning = "账号已停用"; break;
                default: warning = "账号状态异常"; break;
            }
            ViewFactory.setTextIfChanged(statusText, warning);
            ViewFactory.setVisibleFlag(statusText, !warning.isEmpty());
            // The list is rebuilt on every render. Rows whose value is null or empty are skipped
            // by addDetailRow rather than shown blank.
            detailList.removeAllViews();
            String levelValue = profile.website;
            addDetailRow("等级", levelValue);
            // The refresh time row appears only when a positive timestamp exists.
            if (refreshedAt > 0) addDetailRow("权益读取时间", DateFormat.getDateTimeInstance().format(new Date(refreshedAt)));
            // Three states: null means not yet read, true means verified, false means unverified.
            String emailVerifiedText = emailVerified == null ? "验证状态未读取" : emailVerified ? "已验证" : "未验证";
            addDetailRow("邮箱", emailVerifiedText);
            // When a session passes ItemFilter(0), its remaining time is shown in place of the
            // expiry row.
            com.lanroren.android.SessionInfo activeSession = (com.lanroren.android.SessionInfo) sessions.stream().filter(new ItemFilter(0)).findFirst().orElse(null);
            if (activeSession != null) {
                addDetailRow("剩余", FormatUtils.formatSeconds(activeSession.path));
            } else {
                // An ISO-8601 instant is shown in the device time zone. Unparseable text is shown
                // as it is, and a null or empty value yields "", which drops the row.
                String profileExpires = profile.language;
                String expiryDisplay;
                if (profileExpires != null && !profileExpires.isEmpty()) {
                    if (profileExpires.isEmpty()) {
                        expiryDisplay = "未提供";
                    } else {
                        try {
                            long expiresAt = Instant.parse(profileExpires).toEpochMilli();
                            expiryDisplay = FormatUtils.TIME_FORMAT.format(Instant.ofEpochMilli(expiresAt).atZone(ZoneId.systemDefault()));
                        } catch (DateTimeParseException e) {
                            expiryDisplay = profileExpires;
                        }
                    }
                } else {
                    expiryDisplay = "";
                }
                addDetailRow("到期", expiryDisplay);
            }
            // Adds one balance row for each session whose secure flag is false, labelled with its
            // host.
            for (com.lanroren.android.SessionInfo session : sessions) {
                if (!session.secure) {
                    addDetailRow(session.host + "余额", FormatUtils.formatSeconds(session.path));
                }
            }
            // A next tier is shown only when a session is active. It prefers the host of the first
            // session passing ItemFilter(1), then tierName, then an unknown label.
            if (activeSession != null) {
                com.lanroren.android.SessionInfo nextSession = (com.lanroren.android.SessionInfo) sessions.stream().filter(new ItemFilter(1)).findFirst().orElse(null);
                String pendingTier = nextSession != null
                        ? nextSession.host
                        : tierName.isEmpty() ? "未知" : tierName;
                addDetailRow("后续等级", pendingTier);
            }
            // Account actions stay disabled while the controller is busy or while any request is
            // pending.
            boolean busy = connected || pendingRequest != 0;
            refreshButton.setEnabled(!busy);
            logoutButton.setEnabled(!busy);
            exchangeButton.setEnabled(!busy);
            // Only an explicit false shows the box; a null, unread state hides it as well as a
            // verified one.
            boolean needsVerification = Boolean.FALSE.equals(emailVerified);
            ViewFactory.setVisibleFlag(renewalBox, needsVerification);
            resendButton.setEnabled(!busy);
            redeemButton.setEnabled(!busy);
            redeemCodeInput.setEnabled(!busy);
            if (Boolean.TRUE.equals(emailVerified)) {
                redeemCodeInput.setText("");
            }
            // The close action is reset on every render. Only the result message below gets one,
            // which clears it through AuthActionTask 4.
            exchangeStatus.setCloseAction(null);
            // A pending e-mail request shows progress with no close action. Otherwise a stored
            // message is shown, styled 2 when the request failed and 1 when it succeeded.
            if (pendingRequest == MODE_REDEEM || pendingRequest == MODE_VERIFY_EMAIL) {
                exchangeStatus.show(1, pendingRequest == MODE_REDEEM ? "正在请求验证邮件" : "正在验证并刷新权益", "", false);
            } else if (!statusMessage.isEmpty()) {
                exchangeStatus.show(lastResult == null ? 1 : 2, statusMessage, lastResult == null ? "" : errorMessage(lastResult), true);
                exchangeStatus.setCloseAction(new AuthActionTask(this, 4));
            } else {
                exchangeStatus.hide();
            }
            ExchangePage.updateStatus(renewalStatus, state);
            // The retry action is removed while busy or while a submission is active, so the
            // banner cannot start a second refresh.
            renewalStatus.showRetry("刷新账号权益", busy || state.submission.active ? null : new ControllerTask(controller, 0));
            // Returning here keeps the signed-out rendering from touching the form.
            return;
        }
        renderLoggedOut(state);
    }

    /**
     * Enables or disables the form, chooses the submit label and fills the banner above the e-mail
     * field.
     */
    public final void renderLoggedOut(com.lanroren.android.StatusSnapshot state) {
        FlagState flag = state.savedAccount;
        boolean connected = state.busy;
        // Busy when there is no stored record, when a request other than login is pending, while
        // connected, or while ButtonState reports busy. A null record always makes busy true, so
        // the && below reads flag.hidden only for a non-null record.
        boolean busy = flag == null || !((pendingRequest == 0 || pendingRequest == 1) && !connected && !ButtonState.isBusy(state));
        // The checkboxes are also disabled when the saved record is marked hidden.
        savePasswordBox.setEnabled(!busy && !flag.hidden);
        autoLoginBox.setEnabled(!busy && !flag.hidden);
        updatePasswordHint();
        passwordInput.setEnabled(!busy);
        loginTab.setEnabled(!busy);
        registerTab.setEnabled(!busy);
        resetTab.setEnabled(!busy);
        emailInput.setEnabled(!busy);
        codeInput.setEnabled(!busy);
        sendCodeButton.setEnabled(!busy);
        submitButton.setEnabled(!busy);
        String submitLabel;
        // The in-progress label applies only while a request is pending and the controller is
        // busy.
        if (pendingRequest != 0 && connected) {
            submitLabel = "处理中";
        } else if (mode == MODE_LOGIN && controller.matchesAccount(emailInput.getText().toString())) {
            submitLabel = "验证密码并重建本账号身份";
        } else {
            submitLabel = mode == MODE_LOGIN ? "登录" : mode == MODE_REGISTER ? "注册" : "重设密码";
        }
        ViewFactory.setTextIfChanged(submitButton, submitLabel);
        // Banner priority: a controller error comes first, then a hint from a completed request,
        // then the registration notice, otherwise the banner is hidden.
        com.lanroren.android.ErrorRecord result = state.lastError;
        // Only the error banner gets a close action. Clearing it first means hint and notice
        // banners have none.
        emailStatus.setCloseAction(null);
        if (result != null) {
            boolean authRejected = ButtonState.hasAuthFailure(state);
            String message = authRejected ? "登录已失效" : operation == MODE_LOGIN ? "登录未完成" : operation == MODE_REGISTER ? "注册未完成" : operation == MODE_RESET ? "密码重设未完成" : "操作未完成";
            emailStatus.show(authRejected ? 2 : 3, message, errorMessage(result), true);
            emailStatus.setCloseAction(new com.lanroren.android.TunnelTask(controller, 11));
        } else if (!hintMessage.isEmpty()) {
            emailStatus.show(1, hintMessage, "", true);
        } else if (mode == MODE_REGISTER) {
            emailStatus.show(1, "验证邮箱后领取三天会员", "注册无需验证码。请核对邮箱，注册后暂不能更换；每台设备限注册一次。", true);
        } else {
            emailStatus.hide();
        }
    }

    /**
     * Lays out a label on the left and the value on the right. The value is single-line,
     * ellipsized at the end and takes the remaining width. Null or empty values add nothing.
     */
    public final void addDetailRow(String label, String value) {
        if (value != null && !value.isEmpty()) {
            LinearLayout row = factory.createHorizontalLayout();
            row.setMinimumHeight(factory.dp(36));
            TextView labelView = factory.createText(label, 13, 0xff55565a);
            row.addView(labelView);
            TextView valueView = factory.createMediumText(value, 13, 0xff131416);
            valueView.setSingleLine(true);
            valueView.setEllipsize(TextUtils.TruncateAt.END);
            valueView.setGravity(Gravity.END);
            LinearLayout.LayoutParams valueParams = ViewFactory.weightParams();
            valueParams.setMarginStart(factory.dp(12));
            row.addView(valueView, valueParams);
            detailList.addView(row);
        }
    }

    /**
     * Choosing the tab already selected does nothing, so the typed password survives. A real
     * switch clears the hint, password and code, then queues TunnelTask 3 on the controller's
     * scheduler, which clears the last error.
     */
    public final void setMode(int newMode) {
        if (mode != newMode) {
            mode = newMode;
            hintMessage = "";
            passwordInput.setText("");
            codeInput.setText("");
            controller.scheduler.execute(new com.lanroren.android.TunnelTask(controller, 3));
            // Restyles the tabs and updates the visible rows for the new mode.
            updateModeTabs();
        }
    }

    /**
     * Applies the current mode to the tab styles, the reset-only code row, the login-only checkbox
     * row, the password autofill hint, the password hint and the submit label.
     */
    public final void updateModeTabs() {
        styleTab(loginTab, mode == MODE_LOGIN);
        styleTab(registerTab, mode == MODE_REGISTER);
        styleTab(resetTab, mode == MODE_RESET);
        ViewFactory.setVisibleFlag(codeRow, mode == MODE_RESET);
        // Register and reset ask autofill for a new password instead of an existing one.
        passwordInput.setAutofillHints(mode == MODE_LOGIN ? View.AUTOFILL_HINT_PASSWORD : "newPassword");
        ViewFactory.setVisibleFlag(checkRow, mode == MODE_LOGIN);
        updatePasswordHint();
        // renderLoggedOut may later replace this label with the busy label or the re-verify label.
        String label = mode == MODE_LOGIN ? "登录" : mode == MODE_REGISTER ? "注册" : "重设密码";
        ViewFactory.setTextIfChanged(submitButton, label);
    }

    /**
     * The selected tab gets a dark rounded background and light text; the others are transparent
     * with grey text.
     */
    public final void styleTab(Button button, boolean selected) {
        int background = selected ? 0xff131416 : Color.TRANSPARENT;
        button.setBackground(factory.createRoundedBackground(background, 9));
        button.setTextColor(selected ? 0xfff3efe5 : 0xff55565a);
        button.setSelected(selected);
    }

    /**
     * Adds a label 14dp below the previous view and a full-width, 50dp-high single-line field 5dp
     * below that label. The field is returned so the caller can set autofill and save options.
     */
    public final EditText addInputField(LinearLayout parent, String label, String hint, int inputType) {
        TextView labelView = factory.createText(label, 12, 0xff55565a);
        factory.addWithTopMargin(parent, labelView, 14);
        EditText input = new EditText(factory.context);
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setHint(hint);
        input.setTextSize(15);
        input.setTextColor(0xff131416);
        input.setHintTextColor(0xff6b6b68);
        input.setBackground(factory.createRoundedBackground(0xfff5f3ed, 10));
        input.setPadding(factory.dp(14), 0, factory.dp(14), 0);
        input.setLayoutParams(new LinearLayout.LayoutParams(-1, factory.dp(50)));
        factory.addWithTopMargin(parent, input, 5);
        return input;
    }

    /**
     * Results for any other id are ignored. Clearing pendingRequest before the final render
     * re-enables the form. A null result means success and picks the hint through
     * HashUtil.decrementChecked. A failure leaves the hint as it was.
     */
    public final void onRegisterResult(int requestId, com.lanroren.android.ErrorRecord result) {
        if (pendingRequest != requestId) return;
        pendingRequest = 0;
        if (result == null) {
            hintMessage = switch (com.lanroren.android.HashUtil.decrementChecked(requestId)) {
                case 1 -> "注册成功，请登录后验证邮箱，领取三天会员";
                case 2 -> "密码已重设，请用邮箱登录";
                case 3 -> "若邮箱已注册，将收到验证码";
                default -> "";
            };
            // After a reset, hasSavedLogin stops offering the old saved password until the user
            // signs in.
            if (requestId == 3) resetDone = true;
            if (requestId == 2 || requestId == 3) {
                // mode is set directly rather than through setMode, because setMode would clear
                // the hint chosen just above and queue another controller task.
                mode = MODE_LOGIN;
                updateModeTabs();
            }
        }
        renderState(controller.currentState);
    }

    /**
     * Stores the outcome, picks statusMessage and renders again; results for other ids are
     * ignored. Messages are checked in this order: success, verification failed although the
     * profile already reads verified, invalid token, unknown outcome where nothing is retried,
     * then a generic failure.
     */
    public final void onEmailResult(int requestId, com.lanroren.android.ErrorRecord result) {
        if (pendingRequest != requestId) return;
        pendingRequest = 0;
        lastResult = result;
        if (result == null) statusMessage = requestId == MODE_REDEEM ? "验证邮件请求已受理，请查收邮箱" : "邮箱已验证，账号权益已刷新";
        else if (requestId == MODE_VERIFY_EMAIL && Boolean.TRUE.equals(controller.currentState.profile.verified)) statusMessage = "邮箱已验证；状态刷新未完成，请刷新";
        else if ("EMAIL_TOKEN_INVALID".equals(result.reason())) statusMessage = errorMessage(result);
        else if ("UNKNOWN".equals(result.detail())) statusMessage = requestId == MODE_REDEEM ? "邮件发送结果未确认，请先查收邮箱；不会自动重发" : "验证结果未确认，请先刷新账号；不会自动重试";
        else statusMessage = requestId == MODE_REDEEM ? "邮件发送未完成" : "邮箱验证未完成";
        renderState(controller.currentState);
    }

    /**
     * Maps known server reason codes to fixed text and falls back to the record's own message for
     * any other code; EMAIL_SEND_COOLDOWN, for example, asks the user to wait 60 seconds.
     */
    public static String errorMessage(com.lanroren.android.ErrorRecord result) {
        return switch (result.reason()) {
            case "REGISTRATION_NOT_CONFIGURED" -> "邮件服务或赠送会员尚未配置，请联系管理员。";
            case "EMAIL_SEND_COOLDOWN" -> "请等待 60 秒后再获取验证码。";
            case "EMAIL_IP_DAILY_LIMIT" -> "此网络今天的邮件次数已达上限，请稍后重试。";
            case "EMAIL_TOKEN_INVALID" -> "验证码无效或已过期，请重新获取。";
            case "REGISTRATION_DEVICE_USED" -> "此设备已注册，请用原邮箱登录或找回密码。";
            case "REGISTRATION_IP_DAILY_LIMIT" -> "此网络今天的注册次数已达上限，请稍后再试。";
            default -> result.message();
        };
    }
}
