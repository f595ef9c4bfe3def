/*
 * Turns an M3U playlist, read line by line, into live channel, film, series and episode entities.
 * parse pairs each #EXTINF line with the next line that is neither blank nor a # line, treats that
 * line as the entry's URL, and hands both to add. add reads the quoted attributes and the name
 * after the last comma, then picks the kind from the URL path or from an SxxEyy title. Entries go
 * into fresh collections or into the ones the streaming target supplies; when one of those is
 * null, that kind is dropped. An entry that throws is recorded by its info line, and parsing
 * carries on.
 */
package app.iptv.util;

import androidx.recyclerview.widget.b_2;

import com.google.crypto.tink.internal.t_2;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.ParsedList;
import app.update.ProgressListener;

/**
 * Reads an M3U / m3u_plus playlist. Entries whose URL has /movie/ are films, /series/ (or a
 * "Name S01 E02" title) episodes grouped into series, the rest live channels.
 */
public final class M3uParser {
    /**
     * Matches each key="value" pair, e.g. tvg-id="bbc1" gives tvg-id and bbc1; add lowercases the
     * keys.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");
    /**
     * The lazy first group stops the title at the season marker: "Show S01 E02 HD" gives "Show",
     * "01" and "02".
     */
    private static final Pattern EPISODE = Pattern.compile("^(.*?)\\s*[Ss](\\d{1,3})\\s*[Ee](\\d{1,4})\\b.*$");
    /**
     * Takes the trailing digits of the path, ignoring an extension and a query:
     * ".../movie/u/p/1234.mkv?x=1" gives "1234".
     */
    private static final Pattern STREAM_ID = Pattern.compile("/(\\d+)(?:\\.[\\w]+)?(?:\\?.*)?$");

    private M3uParser() {
    }

