/*
 * Ends a route search with an error message, guarded twice. It returns if routeSequence no longer
 * equals version. It then clears routeSearch atomically only while it still holds this scope. On
 * success it joins statusNote and message with a newline only when both are non-empty.
 */
package com.lanroren.android;

// 仍是同一代路由选择且该扫描仍为当前扫描时，结束选择并发布错误文本。
public final class StatusUpdateTask implements Runnable {
    public final VpnSessionController host;
    public final long version;
    public final CancelScope scope;
    public final String message;

    public StatusUpdateTask(
            VpnSessionController host, long version, CancelScope scope, String message) {
        this.host = host;
        this.version = version;
        this.scope = scope;
        this.message = message;
    }

    @Override
    public void run() {
        if (host.routeSequence.get() != version) return;
        while (true) {
            CancelScope current = host.routeSearch.get();
            // scope 已不是当前结果时绝不读取它的错误文本或覆盖状态。
            if (current != scope) return;
            if (host.routeSearch.compareAndSet(scope, null)) break;
        }
        host.selectingRoute = false;
        host.routeError = host.statusNote + (host.statusNote.isEmpty() || message.isEmpty() ? "" : "\n") + message;
        host.publishState();
    }
}
