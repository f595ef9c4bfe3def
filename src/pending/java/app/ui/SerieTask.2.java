// Parked part of app.ui.SerieTask: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of SerieTask when its target compiles.

// in: public final void run() { switch (this.mode)
            case 1:
                DecelerateInterpolator decelerateInterpolator2 = FilmsActivity.DECELERATE_INTERPOLATOR;
                filmsActivity.prepareSerie(serieEntity);
                filmsActivity.applyFavoriteState(serieEntity, true);
                return;
            case 2:
                filmsActivity.showSerieMenu(serieEntity, filmsActivity.anchorView);
                return;
            case 3:
                DecelerateInterpolator decelerateInterpolator3 = FilmsActivity.DECELERATE_INTERPOLATOR;
                filmsActivity.prepareSerie(serieEntity);
                filmsActivity.applyFavoriteState(serieEntity, false);
                return;
            default:
                DecelerateInterpolator decelerateInterpolator4 = FilmsActivity.DECELERATE_INTERPOLATOR;
                // Nothing is queued when the database is not ready or no instance is returned.
                if (AppDatabase.isDatabaseReady(filmsActivity.getApplicationContext())) {
                    AppDatabase appDatabase = AppDatabase.getInstance(filmsActivity.getApplicationContext());
                    if (appDatabase != null) {
                        FilmsActivity.postDatabaseTask(new UiActionRunnable(appDatabase, serieEntity, 18));
                        return;
                    }
                    return;
                }
                return;
