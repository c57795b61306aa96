/*
 * Holds sixteen values as one key that is compared by value. equals, hashCode and toString each
 * read every field, so a field added to the constructor must also go into all three and into the
 * label list in toString. The constructor stores the List and Set references it is given without
 * copying them, so a caller that later changes one of them also changes this key's equality and
 * hash. The object should not be used as a map key while that can happen.
 */
package com.lanroren.android;

import java.util.List;
import java.util.Objects;
import java.util.Set;


/**
 * A value type with sixteen fields. The raw List and Set types leave element types unchecked.
 */
public final class RouteViewKey extends Base {
  public final List rules;
  public final String label;
  public final String path;
  public final SessionContext policy;
  public final List items;
  public final boolean secure;
  public final LabelInfo summary;
  public final String token;
  public final boolean enabled;
  public final ForecastQuery entry;
  public final boolean active;
  public final Set domains;
  public final String hostName;
  public final NodeStats filter;
  public final long expiresAt;
  public final String endpoint;

  /**
   * Parameter order differs from field declaration order, and toString labels follow parameter
   * order.
   */
  public RouteViewKey(List rules, Set domains, String label, String path, boolean enabled, boolean active, String hostName, String endpoint, String token, List items, LabelInfo summary, ForecastQuery entry, boolean secure, SessionContext policy, NodeStats filter, long expiresAt) {
    // Every argument is stored as given, with no null checks. equals and hashCode accept null in
    // every reference field.
    this.rules = rules;
    this.domains = domains;
    this.label = label;
    this.path = path;
    this.enabled = enabled;
    this.active = active;
    this.hostName = hostName;
    this.endpoint = endpoint;
    this.token = token;
    this.items = items;
    this.summary = summary;
    this.entry = entry;
    this.secure = secure;
    this.policy = policy;
    this.filter = filter;
    this.expiresAt = expiresAt;
  }

  @Override
  public final boolean equals(Object o) {
    // instanceof is false for null, so equals(null) returns false without a cast.
    if (o instanceof RouteViewKey) {
      RouteViewKey other = (RouteViewKey)o;
      // The primitives are compared first for a cheap early exit. Collections compare through
      // their own equals.
      return this.enabled == other.enabled && this.active == other.active && this.secure == other.secure && this.expiresAt == other.expiresAt && Objects.equals(this.rules, other.rules) && Objects.equals(this.domains, other.domains) && Objects.equals(this.label, other.label) && Objects.equals(this.path, other.path) && Objects.equals(this.hostName, other.hostName) && Objects.equals(this.endpoint, other.endpoint) && Objects.equals(this.token, other.token) && Objects.equals(this.items, other.items) && Objects.equals(this.summary, other.summary) && Objects.equals(this.entry, other.entry) && Objects.equals(this.policy, other.policy) && Objects.equals(this.filter, other.filter);
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    // The hash order differs from the equals order. Only consistency with equals matters, but any
    // reordering changes the hash values.
    int result = Boolean.hashCode(this.enabled) * 31;
    result = (Boolean.hashCode(this.active) + result) * 31;
    result = (Boolean.hashCode(this.secure) + result) * 31;
    // Long.hashCode folds the upper and lower 32 bits together, so expiresAt values that differ
    // only above bit 31 still change the hash.
    result = (Long.hashCode(this.expiresAt) + result) * 31;
    result = (Objects.hashCode(this.rules) + result) * 31;
    result = (Objects.hashCode(this.domains) + result) * 31;
    result = HashUtil.hashCombine(this.label, result, 31);
    result = HashUtil.hashCombine(this.path, result, 31);
    result = HashUtil.hashCombine(this.hostName, result, 31);
    result = HashUtil.hashCombine(this.endpoint, result, 31);
    result = HashUtil.hashCombine(this.token, result, 31);
    result = (Objects.hashCode(this.items) + result) * 31;
    result = (Objects.hashCode(this.summary) + result) * 31;
    result = (Objects.hashCode(this.entry) + result) * 31;
    result = (Objects.hashCode(this.policy) + result) * 31;
    // The last field is added without the trailing multiply by 31.
    return Objects.hashCode(this.filter) + result;
  }

  @Override
  public final String toString() {
    Boolean boxedEnabled = this.enabled;
    Boolean boxedActive = this.active;
    Boolean boxedSecure = this.secure;
    // Primitives are boxed so they fit in the Object array, and they print as true, false or a
    // number.
    Long boxedExpiresAt = this.expiresAt;
    // Values are listed in constructor order and labelled a through p, so the sixteen labels must
    // match the sixteen values.
    Object[] values = new Object[]{this.rules, this.domains, this.label, this.path, boxedEnabled, boxedActive, this.hostName, this.endpoint, this.token, this.items, this.summary, this.entry, boxedSecure, this.policy, this.filter, boxedExpiresAt};
    String[] names;
    int index;
    if ("a;b;c;d;e;f;g;h;i;j;k;l;m;n;o;p".length() == 0) {
      names = new String[0];
    } else {
      // Splitting gives sixteen one-letter names, so values[0] (rules) prints as a and values[15]
      // (expiresAt) prints as p.
      names = "a;b;c;d;e;f;g;h;i;j;k;l;m;n;o;p".split(";");
    }

    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(RouteViewKey.class, builder, "[");

    // The loop is bounded by names.length, not values.length. More names than values would throw
    // ArrayIndexOutOfBoundsException, and fewer names would drop trailing values.
    for (index = 0; index < names.length; index++) {
      builder.append(names[index]);
      builder.append("=");
      // append(Object) writes null as the text "null", so null fields need no check.
      builder.append(values[index]);
      // The separator goes only between pairs, so no ", " comes before the closing bracket.
      if (index != names.length - 1) {
        builder.append(", ");
      }
    }
    builder.append("]");
    return builder.toString();
  }
}
