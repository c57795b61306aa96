/*
 * Switches tabs. Action 0 treats data as an AppListPanel: it selects tab mode, resets paging to
 * 60, refreshes tabs and filter, and scrolls to the top. Any other action treats data as a
 * MainActivity and calls setTab(mode); data must match the action, or the cast throws
 * ClassCastException.
 */
package app.ui;

import com.lanroren.android.MainActivity;

public final class TabSelectTask implements Runnable {
	public final int action;
	public final Object data;
	public final int mode;

	public TabSelectTask(Object data, int mode, int action) {
		this.action = action;
		this.data = data;
		this.mode = mode;
	}

	@Override // java.lang.Runnable
	public final void run() {
		switch (this.action) {
			case 0: {
				AppListPanel panel = (AppListPanel) this.data;
				panel.selectedTab = mode;
				panel.limit = 60;
				panel.updateTabs();
				panel.applyFilter();
				panel.listView.setSelection(0);
				return;
			}
			default:
				MainActivity mainActivity = (MainActivity) this.data;
				mainActivity.setTab(mode);
				return;
		}
	}
}
