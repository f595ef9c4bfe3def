package app.ui;

import java.util.Objects;

/** A favourite channel row of the live player's favourites list (view type 1). */
public final class FavoriteItem extends SelectionState {
    public final ChannelProgramState state;

    public FavoriteItem(ChannelProgramState state) {
        this.state = state;
    }

    @Override
    public int getViewType() {
        return 1;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FavoriteItem && Objects.equals(state, ((FavoriteItem) obj).state);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(state);
    }
}
