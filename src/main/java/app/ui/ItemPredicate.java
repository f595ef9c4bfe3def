package app.ui;

import java.util.function.Predicate;

/** Kind 0: keeps the guide keys that are set (not null, not blank). */
public final class ItemPredicate implements Predicate<Object> {
    public final int kind;

    public ItemPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean test(Object key) {
        return key != null && !key.toString().trim().isEmpty();
    }
}
