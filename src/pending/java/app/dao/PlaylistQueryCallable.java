package app.dao;

import android.database.Cursor;

import com.albevo.wave_iptv.AppDatabase_Impl;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import app.base.DbUtil;
import app.cursor.CursorUtil;
import app.database.RoomSql;
import app.iptv.util.IptvUtils;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Runs the given query and maps its rows to PlaylistEntity. Kind 0 returns the first row or null;
 * any other kind returns a list of all rows.
 */
public final class PlaylistQueryCallable implements Callable {
    public final int kind;
    public final PlaylistDaoImpl database;
    public final RoomSql statement;

    public PlaylistQueryCallable(PlaylistDaoImpl playlistDaoImpl, RoomSql roomSql, int kind) {
        this.kind = kind;
        database = playlistDaoImpl;
        statement = roomSql;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0: {
                Cursor cursor =
                        DbUtil.query(
                                (AppDatabase_Impl) database.database,
                                statement,
                                false);
                // The cursor is closed in finally, even if mapping a row throws.
                try {
                    // Column indexes are looked up once by name, before any row is read.
                    int playlistIdColumn = CursorUtil.columnIndex("playlistId", cursor);
                    int userOwnerIdColumn = CursorUtil.columnIndex("userOwnerId", cursor);
                    int nameColumn = CursorUtil.columnIndex("name", cursor);
                    int typeColumn = CursorUtil.columnIndex("type", cursor);
                    int serverUrlColumn = CursorUtil.columnIndex("serverUrl", cursor);
                    int usernameColumn = CursorUtil.columnIndex("username", cursor);
                    int passwordColumn = CursorUtil.columnIndex("password", cursor);
                    int isActiveColumn = CursorUtil.columnIndex("isActive", cursor);
                    int addedDateColumn = CursorUtil.columnIndex("addedDate", cursor);
                    int lastUpdateDateColumn = CursorUtil.columnIndex("lastUpdateDate", cursor);
                    int epgUrlColumn = CursorUtil.columnIndex("epgUrl", cursor);
                    PlaylistEntity result =
                            null;
                    // Only the first row is read. Extra rows are ignored, and no rows returns
                    // null.
                    if (cursor.moveToFirst()) {
                        PlaylistEntity entity = new PlaylistEntity();
                        entity.playlistId = cursor.getLong(playlistIdColumn);
                        entity.userOwnerId = cursor.getLong(userOwnerIdColumn);
                        // SQL NULL text stays null rather than being read through getString.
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
                        // isActive is stored as an integer; any nonzero value means true.
                        entity.isActive = cursor.getInt(isActiveColumn) != 0;
                        // Dates are stored as longs. A NULL column passes null to
                        // IptvUtils.toDate.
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
                    cursor.close();
                }
            }

            default: {
                Cursor cursor =
                        DbUtil.query(
                                (AppDatabase_Impl) database.database,
                                statement ,
                                false
                        );
                try {
                    // The column lookup and row mapping repeat those of kind 0, so keep both in
                    // step when columns change.
                    int playlistIdColumn = CursorUtil.columnIndex("playlistId", cursor);
                    int userOwnerIdColumn = CursorUtil.columnIndex("userOwnerId", cursor);
                    int nameColumn = CursorUtil.columnIndex("name", cursor);
                    int typeColumn = CursorUtil.columnIndex("type", cursor);
                    int serverUrlColumn = CursorUtil.columnIndex("serverUrl", cursor);
                    int usernameColumn = CursorUtil.columnIndex("username", cursor);
                    int passwordColumn = CursorUtil.columnIndex("password", cursor);
                    int isActiveColumn = CursorUtil.columnIndex("isActive", cursor);
                    int addedDateColumn = CursorUtil.columnIndex("addedDate", cursor);
                    int lastUpdateDateColumn = CursorUtil.columnIndex("lastUpdateDate", cursor);
                    int epgUrlColumn = CursorUtil.columnIndex("epgUrl", cursor);
                    // Presized to the row count. Zero rows returns an empty list, never null.
                    ArrayList list = new ArrayList(cursor.getCount());
                    // The cursor starts before the first row, so moveToNext visits every row.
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
     * Releases the statement when this callable is garbage collected; both kinds do the same.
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
