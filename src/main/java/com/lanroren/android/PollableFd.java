package com.lanroren.android;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;

/**
 * Watches one descriptor for readable data only. Each instance gets its own 16 random nonce bytes.
 */
public final class PollableFd implements AutoCloseable {
  public final FileDescriptor fd;
  public final byte[] nonce = new byte[16];
  public final SampleWindow stats;

  public final StructPollfd pollFd = new StructPollfd();

  public long deadline, lastPoll;
  public boolean closed;

  public PollableFd(FileDescriptor fd, SampleWindow stats) {
    this.fd = fd;
    this.stats = stats;

    RouteUtils.random.nextBytes(nonce);

    pollFd.fd  = fd;
    pollFd.events = (short)OsConstants.POLLIN;
  }

  @Override public final synchronized void close() {
    if (closed) return;
    try {
      // closed is set before Os.close, so a failed close is not retried and later calls return at
      // once.
      closed = true;
      Os.close(fd);
    } catch (ErrnoException ignore) {}
  }
}
