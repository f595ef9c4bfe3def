// Stand-in for Firebase Realtime Database's DataSnapshot (firebase-database is not served): an immutable copy
// of the value at a path (HashMap for children, ArrayList for 0..n-1 children, String, Boolean, Long, Double).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }

    /** Reads the value as the given type; numbers convert between their boxed types, anything else must match. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        // Only the boxed number types convert here; any other target, including a plain class,
        // reaches the throw below, while the real library maps a map value onto such a class's
        // fields.
        if (value == null || valueType.isInstance(value)) return (T) value;
        if (value instanceof Number) {
            Number n = (Number) value;
            if (valueType == Integer.class) return (T) Integer.valueOf(n.intValue());
            if (valueType == Long.class) return (T) Long.valueOf(n.longValue());
            if (valueType == Double.class) return (T) Double.valueOf(n.doubleValue());
            if (valueType == Float.class) return (T) Float.valueOf(n.floatValue());
        }
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + valueType.getName());
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String childKey = key;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            childKey = part;
            if (node instanceof Map) {
                node = ((Map<?, ?>) node).get(part);
            } else if (node instanceof List && part.matches("\\d+") && Integer.parseInt(part) < ((List<?>) node).size()) {
                node = ((List<?>) node).get(Integer.parseInt(part));
            } else {
                node = null;
            }
        }
        return new DataSnapshot(childKey, node);
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            // The TreeMap orders keys as plain strings, so "10" comes before "2"; the real library
            // sorts integer keys numerically, ahead of the others.
            for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) children.add(new DataSnapshot(String.valueOf(i), list.get(i)));
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
