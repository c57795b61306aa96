/*
 * Immutable pairing of a timestamp and an Intent, compared, hashed and printed using both values.
 */
package com.lanroren.android;

import android.content.Intent;


import java.util.Objects;

public final class TimedIntent extends Base {
    public final long timestamp;
    public final Intent intent;

    public TimedIntent(long timestamp, Intent intent) {
        this.timestamp = timestamp;
        this.intent = intent;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (!(obj instanceof TimedIntent)) {
            return false;
        }
        TimedIntent timedIntent = (TimedIntent) obj;
        // Timestamps compare by value and intents through Objects.equals, so two records with
        // equal timestamps and null intents are equal.
        return this.timestamp == timedIntent.timestamp && Objects.equals(this.intent, timedIntent.intent);
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Long.hashCode folds the 64-bit timestamp into an int before the same multiply-by-31 mix
        // used elsewhere.
        return (Long.hashCode(this.timestamp) * 31) + Objects.hashCode(this.intent);
    }

    @Override // java.lang.Object
    public String toString() {
        Object[] values = new Object[2];
        // The timestamp is autoboxed so it can sit in the Object array beside the intent.
        values[0] = this.timestamp;
        values[1] = this.intent;
        String[] names;
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b".split(";");
        }
        StringBuilder builder = new StringBuilder();
        HashUtil.appendSimpleName(TimedIntent.class, builder, "[");
        // Labels a and b line up with values[0] and values[1] by index; a comma and space follow
        // every pair but the last.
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
