/*
 * Builds daemon threads, which do not keep the JVM alive, each with a fixed name chosen by kind.
 * The no-argument constructor sets kind 0 and the first name. The AtomicInteger constructor sets
 * kind 1, and any non-zero kind gets the second name.
 */
package app.iptv.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {

    public final int kind;

    public NamedThreadFactory() {
        kind = 0;
    }

    public NamedThreadFactory(AtomicInteger counter) {
        kind = 1;
    }

    @Override
    public Thread newThread(Runnable r) {
        switch (kind) {
            case 0 -> {
                Thread t = new Thread(r, "OutputSurfaceHotSwapProbe");
                t.setDaemon(true);
                return t;
            }
            default -> {
                Thread t = new Thread(r, "reCaptcha");
                t.setDaemon(true);
                return t;
            }
        }
    }

}
