/*
 * Delivers a connect result to a ConnectResultConsumer: result 0 passes FALSE and any other value,
 * such as 1 or -1, passes TRUE. SelectionTask posts it with 0 on failure and 1 on success.
 */
package com.lanroren.android;

import app.ui.ConnectResultConsumer;

public final class BooleanCallbackTask implements Runnable {
    public final ConnectResultConsumer veh;
    public final int result;

    public BooleanCallbackTask(final ConnectResultConsumer veh, final int r) {
        this.result = r;
        this.veh = veh;
    }

    @Override
    public void run() {
        switch (result) {
            case 0:
                veh.accept(Boolean.FALSE);
                break;
            default:
                veh.accept(Boolean.TRUE);
                break;
        }
    }
}
