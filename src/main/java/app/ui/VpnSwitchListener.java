package app.ui;

import android.widget.CompoundButton;

import com.lanroren.android.AutoLaunchToggle;
import com.lanroren.android.NullOperator;
import com.lanroren.android.VpnSessionController;

public final class VpnSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsPage guard;
    public final VpnSessionController state;

    public VpnSwitchListener(SettingsPage guard, VpnSessionController state) {
        super();
        this.guard = guard;
        this.state = state;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        SettingsPage guard = this.guard;
        VpnSessionController state = this.state;
        // Changes are ignored while the guard's update flag is set.
        if (!guard.pendingChange) {
            // This is set before the refresh is queued, so the controller already holds the new
            // value when the task is built.
            state.autoLaunchSingle = checked;
            // Only the off transition touches pendingLaunch, and it does so through an atomic
            // update.
            if (!checked) state.pendingLaunch.updateAndGet(new NullOperator(0));
            state.refreshStatusAsync(new AutoLaunchToggle(state, checked));
        }
    }
}
