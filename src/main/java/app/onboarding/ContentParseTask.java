/*
 * Wraps one parse step as a Runnable, so it can be handed to another thread. run picks the
 * LoadM3UTask method by kind and passes it the array and the group map.
 */
package app.onboarding;

import org.json.JSONArray;

import java.util.HashMap;

/** Parses one downloaded Xtream list into the database: films (kind 0), series (1) or live channels (2). */
public final class ContentParseTask implements Runnable {
    private final LoadM3UTask task;
    private final JSONArray items;
    private final HashMap groupMap;
    private final int total;
    private final int kind;

    public ContentParseTask(LoadM3UTask task, JSONArray items, HashMap groupMap, int total, int kind) {
        this.task = task;
        this.items = items;
        this.groupMap = groupMap;
        this.total = total;
        this.kind = kind;
    }

    /**
     * This is the series form: the array comes last and kind is fixed at 1.
     */
    public ContentParseTask(LoadM3UTask task, HashMap groupMap, int total, JSONArray series) {
        this(task, series, groupMap, total, 1);
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                task.processFilmsJson(items, groupMap);
                break;
            case 1:
                task.processSeriesJson(items, groupMap);
                break;
            // Any kind other than 0 or 1 falls through to the live parse, not only 2.
            default:
                task.processLiveJson(items, groupMap);
                break;
        }
    }
}
