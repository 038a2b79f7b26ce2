/*
 * Loads up to six videos for each of one or three consecutive categories, starting at offset, from
 * shared_org_queries_tagged and sends them to a FeedLoader as a list of rows. A task whose own tag
 * list is empty first reads category keys and titles from the settings/tags document and saves
 * them to UploadManager. Each category keeps a cursor in lastIds so that later runs continue after
 * the last video shown. The flags set before call() choose the path: resume sends rows cached in
 * UploadManager, subscribing fetches without caching, and the default fetches and caches both rows
 * and cursors.
 */
package com.calnotia.videorecorder.demo;

import android.content.Context;
import android.content.SharedPreferences;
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
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class TagQueryTask implements Callable {
  private FirebaseAuth auth;

  private FirebaseStorage storage;
  private StorageReference storageRef;

  private List<String> tags = new ArrayList<>();
  private UploadManager store;
  private List<String> tagTitles = new ArrayList<>();
  private List<List<VideoInfo>> results;

  private SharedPreferences prefs;
  /**
   * When set, call fetches the next rows, reports failure as what 5 and saves nothing.
   */
  private boolean subscribing;
  private boolean resuming;
  private List<List<VideoInfo>> cachedResults;
  /**
   * Index of the first category loaded; earlier categories are skipped.
   */
  private int offset;
  /**
   * One cursor per tag position: the query id of the last video sent, or null for the first page.
   */
  private List<String> lastIds;
  private String lastTagId;
  private WeakReference<FeedLoader> listenerRef;

  public TagQueryTask(Context ctx) {
    store = UploadManager.getInstance(ctx);
    results = new ArrayList<>();
    //Singleton : instantiates FirebaseAuth instance
    auth = FirebaseAuth.getInstance();
    storage = FirebaseStorage.getInstance();
    //Singleton : getting the root storage reference
    storageRef = storage.getReference();
    subscribing = false;
    resuming = false;
    cachedResults = new ArrayList<>();
    offset = 0;
    prefs = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    lastIds = new ArrayList<>();
  }
/**
 * Returns true once results reaches maxWork rows, where each row holds one category's videos and
 * may be empty.
 */
private boolean runQuery() throws ExecutionException, InterruptedException {
  final AtomicBoolean succ = new AtomicBoolean(false);
  final Timer timer = new Timer();
  TimerTask errorTask = new TimerTask() {
    @Override
    public void run() {
      timer.cancel(); //Terminate the timer thread
      if (!succ.get()){
        Log.d("debug", "Canceled timer.");
        succ.set(true);
      }
    }
  };
  //Schedule the program to give up after 200 seconds
  timer.schedule(errorTask, 200000);
  // The timer ends with the run, whichever way it ends.
  try {
  // Polls at once until a user signs in or the 200-second timer sets succ; a pass with a user
  // always returns or throws.
  while (!succ.get()) {
    FirebaseUser user = auth.getCurrentUser();
    if (user != null) {
      if (tags.isEmpty()) {
        //Singleton : getting tag info from cloud database
        Map<String, Object> data = Tasks.await(
            FirebaseFirestore.getInstance()
                .collection("settings")
                .document("tags")
                .get())
            .getData();
        SharedPreferences.Editor editor = prefs.edit();
        //iterate through map json
        for (Object cat : data.values()) {
          //convert object to json
          String s1 = new Gson().toJson(cat);
          JsonObject json = new Gson().fromJson(s1, JsonObject.class);
          //Iterate over the keys of each tag
          int counter = 0;
          for (String key : json.keySet()) {
            // Gson writes a string value with its quotes, e.g. "News"; the regex strips quotes at
            // both ends, leaving News.
            tagTitles.add(json.get(key).toString().replaceAll("^[\"']+|[\"']+$", ""));
            tags.add(key);
            lastIds.add(null);
            editor.putInt("spinner_" + counter, 0); // Reset spinner selection
            counter = counter + 1;
          }
        }
        editor.apply();
        // HeadlineQueryTask reads these lists back through getTags and getCategories.
        store.setTags(tags);
        store.setCategories(tagTitles);
      } else {
        // The list is refreshed from UploadManager, while titles and cursors stay as they are.
        tags = store.getTags();
      }

      //Process 3 categories, or only 1 if fewer than 3 remain after the offset
      int index = offset;
      int quantity = tags.size();
      // E.g. with 7 tags, offset 3 leaves 4, so 3 categories load; offset 5 leaves 2, so only
      // category 5 loads.
      int maxWork = 3;
      if (quantity - index < 3) {
        maxWork = 1;
      }
      //running the query for each category
      while (index < quantity) {
        String tag = tags.get(index);
        List<VideoInfo> videos = new ArrayList<>();
        //Get the id of the last fetched document
        lastTagId = lastIds.get(index);
        //Constructing appropriate querys
        Task<QuerySnapshot> query;
        // A null cursor starts at the highest rank; otherwise the last-seen document is read and
        // the query starts after it.
        if (lastTagId == null) {
          query = FirebaseFirestore.getInstance().collection("shared_org_queries_tagged")
              .whereEqualTo("category", index)
              .orderBy("rank", Query.Direction.DESCENDING)
              .limit(6L)
              .get();
        } else {
          DocumentSnapshot lastSeen = Tasks.await(
              FirebaseFirestore.getInstance().collection("shared_org_queries_tagged")
                  .document(lastTagId)
                  .get());
          query = FirebaseFirestore.getInstance().collection("shared_org_queries_tagged")
              .whereEqualTo("category", index)
              .orderBy("rank", Query.Direction.DESCENDING)
              .startAfter(lastSeen)
              .limit(6L)
              .get();
        }
        try {
          // Fetch each returned document and resolve its download URLs
          QuerySnapshot tasks = Tasks.await(query);
          for (int i = 0; i < tasks.getDocuments().size(); i++) {
            Object data1 = tasks.getDocuments().get(i).toObject(Object.class);
            String s1 = new Gson().toJson(data1);
            JsonObject json = new Gson().fromJson(s1, JsonObject.class);
            VideoInfo video = new VideoInfo(json, index);
            if (video.isValid()) {
              video.setGifUrl(
                  Tasks.await(storageRef.child(video.getGifUrl()).getDownloadUrl()).toString());
              video.setMp4Url(
                  Tasks.await(storageRef.child(video.getMp4Url()).getDownloadUrl()).toString());
              video.setCategory(tagTitles.get(index));
              videos.add(video);
            }
          }
          // A category that yields no valid video keeps its cursor and comes back as an empty row.
          if (!videos.isEmpty()) {
            lastIds.set(index, videos.get(videos.size() - 1).getQueryId());
          }
        } catch (Exception e) {
          e.printStackTrace();
          Log.d("debug", "catching excpection");
          errorTask.cancel();
          return false;
        }
        results.add(videos);
        // The loop stops as soon as maxWork rows exist, even if tags remain.
        if (results.size() == maxWork) {
          break;
        }
        index = index + 1;
      }
      errorTask.cancel();
      // Running out of tags first discards the partial rows; an offset at or past the end loads
      // nothing and returns false.
      if (results.size() < maxWork) {
        results.clear();
        return false;
      } else {
        return true;
      }
    }
  }
  } catch (ExecutionException e) {
    // A failed read of the tags or of a last-seen document fails the run.
    e.printStackTrace();
  } finally {
    timer.cancel();
  }
  Log.d("debug", "returning false");
  return false;
}

  @Override
  public Object call() throws Exception {
    try {
      Log.d("debug", "Calling object call function, thread blocked");
      if (Thread.interrupted()) throw new InterruptedException();

      Message msg = Utils.buildStringMessage(1, "Thread " + String.valueOf(Thread.currentThread().getId())+ " "+Thread.currentThread().getName()+" failure");

      // Check local data. If resuming and local data exists, send the cached results
      cachedResults = store.getQueryResults();
      Log.d("debug", "Calling main " + cachedResults.size());
      // Resume resets the cursors to one null per stored tag, in memory only, and clears its flag
      // so the next call fetches.
      if (resuming & !cachedResults.isEmpty()) {
        resuming = false;
        lastIds = new ArrayList<>();
        for (String tag : store.getTags()) {
          lastIds.add(null);
        }
        Log.d("debug", "Calling resume main " + cachedResults + lastIds);
        msg = Utils.buildItemListMessage(1, cachedResults);
      } else if (subscribing) {
        Log.d("debug_sub", "Iam not subbing");
        results.clear();
        // First get the last snapshot
        // Then execute the query
        boolean uploadSucc = runQuery();
        if (uploadSucc) {
          if (!results.isEmpty()) {
            Log.d("debug_sub_2", String.valueOf(results.size()));
            msg = Utils.buildItemListMessage(1, results);
          }
        } else {
          //display error message
          msg = Utils.buildStringMessage(5, "no_data");
        }
      } else {
        // On failure nothing is saved and the initial string message, which also uses what 1, is
        // sent.
        Log.d("debug_sub", "init");
        boolean uploadSucc = runQuery();
        if (uploadSucc) {
          Log.d("debug_firebase", "setting firebase query_2");
          store.setQueryResults(results);
          store.setSubCounters(lastIds);
          if (!results.isEmpty()) {
            msg = Utils.buildItemListMessage(1, results);
          }
        }
      }
      // The listener is held weakly; once it has been collected, no message goes out.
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
   * Flag the query to resume at the start of the thread execution. Should be run before execution.
   */
  void requestResume() {
    resuming = true;
  }

  /**
   * Set the callback handler.
   */
  void setListener(FeedLoader listener) {
    listenerRef = new WeakReference<>(listener);
  }

  void setSubscribing(boolean subbing){
    subscribing = subbing;
  }

  /**
   * Read once at the start of each runQuery.
   */
  public void setOffset(int offs) {
    offset = offs;
  }
}
