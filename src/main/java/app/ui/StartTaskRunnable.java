/*
 * Starts a selection request for an AppSelectCard at most once while the card is locked. It sets
 * the lock, records a fresh token object on the controller, and schedules a SelectionTask on the
 * controller's scheduler. The task's result goes to a ConnectResultConsumer bound to the card and
 * activity.
 */
package app.ui;

import api.ApiClient;

import com.lanroren.android.MainActivity;
import com.lanroren.android.SelectionTask;
import com.lanroren.android.VpnSessionController;

public final class StartTaskRunnable implements Runnable {
	public final AppSelectCard owner;
	public final String url;
	public final boolean force;
	public final MainActivity callback;

	public StartTaskRunnable(AppSelectCard appSelectCard, String str, boolean force, MainActivity callback) {
		this.owner = appSelectCard;
		this.url = str;
		this.force = force;
		this.callback = callback;
	}

	@Override public final void run() {
		AppSelectCard appSelectCard = this.owner;
		String str = this.url;
		boolean force = this.force;
		MainActivity callback = this.callback;
		// Any run while the card is already locked does nothing, so repeated taps do not schedule
		// duplicate tasks.
		if (!appSelectCard.locked) {
			appSelectCard.locked = true; 
			VpnSessionController vpnController = appSelectCard.service;
			ConnectResultConsumer completion = new ConnectResultConsumer(appSelectCard, callback);
			ApiClient apiClient = vpnController.apiClient;
			// A new Object acts as an identity token: the same instance is stored in
			// retiredAttempt and passed to the task, before the task is queued.
			Object operation = new Object();
			vpnController.retiredAttempt.set(operation);
			vpnController.scheduler.execute(new SelectionTask(vpnController, operation, apiClient, str, force, completion));
		}
	}
}
