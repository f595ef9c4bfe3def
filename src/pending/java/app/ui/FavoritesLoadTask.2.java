// Parked part of app.ui.FavoritesLoadTask: members whose targets are not in the build yet, verbatim.

// in: class body of FavoritesLoadTask
            default: {
                // Clears the pending load token only if it still belongs to this request
                FocusableListState focusableListState = (FocusableListState) this.target;
                // Both token and key must match. If a newer request replaced either one, its token
                // is left in place.
                if (focusableListState.loadToken == this.token && focusableListState.loadKey == this.key) {
                    focusableListState.loadToken = -1L;
                    return;
                }
                return;
            }
