/*
 * Keeps the save-password and auto-login checkboxes consistent and stores their state. Kind 0
 * clears auto-login when its own box is unchecked, and other kinds check save-password when their
 * own box is checked. After each accepted change, a CredentialTask (last argument 0) with the
 * current email and both box states goes to refreshStatusAsync, and then the password hint is
 * refreshed.
 */
package app.ui;

import android.widget.CompoundButton;

import com.lanroren.android.CredentialTask;

public final class RememberOptionListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final AccountPanel owner;

    public RememberOptionListener(AccountPanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked) {
        int kind = this.kind;
        AccountPanel panel = this.owner;
        switch (kind) {
            case 0:
                CompoundButton autoLoginBox = panel.autoLoginBox;
                // suppressListener is raised around the setChecked call, so any listener call that
                // setChecked triggers returns at this check instead of queuing a second
                // CredentialTask.
                if (panel.suppressListener) {
                    return;
                }
                panel.suppressListener = true;
                if (!isChecked) {
                    autoLoginBox.setChecked(false);
                }
                panel.suppressListener = false;
                panel.controller.refreshStatusAsync(
                        new CredentialTask(panel.controller,
                                panel.emailInput.getText().toString(),
                                panel.savePasswordBox.isChecked(),
                                autoLoginBox.isChecked(),
                                0));
                panel.updatePasswordHint();
                break;
            default:
                // The other kinds mirror kind 0 in reverse: checking this box forces save-password
                // on, while unchecking it leaves save-password unchanged.
                CompoundButton savePasswordBox = panel.savePasswordBox;
                if (panel.suppressListener) {
                    return;
                }
                panel.suppressListener = true;
                if (isChecked) {
                    savePasswordBox.setChecked(true);
                }
                panel.suppressListener = false;
                panel.controller.refreshStatusAsync(
                        new CredentialTask(panel.controller,
                                panel.emailInput.getText().toString(),
                                savePasswordBox.isChecked(),
                                panel.autoLoginBox.isChecked(),
                                0));
                panel.updatePasswordHint();
                break;
        }
    }
}
