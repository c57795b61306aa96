/*
 * Renders the panel's filtered product list as recyclable list rows, reading all of its data from
 * the owning AppListPanel: filtered, limit, source, appMode, the ViewFactory and the activity's
 * icon loader. The panel rebuilds filtered and calls notifyDataSetChanged, and the ListView then
 * asks this adapter for a count and for rows. getView builds a row's views once, keeps them in a
 * RowHolder stored as the view tag, and rebinds that holder for each position the ListView
 * recycles the row into.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanroren.android.R;
import com.lanroren.android.SessionParams;
import com.lanroren.android.StatusSnapshot;

public final class AppListAdapter extends BaseAdapter
{
	
	// ===============================================================================
	// FIELDS
	// ===============================================================================
	
	public final AppListPanel panel;
	
	// ===============================================================================
	// CONSTRUCTOR
	// ===============================================================================
	
	public AppListAdapter(AppListPanel panel)
	{
		this.panel = panel;
	}
	
	// ===============================================================================
	// METHODS
	// ===============================================================================
	
	// === PUBLIC ===
	
	@Override
	public int getCount()
	{
		// Shows at most panel.limit rows even when more entries pass the filter. For example, 200
		// filtered entries with limit 60 give 60 rows, and 10 entries give 10.
		return Math.min(panel.limit, panel.filtered.size());
	}
	
	@Override
	public Object getItem(int position)
	{
		// There is no bounds check here, because the ListView only asks for positions below
		// getCount, which never exceeds filtered.size().
		return panel.filtered.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// A position that filtered no longer holds, asked for after the list emptied, has no id.
		if (position >= panel.filtered.size()) return AdapterView.INVALID_ROW_ID;
		// The id is the hash of the product name, so two products with equal names get equal ids.
		return panel.filtered.get(position).name.hashCode();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A non-null convertView is a row this adapter built earlier, and it already carries a
		// RowHolder tag.
		View row = convertView;
		AppListPanel panel = this.panel;
		final RowHolder holder;
		
		// All views for a new row are built in this branch, and the binding code below only sets
		// their contents.
		if (row == null)
		{
			holder = new RowHolder();
			ViewFactory ui = panel.ui;
			
			LinearLayout rowLayout = ui.createHorizontalLayout();
			row = rowLayout;
			
			rowLayout.setMinimumHeight(ui.dp(64));
			int hPadding = ui.dp(12), vPadding = ui.dp(10);
			rowLayout.setPadding(hPadding, vPadding, ui.dp(4), vPadding);
			AbsListView.LayoutParams listParams = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			row.setLayoutParams(listParams);
			
			holder.icon = new ImageView(ui.context);
			// The icon is hidden from accessibility services, and the menu button gets a spoken
			// description per product below.
			holder.icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			int size = ui.dp(44);
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(size, size);
			imageParams.setMarginEnd(ui.dp(12));
			rowLayout.addView(holder.icon, imageParams);
			
			// Text Container
			LinearLayout textContainer = ui.createVerticalLayout();
			
			// Title
			TextView title = ui.createBoldText("", 15.5f, 0xFF131416);
			title.setSingleLine(true);
			title.setEllipsize(TextUtils.TruncateAt.END);
			holder.title = title;
			textContainer.addView(title, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// Tags Layout
			ViewGroup linearLayout = ui.createHorizontalLayout();
			
			// The "已选" (selected) tag is made once and is only toggled visible per row.
			holder.detail = ui.createTagText("已选", 0xFFC6F135, 0xFF131416);
			TextView subtitle = ui.createTagText("", 0xFFF6E3D3, 0xFFA8420A);
			holder.subtitle = subtitle;
			
			for (TextView tag : new TextView[]{holder.detail, subtitle})
			{
				LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				int margin = ui.dp(6);
				tagParams.setMarginStart(margin);
				linearLayout.addView(tag, tagParams);
			}
			
			ui.addWithTopMargin(textContainer, linearLayout, 4f);
			
			rowLayout.addView(textContainer, ViewFactory.weightParams());
			
			// Menu Button
			holder.menuButton = ui.createIconButton(R.drawable.ic_more, 0xFF55565A, new NoopTask(), "详情");
			// The button is made non-focusable so the ListView still delivers row clicks and long
			// clicks to the panel's item listeners.
			holder.menuButton.setFocusable(false);
			rowLayout.addView(holder.menuButton);
			
			// The holder is stored in the tag so that a recycled row can find its child views
			// without searching for them.
			row.setTag(holder);
		}
		else
		{
			holder = (RowHolder) row.getTag();
		}
		
		// Bind Data
		SessionParams product = panel.filtered.get(position);
		// The title shows the product's region field, and the text is only set when it differs,
		// which avoids extra relayout on rebinds.
		ViewFactory.setTextIfChanged(holder.title, product.region);
		
		StatusSnapshot source = panel.source;
		// The first tag is the package name. A product with no tags passes an empty string.
		String iconUrl = product.tags.isEmpty() ? "" : (String) product.tags.get(0);
		panel.activity.loader.loadIcon(holder.icon, iconUrl, product.region, product.version);
		
		// A null source means no snapshot has arrived yet, so no row is marked selected. In app
		// mode the row is compared with appSelection, otherwise with gameSelection.
		boolean isSelected = source != null && product.name.equals(
			panel.appMode ? source.appSelection : source.gameSelection);
		ViewFactory.setVisibleFlag(holder.detail, isSelected);
		
		// The subtitle tag is hidden only when the product has at least one allowed kind and every
		// one of them passes ItemFilter(0x5). An empty allowedKinds list always leaves the tag
		// shown.
		boolean hideSubtitle = !product.allowedKinds.isEmpty() && product.allowedKinds.stream()
			.allMatch(new ItemFilter(0x5));
		ViewFactory.setVisibleFlag(holder.subtitle, !hideSubtitle);
		
		if (!hideSubtitle)
		{
			String text = "";
			// A shown subtitle reads "未安装" (not installed) when hasKindMatch is false, and
			// otherwise it is set to an empty string.
			if (!product.hasKindMatch())
			{
				text = "未安装";
			}
			ViewFactory.setTextIfChanged(holder.subtitle, text);
		}
		
		// Button Action
		holder.menuButton.setContentDescription(product.region + " 详情");
		// The listener is replaced on each bind, because a recycled row would otherwise keep the
		// product it was first bound to.
		holder.menuButton.setOnClickListener(new RowClickListener(this, product));
		
		return row;
	}
	
}
