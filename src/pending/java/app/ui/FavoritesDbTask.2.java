
// in: class body of FavoritesDbTask
            case 0: {
                // Add a movie to the favorites
                int itemId = this.itemId;
                FavoritesManager favoritesManager = this.owner;
                Context context = favoritesManager.context;
                try {
                    AppDatabase database = AppDatabase.getInstance(context);
                    SessionManager2 sessionManager = SessionManager2.getInstance(context);
                    long userId = sessionManager.getUserId();
                    long playlistId = sessionManager.getPlaylistId();
                    // -1 for either id means no session. Nothing is written, the cache is
                    // untouched and no listener is notified.
                    if (userId != -1L && playlistId != -1L) {
                        // The entity takes (user, playlist, item), while the delete calls below
                        // take (item, user, playlist).
                        database.getMovieFavoriteDao().saveFavoriteMovie(new MovieFavoriteEntity(userId, playlistId, itemId));
                        // The in-memory set changes only if the session still matches the
                        // manager's active user and playlist. Otherwise the row is stored but the
                        // cache, which mirrors another playlist, stays as is.
                        if (favoritesManager.activeUserId == userId && favoritesManager.activePlaylistId == playlistId) {
                            favoritesManager.movieFavoriteIds.add(itemId);
                            Log.d("FavoritesManager", "Film " + itemId + " ajout\u00e9 au cache pour playlist active " + playlistId);
                        } else {
                            Log.d("FavoritesManager", "Film " + itemId + " ajout\u00e9 aux favoris mais pas au cache (playlist diff\u00e9rente)");
                        }
                        // Listeners are notified in both branches, but only after the insert
                        // returned. If it throws, there is no cache change and no notification.
                        favoritesManager.notifyMovieFavoriteChanged(itemId, true);
                    }
                } catch (Exception e) {
                    // The exception is logged and not rethrown. run() always returns normally.
                    Log.e("FavoritesManager", "Erreur lors de l'ajout du film favori", e);
                }
                return;
            }
            case 1: {
                // Add a channel to the favorites
                int itemId = this.itemId;
                FavoritesManager favoritesManager = this.owner;
                Context context = favoritesManager.context;
                try {
                    AppDatabase database = AppDatabase.getInstance(context);
                    SessionManager2 sessionManager = SessionManager2.getInstance(context);
                    long userId = sessionManager.getUserId();
                    long playlistId = sessionManager.getPlaylistId();
                    if (userId != -1L && playlistId != -1L) {
                        database.getChaineFavoriteDao().saveFavoriteChannel(new ChaineFavoriteEntity(userId, playlistId, itemId));
                        if (favoritesManager.activeUserId == userId && favoritesManager.activePlaylistId == playlistId) {
                            favoritesManager.channelFavoriteIds.add(itemId);
                            Log.d("FavoritesManager", "Cha\u00eene " + itemId + " ajout\u00e9e au cache pour playlist active " + playlistId);
                        } else {
                            Log.d("FavoritesManager", "Cha\u00eene " + itemId + " ajout\u00e9e aux favoris mais pas au cache (playlist diff\u00e9rente)");
                        }
                        favoritesManager.notifyChannelFavoriteChanged(itemId, true);
                    }
                } catch (Exception e) {
                    Log.e("FavoritesManager", "Erreur lors de l'ajout de la cha\u00eene favorite", e);
                }
                return;
            }
            case 2: {
                // Remove a movie from the favorites
                int itemId = this.itemId;
                FavoritesManager favoritesManager = this.owner;
                Context context = favoritesManager.context;
                try {
                    AppDatabase database = AppDatabase.getInstance(context);
                    SessionManager2 sessionManager = SessionManager2.getInstance(context);
                    long userId = sessionManager.getUserId();
                    long playlistId = sessionManager.getPlaylistId();
                    if (userId != -1L && playlistId != -1L) {
                        database.getMovieFavoriteDao().removeFavoriteMovie(itemId, userId, playlistId);
                        // Same active-session rule as the add paths. The database row is removed
                        // even when the cache is not touched.
                        if (favoritesManager.activeUserId == userId && favoritesManager.activePlaylistId == playlistId) {
                            favoritesManager.movieFavoriteIds.remove(itemId);
                            Log.d("FavoritesManager", "Film " + itemId + " supprim\u00e9 du cache pour playlist active " + playlistId);
                        } else {
                            Log.d("FavoritesManager", "Film " + itemId + " supprim\u00e9 des favoris mais pas du cache (playlist diff\u00e9rente)");
                        }
                        // A false flag marks a removal.
                        favoritesManager.notifyMovieFavoriteChanged(itemId, false);
                    }
                } catch (Exception e) {
                    Log.e("FavoritesManager", "Erreur lors du retrait du film favori", e);
                }
                return;
            }

// in: class body of FavoritesDbTask
            case 4: {
                // Remove a channel from the favorites
                int itemId = this.itemId;
                FavoritesManager favoritesManager = this.owner;
                Context context = favoritesManager.context;
                try {
                    AppDatabase database = AppDatabase.getInstance(context);
                    SessionManager2 sessionManager = SessionManager2.getInstance(context);
                    long userId = sessionManager.getUserId();
                    long playlistId = sessionManager.getPlaylistId();
                    if (userId != -1L && playlistId != -1L) {
                        database.getChaineFavoriteDao().removeFavoriteChannel(itemId, userId, playlistId);
                        if (favoritesManager.activeUserId == userId && favoritesManager.activePlaylistId == playlistId) {
                            favoritesManager.channelFavoriteIds.remove(itemId);
                            Log.d("FavoritesManager", "Cha\u00eene " + itemId + " supprim\u00e9e du cache pour playlist active " + playlistId);
                        } else {
                            Log.d("FavoritesManager", "Cha\u00eene " + itemId + " supprim\u00e9e des favoris mais pas du cache (playlist diff\u00e9rente)");
                        }
                        favoritesManager.notifyChannelFavoriteChanged(itemId, false);
                    }
                } catch (Exception e) {
                    Log.e("FavoritesManager", "Erreur lors du retrait de la cha\u00eene favorite", e);
                }
                return;
            }
            // Covers every mode other than 0 to 4, negative values included.

// imports moved from the main part
import com.albevo.wave_iptv.entity.ChaineFavoriteEntity;
import com.albevo.wave_iptv.entity.MovieFavoriteEntity;
