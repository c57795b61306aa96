/*
 * Immutable triple of nullable Integers that is compared and hashed by value and printed with
 * labels.
 */
package com.lanroren.android;

import java.util.Objects;


public final class IntTriple extends Base {

    public final Integer rank;

    public final Integer priority;

    public final Integer weight;

    public IntTriple(final Integer rank, final Integer priority, final Integer weight) {
        this.rank = rank;
        this.priority = priority;
        this.weight = weight;
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof IntTriple) {
            final IntTriple triple = (IntTriple) other;
            // Objects.equals compares the Integer values, so two distinct boxes that both hold
            // 1000 are equal.
            if (Objects.equals(rank, triple.rank) && Objects.equals(priority, triple.priority)
                    && Objects.equals(weight, triple.weight)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field hashes to its int value, or 0 when null, and the fields combine as (rank * 31
        // + priority) * 31 + weight. For example, (1, 2, 3) gives 33 * 31 + 3 = 1026, and all
        // nulls give 0.
        int hash = Objects.hashCode(rank) * 31;
        hash = (Objects.hashCode(priority) + hash) * 31;
        return Objects.hashCode(weight) + hash;
    }

    @Override
    public String toString() {
        // The order of these values must match the labels split below. The loop prints one
        // "label=value" per label, with commas between them.
        final Object[] values = {rank, priority, weight};
        final String[] names;
        if ("a;b;c".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c".split(";");
        }
        final StringBuilder builder = new StringBuilder();
        HashUtil.appendSimpleName(IntTriple.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }

}
