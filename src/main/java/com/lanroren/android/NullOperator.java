/*
 * Operator passed to updateAndGet to empty pendingLaunch; both kinds act alike.
 */
package com.lanroren.android;

import java.util.function.UnaryOperator;

public final class NullOperator implements UnaryOperator {

    public final int kind;

    public NullOperator(final int kind) {
        this.kind = kind;
    }

    // 无论输入为何，结果都是 null
    @Override
    public Object apply(final Object record) {
        return switch (kind) {
            // A non-null argument that is not a SessionIdRecord fails the cast with
            // ClassCastException before anything is returned.
            case 0 -> (SessionIdRecord) record == null ? (SessionIdRecord) record : null;
            default -> (SessionIdRecord) record == null ? (SessionIdRecord) record : null;
        };
    }

}