    /**
     * streamingTarget is the update's streaming persister (t_2): entries go into its lists, and the
     * kinds it does not take are skipped. When it is null every entry is returned in the result lists.
     */
    @SuppressWarnings("unchecked")
    public static b_2 parse(BufferedReader reader, long userId, long playlistId, ProgressListener progress, Object streamingTarget) throws IOException {
        // The four collections below are fresh ones unless the target is a t_2; then they are
        // whatever it holds, and a null one makes add skip that kind.
        t_2 sink = streamingTarget instanceof t_2 ? (t_2) streamingTarget : null;
        List<ChaineTVEntity> channels = sink == null ? new ArrayList<>() : (List<ChaineTVEntity>) sink.c;
        List<FilmEntity> films = sink == null ? new ArrayList<>() : (List<FilmEntity>) sink.d;
        Map<String, SerieEntity> series = sink == null ? new LinkedHashMap<>() : (Map<String, SerieEntity>) sink.e;
        List<EpisodeEntity> episodes = sink == null ? new ArrayList<>() : (List<EpisodeEntity>) sink.f;
        List<String> errors = new ArrayList<>();
        int total = 0;
        String info = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // The info line is held until its URL arrives; a second #EXTINF before any URL
            // replaces the first.
            if (line.startsWith("#EXTINF")) {
                info = line;
                continue;
            }
            // A URL with no pending #EXTINF is ignored and not counted.
            if (line.isEmpty() || line.startsWith("#") || info == null) {
                continue;
            }
            // total counts every paired entry, including those that fail in add.
            total++;
            try {
                add(info, line, userId, playlistId, channels, films, series, episodes);
            } catch (RuntimeException e) {
                errors.add(info);
            }
            // Clearing info makes each URL need its own #EXTINF.
            info = null;
            // Progress fires at 1000, 2000 and so on, not at the final count: 1500 entries give
            // one call.
            if (progress != null && total % 1000 == 0) {
                progress.onEntriesParsed(total);
            }
        }
        // Series come out in first-seen title order when the map is the parser's own
        // LinkedHashMap.
        return new b_2(new ParsedList(orEmpty(channels), new ArrayList<>()), new ParsedList(orEmpty(films), new ArrayList<>()),
                new ParsedList(series == null ? new ArrayList<>() : new ArrayList<>(series.values()), new ArrayList<>()),
                new ParsedList(orEmpty(episodes), new ArrayList<>()), errors, total);
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    private static void add(String info, String url, long userId, long playlistId, List<ChaineTVEntity> channels,
                            List<FilmEntity> films, Map<String, SerieEntity> series, List<EpisodeEntity> episodes) {
        Map<String, String> attributes = new LinkedHashMap<>();
        Matcher m = ATTRIBUTE.matcher(info);
        while (m.find()) {
            attributes.put(m.group(1).toLowerCase(), m.group(2));
        }
        // "#EXTINF:-1 tvg-id=\"x\",News 24" gives "News 24"; with nothing after the comma,
        // tvg-name and then the URL are used.
        int comma = info.lastIndexOf(',');
        String name = comma >= 0 ? info.substring(comma + 1).trim() : "";
        if (name.isEmpty()) {
            name = attributes.getOrDefault("tvg-name", url);
        }
        String group = attributes.get("group-title");
        String logo = attributes.getOrDefault("tvg-logo", "");
        String lower = url.toLowerCase();
        Matcher episode = EPISODE.matcher(name);
        // An entry is an episode when its URL has /series/, or when its title matches EPISODE and
        // the URL has neither /movie/ nor /live/.
        if (lower.contains("/series/") || (!lower.contains("/movie/") && !lower.contains("/live/") && episode.matches())) {
            if (series == null) return;
            String title = episode.matches() ? episode.group(1).trim() : name;
            SerieEntity serie = series.get(title);
            if (serie == null) {
                serie = new SerieEntity();
                // The series id comes from the title's hash with the sign bit cleared, so every
                // episode with the same title joins one series.
                serie.seriesId = title.hashCode() & 0x7fffffff;
                serie.title = title;
                serie.originalTitle = title;
                serie.posterUrl = logo;
                serie.group = group;
                serie.userId = userId;
                serie.playlistId = playlistId;
                serie.createdAt = System.currentTimeMillis();
                serie.updatedAt = serie.createdAt;
                series.put(title, serie);
            }
            EpisodeEntity e = new EpisodeEntity();
            e.id = streamId(url);
            e.serieId = String.valueOf(serie.seriesId);
            e.title = name;
            e.season = episode.matches() ? Integer.parseInt(episode.group(2)) : 1;
            // Without an SxxEyy title, an episode gets season 1 and the next number in its series:
            // the third such episode is 3, because the count rises only after it is numbered.
            e.episodeNum = episode.matches() ? Integer.parseInt(episode.group(3)) : serie.episodeCount + 1;
            e.directSource = url;
            e.thumbnailUrl = logo;
            e.containerExtension = extension(url);
            e.userId = userId;
            e.playlistId = playlistId;
            serie.episodeCount++;
            episodes.add(e);
        } else if (lower.contains("/movie/")) {
            if (films == null) return;
            FilmEntity film = new FilmEntity();
            film.id = id(url);
            film.nom = name;
            film.urlStream = url;
            film.logoUrl = logo;
            film.groupe = group;
            film.extension = extension(url);
            film.userId = userId;
            film.playlistId = playlistId;
            films.add(film);
        } else if (channels != null) {
            ChaineTVEntity channel = new ChaineTVEntity();
            channel.id = id(url);
            channel.nom = name;
            channel.urlStream = url;
            channel.logoUrl = logo;
            channel.tvgId = attributes.getOrDefault("tvg-id", "");
            channel.groupe = group;
            String days = attributes.get("catchup-days");
            if (days != null && !days.isEmpty()) {
                channel.tvArchive = 1;
                // A value that is not a plain number throws here, before the channel is added, and
                // the entry is recorded in errors.
                channel.tvArchiveDuration = Integer.parseInt(days.trim());
            }
            channel.userId = userId;
            channel.playlistId = playlistId;
            channels.add(channel);
        }
    }

    private static String streamId(String url) {
        Matcher m = STREAM_ID.matcher(url);
        return m.find() ? m.group(1) : String.valueOf(url.hashCode() & 0x7fffffff);
    }

    /** The stream id of Xtream-style URLs, else a stable number made from the URL. */
    private static int id(String url) {
        Matcher m = STREAM_ID.matcher(url);
        // Only up to nine digits are parsed, which always fit an int (at most 999,999,999); longer
        // ids fall back to the non-negative URL hash.
        if (m.find() && m.group(1).length() < 10) {
            return Integer.parseInt(m.group(1));
        }
        return url.hashCode() & 0x7fffffff;
    }

    private static String extension(String url) {
        // The query is cut first, and a dot counts only inside the last path segment:
        // "/movie/1.mkv?t=1" gives "mkv", while "/a.b/123" gives "".
        String path = url.replaceAll("\\?.*$", "");
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
    }
}
