/*
 * Click handler bound to one row's item; opens an AppSelectCard for that item's name with the
 * owning adapter's panel appMode.
 */
package app.ui;

import android.view.View;

import com.lanroren.android.SessionParams;

public final class RowClickListener implements View.OnClickListener {
	public final SessionParams item;
	public final AppListAdapter owner;

	public RowClickListener(AppListAdapter owner, SessionParams item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onClick(View view) {
		AppListPanel panel = this.owner.panel;
		panel.activity.showPanel(new AppSelectCard(panel.activity, this.item.name, panel.appMode));
	}
}
