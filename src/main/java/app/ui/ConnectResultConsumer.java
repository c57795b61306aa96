package app.ui;

import com.lanroren.android.MainActivity;

import java.util.function.Consumer;

public final class ConnectResultConsumer implements Consumer {
    public final AppSelectCard controller;
    public final MainActivity activity;

    public ConnectResultConsumer(AppSelectCard controller, MainActivity activity) {
        this.controller = controller;
        this.activity = activity;
    }

    @Override
    public final void accept(Object result) {
        AppSelectCard controller = this.controller;
        MainActivity activity = this.activity;
        java.lang.Boolean connected = (java.lang.Boolean) result;
        // Results that arrive after the card is detached are ignored.
        if (controller.detached) return;
        controller.locked = false;
        // A null result fails on unboxing. On success, activity must be a MainActivity; on
        // failure, the card re-attaches with its service's current state.
        if (connected) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.dismissOverlay();
            mainActivity.setTab(1);
            return;
        }
        controller.onAttach(controller.service.currentState);
    }
}
