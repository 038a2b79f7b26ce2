// Stand-in for Firebase Storage's StorageReference: one object path below the storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(new File(uri.getPath()), file);
    }

    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(file, destination);
    }

    public Task<Uri> getDownloadUrl() {
        if (!file.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist: " + file));
        }
        // Gives a file Uri, where Firebase Storage gives an https download URL.
        return Tasks.forResult(Uri.fromFile(file));
    }
}
