/*
 * Immutable context that pairs a user id and a device id with an enabled flag, an optional
 * LocationFix sample and a label. ifMatches returns the same object only for an identical user and
 * device, and otherwise returns a fresh empty context. mergeWith combines the stored sample with a
 * NodeStats. equals, hashCode and toString cover all five fields.
 */
package com.lanroren.android;

public final class SessionContext extends Base {
    public final String userId;
    public final String deviceId;
    public final boolean enabled;
    public final LocationFix sample;
    public final String label;

    public SessionContext(String userId, String deviceId, boolean enabled, LocationFix sample, String label) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.enabled = enabled;
        this.sample = sample;
        this.label = label;
    }

    /**
     * Empty ids, disabled, no sample and an empty label. ifMatches returns a new one of these on a
     * mismatch.
     */
    public static SessionContext empty() {
        return new SessionContext("", "", false, null, "");
    }

    // Sums the first values and combines the second ones as 1 - (1 - x)(1 - y); keeps the smaller timestamp.
    public final NodeStats mergeWith(NodeStats stats) {
        // Any null input leaves that result field null. Example: round-trip times 0.2 and 0.3 give
        // 0.5, and loss rates 0.2 and 0.5 give 1 - 0.5 * 0.8 = 0.6.
        LocationFix fix = sampleOrEmpty();
        Double lossRate = fix.lossRate;
        Double rttMs = fix.rttMs;
        Double baseScore = stats.rttMs != null && rttMs != null ? rttMs + stats.rttMs : null;
        Double combined = stats.lossRate != null && lossRate != null
                ? 1.0 - ((1.0 - stats.lossRate) * (1.0 - lossRate))
                : null;
        Long timestamp = stats.observedAt != null && fix.observedAtMillis != null
                ? Math.min(stats.observedAt, fix.observedAtMillis)
                : null;
        return new NodeStats(baseScore, combined, timestamp, stats.error);
    }

    /**
     * Calls String.equals on this object's ids, so those ids must be non-null. A null argument
     * does not match and yields the empty context.
     */
    public final SessionContext ifMatches(String userId, String deviceId) {
        if (!this.userId.equals(userId) || !this.deviceId.equals(deviceId)) {
            return empty();
        }
        return this;
    }

    /**
     * Lets mergeWith run when no sample is stored: the all-null fix makes every merged field null
     * except the error, which comes from stats.
     */
    public final LocationFix sampleOrEmpty() {
        LocationFix locationFix = sample;
        return locationFix != null ? locationFix : new LocationFix(null, null, null);
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof SessionContext) {
            SessionContext context = (SessionContext)other;
            // label is compared with label.equals, so this object's label must be non-null; the
            // other fields are compared null-safely.
            return enabled == context.enabled
                    && java.util.Objects.equals(userId, context.userId)
                    && java.util.Objects.equals(deviceId, context.deviceId)
                    && java.util.Objects.equals(sample, context.sample)
                    && label.equals(context.label);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Example with enabled false, both ids and the sample null and label "x": 1237 * 31 =
        // 38347, three more multiplications by 31 give 1142395477, and adding 120 for "x" gives
        // 1142395597.
        int enabledHash = Boolean.hashCode(enabled) * 31;
        int userIdHash = HashUtil.hashCombine(userId, enabledHash, 31);
        int deviceIdHash = HashUtil.hashCombine(deviceId, userIdHash, 31);
        int sampleHash = (java.util.Objects.hashCode(sample) + deviceIdHash) * 31;
        return label.hashCode() + sampleHash;
    }

    @Override
    public final String toString() {
        Boolean enabled = this.enabled;
        Object[] values = new Object[]{userId, deviceId, enabled, sample, label};
        // Labels a to e pair by index with the user id, device id, enabled flag, sample and label.
        String[] labels = "a;b;c;d;e".length() == 0
                ? new String[0]
                : "a;b;c;d;e".split(";");
        Class selfType = SessionContext.class;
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
