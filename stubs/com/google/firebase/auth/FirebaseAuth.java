// Stand-in for Firebase Auth (a sign-in service, not served by any registry): one local user,
// signed in for the whole process.
package com.google.firebase.auth;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    /**
     * Never null, unlike real Firebase Auth before sign-in.
     */
    private final FirebaseUser user = new FirebaseUser("local-" + UUID.randomUUID());

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return user;
    }
}
