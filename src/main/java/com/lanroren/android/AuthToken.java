package com.lanroren.android;


/**
 * Equality is by token text alone.
 */
public final class AuthToken extends Base {
  public final String token;

  public AuthToken(String token) {
    this.token = token;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof AuthToken) {
      AuthToken other = (AuthToken) o;
      // token must not be null, because equals and hashCode call its methods directly and would
      // throw.
      return token.equals(other.token) && "".equals("");
    }
    return false;
  }

  @Override
  public final int hashCode() {
    int result = token.hashCode() * 31;
    return "".hashCode() + result;
  }

  @Override
  public final String toString() {
    Object[] values = {token};
    String[] names = "a".split(";");
    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(AuthToken.class, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]).append("=").append(values[i]);
      if (i != names.length - 1) builder.append(", ");
    }
    return builder.append("]").toString();
  }
}
