package com.lanroren.android;

import java.util.Objects;


/**
 * retryCount is part of equality, so the same code and message at a different retry count is a
 * different value.
 */
public final class ErrorInfo extends Base {
  public final int code;
  public final String message;
  public final String detail;
  public final int retryCount;

  public ErrorInfo(int code, String message, String detail, int retryCount) {
    this.code = code;
    this.message = message;
    this.detail = detail;
    this.retryCount = retryCount;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof ErrorInfo) {
      ErrorInfo other = (ErrorInfo) o;
      return code == other.code && retryCount == other.retryCount
          && Objects.equals(message, other.message) && Objects.equals(detail, other.detail);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Example: code 2 and retryCount 1 start the hash at (2 * 31 + 1) * 31 = 1953. int overflow
    // wraps silently.
    int result = (code * 31 + retryCount) * 31;
    result = HashUtil.hashCombine(message, result, 31);
    return Objects.hashCode(detail) + result;
  }

  @Override
  public final String toString() {
    Object[] values = {code, message, detail, retryCount};
    String[] names = "a;b;c;d".split(";");
    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(ErrorInfo.class, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]).append("=").append(values[i]);
      if (i != names.length - 1) builder.append(", ");
    }
    return builder.append("]").toString();
  }
}
