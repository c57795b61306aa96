package app.ui;

import com.lanroren.android.ErrorRecord;

import java.util.function.Consumer;

/**
 * Maps kind to an AccountPanel callback and code. The input must be a ErrorRecord or the cast
 * throws.
 */
public final class ActionConsumer implements Consumer {
   public final int kind;
   public final AccountPanel target;

   public ActionConsumer(AccountPanel panel, int kind) {
      this.kind = kind;
      this.target = panel;
   }

   @Override
   public final void accept(Object input) {
      ErrorRecord event = (ErrorRecord) input;
      switch (this.kind) {
         case 0:
            target.onEmailResult(6, event);
            break;
         case 1:
            target.onRegisterResult(2, event);
            break;
         case 2:
            target.onRegisterResult(3, event);
            break;
         case 3:
            target.onEmailResult(5, event);
            break;
         // Any kind outside 0–3 lands here.
         default:
            target.onRegisterResult(4, event);
      }
   }
}
