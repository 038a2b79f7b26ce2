// Stand-in for Firebase Storage (not served by any registry): objects are files below one local
// folder, given by the system property "firebase.storage.dir" (a temporary folder by default).
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            String dir = System.getProperty("firebase.storage.dir");
            try {
                instance = new FirebaseStorage(dir != null ? new File(dir)
                        : Files.createTempDirectory("storage").toFile());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(root);
    }
}
