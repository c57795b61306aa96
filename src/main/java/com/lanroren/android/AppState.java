/*
 * Holds one immutable snapshot of the link: a nullable active flag, node stats, subscription
 * status, a ranking triple, a timestamp and a message. Changes are made by building a new
 * instance, as SessionErrorTask and VpnStopTask do, and equality and hashing cover all six fields.
 */
package com.lanroren.android;

import java.util.Objects;

final public class AppState extends Base {
    public final Boolean active;
    public final NodeStats stats;
    public final SubscriptionStatus status;
    public final IntTriple ranking;
    public final long timestamp;
    public final String message;

    public AppState(final Boolean active, final NodeStats stats, final SubscriptionStatus status, final IntTriple ranking, final long timestamp, final String message) {
        super();
        this.active = active;
        this.stats = stats;
        this.status = status;
        this.ranking = ranking;
        this.timestamp = timestamp;
        this.message = message;
    }

    /**
     * The empty state leaves active as null rather than FALSE, uses timestamp 0 and empty strings,
     * and fills stats and ranking with all-null parts.
     */
    public static AppState createDefault() {
        return new AppState(null,
                new NodeStats(null, null, null, ""),
                SubscriptionStatus.unknown(),
                new IntTriple(null, null, null),
                0, "");
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof AppState) {
            final AppState other = (AppState) o;
            return timestamp == other.timestamp && Objects.equals(active, other.active)
                    && Objects.equals(stats, other.stats) && Objects.equals(status, other.status)
                    && Objects.equals(ranking, other.ranking) && Objects.equals(message, other.message);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds in the same fields that equals compares: add each field's hash, then multiply by
        // 31. Int overflow only wraps, which is harmless for a hash.
        int hash = Long.hashCode(timestamp) * 31;
        hash = (Objects.hashCode(active) + hash) * 31;
        hash = (Objects.hashCode(stats) + hash) * 31;
        hash = (Objects.hashCode(status) + hash) * 31;
        hash = (Objects.hashCode(ranking) + hash) * 31;
        return Objects.hashCode(message) + hash;
    }

    @Override
    public String toString() {
        final Object[] values = {active, stats, status, ranking, timestamp, message};
        // The six labels pair by index with values, so adding a field means extending both arrays
        // in the same order.
        final String[] names = "a;b;c;d;e;f".length() == 0 ? new String[0] : "a;b;c;d;e;f".split(";");
        final StringBuilder builder = new StringBuilder();
        HashUtil.appendSimpleName(AppState.class, builder, "[");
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
