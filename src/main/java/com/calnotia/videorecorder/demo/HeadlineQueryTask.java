/*
 * Loads one page of up to six videos for a single category from the Firestore collection
 * shared_org_queries_tagged, turns stored file paths into download URLs, and sends the outcome to
 * a FeedLoader as a Message. The category, sort mode, pending cursor id and listener are set
 * before an executor runs call(). call() reloads per-category cursors from UploadManager,
 * runQuery() waits on each Firestore and Storage task with Tasks.await, and the new cursor returns
 * in the message. Since every step blocks, call() must run off the main thread.
 */
package com.calnotia.videorecorder.demo;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class HeadlineQueryTask implements Callable {
  private FirebaseAuth auth;

  private FirebaseStorage storage;
  private StorageReference storageRef;

  private List<String> tags = new ArrayList<>();
  private UploadManager store;
  private List<String> tagTitles = new ArrayList<>();
  private List<VideoInfo> results;

  private int categoryIndex;
  private String currentTagId;
  /**
   * 0 orders by rank and 1 by timestamp, both descending; 2 takes a random slice by document id.
   */
  private int sortMode;
  /**
   * One cursor per category position: the query id of the last video shown, or null before the
   * first page.
   */
  private List<String> lastIds;
  /**
   * The id the next run starts after; null asks for the first page.
   */
  private String pendingTagId;
  private WeakReference<FeedLoader> listenerRef;

  public HeadlineQueryTask(Context ctx) {
    store = UploadManager.getInstance(ctx);
    results = new ArrayList<>();
    //Singleton : instantiates FirebaseAuth instance
    auth = FirebaseAuth.getInstance();
    storage = FirebaseStorage.getInstance();
    //Singleton : getting the root storage reference
    storageRef = storage.getReference();
    pendingTagId = null;
    sortMode = 0;
    lastIds = new ArrayList<>();
  }
/**
 * Returns true only when the page holds at least one valid video with resolved URLs.
 */
private boolean runQuery() throws ExecutionException, InterruptedException {
  // succ is set only by the timer task after 200 seconds; it ends the wait for a signed-in user,
  // and the method then returns false.
  final AtomicBoolean succ = new AtomicBoolean(false);
  final Timer timer = new Timer();
  TimerTask errorTask = new TimerTask() {
    @Override
    public void run() {
      timer.cancel(); //Terminate the timer thread
      if (!succ.get()){
        Log.d("firebase", "Canceled timer.");
        succ.set(true);
      }
    }
  };
  //Schedule the program to give up after 200 seconds
  timer.schedule(errorTask, 200000);
  // The timer ends with the run, whichever way it ends.
  try {
  // Without a user the loop polls again at once; with a user, the body always returns or throws.
  while (!succ.get()) {
    FirebaseUser user = auth.getCurrentUser();
    if (user != null) {
      tags = store.getTags();
      tagTitles = store.getCategories();
      int index = categoryIndex;
      Log.d("debug_sub_headlines", String.valueOf(tags.size()));
      Log.d("debug_sub", String.valueOf(categoryIndex));
      // An index past the end of the tag list throws an exception that is not an
      // ExecutionException, so it leaves call() too; finally still stops the timer.
      String tag = tags.get(categoryIndex);
      List<VideoInfo> videos = new ArrayList<>();
      //Get the id of the last fetched document
      currentTagId = pendingTagId;
      if(currentTagId!=null) {
        Log.d("debug_sub_counter", currentTagId);
      } else{
        Log.d("debug_sub_counter", "null");
      }

      Task<QuerySnapshot> query;
      if (sortMode == 2) {
        // Random order: query relative to a random document id,
        // retrying with another random id if nothing is returned

        if (currentTagId == null) {
          // The retry differs only in taking ids below a fresh UUID. Both cursor branches build
          // the same queries, so in this mode the pending id affects only logging.
          query = FirebaseFirestore.getInstance().collection("shared_org_queries_tagged")
              .whereEqualTo("category", categoryIndex)
              .whereGreaterThanOrEqualTo("__name__", UUID.randomUUID().toString())
              .orderBy("__name__")
              .limit(6L)
              .get();
          QuerySnapshot querySnapshot = Tasks.await(query);
          Log.d("debug_sub", String.valueOf(querySnapshot.getDocuments().size()));
          if (querySnapshot.getDocuments().isEmpty()) {
            Log.d("debug_sub", "empty");
            query = FirebaseFirestore.getInstance().collection("shared_org_queries_tagged")
                .whereEqualTo("category", categoryIndex)
                .whereLessThan("__name__", UUID.randomUUID().toString())
                .orderBy("__name__")
                .limit(6L)
                .get();
          }
        } else {
          query = FirebaseFirestore.getInstance().collection("shared_org_queries_tagged")
              .whereEqualTo("category", categoryIndex)
              .whereGreaterThanOrEqualTo("__name__", UUID.randomUUID().toString())
              .orderBy("__name__")
              .limit(6L)
              .get();
          QuerySnapshot querySnapshot = Tasks.await(query);
          Log.d("debug_sub", String.valueOf(querySnapshot.getDocuments().size()));
          if (querySnapshot.getDocuments().isEmpty()) {
            Log.d("debug_sub", "empty");
            query = FirebaseFirestore.getInstance().collection("shared_org_queries_tagged")
                .whereEqualTo("category", categoryIndex)
                .whereLessThan("__name__", UUID.randomUUID().toString())
                .orderBy("__name__")
                .limit(6L)
                .get();
          }

        }
      } else {
        String orderByField = sortMode == 1
            ? "timestamp"
            : "rank";
        //Constructing appropriate query
        if (currentTagId == null) {
          Log.d("debug_sub", "calling this");
          query = FirebaseFirestore.getInstance().collection("shared_org_queries_tagged")
              .whereEqualTo("category", categoryIndex)
              .orderBy(orderByField, Query.Direction.DESCENDING)
              .limit(6L)
              .get();

        } else {
          // startAfter needs the last-seen document's snapshot, so that document is read first.
          DocumentSnapshot lastSeen = Tasks.await(
              FirebaseFirestore.getInstance().collection("shared_org_queries_tagged")
                  .document(currentTagId)
                  .get());
          query = FirebaseFirestore.getInstance().collection("shared_org_queries_tagged")
              .whereEqualTo("category", categoryIndex)
              .orderBy(orderByField, Query.Direction.DESCENDING)
              .startAfter(lastSeen)
              .limit(6L)
              .get();
        }
      }
      try {
        // Fetch each returned document and resolve its download URLs
        QuerySnapshot tasks = Tasks.await(query);
        Log.d("debug_sub_headline", tag + tasks.getDocuments().size());
        for (int i = 0; i < tasks.getDocuments().size(); i++) {
          // The round trip through Gson gives VideoInfo the document's fields as a JsonObject.
          Object data = tasks.getDocuments().get(i).toObject(Object.class);
          String s = new Gson().toJson(data);
          JsonObject json = new Gson().fromJson(s, JsonObject.class);
          Log.d("debug_sub", "result: " + json.toString());
          VideoInfo video = new VideoInfo(json, categoryIndex);
          // A failure while resolving one video's URLs drops only that video.
          try {
            if (video.isValid()) {
              // The storage paths are replaced in place by their download URLs.
              video.setGifUrl(
                  Tasks.await(storageRef.child(video.getGifUrl()).getDownloadUrl()).toString());
              video.setMp4Url(
                  Tasks.await(storageRef.child(video.getMp4Url()).getDownloadUrl()).toString());
              video.setCategory(tagTitles.get(categoryIndex));

              videos.add(video);
            }
          } catch(Exception e) {
            e.printStackTrace();
            Log.d("debug_sub", "catching expection_1");
          }
        }
        // A page with no valid video reports failure and leaves the cursor as it was.
        results = videos;
        if (videos.isEmpty()){
          return false;
        } else{
          // The cursor moves to the last kept video; if lastIds has no slot for this category, set
          // throws and the page counts as failed.
          lastIds.set(categoryIndex, videos.get(videos.size() - 1).getQueryId());
          return true;
        }
      } catch (Exception e) {
        e.printStackTrace();
        errorTask.cancel();
        Log.d("debug_sub", "catching excpection_2");
        return false;
      }

    }
  }
  } catch (ExecutionException e) {
    // A failed read before the page query, such as the last-seen document, fails the page too.
    e.printStackTrace();
  } finally {
    timer.cancel();
  }
  return false;
}

  /**
   * One null per category title, saved to UploadManager, sends every category back to its first
   * page.
   */
  void resetLastIds(int categoryIndex) {
    lastIds.clear();
    for (String tag : store.getCategories()) {
      lastIds.add(null);
    }
    store.setSubCounters(lastIds);
  }

  public void setCategoryIndex(int index) {
    categoryIndex = index;
  }

  @Override
  public Object call() throws Exception {
    try {
      // An interrupt before work starts skips the query and sends nothing; Thread.interrupted also
      // clears the flag.
      if (Thread.interrupted()) throw new InterruptedException();
      Message msg = Utils.buildStringMessage(1, "Thread " + String.valueOf(Thread.currentThread().getId())+ " "+Thread.currentThread().getName()+" failure");

      Log.d("debug_sub", "Calling resume main ");
      lastIds = store.getSubCounters();
      results.clear();
      boolean uploadSucc = runQuery();
      // A true result always has videos, so success sends what 4 with the videos, category and
      // cursors, and failure sends what 6 with the category.
      if (uploadSucc) {
        Log.d("debug_sub", String.valueOf(results.size()));
        if (!results.isEmpty()) {
          Log.d("debug_sub", "Iam subbing");
          msg = Utils.buildItemsMessage(4, results, categoryIndex, lastIds);
        }
      } else {
        //display error message
        Log.d("debug_sub", "Iam error subbing: " + categoryIndex);
        msg = Utils.buildPositionMessage(6, categoryIndex);
      }

      // The listener is held weakly; once it has been collected, the result is dropped.
      if (listenerRef != null && listenerRef.get() != null) {
        Log.d("debug_sub", "Sending to worker... " + msg.what);
        listenerRef.get().onResult(msg);
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Set the callback handler.
   */
  void setListener(FeedLoader listener) {
    listenerRef = new WeakReference<>(listener);
  }

  void onIdle() { }

  public void setPendingTagId(String tagId) {
    this.pendingTagId = tagId;
  }

  public void setSortMode(int sortMode) {
    this.sortMode = sortMode;
  }
}
