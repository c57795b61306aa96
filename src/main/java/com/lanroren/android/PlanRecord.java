/*
 * Immutable record of eleven fields, several of them boxed numbers or dates that may be null, with
 * equals and hashCode covering every field. Equality of the nested LabelInfo depends on that
 * class's own equals.
 */
package com.lanroren.android;


import java.util.Objects;

public final class PlanRecord extends Base {
  public final String name;
  public final LabelInfo plan;
  public final String region;
  public final String address;
  public final int level;
  public final Double price;
  public final Double cost;
  public final String description;
  public final Long startDate;
  public final Long endDate;
  public final String notes;
  public PlanRecord(String name, LabelInfo plan, String region, String address, int level,
                    Double price, Double cost, String description, Long startDate,
                    Long endDate, String notes) {
    this.name = name; this.plan = plan; this.region = region; this.address = address;
    this.level = level; this.price = price; this.cost = cost;
    this.description = description;
    this.startDate = startDate; this.endDate = endDate; this.notes = notes;
  }

  @Override public boolean equals(Object other) {
    if (other instanceof PlanRecord) {
      PlanRecord o = (PlanRecord) other;
      // level is compared as an int, and the boxed fields go through Double.equals or Long.equals.
      // A null matches only null, two NaN prices compare equal, and 0.0 and -0.0 do not.
      return level == o.level &&
          Objects.equals(name, o.name) &&
          Objects.equals(plan, o.plan) &&
          Objects.equals(region, o.region) &&
          Objects.equals(address, o.address) &&
          Objects.equals(price, o.price) &&
          Objects.equals(cost, o.cost) &&
          Objects.equals(description, o.description) &&
          Objects.equals(startDate, o.startDate) &&
          Objects.equals(endDate, o.endDate) &&
          Objects.equals(notes, o.notes);
    }
    return false;
  }

  @Override public int hashCode() {
    // The fold is seeded with level*31, and name joins through HashUtil.hashCombine. Each boxed or
    // nested field then adds Objects.hashCode, 0 for null, before the next multiply by 31. notes
    // is added last with no trailing multiply.
    int code = HashUtil.hashCombine(name, level * 31, 31);
    code = (code + Objects.hashCode(plan)) * 31;
    code = HashUtil.hashCombine(region, code, 31);
    code = HashUtil.hashCombine(address, code, 31);
    code = (code + Objects.hashCode(price)) * 31;
    code = (code + Objects.hashCode(cost)) * 31;
    code = HashUtil.hashCombine(description, code, 31);
    code = (code + Objects.hashCode(startDate)) * 31;
    code = (code + Objects.hashCode(endDate)) * 31;
    return code + Objects.hashCode(notes);
  }

  @Override public String toString() {
    // The eleven values are listed in the same order as the eleven labels, so the last label pairs
    // with notes.
    Object[] values = {name, plan, region, address, level, price, cost, description, startDate, endDate, notes};
    String[] names = "a;b;c;d;e;f;g;h;i;j;k".length() == 0 ? new String[0] : "a;b;c;d;e;f;g;h;i;j;k".split(";");
    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(PlanRecord.class, builder, "[");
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
