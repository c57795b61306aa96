/*
 * Keeps the account panel in step with the email field. When the typed text starts or stops
 * matching the saved account, the save-password and auto-login boxes are set from that account,
 * and in mode 1 the submit label follows controller.matchesAccount.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.lanroren.android.FlagState;

import java.util.Locale;

public final class EmailTextWatcher implements TextWatcher {
   public final AccountPanel owner;
   public boolean matchedBefore;

   public EmailTextWatcher(AccountPanel owner) {
      this.owner = owner;
   }

   /**
    * The query is trimmed and lowercased with the root locale before comparing, so " Alice "
    * matches a saved name "alice"; a missing account or an empty saved name never matches.
    */
   public final boolean matchesSavedAccount(CharSequence query) {
      FlagState route = this.owner.controller.currentState.savedAccount;
      return route != null
         && !route.name.isEmpty()
         && route.name.equals(query.toString().trim().toLowerCase(Locale.ROOT));
   }

   @Override
   public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
      this.matchedBefore = this.matchesSavedAccount(s);
   }

   @Override
   public final void onTextChanged(CharSequence text, int start, int before, int count) {
      boolean matched = this.matchesSavedAccount(text);
      // The boxes change only on a match transition, so edits that keep the match leave the user's
      // toggles alone; saved is read only when matched is true, which implies it is non-null.
      if (matched != this.matchedBefore) {
         FlagState saved = this.owner.controller.currentState.savedAccount;
         // suppressListener stays true only around the two setChecked calls.
         this.owner.suppressListener = true;
         this.owner.savePasswordBox.setChecked(matched && saved.enabled);
         this.owner.autoLoginBox.setChecked(matched && saved.pending);
         this.owner.suppressListener = false;
      }

      this.owner.updatePasswordHint();
      if (this.owner.mode == 1) {
         Button submit = this.owner.submitButton;
         if (submit != null) {
            String label;
            if (this.owner.controller.matchesAccount(text.toString())) {
               label = "验证密码并重建本账号身份";
            } else {
               label = "登录";
            }

            ViewFactory.setTextIfChanged(submit, label);
         }
      }
   }

   @Override
   public final void afterTextChanged(Editable s) {
   }
}
