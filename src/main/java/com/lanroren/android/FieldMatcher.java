/*
 * Predicate whose kind picks the test. Kinds other than 1 compare a ForecastQuery's count with
 * expected, and kind 1 checks a SessionParams.
 */
package com.lanroren.android;

import java.util.function.Predicate;

public final class FieldMatcher implements Predicate {

    public final int kind;

    public final int expected;

    public FieldMatcher(final int expected, final int kind) {
        this.kind = kind;
        this.expected = expected;
    }

    @Override
    public boolean test(final Object record) {
        return switch (kind) {
            case 0 -> ((ForecastQuery) record).count == expected;
            case 1 -> {
                final var params = (SessionParams) record;
                // The value returned by HashUtil.decrementChecked picks the branch: 0 matches
                // every record, 1 defers to hasKindMatch, and any other value throws
                // IncompatibleClassChangeError.
                final int index = HashUtil.decrementChecked(expected);
                boolean matches = true;
                if (index != 0) {
                    if (index != 1) {
                        throw new IncompatibleClassChangeError();
                    }
                    matches = params.hasKindMatch();
                }
                yield matches;
            }
            default -> ((ForecastQuery) record).count == expected;
        };
    }

}
