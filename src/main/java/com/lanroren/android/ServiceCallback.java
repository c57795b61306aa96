/*
 * Casts the second argument to Throwable (which may be null), ignores the first, and posts
 * DispatchTask mode 11 with the service to the service's main handler.
 */
package com.lanroren.android;

import java.util.function.BiConsumer;

public final class ServiceCallback implements BiConsumer {
    public final GameVpnService service;

    public ServiceCallback(final GameVpnService service) {
        this.service = service;
    }

    @Override
    public void accept(final Object p1, final Object p2) {
        final Throwable throwable = (Throwable) p2;
        service.mainHandler.post(new DispatchTask(service, throwable, 11));
    }
}
