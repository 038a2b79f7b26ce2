// Stand-in for Firebase Storage's StorageTask: copies one file on the main thread after the caller
// has added its listeners, reporting progress, then success or failure.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class StorageTask<T extends StorageTask.SnapshotBase> {
    public static class SnapshotBase {
        private final long transferred;
        private final long total;

        SnapshotBase(long transferred, long total) {
            this.transferred = transferred;
            this.total = total;
        }

        public long getBytesTransferred() {
            return transferred;
        }

        public long getTotalByteCount() {
            return total;
        }
    }

    private final TaskCompletionSource<T> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super T>> progressListeners = new ArrayList<>();

    StorageTask(File from, File to) {
        // The copy runs on the main thread, where Firebase Storage transfers in the background.
        new Handler(Looper.getMainLooper()).post(() -> copy(from, to));
    }

    abstract T snapshot(long transferred, long total);

    private void copy(File from, File to) {
        if (!from.isFile()) {
            // Fails with FileNotFoundException and plain IOException, where Firebase Storage fails
            // with a StorageException.
            source.setException(new FileNotFoundException("Object does not exist: " + from));
            return;
        }
        long total = from.length();
        long done = 0;
        to.getAbsoluteFile().getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                for (OnProgressListener<? super T> listener : progressListeners) {
                    listener.onProgress(snapshot(done, total));
                }
            }
        } catch (IOException e) {
            source.setException(e);
            return;
        }
        source.setResult(snapshot(done, total));
    }

    public StorageTask<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    public StorageTask<T> addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    public StorageTask<T> addOnProgressListener(OnProgressListener<? super T> listener) {
        progressListeners.add(listener);
        return this;
    }
}
