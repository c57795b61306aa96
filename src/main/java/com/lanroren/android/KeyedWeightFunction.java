/*
 * Turns a query into a number by looking up its window in an identity-keyed map of node statistics
 * and returning that entry's round-trip time.
 */
package com.lanroren.android;

import java.util.IdentityHashMap;
import java.util.function.ToDoubleFunction;

public final class KeyedWeightFunction implements ToDoubleFunction {
    public final IdentityHashMap weights;

    public KeyedWeightFunction(IdentityHashMap identityHashMap) {
        this.weights = identityHashMap;
    }

    @Override // java.util.function.ToDoubleFunction
    public final double applyAsDouble(Object obj) {
        // The lookup matches keys by reference, not by equals. A window with no entry gives null,
        // and reading rttMs on the next line then throws NullPointerException.
        NodeStats nodeStats = (NodeStats) this.weights.get(((ForecastQuery) obj).window);
        return nodeStats.rttMs;
    }
}
