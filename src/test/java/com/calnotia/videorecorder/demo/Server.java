/*
 * Test helpers shared by every test class: reset() and firstRunDone() put the app back in a known
 * state, and the doc, settings, tags and entry helpers write documents and stored objects before
 * an activity starts. idle() and waitFor() drive the main looper, and layout() gives views a fixed
 * size so their view holders exist. reset() must run before any seeding, because it clears both
 * the singletons and the stored document map.
 */
package com.calnotia.videorecorder.demo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: resets the app's singletons and the stand-in server between tests, writes what the
 * server would hold, and drives the main looper.
 */
final class Server {
    static void reset() throws Exception {
        // Sets the static field named instance to null on each class, so the next getInstance call
        // builds a new object with no state left from an earlier test.
        for (Class<?> type : new Class<?>[] {UploadManager.class, FeedLoader.class, AdManager.class, FirebaseStorage.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field documents = FirebaseFirestore.class.getDeclaredField("documents");
        documents.setAccessible(true);
        ((Map<?, ?>) documents.get(FirebaseFirestore.getInstance())).clear();
        ShadowMediaMetadataRetriever.reset();
    }

    /** The state after the first run: tutorial steps and the first-run dialog already seen. */
    static void firstRunDone() {
        Context context = RuntimeEnvironment.getApplication();
        // Sets every tutorial_ flag and a saved tutorial state of 1 in both the preferences and
        // the MainActivity files. commit() writes at once, before the activity reads them.
        SharedPreferences.Editor editor = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        for (String id : new String[] {"view1", "view2", "view2_1", "view3", "view4", "view5", "view_tab", "view_tab_2",
                "view_camera_1", "view_camera_2", "view_camera_3"}) {
            editor.putBoolean("tutorial_" + id, true);
        }
        editor.putInt(context.getString(R.string.saved_tutorial_state), 1).commit();
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putInt(context.getString(R.string.saved_tutorial_state), 1).commit();
    }

    static DocumentReference ref(String path) {
        // Path segments alternate between collection and document, so there must be an even number
        // of them. For example, settings/tags is document tags in collection settings.
        String[] parts = path.split("/");
        DocumentReference ref = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            ref = ref.collection(parts[i]).document(parts[i + 1]);
        }
        return ref;
    }

    static void doc(String path, Object... fields) {
        // Arguments come in key and value pairs, and a LinkedHashMap keeps them in the given
        // order. An odd count throws on the missing value, and set() replaces the whole document.
        Map<String, Object> data = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            data.put((String) fields[i], fields[i + 1]);
        }
        ref(path).set(data);
    }

    static Map<String, Object> doc(String path) {
        // Reads the result without waiting, so the get task must already be complete. getData() is
        // null when the document does not exist, which the tests use to check deletions.
        return ref(path).get().getResult().getData();
    }

    /** Stores an object at path as the server would, through the storage stand-in. */
    static void object(String path, int size) throws IOException {
        File file = File.createTempFile("object", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        // Uploads a temporary file of size zero bytes, then idles so the upload's completion runs
        // before the caller reads the object.
        FirebaseStorage.getInstance().getReference().child(path).putFile(Uri.fromFile(file));
        idle();
    }

    /** The settings the app fetches at start, with ads and premium limits as given. */
    static void settings(boolean adsActive) {
        // The upload limit defaults to 30000.
        settings(adsActive, 30000);
    }

    static void settings(boolean adsActive, int maxUploadDuration) {
        doc("settings/settings", "max_ads", 1, "reset_ads", 0, "max_video_duration_free", 31000,
                "max_video_duration_premium", 60000, "max_video_duration_upload", maxUploadDuration, "ads_active", adsActive,
                "num_server_split", 2, "current_version", "1", "new_community_active", true, "inter_ads", true,
                "rewards_ads", true, "rewards_ads_num", 1, "replace_ads", false, "skip_button", false);
        doc("settings/queries_exceeded", "queries_exceeded", false);
    }

    /** The tag document: each key is a tag id, shown under the same title. */
    static void tags(String... keys) {
        // Each tag maps to itself, and the key order sets each category's index: the first key is
        // category 0.
        Map<String, Object> list = new LinkedHashMap<>();
        for (String key : keys) {
            list.put(key, key);
        }
        doc("settings/tags", "list", list);
    }

    /** A feed entry with its gif and mp4 objects. */
    static void entry(String id, int category, int rank, boolean approved, String userId) throws IOException {
        // The timestamp is ten times the rank, so rank 7 gives 70 and rank order matches timestamp
        // order unless a test changes it.
        doc("shared_org_queries_tagged/" + id, "title", "Title " + id, "video_id", id + ".mp4",
                "video_gif_url", "gif/" + id + ".gif", "video_mp4_url", "mp4/" + id + ".mp4", "category", category,
                "query_id", id, "user_id", userId, "approved", approved, "rank", rank, "timestamp", rank * 10);
        object("gif/" + id + ".gif", 10);
        object("mp4/" + id + ".mp4", 10);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 15 seconds. Each pass runs the main looper's due tasks, then sleeps 20
        // ms so background threads can post their results, and the test fails if the time runs
        // out.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    static void layout(View root) {
        // Measures at exactly 1080 by 6000 pixels. The large height lets many rows get view
        // holders, because findViewHolderForAdapterPosition returns null for positions that are
        // not laid out.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 6000);
    }

    /** The first view below root that shows the given text. */
    static View withText(View root, String text) {
        // Searches depth-first and checks a view before its children. contentEquals compares the
        // text's characters whatever CharSequence type holds them, and null is returned when
        // nothing matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
