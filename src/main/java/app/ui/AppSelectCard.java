/*
 * Builds a bottom-sheet card for one app and keeps it in step with the status snapshots it
 * receives. The constructor lays out a header with icon, title and close button, a rounded options
 * box, two banners and an action button. Each onAttach call finds this app's entry and queues a
 * VpnServiceTask for packageKey on the controller's worker executor when nothing is pending,
 * loading or failed. It then redraws the button state, the banners and the option rows. The fields
 * vpnActive and lastSelected remember what was last drawn, so an unchanged snapshot only redraws
 * the button state and the top banner.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanroren.android.InstalledPackage;
import com.lanroren.android.MainActivity;
import com.lanroren.android.R;
import com.lanroren.android.SessionParams;
import com.lanroren.android.StatusSnapshot;
import com.lanroren.android.VpnServiceTask;
import com.lanroren.android.VpnSessionController;

import java.util.ArrayList;

/**
 * Sheet for the app identified by packageKey. It redraws from each StatusSnapshot passed to onAttach
 * and starts a task from its action button.
 */
public final class AppSelectCard implements SheetHost {
    public final MainActivity activity;
    public final ViewFactory ui;
    public final VpnSessionController service;
    public final String packageKey;
    public final LinearLayout rootLayout;
    public final ImageView iconView;
    public final TextView titleView;
    public final LinearLayout optionsLayout;
    public final StatusBanner topNotice;
    public final StatusBanner bottomNotice;
    public final Button actionButton;

    /**
     * Holds the busy flag from the last full redraw, not the live service state; onAttach compares
     * against it to decide whether the option rows must be rebuilt.
     */
    public boolean vpnActive;
    public boolean detached;
    public boolean locked;
    public boolean loading;
    /**
     * An empty string means no read has failed; a non-empty value blocks further automatic reads
     * and shows the retry banner.
     */
    public String detailError = "";
    public SessionParams selected;
    /**
     * When set, this takes precedence over the matched entry for display and stops onAttach from
     * queuing the automatic task.
     */
    public SessionParams pendingSelection;
    public SessionParams lastSelected;

    public AppSelectCard(MainActivity activity, String key, boolean createAndConnect) {
        this.activity = activity;
        this.ui = activity.viewFactory;
        this.service = activity.controller;
        this.packageKey = key;

        rootLayout = ui.createVerticalLayout();
        LinearLayout header = ui.createHorizontalLayout();
        header.setPadding(ui.dp(16), ui.dp(12), ui.dp(6), ui.dp(4));
        iconView = new ImageView(ui.context);
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ui.dp(52), ui.dp(52));
        iconParams.setMarginEnd(ui.dp(12));
        header.addView(iconView, iconParams);
        LinearLayout titles = ui.createVerticalLayout();
        titleView = ui.createBoldText("", 19, -15526890);
        titles.addView(titleView);
        header.addView(titles, ViewFactory.weightParams());
        header.addView(ui.createIconButton(R.drawable.ic_close, -15526890, new ActionRunnable(activity, 0), "关闭"));
        rootLayout.addView(header);

