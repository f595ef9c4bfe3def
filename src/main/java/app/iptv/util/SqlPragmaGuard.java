/*
 * Only the static open changes the connection: it saves the current synchronous, temp_store and
 * cache_size values, then applies faster ones, and close writes the saved numbers back. Obtain the
 * guard through open and close it, for example with try-with-resources, once the work it speeds up
 * is done.
 */
package app.iptv.util;

import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Passe temporairement SQLite en mode rapide (synchronous OFF, temp_store MEMORY, grand cache)
 * et restaure les valeurs d'origine à la fermeture.
 */
public final class SqlPragmaGuard implements AutoCloseable {
    public final int cacheSize;
    public final SupportSQLiteDatabase connection;
    public final int synchronousMode;
    public final int tempStoreMode;

    public SqlPragmaGuard(SupportSQLiteDatabase connection, int synchronousMode, int tempStoreMode,
                          int cacheSize) {
        this.connection = connection;
        this.synchronousMode = synchronousMode;
        this.tempStoreMode = tempStoreMode;
        this.cacheSize = cacheSize;
    }

    public static SqlPragmaGuard open(SupportSQLiteDatabase connection) {
        // These reads must come before the writes below; otherwise close would restore the fast
        // values.
        int synchronousMode = IptvUtils.queryIntPragma(connection, "PRAGMA synchronous", 2);
        int tempStoreMode = IptvUtils.queryIntPragma(connection, "PRAGMA temp_store", 0);
        int cacheSize = IptvUtils.queryIntPragma(connection, "PRAGMA cache_size", -2000);
        IptvUtils.execSafely(connection, "PRAGMA synchronous = OFF");
        IptvUtils.execSafely(connection, "PRAGMA temp_store = MEMORY");
        // SQLite reads a negative cache_size as a size in KiB, so this asks for about 120000 KiB
        // of page cache.
        IptvUtils.execSafely(connection, "PRAGMA cache_size = -120000");
        return new SqlPragmaGuard(connection, synchronousMode, tempStoreMode, cacheSize);
    }

    @Override
    public final void close() {
        IptvUtils.execSafely(this.connection, "PRAGMA synchronous = " + this.synchronousMode);
        IptvUtils.execSafely(this.connection, "PRAGMA temp_store = " + this.tempStoreMode);
        IptvUtils.execSafely(this.connection, "PRAGMA cache_size = " + this.cacheSize);
    }
}
