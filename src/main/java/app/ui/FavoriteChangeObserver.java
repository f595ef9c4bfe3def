/*
 * Observer that applies favourite changes to the list held by a FilmItemHolder, for films in mode
 * 0 and for series in any other mode. Each change is first de-duplicated. A key built from the
 * type, item id and favourite flag goes into recentEvents under eventLock, and a
 * RecentEventCleanup for that key is posted 150 ms later. While the key is present, a repeat is
 * dropped. Under listLock the observer then finds the item's position. In a FilmsActivity that is
 * showing favourites, an unfavourited item is removed with notifyItemRemoved. In every other case
 * the row is re-bound with an isFavorite payload. If a removal empties the list, the activity's
 * empty state is shown.
 */
package app.ui;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Observer;

import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;

public final class FavoriteChangeObserver implements Observer {
    public final int mode;
    /**
     * Supplies mediaList, both locks, the handler, findPosition, the context and the notify calls
     * used below.
     */
    public final FilmItemHolder adapter;

    public FavoriteChangeObserver(FilmItemHolder filmItemHolder, int i) {
        this.mode = i;
        this.adapter = filmItemHolder;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (this.mode) {
            case 0:
                {
                    FilmItemHolder adapter = this.adapter;
                    FavoriteChange change = (FavoriteChange) obj;
                    if (change != null) {
                        // Example: unfavouriting film 42 gives the key film_42_false, which
                        // differs from film_42_true, so toggling it straight back is not dropped.
                        String key = "film_" + change.itemId + "_" + change.isFavorite;
                        // Ignore the same event repeated within a short delay
                        synchronized (adapter.eventLock) {
                            // The check and the add happen together under eventLock, so two
                            // identical events arriving at once cannot both pass.
                            if (adapter.recentEvents.contains(key)) {
                                return;
                            }
                            adapter.recentEvents.add(key);
                            adapter.handler.postDelayed(new RecentEventCleanup(adapter, key, 1), 150L);
                        }
                        // listLock covers both the lookup and the removal, so the position found
                        // is still the one removed.
                        synchronized (adapter.listLock) {
                            if (!adapter.mediaList.isEmpty()) {
                                // false selects the film lookup; the series branch passes true.
                                int position = adapter.findPosition(change.itemId, false);
                                boolean isFavorite = change.isFavorite;
                                if (position != -1) {
                                    Context context = adapter.context;
                                    // Removal happens only in the favourites view and only on an
                                    // unfavourite; every other case refreshes the row in place.
                                    if (context instanceof FilmsActivity && ((FilmsActivity) context).showingFavorites && !isFavorite) {
                                        // Before removing, the position is re-checked against the
                                        // list size, the entry type and the id, so a stale index
                                        // cannot remove a different film.
                                        if (position < adapter.mediaList.size() && adapter.mediaList.get(position) instanceof FilmEntity
                                                && ((FilmEntity) adapter.mediaList.get(position)).id == change.itemId) {
                                            adapter.mediaList.size();
                                            adapter.mediaList.get(position);
                                            adapter.mediaList.remove(position);
                                            adapter.mediaList.size();
                                            adapter.notifyItemRemoved(position);
                                            adapter.getItemCount();
                                            if (adapter.mediaList.isEmpty()) {
                                                ((FilmsActivity) adapter.context).showEmptyState();
                                            }
                                        } else {
                                            Log.w("FilmsAdapter",
                                                    "[ADAPTER OBSERVE FILM] Incoh\u00e9rence lors de la suppression (Favoris) \u00e0 pos: "
                                                    + position);
                                            // When that re-check fails, the row is refreshed
                                            // instead of removed.
                                            BaseBundle bundle = new Bundle();
                                            bundle.putBoolean("isFavorite", change.isFavorite);
                                            // Passing a payload asks RecyclerView for a partial
                                            // bind that carries this Bundle instead of a full
                                            // rebind.
                                            adapter.notifyItemChanged(position, bundle);
                                        }
                                    } else {
                                        BaseBundle bundle = new Bundle();
                                        bundle.putBoolean("isFavorite", change.isFavorite);
                                        adapter.notifyItemChanged(position, bundle);
                                    }
                                } else {
                                    Log.w("FilmsAdapter",
                                            "[ADAPTER OBSERVE FILM] ID " + change.itemId + " non trouv\u00e9 dans mediaList.");
                                    Context context = adapter.context;
                                    if (context instanceof FilmsActivity && ((FilmsActivity) context).showingFavorites && !change.isFavorite && adapter.mediaList.isEmpty()) {
                                        ((FilmsActivity) adapter.context).showEmptyState();
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
            default:
                {
                    FilmItemHolder adapter = this.adapter;
                    FavoriteChange change = (FavoriteChange) obj;
                    if (change != null) {
                        // Series use their own key prefix, so a film and a series with the same id
                        // never share a key.
                        String key = "serie_" + change.itemId + "_" + change.isFavorite;
                        // Ignore the same event repeated within a short delay
                        synchronized (adapter.eventLock) {
                            if (adapter.recentEvents.contains(key)) {
                                return;
                            }
                            adapter.recentEvents.add(key);
                            adapter.handler.postDelayed(new RecentEventCleanup(adapter, key, 0), 150L);
                        }
                        synchronized (adapter.listLock) {
                            if (!adapter.mediaList.isEmpty()) {
                                // true selects the series lookup, whose result is matched below
                                // against seriesId.
                                int position = adapter.findPosition(change.itemId, true);
                                boolean isFavorite = change.isFavorite;
                                if (position != -1) {
                                    Context context = adapter.context;
                                    if (context instanceof FilmsActivity && ((FilmsActivity) context).showingFavorites && !isFavorite) {
                                        if (position < adapter.mediaList.size() && adapter.mediaList.get(position) instanceof SerieEntity
                                                && ((SerieEntity) adapter.mediaList.get(position)).seriesId == change.itemId) {
                                            adapter.mediaList.size();
                                            adapter.mediaList.get(position);
                                            adapter.mediaList.remove(position);
                                            adapter.mediaList.size();
                                            adapter.notifyItemRemoved(position);
                                            adapter.getItemCount();
                                            if (adapter.mediaList.isEmpty()) {
                                                ((FilmsActivity) adapter.context).showEmptyState();
                                            }
                                        } else {
                                            Log.w("FilmsAdapter",
                                                    "[ADAPTER OBSERVE SERIE] Incoh\u00e9rence lors de la suppression (Favoris) \u00e0 pos: "
                                                    + position);
                                            BaseBundle bundle = new Bundle();
                                            bundle.putBoolean("isFavorite", change.isFavorite);
                                            adapter.notifyItemChanged(position, bundle);
                                        }
                                    } else {
                                        // The series row is refreshed with the new flag as a
                                        // payload, just as in the film branch.
                                        BaseBundle bundle = new Bundle();
                                        bundle.putBoolean("isFavorite", change.isFavorite);
                                        adapter.notifyItemChanged(position, bundle);
                                    }
                                } else {
                                    Log.w("FilmsAdapter",
                                            "[ADAPTER OBSERVE SERIE] ID " + change.itemId + " non trouv\u00e9 dans mediaList.");
                                    Context context = adapter.context;
                                    if (context instanceof FilmsActivity && ((FilmsActivity) context).showingFavorites && !change.isFavorite && adapter.mediaList.isEmpty()) {
                                        ((FilmsActivity) adapter.context).showEmptyState();
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
        }
    }
}
