/*
 * Keeps two atomic counters, one for bytes and one for requests, readable through getters. One
 * shared instance can be published into an AtomicReference through setInstance; that reference
 * stays null until the call.
 */
package app.iptv.util;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class TrafficCounters {

    public static final AtomicReference<TrafficCounters> instance = new AtomicReference<TrafficCounters>();

    public static void setInstance(TrafficCounters instance) {
        TrafficCounters.instance.set(instance);
    }

    public final AtomicLong bytesCounter = new AtomicLong();
    public final AtomicLong requestCounter = new AtomicLong();

    public final long getRequestCount() {
        return requestCounter.get();
    }

    public final long getBytesCount() {
        return bytesCounter.get();
    }
}
