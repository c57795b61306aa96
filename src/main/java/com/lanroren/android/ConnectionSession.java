package com.lanroren.android;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConnectionSession {
    public final long id;
    public final LabelInfo config;
    public final List<String> entries;
    public final boolean enabled;
    public final CancelScope cancelScope = new CancelScope();
    public final AtomicInteger state = new AtomicInteger();
    public Object attachment;

    public ConnectionSession(
            long id,
            LabelInfo config,
            List<String> entries,
            boolean enabled
    ) {
        this.id = id;
        this.config = config;
        // Immutable copy; a null list or a null element throws.
        this.entries = List.copyOf(entries);
        this.enabled = enabled;
    }

    public boolean isCancelled() {
        // states 2 and 3 are the ones reached through cancel
        return state.get() >= 2;
    }

    /**
     * Atomically moves state 0 or 1 to its cancelled value, then cancels the scope even if the
     * state was already cancelled.
     */
    public void cancel() {
        state.getAndUpdate(new NextStateOperator());
        cancelScope.cancel();
    }
}
