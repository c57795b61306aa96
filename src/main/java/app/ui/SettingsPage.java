/*
 * Builds the settings screen's whole view tree in its constructor: a top bar with a back button
 * and title, then a scrolling column of cards. Buttons and rows are wired to ControllerTask,
 * SettingsTask and ActivityTask objects bound to the activity or its VpnSessionController, and the
 * auto-launch switch reports to a VpnSwitchListener that gets this page. The views stored in
 * fields start empty or unset: the saved-login text, clear button, status rows and connection
 * text. They are kept so other code can fill them in after construction.
 */
package app.ui;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.lanroren.android.MainActionRunnable;
import com.lanroren.android.MainActivity;
import com.lanroren.android.R;

public final class SettingsPage {
    public final ViewFactory uiHelper;
    public final LinearLayout root;
    public final Switch autoLaunchSwitch;
    public final TextView savedLogin;
    public final Button clearButton;
    public final StatusRow vpnRow;
    public final StatusRow notifyRow;
    public final StatusRow backgroundRow;
    public final TextView connectionInfo;
    public boolean pendingChange;

    public SettingsPage(MainActivity activity, MainActionRunnable backAction) {
        // Every view below is created through the activity's ViewFactory, which supplies the
        // context and dp conversion.
        uiHelper = activity.viewFactory;
        com.lanroren.android.VpnSessionController vpnService = activity.controller;
        root = uiHelper.createVerticalLayout();
        LinearLayout top = uiHelper.createHorizontalLayout();
        top.setPadding(uiHelper.dp(6), 0, uiHelper.dp(16), 0);
        top.setMinimumHeight(uiHelper.dp(60));
        top.addView(uiHelper.createIconButton(R.drawable.ic_back, 0xff131416,backAction, "返回"));
        ViewGroup.MarginLayoutParams titleParams = ViewFactory.weightParams();
        titleParams.setMarginStart(uiHelper.dp(4));
        top.addView(uiHelper.createBoldText("设置", 20, 0xff131416), titleParams);
        root.addView(top);
        ScrollView scrollView = new ScrollView(uiHelper.context);
        LinearLayout content= uiHelper.createVerticalLayout();
        content.setPadding(uiHelper.dp(16), 0, uiHelper.dp(16), uiHelper.dp(18));
        scrollView.addView(content);
        // -1 is MATCH_PARENT; zero height with weight 1 lets the scroll view take all height left
        // under the top bar.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
        ViewGroup card = uiHelper.createCard(8);
        LinearLayout autoRow = uiHelper.createHorizontalLayout();
        autoRow.addView(uiHelper.createMediumText("加速后自动打开游戏", 14, 0xff131416),
                ViewFactory.weightParams());
        autoLaunchSwitch = new Switch(uiHelper.context);
        autoLaunchSwitch.setContentDescription("加速后自动打开游戏");
        // The listener gets both this page and the controller, so switch changes go through the
        // controller instead of being handled here.
        autoLaunchSwitch.setOnCheckedChangeListener(
                new VpnSwitchListener(this, vpnService));
        autoRow.addView(autoLaunchSwitch);
        card.addView(autoRow);
        content.addView(card);
        LinearLayout cacheRow = uiHelper.createHorizontalLayout();
        cacheRow.setMinimumHeight(uiHelper.dp(50));
        cacheRow.addView(uiHelper.createMediumText("启动 MTU 缓存", 14, 0xff131416),
                ViewFactory.weightParams());
        // Each ControllerTask is bound to the same controller with a different integer code (3
        // here, 4 for the login clear, 5 for reload), and that code picks which controller action
        // the button runs.
        cacheRow.addView(uiHelper.createTextButton("清除", 0xff131416,
                new ControllerTask(vpnService, 3)));
        card.addView(cacheRow);
        LinearLayout loginRow = uiHelper.createHorizontalLayout();
        loginRow.setMinimumHeight(uiHelper.dp(50));
        LinearLayout loginText = uiHelper.createVerticalLayout();
        loginText.addView(uiHelper.createMediumText("保存的登录", 14, 0xff131416));
        // Starts empty; the saved-login description is written here later.
        savedLogin = uiHelper.createText("", 12, 0xff55565a);
        loginText.addView(savedLogin);
        loginRow.addView(loginText, ViewFactory.weightParams());
        clearButton = uiHelper.createTextButton("清除", 0xff131416,
                new ControllerTask(vpnService, 4));
        loginRow.addView(clearButton);
        card.addView(loginRow);
        // A section label whose trailing button reloads the permission and background status
        // through ControllerTask code 5.
        uiHelper.addWithTopMargin(content, uiHelper.createLabeledRow("权限与后台",
                uiHelper.createTextButton("重新读取", 0xff55565a,
                        new ControllerTask(vpnService, 5))), 8);
        // card is reused: the first card has already been added to content, so this new one holds
        // the three status rows.
        card = uiHelper.createCard(2);
        // The VPN and background rows open system settings through SettingsTask codes 0 and 1; the
        // notification row uses ActivityTask code 5 instead.
        vpnRow = new StatusRow(this, "VPN", "系统设置",
                new SettingsTask(activity, vpnService, 0));
        card.addView(vpnRow.row);
        card.addView(uiHelper.createDivider());
        notifyRow = new StatusRow(this, "通知", "设置",
                new ActivityTask(activity, 5));
        card.addView(notifyRow.row);
        card.addView(uiHelper.createDivider());
        backgroundRow = new StatusRow(this, "后台", "应用设置",
                new SettingsTask(activity, vpnService, 1));
        card.addView(backgroundRow.row);
        uiHelper.addWithTopMargin(content, card, 2);
        // A label with no trailing button, introducing the connection-info card.
        uiHelper.addWithTopMargin(content, uiHelper.createLabeledRow("当前连接",null), 8);
        card = uiHelper.createCard(12);
        connectionInfo = uiHelper.createText("", 12, 0xff55565a);
        card.addView(connectionInfo);
        uiHelper.addWithTopMargin(content, card, 2);
        card = uiHelper.createCard(2);
        LinearLayout supportRow = uiHelper.createHorizontalLayout();
        supportRow.setMinimumHeight(uiHelper.dp(50));
        supportRow.addView(uiHelper.createMediumText("诊断信息", 14, 0xff131416),
                ViewFactory.weightParams());
        supportRow.addView(uiHelper.createTextButton("复制", 0xff131416,
                new SettingsTask(vpnService,activity)));
        card.addView(supportRow);
        uiHelper.addWithTopMargin(content, card, 12);
        uiHelper.addWithTopMargin(
                content, uiHelper.createMonoText("Lumen Android 1.0.5", 11, 0xff55565a), 12);
    }
}
