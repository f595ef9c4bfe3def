/*
 * Runs a prepared Room query against the database held by a PlaylistDaoImpl and turns the rows
 * into PlaylistEntity objects. Kind 0 reads only the first row and yields one entity or null,
 * while any other kind yields an ArrayList with one entity per row. Both paths resolve column
 * indexes by name once and copy each column, mapping SQL NULL to Java null. They turn the isActive
 * integer into a boolean and pass date columns as epoch longs to IptvUtils.toDate. The cursor is
 * closed before call returns, and finalize releases the query.
 */
package app.dao;

import android.database.Cursor;

import com.albevo.wave_iptv.AppDatabase_Impl;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import androidx.room.util.DBUtil;
import androidx.room.util.CursorUtil;
import androidx.room.RoomSQLiteQuery;
import app.iptv.util.IptvUtils;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class PlaylistQueryCallable implements Callable {
    /**
     * 0 selects the single-row path in call; every other value selects the list path.
     */
    public final int kind;
    /**
     * Its database field is cast to AppDatabase_Impl for DBUtil.query.
     */
    public final PlaylistDaoImpl database;
    /**
     * Query with its arguments already bound; call only reads it, and finalize releases it.
     */
    public final RoomSQLiteQuery statement;

    public PlaylistQueryCallable(PlaylistDaoImpl playlistDaoImpl, RoomSQLiteQuery roomSql, int kind) {
        this.kind = kind;
        database = playlistDaoImpl;
        statement = roomSql;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0: {
                // false tells DBUtil not to copy the cursor into memory, and null supplies no
                // cancellation signal.
                Cursor cursor =
                        DBUtil.query(
                                (AppDatabase_Impl) database.database,
                                statement,
                                false, null);
                try {
                    // Indexes are looked up once by column name so the row code works only with
                    // numbers; CursorUtil.getColumnIndex gives -1 for a column the result lacks.
                    int playlistIdColumn = CursorUtil.getColumnIndex(cursor, "playlistId");
                    int userOwnerIdColumn = CursorUtil.getColumnIndex(cursor, "userOwnerId");
                    int nameColumn = CursorUtil.getColumnIndex(cursor, "name");
                    int typeColumn = CursorUtil.getColumnIndex(cursor, "type");
                    int serverUrlColumn = CursorUtil.getColumnIndex(cursor, "serverUrl");
                    int usernameColumn = CursorUtil.getColumnIndex(cursor, "username");
                    int passwordColumn = CursorUtil.getColumnIndex(cursor, "password");
                    int isActiveColumn = CursorUtil.getColumnIndex(cursor, "isActive");
                    int addedDateColumn = CursorUtil.getColumnIndex(cursor, "addedDate");
                    int lastUpdateDateColumn = CursorUtil.getColumnIndex(cursor, "lastUpdateDate");
                    int epgUrlColumn = CursorUtil.getColumnIndex(cursor, "epgUrl");
                    PlaylistEntity result =
                            null;
                    // An empty result leaves result null, so the caller gets null rather than an
                    // entity; rows after the first are never read.
                    if (cursor.moveToFirst()) {
                        PlaylistEntity entity = new PlaylistEntity();
                        entity.playlistId = cursor.getLong(playlistIdColumn);
                        entity.userOwnerId = cursor.getLong(userOwnerIdColumn);
                        // Each text column is checked with isNull first so that a SQL NULL becomes
                        // a Java null field.
                        if (cursor.isNull(nameColumn)) {
                            entity.name = null;
                        } else {
                            entity.name = cursor.getString(nameColumn);
                        }
                        if (cursor.isNull(typeColumn)) {
                            entity.type = null;
                        } else {
                            entity.type = cursor.getString(typeColumn);
                        }
                        if (cursor.isNull(serverUrlColumn)) {
                            entity.serverUrl = null;
                        } else {
                            entity.serverUrl = cursor.getString(serverUrlColumn);
                        }
                        if (cursor.isNull(usernameColumn)) {
                            entity.username = null;
                        } else {
                            entity.username = cursor.getString(usernameColumn);
                        }
                        if (cursor.isNull(passwordColumn)) {
                            entity.password = null;
                        } else {
                            entity.password = cursor.getString(passwordColumn);
                        }
                        // The flag is stored as an integer; any nonzero value, not just 1, reads
                        // as true.
                        entity.isActive = cursor.getInt(isActiveColumn) != 0;
                        // A NULL column passes null instead of the 0 that getLong would return, so
                        // a missing date does not reach toDate as epoch zero.
                        entity.addedDate =
                                IptvUtils.toDate(
                                        cursor.isNull(addedDateColumn) ? null : Long.valueOf(cursor.getLong(addedDateColumn)));
                        entity.lastUpdateDate =
                                IptvUtils.toDate(
                                        cursor.isNull(lastUpdateDateColumn) ? null : Long.valueOf(cursor.getLong(lastUpdateDateColumn)));
                        if (cursor.isNull(epgUrlColumn)) {
                            entity.epgUrl = null;
                        } else {
                            entity.epgUrl = cursor.getString(epgUrlColumn);
                        }
                        result = entity;
                    }
                    return result;
                } finally {
                    // Runs both on return and on any exception from the reads, so the cursor is
                    // not left open.
                    cursor.close();
                }
            }

            default: {
                // The three-argument overload, again without copying and with no cancellation
                // signal.
                Cursor cursor =
                        DBUtil.query(
                                (AppDatabase_Impl) database.database,
                                statement ,
                                false
                        );
                try {
                    int playlistIdColumn = CursorUtil.getColumnIndex(cursor, "playlistId");
                    int userOwnerIdColumn = CursorUtil.getColumnIndex(cursor, "userOwnerId");
                    int nameColumn = CursorUtil.getColumnIndex(cursor, "name");
                    int typeColumn = CursorUtil.getColumnIndex(cursor, "type");
                    int serverUrlColumn = CursorUtil.getColumnIndex(cursor, "serverUrl");
                    int usernameColumn = CursorUtil.getColumnIndex(cursor, "username");
                    int passwordColumn = CursorUtil.getColumnIndex(cursor, "password");
                    int isActiveColumn = CursorUtil.getColumnIndex(cursor, "isActive");
                    int addedDateColumn = CursorUtil.getColumnIndex(cursor, "addedDate");
                    int lastUpdateDateColumn = CursorUtil.getColumnIndex(cursor, "lastUpdateDate");
                    int epgUrlColumn = CursorUtil.getColumnIndex(cursor, "epgUrl");
                    // Capacity comes from getCount. moveToNext starts before the first row, so
                    // every row is visited once, and an empty result gives an empty list rather
                    // than null.
                    ArrayList list = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        PlaylistEntity entity = new PlaylistEntity();
                        entity.playlistId = cursor.getLong(playlistIdColumn);
                        entity.userOwnerId = cursor.getLong(userOwnerIdColumn);
                        if (cursor.isNull(nameColumn)) {
                            entity.name = null;
                        } else {
                            entity.name = cursor.getString(nameColumn);
                        }
                        if (cursor.isNull(typeColumn)) {
                            entity.type = null;
                        } else {
                            entity.type = cursor.getString(typeColumn);
                        }
                        if (cursor.isNull(serverUrlColumn)) {
                            entity.serverUrl = null;
                        } else {
                            entity.serverUrl = cursor.getString(serverUrlColumn);
                        }
                        if (cursor.isNull(usernameColumn)) {
                            entity.username = null;
                        } else {
                            entity.username = cursor.getString(usernameColumn);
                        }
                        if (cursor.isNull(passwordColumn)) {
                            entity.password = null;
                        } else {
                            entity.password = cursor.getString(passwordColumn);
                        }
                        entity.isActive = cursor.getInt(isActiveColumn) != 0;
                        entity.addedDate =
                                IptvUtils.toDate(
                                        cursor.isNull(addedDateColumn) ? null : Long.valueOf(cursor.getLong(addedDateColumn)));
                        entity.lastUpdateDate =
                                IptvUtils.toDate(
                                        cursor.isNull(lastUpdateDateColumn) ? null : Long.valueOf(cursor.getLong(lastUpdateDateColumn)));
                        if (cursor.isNull(epgUrlColumn)) {
                            entity.epgUrl = null;
                        } else {
                            entity.epgUrl = cursor.getString(epgUrlColumn);
                        }
                        // Entities are appended in cursor order, so the list keeps the query's
                        // ORDER BY, if it has one.
                        list.add(entity);
                    }
                    return list;
                } finally {
                    cursor.close();
                }
            }

        }
    }

    /**
     * Releases the RoomSQLiteQuery back to Room's shared query pool. Both kinds do the same here,
     * and because this runs at finalization, the garbage collector decides when.
     */
    @Override
    public final void finalize() {
        switch (kind) {
            case 0:
                statement.release();
                return;
            default:
                statement.release();
                return;
        }
    }
}
