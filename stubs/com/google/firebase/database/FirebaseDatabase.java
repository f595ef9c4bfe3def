// Stand-in for Firebase Realtime Database's FirebaseDatabase (firebase-database is not served): one in-process
// DatabaseTree per database URL, shared by the whole process. Nothing goes over the network.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    private final DatabaseTree tree = new DatabaseTree();
    private boolean used;

    private FirebaseDatabase() {
    }

    /** The app's default database. */
    public static FirebaseDatabase getInstance() {
        return getInstance("");
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        String key = url == null ? "" : url.replaceAll("/+$", "");
        FirebaseDatabase database = INSTANCES.get(key);
        if (database == null) {
            database = new FirebaseDatabase();
            INSTANCES.put(key, database);
        }
        return database;
    }

    public synchronized DatabaseReference getReference() {
        used = true;
        return new DatabaseReference(tree, "");
    }

    /** The store lives in memory only; as in the real library, the call is refused once the instance is in use. */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        if (used) {
            throw new DatabaseException("Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance.");
        }
    }

    /** The in-process store is always reachable. */
    public void goOnline() {
    }
}
