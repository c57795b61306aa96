package com.lanroren.android;

import java.util.List;
import java.util.Objects;


/**
 * The three lists are stored by reference and compared by element and order. Changing a list after
 * construction changes equals and hashCode, so a batch used as a map key or set member must not be
 * mutated.
 */
public final class RouteDiscovery extends Base {
  public final String key;
  public final String title;
  public final List tags;
  public final String body;
  public final String footer;
  public final List items;
  public final List links;

  public RouteDiscovery(String key, String title, List tags, String body, String footer, List items, List links) {
    this.key = key;
    this.title = title;
    this.tags = tags;
    this.body = body;
    this.footer = footer;
    this.items = items;
    this.links = links;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof RouteDiscovery) {
      RouteDiscovery other = (RouteDiscovery) o;
      return Objects.equals(key, other.key) && Objects.equals(title, other.title)
          && Objects.equals(tags, other.tags) && Objects.equals(body, other.body)
          && Objects.equals(footer, other.footer) && Objects.equals(items, other.items)
          && Objects.equals(links, other.links);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    int result = Objects.hashCode(key) * 31;
    result = HashUtil.hashCombine(title, result, 31);
    result = (Objects.hashCode(tags) + result) * 31;
    result = HashUtil.hashCombine(body, result, 31);
    result = HashUtil.hashCombine(footer, result, 31);
    result = (Objects.hashCode(items) + result) * 31;
    return Objects.hashCode(links) + result;
  }

  @Override
  public final String toString() {
    Object[] values = {key, title, tags, body, footer, items, links};
    // Labels pair with values by index, so both arrays must match in length and order.
    String[] names = "a;b;c;d;e;f;g".split(";");
    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(RouteDiscovery.class, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]).append("=").append(values[i]);
      if (i != names.length - 1) builder.append(", ");
    }
    return builder.append("]").toString();
  }
}
