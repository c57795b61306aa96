/*
 * Keeps map entries whose Double value is at most the threshold plus 10; with a threshold of 25.0,
 * values up to 35.0 pass.
 */
package com.lanroren.android;

import java.util.Map;
import java.util.function.Predicate;

public final class WithinRangePredicate implements Predicate {
    public final double threshold;

    public WithinRangePredicate(double d) {
        this.threshold = d;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return ((Double) ((Map.Entry) obj).getValue()).doubleValue() <= this.threshold + 10.0d;
    }
}
