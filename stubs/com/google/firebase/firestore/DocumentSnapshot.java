// Stand-in for Firebase Firestore's DocumentSnapshot: one document's id and data at read time.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Object get(String field) {
        return data == null ? null : data.get(field);
    }

    public Map<String, Object> getData() {
        return data;
    }

    /** Without a mapping layer, the data comes back as a Map (the callers ask for Object). */
    public <T> T toObject(Class<T> type) {
        // Casts the raw Map, unlike Firestore's bean mapping; other types throw
        // ClassCastException.
        return data == null ? null : type.cast(data);
    }
}
