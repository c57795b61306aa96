package com.lanroren.android;

import java.util.Objects;


/**
 * value may be null. Double equality treats NaN as equal to NaN and 0.0 as unequal to -0.0. Equal
 * values with different times are distinct samples.
 */
public final class Sample extends Base {
  public final Double value;
  public final long timestamp;
  public final long duration;

  public Sample(Double value, long timestamp, long duration) {
    this.value = value;
    this.timestamp = timestamp;
    this.duration = duration;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof Sample) {
      Sample other = (Sample) o;
      return timestamp == other.timestamp && duration == other.duration && Objects.equals(value, other.value);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // The hash uses the same three fields as equals, so equal samples hash alike.
    int result = Long.hashCode(timestamp) * 31;
    result = (Long.hashCode(duration) + result) * 31;
    return Objects.hashCode(value) + result;
  }

  @Override
  public final String toString() {
    Object[] values = {value, timestamp, duration};
    String[] names = "a;b;c".split(";");
    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(Sample.class, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]).append("=").append(values[i]);
      if (i != names.length - 1) builder.append(", ");
    }
    return builder.append("]").toString();
  }
}
