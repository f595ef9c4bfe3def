// Parked part of app.ui.FavoriteConsumer: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of FavoriteConsumer when its target compiles.
import android.view.View;
import com.albevo.wave_iptv.SerieEntity;
import app.ui.adapter.ItemListAdapter;
import app.ui.adapter.ItemViewHolder;

// in: public void accept(Object result) {
            case 0: {
                Boolean wasFavoriteValue = (Boolean) result;
                // Unboxing throws NullPointerException if result is null.
                boolean wasFavorite = wasFavoriteValue;
                SerieDetailsActivity activity = (SerieDetailsActivity) context;
                // The new state is the inverse of the old one, e.g. an old state of false gives
                // true.
                boolean newState = !wasFavorite;
                androidx.media3.transformer.i_2.w(new StringBuilder("[FAVORI] toggleFavorite: S\u00e9rie ")
                        .append(itemId).append(" ancien \u00e9tat=").append(wasFavoriteValue).append(", nouvel \u00e9tat="),
                        newState, "SerieDetailsActivity");
                
                FavoritesManager favoritesManager = (FavoritesManager) data;
                // The task code follows the old state, not newState: 5 when the series was not a
                // favourite, 3 when it was.
                if (!wasFavorite) {
                    // The update runs on the manager's executor, so it may not have finished when
                    // setResult and the UI update below run.
                    favoritesManager.executor.execute(new FavoriteUpdateTask(favoritesManager, itemId, 5));
                } else {
                    favoritesManager.executor.execute(new FavoriteUpdateTask(favoritesManager, itemId, 3));
                }
                
                // Notifier l'activité parente du changement
                Intent result1 = new Intent();
                result1.putExtra("serieId", itemId);
                result1.putExtra("isFavorite", newState);
                // Each toggle overwrites the previous result, so the caller receives only the last
                // state when the activity finishes.
                activity.setResult(Activity.RESULT_OK, result1);
                
                // Mettre à jour l'UI sur le thread principal
                activity.runOnUiThread(new androidx.media3.exoplayer.audio.g_2(8, activity, newState));
                break;
            }

// in: public void accept(Object result) {
            default: {
                Boolean isFavorite = (Boolean) result;
                ItemListAdapter adapter = (ItemListAdapter) context;
                ItemViewHolder holder = (ItemViewHolder) data;
                // The adapter position counts the header row, so one is subtracted when it is
                // present. NO_POSITION (-1) or a position past the list gives a null item.
                int position = holder.getAdapterPosition();
                if (adapter.hasHeader) position--;
                Object item = (position >= 0 && position < adapter.items.size()) ? adapter.items.get(position) : null;
                // Items that are neither films nor series get -1.
                final int currentId = (item instanceof FilmEntity) ? ((FilmEntity) item).filmId :
                                      (item instanceof SerieEntity) ? ((SerieEntity) item).seriesId : -1;
                // The holder may have been rebound to another item before the result arrived. The
                // icon changes only if the bound item still has this id.
                if (currentId == itemId) {
                    holder.favoriteIcon
                            .setVisibility(isFavorite ? View.VISIBLE : View.GONE);
                }
                break;
            }
