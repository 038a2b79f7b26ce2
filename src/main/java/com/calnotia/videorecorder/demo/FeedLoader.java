/*
 * Runs background queries one at a time and forwards each result Message to whichever listener is
 * set. getInstance gives one shared, lazily created instance and create gives a separate one.
 * setQuery submits a query, stop cancels it, and the query reports back through onResult.
 */
package com.calnotia.videorecorder.demo;

import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs one query (TagQueryTask, HeadlineQueryTask, VideoQueryTask) at a time off the main thread
 * and hands the query's result Message to its listener. The feed shares one instance; other
 * screens create their own, so that each screen's messages reach only that screen.
 */
public class FeedLoader {
    private static FeedLoader instance;
    // One worker at most, so queries run in order; it ends when idle.
    private final ExecutorService executor =
            new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private MessageListener listener;
    /**
     * Holds only the Future of the latest setQuery, because each call overwrites it, so stop
     * cancels that one query.
     */
    private Future<?> running;

    public static synchronized FeedLoader getInstance() {
        if (instance == null) {
            instance = new FeedLoader();
        }
        return instance;
    }

    public static FeedLoader create() {
        return new FeedLoader();
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public synchronized void setQuery(Callable<?> query) {
        running = executor.submit(query);
    }

    /** Cancels the running query, if any. */
    public synchronized void stop() {
        if (running != null) {
            running.cancel(true);
        }
    }

    /** Called by a query with its result. */
    public void onResult(Message msg) {
        // With no listener set, the result is dropped.
        if (listener != null) {
            listener.handleMessage(msg);
        }
    }
}
