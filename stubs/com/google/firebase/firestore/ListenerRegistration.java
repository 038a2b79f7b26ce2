// Stand-in for Firebase Firestore's ListenerRegistration: removes a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
