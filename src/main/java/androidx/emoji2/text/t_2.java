package androidx.emoji2.text;

import android.content.Context;

import androidx.leanback.widget.k2;

import com.albevo.wave_iptv.AppDatabase;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.concurrent.Executors;

import syncrepo.RefreshListener;
import syncservice.RepositoryHolder;
import syncsnapshot.SnapshotHolder;

/**
 * The app's playlist sync remote repository under the name its callers use (not part of emoji2):
 * b is the FirebaseFunctions client of pushPlaylists/pullPlaylists, c the sync service (merger
 * and snapshot), d the local mapping store, e the executor the database work runs on. The statics
 * read the loosely typed values of a callable reply.
 */
public final class t_2 {
    public final Object b;
    public final Object c;
    public final Object d;
    public final Object e;

    public t_2(Context context) {
        AppDatabase database = AppDatabase.getInstance(context.getApplicationContext());
        b = FirebaseFunctions.getInstance("europe-west1");
        c = new RepositoryHolder(new k2(database), new SnapshotHolder(new com.google.crypto.tink.internal.t_2(database)));
        d = new RefreshListener(database.getPlaylistSyncMappingDao());
        e = Executors.newSingleThreadExecutor();
    }

    /** A number, or a numeric string, as a Long; null when absent or not a number. */
    public static Long q0(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? null : Long.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** The value's text; null stays null. */
    public static String r0(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** True for Boolean.TRUE, "true" or a non-zero number; false otherwise. */
    public static boolean p0(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0;
        }
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }
}
