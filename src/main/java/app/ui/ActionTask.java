/*
 * Runs one deferred UI action picked by kind, casting the untyped target and payload fields to the
 * types that case expects. Kind 0 dismisses an overlay and then runs a task, and kind 1 launches
 * an app by package name. Kind 2 opens an update page in a browser, and kind 3 submits a redeem
 * code. Kind 4 and every other value ask the controller to refresh status with a route or plan
 * choice and then close the overlay. A target or payload of the wrong type fails with
 * ClassCastException only when run is called.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;

import com.lanroren.android.AccountKey;
import com.lanroren.android.AccountTask;
import com.lanroren.android.InstalledPackage;
import com.lanroren.android.MainActivity;
import com.lanroren.android.PlanRecord;
import com.lanroren.android.RouteStatus;
import com.lanroren.android.TaskRunnable;
import com.lanroren.android.StatusSnapshot;
import com.lanroren.android.VpnSessionController;

import api.ApiClient;

public final class ActionTask implements Runnable {
    public final Object payload;
    public final Object target;
    public final int kind;

    /**
     * The caller chooses kind. Any value outside 0 to 4 runs the default branch, which expects a
     * RoutePage target and a PlanRecord payload.
     */
    public ActionTask(Object target, Object payload, int callIndex) {
        super();
        this.kind = callIndex;
        this.target = target;
        this.payload = payload;
    }

    public ActionTask(ExchangePage payload, MainActivity target) {
        super();
        this.kind = 3;
        this.payload = payload;
        this.target = target;
    }

    // kind selects which deferred UI action runs
    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> {
                MainActivity activity = (MainActivity) this.target;
                Object factory = this.payload;
                activity.dismissOverlay();
                ((TaskRunnable) factory).run();
            }
            case 1 -> {
                AppSelectCard card = (AppSelectCard) this.target;
                Object factory = this.payload;
                MainActivity activity = card.activity;
                InstalledPackage config = (InstalledPackage) factory;
                String address = config.packageName;
                activity.launchApp(address);
            }
            case 2 -> {
                HomeView state = (HomeView) this.target;
                Object context = this.payload;
                String url = ((AccountKey) context).updateUrl();
                MainActivity activity = state.activity;
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                    activity.showToast("更新地址不可用");
                } else {
                    ViewFactory permission = state.factory;
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // The selector limits resolution to apps in the browser category, so the view
                    // intent resolves only among browsers.
                    Intent browserIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER);
                    intent.setSelector(browserIntent);
                    try {
                        permission.context.startActivity(intent);
                    } catch (RuntimeException e) {
                        activity.showToast("无法打开更新页面");
                    }
                }
            }
            case 3 -> {
                ExchangePage page = (ExchangePage) this.payload;
                MainActivity activity = (MainActivity) this.target;
                VpnSessionController state = activity.controller;
                StatusSnapshot models = state.currentState;
                // Nothing happens unless the page belongs to the current account and the state is
                // not busy.
                if (page.isCurrentAccount(models) && !models.busy) {
                    String text = page.codeInput.getText().toString();
                    // The field is cleared as soon as it is read, even when the login check below
                    // then skips the request.
                    page.codeInput.setText("");
                    state = activity.controller;
                    ApiClient checker = state.apiClient;
                    // A request is queued only while logged in and while no request keyed "logout"
                    // is in flight.
                    if (state.currentState.loggedIn && !state.inFlightKeys.contains("logout")) {
                        state.enqueueRequest("redeem", new AccountTask(state, checker, text, 0), null);
                    }
                }
            }
            case 4 -> {
                com.lanroren.android.ActionTask task;
                RoutePage page = (RoutePage) this.target;
                RouteStatus items = (RouteStatus) this.payload;
                VpnSessionController impl = page.controller;
                // Mode 1 carries the route's preferred id into the controller's status refresh.
                task = new com.lanroren.android.ActionTask(impl, items.preferredRouteId, 1);
                impl.refreshStatusAsync(task);
                page.activity.dismissOverlay();
            }
            default -> {
                com.lanroren.android.ActionTask task;
                RoutePage page = (RoutePage) this.target;
                PlanRecord list = (PlanRecord) this.payload;
                VpnSessionController impl = page.controller;
                // Mode 2 carries the plan name, the same way the route case carries its id.
                task = new com.lanroren.android.ActionTask(impl, list.name, 2);
                impl.refreshStatusAsync(task);
                page.activity.dismissOverlay();
            }
        }
    }
}
