/*
 * Builds the home tab's whole view tree once, in the constructor, and keeps in public fields the
 * views whose text starts empty or as a dash, along with the banners and buttons. rootLayout
 * stacks a fixed header, a weighted ScrollView holding the content column, and a footer action
 * row. Clicks go to ActivityTask, DispatchClickListener and HomeActionRunnable objects, each built
 * with a numeric kind and bound to the activity. HomeActionRunnable is also given this HomeView.
 * Two static lookups search lists of SessionParams, and small helpers build the speed card's stat
 * fields and the route map's items.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanroren.android.MainActivity;

import java.util.List;

/**
 * Home tab view.
 *
 * <p>Structure (top → bottom):
 * <ul>
 *   <li>Header row (app name + tune button).</li>
 *   <li>Vertical scroll with: hero/loader canvas, indicator row, three
 *       status banners (version, VPN permission, route), node card, app row, line row, network
 *       panel (speed card + node mini-map).</li>
 *   <li>Footer action row (primary + secondary button).</li>
 * </ul>
 */
public final class HomeView {

    /**
     * Kept so the click handlers built below can each be constructed with this activity.
     */
    public final MainActivity activity;
    public final ViewFactory factory;
    public final com.lanroren.android.VpnSessionController controller;

    // ── Page-root references (children are added once). ───────────────────
    public final LinearLayout rootLayout;
    /**
     * Hero canvas; its layout params give it zero height and weight 1, so it takes whatever height
     * the column has left after the rows under it.
     */
    public final StarLoaderView starView;
    public final LinearLayout indicatorRow;
    public final View indicator;
    public final TextView statusLabel;
    public final StatusBanner versionBanner;
    public final StatusBanner permissionBanner;
    public final StatusBanner routeBanner;
    /**
     * Filled rounded card background; the node card's ripple wraps this one in the constructor.
     */
    public final GradientDrawable normalBackground;
    /**
     * Fill colour 0 is fully transparent, so only its dashed outline shows; the constructor builds
     * it but attaches it to no view.
     */
    public final GradientDrawable strokeBackground;
    /**
     * Node card row, in order: plus icon, node icon, name, badge, a flexible spacer, the two-line
     * trailing box and a chevron.
     */
    public final LinearLayout addRow;
    public final ImageView plusIcon;
    public final ImageView iconView;
    public final TextView nameText;
    public final TextView badgeText;
    public final LinearLayout trailingBox;
    public final TextView trailingTop;
    public final TextView trailingBottom;
    public final ImageView chevronIcon;

    public final LinearLayout appRow;
    public final TextView appValue;
    public final LinearLayout lineRow;
    public final TextView lineValue;
    public final ImageView lineChevron;

    public final LinearLayout networkPanel;
    public final TextView accelDuration;
    public final TextView networkType;
    public final TextView downloadSpeed;
    public final TextView uploadSpeed;
    public final TextView latencyEstimate;
    public final TextView packetLoss;
    public final TextView footnote;

    public final TextView carrierNetwork;
    public final TextView accelLine;

    public final Button primaryButton;
    public final Button secondaryButton;

