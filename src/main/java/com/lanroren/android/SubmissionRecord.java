/*
 * Immutable status of one submission: its SubmitState, error text, request id, active flag and
 * deadline. It is compared and hashed by value.
 */
package com.lanroren.android;

import java.util.Objects;


public final class SubmissionRecord extends Base {

    public final SubmitState state;

    public final String error;

    public final String requestId;

    public final boolean active;

    public final long deadline;

    public SubmissionRecord(final SubmitState state, final String error, final String requestId, final boolean active, final long deadline) {
        this.state = state;
        this.error = error;
        this.requestId = requestId;
        this.active = active;
        this.deadline = deadline;
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof SubmissionRecord) {
            final SubmissionRecord record = (SubmissionRecord) other;
            // state and requestId are called directly, so equals and hashCode need both to be
            // non-null. Only error goes through the null-safe Objects.equals.
            if (active == record.active && deadline == record.deadline && state.equals(record.state)
                    && Objects.equals(error, record.error) && requestId.equals(record.requestId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = Boolean.hashCode(active) * 31;
        // Long.hashCode folds the high and low 32 bits together with XOR. For active true and
        // deadline 5, the running value is (38161 + 5) * 31 = 1183146 before state is added.
        hash = (Long.hashCode(deadline) + hash) * 31;
        hash = (state.hashCode() + hash) * 31;
        hash = HashUtil.hashCombine(error, hash, 31);
        return requestId.hashCode() + hash;
    }

    @Override
    public String toString() {
        // Values print in declaration order, which differs from the hash order, and the five
        // labels split below match them.
        final Object[] values = {state, error, requestId, active, deadline};
        final String[] names;
        if ("a;b;c;d;e".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e".split(";");
        }
        final StringBuilder builder = new StringBuilder();
        HashUtil.appendSimpleName(SubmissionRecord.class, builder, "[");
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
