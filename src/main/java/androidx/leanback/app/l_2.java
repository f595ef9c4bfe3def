package androidx.leanback.app;

import java.util.HashMap;
import java.util.Set;

/**
 * What a backup holds (IptvUtils.loadBackupSelection): whether the settings travel with it
 * ({@code a}) and, for each database table it copies, that table's columns ({@code b}).
 */
public final class l_2 {
    public final boolean a;
    public final HashMap<String, Set<String>> b;

    public l_2(boolean a, HashMap<String, Set<String>> b) {
        this.a = a;
        this.b = b;
    }
}
