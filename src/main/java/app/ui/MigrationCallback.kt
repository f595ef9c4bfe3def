package app.ui

import android.util.Log
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.albevo.wave_iptv.AppDatabase

/**
 * Callback AppDatabase.getInstance adds to each build: a fresh database also gets the epg_staging
 * table of the EPG import (created by the 20 -> 21 migration on upgraded ones), and every open
 * checks Room's table-modification log. buildPath tells which build added it: 0 first build,
 * 1 reopen after isOpen() was false, 2 rebuild after an error.
 */
class MigrationCallback(private val buildPath: Int) : RoomDatabase.Callback() {
    override fun onCreate(db: SupportSQLiteDatabase) {
        Log.d("AppDatabase", "Base créée (build $buildPath)")
        AppDatabase.createEpgStaging(db)
    }

    override fun onOpen(db: SupportSQLiteDatabase) {
        AppDatabase.repairRoomTableModificationLog(db)
    }
}
