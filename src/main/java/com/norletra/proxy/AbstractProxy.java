/*
 * Contract for proxy sources; ProxyManager's refill thread calls handler, passing itself.
 */
package com.norletra.proxy;

public interface AbstractProxy {
    public void handler(ProxyManager proxyManager);
}
