package app.ui;

import com.lanroren.android.MainActivity;

import java.util.function.Consumer;

public final class ConnectResultConsumer implements Consumer {
    public final AppSelectCard controller;
    public final OnFinished activity;

    public ConnectResultConsumer(AppSelectCard controller, OnFinished activity) {
        this.controller = controller;
        this.activity = activity;
    }

    @Override
    public final void accept(Object result) {
        AppSelectCard controller = this.controller;
        OnFinished activity = this.activity;
        java.lang.Boolean connected = (java.lang.Boolean) result;
        // Results that arrive after the card is detached are ignored.
        if (controller.detached) return;
        controller.locked = false;
        // A null result fails on unboxing. On success, activity must be a MainActivity; on
        // failure, the card re-attaches to its service's controller.
        if (connected) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.onConnected();
            mainActivity.selectTab(1);
            return;
        }
        controller.onAttach(controller.service.controller);
    }
}
