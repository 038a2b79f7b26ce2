// Stand-in for Firebase Firestore's MetadataChanges (the in-memory store has no pending writes).
package com.google.firebase.firestore;

public enum MetadataChanges { EXCLUDE, INCLUDE }
