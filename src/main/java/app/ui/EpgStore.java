package app.ui;

import android.content.Context;

import app.update.TypedLruCache;

import org.json.JSONObject;

/**
 * In-memory cache of the provider's get_series_info answers, by series id (about 4 MB of JSON),
 * so reopening a series' details reads its seasons without a request. The episodes themselves are
 * kept in the database by the details screen.
 */
public final class EpgStore {
    private static EpgStore instance;

    public final Object first = new TypedLruCache(4 * 1024, 1);

    public static synchronized EpgStore getInstance(Context context) {
        if (instance == null) instance = new EpgStore();
        return instance;
    }

    public void putSeriesInfo(int seriesId, JSONObject info) {
        if (info != null) ((TypedLruCache) first).put(seriesId, info);
    }
}
