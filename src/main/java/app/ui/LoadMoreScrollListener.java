/*
 * Pages in more rows while scrolling. When the last visible position comes within 8 of limit and
 * more filtered rows exist, limit grows by 60, capped at the filtered size, and an adapter task is
 * posted to the list view.
 */
package app.ui;

import android.view.View;
import android.widget.AbsListView;

import java.util.Objects;

public final class LoadMoreScrollListener implements AbsListView.OnScrollListener {
	public final AppListPanel owner;

	public LoadMoreScrollListener(AppListPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (visibleItemCount > 0) {
			AppListPanel panel = this.owner;
			int limit = panel.limit;
			// Example: limit 60, 150 rows and positions 45 to 52 visible give 53 >= 52, so limit
			// becomes 120.
			if (firstVisibleItem + visibleItemCount >= limit - 8 && limit < panel.filtered.size()) {
				panel.limit = Math.min(panel.filtered.size(), panel.limit + 60);
				View listView = panel.listView;
				AppListAdapter adapter = panel.adapter;
				Objects.requireNonNull(adapter);
				listView.post(new ActionRunnable(adapter, 4));
			}
		}
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
