/*
 * Runs one of a StatusBanner's two actions when one of its buttons is pressed: kind 0 runs the
 * retry action, and any other kind runs the close action. The action is read from the banner at
 * run time, so a later showRetry or setCloseAction takes effect without rebuilding the button.
 */
package app.ui;

public final class StatusActionRunnable implements Runnable {
    // ===============================================================================
    // FIELDS
    // ===============================================================================
    
    public final int kind;
    public final StatusBanner status;
    
    // ===============================================================================
    // CONSTRUCTOR
    // ===============================================================================
    
    public StatusActionRunnable(StatusBanner status, int i) {
        this.kind = i;
        this.status = status;
    }
    
    // ===============================================================================
    // METHODS
    // ===============================================================================
    
    @Override
    public final void run() {
        StatusBanner status = this.status;
        // The banner builds this with kind 0 for the retry button and kind 1 for the close button.
        switch (kind) {
            case 0:
                Runnable retryAction = status.retryAction;
                // A null action makes the press do nothing.
                if (retryAction != null) {
                    retryAction.run();
                }
                break;
            default:
                Runnable closeAction = status.closeAction;
                if (closeAction != null) {
                    closeAction.run();
                }
                break;
        }
    }
}
