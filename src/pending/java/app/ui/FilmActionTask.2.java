// Parked part of app.ui.FilmActionTask: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of FilmActionTask when its target compiles.

// in: public final void run() { switch (this.kind)
            case 1:
                filmsActivity.refreshFilm(filmEntity);
                filmsActivity.updateFilmState(filmEntity, true);
                return;
            case 2:
                filmsActivity.refreshFilm(filmEntity);
                filmsActivity.updateFilmState(filmEntity, false);
                return;
            case 3:
                filmsActivity.startFilm(filmEntity, filmsActivity.selectedCategory);
                return;
