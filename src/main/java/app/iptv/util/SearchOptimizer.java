/*
 * Searches the films, series, channels and EPG programs of a playlist by text, and tolerates
 * accents and some misspelt letters. Each search* method builds query variants with buildVariants
 * and runs one LIKE query per variant through the matching DAO. It merges the rows by key in
 * first-seen order, checks them again in memory against the normalized query, then cuts one page
 * and maps it to SearchResult. searchAll chains the four category searches into one list of at
 * most 20 results. search is the asynchronous entry point: it answers from resultCache when it
 * can, and otherwise hands a SearchTask to the four-thread executor together with the future it
 * returns.
 */
package app.iptv.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieEntity;

import app.cache.LruCache2;
import app.listener.SearchListener;
import app.ui.ResultDispatchTask;
import app.ui.SearchResult;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SearchOptimizer {

    /**
     * Matches Unicode combining marks, so once text is NFD-decomposed, removing them turns é into
     * e.
     */
    public static final java.util.regex.Pattern DIACRITICS =
            java.util.regex.Pattern.compile("\\p{M}");

    public final AppDatabase database;
    /**
     * Fixed pool of four threads on which search runs each SearchTask; extra tasks wait in the
     * pool's queue.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(4);
    public final LruCache2 pageCache = new LruCache2(0);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds result pages under the key built in search. search only reads it, and on a hit it
     * returns the stored list itself, so callers that share a key get the same list instance.
     */
    public final HashMap<String, List<SearchResult>> resultCache = new HashMap<>();

    /**
     * When set, a cache hit in search also posts the results to the main thread through
     * ResultDispatchTask; when null, a hit is returned only through the future.
     */
    public SearchListener listener;

    public SearchOptimizer(AppDatabase database) {
        new HashSet<>();
        new HashMap<>();
        this.database = database;
    }

    // ===================== UTIL =====================
    public static String normalize(String input) {
        // Trims, lowercases with the root locale so the result does not depend on the device
        // language, then strips accents. For example "  Été " gives "ete"; null or blank input
        // gives the empty string.
        if (input == null) {
            return "";
        }
        String value = input.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) return "";

        try {
            // Décompose les accents puis supprime tout ce qui est marque (\p{M})
            String decomposed = Normalizer.normalize(value, Normalizer.Form.NFD);
            value = DIACRITICS.matcher(decomposed).replaceAll("");
        } catch (Exception ignored) {
            // en cas d'échec, on garde 'value' tel quel
        }
        return value;
    }

    /**
     * Both candidates equal (page + 2) * pageSize, so the pool reaches one page past the end of
     * the requested page; it is then clamped between pageSize + 10 and 800. With pageSize 20, page
     * 0 gives 40, page 3 gives 100, and page 50 gives 1040, capped to 800. With pageSize 5, page 0
     * gives 10, raised to 15.
     */
    public static int computeLimit(int page, int pageSize) {
        int limitFromNeed = (page + 2) * pageSize;
        int limitAroundPage = (page + 1) * pageSize + pageSize;
        int limit = Math.max(limitFromNeed, limitAroundPage);
        final int MIN_POOL = pageSize + 10;
        if (limit < MIN_POOL) limit = MIN_POOL;
        final int MAX_POOL = 800;
        if (limit > MAX_POOL) limit = MAX_POOL;
        return limit;
    }

    /** Construit quelques variantes de la requête pour une recherche "fuzzy" (LIKE). */
    public static java.util.ArrayList<String> buildVariants(String raw) {
        // Returns the trimmed query, then its normalized form if different, then the normalized
        // form with every a, e, i, o, u, n, y and c replaced by the LIKE single-character wildcard
        // _, each form only once. "Café" gives "Café", "cafe" and "__f_"; "bd" gives only "bd",
        // because both other forms equal it.
        java.util.ArrayList<String> variants = new java.util.ArrayList<>();
        if (raw == null) return variants;

        String base = raw.trim();
        // Null or blank input yields an empty list, and every search* method treats that as no
        // results.
        if (base.isEmpty()) return variants;

        variants.add(base);                 // version brute
        String nb = normalize(base);

        if (!nb.equals(base)) variants.add(nb);

        // variante "fuzzy" = remplace les lettres "aeiounyc" par "_"
        String fuzzy = nb.isEmpty() ? "" : nb.chars().collect(
                StringBuilder::new,
                (sb, cp) -> {
                    // Accents were stripped before this step, so ñ and ç also become _ through n
                    // and c.
                    char ch = (char) cp;
                    if ("aeiounyc".indexOf(ch) >= 0) { sb.append('_'); }
                    else { sb.append(ch); }
                },
                StringBuilder::append
        ).toString();

        if (!fuzzy.isEmpty() && !variants.contains(fuzzy)) variants.add(fuzzy);
        return variants;
    }

    /**
     * needle must be non-null and already normalized, since only value is normalized here. An
     * empty needle matches nothing, which is why the callers test for an empty query before
     * calling.
     */
    public static boolean matchesNormalized(String value, String needle) {
        if (value == null || needle.isEmpty()) return false;
        return normalize(value).contains(needle);
    }
    // ===================== FIN UTIL =====================

    /**
     * Recherche principale paginée.
     *
     * mode : title, description, sinon recherche sur tous les champs.
     */
    public final CompletableFuture<List<SearchResult>> search(long requestId, long userId, long playlistId, String queryText, String filterName, int page, long seed, String mode) {
        // A null or blank query completes at once with an empty immutable list and never touches
        // the cache or the executor.
        String safeQuery = queryText == null ? "" : queryText.trim();
        if (safeQuery.isEmpty() ) {
            Log.w("SearchOptimizer", "Query vide ou pageSize invalide, retour d'une liste vide");
            return CompletableFuture.completedFuture(Collections.emptyList());
        }
        // The key uses the normalized query, so "Été" and "ete" share an entry; filter and mode
        // are lowercased, and a null mode counts as "all".
        String queryNorm = normalize(safeQuery);
        String filtre = filterName == null ? "" : filterName.toLowerCase(Locale.ROOT);
        String typeRecherche = mode == null ? "all" : mode.toLowerCase(Locale.ROOT);
        Log.d("SearchOptimizer", "Entrée dans la méthode search avec userId=" + userId + ", playlistId=" + playlistId +
                ", query=" + safeQuery + ", filter=" + filtre +
                ", page=" + page +  ", pageSize=20, mode=" + typeRecherche);
        // The page size is fixed at 20 inside the key, and userId and seed are not part of it.
        // Playlist 7, query "Été", no filter, page 0 and no mode give "7_ete__0_20_all".
        String cacheKey = playlistId + "_" + queryNorm + "_" + filtre + "_" + page + "_20_" + typeRecherche;
        // A key stored with a null value still counts as a hit: nothing is dispatched and the
        // future holds an empty list.
        if (resultCache.containsKey(cacheKey)) {
            List<SearchResult> results = resultCache.get(cacheKey);

            if (listener != null && results != null) {
                new Handler(Looper.getMainLooper()).post(
                        new ResultDispatchTask(this, results, page, requestId, 2));
            }
            return CompletableFuture.completedFuture(results == null ? Collections.emptyList() : results);
        }
        CompletableFuture<List<SearchResult>> future = new CompletableFuture<>();
        // On a miss the work runs on the pool. The task receives the key and the same future
        // returned below, so completing that future is up to the task.
        executor.execute(
                new SearchTask(   this,  filtre,  userId,
                 playlistId,   safeQuery,   page,   seed,
                 typeRecherche,   cacheKey,   future,  requestId)
        );
        return future;
    }

    /**
     * Fills one list of at most 20 results in a fixed priority: films first, then series, channels
     * and programs, each later category getting only the room left. queryText must be non-null
     * because each category calls isEmpty on it. A null mode instead throws inside each category's
     * try at its switch, so each category returns an empty list.
     */
    public final ArrayList<SearchResult> searchAll(String queryText,int page, long userId, long playlistId, String mode) {
        Log.d("SearchOptimizer", "Début de la recherche progressive avec mode=" + mode +
                " pour userId=" + userId + ", playlistId=" + playlistId);

        ArrayList<SearchResult> accumulatedResults = new ArrayList<>();

        // 1️⃣ Films
        List<SearchResult> filmResults = searchFilms( queryText,page,userId,playlistId, mode);
        if (!filmResults.isEmpty()) {
            accumulatedResults.addAll(filmResults);
        }

        // 2️⃣ Séries (si moins de 20 résultats)
        if (accumulatedResults.size() < 20) {
            // Series use the remaining room as their page size, so their offset is page times that
            // room. With 12 films on page 1, series get 8 slots starting at match 8.
            int limit = 20 - accumulatedResults.size();
            List<SearchResult> seriesResults = searchSeries(userId, playlistId,queryText, page, limit, mode);
            if (!seriesResults.isEmpty()) {
                accumulatedResults.addAll(seriesResults);
            }
        }

        // 3️⃣ Chaînes (si moins de 20 résultats)
        if (accumulatedResults.size() < 20) {
            // Channels get the remaining room.
            int limit = 20 - accumulatedResults.size();
            // Channels page the same way as series, by the room still left after films and series.
            List<SearchResult> channelsResults = searchChannels(userId, playlistId, queryText,page, limit, mode);
            if (!channelsResults.isEmpty()) {
                accumulatedResults.addAll(channelsResults);
            }
        }

        // 4️⃣ Programmes (si moins de 20 résultats)
        if (accumulatedResults.size() < 20) {
            int limit = 20 - accumulatedResults.size();
            // searchPrograms always pages by 20, so its list is cut down here to the room left.
            List<SearchResult> programsResults = searchPrograms(page, queryText, mode, playlistId);
            if (!programsResults.isEmpty()) {
                accumulatedResults.addAll(programsResults.subList(0, Math.min(limit, programsResults.size())));
            }
        }

        return accumulatedResults;
    }

    /**
     * normalizedQuery must be non-null and already normalized, because only the entity fields are
     * normalized before each substring test.
     */
    public static boolean matchesSerie(SerieEntity entity, String normalizedQuery, String typeRecherche) {
        // An empty query matches everything. Title mode checks releaseDate and title. Description
        // mode checks description, trailerUrl and backdropUrl. Any other mode checks all five. A null
        // mode throws at the switch.
        if (normalizedQuery.isEmpty()) return true;

        switch (typeRecherche) {
            case "title":
                return matchesNormalized(entity.releaseDate, normalizedQuery) || matchesNormalized(entity.title, normalizedQuery);
            case "description":
                return matchesNormalized(entity.description, normalizedQuery) || matchesNormalized(entity.trailerUrl, normalizedQuery) || matchesNormalized(entity.backdropUrl, normalizedQuery);
            default:
                return matchesNormalized(entity.releaseDate, normalizedQuery) || matchesNormalized(entity.title, normalizedQuery) || matchesNormalized(entity.description, normalizedQuery) || matchesNormalized(entity.trailerUrl, normalizedQuery) || matchesNormalized(entity.backdropUrl, normalizedQuery);
        }
    }



    /**
     * pageSize sets both the slice length and the offset, which is page * pageSize; queryText must
     * be non-null.
     */
    public final ArrayList<SearchResult> searchSeries(long userId, long playlistId, String queryText, int page, int pageSize, String mode) {
        ArrayList<SearchResult> results = new ArrayList<>();

        // 🔹 Vérifiez si la requête est valide
        if (queryText.isEmpty() ) {
            return results; // Retourne une liste vide si la requête est invalide
        }

        try {
            Log.d("SearchOptimizer", "Début de la recherche de séries avec mode=" + mode +
                    " pour userId=" + userId + ", playlistId=" + playlistId);

            // 🔹 Construire les variantes de la requête
            java.util.ArrayList<String> variants = buildVariants(queryText);
            // A whitespace-only query passes the isEmpty test above but produces no variants, so
            // it also ends here with an empty list.
            if (variants.isEmpty()) {
                return results; // Retourne une liste vide si aucune variante n'est générée
            }

            int offset = page * pageSize;
            // Each variant query gets the pool size from computeLimit. It reaches one page past
            // the end of the requested slice, which leaves room for rows the in-memory check
            // drops. Beyond the 800 cap, deep pages can come back short or empty.
            int limit = computeLimit(page, pageSize);
            String normalizedQuery = normalize(queryText);
            // Insertion order keeps rows in the order the variants returned them, raw variant
            // first. putIfAbsent keeps the first copy of a series that several variants found,
            // keyed by playlist and series id.
            LinkedHashMap<String, SerieEntity> aggregated = new LinkedHashMap<>();

            // 🔹 Effectuer la recherche pour chaque variante
            for (String variant : variants) {
                String pattern = "%" + variant + "%";
                List<SerieEntity> partial;
                switch (mode) {
                    case "title":
                        partial = database.getSerieDao().findSeriesByTitle(pattern, userId, limit, playlistId);
                        break;
                    case "description":
                        partial = database.getSerieDao().findSeriesByDescription(pattern, userId, limit, playlistId);
                        break;
                    default:
                        partial = database.getSerieDao().findSeries(pattern, userId, limit, playlistId);
                }
                for (SerieEntity entity : partial) {
                    String key = entity.playlistId + "_" + entity.seriesId;
                    aggregated.putIfAbsent(key, entity);
                }
            }

            // 🔹 Filtrer les résultats agrégés
            ArrayList<SerieEntity> matchingSeries = new ArrayList<>();
            // The _ wildcards of the fuzzy variant admit rows that do not contain the query;
            // "%__f_%" matches "Sofia" for "Café", for example. This check on normalized text
            // drops such rows, so a series is kept only when one of its fields really contains the
            // normalized query.
            for (SerieEntity entity : aggregated.values()) {
                if (matchesSerie(entity, normalizedQuery, mode)) {
                    matchingSeries.add(entity);
                }
            }

            // 🔹 Pagination
            if (offset >= matchingSeries.size()) {
                return results; // Retourne une liste vide si l'offset dépasse la taille
            }
            // The slice ends at offset + pageSize or at the last match: 45 matches with page 2 and
            // pageSize 20 give items 40 to 44.
            int endIndex = Math.min(matchingSeries.size(), offset + pageSize);

            // 🔹 Ajouter les séries paginées aux résultats
            for (int i = offset; i < endIndex; i++) {
                SerieEntity entity = matchingSeries.get(i);
                // Series put their description in subtitle and their posterUrl in the result's
                // description field.
                SearchResult result = new SearchResult();
                result.id = String.valueOf(entity.seriesId);
                result.title = entity.title;
                result.subtitle = entity.description;
                result.description = entity.posterUrl;
                result.type = "serie";
                result.payload = entity;
                results.add(result);
            }

        } catch (Exception e) {
            // Any exception, including one from a null mode at the switch or from a DAO call, is
            // logged, and the results gathered so far are returned instead of the exception
            // propagating.
            Log.e("SearchOptimizer", "Erreur lors de la recherche de séries", e);
        }

        return results;
    }



    /**
     * Follows the same steps as searchSeries, with rows keyed by playlist and channel id. The
     * in-memory check ignores mode: display name, original name and groupe are always tested, so a
     * row fetched by the description query is kept only if one of those fields contains the query.
     */
    public final ArrayList<SearchResult> searchChannels(long userId, long playlistId, String queryText, int page, int pageSize, String mode) {
        ArrayList<SearchResult> results = new ArrayList<>();

        // 🔹 Vérifiez si la requête est valide
        if (queryText.isEmpty() ) {
            return results; // Retourne une liste vide si la requête est invalide
        }

        try {
            Log.d("SearchOptimizer", "Début de la recherche de chaînes avec mode=" + mode +
                    " pour userId=" + userId + ", playlistId=" + playlistId);

            // 🔹 Construire les variantes de la requête
            java.util.ArrayList<String> variants = buildVariants(queryText);
            if (variants.isEmpty()) {
                return results; // Retourne une liste vide si aucune variante n'est générée
            }

            int offset = page * pageSize;
            int limit = computeLimit(page, pageSize);
            String normalizedQuery = normalize(queryText);
            LinkedHashMap<String, ChaineTVEntity> aggregated = new LinkedHashMap<>();

            // 🔹 Effectuer la recherche pour chaque variante
            for (String variant : variants) {
                String pattern = "%" + variant + "%";
                List<ChaineTVEntity> partial;
                switch (mode) {
                    case "title":
                        partial = database.getChaineTVDao().findChannelsByTitle(pattern, userId, limit,playlistId);
                        break;
                    case "description":
                        partial = database.getChaineTVDao().findChannelsByDescription(pattern, userId, limit,playlistId);
                        break;
                    default:
                        partial = database.getChaineTVDao().findChannels(pattern, userId, limit,playlistId);
                }
                for (ChaineTVEntity entity : partial) {
                    String key = entity.playlistId + "_" + entity.id;
                    aggregated.putIfAbsent(key, entity);
                }
            }

            // 🔹 Filtrer les résultats agrégés (indépendant du mode)
            ArrayList<ChaineTVEntity> matchingChannels = new ArrayList<>();
            for (ChaineTVEntity entity : aggregated.values()) {
                if (normalizedQuery.isEmpty()
                        || matchesNormalized(entity.getDisplayName(), normalizedQuery)
                        || matchesNormalized(entity.getOriginalName(), normalizedQuery)
                        || matchesNormalized(entity.groupe, normalizedQuery)) {
                    matchingChannels.add(entity);
                }
            }

            // 🔹 Pagination
            if (offset >= matchingChannels.size()) {
                return results; // Retourne une liste vide si l'offset dépasse la taille
            }
            int endIndex = Math.min(matchingChannels.size(), offset + pageSize);

            // 🔹 Ajouter les chaînes paginées aux résultats
            for (int i = offset; i < endIndex; i++) {
                ChaineTVEntity entity = matchingChannels.get(i);
                SearchResult result = new SearchResult();
                result.id = String.valueOf(entity.id);
                // The display name is used when present, and nom is the fallback when it is null;
                // channels leave subtitle unset and put logoUrl in description.
                result.title = entity.getDisplayName() != null ? entity.getDisplayName() : entity.nom;
                result.description = entity.logoUrl;
                result.type = "channel";
                result.payload = entity;
                results.add(result);
            }

        } catch (Exception e) {
            Log.e("SearchOptimizer", "Erreur lors de la recherche de chaînes", e);
        }

        return results;
    }



    /**
     * Pages by a fixed 20, whatever room the caller has, and its parameter order differs from the
     * other search methods. The in-memory check follows mode: nom for title, description for
     * description, either one otherwise.
     */
    public final ArrayList<SearchResult> searchFilms(String queryText, int page, long userId, long playlistId, String mode) {
        ArrayList<SearchResult> results = new ArrayList<>();

        // 🔹 Vérifiez si la requête est valide
        if (queryText.isEmpty() ) {
            return results; // Retourne une liste vide si la requête est invalide
        }

        try {
            Log.d("SearchOptimizer", "Début de la recherche de films avec mode=" + mode +
                    " pour userId=" + userId + ", playlistId=" + playlistId);

            // 🔹 Construire les variantes de la requête
            ArrayList<String> variants = buildVariants(queryText);
            if (variants.isEmpty()) {
                return results; // Retourne une liste vide si aucune variante n'est générée
            }

            int pageSize = 20;
            int offset = page * pageSize;
            int limit = computeLimit(page, pageSize);
            String normalizedQuery = normalize(queryText);
            LinkedHashMap<String, FilmEntity> aggregated = new LinkedHashMap<>();

            // 🔹 Effectuer la recherche pour chaque variante
            for (String variant : variants) {
                String pattern = "%" + variant + "%";
                List<FilmEntity> partial;
                switch (mode) {
                    case "title":
                        partial = database.getFilmDao().findFilmsByTitle(pattern, userId, limit,playlistId);
                        break;
                    case "description":
                        partial = database.getFilmDao().findFilmsByDescription(pattern, userId, limit,playlistId);
                        break;
                    default:
                        partial = database.getFilmDao().findFilms(pattern, userId, limit,playlistId);
                }
                for (FilmEntity entity : partial) {
                    // Films are keyed by playlist and film id, so a film returned by two variants
                    // counts once.
                    String key = entity.playlistId + "_" + entity.id;
                    aggregated.putIfAbsent(key, entity);
                }
            }

            // 🔹 Filtrer les résultats agrégés
            ArrayList<FilmEntity> matchingFilms = new ArrayList<>();
            for (FilmEntity entity : aggregated.values()) {
                boolean matches;
                if (normalizedQuery.isEmpty()) {
                    matches = true;
                } else {
                    switch (mode) {
                        case "title":
                            matches = matchesNormalized(entity.nom, normalizedQuery);
                            break;
                        case "description":
                            matches = matchesNormalized(entity.description, normalizedQuery);
                            break;
                        default:
                            matches = matchesNormalized(entity.nom, normalizedQuery) ||
                                    matchesNormalized(entity.description, normalizedQuery);
                    }
                }
                if (matches) {
                    matchingFilms.add(entity);
                }
            }

            // 🔹 Pagination
            if (offset >= matchingFilms.size()) {
                return results; // Retourne une liste vide si l'offset dépasse la taille
            }
            int endIndex = Math.min(matchingFilms.size(), offset + pageSize);

            // 🔹 Ajouter les films paginés aux résultats
            for (int i = offset; i < endIndex; i++) {
                FilmEntity entity = matchingFilms.get(i);
                // Films put their description in subtitle and logoUrl in the result's description
                // field.
                SearchResult result = new SearchResult();
                result.id = String.valueOf(entity.id);
                result.title = entity.nom;
                result.subtitle = entity.description;
                result.description = entity.logoUrl;
                result.type = "film";
                result.payload = entity;
                results.add(result);
            }

        } catch (Exception e) {
            Log.e("SearchOptimizer", "Erreur lors de la recherche de films", e);
        }

        return results;
    }


    /**
     * Runs the same steps for EPG entries with a fixed page size of 20. Here the limit is the
     * first DAO argument, and the in-memory check reads title or desc according to mode.
     */
    public final ArrayList<SearchResult> searchPrograms(int page, String queryText, String mode, long playlistId) {
        ArrayList<SearchResult> results = new ArrayList<>();

        // 🔹 Vérifiez si la requête est valide
        if (queryText.isEmpty() ) {
            return results; // Retourne une liste vide si la requête est invalide
        }

        try {
            Log.d("SearchOptimizer", "Début de la recherche de programmes avec mode=" + mode +
                    " pour playlistId=" + playlistId);

            // 🔹 Construire les variantes de la requête
            java.util.ArrayList<String> variants = buildVariants(queryText);
            if (variants.isEmpty()) {
                return results; // Retourne une liste vide si aucune variante n'est générée
            }

            int pageSize = 20;
            int offset = page * pageSize;
            int limit = computeLimit(page, pageSize);
            String normalizedQuery = normalize(queryText);
            LinkedHashMap<String, EPGEntity> aggregated = new LinkedHashMap<>();

            // 🔹 Effectuer la recherche pour chaque variante
            for (String variant : variants) {
                String pattern = "%" + variant + "%";
                List<EPGEntity> partial;
                switch (mode) {
                    case "title":
                        partial = database.getEpgDao().findProgramsByTitle(limit, pattern, playlistId);
                        break;
                    case "description":
                        partial = database.getEpgDao().findProgramsByDescription(limit, pattern, playlistId);
                        break;
                    default:
                        partial = database.getEpgDao().findPrograms(limit, pattern, playlistId);
                }
                for (EPGEntity entity : partial) {
                    // Programs are keyed by channel and id. No
                    // userId is passed to the EPG queries.
                    String key = entity.channel + "_" + entity.id;
                    aggregated.putIfAbsent(key, entity);
                }
            }

            // 🔹 Filtrer les résultats agrégés
            ArrayList<EPGEntity> matchingPrograms = new ArrayList<>();
            for (EPGEntity entity : aggregated.values()) {
                boolean matches;
                if (normalizedQuery.isEmpty()) {
                    matches = true;
                } else {
                    switch (mode) {
                        case "title":
                            matches = matchesNormalized(entity.title, normalizedQuery);
                            break;
                        case "description":
                            matches = matchesNormalized(entity.desc, normalizedQuery);
                            break;
                        default:
                            matches = matchesNormalized(entity.title, normalizedQuery) ||
                                    matchesNormalized(entity.desc, normalizedQuery);
                    }
                }
                if (matches) {
                    matchingPrograms.add(entity);
                }
            }

            // 🔹 Pagination
            if (offset >= matchingPrograms.size()) {
                return results; // Retourne une liste vide si l'offset dépasse la taille
            }
            int endIndex = Math.min(matchingPrograms.size(), offset + pageSize);

            // 🔹 Ajouter les programmes paginés aux résultats
            for (int i = offset; i < endIndex; i++) {
                EPGEntity entity = matchingPrograms.get(i);
                SearchResult result = new SearchResult();
                result.id = String.valueOf(entity.id);
                result.title = entity.title;
                result.subtitle = entity.desc;
                // description is set to the empty string rather than left unset.
                result.description = "";
                result.type = "program";
                result.payload = entity;
                results.add(result);
            }

        } catch (Exception e) {
            Log.e("SearchOptimizer", "Erreur lors de la recherche de programmes", e);
        }

        return results;
    }
}
