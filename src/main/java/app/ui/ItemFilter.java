/*
 * Tests items for a Predicate caller, where the constructor's kind picks both the expected item
 * type and the test; an item of another type throws ClassCastException.
 */
package app.ui;

import com.lanroren.android.InstalledPackage;
import com.lanroren.android.ForecastQuery;
import com.lanroren.android.SessionInfo;

import java.util.function.Predicate;

public final class ItemFilter implements Predicate {
    public final int kind;

    public ItemFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean test(Object item) {
        switch (kind) {
            case 0:
                return ((SessionInfo) item).secure;
            case 1:
                return !((SessionInfo) item).secure;
            case 2:
                return !((String) item).isEmpty();
            case 3:
                return ((ForecastQuery) item).count == 0;
            case 4:
                return ((ForecastQuery) item).count == 0;
            case 5:
                return ((InstalledPackage) item).installed;
            // Kinds 3, 4 and any kind outside 0 to 5 share one test: a ForecastQuery passes only
            // when its count is zero.
            default:
                return ((ForecastQuery) item).count == 0;
        }
    }
}
