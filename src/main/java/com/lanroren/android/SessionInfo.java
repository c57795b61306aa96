package com.lanroren.android;

import java.util.Objects;


/**
 * Equality needs the same secure flag plus the same host, path and query. A null part matches only
 * null.
 */
public final class SessionInfo extends Base {
  public final String host;
  public final String path;
  public final String query;
  public final boolean secure;

  public SessionInfo(String host, String path, String query, boolean secure) {
    this.host = host;
    this.path = path;
    this.query = query;
    this.secure = secure;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof SessionInfo) {
      SessionInfo other = (SessionInfo) o;
      return secure == other.secure && Objects.equals(host, other.host)
          && Objects.equals(path, other.path) && Objects.equals(query, other.query);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // secure seeds the hash, then host, path and query follow in a fixed order. These are the same
    // fields that equals compares.
    int result = Boolean.hashCode(secure) * 31;
    result = HashUtil.hashCombine(host, result, 31);
    result = HashUtil.hashCombine(path, result, 31);
    return Objects.hashCode(query) + result;
  }

  @Override
  public final String toString() {
    Object[] values = {host, path, query, secure};
    String[] names = "a;b;c;d".split(";");
    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(SessionInfo.class, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]).append("=").append(values[i]);
      if (i != names.length - 1) builder.append(", ");
    }
    return builder.append("]").toString();
  }
}
