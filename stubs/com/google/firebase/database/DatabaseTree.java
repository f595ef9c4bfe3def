// Stand-in for the Firebase Realtime Database server and its local cache (firebase-database is not served):
// one tree of maps per database, held in this process, with the value listeners attached to its paths.
// Writes apply at once; each listener is told on the main thread when the value at its path differs
// from the one it was last given (and once, with the current value, when it is attached).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class DatabaseTree {
    private static Handler mainHandler;

    private final TreeMap<String, Object> root = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final String path;
        final ValueEventListener listener;
        final boolean single;
        boolean delivered;
        Object last;

        Registration(String path, ValueEventListener listener, boolean single) {
            this.path = path;
            this.listener = listener;
            this.single = single;
        }
    }

    static String[] segments(String path) {
        if (path.isEmpty()) return new String[0];
        return path.split("/");
    }

    static String join(String parent, String child) {
        StringBuilder out = new StringBuilder(parent);
        for (String part : child.split("/")) {
            if (part.isEmpty()) continue;
            if (part.matches(".*[.#$\\[\\]].*")) {
                throw new DatabaseException("Invalid Firebase Database path: " + child
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            if (out.length() > 0) out.append('/');
            out.append(part);
        }
        return out.toString();
    }

    /** The value at path as the app reads it: HashMap, ArrayList, String, Boolean, Long or Double; null when absent. */
    synchronized Object read(String path) {
        Object node = root;
        for (String part : segments(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(part);
        }
        return export(node);
    }

    synchronized void write(String path, Object value) {
        put(path, normalize(value));
        dispatch();
    }

    synchronized void update(String path, Map<String, Object> children) {
        // All children are written before listeners hear of the update, once.
        for (Map.Entry<String, Object> entry : children.entrySet()) put(join(path, entry.getKey()), normalize(entry.getValue()));
        dispatch();
    }

    private void put(String path, Object stored) {
        String[] parts = segments(path);
        if (parts.length == 0) {
            root.clear();
            if (stored instanceof Map) root.putAll(castTree(stored));
        } else {
            TreeMap<String, Object> node = root;
            List<TreeMap<String, Object>> trail = new ArrayList<>();
            for (int i = 0; i < parts.length - 1; i++) {
                trail.add(node);
                Object next = node.get(parts[i]);
                if (!(next instanceof TreeMap)) {
                    if (stored == null) return;
                    next = new TreeMap<String, Object>();
                    node.put(parts[i], next);
                }
                node = castTree(next);
            }
            String last = parts[parts.length - 1];
            if (stored == null) {
                node.remove(last);
                // Empty parents disappear, as in the real database.
                for (int i = parts.length - 2; i >= 0 && node.isEmpty(); i--) {
                    trail.get(i).remove(parts[i]);
                    node = trail.get(i);
                }
            } else {
                node.put(last, stored);
            }
        }
    }

    synchronized void addListener(String path, ValueEventListener listener, boolean single) {
        registrations.add(new Registration(path, listener, single));
        dispatch();
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.path.equals(path) && r.listener == listener) it.remove();
        }
    }

    private synchronized boolean isRegistered(Registration registration) {
        return registrations.contains(registration);
    }

    private void dispatch() {
        for (Registration r : new ArrayList<>(registrations)) {
            Object value = read(r.path);
            if (r.delivered && Objects.equals(value, r.last)) continue;
            r.delivered = true;
            r.last = value;
            if (r.single) registrations.remove(r);
            String[] parts = segments(r.path);
            DataSnapshot snapshot = new DataSnapshot(parts.length == 0 ? null : parts[parts.length - 1], value);
            main().post(() -> {
                // Nothing here ever calls onCancelled; the real library calls it when the server
                // refuses the listen, for example for lack of permission.
                if (r.single || isRegistered(r)) r.listener.onDataChange(snapshot);
            });
        }
    }

    private static synchronized Handler main() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> castTree(Object node) {
        return (TreeMap<String, Object>) node;
    }

    /** Stored form: TreeMap for children, Long or Double for numbers; empty maps and nulls are absent. */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        TreeMap<String, Object> children = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) children.put(String.valueOf(entry.getKey()), child);
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                Object child = normalize(item);
                if (child != null) children.put(String.valueOf(i), child);
                i++;
            }
        } else {
            // Any other object throws here, while the real library serializes a plain class
            // through its public fields and getters.
            throw new DatabaseException("Serializing values of type " + value.getClass().getName() + " is not supported");
        }
        return children.isEmpty() ? null : children;
    }

    /** Read form: children with keys 0..n-1 come back as an ArrayList, other children as a HashMap. */
    static Object export(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> children = (Map<?, ?>) node;
        boolean sequential = true;
        // Only keys that are exactly 0..n-1 give a list here; the real library also returns a
        // list, with null gaps, when the integer keys fill more than half the indices.
        for (int i = 0; i < children.size() && sequential; i++) sequential = children.containsKey(String.valueOf(i));
        if (sequential) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < children.size(); i++) list.add(export(children.get(String.valueOf(i))));
            return list;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : children.entrySet()) map.put((String) entry.getKey(), export(entry.getValue()));
        return map;
    }
}
