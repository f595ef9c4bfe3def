// Parked part of app.ui.ResultConsumer: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of ResultConsumer when its target compiles.

// in: public void accept(Object result) { when/switch (branches) of ResultConsumer
					case 0: {
						Boolean isFav = (Boolean) obj;
						Log.d("SerieDetailsActivity", "[FAVORI] refreshFavoriteState: Série " + ((SerieDetailsActivity) activity).serie.id + " favori=" + isFav);
						((SerieDetailsActivity) activity).initialized = isFav;
						((SerieDetailsActivity) activity).updateFavoriteButton(isFav);
						break;
					}
