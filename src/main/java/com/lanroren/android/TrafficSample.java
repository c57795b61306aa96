/*
 * Holds one immutable traffic reading: nullable byte counts, rates, handshake time and extra
 * traffic, plus a primitive timestamp, elapsed time and an error string. Equality and hashing
 * cover all nine fields, and VpnStopTask copies the download, upload and handshake values into its
 * stop summary.
 */
package com.lanroren.android;

import java.util.Objects;

final public class TrafficSample extends Base {
    public final Long downloadBytes;
    public final Long uploadBytes;
    public final Double downloadRate;
    public final Double uploadRate;
    public final Long handshakeMillis;
    public final long timestamp;
    public final long elapsedMillis;
    public final String sampleError;
    public final Long extraTrafficBytes;

    public TrafficSample(final Long downloadBytes, final Long uploadBytes, final Double downloadRate, final Double uploadRate, final Long handshakeMillis, final long timestamp, final long elapsedMillis, final String sampleError, final Long extraTrafficBytes) {
        super();
        this.downloadBytes = downloadBytes;
        this.uploadBytes = uploadBytes;
        this.downloadRate = downloadRate;
        this.uploadRate = uploadRate;
        this.handshakeMillis = handshakeMillis;
        this.timestamp = timestamp;
        this.elapsedMillis = elapsedMillis;
        this.sampleError = sampleError;
        this.extraTrafficBytes = extraTrafficBytes;
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof TrafficSample) {
            final TrafficSample other = (TrafficSample) o;
            // The primitives are compared first with ==. The Double rates use Double.equals
            // through Objects.equals, so NaN equals NaN while 0.0 and -0.0 differ.
            return timestamp == other.timestamp && elapsedMillis == other.elapsedMillis
                    && Objects.equals(downloadBytes, other.downloadBytes) && Objects.equals(uploadBytes, other.uploadBytes)
                    && Objects.equals(downloadRate, other.downloadRate) && Objects.equals(uploadRate, other.uploadRate)
                    && Objects.equals(handshakeMillis, other.handshakeMillis) && Objects.equals(sampleError, other.sampleError)
                    && Objects.equals(extraTrafficBytes, other.extraTrafficBytes);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashing follows the equals order (timestamp, elapsedMillis, then the rest) rather than
        // the declaration order. Consistency needs only the same set of fields, but changing the
        // order changes every hash.
        int hash = Long.hashCode(timestamp) * 31;
        hash = (Long.hashCode(elapsedMillis) + hash) * 31;
        hash = (Objects.hashCode(downloadBytes) + hash) * 31;
        hash = (Objects.hashCode(uploadBytes) + hash) * 31;
        hash = (Objects.hashCode(downloadRate) + hash) * 31;
        hash = (Objects.hashCode(uploadRate) + hash) * 31;
        hash = (Objects.hashCode(handshakeMillis) + hash) * 31;
        // sampleError is folded in through HashUtil.hashCombine with multiplier 31, and
        // extraTrafficBytes is added last without a multiply.
        hash = HashUtil.hashCombine(sampleError, hash, 31);
        return Objects.hashCode(extraTrafficBytes) + hash;
    }

    @Override
    public String toString() {
        final Object[] values = {downloadBytes, uploadBytes, downloadRate, uploadRate, handshakeMillis, timestamp, elapsedMillis, sampleError, extraTrafficBytes};
        // Nine labels, a to i, pair by index with values; timestamp and elapsedMillis are boxed
        // into the Object array.
        final String[] names = "a;b;c;d;e;f;g;h;i".length() == 0 ? new String[0] : "a;b;c;d;e;f;g;h;i".split(";");
        final StringBuilder builder = new StringBuilder();
        HashUtil.appendSimpleName(TrafficSample.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            // No separator follows the last pair, so the output ends with i=<extraTrafficBytes>].
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
