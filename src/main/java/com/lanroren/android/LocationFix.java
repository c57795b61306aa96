/*
 * Immutable value holding a round-trip time, a loss rate and an observation time, any of which may
 * be null. equals and hashCode compare all three fields with null-aware Objects helpers, so
 * instances with the same values, including matching nulls, are equal and hash alike. toString
 * prints the fields under the short labels a, b and c. SessionContext.sampleOrEmpty falls back to
 * an all-null instance when no sample is stored.
 */
package com.lanroren.android;

public final class LocationFix extends Base {
    public final Double rttMs;
    public final Double lossRate;
    public final Long observedAtMillis;

    public LocationFix(Double rttMs, Double lossRate, Long observedAtMillis) {
        this.rttMs = rttMs;
        this.lossRate = lossRate;
        this.observedAtMillis = observedAtMillis;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof LocationFix) {
            LocationFix fix = (LocationFix)other;
            return java.util.Objects.equals(rttMs, fix.rttMs)
                    && java.util.Objects.equals(lossRate, fix.lossRate)
                    && java.util.Objects.equals(observedAtMillis, fix.observedAtMillis);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Example: all fields null gives 0; with only observedAtMillis set, the result is its Long
        // hash.
        return (((java.util.Objects.hashCode(rttMs) * 31
                + java.util.Objects.hashCode(lossRate)) * 31)
                + java.util.Objects.hashCode(observedAtMillis));
    }

    @Override
    public final String toString() {
        // The values must stay in the same order as the labels split below, because the loop pairs
        // them by index. Example output: LocationFix[a=12.0, b=null, c=5].
        Object[] values = new Object[]{rttMs, lossRate, observedAtMillis};
        String[] labels = "a;b;c".length() == 0
                ? new String[0]
                : "a;b;c".split(";");
        Class selfType = LocationFix.class;
        StringBuilder builder = new StringBuilder();
        HashUtil.appendSimpleName(selfType, builder, "[");
        for (int i = 0; i < labels.length; i++) {
            builder.append(labels[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != labels.length - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
