/*
 * Thread factory whose mode picks the naming scheme: mode 0 makes NavigatorWorker threads one step
 * below normal priority, and any other mode makes arch_disk_io threads, each numbered by a
 * per-factory counter.
 */
package app.ui;

public final class NamedThreadFactory implements java.util.concurrent.ThreadFactory {
    public final int mode;
    public final java.util.concurrent.atomic.AtomicInteger counter;

    public NamedThreadFactory(int mode) {
        this.mode = mode;
        // Mode 1 numbers from 0 and every other mode from 1, so mode 0 yields NavigatorWorker-1,
        // -2 and mode 1 yields arch_disk_io_0, _1.
        switch (mode) {
            case 1:
                counter = new java.util.concurrent.atomic.AtomicInteger(0);
                break;
            default:
                counter = new java.util.concurrent.atomic.AtomicInteger(1);
                break;
        }
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (mode) {
            case 0: {
                Thread t = new Thread(runnable, "NavigatorWorker-" + counter.getAndIncrement());
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
            default: {
                Thread t = new Thread(runnable);
                t.setName("arch_disk_io_" + counter.getAndIncrement());
                return t;
            }
        }
    }
}
