package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The live player's channel history: the channels watched long enough, newest first, one entry
 * per channel, kept in the "channel_history" preferences so it outlives the player.
 */
public final class DatabaseHolder {
    private static final int MAX_CHANNELS = 30;
    private static final String KEY = "channels";
    private static DatabaseHolder instance;

    private final SharedPreferences prefs;
    private final ArrayList<ChaineTVEntity> channels = new ArrayList<>();

    private DatabaseHolder(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("channel_history", Context.MODE_PRIVATE);
        String json = prefs.getString(KEY, null);
        if (json != null) {
            List<ChaineTVEntity> saved = new Gson().fromJson(json, new TypeToken<List<ChaineTVEntity>>() {
            }.getType());
            if (saved != null) {
                channels.addAll(saved);
            }
        }
    }

    public static synchronized DatabaseHolder getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHolder(context);
        }
        return instance;
    }

    /** Puts the channel first (moving it if it was already there) and saves the list. */
    public synchronized void addToHistory(ChaineTVEntity channel) {
        removeChannel(channel);
        channels.add(0, channel);
        while (channels.size() > MAX_CHANNELS) {
            channels.remove(channels.size() - 1);
        }
        persist();
    }

    /** A copy of the history, newest first. */
    public synchronized ArrayList<ChaineTVEntity> getHistory() {
        return new ArrayList<>(channels);
    }

    /** Drops the channel (same id); true when it was in the history. Call persist() to save. */
    public synchronized boolean removeChannel(ChaineTVEntity channel) {
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).id == channel.id) {
                channels.remove(i);
                return true;
            }
        }
        return false;
    }

    public synchronized void persist() {
        prefs.edit().putString(KEY, new Gson().toJson(channels)).apply();
    }
}
