/*
 * Turns a spinner selection into a preferred-region request, asking the page's controller to
 * refresh only when the choice differs from the current preferred route.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanroren.android.StringPair;

public final class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
    public final RoutePage page;

    public SpinnerSelectListener(RoutePage page) {
        this.page = page;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view,
            int position, long id) {
        RoutePage page = this.page;
        // Position 0 means no region, and later positions are offset by one into spinnerItems, so
        // position 3 reads item 2.
        String selectedRegion = position == 0
                ? ""
                : ((StringPair) page.spinnerItems.get(position - 1)).name;
        // No request is sent while updatingSpinner is set, before any state exists, or when the
        // selection already equals preferredRouteId.
        if (!page.updatingSpinner && page.state != null
                && !selectedRegion.equals(page.state.routeStatus.preferredRouteId)) {
            page.controller.refreshStatusAsync(
                    new com.lanroren.android.ActionTask(page.controller, selectedRegion, 1));
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}
