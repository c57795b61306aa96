package com.lanroren.android;

/**
 * Value type with nullable fields. equals and hashCode compare all three fields and must change
 * together.
 */
public final class LocationFix extends Base {
    public final Double latitude;
    public final Double longitude;
    public final Long timestampMillis;

    public LocationFix(Double latitude, Double longitude, Long timestampMillis) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestampMillis = timestampMillis;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof LocationFix) {
            LocationFix fix = (LocationFix)other;
            return java.util.Objects.equals(latitude, fix.latitude)
                    && java.util.Objects.equals(longitude, fix.longitude)
                    && java.util.Objects.equals(timestampMillis, fix.timestampMillis);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Example: all fields null gives 0; with only timestampMillis set, the result is its Long
        // hash.
        return (((java.util.Objects.hashCode(latitude) * 31
                + java.util.Objects.hashCode(longitude)) * 31)
                + java.util.Objects.hashCode(timestampMillis));
    }

    @Override
    public final String toString() {
        Object[] values = new Object[]{latitude, longitude, timestampMillis};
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
