/*
 * Immutable triple of strings with value-based equals, hashCode and a labelled toString.
 */
package com.lanroren.android;


import java.util.Objects;

public final class ContactInfo extends Base {
  public final String code;
  public final String label;
  public final String detail;
  public ContactInfo(String code, String label, String detail) {
    this.code = code;
    this.label = label;
    this.detail = detail;
  }

  @Override public boolean equals(Object other) {
    if (other instanceof ContactInfo) {
      ContactInfo o = (ContactInfo) other;
      return Objects.equals(code, o.code) &&
          Objects.equals(label, o.label) &&
          Objects.equals(detail, o.detail);
    }
    return false;
  }

  @Override public int hashCode() {
    // this.code is required because the local accumulator shadows the field. The field's hash
    // seeds the fold, label is combined through HashUtil.hashCombine, and detail's hash is added
    // last with no further multiply.
    int code = Objects.hashCode(this.code) * 31;
    code = HashUtil.hashCombine(label, code, 31);
    return code + Objects.hashCode(detail);
  }

  @Override public String toString() {
    Object[] values = {code, label, detail};
    String[] names = "a;b;c".length() == 0 ? new String[0] : "a;b;c".split(";");
    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(ContactInfo.class, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]);
      builder.append("=");
      builder.append(values[i]);
      // A comma is placed only between entries, so three fields print as three labelled values
      // followed directly by the closing bracket.
      if (i != names.length - 1) {
        builder.append(", ");
      }
    }
    return builder.append("]").toString();
  }
}
