package api;

import org.json.JSONObject;

/** Receives the series of get_series one by one, in the order the server lists them. */
public interface SeriesStreamListener {
    void onSeries(JSONObject series, int position);
}
