package com.lanroren.android;

import java.util.Objects;


/**
 * enabled is part of equality, so switching an entry off yields a value unequal to the enabled
 * one. String fields may be null.
 */
public final class ConfigEntry extends Base {
  public final String name;
  public final String url;
  public final String path;
  public final String hash;
  public final boolean enabled;

  public ConfigEntry(String name, String url, String path, String hash, boolean enabled) {
    this.name = name;
    this.url = url;
    this.path = path;
    this.hash = hash;
    this.enabled = enabled;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof ConfigEntry) {
      ConfigEntry other = (ConfigEntry) o;
      return enabled == other.enabled && Objects.equals(name, other.name)
          && Objects.equals(url, other.url) && Objects.equals(path, other.path)
          && Objects.equals(hash, other.hash);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // The hash starts from enabled, then name, url, path and hash. This matches the fields equals
    // compares.
    int result = Boolean.hashCode(enabled) * 31;
    result = HashUtil.hashCombine(name, result, 31);
    result = HashUtil.hashCombine(url, result, 31);
    result = HashUtil.hashCombine(path, result, 31);
    return Objects.hashCode(hash) + result;
  }

  @Override
  public final String toString() {
    Object[] values = {name, url, path, hash, enabled};
    String[] names = "a;b;c;d;e".split(";");
    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(ConfigEntry.class, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]).append("=").append(values[i]);
      if (i != names.length - 1) builder.append(", ");
    }
    return builder.append("]").toString();
  }
}
