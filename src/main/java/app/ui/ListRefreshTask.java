/*
 * Asks the panel's store for an asynchronous status refresh, passing a ResetTask built with mode 2
 * when enabled and mode 1 otherwise.
 */
package app.ui;

import com.lanroren.android.ResetTask;
import com.lanroren.android.VpnSessionController;

public final class ListRefreshTask implements Runnable {
	public final AppListPanel target;
	public final boolean enabled;

	public ListRefreshTask(AppListPanel target, boolean enabled) {
		this.target = target;
		this.enabled = enabled;
	}

	@Override
	public final void run() {
		VpnSessionController store = this.target.store;
		boolean enabled = this.enabled;
		if (enabled) {
			store.refreshStatusAsync(new ResetTask(store, 2));
		} else {
			store.refreshStatusAsync(new ResetTask(store, 1));
		}
	}
}
