// Stand-in for Firebase Cloud Firestore (not served by any registry): a small in-memory document
// store for one process. Documents live under their full path ("collection/id/sub/id2").
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    final Map<String, Map<String, Object>> documents = new ConcurrentHashMap<>();
    private final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        // No path check here, while Firestore rejects a collection path with an even number of
        // segments.
        return new CollectionReference(this, path);
    }

    DocumentSnapshot snapshot(String path) {
        Map<String, Object> data = documents.get(path);
        return new DocumentSnapshot(path, data == null ? null : new HashMap<>(data));
    }

    void write(String path, Map<String, Object> data) {
        if (data == null) {
            documents.remove(path);
        } else {
            // Keeps the caller's own map, so later changes to it alter the stored document;
            // Firestore keeps its own copy.
            documents.put(path, data);
        }
        List<EventListener<DocumentSnapshot>> current;
        synchronized (listeners) {
            current = new ArrayList<>(listeners.getOrDefault(path, new ArrayList<>()));
        }
        for (EventListener<DocumentSnapshot> listener : current) {
            dispatch(path, listener);
        }
    }

    ListenerRegistration listen(String path, EventListener<DocumentSnapshot> listener) {
        synchronized (listeners) {
            listeners.computeIfAbsent(path, p -> new ArrayList<>()).add(listener);
        }
        dispatch(path, listener);
        return () -> {
            synchronized (listeners) {
                listeners.get(path).remove(listener);
            }
        };
    }

    private void dispatch(String path, EventListener<DocumentSnapshot> listener) {
        mainHandler.post(() -> {
            boolean active;
            synchronized (listeners) {
                active = listeners.get(path).contains(listener);
            }
            if (active) {
                // The error argument is always null, while Firestore can pass a
                // FirebaseFirestoreException instead.
                listener.onEvent(snapshot(path), null);
            }
        });
    }
}
