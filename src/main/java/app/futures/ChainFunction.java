package app.futures;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

/** A step of a CompletableFuture chain (thenCompose). Kind 11: the value as an already completed stage. */
public final class ChainFunction implements Function<Object, CompletionStage<Object>> {
    public final int kind;

    public ChainFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public CompletionStage<Object> apply(Object value) {
        switch (kind) {
            case 11:
                return CompletableFuture.completedFuture(value);
            default:
                throw new IllegalStateException("Unknown chain kind " + kind);
        }
    }
}
