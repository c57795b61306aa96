/*
 * Immutable name plus three boolean flags, compared and hashed by all four fields.
 */
package com.lanroren.android;


import java.util.Objects;

public final class FlagState extends Base {
  public final String name;
  public final boolean enabled;
  public final boolean pending;
  public final boolean hidden;

  public FlagState(String name, boolean enabled, boolean pending, boolean hidden) {
    this.name = name;
    this.enabled = enabled;
    this.pending = pending;
    this.hidden = hidden;
  }

  @Override public boolean equals(Object other) {
    if (other instanceof FlagState) {
      FlagState o = (FlagState) other;
      // The booleans are compared first and the name through Objects.equals, so two null names
      // count as equal.
      return enabled == o.enabled && pending == o.pending && hidden == o.hidden &&
          Objects.equals(name, o.name);
    }
    return false;
  }

  @Override public int hashCode() {
    // This is a 31-multiplier fold in which Boolean.hashCode gives 1231 for true and 1237 for
    // false. With all three flags true and a null name, the result is
    // ((1231*31+1231)*31+1231)*31+0 = 37893873.
    int code = Boolean.hashCode(enabled);
    code = code * 31 + Boolean.hashCode(pending);
    code = code * 31 + Boolean.hashCode(hidden);
    return code * 31 + Objects.hashCode(name);
  }

  @Override public String toString() {
    Object[] values = {name, enabled, pending, hidden};
    String[] names = "a;b;c;d".length() == 0 ? new String[0] : "a;b;c;d".split(";");
    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(FlagState.class, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]);
      builder.append("=");
      builder.append(values[i]);
      // The separator is skipped after the last of the four entries.
      if (i != names.length - 1) {
        builder.append(", ");
      }
    }
    return builder.append("]").toString();
  }
}