    /**
     * The order of addView calls is the on-screen order, since every container here is a
     * LinearLayout or a ScrollView.
     */
    public HomeView(MainActivity activity) {
        this.activity = activity;
        // Read from the activity, so activity.viewFactory must be set before this constructor
        // runs, or the first factory call below throws.
        this.factory = activity.viewFactory;
        this.controller = activity.controller;

        rootLayout = factory.createVerticalLayout();

        // Header
        LinearLayout headerRow = factory.createHorizontalLayout();
        headerRow.setPadding(factory.dp(18), 0, factory.dp(10), 0);
        headerRow.setMinimumHeight(factory.dp(56));
        headerRow.addView(factory.createBoldText("星渡", 20f, 0xFF131416),
                ViewFactory.weightParams());
        // Added after the title, so the tune button follows it on the same row; its click runs
        // ActivityTask kind 0, and the label becomes its content description.
        headerRow.addView(factory.createIconButton(com.lanroren.android.R.drawable.ic_tune, 0xFF131416,
                new ActivityTask(activity, 0), "设置与诊断"));
        rootLayout.addView(headerRow);

        // Scroll container — fills remaining height.
        MainActivity context = factory.context;
        ScrollView scroll = new ScrollView(context);
        // fillViewport stretches the column to at least the viewport height. Without it,
        // starView's weighted zero height would get no leftover space and collapse to 0 when
        // content is short.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);

        LinearLayout column = factory.createVerticalLayout();
        column.setPadding(factory.dp(16), 0, factory.dp(16), factory.dp(12));
        // Turning off clip-to-padding lets children with negative margins, such as starView, draw
        // across the 16dp side padding instead of being cut at it.
        column.setClipToPadding(false);
        scroll.addView(column);
        // Zero height with weight 1 makes the scroll area take all the height between the header
        // and the footer row, which is added to rootLayout last.
        rootLayout.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // ── Hero / loader ──
        starView = new StarLoaderView(context);
        LinearLayout.LayoutParams chartLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        // Margins of -16dp cancel the column's 16dp side padding, so the canvas spans the full
        // width.
        chartLp.setMargins(factory.dp(-16), 0, factory.dp(-16), 0);
        column.addView(starView, chartLp);

        // ── Indicator row ──
        indicatorRow = factory.createHorizontalLayout();
        indicatorRow.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.CENTER_HORIZONTAL);
        // The indicator is a 9dp square spacer with an 8dp gap before the status label; it has no
        // content of its own here.
        indicator = factory.createSpacer();
        LinearLayout.LayoutParams indLp = new LinearLayout.LayoutParams(factory.dp(9), factory.dp(9));
        indLp.setMarginEnd(factory.dp(8));
        indicatorRow.addView(indicator, indLp);
        statusLabel = factory.createBoldText("", 18f, 0xFF131416);
        // A polite live region makes accessibility services announce changes to this label's text
        // without cutting off speech already in progress.
        statusLabel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        indicatorRow.addView(statusLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        factory.addWithTopMargin(column, indicatorRow, 2f);

        // ── Status banners: version, VPN permission, route ──
        versionBanner = new StatusBanner(factory);
        factory.addWithTopMargin(column, versionBanner.root, 8f);

        permissionBanner = new StatusBanner(factory);
        factory.addWithTopMargin(column, permissionBanner.root, 8f);
        // Only this banner gets an action at construction; the other two start with none.
        permissionBanner.showRetry("系统 VPN 设置",
                new HomeActionRunnable(this, activity, 2));

        routeBanner = new StatusBanner(factory);
        factory.addWithTopMargin(column, routeBanner.root, 8f);

        // ── Node card ──
        normalBackground = factory.createRoundedBackground(0xFFF5F3ED, 14f);
        strokeBackground = factory.createRoundedBackground(0, 14f);
        // The stroke is 1.5dp wide in the grey shown, dashed as 6dp dashes with 5dp gaps.
        strokeBackground.setStroke(factory.dp(1.5f), 0xFF55565A,
                factory.dp(6), factory.dp(5));

        addRow = factory.createHorizontalLayout();
        addRow.setMinimumHeight(factory.dp(68));
        addRow.setPadding(factory.dp(12), factory.dp(10), factory.dp(12), factory.dp(10));

        plusIcon = factory.createIcon(com.lanroren.android.R.drawable.ic_plus, 0xFF131416, 22);
        LinearLayout.LayoutParams plusLp = new LinearLayout.LayoutParams(factory.dp(22), factory.dp(22));
        plusLp.setMarginEnd(factory.dp(8));
        addRow.addView(plusIcon, plusLp);

        iconView = new ImageView(context);
        // Not important for accessibility, so screen readers skip the node icon and read the texts
        // beside it.
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(factory.dp(44), factory.dp(44));
        iconLp.setMarginEnd(factory.dp(12));
        addRow.addView(iconView, iconLp);

        nameText = factory.createBoldText("", 17f, 0xFF131416);
        nameText.setSingleLine(true);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 0 keeps the name at its text width, so the badge sits right after it; single line
        // with end ellipsis cuts text that does not fit.
        addRow.addView(nameText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));

        badgeText = factory.createTagText("", 0xFFF6E3D3, 0xFFA8420A);
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeLp.setMarginStart(factory.dp(8));
        addRow.addView(badgeText, badgeLp);