        LinearLayout content = ui.createVerticalLayout();
        content.setPadding(ui.dp(16), ui.dp(6), ui.dp(16), ui.dp(16));
        optionsLayout = ui.createVerticalLayout();
        optionsLayout.setBackground(ui.createRoundedBackground(-658451, 12));
        content.addView(optionsLayout);
        topNotice = new StatusBanner(ui);
        content.addView(topNotice.root);
        bottomNotice = new StatusBanner(ui);
        ui.addWithTopMargin(content, bottomNotice.root, 10);
        // The flag chooses only the label here; it is also passed to StartTaskRunnable, which
        // decides what the task does.
        String actionLabel = createAndConnect ? "选这个应用" : "选这个游戏";
        // Variant 1 at 56dp height; since 56 is at least 52, createActionButton gives it 17sp
        // text.
        actionButton = ui.createActionButton(1, 56, new StartTaskRunnable(this, key, createAndConnect, activity), actionLabel);
        ui.addWithTopMargin(content, actionButton, 12);
        rootLayout.addView(content);
    }

    @Override
    public final void onAttach(StatusSnapshot state) {
        // The first entry that FilterPredicate accepts is taken as this card's app; the cast is
        // needed because the stream is untyped.
        SessionParams match = (SessionParams) state.entries.stream()
            .filter(new FilterPredicate(this, 0))
            .findFirst()
            .orElse(null);
        // The app is no longer in the snapshot, so the overlay is dismissed instead of drawing
        // stale data.
        if (match == null) {
            activity.dismissOverlay();
            return;
        }
        // Reference comparison: a new SessionParams object, even with equal contents, resets the
        // pending selection and the error, which also re-enables the automatic task.
        if (match != selected) {
            selected = match;
            pendingSelection = null;
            detailError = "";
        }
        // loading is set before the task is queued, so snapshots arriving before the result do not
        // queue a second task; a stored error also stops automatic retries until the retry banner
        // is used.
        if (pendingSelection == null && !loading && detailError.isEmpty()) {
            loading = true;
            ResultConsumer callback = new ResultConsumer(this, match);
            VpnSessionController session = service;
            session.workerExecutor.execute(new VpnServiceTask(session, packageKey, callback, 3));
        }
        if (detailError.isEmpty()) {
            topNotice.hide();
        } else {
            topNotice.show(2, "应用详情未读取", detailError, false);
            topNotice.showRetry("重读详情", new ActionRunnable(this, 1));
        }
        SessionParams display = pendingSelection == null ? match : pendingSelection;
        boolean busy = ButtonState.isBusy(state);
        // The button needs all three: not locked, not busy according to ButtonState, and at least
        // one kind match on the entry being shown.
        actionButton.setEnabled(!locked && !busy && display.hasKindMatch());
        // Skips the rebuild when neither the shown entry nor the busy flag changed; the enabled
        // state and the top banner above are still refreshed on every call.
        if (display.equals(lastSelected) && busy == vpnActive) {
            return;
        }
        lastSelected = display;
        vpnActive = busy;
        ViewFactory.setTextIfChanged(titleView, display.region);
        // With no tags the icon loader gets an empty tag and has only the region and version to go
        // on.
        String tag = display.tags.isEmpty() ? "" : (String) display.tags.get(0);
        activity.loader.loadIcon(iconView, tag, display.region, display.version);
        // Rows are rebuilt from scratch: every allowed kind gets a fresh row, with a divider
        // between consecutive rows and none before the first.
        optionsLayout.removeAllViews();
        if (display.tags.isEmpty()) {
            optionsLayout.addView(ui.createText("暂不可选择", 13, -11184550));
        }
        // These are shared packages that are not among the tags, deduplicated across all options.
        // For example, tags ["a"] and two options both listing ["a","b"] give one shared entry.
        ArrayList<String> shared = new ArrayList<>();
        boolean first = true;
        for (InstalledPackage option : (Iterable<InstalledPackage>) display.allowedKinds) {
            if (!first) {
                optionsLayout.addView(ui.createDivider());
            }
            first = false;
            LinearLayout row = ui.createHorizontalLayout();
            row.setPadding(ui.dp(14), ui.dp(8), ui.dp(8), ui.dp(8));
            row.setMinimumHeight(ui.dp(56));
            LinearLayout textColumn = ui.createVerticalLayout();
            // When the label equals the package name, the region is used as the row label.
            String optionName = option.label.equals(option.packageName) ? display.region : option.label;
            textColumn.addView(ui.createText(optionName, 12.5f, -15526890));
            // Installed options get an empty second line, so only missing installs show text.
            ui.addWithTopMargin(textColumn, ui.createText(option.installed ? "" : "未安装", 12, -5750262), 2);
            row.addView(textColumn, ViewFactory.weightParams());
            // ActionTask kind 1 receives the option itself, so the open button acts on that
            // specific package.
            if (option.canLaunch) {
                row.addView(ui.createTextButton("打开", -15526890, new ActionTask(this, option, 1)));
            }
            optionsLayout.addView(row);
            for (String server : (Iterable<String>) option.sharedPackages) {
                if (!display.tags.contains(server) && !shared.contains(server)) {
                    shared.add(server);
                }
            }
        }
        if (shared.isEmpty()) {
            bottomNotice.hide();
        } else {
            // Example: two distinct shared packages put the count 2 into this message.
            bottomNotice.show(2, "同 UID 应用也会走隧道", "另有 " + shared.size() + " 个应用共享系统身份，将同时通过隧道连接。", true);
        }
    }

    @Override
    public final void onDetach() {
        // Only sets the flag; the views and the other fields are left as they are.
        detached = true;
    }

    @Override
    public final LinearLayout getLayout() {
        return rootLayout;
    }
}
