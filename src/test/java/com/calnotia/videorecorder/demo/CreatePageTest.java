/*
 * Robolectric tests that drive MainActivity's create page through its two tabs: the image grid,
 * the local and uploaded video lists, video picking and encoding, and uploads with their settings,
 * queue and failure messages. Each test starts from reset Server state with external storage
 * mounted and opens the page through the bottom navigation. It then acts on views and dialogs and
 * checks the resulting files, toasts, activity state, and Firestore or Storage documents. Private
 * helpers find tabs among the create page's child fragments, create saved videos, press dialog
 * buttons and look for shown text.
 */
package com.calnotia.videorecorder.demo;

import static com.calnotia.videorecorder.demo.Server.doc;
import static com.calnotia.videorecorder.demo.Server.entry;
import static com.calnotia.videorecorder.demo.Server.idle;
import static com.calnotia.videorecorder.demo.Server.layout;
import static com.calnotia.videorecorder.demo.Server.waitFor;
import static com.calnotia.videorecorder.demo.Server.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CreatePageTest {
    private MainActivity activity;
    private File files;

    @Before
    public void setUp() throws Exception {
        Server.reset();
        Server.settings(false);
        Server.firstRunDone();
        // The mounted state makes getExternalFilesDir return a folder, which is where savedVideo
        // writes the files the results tab lists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        files = org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    private void showCreatePage() {
        // setup takes the activity through create, start and resume. The menu_create click then
        // turns the pager to the create page. The repeated layout and idle calls let the page and
        // its child tabs attach before tab() searches for them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.menu_create).performClick();
        layout(activity.getWindow().getDecorView());
        idle();
        layout(activity.getWindow().getDecorView());
    }

    private void showVideoTab() {
        // Tab 0 is the image tab and tab 1, selected next, is the video tab.
        showCreatePage();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        layout(activity.getWindow().getDecorView());
        idle();
    }

    private <T extends Fragment> T tab(Class<T> type) {
        // Searches only inside TabSwitchFragment pages, because the tabs are child fragments of
        // the create page. Throws AssertionError when nothing matches.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof TabSwitchFragment) {
                for (Fragment tab : page.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(tab)) {
                        return type.cast(tab);
                    }
                }
            }
        }
        throw new AssertionError("no " + type);
    }

    private RecyclerView list(Fragment fragment, int id) {
        RecyclerView list = fragment.requireView().findViewById(id);
        // Laid out so that findViewHolderForAdapterPosition returns holders for the visible rows.
        layout(list);
        return list;
    }

    private File savedVideo(String name) throws IOException {
        File video = new File(files, name + ".mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The 2048 zero bytes give the mp4 a nonzero size. The empty .jpg beside it shares the
            // base name, which makes the pair the results tab lists; a lone mp4 is removed
            // instead.
            out.write(new byte[2048]);
        }
        new File(files, name + ".jpg").createNewFile();
        return video;
    }

    private static void button(int which) {
        // Idles before the click so the dialog is up, and after it so the button's work runs. The
        // latest dialog must be an AlertDialog or the cast throws.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private boolean shows(String text) {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checks the activity window first, then the latest dialog only while it is still showing,
        // so text in a dismissed dialog does not count.
        return withText(activity.getWindow().getDecorView(), text) != null
                || (dialog != null && dialog.isShowing() && withText(dialog.getWindow().getDecorView(), text) != null);
    }

    private void selectImageAndVideo(File video) {
        // The image mirrors the first built-in item (name source_1, drawable id in count). The
        // video's thumbnail is the .jpg with the same base name.
        VideoItemData image = new VideoItemData();
        image.name = "source_1";
        image.count = R.drawable.source_1;
        activity.setSelectedProduct(image);
        activity.setRecordedVideo(VideoFile.create(video, new File(video.getPath().replace(".mp4", ".jpg"))));
    }

    @Test
    public void createPageShowsBothTabsAndTheFirstRunDialogOnce() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Tutorial state 0 makes the first-run dialog appear; dont_show is expected to store 1 and
        // close it.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putInt(app.getString(R.string.saved_tutorial_state), 0).commit();
        showCreatePage();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(activity.getString(R.string.choose_image), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.select_video), tabs.getTabAt(1).getText().toString());
        Dialog firstRun = ShadowDialog.getLatestDialog();
        assertTrue(firstRun.isShowing());
        withText(firstRun.getWindow().getDecorView(), activity.getString(R.string.dont_show)).performClick();
        assertEquals(1, app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt(app.getString(R.string.saved_tutorial_state), 0));
        assertFalse(firstRun.isShowing());
        assertEquals(2, list(tab(VideoRecorderResultsFragment.class), R.id.recycler_view).getAdapter().getItemCount());
    }

    @Test
    public void imagesAreListedAddedDeletedAndSelected() throws Exception {
        // One custom file next to the three built-in images makes four grid items.
        File custom = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "custom_images/mine.jpg");
        custom.getParentFile().mkdirs();
        custom.createNewFile();
        showCreatePage();
        ItemFragment images = tab(ItemFragment.class);
        RecyclerView grid = list(images, R.id.image_list);
        assertEquals(4, grid.getAdapter().getItemCount());

        File picked = File.createTempFile("picked", ".jpg");
        images.requireView().findViewById(R.id.add_image).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The returned Intent's data points at a real temp file, so the copy succeeds, adding a
        // fifth item and a second file in custom_images.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals(2, custom.getParentFile().list().length);

        layout(grid);
        // Position 3 is mine.jpg, the first entry after the three built-ins, because it was listed
        // before the picked file was appended.
        View delete = grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.btn_delete_image);
        delete.performClick();
        delete.performClick();
        assertFalse(custom.exists());
        assertEquals(4, grid.getAdapter().getItemCount());

        layout(grid);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performClick();
        assertEquals("source_1", activity.getSelectedProduct().name);
        // After the delete, position 3 holds the picked image, which is enabled and opens
        // ThumbnailActivity.
        grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.image).performClick();
        assertTrue(activity.getSelectedProduct().enabled);
        assertEquals(ThumbnailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedVideosAreListedSharedSavedAndDeleted() throws Exception {
        savedVideo("recorder-1");
        savedVideo("recorder-2");
        // Neither the text file nor an mp4 without a matching .jpg is listed, and both are
        // expected to be deleted once the tab loads.
        File stray = new File(files, "notes.txt");
        stray.createNewFile();
        File noThumbnail = new File(files, "recorder-3.mp4");
        noThumbnail.createNewFile();
        showCreatePage();
        VideoRecorderResultsFragment results = tab(VideoRecorderResultsFragment.class);
        RecyclerView local = list(results, R.id.recycler_view);
        assertEquals(2, local.getAdapter().getItemCount());
        assertFalse(stray.exists());
        assertFalse(noThumbnail.exists());

        View first = local.findViewHolderForAdapterPosition(0).itemView;
        first.findViewById(R.id.share_video).performClick();
        // The started activity is a chooser; the intent it wraps streams the video through the
        // app's provider authority.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.calnotia.videorecorder.demo.provider",
                ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // Storage permissions are granted here so that the save can reach its success toast.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        first.findViewById(R.id.save_video).performClick();
        assertEquals(activity.getString(R.string.video_copied_to_gallery), ShadowToast.getTextOfLatestToast());

        first.findViewById(R.id.delete_button).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, local.getAdapter().getItemCount());

        results.requireView().findViewById(R.id.delete_all).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, local.getAdapter().getItemCount());
        // Delete all is expected to remove the thumbnails too, leaving the folder empty.
        assertEquals(0, files.list().length);
    }

    @Test
    public void aPickedVideoIsCopiedEncodedAndSelected() throws Exception {
        showVideoTab();
        VideoRecorderResultsFragment results = tab(VideoRecorderResultsFragment.class);
        results.requireView().findViewById(R.id.choose_video).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File picked = File.createTempFile("gallery", ".mp4");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Dialog encoding = ShadowDialog.getLatestDialog();
        assertTrue(encoding.isShowing());
        // The *_custom.jpg thumbnail is already written while the encoding dialog is showing.
        assertTrue(java.util.Arrays.stream(files.list()).anyMatch(name -> name.endsWith("_custom.jpg")));
        // The host has no video codecs: the transcoder finds no track to encode and completes.
        waitFor(() -> !encoding.isShowing());
        assertTrue(shows(activity.getString(R.string.video_encoded)));
        assertTrue(activity.getRecordedVideo().getVideoFile().getName().endsWith("_custom.mp4"));
        // The encoded copy becomes the recorded video and the list's only item.
        assertEquals(1, list(results, R.id.recycler_view).getAdapter().getItemCount());
    }

    /** Changes the given settings (name, value, …), then uploads a saved video with an image. */
    private void uploadWithSettings(Object... changes) throws IOException {
        // Reads changes as name/value pairs: ("inter_ads", false) puts false under inter_ads. An
        // odd count throws ArrayIndexOutOfBoundsException, and a non-String name throws
        // ClassCastException.
        Map<String, Object> settings = doc("settings/settings");
        for (int i = 0; i < changes.length; i += 2) {
            settings.put((String) changes[i], changes[i + 1]);
        }
        Server.ref("settings/settings").set(settings);
        File video = savedVideo("recorder-5");
        showVideoTab();
        selectImageAndVideo(video);
        activity.findViewById(R.id.upload_video).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void uploadWritesTheObjectTheQueryAndTheQueueEntry() throws Exception {
        // A split count of 0 is expected back as query_split 0 on the written query.
        uploadWithSettings("num_server_split", 0);
        String me = activity.getCurrentUserId();
        List<DocumentSnapshot> queries = FirebaseFirestore.getInstance().collection("queries").get().getResult().getDocuments();
        assertEquals(1, queries.size());
        assertEquals("source_1", queries.get(0).get("source_img"));
        assertEquals(me, queries.get(0).get("user_id"));
        assertEquals(0, queries.get(0).get("query_split"));
        String videoId = (String) queries.get(0).get("video_id");
        // The video is expected under videos/<user id>/<video_id>, with video_id read from the
        // query.
        assertTrue(FirebaseStorage.getInstance().getReference().child("videos/" + me + "/" + videoId).getDownloadUrl().isSuccessful());
        assertEquals(activity.getString(R.string.added_to_server), doc("queue_db/" + me).get("status"));
    }

    @Test
    public void uploadGoesOnWithAdsActiveAndBothAdKindsSwitchedOff() throws Exception {
        Server.settings(true);
        // Checks only that a query is still written with these settings.
        uploadWithSettings("inter_ads", false, "rewards_ads", false, "replace_ads", true);
        assertEquals(1, FirebaseFirestore.getInstance().collection("queries").get().getResult().getDocuments().size());
    }

    @Test
    public void uploadStopsWithItsMessage() throws Exception {
        File video = savedVideo("recorder-6");
        showVideoTab();
        View upload = activity.findViewById(R.id.upload_video);
        // The checks run in order: neither selection, then a video without an image, then the
        // duration, then the queue state, then the queries_exceeded flag.
        upload.performClick();
        assertTrue(shows(activity.getString(R.string.select_video_and_image_please)));
        activity.setRecordedVideo(VideoFile.create(video, new File(files, "recorder-6.jpg")));
        upload.performClick();
        assertTrue(shows(activity.getString(R.string.select_image_please)));

        selectImageAndVideo(video);
        // 40000 ms is 40 s, above the 31 s limit in the expected message. The reset afterwards
        // drops this entry, so later checks read no registered duration.
        ShadowMediaMetadataRetriever.addMetadata(
                org.robolectric.shadows.util.DataSource.toDataSource(activity, Uri.fromFile(video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "40000");
        upload.performClick();
        assertTrue(shows("The video is too long. The maximum is 31 seconds. Get PRO for longer videos."));
        ShadowMediaMetadataRetriever.reset();

        // A queue entry with in_queue 2 is expected to block the upload with queue_error; the
        // neutral button then closes that dialog.
        doc("queue_db/" + activity.getCurrentUserId(), "status", "processing...", "in_queue", "2");
        idle();
        upload.performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(activity.getString(R.string.queue_error)));
        button(DialogInterface.BUTTON_NEUTRAL);

        Server.ref("queue_db/" + activity.getCurrentUserId()).delete();
        doc("settings/queries_exceeded", "queries_exceeded", true);
        idle();
        upload.performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(activity.getString(R.string.queue_error_3)));
        // Neither blocked attempt may write a query.
        assertTrue(FirebaseFirestore.getInstance().collection("queries").get().getResult().getDocuments().isEmpty());
    }

    @Test
    public void sharingUploadsToSharedAndWritesASharedQuery() throws Exception {
        File video = savedVideo("recorder-7");
        showVideoTab();
        selectImageAndVideo(video);
        activity.findViewById(R.id.upload_share_video).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        List<DocumentSnapshot> shared = FirebaseFirestore.getInstance().collection("shared_queries").get().getResult().getDocuments();
        assertEquals(1, shared.size());
        // Shared uploads start unapproved, and their file is expected under shared/<video_id>.
        assertEquals(false, shared.get(0).get("approved"));
        String videoId = (String) shared.get(0).get("video_id");
        assertTrue(FirebaseStorage.getInstance().getReference().child("shared/" + videoId).getDownloadUrl().isSuccessful());
    }

    @Test
    public void queueChangesShowInTheStatus() {
        showVideoTab();
        String queue = "queue_db/" + activity.getCurrentUserId();
        doc(queue, "status", "processing...", "in_queue", "3", "error", false);
        // idleFor moves the main looper 1.1 s ahead, so anything posted with a delay up to that
        // has run before the status is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The expected text is to_be_processed, the in_queue value, status, and the status value,
        // joined with nothing between them.
        assertTrue(shows(activity.getString(R.string.to_be_processed) + "3" + activity.getString(R.string.status) + "processing..."));
        doc(queue, "status", "processing...", "in_queue", "3", "error", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With error set to true, the shown text is expected to switch to queue_update.
        assertTrue(shows(activity.getString(R.string.queue_update)));
        doc(queue, "in_queue", "1");
        idle();
        // An in_queue value of 1 is expected to read back as queue position 0.
        assertEquals(0, UploadManager.getInstance(activity).getQueuePosition());
    }

    @Test
    public void uploadedVideosAreListedAndCanBeDeleted() throws Exception {
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        entry("m1", 0, 1, true, me);
        entry("m2", 0, 1, false, me);
        showCreatePage();
        RecyclerView uploads = list(tab(VideoRecorderResultsFragment.class), R.id.recyclerView);
        // The uploaded list does not fill at once, so the test polls until both entries are there.
        waitFor(() -> uploads.getAdapter().getItemCount() == 2);
        layout(uploads);
        uploads.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete_video).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // Deleting m2 is expected to remove its shared_org_queries_tagged document and write a
        // user_videos_del_queries document carrying the user id.
        assertNull(doc("shared_org_queries_tagged/m2"));
        assertEquals(me, doc("user_videos_del_queries/m2").get("user_id"));
        assertEquals(1, uploads.getAdapter().getItemCount());
    }
}
