/*
 * Bundles a route, timeout and retry count; callers fill the Builder's public fields and build()
 * copies them into final fields, with unset ones left null or 0.
 */
package app.cache.transport;

import discovery.rpc.Route;

public class TransportConfig {
    public final Route route;
    public final int timeoutMillis;
    public final int retryCount;

    private TransportConfig(Builder builder) {
        route = builder.route;
        timeoutMillis = builder.timeoutMillis;
        retryCount = builder.retryCount;
    }

    public static class Builder {
        public Route route;
        public int timeoutMillis;
        public int retryCount;

        public TransportConfig build() {
            return new TransportConfig(this);
        }
    }
}
