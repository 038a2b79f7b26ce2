// Stand-in for Firebase Storage's FileDownloadTask: copies a stored object into a local file.
package com.google.firebase.storage;

import java.io.File;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    public static class TaskSnapshot extends StorageTask.SnapshotBase {
        TaskSnapshot(long transferred, long total) {
            super(transferred, total);
        }
    }

    FileDownloadTask(File from, File to) {
        super(from, to);
    }

    @Override
    TaskSnapshot snapshot(long transferred, long total) {
        return new TaskSnapshot(transferred, total);
    }
}
