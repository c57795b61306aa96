/*
 * One predicate whose kind chooses both the test and the casts applied to arg and to the tested
 * value. Kind 0 matches queries whose description equals the product's route key. Kind 1 keeps
 * queries whose window is not bound to the session's attachment. Kind 2 matches plans named by a
 * status selection, and kind 3 matches queries whose label is in a set. Any other kind matches
 * queries with a known round-trip time. Arguments of the wrong type throw ClassCastException.
 */
package com.lanroren.android;

import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Predicate;

public final class SessionFilter implements Predicate {
    public final int kind;
    public final Object arg;

    public SessionFilter(Object arg, int kind) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public boolean test(Object argument) {
        int kind = this.kind;
        Object arg = this.arg;
        switch (kind) {
            case 0 -> {
                LabelInfo product = (LabelInfo) arg;
                ForecastQuery candidate = (ForecastQuery) argument;
                return candidate.describe().equals(VpnSessionController.routeKey(product));
            }
            case 1 -> {
                ConnectionSession expectedRouteLock = (ConnectionSession) arg;
                SampleWindow binding = ((ForecastQuery) argument).window;
                Object attachment = expectedRouteLock.attachment;
                boolean bound;
                synchronized (binding) {
                    // The payload is read under the window's lock. A null attachment counts as
                    // unbound, so every query passes.
                    bound = attachment != null && binding.payload == attachment;
                }
                return !bound;
            }
            case 2 -> {
                RouteStatus remove = (RouteStatus) arg;
                PlanRecord pkg = (PlanRecord) argument;
                return pkg.name.equals(remove.selection);
            }
            case 3 -> {
                Set removed = (Set) arg;
                ForecastQuery group = (ForecastQuery) argument;
                return removed.contains(group.label);
            }
            default -> {
                // The map compares keys by reference, so each tested query's own window object
                // must be present as a key.
                IdentityHashMap<SampleWindow, NodeStats> current = (IdentityHashMap<SampleWindow, NodeStats>) arg;
                ForecastQuery group = (ForecastQuery) argument;
                return current.get(group.window).rttMs != null;
            }
        }
    }
}
