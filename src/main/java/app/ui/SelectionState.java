package app.ui;

/**
 * A row of the live player's favourites list: the clear-all row (NoSelection, view type 0) or a
 * favourite channel (FavoriteItem, view type 1).
 */
public abstract class SelectionState {
    public abstract int getViewType();
}
