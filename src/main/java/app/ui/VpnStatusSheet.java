/*
 * One class with two uses, chosen by constructor, both kept in the single target field. Built with
 * a LanroRen service, target is that service, and buildStatus queries connectivity, notification
 * and power services into a SettingsSnapshot. Built with the activity, target is a confirmation
 * layout for stopping and exiting, and getLayout returns it for the bottom sheet. Calling a method
 * meant for the other form throws ClassCastException on the cast.
 */
package app.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;
import android.widget.LinearLayout;

import com.lanroren.android.MainActivity;
import com.lanroren.android.LanroRen;
import com.lanroren.android.TaskRunnable;

public final class VpnStatusSheet implements SheetHost {
    // root layout of the exit sheet, or the application when used for status snapshots
    public final Object target;

    public VpnStatusSheet(LanroRen vpnService) {
        this.target = vpnService;
    }

    /**
     * The stop button spans the leftover width through weight 1 and the cancel button is fixed at
     * 92dp; cancel uses ActivityTask code 2, the same as the header's close button.
     */
    public VpnStatusSheet(MainActivity mainActivity, TaskRunnable stopAndClose) {
        ViewFactory ui = mainActivity.viewFactory;
        target = ui.createVerticalLayout();
        LinearLayout s = (LinearLayout) target;
        s.addView(BottomSheet.createHeader(ui, mainActivity, "退出并停止加速？", null));
        LinearLayout body = ui.createVerticalLayout();
        body.setPadding(ui.dp(18), ui.dp(4), ui.dp(18), ui.dp(18));
        body.addView(ui.createText("本地隧道会先停止。", 14, 0xff55565a));
        LinearLayout actions = ui.createHorizontalLayout();
        actions.addView(
                ui.createActionButton(2, 52, new ActionTask(mainActivity, stopAndClose, 0), "停止并退出")
                , new LinearLayout.LayoutParams(0, ui.dp(52), 1));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ui.dp(92), ui.dp(52));
        cancelParams.setMarginStart(ui.dp(10));
        actions.addView(
                ui.createActionButton(3, 52,
                        new ActivityTask(mainActivity, 2), "取消"),
                cancelParams);
        ui.addWithTopMargin(body, actions, 16);
        s.addView(body);
    }

    /**
     * vpnAuthorized and networkBlocked pass through unchanged and may be null. Arguments are
     * positional, so swapping two Booleans still compiles.
     */
    public com.lanroren.android.SettingsSnapshot buildStatus(Boolean networkBlocked, Boolean vpnAuthorized) {
        // Works only on an instance built from the service constructor.
        LanroRen vpnService = ((LanroRen) target);
        ConnectivityManager connectivityManager = vpnService.getSystemService(ConnectivityManager.class);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        // With no active network, both capabilities and link properties stay null, which yields
        // transport "NONE", private DNS off and an empty server name.
        NetworkCapabilities capabilities = activeNetwork == null
                ? null
                : connectivityManager.getNetworkCapabilities(activeNetwork);
        LinkProperties linkProperties = activeNetwork == null ? null : connectivityManager.getLinkProperties(activeNetwork);
        PowerManager powerManager = vpnService.getSystemService(PowerManager.class);
        NotificationManager notificationManager = vpnService.getSystemService(NotificationManager.class);
        // A missing "vpn" channel yields null for the channel-enabled value instead of false.
        NotificationChannel channel = notificationManager.getNotificationChannel("vpn");
        return new com.lanroren.android.SettingsSnapshot(
                vpnAuthorized,
                notificationManager.areNotificationsEnabled(),
                channel == null ? null : channel.getImportance() != NotificationManager.IMPORTANCE_NONE,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        || vpnService.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED,
                vpnService.getSystemService(ActivityManager.class).isBackgroundRestricted(),
                powerManager.isIgnoringBatteryOptimizations(vpnService.getPackageName()),
                powerManager.isPowerSaveMode(),
                powerManager.isDeviceIdleMode(),
                powerManager.isInteractive(),
                linkProperties != null && linkProperties.isPrivateDnsActive(),
                linkProperties == null || linkProperties.getPrivateDnsServerName() == null
                        ? ""
                        : linkProperties.getPrivateDnsServerName(),
                transportName(capabilities),
                networkBlocked);
    }

    /**
     * Checks run in a fixed order, so a network carrying both VPN and Wi-Fi transports reports
     * "VPN"; a null argument gives "NONE" and no matching transport gives "OTHER".
     */
    public static String transportName(NetworkCapabilities capabilities) {
        if (capabilities == null) return "NONE";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "VPN";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "WIFI";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "CELLULAR";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ETHERNET";
        return "OTHER";
    }

    @Override
    public LinearLayout getLayout() {
        // Only valid on the exit-sheet form; on the service form the cast throws.
        return ((LinearLayout) target);
    }
}
