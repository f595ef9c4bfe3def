/*
 * Handles an asynchronous result in one of two ways chosen by kind. For kind 0 the result is a
 * series' previous favourite flag: it queues a database task to flip it, returns the new state to
 * the caller through setResult and hands the UI update to the main thread. For kind 1 the result
 * is a JSON reply with film details: it copies them onto the film entity through applyFilmInfo,
 * caches the video and audio stream fields in per-film shared preferences, saves the entity and
 * posts two player tasks. All fields are final and are read only in accept.
 */
package app.ui;

import android.content.Intent;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Consumer à usages multiples, selon {@code kind} :
 *
 * <ul>
 *   <li>kind 0 – {@code SerieDetailsActivity} : bascule l'état favori d'une série</li>
 *   <li>kind 1 – {@code VideoPlayerActivity} : applique les détails du film reçus de l'API</li>
 *   <li>autre – {@code ItemListAdapter} (synchronise le cœur favori d'un RecyclerView holder)</li>
 * </ul>
 */
public final class FavoriteConsumer implements Consumer<Object> {

    /**
     * Selects the branch of accept; the first constructor always sets it to 0.
     */
    public final int kind;
    /**
     * accept casts this to SerieDetailsActivity for kind 0 and to VideoPlayerActivity for kind 1,
     * so a mismatched pair throws ClassCastException.
     */
    public final Object context;   // Activity ou ItemListAdapter
    /**
     * Series id for kind 0 and film id for kind 1; kind 1 also uses it in the shared preference
     * file names and log lines.
     */
    public final int itemId;
    public final Object data;      // FavoritesManager | FilmEntity | ItemViewHolder

    public FavoriteConsumer(SerieDetailsActivity activity, int serieId, FavoritesManager favoritesManager) {
        this.kind = 0;
        this.context = activity;
        this.itemId = serieId;
        this.data = favoritesManager;
    }

    /**
     * The caller must pass context and data types that match the kind, because accept casts them
     * without checks.
     */
    public FavoriteConsumer(Object context, Object data, int itemId, int kind) {
        this.kind = kind;
        this.context = context;
        this.data = data;
        this.itemId = itemId;
    }

    @Override
    public void accept(Object result) {
        switch (kind) {
            case 0: {
                // Kind 0 expects a Boolean holding the state before the toggle; a null result
                // fails on unboxing in the next line.
                Boolean wasFavoriteValue = (Boolean) result;
                boolean wasFavorite = wasFavoriteValue;
                SerieDetailsActivity activity = (SerieDetailsActivity) context;
                boolean newState = !wasFavorite;
                androidx.media3.transformer.i_2.w(new StringBuilder("[FAVORI] toggleFavorite: S\u00e9rie ")
                        .append(itemId).append(" ancien \u00e9tat=").append(wasFavoriteValue).append(", nouvel \u00e9tat="),
                        newState, "SerieDetailsActivity");
                
                FavoritesManager favoritesManager = (FavoritesManager) data;
                // The task kind follows the old state: 5 when the series was not a favourite, 3
                // when it was. Both are queued on the manager's executor, so this method does not
                // wait for the write.
                if (!wasFavorite) {
                    favoritesManager.executor.execute(new FavoritesDbTask(favoritesManager, itemId, 5));
                } else {
                    favoritesManager.executor.execute(new FavoritesDbTask(favoritesManager, itemId, 3));
                }
                
                // Notifier l'activité parente du changement
                Intent result1 = new Intent();
                // The result intent carries the new state, not the old one, under serieId and
                // isFavorite.
                result1.putExtra("serieId", itemId);
                result1.putExtra("isFavorite", newState);
                activity.setResult(Activity.RESULT_OK, result1);
                
                // Mettre à jour l'UI sur le thread principal
                activity.runOnUiThread(new androidx.media3.exoplayer.audio.g_2(8, activity, newState));
                break;
            }
            case 1: {
                // Kind 1 expects the FilmEntity being played as data and a JSONObject as result; a
                // null result is only logged as missing info.
                FilmEntity filmEntity = (FilmEntity) data;
                JSONObject response = (JSONObject) result;
                VideoPlayerActivity activity = (VideoPlayerActivity) context;
                try {
                if (response != null && response.has("info")) {
                    JSONObject movieData = response.getJSONObject("info");

                    // The entity fields are filled first, so they are set even when the video or
                    // audio sections are absent.
                    applyFilmInfo(filmEntity, movieData);

                    if (movieData.has("video")) {
                        Object videoObj = movieData.get("video");
                        // has alone is not enough: a video value that is an array, a string or
                        // null is skipped without a warning, while a missing key is logged.
                        if (videoObj instanceof JSONObject) { // S'assurer que "video" est bien un JSONObject
                            JSONObject videoData = (JSONObject) videoObj;
                            // Each film gets its own preference file, e.g. film id 42 writes to
                            // video_cache_42; absent fields are stored as empty strings and
                            // overwrite earlier values.
                            SharedPreferences.Editor videoEditor = activity.getSharedPreferences("video_cache_" + itemId, Context.MODE_PRIVATE).edit();
                            videoEditor.putString("codec_name", videoData.optString("codec_name", ""));
                            videoEditor.putString("codec_long_name", videoData.optString("codec_long_name", ""));
                            videoEditor.putString("width", videoData.optString("width", ""));
                            videoEditor.putString("height", videoData.optString("height", ""));
                            videoEditor.putString("r_frame_rate", videoData.optString("r_frame_rate", ""));
                            videoEditor.putString("pix_fmt", videoData.optString("pix_fmt", ""));
                            if (videoData.has("tags") && videoData.get("tags") instanceof JSONObject) {
                                JSONObject vTags = videoData.getJSONObject("tags");
                                // Prefers the -eng suffixed tag, then the plain one, then an empty
                                // string; e.g. tags {"BPS": "5000"} store 5000.
                                videoEditor.putString("BPS", vTags.optString("BPS-eng", vTags.optString("BPS", "")));
                                videoEditor.putString("DURATION", vTags.optString("DURATION-eng", vTags.optString("DURATION", "")));
                                videoEditor.putString("NUMBER_OF_FRAMES", vTags.optString("NUMBER_OF_FRAMES-eng", vTags.optString("NUMBER_OF_FRAMES", "")));
                            }
                            // apply updates the preferences in memory at once and writes the file
                            // in the background without reporting failure.
                            videoEditor.apply();
                        }
                    } else {
                        Log.w("VideoPlayerActivity", "La clé 'video' est manquante dans la réponse API (filmId: " + itemId + ").");
                    }

                    // Gérer l'objet 'audio'
                    if (movieData.has("audio")) {
                         Object audioObj = movieData.get("audio");
                        if (audioObj instanceof JSONObject) { // S'assurer que "audio" est bien un JSONObject
                            JSONObject audioData = (JSONObject) audioObj;
                            // Same layout as the video cache, in audio_cache_ plus the film id;
                            // language and title are read only under their plain tag names.
                            SharedPreferences.Editor audioEditor = activity.getSharedPreferences("audio_cache_" + itemId, Context.MODE_PRIVATE).edit();
                            audioEditor.putString("codec_name", audioData.optString("codec_name", ""));
                            audioEditor.putString("codec_long_name", audioData.optString("codec_long_name", ""));
                            audioEditor.putString("sample_rate", audioData.optString("sample_rate", ""));
                            audioEditor.putString("channels", audioData.optString("channels", ""));
                            audioEditor.putString("channel_layout", audioData.optString("channel_layout", ""));
                            audioEditor.putString("bit_rate", audioData.optString("bit_rate", ""));
                            if (audioData.has("tags") && audioData.get("tags") instanceof JSONObject) {
                                JSONObject aTags = audioData.getJSONObject("tags");
                                audioEditor.putString("language", aTags.optString("language", ""));
                                audioEditor.putString("title", aTags.optString("title", ""));
                                audioEditor.putString("BPS", aTags.optString("BPS-eng", aTags.optString("BPS", "")));
                                audioEditor.putString("DURATION", aTags.optString("DURATION-eng", aTags.optString("DURATION", "")));
                            }
                            audioEditor.apply();
                        }
                    } else {
                         Log.w("VideoPlayerActivity", "La clé 'audio' est manquante dans la réponse API (filmId: " + itemId + ").");
                    }
                    
                    // Sauvegarder les informations mises à jour dans la BDD
                    AppDatabase.getInstance(activity.getApplicationContext()).getFilmDao().updateFilm(filmEntity);

                    // Both tasks go through the activity's handler in this order, after the
                    // database update has been called.
                    activity.handler.post(new app.ui.PlayerActionTask(activity, 8));
                    activity.handler.post(new app.ui.PlayerActionTask(activity, 9));

                } else {
                     Log.w("VideoPlayerActivity", "Réponse API pour getVodInfo (filmId: " + itemId + ") ne contient pas la clé 'info' ou la réponse est nulle.");
                }
            } catch (JSONException e) {
                // A JSONException skips every later step of this branch, including the database
                // update and the posted tasks; preference edits already applied remain.
                Log.e("VideoPlayerActivity", "Erreur lors du parsing des détails du film (filmId: " + itemId + ")", e);
            }
                break;
            }
        }
    }

    /** Copies get_vod_info's "info" onto the film, as the player stores it (the film details read it too). */
    public static void applyFilmInfo(FilmEntity filmEntity, JSONObject movieData) throws JSONException {
        // Mettre à jour les propriétés de filmEntity
        filmEntity.logoUrl = movieData.optString("movie_image", filmEntity.logoUrl);

        // Gérer backdrop_path qui peut être une chaîne ou un tableau
        if (movieData.has("backdrop_path")) {
            // A backdrop_path that is neither an array nor a string leaves backdropUrl unchanged,
            // as does an empty array.
            Object backdropPathObj = movieData.get("backdrop_path");
            if (backdropPathObj instanceof JSONArray) {
                JSONArray backdropArray = (JSONArray) backdropPathObj;
                if (backdropArray.length() > 0) {
                    // Only the first entry is kept, e.g. ["a.jpg", "b.jpg"] gives a.jpg.
                    filmEntity.backdropUrl = backdropArray.optString(0, "");
                }
            } else if (backdropPathObj instanceof String) {
                filmEntity.backdropUrl = (String) backdropPathObj;
            }
        }

        // Récupérer les autres informations supplémentaires
        filmEntity.trailerUrl = movieData.optString("youtube_trailer", "");
        // Like the trailer, these fields are reset to an empty string when their key is missing,
        // unlike logoUrl, which keeps its previous value.
        filmEntity.realisateur = movieData.optString("director", "");
        filmEntity.acteurs = movieData.optString("cast", "");
        filmEntity.genres = movieData.optString("genre", "");
        filmEntity.duree = movieData.optString("duration", "");
        filmEntity.dateSortie = movieData.optString("releasedate", "");
        filmEntity.note = movieData.optString("rating", "");
        filmEntity.description = movieData.optString("plot", "");
    }
}
