package com.lanroren.android;

import java.util.Map;
import java.util.function.ToIntFunction;

public final class KeyExtractor implements ToIntFunction {

    public final int kind;

    public KeyExtractor(final int kind) {
        this.kind = kind;
    }

    /**
     * Kinds 0 and 1 read count, the hop count. Any other kind expects a Map.Entry whose key is a
     * ForecastQuery.
     */
    @Override
    public int applyAsInt(final Object record) {
        return switch (kind) {
            case 0 -> ((ForecastQuery) record).count;
            case 1 -> ((ForecastQuery) record).count;
            default -> ((ForecastQuery) ((Map.Entry<?, ?>) record).getKey()).count;
        };
    }

}
