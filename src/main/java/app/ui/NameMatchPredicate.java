/*
 * Tests whether a StringPair's name equals the RouteStatus's preferredRouteId, reading that id at
 * each test so later changes are seen. Both kinds run the same test, and a null name throws
 * NullPointerException.
 */
package app.ui;

import com.lanroren.android.RouteStatus;
import com.lanroren.android.StringPair;

import java.util.function.Predicate;

public final class NameMatchPredicate implements Predicate {
    public final int kind;
    public final RouteStatus target;

    public NameMatchPredicate(RouteStatus status, int kind) {
        this.kind = kind;
        this.target = status;
    }

    @Override
    public final boolean test(Object value) {
        switch (kind) {
            case 0:
                StringPair pair = (StringPair) value;
                return pair.name.equals(target.preferredRouteId);
            default:
                StringPair other = (StringPair) value;
                return other.name.equals(target.preferredRouteId);
        }
    }
}
