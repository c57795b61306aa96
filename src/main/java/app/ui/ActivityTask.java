/*
 * Runs one MainActivity action chosen by kind: opening settings while starting a controller task,
 * showing the exchange or route panel, dismissing the overlay, switching to tab 3, or handling the
 * notification permission. Kinds 0 to 4 are fixed cases, and every other value, negatives
 * included, takes the notification branch.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanroren.android.MainActivity;
import com.lanroren.android.LanroRen;
import com.lanroren.android.TunnelTask;
import com.lanroren.android.VpnSessionController;

public final class ActivityTask implements Runnable {
   public final int kind;
   public final MainActivity activity;

   public ActivityTask(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            // settingsOpen is set before TunnelTask kind 1 is scheduled, and navigation is updated
            // last so it sees the new flag.
            MainActivity target = this.activity;
            target.settingsOpen = true;
            VpnSessionController controller = target.controller;
            controller.scheduler.execute(new TunnelTask(controller, 1));
            target.updateNavigation();
            break;
         case 1:
            this.activity.showPanel(new ExchangePage(this.activity));
            break;
         case 2:
            this.activity.dismissOverlay();
            break;
         case 3:
            this.activity.setTab(3);
            break;
         case 4:
            this.activity.showPanel(new RoutePage(this.activity));
            break;
         default:
            // Ask for the notification permission, or open the system settings page once it was refused
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
               && this.activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
               && (
                  !this.activity.getPreferences(Context.MODE_PRIVATE).getBoolean("start_notification_requested", false)
                     || this.activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")
               )) {
               // The flag is saved before the dialog opens, so once it is set the dialog is asked
               // for again only while a rationale should be shown. Example: a first tap on API 33
               // without the grant requests it, and after a permanent denial the rationale is
               // false, so the settings page opens instead.
               this.activity
                  .getPreferences(Context.MODE_PRIVATE)
                  .edit()
                  .putBoolean("start_notification_requested", true)
                  .apply();
               this.activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 11);
               return;
            }

            VpnStatusSheet sheet = this.activity.controller.systemChecker;
            // Reached below API 33, when the permission is already granted, or after a refusal;
            // the intent targets this app's notification settings, using the package name from the
            // controller's systemChecker target.
            Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
               .putExtra(
                  "android.provider.extra.APP_PACKAGE", ((LanroRen) sheet.target).getPackageName()
               );

            MainActivity owner;
            try {
               this.activity.startActivity(intent);
               return;
            } catch (RuntimeException e) {
               owner = this.activity;
            }

            owner.showToast("系统没有提供这个设置入口");
      }
   }
}
