// Stand-in for Firebase Firestore's DocumentReference: reads and writes one document of the
// in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        // Already complete, unlike real Firestore tasks.
        return Tasks.forResult(db.snapshot(path));
    }

    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        // Only Maps; real Firestore also accepts plain objects.
        db.write(path, new HashMap<>((Map<String, Object>) data));
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> fields) {
        Map<String, Object> current = db.documents.get(path);
        if (current == null) {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path));
        }
        Map<String, Object> merged = new HashMap<>(current);
        merged.putAll(fields);
        db.write(path, merged);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        db.write(path, null);
        return Tasks.forResult(null);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, path + "/" + collectionPath);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.listen(path, listener);
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges changes, EventListener<DocumentSnapshot> listener) {
        // The metadata option is ignored here.
        return db.listen(path, listener);
    }
}
