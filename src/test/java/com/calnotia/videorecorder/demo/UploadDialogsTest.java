/*
 * Drives MainActivity's upload dialogs end to end under Robolectric. It uses the in-memory
 * Firebase classes, and for the connection check a real HTTP server on the loopback address. Each
 * test resets the Server helper and mounts external storage. It then opens one of two dialogs. The
 * create-page dialog checks line speed, writes a query and waits for a processed result. The
 * original-content dialog picks a video and uploads it with a title and tag. The speed-test URL
 * reaches the app through the "preferences" shared preferences, and outcomes are read back from
 * Firestore collections, the storage reference and the views.
 */
package com.calnotia.videorecorder.demo;

import static com.calnotia.videorecorder.demo.Server.doc;
import static com.calnotia.videorecorder.demo.Server.idle;
import static com.calnotia.videorecorder.demo.Server.layout;
import static com.calnotia.videorecorder.demo.Server.waitFor;
import static com.calnotia.videorecorder.demo.Server.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotia.videorecorder.demo.preview.MediaParams;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UploadDialogsTest {
    private MainActivity activity;
    /**
     * Kept so that a test can pause and resume the running activity.
     */
    private ActivityController<MainActivity> controller;
    private File files;
    /**
     * Set only by fastSpeedTest; tearDown stops it with no delay so its port is freed before the
     * next test.
     */
    private HttpServer speedTestServer;

    @Before
    public void setUp() throws Exception {
        Server.reset();
        Server.firstRunDone();
        // getExternalFilesDir below needs mounted storage to return a directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    @After
    public void tearDown() {
        if (speedTestServer != null) {
            speedTestServer.stop(0);
        }
    }

    private void speedTestAt(String url) {
        // commit rather than apply writes the URL synchronously, so it is already stored when the
        // dialog reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .edit().putString("speed_test_url", url).commit();
    }

    private List<DocumentSnapshot> documents(String collection) {
        // getResult is read at once, which needs a task that has already completed; an unfinished
        // one would throw IllegalStateException.
        return FirebaseFirestore.getInstance().collection(collection).get().getResult().getDocuments();
    }

    /** The create page's video tab, with a recorded video and an image selected, previewed and sent on with Next. */
    private DialogFragment openUploadDialog() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(files, "recorder-8.mp4"))) {
            out.write(new byte[4096]);
        }
        new File(files, "recorder-8.jpg").createNewFile();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        activity.findViewById(R.id.menu_create).performClick();
        // Each layout pass after a UI change lets the lookups that follow see the new views;
        // without one, a view holder can be null.
        layout(activity.getWindow().getDecorView());
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        layout(activity.getWindow().getDecorView());
        idle();
        RecyclerView images = activity.findViewById(R.id.image_list);
        layout(images);
        // Position 0 must exist in both lists, or findViewHolderForAdapterPosition returns null
        // and the click throws.
        images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performClick();
        RecyclerView local = activity.findViewById(R.id.recycler_view);
        layout(local);
        local.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumbnail).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The preview's answer reports high-resolution mode, which is what later shows up as
        // high_resolution true in the written query.
        shadowOf(activity).receiveResult(preview, Activity.RESULT_OK, new Intent().putExtra("high_resolution_mode", true));
        idle();
        // Null if no dialog was shown under this tag.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_upload");
    }

    /** A test file served at about 100 Mbit/s, a fast line, after the given delay. */
    private void fastSpeedTest(long delay) throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back for the URL below.
        speedTestServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        speedTestServer.createContext("/500K.iso", exchange -> {
            try {
                // The delay comes before the headers, so the client waits that long for its first
                // byte; a test uses a longer delay to keep the check running.
                Thread.sleep(delay);
                // The declared length must match the 50 writes of 10,000 bytes exactly, because
                // HttpServer rejects a body longer than the length it was given.
                exchange.sendResponseHeaders(200, 500_000);
                for (int i = 0; i < 50; i++) {
                    exchange.getResponseBody().write(new byte[10_000]);
                    exchange.getResponseBody().flush();
                    // A 1 ms pause between chunks spreads the body over at least 50 ms.
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                // If the handler thread is interrupted, the flag is restored and the exchange is
                // still closed below.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        speedTestServer.start();
        speedTestAt("http://127.0.0.1:" + speedTestServer.getAddress().getPort() + "/500K.iso");
    }

    @Test
    public void theUploadDialogChecksTheConnectionUploadsAndOpensTheProcessedVideo() throws Exception {
        Server.settings(false);
        fastSpeedTest(100);
        assertNotNull(openUploadDialog());
        // The query is written only after the connection check passes, as the failed-check test
        // below shows with none written.
        waitFor(() -> documents("queries").size() == 1);
        DocumentSnapshot query = documents("queries").get(0);
        assertEquals(true, query.get("high_resolution"));
        String me = activity.getCurrentUserId();
        String videoId = (String) query.get("video_id");
        // The video id carries the .mp4 extension; the processed object and the local file use the
        // bare name.
        String videoName = videoId.replace(".mp4", "");
        RecyclerView local = activity.findViewById(R.id.recycler_view);
        // Counted before the result arrives, so the processed entry shows up as exactly one more.
        int listed = local.getAdapter().getItemCount();

        // A 100-byte processed object for this user and video; its size is what the local
        // _processed file is checked against.
        Server.object("processed/" + me + "/" + videoName + ".mp4", 100);
        // Marking the summary processed is what makes the app fetch the file, after which the
        // summary document is expected to be deleted.
        doc("responses/" + me + "/" + videoId + "/summary", "processed", "true");
        idle();
        File processed = new File(files, videoName + "_processed.mp4");
        assertEquals(100, processed.length());
        assertNull(doc("responses/" + me + "/" + videoId + "/summary"));
        assertEquals(listed + 1, local.getAdapter().getItemCount());
        // The player starts after a delay on the main looper; 600 ms of looper time is enough here
        // for it to open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent played = shadowOf(activity).getNextStartedActivity();
        // The player gets the local processed file's path under params_1.
        assertEquals(processed.getPath(), ((MediaParams) played.getSerializableExtra("params_1")).getVideoUri());
    }

    @Test
    public void theWaitLimitStillEndsAWaitThatWasPaused() throws Exception {
        Server.settings(false);
        fastSpeedTest(100);
        openUploadDialog();
        waitFor(() -> documents("queries").size() == 1);
        // One second passes before the pause and 61 seconds after it, 62 s of looper time in all;
        // the limit dialog must still appear although the activity was paused and resumed in
        // between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Reached Waiting Limit"));
    }

    @Test
    public void aDialogClosedDuringTheConnectionCheckTakesNoResult() throws Exception {
        Server.settings(false);
        // A 500 ms delay keeps the check running while the dialog is closed.
        fastSpeedTest(500);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Collects errors thrown on any thread, such as a late answer from the check, so the test
        // can assert there were none.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            openUploadDialog().dismiss();
            idle();
            // This is real time, not looper time: 1.5 s covers the 500 ms delay and the body, and
            // the second idle runs whatever the check posted back.
            Thread.sleep(1500);
            idle();
        } finally {
            // Restored in finally, so a failure here does not leave the collector in place for
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(Collections.emptyList(), crashes);
        assertTrue(documents("queries").isEmpty());
    }

    @Test
    public void aFailedConnectionCheckShowsRetry() throws Exception {
        Server.settings(false);
        int closedPort;
        // Binding to port 0 and closing at once yields a port with no listener, so the connection
        // check is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        speedTestAt("http://127.0.0.1:" + closedPort + "/500K.iso");
        View retry = openUploadDialog().requireView().findViewById(R.id.retry_btn);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // A failed check writes no query.
        assertTrue(documents("queries").isEmpty());
    }

    private DialogFragment openOriginalUpload() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.btn_upload).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_upload");
        dialog.requireView().findViewById(R.id.bt_select_video).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picked URI points into the parent of the external files dir; each test decides
        // whether gallery.mp4 exists there.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(files.getParent(), "gallery.mp4"))));
        return dialog;
    }

    @Test
    public void originalContentIsUploadedWithItsTitleAndTag() throws Exception {
        Server.settings(false);
        // The picked file must exist for the copy to succeed; the encoding-failure test leaves it
        // out.
        new File(files.getParent(), "gallery.mp4").createNewFile();
        View view = openOriginalUpload().requireView();
        View upload = view.findViewById(R.id.bt_upload);
        waitFor(() -> upload.getVisibility() == View.VISIBLE);
        // This first click comes with no tag chosen and is answered with the select-tag toast.
        upload.performClick();
        assertEquals(activity.getString(R.string.select_tag_please), ShadowToast.getTextOfLatestToast());

        TextView setTitle = view.findViewById(R.id.btn_set_title);
        setTitle.performClick();
        ((EditText) view.findViewById(R.id.edit_text_title)).setText("My dance");
        setTitle.performClick();
        assertEquals(activity.getString(R.string.video_title_set), setTitle.getText().toString());
        TextView setTag = view.findViewById(R.id.btn_set_tag);
        setTag.performClick();
        view.findViewById(R.id.tag_dance).performClick();
        setTag.performClick();
        assertEquals(activity.getString(R.string.tag_selected), setTag.getText().toString());

        upload.performClick();
        idle();
        List<DocumentSnapshot> shared = documents("shared_org_queries");
        assertEquals(1, shared.size());
        // Choosing tag_dance stores the tag as "Dance".
        assertEquals("Dance", shared.get(0).get("tag"));
        // isSuccessful is read at once, so the object must already be stored once the upload click
        // has been idled.
        assertTrue(FirebaseStorage.getInstance().getReference().child("org_shared/" + shared.get(0).get("video_id"))
                .getDownloadUrl().isSuccessful());
    }

    @Test
    public void aPickedVideoThatCannotBeCopiedShowsEncodingFailed() throws Exception {
        Server.settings(false);
        DialogFragment dialog = openOriginalUpload();
        idle();
        assertNotNull(withText(dialog.requireDialog().getWindow().getDecorView(), activity.getString(R.string.video_encoding_failed)));
    }

    @Test
    public void originalContentOverTheDurationLimitIsRefused() throws Exception {
        Server.settings(false, 500);
        new File(files.getParent(), "gallery.mp4").createNewFile();
        DialogFragment dialog = openOriginalUpload();
        idle();
        assertNotNull(withText(dialog.requireDialog().getWindow().getDecorView(),
                "The video is too long. The maximum is 0 seconds."));
        // The upload button stays hidden, so a refused video cannot be sent.
        assertEquals(View.GONE, dialog.requireView().findViewById(R.id.bt_upload).getVisibility());
    }
}
