package com.lanroren.android;

import java.util.Objects;


/**
 * All three fields are boxed and may be null. A missing value matches only another missing value.
 */
public final class Reading extends Base {
  public final Double mean;
  public final Double stdDev;
  public final Long total;

  public Reading(Double mean, Double stdDev, Long total) {
    this.mean = mean;
    this.stdDev = stdDev;
    this.total = total;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof Reading) {
      Reading other = (Reading) o;
      return Objects.equals(mean, other.mean) && Objects.equals(stdDev, other.stdDev)
          && Objects.equals(total, other.total);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // The hash uses the same three fields as equals, in the same order.
    int result = Objects.hashCode(mean) * 31;
    result = (Objects.hashCode(stdDev) + result) * 31;
    return Objects.hashCode(total) + result;
  }

  @Override
  public final String toString() {
    Object[] values = {mean, stdDev, total};
    String[] names = "a;b;c".split(";");
    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(Reading.class, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]).append("=").append(values[i]);
      if (i != names.length - 1) builder.append(", ");
    }
    return builder.append("]").toString();
  }
}
