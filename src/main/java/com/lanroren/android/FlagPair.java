/*
 * Immutable pair of two booleans with equality over both fields and a fixed-format toString.
 */
package com.lanroren.android;


public final class FlagPair extends Base {
  public final boolean secondary;
  public final boolean primary;

  public FlagPair(boolean primary, boolean secondary) {
    this.primary = primary;
    this.secondary = secondary;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof FlagPair) {
      FlagPair other = (FlagPair)o;
      return this.primary == other.primary && this.secondary == other.secondary;
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    // The hash is 31 * hash(primary) + hash(secondary); Boolean.hashCode gives 1231 for true and
    // 1237 for false, so (true, false) gives 38161 + 1237 = 39398.
    int result = Boolean.hashCode(this.primary) * 31;
    return Boolean.hashCode(this.secondary) + result;
  }

  @Override
  public final String toString() {
    Boolean boxedPrimary = this.primary;
    Boolean boxedSecondary = this.secondary;
    Object[] values = new Object[]{boxedPrimary, boxedSecondary};
    String[] names;
    int index;
    // The literal is never empty, so names is always {a, b}. Each name pairs by index with values,
    // giving a=true, b=false after the prefix that appendSimpleName writes.
    if ("a;b".length() == 0) {
      names = new String[0];
    } else {
      names = "a;b".split(";");
    }

    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(FlagPair.class, builder, "[");

    for (index = 0; index < names.length; index++) {
      builder.append(names[index]);
      builder.append("=");
      builder.append(values[index]);
      if (index != names.length - 1) {
        builder.append(", ");
      }
    }
    builder.append("]");
    return builder.toString();
  }
}
