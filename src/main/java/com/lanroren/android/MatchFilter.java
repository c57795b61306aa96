/*
 * Filters ForecastQuery values against controller state that is read afresh on each call. Kind 0
 * and every kind other than 1 behave the same way: when no preferred route id is set every query
 * passes, and otherwise a query passes only if its note equals preferredRouteId. Kind 1 passes a
 * query whose label is in the controller's unavailableRoutes set.
 */
package com.lanroren.android;

/**
 * Predicate over ForecastQuery. Kind 1 tests the entry address against unavailableRoutes (the
 * server's entry_addresses); every other kind tests the preferred route.
 */
public final class MatchFilter implements java.util.function.Predicate {
    public final int kind;
    public final VpnSessionController owner;

    public MatchFilter(VpnSessionController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean test(Object target) {
        switch (kind) {
            case 0:
                ForecastQuery allocation0 = (ForecastQuery)target;
                boolean matches0;
                VpnSessionController owner0 = owner;
                ForecastQuery allocation = allocation0;
                // An empty preferredRouteId means there is no preference, so every query matches.
                // When a preference is set, the query's note must be non-null, or equals throws
                // NullPointerException.
                if (!owner0.preferredRouteId.isEmpty()) {
                    String preferredRouteId = owner0.preferredRouteId;
                    String allocationRouteId = allocation.note;
                    matches0 = allocationRouteId.equals(preferredRouteId);
                } else {
                    matches0 = true;
                }
                return matches0;
            case 1:
                // unavailableRoutes is read afresh on each test, so later changes apply immediately.
                return owner.unavailableRoutes.contains(((ForecastQuery)target).label);
            default:
                ForecastQuery allocation2 = (ForecastQuery)target;
                boolean matches2;
                VpnSessionController owner2 = owner;
                ForecastQuery allocation1 = allocation2;
                // Same rule as kind 0, reading the same controller field.
                if (!owner2.preferredRouteId.isEmpty()) {
                    String preferredRouteId = owner2.preferredRouteId;
                    String allocationRouteId = allocation1.note;
                    matches2 = allocationRouteId.equals(preferredRouteId);
                } else {
                    matches2 = true;
                }
                return matches2;
        }
    }
}
