/*
 * Immutable record of five strings, with null-tolerant equality over all five fields and a short
 * display string.
 */
package com.lanroren.android;

import java.util.Objects;


public final class LabelInfo extends Base {
  public final String region;
  public final String host;
  public final String subtitle;
  public final String name;
  public final String extra;

  /**
   * The parameter order is subtitle, name, host, region, extra, which differs from the field
   * declaration order.
   */
  public LabelInfo(String subtitle, String name, String host, String region, String extra) {
    this.subtitle = subtitle;
    this.name = name;
    this.host = host;
    this.region = region;
    this.extra = extra;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof LabelInfo) {
      LabelInfo other = (LabelInfo)o;
      if (Objects.equals(this.subtitle, other.subtitle) && Objects.equals(this.name, other.name) && Objects.equals(this.host, other.host) && Objects.equals(this.region, other.region) && Objects.equals(this.extra, other.extra)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public final int hashCode() {
    // Fields fold in the same order that equals checks them; subtitle and extra go through
    // Objects.hashCode, so a null one adds 0.
    int result = Objects.hashCode(this.subtitle) * 31;
    result = HashUtil.hashCombine(this.name, result, 31);
    result = HashUtil.hashCombine(this.host, result, 31);
    result = HashUtil.hashCombine(this.region, result, 31);
    return Objects.hashCode(this.extra) + result;
  }

  @Override
  public final String toString() {
    // Only name and subtitle are shown, so unequal records can print alike, and a null field
    // prints as null.
    return this.name + " · " + this.subtitle;
  }
}
