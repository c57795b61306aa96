/*
 * Builds and drives one catalogue screen, in app mode or game mode, with a header, a search box,
 * two tabs, a status banner and a frame that stacks the list, a loading skeleton and an
 * empty-state block. Snapshots arrive through setSource. setSource runs applyFilter only when the
 * entry list, the selection or the busy flag has changed, and applyFilter rebuilds the filtered
 * list that the adapter reads. refreshState then picks which of skeleton, list and empty block is
 * visible and what the banner shows. saveState and restoreState keep the query, tab and limit in a
 * Bundle under a key prefix.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanroren.android.FieldMatcher;
import com.lanroren.android.MainActivity;
import com.lanroren.android.R;
import com.lanroren.android.RouteFilter;
import com.lanroren.android.SessionParams;
import com.lanroren.android.StatusSnapshot;
import com.lanroren.android.VpnSessionController;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

public final class AppListPanel
{
	// ===============================================================================
	// FIELDS
	// ===============================================================================
	
	public final MainActivity activity;
	public final ViewFactory ui;
	public final VpnSessionController store;
	/**
	 * Chooses between app and game wording, and between appSelection and gameSelection, throughout
	 * the panel and its adapter.
	 */
	public final boolean appMode;
	public final LinearLayout root;
	public final EditText searchBox;
	public final Button[] tabButtons = new Button[2];
	public final StatusBanner statusView;
	public final ListView listView;
	public final LinearLayout emptyView;
	public final LinearLayout skeletonView;
	public final TextView titleView;
	public final TextView subtitleView;
	public final Button primaryButton;
	public final Button secondaryButton;
	public final Button cancelButton;
	/**
	 * The adapter reads filtered, limit and source straight from this panel, so these fields must
	 * be replaced before notifyDataSetChanged is called.
	 */
	public final AppListAdapter adapter = new AppListAdapter(this);
	public Runnable actionCallback;
	/**
	 * Starts empty, so the adapter shows no rows until a snapshot has been filtered.
	 */
	public List<SessionParams> filtered = List.of();
	public StatusSnapshot source;
	/**
	 * These hold the previous entry list (compared by reference) and the previous selection
	 * string, and setSource uses them to skip refiltering.
	 */
	public List<SessionParams> lastList;
	public String lastFilterKey;
	public boolean busy;
	/**
	 * Holds a tab mode, not a tab index: 2 is the first ("已安装", installed) tab and 1 is the second
	 * ("全部", all) tab.
	 */
	public int selectedTab = 2;
	/**
	 * Caps the number of rows the adapter reports, and saveState and restoreState keep it across
	 * recreation.
	 */
	public int limit = 60;
	
	// ===============================================================================
	// CONSTANTS
	// ===============================================================================
	
	public static final String[] tabLabels = {"已安装", "全部"};
	/**
	 * Maps tab index to mode, in the same order as tabLabels, and updateTabs compares these values
	 * with selectedTab.
	 */
	public static final int[] tabModes = {2, 1};
	
	// ===============================================================================
	// CONSTRUCTOR
	// ===============================================================================
	
	public AppListPanel(MainActivity activity, boolean appMode)
	{
		this.appMode = appMode;
		this.activity = activity;
		this.ui = activity.viewFactory;
		this.store = activity.controller;
		
		LinearLayout column = ui.createVerticalLayout();
		var context = ui.context;
		this.root = column;
		
		// Header
		LinearLayout header = ui.createHorizontalLayout();
		header.setPadding(ui.dp(18), 0, ui.dp(6), 0);
		header.setMinimumHeight(ui.dp(60));
		String title = appMode ? "应用" : "游戏库";
		header.addView(ui.createBoldText(title, 24f, 0xFF131416), ViewFactory.weightParams());
		
		// The "取消选择" (clear selection) button is enabled and shown by setSource, according to the
		// busy flag and whether a selection exists.
		Button exitButton = ui.createTextButton("取消选择", 0xFF131416, new ListRefreshTask(this, appMode));
		cancelButton = exitButton;
		header.addView(exitButton);
		
		Button closeButton = ui.createTextButton("刷新", 0xFF55565A, new ControllerTask(store, 1));
		header.addView(closeButton);
		root.addView(header);
		
		// Search
		LinearLayout searchLayout = ui.createHorizontalLayout();
		searchLayout.setBackground(ui.createRoundedBackground(0xFFF5F3ED, 12));
		searchLayout.setPadding(ui.dp(14), 0, ui.dp(4), 0);
		searchLayout.addView(ui.createIcon(R.drawable.ic_search, 0xFF55565A, 20));
		
		EditText search = new EditText(context);
		search.setBackground(null);
		search.setSingleLine(true);
		search.setTextSize(15);
		search.setTextColor(0xFF131416);
		search.setHintTextColor(0xFF6B6B68);
		search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		search.setHint("搜索");
		search.setPadding(ui.dp(10), 0, ui.dp(4), 0);
		searchLayout.addView(search, new LinearLayout.LayoutParams(
			0, ui.dp(48), 1f));
		searchBox = search;
		
		ImageButton clearBtn = ui.createIconButton(R.drawable.ic_close, 0xFF55565A, new ViewActionTask(this, 1), "清除搜索");
		ViewFactory.setVisibleFlag(clearBtn, false);
		searchLayout.addView(clearBtn);
		// The watcher gets the clear button so that it can change that button as the text changes.
		search.addTextChangedListener(new SearchTextWatcher(this, clearBtn));
		
		LinearLayout searchContainer = ui.createVerticalLayout();
		searchContainer.setPadding(ui.dp(16), 0, ui.dp(16), 0);
		searchContainer.addView(searchLayout);
		root.addView(searchContainer);
		
		// Tabs
		HorizontalScrollView tabScroll = new HorizontalScrollView(context);
		tabScroll.setHorizontalScrollBarEnabled(false);
		LinearLayout tabLayout = ui.createHorizontalLayout();
		tabLayout.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
		// Each tab's task carries that tab's mode from tabModes, not its index.
		for (int i = 0; i < 2; ++i)
		{
			Button tabButton = ui.createActionButton(2, 40, new TabSelectTask(this, tabModes[i], 0), tabLabels[i]);
			tabButton.setTextSize(13.0f);
			tabButtons[i] = tabButton;
			ViewGroup.MarginLayoutParams tabParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(40));
			if (i > 0) tabParams.setMarginStart(ui.dp(8));
			tabLayout.addView(tabButton, tabParams);
		}
		tabScroll.addView(tabLayout);
		root.addView(tabScroll);
		
		// Status
		LinearLayout statusContainer = ui.createVerticalLayout();
		statusContainer.setPadding(ui.dp(16), 0, ui.dp(16), 0);
		StatusBanner banner = new StatusBanner(ui);
		statusView = banner;
		statusContainer.addView(banner.root);
		VpnSessionController store2 = this.store;
		// The retry action needs the controller, so the check fails here at build time if the
		// activity has none.
		Objects.requireNonNull(store2);
		banner.showRetry("重试", new ControllerTask(store2, 1));
		root.addView(statusContainer);
		
		// List
		FrameLayout frame = new FrameLayout(ui.context);
		listView = new ListView(ui.context);
		listView.setAdapter(adapter);
		// The scroll listener is attached to the panel, which owns limit, the field that caps the
		// adapter's row count.
		listView.setOnScrollListener(new LoadMoreScrollListener(this));
		
		listView.setDivider(new ColorDrawable(0x24131416));
		// The divider is kept at least one pixel high even when 1 dp rounds down to zero on
		// low-density screens.
		listView.setDividerHeight(Math.max(1, ui.dp(1)));
		listView.setBackground(ui.createRoundedBackground(0xFFF5F3ED, 12));
		listView.setClipToOutline(true);
		// A transparent selector removes the default pressed highlight from rows.
		listView.setSelector(android.R.color.transparent);
		ViewGroup.MarginLayoutParams listParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		listParams.setMargins(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(12));
		frame.addView(listView, listParams);
		
		listView.setOnItemClickListener(new ItemClickListener(this));
		listView.setOnItemLongClickListener(new ItemLongClickListener(this, activity, appMode));
		
		// Skeleton
		LinearLayout skeleton = ui.createVerticalLayout();
		skeletonView = skeleton;
		skeleton.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), 0);
		LinearLayout skelList = ui.createVerticalLayout();
		skelList.setBackground(ui.createRoundedBackground(0xFFF5F3ED, 12));
		// Each placeholder text bar is 18 dp wider than the one before it: 120, 138, 156 and 174
		// dp for the four rows.
		for (int k = 0; k < 4; ++k)
		{
			if (k > 0) skelList.addView(ui.createDivider());
			LinearLayout row = ui.createHorizontalLayout();
			row.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
			View icon = new View(ui.context);
			icon.setBackground(ui.createRoundedBackground(0xFFDFDCD4, 11));
			row.addView(icon, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
			View textLine = new View(ui.context);
			textLine.setBackground(ui.createRoundedBackground(0xFFDFDCD4, 4));
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ui.dp(120 + k * 18), ui.dp(14));
			textParams.setMarginStart(ui.dp(12));
			row.addView(textLine, textParams);
			skelList.addView(row);
		}
		skeleton.addView(skelList);
		// The list, the skeleton and the empty block share one FrameLayout, and refreshState keeps
		// at most one of them visible.
		frame.addView(skeleton, new FrameLayout.LayoutParams(-1, -1));
		
		// Empty View
		titleView = ui.createBoldText("", 16f, 0xFF131416);
		subtitleView = ui.createText("", 13f, 0xFF55565A);
		LinearLayout emptyBlock = ui.createTitledBlock(titleView, subtitleView);
		emptyView = emptyBlock;
		
		primaryButton = ui.createTextButton("", 0xFF131416, new ViewActionTask(this, 2));
		// showMessage always hides the secondary button, so only the primary button carries an
		// action.
		secondaryButton = ui.createTextButton("", 0xFF131416, new NoopTask(this));
		LinearLayout buttonRow = ui.createHorizontalLayout();
		buttonRow.setGravity(android.view.Gravity.CENTER);
		buttonRow.addView(primaryButton);
		LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		secondaryParams.setMarginStart(ui.dp(16));
		buttonRow.addView(secondaryButton, secondaryParams);
		ui.addWithTopMargin(emptyBlock, buttonRow, 6.0f);
		
		frame.addView(emptyBlock, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Add Frame
		root.addView(frame, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		// Called last, once every tab button exists, so that the default mode 2 tab is drawn as
		// active from the start.
		updateTabs();
	}
	
	// ===============================================================================
	// METHODS
	// ===============================================================================
	
	// === PUBLIC ===
	
	public final void showMessage(String title, String message, String actionText, Runnable callback)
	{
		// message must not be null, because its emptiness decides whether the subtitle is shown.
		ViewFactory.setTextIfChanged(titleView, title);
		ViewFactory.setTextIfChanged(subtitleView, message);
		ViewFactory.setVisibleFlag(subtitleView, !message.isEmpty());
		actionCallback = callback;
		
		// A null actionText hides the primary button, and the callback is stored in actionCallback
		// either way.
		boolean hasAction = (actionText != null);
		Button btn = primaryButton;
		ViewFactory.setVisibleFlag(btn, hasAction);
		if (actionText != null)
		{
			ViewFactory.setTextIfChanged(btn, actionText);
		}
		ViewFactory.setVisibleFlag(secondaryButton, false);
	}
	
	public final void updateTabs()
	{
		for (int i = 0; i < tabButtons.length; ++i)
		{
			// The active tab is drawn with a dark fill and light text, and every other tab is
			// drawn the other way round.
			boolean isActive = (tabModes[i] == selectedTab);
			Button btn = tabButtons[i];
			int fillColor = isActive ? 0xFF131416 : 0xFFF5F3ED;
			int rippleColor = isActive ? 0x33F3EFE5 : 0x1F131416;
			
			btn.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor),
				ui.createRoundedBackground(fillColor, 9), null));
			
			btn.setTextColor(isActive ? 0xFFF3EFE5 : 0xFF131416);
			btn.setSelected(isActive);
		}
	}
	
	public final void applyFilter()
	{
		StatusSnapshot src = this.source;
		// No snapshot has arrived yet, so there is nothing to filter, and refreshState is also
		// skipped because it reads source.
		if (src == null) return;
		
		// The first pass applies FilterPredicate(this, 5) to every entry, before the tab mode and
		// the query are applied.
		List<SessionParams> candidates = (List<SessionParams>) src.entries.stream()
			.filter(new FilterPredicate(this, 5))
			.collect(Collectors.toUnmodifiableList());
			
		String query = searchBox.getText().toString();
		int mode = selectedTab;
		
		String normalizedQuery;
		if (query == null)
		{
			normalizedQuery = "";
		}
		else
		{
			// Locale.ROOT keeps lowercasing independent of the device language. For example, "
			// Foo " becomes "foo".
			normalizedQuery = query.trim().toLowerCase(Locale.ROOT);
		}
		
		// Entries are sorted by four extracted fields in order, and only the third field is
		// compared ignoring case.
		var comparator = Comparator.comparing(new FieldExtractor(8))
			.thenComparing(new FieldExtractor(9))
			.thenComparing(new FieldExtractor(10), String.CASE_INSENSITIVE_ORDER)
			.thenComparing(new FieldExtractor(11));
			
		// The list is replaced with a new unmodifiable list rather than changed in place, so the
		// adapter never sees a list that is only half built.
		this.filtered = (List<SessionParams>) candidates.stream()
			.filter(new FieldMatcher(mode, 1))
			.filter(new RouteFilter(3, normalizedQuery))
			.sorted(comparator)
			.collect(Collectors.toUnmodifiableList());
			
		// The ListView is notified before visibility is recomputed, so the list has current rows
		// when refreshState shows it.
		adapter.notifyDataSetChanged();
		refreshState();
	}
	
	/**
	 * 设置数据源并智能刷新，避免不必要的 Adapter 刷新
	 */
	public final void setSource(StatusSnapshot state)
	{
		this.source = state;
		
		// The busy flag is part of the change check below, so a change in busy alone also
		// refilters and rebinds the rows.
		boolean isBusy = ButtonState.isBusy(state);
		List<SessionParams> newProducts = state.entries;
		String relevantSelection = this.appMode ? state.appSelection : state.gameSelection;
		
		boolean dataChanged = false;
		
		// The entry list is compared by reference, so a new list with equal contents still counts
		// as a change. lastFilterKey starts null, so the first snapshot always refilters.
		// relevantSelection must not be null.
		if (newProducts != this.lastList ||
			!relevantSelection.equals(this.lastFilterKey) ||
			isBusy != this.busy)
		{
			dataChanged = true;
		}
		
		this.busy = isBusy;
		cancelButton.setEnabled(!isBusy);
		// The cancel button is visible only while this mode's selection is non-empty, and it is
		// disabled while busy.
		ViewFactory.setVisibleFlag(cancelButton, appMode
			? !state.appSelection.isEmpty()
			: !state.gameSelection.isEmpty());
			
		// The last-seen values are stored before applyFilter runs, and applyFilter itself ends
		// with refreshState.
		if (dataChanged)
		{
			this.lastList = newProducts;
			this.lastFilterKey = relevantSelection;
			applyFilter();
		}
		else
		{
			// Nothing the rows depend on has changed, so only visibility, the banner and the
			// empty-state text are recomputed.
			refreshState();
		}
	}
	
	public final void refreshState()
	{
		// 1. 解包单一值
		var active = source.entry;
		boolean isLoggedIn = source.loggedIn;
		List<SessionParams> products = source.entries;
		// The skeleton is shown only while logged in, with no entries yet and with the active
		// entry enabled.
		boolean showSkeleton = isLoggedIn && products.isEmpty() && active.enabled;
		
		// 2. 确定错误消息和显示状态
		String errorMsg;
		// A non-empty hash on the active entry is shown in place of the catalogue error.
		if (!active.hash.isEmpty())
		{
			errorMsg = active.hash;
		}
		else
		{
			errorMsg = source.catalogError;
		}
		
		boolean isErrorEmpty = errorMsg.isEmpty();
		// The list and the empty block never show together, and both stay hidden while the
		// skeleton is up.
		boolean showEmptyStatus = !showSkeleton && this.filtered.isEmpty();
		boolean showList = !showSkeleton && !this.filtered.isEmpty();
		
		// 3. 更新基础视图可见性
		ViewFactory.setVisibleFlag(skeletonView, showSkeleton);
		
		// 4. 更新状态横幅 (Status Banner)
		StatusBanner banner = statusView;
		// The banner is only used when entries exist: an error shows it as status 2, loading shows
		// it as status 1, and otherwise it is hidden. With no entries, the empty block carries the
		// message instead.
		if (!isErrorEmpty && !products.isEmpty())
		{
			// 既有旧数据，又有报错 -> 显示警告
			banner.show(2, "目录未更新", errorMsg, true);
		}
		else if (active.enabled && !products.isEmpty())
		{
			// 正在更新，且列表已有数据 -> 显示加载中
			banner.show(1, "正在更新目录", "", true);
		}
		else
		{
			// 其他情况隐藏横幅
			banner.hide();
		}
		
		// 5. 更新主内容区域 (List / Empty View)
		ViewFactory.setVisibleFlag(listView, showList);
		ViewFactory.setVisibleFlag(emptyView, showEmptyStatus);
		
		// 空状态不显示时，无需配置其内容
		if (!showEmptyStatus) return;
		
		// 6. 配置空状态视图内容
		var store = this.store;
		
		if (!isLoggedIn)
		{
			showMessage("登录后读取总控目录", "", "登录", new ViewActionTask(this, 3));
		}
		else if (!isErrorEmpty)
		{
			Objects.requireNonNull(store);
			showMessage("读取失败", errorMsg, "重试", new ControllerTask(store, 1));
		}
		else if (active.enabled)
		{
			showMessage("正在读取目录", "", null, null);
		}
		else if (!this.searchBox.getText().toString().trim().isEmpty())
		{
			showMessage("没有匹配", "", "清除搜索", new ViewActionTask(this, 4));
		}
		else if (this.selectedTab == 2)
		{
			var msg = this.appMode ? "没有已安装的收录应用" : "没有已安装的收录游戏";
			showMessage(msg, "", "查看全部", new ViewActionTask(this, 0));
		}
		else
		{
			var msg = appMode ? "总控尚未收录应用" : "总控尚未收录游戏";
			Objects.requireNonNull(store);
			showMessage(msg, "", "刷新", new ControllerTask(store, 1));
		}
	}
	
	public final void restoreState(Bundle bundle, String keyPrefix)
	{
		// Missing keys restore the defaults: an empty query, the installed tab (mode 2) and a
		// limit of 60.
		var query = bundle.getString(keyPrefix, "");
		this.searchBox.setText(query);
		
		var showAll = bundle.getBoolean(keyPrefix + "_all");
		this.selectedTab = showAll ? 1 : 2;
		
		this.limit = bundle.getInt(keyPrefix + "_limit", 60);
		
		// The tabs are restyled before filtering so that the active tab matches the restored
		// selectedTab.
		updateTabs();
		applyFilter();
	}
	
	public final void saveState(Bundle bundle, String keyPrefix)
	{
		bundle.putString(keyPrefix, searchBox.getText().toString());
		// Only the all tab (mode 1) is saved as true, and restoreState maps false back to mode 2.
		bundle.putBoolean(keyPrefix + "_all", selectedTab == 1);
		bundle.putInt(keyPrefix + "_limit", limit);
	}
	
}
