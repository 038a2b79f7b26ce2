package com.calnotia.videorecorder.demo.query;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.calnotia.videorecorder.demo.Utils;
import com.calnotia.videorecorder.demo.VideoInfo;
import com.calnotia.videorecorder.demo.worker.MessageHandler;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.a0;
import com.google.firebase.firestore.h_2;
import com.google.firebase.storage.d_2;
import com.google.firebase.storage.k_2;

import e.e.b.b.g.l_2;
import e.e.b.b.g.o;
import e.e.h.e_2;
import e.e.h.m;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Loads the user's tagged query entries, rewrites each entry's gif and mp4 URLs from storageRef
 * lookups, and posts one Message to the handler. call always returns null.
 */
public class VideoQueryTask implements Callable {
    private List<VideoInfo> results;
    /**
     * Held weakly, so if the handler has been collected, no message is sent.
     */
    private WeakReference<MessageHandler> handler;
    private String userId;

    private FirebaseAuth auth;

    private d_2 storage;
    private k_2 storageRef;


    public VideoQueryTask(Context context, String userId) {
        this.userId = userId;
        results = new ArrayList<>();

        auth = FirebaseAuth.getInstance();
        storage = d_2.h();
        storageRef = storage.f();

    }

    public void setHandler (MessageHandler handler) {
        this.handler = new WeakReference<>(handler);
    }

    @Override
    public Object call() throws Exception {
        try {
            if(Thread.interrupted())
                throw new InterruptedException();

            // Code 1 is only a fallback. fetchVideos returns true only when results is non-empty,
            // so the message sent is 7 on success and 5 otherwise.
            Message message = Utils.buildStringMessage(1, "Thread " + Thread.currentThread().getId() + " " + Thread.currentThread().getName() + " failure");

            Log.d("debug_user", "init");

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
            // Nothing is sent if setHandler was never called or the handler has been collected.
            if(handler != null) {
                if(handler.get() != null) {
                    Log.d("debug_user", "Sending to worker... " + message.what);
                    handler.get().handleMessage2(message);
                }
            }

        } catch (InterruptedException e)
        {
            // An interrupt before the work starts is only logged, and no message is sent.
            e.printStackTrace();
        }

        return null;
    }



    /**
     * Waits until a user is signed in, then runs one query. Returns true only when at least one
     * video was loaded. A 200 s timer ends the wait if no user signs in.
     */
    private boolean fetchVideos() throws ExecutionException, InterruptedException {
        // A one-element array lets the TimerTask set the flag from the timer thread.
        final boolean finished[] = {false};
        final Timer timer = new Timer();
        final TimerTask tempTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if(!finished[0]) {
                    // Timeout
                    // arrive here if no user is signed in after 200 seconds
                    Log.d("debug_user", "Canceled timer.");
                    finished[0] = true;
                }
            }
        };
        // 200 * 1000 ms is 200 seconds.
        timer.schedule(tempTask, 200 * 1000);

        while(!finished[0]) {
            if (auth.b() != null) {

                FirebaseFirestore db = FirebaseFirestore.getInstance();
                l_2<a0> snapshotListenerLightning = db.a("shared_org_queries_tagged")
                        .a("user_id", userId)
                        .a("__name__").a(25L).a();

                try {
                    a0 snapshot = o.a(snapshotListenerLightning);
                    for (int j = 0; j < snapshot.c().size(); j++) {
                        h_2 videoSnap = snapshot.c().get(j);

                        Object result = videoSnap.a(Object.class);
                        e_2 gson = new e_2();
                        String resultStr = gson.a(result);
                        m pObject = new e_2().a(resultStr, m.class);
                        Log.d("debug_user", "result: " + pObject.toString());
                        // -1 is passed because the position is not known at this point.
                        VideoInfo video = new VideoInfo(pObject, -1);

                        k_2 photoRef = storageRef.a(video.getGifUrl());
                        l_2<?> getGifTask = photoRef.h();

                        video.setGifUrl(o.a(getGifTask).toString());

                        photoRef = storageRef.a(video.getMp4Url());

                        getGifTask = photoRef.h();
                        video.setMp4Url(o.a(getGifTask).toString());
                        // category is cleared for every loaded video.
                        video.setCategory("");
                        results.add(video);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("debug_user", "catching excpection");
                    // Cancelling the task keeps the timeout from firing after this method returns.
                    tempTask.cancel();
                    return false;
                }
                tempTask.cancel();
                return !results.isEmpty();
            }
        }
        return false;
    }
}
