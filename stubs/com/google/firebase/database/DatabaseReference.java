// Stand-in for Firebase Realtime Database's DatabaseReference (firebase-database is not served): a path in
// the in-process DatabaseTree. Writes complete at once; listeners are called on the main thread.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DatabaseReference {
    private final DatabaseTree tree;
    private final String path;

    DatabaseReference(DatabaseTree tree, String path) {
        this.tree = tree;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(tree, DatabaseTree.join(path, pathString));
    }

    /** A new child under a unique key made on the client: the time in ms, then random letters. */
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder(Long.toString(System.currentTimeMillis(), 36));
        java.security.SecureRandom random = new java.security.SecureRandom();
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        for (int i = 0; i < 12; i++) key.append(letters.charAt(random.nextInt(letters.length())));
        return child("-" + key);
    }

    /** The last part of the path; null for the root. */
    public String getKey() {
        int slash = path.lastIndexOf('/');
        return path.isEmpty() ? null : path.substring(slash + 1);
    }

    public Task<Void> setValue(Object value) {
        tree.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        tree.update(path, update);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        tree.write(path, null);
        return Tasks.forResult(null);
    }

    public Task<DataSnapshot> get() {
        return Tasks.forResult(new DataSnapshot(getKey(), tree.read(path)));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        tree.addListener(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        tree.addListener(path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        tree.removeListener(path, listener);
    }

    @Override
    public String toString() {
        return "/" + path;
    }
}
