/*
 * Immutable status value with a name, two optional amounts, an optional tier, three optional
 * timestamps and a note. Equality and hashing cover all eight fields. unknown() builds a value
 * named UNKNOWN whose nullable fields are all null.
 */
package com.lanroren.android;


import java.util.Objects;

public final class SubscriptionStatus extends Base {
  public final String name;
  public final Double amount;
  public final Double limit;
  public final Integer tier;
  public final Long startTime;
  public final Long endTime;
  public final Long expiry;
  public final String note;
  public SubscriptionStatus(String name, Double amount, Double limit, Integer tier,
                     Long startTime, Long endTime, Long expiry, String note) {
    this.name = name; this.amount = amount; this.limit = limit; this.tier = tier;
    this.startTime = startTime; this.endTime = endTime; this.expiry = expiry;
    this.note = note;
  }
  public static SubscriptionStatus unknown() {
    // Because equals is value-based, every unknown() result equals every other one, so callers can
    // compare against it rather than checking identity.
    return new SubscriptionStatus("UNKNOWN", null, null, null, null, null, null, "");
  }

  @Override public boolean equals(Object other) {
    if (other instanceof SubscriptionStatus) {
      SubscriptionStatus o = (SubscriptionStatus) other;
      // Boxed fields compare by value, so a null tier differs from a tier of 0, and null
      // timestamps match only null.
      return Objects.equals(name, o.name) && Objects.equals(amount, o.amount) && Objects.equals(limit, o.limit) &&
          Objects.equals(tier, o.tier) &&
          Objects.equals(startTime, o.startTime) &&
          Objects.equals(endTime, o.endTime) &&
          Objects.equals(expiry, o.expiry) &&
          Objects.equals(note, o.note);
    }
    return false;
  }

  @Override public int hashCode() {
    // The fold runs over the fields in declaration order, with null fields contributing 0 and int
    // overflow wrapping silently. For unknown(), only name and note add anything to the result.
    int code = Objects.hashCode(name);
    code = code * 31 + Objects.hashCode(amount);
    code = code * 31 + Objects.hashCode(limit);
    code = code * 31 + Objects.hashCode(tier);
    code = code * 31 + Objects.hashCode(startTime);
    code = code * 31 + Objects.hashCode(endTime);
    code = code * 31 + Objects.hashCode(expiry);
    return code * 31 + Objects.hashCode(note);
  }

  @Override public String toString() {
    Object[] values = {name, amount, limit, tier, startTime, endTime, expiry, note};
    String[] names = "a;b;c;d;e;f;g;h".length() == 0 ? new String[0] : "a;b;c;d;e;f;g;h".split(";");
    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(SubscriptionStatus.class, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]);
      builder.append("=");
      builder.append(values[i]);
      // The separator is written only between the eight entries, never after the last.
      if (i != names.length - 1) {
        builder.append(", ");
      }
    }
    return builder.append("]").toString();
  }
}
