// Parked part of app.ui.BackgroundLoader: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of BackgroundLoader when its target compiles.

// in: public final Object get() { switch (this.variant)
            default:
                return ((DatabaseHolder) this.target).loadById(this.itemId);
