package app.tasks;

import java.util.concurrent.atomic.AtomicBoolean;

/** Kind 0: the guide-lock heartbeat, renewing the worker's lease every 20 s while the flag is set. */
public final class TaskRunnable implements Runnable {
    public final UpdateEngine engine;
    public final AtomicBoolean active;
    public final String workerId;
    public final int kind;

    public TaskRunnable(UpdateEngine engine, AtomicBoolean active, String workerId, int kind) {
        this.engine = engine;
        this.active = active;
        this.workerId = workerId;
        this.kind = kind;
    }

    @Override
    public void run() {
        while (active.get()) {
            try {
                Thread.sleep(20_000L);
            } catch (InterruptedException e) {
                return;
            }
            if (active.get()) {
                engine.renewEpgLease(workerId);
            }
        }
    }
}
