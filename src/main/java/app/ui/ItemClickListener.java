/*
 * Opens an AppSelectCard for the tapped row. It takes the name from panel.filtered at the row
 * position and uses the panel's appMode.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanroren.android.SessionParams;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
	public final AppListPanel panel;

	public ItemClickListener(AppListPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		AppListPanel panel = this.panel;
		panel.activity.showPanel(new AppSelectCard(panel.activity, ((SessionParams) panel.filtered.get(position)).name, panel.appMode));
	}
}
