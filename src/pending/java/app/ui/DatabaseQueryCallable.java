/*
 * Runs one Room query, chosen by kind, against an AppDatabase_Impl through DbUtil.query and turns
 * the first result row into a value. Kind 0 takes the database from a DatabaseHolder and reads a
 * single integer. Any other kind takes it from the a_3 field of a c0_2 source and maps the row to
 * a UserEntity. Both paths close the cursor in a finally block, and finalize releases the RoomSql
 * query.
 */
package app.ui;

import android.database.Cursor;

import com.albevo.wave_iptv.AppDatabase_Impl;
import com.albevo.wave_iptv.entity.UserEntity;

import java.util.concurrent.Callable;

import data.DbUtil;
import app.iptv.util.IptvUtils;
import sql.RoomSql;

public final class DatabaseQueryCallable implements Callable {
    public final int kind;
    public final Object source;
    public final RoomSql query;

    public DatabaseQueryCallable(Object source, RoomSql query, int kind) {
        this.kind = kind;
        this.source = source;
        this.query = query;
    }

    public final Object call() {
        switch (this.kind) {
            case 0:
                Cursor countCursor = DbUtil.query((AppDatabase_Impl) ((DatabaseHolder) this.source).first, this.query, false);
                try {
                    // Returns null when there is no row or the first column is SQL NULL, otherwise
                    // its int value, e.g. a count of 5 gives Integer 5.
                    if (countCursor.moveToFirst() && !countCursor.isNull(0)) {
                        return Integer.valueOf(countCursor.getInt(0));
                    }
                    return null;
                } finally {
                    countCursor.close();
                }
            default:
                androidx.leanback.widget.c0_2 roomDaoImpl = (androidx.leanback.widget.c0_2) this.source;
                Cursor userCursor = DbUtil.query((AppDatabase_Impl) roomDaoImpl.a_3, this.query, false);
                try {
                    int userIdIndex = q9.c0_2.m("userId", userCursor);
                    int nameIndex = q9.c0_2.m("name", userCursor);
                    int avatarIndex = q9.c0_2.m("avatar", userCursor);
                    int createdAtIndex = q9.c0_2.m("created_at", userCursor);
                    int lastActiveAtIndex = q9.c0_2.m("last_active_at", userCursor);
                    UserEntity result = null;
                    // Only the first row is read; no row yields null and any further rows are
                    // ignored.
                    if (userCursor.moveToFirst()) {
                        UserEntity entity = new UserEntity();
                        entity.userId = userCursor.getLong(userIdIndex);
                        // name and avatar stay null for SQL NULL instead of being read as strings.
                        if (userCursor.isNull(nameIndex)) {
                            entity.name = null;
                        } else {
                            entity.name = userCursor.getString(nameIndex);
                        }
                        if (userCursor.isNull(avatarIndex)) {
                            entity.avatar = null;
                        } else {
                            entity.avatar = userCursor.getString(avatarIndex);
                        }
                        Long lastActive = null;
                        // Each timestamp reaches IptvUtils.toDate as a boxed Long, or as null when
                        // its column is NULL.
                        entity.createdAt = IptvUtils.toDate(userCursor.isNull(createdAtIndex) ? null : Long.valueOf(userCursor.getLong(createdAtIndex)));
                        if (!userCursor.isNull(lastActiveAtIndex)) {
                            lastActive = Long.valueOf(userCursor.getLong(lastActiveAtIndex));
                        }
                        entity.lastActiveAt = IptvUtils.toDate(lastActive);
                        result = entity;
                    }
                    return result;
                } finally {
                    userCursor.close();
                }
        }
    }

    /**
     * Releases the query when the callable is garbage collected, for every kind; the timing
     * depends on the collector, not on call().
     */
    public final void finalize() {
        switch (this.kind) {
            case 0:
                this.query.release();
                return;
            default:
                this.query.release();
                return;
        }
    }
}
