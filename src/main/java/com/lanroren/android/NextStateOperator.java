/*
 * Maps state 0 to 2 and 1 to 3, returning any other value unchanged.
 */
package com.lanroren.android;

import java.util.function.IntUnaryOperator;

public final class NextStateOperator implements IntUnaryOperator {
    @Override
    public int applyAsInt(int current) {
        return switch (current) {
            case 0 -> 2;
            case 1 -> 3;
            default -> current;
        };
    }
}
