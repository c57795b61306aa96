/*
 * Provides three numeric key extractors, chosen by kind. Kind 0 negates a query's ratio, so an
 * ascending sort puts the highest ratio first. Kind 1 unboxes a Double, and any other kind unboxes
 * a map entry's Double value.
 */
package com.lanroren.android;

import java.util.Map;
import java.util.function.ToDoubleFunction;

public final class ValueExtractor implements ToDoubleFunction {
    public final int kind;

    public ValueExtractor(int i) {
        this.kind = i;
    }

    @Override // java.util.function.ToDoubleFunction
    public final double applyAsDouble(Object obj) {
        switch (this.kind) {
            case 0:
                return -((ForecastQuery) obj).ratio;
            case 1:
                return ((Double) obj).doubleValue();
            default:
                return ((Double) ((Map.Entry) obj).getValue()).doubleValue();
        }
    }
}
