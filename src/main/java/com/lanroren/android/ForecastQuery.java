package com.lanroren.android;

import java.util.Objects;


/**
 * Immutable value holder. equals and hashCode cover all eleven fields, so two queries match only
 * when every field matches.
 */
public final class ForecastQuery extends Base {
  public final LabelInfo origin;
  public final String label;
  public final String unit;
  public final String source;
  public final String note;
  public final int count;
  public final double ratio;
  public final int limit;
  public final LocationFix range;
  public final Reading summary;
  public final SampleWindow window;

  public ForecastQuery(LabelInfo origin, String label, String unit, String source, String note, int count,
      double ratio, int limit, LocationFix range, Reading summary, SampleWindow window) {
    this.origin = origin;
    this.label = label;
    this.unit = unit;
    this.source = source;
    this.note = note;
    this.count = count;
    this.ratio = ratio;
    this.limit = limit;
    this.range = range;
    this.summary = summary;
    this.window = window;
  }

  /**
   * origin must be non-null. Its three parts are joined with newlines in this fixed order.
   */
  public final String describe() {
    LabelInfo o = origin;
    return o.subtitle + "\n" + o.region + "\n" + o.extra;
  }

  // Each value is combined only when both sides have it; otherwise it stays null.
  public final NodeStats blend(NodeStats base) {
    // range and base must both be non-null. Example: loss rates 0.1 and 0.2 give 1 - 0.9
    // * 0.8 = 0.28, and timestamps 500 and 300 give 300.
    LocationFix r = range;
    return new NodeStats(
        r.rttMs == null || base.rttMs == null
            ? null : base.rttMs + r.rttMs,
        r.lossRate == null || base.lossRate == null
            ? null : 1 - (1 - base.lossRate) * (1 - r.lossRate),
        base.observedAt == null || r.observedAtMillis == null
            ? null : Math.min(base.observedAt, r.observedAtMillis),
        base.error);
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof ForecastQuery) {
      ForecastQuery other = (ForecastQuery) o;
      return count == other.count && limit == other.limit && Double.compare(ratio, other.ratio) == 0
          && Objects.equals(origin, other.origin) && Objects.equals(label, other.label)
          && Objects.equals(unit, other.unit) && Objects.equals(source, other.source)
          && Objects.equals(note, other.note) && Objects.equals(range, other.range)
          && Objects.equals(summary, other.summary) && Objects.equals(window, other.window);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Fields are folded in a fixed order with 31 as the multiplier, so equal queries get equal
    // hashes.
    int result = (count * 31 + limit) * 31;
    result = (Double.hashCode(ratio) + result) * 31;
    result = (Objects.hashCode(origin) + result) * 31;
    result = HashUtil.hashCombine(label, result, 31);
    result = HashUtil.hashCombine(unit, result, 31);
    result = HashUtil.hashCombine(source, result, 31);
    result = HashUtil.hashCombine(note, result, 31);
    result = (Objects.hashCode(range) + result) * 31;
    result = (Objects.hashCode(summary) + result) * 31;
    return Objects.hashCode(window) + result;
  }

  @Override
  public final String toString() {
    Object[] values = {origin, label, unit, source, note, count, ratio, limit, range, summary, window};
    // Labels pair with values by index, so both arrays must keep the same length and order.
    String[] names = "a;b;c;d;e;f;g;h;i;j;k".split(";");
    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(ForecastQuery.class, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]).append("=").append(values[i]);
      if (i != names.length - 1) builder.append(", ");
    }
    return builder.append("]").toString();
  }
}