        // End-aligned column of two small monospace lines, both empty at first.
        trailingBox = factory.createVerticalLayout();
        trailingBox.setGravity(android.view.Gravity.END);
        trailingTop = factory.createMonoText("", 11f, 0xFF55565A);
        trailingBox.addView(trailingTop);
        trailingBottom = factory.createMonoText("", 11f, 0xFF55565A);
        trailingBox.addView(trailingBottom);

        chevronIcon = factory.createIcon(com.lanroren.android.R.drawable.ic_chevron, 0xFF55565A, 20);

        View spacer = new View(context);
        spacer.setTag("spacer");
        // This zero-size view with weight 1 takes the row's spare width, which pushes trailingBox
        // and the chevron to the end edge.
        addRow.addView(spacer, new LinearLayout.LayoutParams(0, 0, 1f));
        addRow.addView(trailingBox);
        addRow.addView(chevronIcon);
        // The ripple colour is the dark text colour at alpha 0x1F; with a null mask the ripple is
        // bounded by normalBackground, the drawable it wraps.
        addRow.setBackground(new RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x1F131416),
                normalBackground, null));
        // Clickable and focusable, so the row takes both touch and keyboard or D-pad focus; clicks
        // go to DispatchClickListener kind 0.
        addRow.setClickable(true);
        addRow.setFocusable(true);
        addRow.setOnClickListener(new DispatchClickListener(activity, 0));
        factory.addWithTopMargin(column, addRow, 10f);

        // ── App row ── 应用
        appRow = factory.createHorizontalLayout();
        appRow.setMinimumHeight(factory.dp(46));
        appRow.setPadding(factory.dp(12), 0, factory.dp(12), 0);
        appRow.addView(factory.createText("应用", 13f, 0xFF55565A));
        appValue = factory.createMediumText("", 14f, 0xFF131416);
        appValue.setSingleLine(true);
        appValue.setEllipsize(TextUtils.TruncateAt.END);
        // appValue is sized by ViewFactory.weightParams, whereas the line row below keeps its
        // value at text width and uses a separate weighted empty view to push its chevron to the
        // end.
        LinearLayout.LayoutParams appValueLp = ViewFactory.weightParams();
        appValueLp.setMarginStart(factory.dp(10));
        appRow.addView(appValue, appValueLp);
        appRow.addView(factory.createIcon(com.lanroren.android.R.drawable.ic_chevron, 0xFF55565A, 20));
        // Tapping the row runs ActivityTask kind 3; the line row below uses kind 4.
        ViewFactory.makeClickable(appRow, new ActivityTask(activity, 3));
        factory.addWithTopMargin(column, appRow, 2f);

        // ── Line row ── 线路
        lineRow = factory.createHorizontalLayout();
        lineRow.setMinimumHeight(factory.dp(46));
        lineRow.setPadding(factory.dp(12), 0, factory.dp(12), 0);
        lineRow.addView(factory.createText("线路", 13f, 0xFF55565A));
        lineValue = factory.createMediumText("", 14f, 0xFF131416);
        lineValue.setSingleLine(true);
        lineValue.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lineValueLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
        lineValueLp.setMarginStart(factory.dp(10));
        lineRow.addView(lineValue, lineValueLp);
        lineRow.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 1f));
        // Unlike the app row's chevron, this one is kept in a field.
        lineChevron = factory.createIcon(com.lanroren.android.R.drawable.ic_chevron, 0xFF55565A, 20);
        lineRow.addView(lineChevron);
        ViewFactory.makeClickable(lineRow, new ActivityTask(activity, 4));
        factory.addWithTopMargin(column, lineRow, 2f);

        // ── Network panel ──
        networkPanel = factory.createVerticalLayout();

        // Speed card: dark rounded card with the stat fields.
        LinearLayout speedCard = factory.createVerticalLayout();
        speedCard.setBackground(factory.createRoundedBackground(0xFF131416, 12f));
        speedCard.setPadding(factory.dp(16), factory.dp(12), factory.dp(12), factory.dp(12));

        LinearLayout topStatsRow = factory.createHorizontalLayout();
        topStatsRow.setGravity(android.view.Gravity.TOP);
        // Only the duration field is built with mono set, so it alone gets the bold monospace
        // value face; the other five use bold text.
        accelDuration = createStatField(topStatsRow, "加速时长", true);
        networkType = createStatField(topStatsRow, "网络类型", false);
        speedCard.addView(topStatsRow);

        LinearLayout throughputRow = factory.createHorizontalLayout();
        throughputRow.setGravity(android.view.Gravity.TOP);
        downloadSpeed = createStatField(throughputRow, "接收速率", false);
        uploadSpeed = createStatField(throughputRow, "发送速率", false);
        factory.addWithTopMargin(speedCard, throughputRow, 10f);

        LinearLayout latencyRow = factory.createHorizontalLayout();
        latencyEstimate = createStatField(latencyRow, "线路延迟（估算）", false);
        packetLoss = createStatField(latencyRow, "线路丢包（估算）", false);
        factory.addWithTopMargin(speedCard, latencyRow, 10f);

        // The footnote starts empty, in the card's muted label colour.
        footnote = factory.createText("", 12f, 0xFFB4B1A7);
        factory.addWithTopMargin(speedCard, footnote, 8f);
        factory.addWithTopMargin(networkPanel, speedCard, 2f);

        // 网络监控 title
        LinearLayout monitorTitle = factory.createLabeledRow("网络监控", null);
        factory.addWithTopMargin(networkPanel, monitorTitle, 16f);

        // Route mini-map: 本机 → 运营商网络 → 入口节点 → 加速线路 → 游戏服务器
        LinearLayout mapRow = factory.createHorizontalLayout();
        // Bottom gravity lines up the icon items and the status items, which are built
        // differently, along their lower edge.
        mapRow.setGravity(android.view.Gravity.BOTTOM);
        mapRow.addView(createIconItem(com.lanroren.android.R.drawable.ic_device, "本机"));
        // createStatusItem adds its item to mapRow itself and returns only the value text, while
        // createIconItem returns the item for the caller to add; the map alternates icon, status,
        // icon, status, icon.
        carrierNetwork = createStatusItem(mapRow, "运营商网络");
        mapRow.addView(createIconItem(com.lanroren.android.R.drawable.ic_entry, "入口节点"));
        accelLine = createStatusItem(mapRow, "加速线路");
        mapRow.addView(createIconItem(com.lanroren.android.R.drawable.ic_server, "游戏服务器"));
        factory.addWithTopMargin(networkPanel, mapRow, 12f);

        TextView mapNote = factory.createText("延迟估算至线路出口，不含游戏服务器末段。", 11f, 0xFF6B6B68);
        factory.addWithTopMargin(networkPanel, mapNote, 8f);
        factory.addWithTopMargin(column, networkPanel, 6f);

        // ── Footer button card ──
        LinearLayout buttonCard = factory.createVerticalLayout();
        LinearLayout actionRow = factory.createHorizontalLayout();
        actionRow.setPadding(factory.dp(16), factory.dp(4), factory.dp(16), factory.dp(12));

        // Zero width with weight 1 makes the primary button take the row width left after the
        // fixed 112dp secondary button and its 10dp start margin.
        primaryButton = factory.createActionButton(1, 56, new HomeActionRunnable(this, activity, 0), "");
        actionRow.addView(primaryButton, new LinearLayout.LayoutParams(
                0, factory.dp(56), 1f));

        secondaryButton = factory.createActionButton(3, 56,
                new HomeActionRunnable(this, activity, 1), "");
        LinearLayout.LayoutParams secondaryLp = new LinearLayout.LayoutParams(
                factory.dp(112), factory.dp(56));
        secondaryLp.setMarginStart(factory.dp(10));
        actionRow.addView(secondaryButton, secondaryLp);

        buttonCard.addView(actionRow);
        // Added after the scroll view, so the button row stays below the scroll area and does not
        // scroll with the content.
        rootLayout.addView(buttonCard);
    }

    /**
     * None of these fields is set during construction. secondaryCommand and primaryCommand start at
     * NONE, and primaryStyle starts at null.
     */
    public com.lanroren.android.ConnectionState lastConnectionState;
    public boolean activeLayout;
    public boolean vpnDenied;
    public boolean emptyTarget;

    public ServiceCommand primaryStyle;
    public ServiceCommand secondaryCommand = ServiceCommand.NONE;
    public ServiceCommand primaryCommand = ServiceCommand.NONE;

    // ── Helpers ───────────────────────────────────────────────────────────

    public static com.lanroren.android.SessionParams findGroupByName(List<com.lanroren.android.SessionParams> groups, String name) {
        return (com.lanroren.android.SessionParams) groups.stream().filter(new FilterPredicate(name, 2)).findFirst().orElse(null);
    }

    /**
     * Scans groups in list order and, inside each, its allowedKinds, returning the first package
     * whose packageName equals itemName, or null if none does. A null itemName never matches, and
     * a null packageName in any entry reached throws.
     */
    public static com.lanroren.android.InstalledPackage findItemByName(List<com.lanroren.android.SessionParams> groups, String itemName) {
        for (com.lanroren.android.SessionParams g : groups) {
            for (com.lanroren.android.InstalledPackage it : (List<com.lanroren.android.InstalledPackage>) g.allowedKinds) if (it.packageName.equals(itemName)) return it;
        }
        return null;
    }

    /**
     * Builds a centred icon-over-label column at least 54dp wide and returns it without adding it,
     * so the caller places it.
     */
    public final LinearLayout createIconItem(int iconRes, String label) {
        LinearLayout item = factory.createVerticalLayout();
        item.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        item.setMinimumWidth(factory.dp(54));
        item.addView(factory.createIcon(iconRes, 0xFF131416, 26));
        TextView labelView = factory.createText(label, 11f, 0xFF131416);
        labelView.setGravity(android.view.Gravity.CENTER);
        factory.addWithTopMargin(item, labelView, 4f);
        return item;
    }

    /**
     * Adds a weighted column to row holding a bold value that starts as "-", a 9dp strip with a
     * 1dp line and a 5dp centred dot, and the label. Returns the value view so the caller can keep
     * it.
     */
    public final TextView createStatusItem(LinearLayout row, String text) {
        LinearLayout item = factory.createVerticalLayout();
        item.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        item.setPadding(factory.dp(2), 0, factory.dp(2), 0);
        TextView value = factory.createBoldText("-", 13f, 0xFF131416);
        value.setGravity(android.view.Gravity.CENTER);
        item.addView(value, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Line segment with status dot in middle.
        MainActivity context = factory.context;
        // The frame stacks the line and the dot, both centred, so the dot sits in the middle of
        // the line.
        FrameLayout lineFrame = new FrameLayout(context);
        View halfLine = new View(context);
        halfLine.setBackgroundColor(0x24131416);
        lineFrame.addView(halfLine, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, factory.dp(1), android.view.Gravity.CENTER));
        View dot = new View(context);
        GradientDrawable dotBg = factory.createRoundedBackground(0xFFC6F135, 0);
        dotBg.setStroke(factory.dp(1), 0xFF131416);
        dot.setBackground(dotBg);
        lineFrame.addView(dot, new FrameLayout.LayoutParams(factory.dp(5), factory.dp(5), android.view.Gravity.CENTER));
        item.addView(lineFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, factory.dp(9)));

        TextView label = factory.createText(text, 10.5f, 0xFF6B6B68);
        label.setGravity(android.view.Gravity.CENTER);
        item.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        row.addView(item, ViewFactory.weightParams());
        return value;
    }

    /**
     * Adds a weighted column to row with a 30dp-tall value that starts as an em dash and the label
     * below it, then returns the value view.
     */
    public final TextView createStatField(LinearLayout row, String label, boolean mono) {
        LinearLayout container = factory.createVerticalLayout();
        TextView value = mono ? factory.createMonoText("—", 21f, 0xFFF3EFE5)
                : factory.createBoldText("—", 21f, 0xFFF3EFE5);
        // For mono fields, the typeface from createMonoText is replaced with bold monospace.
        if (mono) value.setTypeface(android.graphics.Typeface.create("monospace", android.graphics.Typeface.BOLD));
        value.setGravity(android.view.Gravity.CENTER_VERTICAL);
        container.addView(value, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, factory.dp(30)));
        factory.addWithTopMargin(container,
                factory.createText(label, 11f, 0xFFB4B1A7), 2f);
        row.addView(container, ViewFactory.weightParams());
        return value;
    }
}
