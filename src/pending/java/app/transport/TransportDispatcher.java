/*
 * Stores the executor, guard, backend, store and clock passed to its constructor as final fields,
 * for the EventScheduler it implements.
 */
package app.transport;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import content.ContentCounts;

import dialog.DialogButtonListener;

import progress.ProgressReporter;

import logstore.LogStoreContext;

import clock.Clock;

public final class TransportDispatcher implements EventScheduler {
    /**
     * Named after ContentCounts, so its records are logged under that class's name rather than
     * this one.
     */
    public static final Logger LOGGER = Logger.getLogger(ContentCounts.class.getName());

    public final Executor executor;
    public final DialogButtonListener guard;
    public final ProgressReporter backend;
    public final LogStoreContext store;
    public final Clock clock;

    public TransportDispatcher(
            Executor executor,
            DialogButtonListener guard,
            ProgressReporter backend,
            LogStoreContext store,
            Clock clock) {
        this.executor = executor;
        this.guard = guard;
        this.backend = backend;
        this.store = store;
        this.clock = clock;
    }

}
