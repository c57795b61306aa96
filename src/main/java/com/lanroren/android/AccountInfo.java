/*
 * Immutable holder for nine account fields. It is compared and hashed by all of them, so instances
 * built from the same values behave as one key in maps and sets. toString prints every value after
 * a short letter label.
 */
package com.lanroren.android;


import java.util.Objects;

public final class AccountInfo extends Base {
  public final String id;
  public final String email;
  public final String status;
  public final Boolean verified;
  public final long timestamp;
  public final boolean active;
  public final ContactInfo plan;
  public final String group;
  public final String note;

  public AccountInfo(String id, String email, String status, Boolean verified, long timestamp, boolean active, ContactInfo plan, String group, String note) {
    this.id = id;
    this.email = email;
    this.status = status;
    this.verified = verified;
    this.timestamp = timestamp;
    this.active = active;
    this.plan = plan;
    this.group = group;
    this.note = note;
  }

  /**
   * Primitive fields are compared first, then each reference field through Objects.equals, so a
   * null field matches only another null. Any argument that is not an AccountInfo, including null,
   * falls through to false.
   */
  @Override public boolean equals(Object other) {
    if (other instanceof AccountInfo) {
      AccountInfo o = (AccountInfo) other;
      return active == o.active && timestamp == o.timestamp &&
          Objects.equals(id, o.id) &&
          Objects.equals(email, o.email) &&
          Objects.equals(status, o.status) &&
          Objects.equals(verified, o.verified) &&
          Objects.equals(plan, o.plan) &&
          Objects.equals(group, o.group) &&
          Objects.equals(note, o.note);
    }
    return false;
  }

  @Override public int hashCode() {
    // Folds fields in a fixed order with a multiply by 31 between steps. The order differs from
    // equals but feeds in the same nine fields. Nullable non-string fields go through
    // Objects.hashCode, which gives 0 for null.
    int code = Boolean.hashCode(active) * 31;
    code = (code + Long.hashCode(timestamp)) * 31;
    code = HashUtil.hashCombine(id, code, 31);
    code = HashUtil.hashCombine(email, code, 31);
    code = HashUtil.hashCombine(status, code, 31);
    code = (code + Objects.hashCode(verified)) * 31;
    code = (code + Objects.hashCode(plan)) * 31;
    code = HashUtil.hashCombine(group, code, 31);
    return code + Objects.hashCode(note);
  }

  @Override public String toString() {
    // values and the split label list have nine entries each in the same order, so names[i] always
    // pairs with values[i].
    Object[] values = {id, email, status, verified, timestamp, active, plan, group, note};
    String[] names = "a;b;c;d;e;f;g;h;i".length() == 0 ? new String[0] : "a;b;c;d;e;f;g;h;i".split(";");
    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(AccountInfo.class, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]);
      builder.append("=");
      builder.append(values[i]);
      // The separator is appended only between entries, so the output has no trailing comma before
      // the closing bracket.
      if (i != names.length - 1) {
        builder.append(", ");
      }
    }
    return builder.append("]").toString();
  }
}
