/*
 * On long press, opens an AppSelectCard for the row's name. It uses the enabled flag fixed at
 * construction rather than reading the panel's mode.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanroren.android.MainActivity;
import com.lanroren.android.SessionParams;

public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
	public final AppListPanel panel;
	public final MainActivity activity;
	public final boolean enabled;

	public ItemLongClickListener(AppListPanel panel, MainActivity activity, boolean enabled) {
		this.panel = panel;
		this.activity = activity;
		this.enabled = enabled;
	}

	@Override
	public final boolean onItemLongClick(AdapterView adapter, View view, int position, long id) {
		String name = ((SessionParams) this.panel.filtered.get(position)).name;
		MainActivity mainActivity = this.activity;
		boolean enabled = this.enabled;
		mainActivity.showPanel(new AppSelectCard(mainActivity, name, enabled));
		// Returning true consumes the long press.
		return true;
	}
}
