package com.lanroren.android;

import java.util.Objects;


/**
 * Immutable rates, timestamp and label. Any field may be null, and equals, hashCode and toString
 * treat null as an ordinary value.
 */
public final class NodeStats extends Base {

    public final Double downloadRate;

    public final Double uploadRate;

    public final Long timestamp;

    public final String label;

    public NodeStats(final Double downloadRate, final Double uploadRate, final Long timestamp, final String label) {
        this.downloadRate = downloadRate;
        this.uploadRate = uploadRate;
        this.timestamp = timestamp;
        this.label = label;
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof NodeStats) {
            final NodeStats stats = (NodeStats) other;
            if (Objects.equals(downloadRate, stats.downloadRate) && Objects.equals(uploadRate, stats.uploadRate)
                    && Objects.equals(timestamp, stats.timestamp) && Objects.equals(label, stats.label)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Fields fold in declaration order as (previous + field) * 31, with null adding 0.
        // Reordering them changes every hash.
        int hash = Objects.hashCode(downloadRate) * 31;
        hash = (Objects.hashCode(uploadRate) + hash) * 31;
        hash = (Objects.hashCode(timestamp) + hash) * 31;
        return Objects.hashCode(label) + hash;
    }

    @Override
    public String toString() {
        // Values pair by index with the labels split below, so both lists must keep the same order
        // and length.
        final Object[] values = {downloadRate, uploadRate, timestamp, label};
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
