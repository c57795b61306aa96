/*
 * Builds a redeem-code sheet tied to the account that was current when it was created, capturing
 * the profile display name and the state name at that moment. Each onAttach compares the incoming
 * state against those captured values. Once they no longer match, it clears the code field and
 * dismisses the overlay. Otherwise it enables or disables input from the busy flag and mirrors the
 * submission state into the status banner. The code field is cleared again on detach.
 */
package app.ui;

import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanroren.android.MainActivity;
import com.lanroren.android.SubmissionRecord;
import com.lanroren.android.SubmitState;
import com.lanroren.android.StatusSnapshot;

public final class ExchangePage implements SheetHost {
    public final MainActivity activity;
    public final LinearLayout root;
    public final EditText codeInput;
    public final StatusBanner statusPanel;
    public final Button redeemButton;
    public final String cdkAccountId;
    public final String cdkSessionKey;

    public ExchangePage(MainActivity activity) {
        this.activity = activity;
        ViewFactory ui = activity.viewFactory;
        StatusSnapshot state = activity.controller.currentState;
        // These two captured values form the identity that isCurrentAccount checks every later
        // state against.
        cdkAccountId = state.profile.displayName;
        cdkSessionKey = state.name;
        root = ui.createVerticalLayout();
        root.addView(BottomSheet.createHeader(ui, activity,
                "\u5151\u6362\u4e0e\u7eed\u671f", null));
        LinearLayout content = ui.createVerticalLayout();
        content.setPadding(ui.dp(18), 0, ui.dp(18), ui.dp(18));
        content.addView(ui.createText(
                "\u4f7f\u7528\u5df2\u6709 CDK \u4e3a\u5f53\u524d\u8d26\u53f7\u5151\u6362\u6743\u76ca\u6216\u7eed\u671f\u3002",
                13, 0xFF55565A));
        codeInput = new EditText(ui.context);
        codeInput.setSingleLine(true);
        // Password-style input, with view state saving and autofill turned off, keeps the code
        // masked and out of saved view state and autofill.
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        codeInput.setSaveEnabled(false);
        codeInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        codeInput.setHint("\u8f93\u5165\u5151\u6362\u7801");
        codeInput.setTextSize(15);
        codeInput.setTextColor(0xFF131416);
        codeInput.setHintTextColor(0xFF6B6B68);
        codeInput.setBackground(ui.createRoundedBackground(
                0xFFF5F3ED, 10));
        codeInput.setPadding(ui.dp(14), 0, ui.dp(14), 0);
        codeInput.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(52)));
        ui.addWithTopMargin(content, codeInput, 14);
        statusPanel = new StatusBanner(ui);
        ui.addWithTopMargin(content, statusPanel.root, 12);
        redeemButton = ui.createActionButton(
                1, 52, new ActionTask(this, activity),
                "\u5151\u6362");
        ui.addWithTopMargin(content, redeemButton, 12);
        root.addView(content);
    }

    public boolean isCurrentAccount(StatusSnapshot state) {
        // All three conditions must hold, so a logout, a different state name or a different
        // display name each make the sheet stale.
        return state.loggedIn
                && cdkSessionKey.equals(state.name)
                && cdkAccountId.equals(state.profile.displayName);
    }

    @Override
    public LinearLayout getLayout() { return root; }

    @Override
    public void onAttach(StatusSnapshot state) {
        if (!isCurrentAccount(state)) {
            codeInput.setText("");
            activity.dismissOverlay();
            return;
        }
        // redeeming only changes the button label, while enabling follows busy, so a busy state
        // that is not submitting still disables input.
        boolean redeeming = state.submission.state == SubmitState.SUBMITTING;
        boolean blocked = state.busy;
        codeInput.setEnabled(!blocked);
        redeemButton.setEnabled(!blocked);
        ViewFactory.setTextIfChanged(redeemButton,
                redeeming ? "\u6b63\u5728\u5151\u6362\u2026" : "\u5151\u6362");
        updateStatus(statusPanel, state);
        // While busy, the banner receives a null action instead of a ControllerTask kind 0
        // refresh.
        statusPanel.showRetry("\u5237\u65b0\u8d26\u53f7\u6743\u76ca",
                blocked ? null
                        : new ControllerTask(activity.controller, 0));
    }

    @Override
    public void onDetach() {
        codeInput.setText("");
    }

    public static void updateStatus(StatusBanner panel, StatusSnapshot state) {
        SubmissionRecord record = state.submission;
        SubmitState submitState = record.state;
        // An IDLE submission hides the banner and returns before any tone or title is computed.
        if (submitState == SubmitState.IDLE) {
            panel.hide();
            return;
        }
        // Tone: 3 for failure, 2 for an unknown outcome, 1 otherwise
        int tone = submitState == SubmitState.FAILED
                ? 3
                : submitState == SubmitState.UNKNOWN
                        ? 2
                        : 1;
        String title;
        // Titles are chosen by ordinal, so they depend on SubmitState's declaration order; any
        // ordinal outside 1 to 4 gives an empty title.
        switch (submitState.ordinal()) {
            case 1:
                title = "\u6b63\u5728\u5151\u6362";
                break;
            case 2:
                title = "\u5151\u6362\u5df2\u786e\u8ba4";
                break;
            case 3:
                title = "\u5151\u6362\u672a\u5b8c\u6210";
                break;
            case 4:
                title = "\u5151\u6362\u7ed3\u679c\u672a\u77e5";
                break;
            default:
                title = "";
                break;
        }
        panel.show(tone, title, record.requestId, true);
    }
}
