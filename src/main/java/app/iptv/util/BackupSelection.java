package app.iptv.util;

import java.util.HashMap;
import java.util.Set;

/**
 * What a backup holds (IptvUtils.loadBackupSelection): whether the settings travel with it and, for
 * each database table it copies, that table's columns.
 */
public final class BackupSelection {
    public final boolean withSettings;
    public final HashMap<String, Set<String>> tableColumns;

    public BackupSelection(boolean withSettings, HashMap<String, Set<String>> tableColumns) {
        this.withSettings = withSettings;
        this.tableColumns = tableColumns;
    }
}
