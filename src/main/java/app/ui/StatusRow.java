/*
 * One status row on the settings page: a small colored dot, a title over a value line, and a
 * trailing text button that runs the supplied action. The constructor builds the views from the
 * page's ViewFactory. updateValue later changes only the dot's color and the value text.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class StatusRow {
    public final SettingsPage owner;
    public final LinearLayout row;
    public final View icon;
    public final TextView valueText;

    public StatusRow(SettingsPage settingsPage, String title, String buttonText, Runnable action) {
        this.owner = settingsPage;
        ViewFactory ui = settingsPage.uiHelper;
        row = ui.createHorizontalLayout();
        // A blank spacer serves as the status dot; it is sized 9x9dp with a 10dp gap before the
        // text column.
        icon = ui.createSpacer();
        row.setMinimumHeight(ui.dp(50));
        row.setPadding(0, ui.dp(5), 0, ui.dp(5));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ui.dp(9), ui.dp(9));
        iconParams.setMarginEnd(ui.dp(10));
        row.addView(icon, iconParams);
        LinearLayout textColumn = ui.createVerticalLayout();
        textColumn.addView(ui.createMediumText(title, 14, 0xff131416));
        // Starts empty until updateValue is first called.
        valueText = ui.createText("", 12, 0xff55565a);
        ui.addWithTopMargin(textColumn, valueText, 1);
        row.addView(textColumn, ViewFactory.weightParams());
        row.addView(ui.createTextButton(buttonText, 0xff131416, action));
    }

    public final void updateValue(int color, String text) {
        owner.uiHelper.applyStateBackground(icon, color, false);
        // Goes through setTextIfChanged, so repeated calls with the same text leave the TextView
        // as it is.
        ViewFactory.setTextIfChanged(valueText, text);
    }
}
