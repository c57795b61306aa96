package com.lanroren.android;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;

public final class CancelScope {
  public final Object lock;
  public volatile boolean cancelled;

  public final ArrayList<Object> closeables = new ArrayList<>();

  public CancelScope() {
    this(new Object());
  }

  public CancelScope(Object lock) {
    this.lock = lock;
  }

  /**
   * A failing close is ignored so the rest still close. The list is then cleared, so a second
   * cancel closes nothing.
   */
  public final synchronized void cancel() {
    cancelled = true;

    int size = closeables.size();
    for (int i = 0; i < size; i++) {
      AutoCloseable closeable = (AutoCloseable)closeables.get(i);
      try {
        HashUtil.closeResource(closeable);
      } catch (Exception ignore) {}
    }
    closeables.clear();
  }

  public final void throwIfCancelled() {
    if (cancelled) throw new CancellationException();
  }

  public final synchronized void setSource(SampleWindow stats, String source) {
    throwIfCancelled();

    // Locks the scope first, then the window. Clearing cachedSummary makes the next summarize use
    // the new source.
    synchronized (stats) {
      stats.source = source;
      stats.cachedSummary = null;
      RouteUtils.sequence.incrementAndGet();
    }
  }

  public final synchronized void register(AutoCloseable closeable) throws Exception {
    // After cancel, the resource is closed at once and never added.
    if (cancelled) {
      HashUtil.closeResource(closeable);
      throwIfCancelled();
    }
    closeables.add(closeable);
  }

  public final synchronized void unregister(AutoCloseable closeable) {
    closeables.remove(closeable);
  }
}
