/*
 * Immutable record of one node's measured round-trip time, loss rate, observation time and error
 * text. Its equals and hashCode are value-based, so it can serve as a map key.
 */
package com.lanroren.android;

import java.util.Objects;


/**
 * Immutable round-trip time, loss rate, observation time and error. Any field may be null, and
 * equals, hashCode and toString treat null as an ordinary value.
 */
public final class NodeStats extends Base {

    public final Double rttMs;

    public final Double lossRate;

    public final Long observedAt;

    public final String error;

    /**
     * No field is checked, so a record can carry an error and measurements at the same time, or
     * neither.
     */
    public NodeStats(final Double rttMs, final Double lossRate, final Long observedAt, final String error) {
        this.rttMs = rttMs;
        this.lossRate = lossRate;
        this.observedAt = observedAt;
        this.error = error;
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof NodeStats) {
            final NodeStats stats = (NodeStats) other;
            // Double.equals compares bit patterns, so here NaN equals NaN but 0.0 does not equal
            // -0.0, unlike the == operator.
            if (Objects.equals(rttMs, stats.rttMs) && Objects.equals(lossRate, stats.lossRate)
                    && Objects.equals(observedAt, stats.observedAt) && Objects.equals(error, stats.error)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash follows the field order that equals uses: ((rtt * 31 + loss) * 31 + observedAt)
        // * 31 + error, with 0 for each null, so an all-null instance hashes to 0.
        int hash = Objects.hashCode(rttMs) * 31;
        hash = (Objects.hashCode(lossRate) + hash) * 31;
        hash = (Objects.hashCode(observedAt) + hash) * 31;
        return Objects.hashCode(error) + hash;
    }

    @Override
    public String toString() {
        // The labels are split from the literal and matched to these four values by position.
        final Object[] values = {rttMs, lossRate, observedAt, error};
        final String[] names;
        if ("a;b;c;d".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d".split(";");
        }
        final StringBuilder builder = new StringBuilder();
        HashUtil.appendSimpleName(NodeStats.class, builder, "[");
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
