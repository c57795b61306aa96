/*
 * Holds the child views of one list row; every field starts null until assigned.
 */
package app.ui;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public final class RowHolder {
	public TextView title;
	public TextView subtitle;
	public TextView detail;
	public ImageView icon;
	public ImageButton menuButton;

	public RowHolder() {
	}
}
