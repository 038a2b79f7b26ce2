/*
 * Loads up to 25 tagged video entries for one user from Firestore on a background thread and
 * reports them to a FeedLoader. call runs fetchVideos, which waits up to 200 seconds for a
 * signed-in Firebase user and then runs the query. Each document becomes a VideoInfo whose GIF and
 * MP4 storage paths are replaced with download URLs, blocking on each task. The outcome reaches
 * the loader as a Message with what 7 for results or 5 otherwise. The loader is held weakly and
 * must be set with setHandler before call, or the result is dropped.
 */
package com.calnotia.videorecorder.demo.query;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.calnotia.videorecorder.demo.Utils;
import com.calnotia.videorecorder.demo.VideoInfo;
import com.calnotia.videorecorder.demo.FeedLoader;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoQueryTask implements Callable {
    /**
     * fetchVideos fills this list, and it is sent as the message payload; entries added before a
     * failure stay in it.
     */
    private List<VideoInfo> results;
    /**
     * The reference is weak, so this task does not keep the loader alive, and a collected loader
     * receives nothing.
     */
    private WeakReference<FeedLoader> handler;
    private String userId;

    private FirebaseAuth auth;

    private FirebaseStorage storage;
    private StorageReference storageRef;


    public VideoQueryTask(Context context, String userId) {
        this.userId = userId;
        results = new ArrayList<>();

        auth = FirebaseAuth.getInstance();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();

    }

    public void setHandler (FeedLoader handler) {
        this.handler = new WeakReference<>(handler);
    }

    @Override
    public Object call() throws Exception {
        try {
            // Thread.interrupted also clears the flag. An interrupted worker stops here, and the
            // exception is caught below, so call returns null.
            if(Thread.interrupted())
                throw new InterruptedException();

            Message message = Utils.buildStringMessage(1, "Thread " + Thread.currentThread().getId() + " " + Thread.currentThread().getName() + " failure");

            Log.d("debug_user", "init");

            // fetchVideos returns true only with a non-empty list, so success always yields code 7
            // with the results. A timeout, a failure or an empty query gives code 5 with whatever
            // was collected.
            if(fetchVideos()) {
                {
                    Log.d("debug_user", "setting firebase query_2");
                    if (!results.isEmpty()) {
                            message = Utils.buildItemsMessage(7, results, -1, null);
                    }
                }
            } else {
                message = Utils.buildItemsMessage(5, results, -1, null);
            }
            if(handler != null) {
                if(handler.get() != null) {
                    Log.d("debug_user", "Sending to worker... " + message.what);
                    handler.get().onResult(message);
                }
            }

        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        return null;
    }



    private boolean fetchVideos() throws ExecutionException, InterruptedException {
        // An atomic flag lets the TimerTask set it from the timer thread and this loop see it.
        final AtomicBoolean finished = new AtomicBoolean(false);
        final Timer timer = new Timer();
        final TimerTask tempTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if(!finished.get()) {
                    // Timeout
                    // arrive here if no user is signed in after 200 seconds
                    Log.d("debug_user", "Canceled timer.");
                    finished.set(true);
                }
            }
        };
        // 200 * 1000 ms is the 200-second limit for a user to sign in.
        timer.schedule(tempTask, 200 * 1000);

        // This loop busy-waits, polling for a signed-in user on every pass until one appears or
        // the timer sets finished.
        while(!finished.get()) {
            if (auth.getCurrentUser() != null) {

                FirebaseFirestore db = FirebaseFirestore.getInstance();
                // The query matches documents whose user_id equals this task's userId, sorted by
                // document id, with at most 25 returned.
                Task<QuerySnapshot> snapshotListenerLightning = db.collection("shared_org_queries_tagged")
                        .whereEqualTo("user_id", userId)
                        .orderBy("__name__").limit(25L).get();

                try {
                    // Tasks.await blocks this thread and must not run on the main thread. A failed
                    // task throws ExecutionException, which is caught below.
                    QuerySnapshot snapshot = Tasks.await(snapshotListenerLightning);
                    for (int j = 0; j < snapshot.getDocuments().size(); j++) {
                        DocumentSnapshot videoSnap = snapshot.getDocuments().get(j);

                        // Each document goes through Gson as a generic object and comes back as a
                        // JsonObject so VideoInfo can read its fields; its position is -1.
                        Object result = videoSnap.toObject(Object.class);
                        Gson gson = new Gson();
                        String resultStr = gson.toJson(result);
                        JsonObject pObject = new Gson().fromJson(resultStr, JsonObject.class);
                        Log.d("debug_user", "result: " + pObject.toString());
                        VideoInfo video = new VideoInfo(pObject, -1);

                        // The stored gif and mp4 values are storage paths. Each is resolved in
                        // turn to a download URL, which replaces the path in the entry.
                        StorageReference photoRef = storageRef.child(video.getGifUrl());
                        Task<?> getGifTask = photoRef.getDownloadUrl();

                        video.setGifUrl(Tasks.await(getGifTask).toString());

                        photoRef = storageRef.child(video.getMp4Url());

                        getGifTask = photoRef.getDownloadUrl();
                        video.setMp4Url(Tasks.await(getGifTask).toString());
                        // Category is cleared on every fetched entry.
                        video.setCategory("");
                        results.add(video);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("debug_user", "catching excpection");
                    // Cancelling the timer ends its thread and keeps the timeout from firing after
                    // this method returns.
                    timer.cancel();
                    return false;
                }
                timer.cancel();
                // Only the first signed-in pass runs the query, and an empty result returns false,
                // the same as a failure.
                return !results.isEmpty();
            }
        }
        return false;
    }
}
