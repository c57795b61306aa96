package com.lanroren.android;

import java.util.ArrayDeque;

public final class SampleWindow {
  public final ArrayDeque<Sample> samples = new ArrayDeque<>();
  public Object payload;
  public String source = "";

  public NodeStats cachedSummary;

  public final synchronized void add(Double d, long timestamp, Object payload) {
    // The third Sample field gets the wall-clock time of this add. At most the newest 30 samples
    // are kept.
    samples.addLast(new Sample(d, timestamp, System.currentTimeMillis()));

    while (samples.size() > 30) samples.removeFirst();

    this.payload = payload;
    source = "";

    cachedSummary = null;
    RouteUtils.sequence.incrementAndGet();
  }

  public final synchronized NodeStats summarize() {
    NodeStats cachedSummary = this.cachedSummary;
    if (cachedSummary != null) return cachedSummary;

    if (samples.isEmpty()) {
      cachedSummary = new NodeStats(null, null, null, source);
      this.cachedSummary = cachedSummary;
      return cachedSummary;
    }

    double sum   = 0;
    int    count = 0;

    for (Sample s : samples) {
      if (s.value != null) {
        sum += s.value;
        count++;
      }
    }

    final Double averageRtt = count == 0 ? null
                            : sum / count;

    // Null values count as lost. For example, 10 samples with 3 null give loss 0.3 and an average
    // over 7. If all are null, the average is null and loss is 1.0.
    final double packetLoss = (double)(samples.size() - count) / samples.size();
    // lastSeen is the add time of the newest sample.
    final long lastSeen = samples.getLast().duration;

    cachedSummary = new NodeStats(
        averageRtt,
        packetLoss,
        lastSeen,
        source);
    this.cachedSummary = cachedSummary;
    return cachedSummary;
  }
}
