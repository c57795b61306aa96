/*
 * On each search edit, shows the clear button only while the text is non-empty and refilters the
 * panel. Resetting limit to 60 first makes the new results start at the first page, rather than at
 * a size left by earlier scrolling.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageButton;

public final class SearchTextWatcher implements TextWatcher {
	public final ImageButton button;
	public final AppListPanel owner;

	public SearchTextWatcher(AppListPanel owner, ImageButton button) {
		this.owner = owner;
		this.button = button;
	}

	@Override // android.text.TextWatcher
	public final void afterTextChanged(Editable editable) {
		boolean z = editable.length() > 0;
		ViewFactory.setVisibleFlag(this.button, z);
		AppListPanel panel = this.owner;
		panel.limit = 60;
		panel.applyFilter();
	}

	@Override // android.text.TextWatcher
	public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
	}

	@Override // android.text.TextWatcher
	public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
	}
}
