package app.ui;

/** A film or series favourite flag that changed (posted by MovieFavoriteSync, read by FavoriteChangeObserver). */
public final class FavoriteChange {
    public final int itemId;
    public final boolean isFavorite;

    public FavoriteChange(int itemId, boolean isFavorite) {
        this.itemId = itemId;
        this.isFavorite = isFavorite;
    }
}
