/*
 * Builds a bottom sheet that lists the given packages as tappable rows under a header. Each row
 * pairs an icon and a label with a DispatchTask that holds this sheet, its package and
 * LAUNCH_KIND. All views are made once in the constructor, from the activity's ViewFactory and the
 * catalogue entries in the StatusSnapshot. getLayout hands that same tree to the host.
 */
package picker;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ui.BottomSheet;
import app.ui.HomeView;
import app.ui.SheetHost;
import app.ui.ViewFactory;

import com.lanroren.android.InstalledPackage;
import com.lanroren.android.DispatchTask;
import com.lanroren.android.MainActivity;
import com.lanroren.android.StatusSnapshot;

import java.util.List;

/**
 * Chooser sheet for opening one of several target apps. Each row runs DispatchTask's default
 * kind with this sheet and its package, which dismisses the sheet through owner and launches the
 * package.
 */
public final class AppChooserSheet implements SheetHost {
    // Any kind DispatchTask does not name falls to its default branch.
    public static final int LAUNCH_KIND = 12;

    /**
     * Exposed with rootLayout, so code handed this sheet, such as each row's DispatchTask, can
     * reach the activity that built it.
     */
    public final MainActivity owner;
    public final LinearLayout rootLayout;

    public AppChooserSheet(MainActivity activity, List<String> packages, StatusSnapshot state) {
        this.owner = activity;
        ViewFactory ui = activity.viewFactory;
        rootLayout = ui.createVerticalLayout();
        rootLayout.addView(BottomSheet.createHeader(ui, activity, "打开应用", null));
        LinearLayout content = ui.createVerticalLayout();
        content.setPadding(ui.dp(16), ui.dp(6), ui.dp(16), ui.dp(16));
        LinearLayout rows = ui.createVerticalLayout();
        rows.setBackground(ui.createRoundedBackground(-658451, 12));
        for (String packageName : packages) {
            // Dividers go before every row but the first, so three packages give two dividers. An
            // empty package list leaves only an empty rounded box under the header.
            if (rows.getChildCount() > 0) {
                rows.addView(ui.createDivider());
            }
            // A package the catalogue does not list, or whose label only repeats the package
            // name, shows the package name.
            InstalledPackage app = HomeView.findItemByName(state.entries, packageName);
            String label = app == null || app.label.isEmpty() ? packageName : app.label;
            LinearLayout row = ui.createHorizontalLayout();
            row.setPadding(ui.dp(14), ui.dp(8), ui.dp(8), ui.dp(8));
            row.setMinimumHeight(ui.dp(56));
            ImageView icon = new ImageView(ui.context);
            // Accessibility services skip the icon, since the label text in the same row already
            // names the row.
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ui.dp(36), ui.dp(36));
            iconParams.setMarginEnd(ui.dp(12));
            row.addView(icon, iconParams);
            activity.loader.loadIcon(icon, packageName, label, "");
            row.addView(ui.createText(label, 14, -15526890), ViewFactory.weightParams());
            // The whole row is the click target. Each task captures its own packageName, so a tap
            // acts only on that row's package.
            ViewFactory.makeClickable(row, new DispatchTask(this, packageName, LAUNCH_KIND));
            rows.addView(row);
        }
        content.addView(rows);
        rootLayout.addView(content);
    }

    @Override
    public final LinearLayout getLayout() {
        return rootLayout;
    }
}
