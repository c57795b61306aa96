/*
 * Runs one VpnSessionController action chosen by kind: queueing a refresh request, scheduling a
 * TunnelTask with a kind-specific argument, resetting measurements, or re-checking the saved
 * account. Kinds 1 and 3 and the default run on the controller's scheduler, while kinds 0 and 4 go
 * through the controller's own request methods.
 */
package app.ui;

import com.lanroren.android.CredentialTask;
import com.lanroren.android.FlagState;
import com.lanroren.android.ResetTask;
import com.lanroren.android.TunnelTask;
import com.lanroren.android.VpnSessionController;

public final class ControllerTask implements Runnable {
   public final int kind;
   public final VpnSessionController controller;

   public ControllerTask(VpnSessionController controller, int kind) {
      this.kind = kind;
      this.controller = controller;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            VpnSessionController target = this.controller;
            target.enqueueRequest("refresh", new ResetTask(target, 0), null);
            break;
         }
         case 1: {
            VpnSessionController target = this.controller;
            target.scheduler.execute(new TunnelTask(target, 5));
            break;
         }
         case 2:
            this.controller.resetMeasurements();
            break;
         case 3: {
            VpnSessionController target = this.controller;
            target.scheduler.execute(new TunnelTask(target, 0));
            break;
         }
         case 4: {
            VpnSessionController target = this.controller;
            FlagState saved = target.currentState.savedAccount;
            // Without a saved account nothing happens; otherwise its name goes to a CredentialTask
            // with both flags false and kind 0.
            if (saved != null) {
               target.refreshStatusAsync(new CredentialTask(target, saved.name, false, false, 0));
            }
            break;
         }
         default: {
            // Any kind other than 0 to 4, negatives included, schedules TunnelTask kind 1, the
            // same as case 1.
            VpnSessionController target = this.controller;
            target.scheduler.execute(new TunnelTask(target, 1));
         }
      }
   }
}
