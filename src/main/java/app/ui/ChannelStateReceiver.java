/*
 * Handles broadcasts for two kinds of owner, chosen by kind. Kind 0 casts target to StarLoaderView
 * and refreshes its animation state. Any other kind casts target to GameVpnService. It tracks
 * whether the service's "vpn" notification channel is blocked, reposts the service notification
 * when that channel is unblocked, and then schedules a DispatchTask on the controller with the
 * service's networkBlocked value.
 */
package app.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanroren.android.DispatchTask;
import com.lanroren.android.GameVpnService;
import com.lanroren.android.VpnSessionController;

public final class ChannelStateReceiver extends BroadcastReceiver {
    // ===============================================================================
    // FIELDS
    // ===============================================================================
    
    public final int kind;
    /**
     * Its type must match kind, or the casts in onReceive throw ClassCastException.
     */
    public final Object target;
    
    // ===============================================================================
    // CONSTRUCTOR
    // ===============================================================================
    
    public ChannelStateReceiver(Object obj, int i) {
        super();
        this.kind = i;
        this.target = obj;
    }
    
    // ===============================================================================
    // METHODS
    // ===============================================================================
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                ((StarLoaderView) target).updateAnimationState();
                break;
            default:
                // Only channel block-state broadcasts run this block. Any other action skips it
                // and goes straight to the dispatch below.
                if ("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED".equals(intent.getAction())) {
                    // A block-state change for any other channel returns early, and then no
                    // dispatch is scheduled either.
                    if (!"vpn".equals(intent.getStringExtra("android.app.extra.NOTIFICATION_CHANNEL_ID"))) {
                        return;
                    }
                    NotificationManager notificationManager = ((GameVpnService) target).getSystemService(NotificationManager.class);
                    // The importance is read again from the manager, since the broadcast extras
                    // are not used for the new state. A missing channel returns without
                    // dispatching.
                    NotificationChannel channel = notificationManager.getNotificationChannel("vpn");
                    if (channel == null) {
                        return;
                    }
                    GameVpnService service = (GameVpnService) target;
                    boolean wasDisabled = service.channelDisabled;
                    // IMPORTANCE_NONE means the channel is blocked.
                    service.channelDisabled = channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
                    // The notification is reposted only on a change from disabled to enabled, with
                    // notifications allowed app-wide and no stop requested.
                    if (wasDisabled && !((GameVpnService) target).channelDisabled && notificationManager.areNotificationsEnabled() && !((GameVpnService) target).stopRequested.get()) {
                        GameVpnService vpnService = (GameVpnService) target;
                        if (vpnService.lastAttemptId != 0) {
                            // Uses notification id 1. The text reads "本地 VPN 已启动" (local VPN
                            // started) once tunnelStartTime is non-zero, and "正在建立设备会话"
                            // (establishing device session) before that.
                            notificationManager.notify(1, vpnService.buildNotification(vpnService.tunnelStartTime != 0 ? "本地 VPN 已启动" : "正在建立设备会话", true));
                        }
                    }
                }
                GameVpnService service = (GameVpnService) target;
                VpnSessionController vpnSessionController = service.appState;
                Boolean networkBlocked = service.networkBlocked;
                // The task runs on the controller's scheduler and not on the broadcast's thread.
                vpnSessionController.scheduler.execute(new DispatchTask(vpnSessionController, networkBlocked, 1));
                break;
        }
    }
}
