/*
 * Performs one panel action by code. 0 shows tab 1 with paging reset and the list at the top; 1
 * and any unknown code clear the search box; 2 runs actionCallback if it is set; 3 switches the
 * activity to tab 4.
 */
package app.ui;

public final class ViewActionTask implements Runnable {
	public final int action;
	public final AppListPanel target;

	public ViewActionTask(AppListPanel target, int action) {
		this.action = action;
		this.target = target;
	}

	@Override // java.lang.Runnable
	public final void run() {
		switch (this.action) {
			case 0: {
				AppListPanel panel = this.target;
				panel.selectedTab = 1;
				panel.limit = 60;
				panel.updateTabs();
				panel.applyFilter();
				panel.listView.setSelection(0);
				return;
			}
			case 1:
				// Clearing through setText lets any attached TextWatcher react as if the user had
				// deleted the text.
				this.target.searchBox.setText("");
				return;
			case 2:
				Runnable runnable = this.target.actionCallback;
				if (runnable != null) {
					runnable.run();
					return;
				}
				return;
			case 3:
				this.target.activity.setTab(4);
				return;
			default:
				this.target.searchBox.setText("");
				return;
		}
	}
}
