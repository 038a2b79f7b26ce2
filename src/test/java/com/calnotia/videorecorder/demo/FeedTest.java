/*
 * Drives the home feed through MainActivity against seeded documents and stored objects, and
 * checks what its ParentAdapter holds after each step. Each test seeds data through Server, calls
 * start() to build the activity and wait for the first page, and then fakes scroll stops, spinner
 * choices and clicks. Loads that a scroll stop or sort starts only begin after the main looper is
 * advanced past a delay, so afterDebounce() must come before waitFor(). The fields are set anew by
 * start() and are only valid after it has run.
 */
package com.calnotia.videorecorder.demo;

import static com.calnotia.videorecorder.demo.Server.doc;
import static com.calnotia.videorecorder.demo.Server.entry;
import static com.calnotia.videorecorder.demo.Server.idle;
import static com.calnotia.videorecorder.demo.Server.layout;
import static com.calnotia.videorecorder.demo.Server.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotia.videorecorder.demo.preview.MediaParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private MainActivity activity;
    private ActivityController<MainActivity> controller;
    private RecyclerView feed;

    /**
     * Runs before every test: clears the app singletons and stored documents, writes settings with
     * ads off and marks the first run as done, so no tutorial or first-run dialog covers the feed.
     */
    @Before
    public void setUp() throws Exception {
        Server.reset();
        Server.settings(false);
        Server.firstRunDone();
    }

    /**
     * Builds and resumes MainActivity, waits until the first rows arrive, and lays the feed out so
     * its rows get view holders. It must run before row(), feed or controller are used.
     */
    private ParentAdapter start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        feed = activity.findViewById(R.id.recyclerView);
        ParentAdapter adapter = (ParentAdapter) feed.getAdapter();
        waitFor(() -> !adapter.getChildData().isEmpty());
        layout(feed);
        return adapter;
    }

    /** Four categories of one entry each: the first page shows three rows, the next the fourth. */
    private static void fourCategories() throws Exception {
        Server.tags("Funny", "Music", "Sports", "Dance");
        entry("a1", 0, 1, true, "u1");
        entry("b1", 1, 1, true, "u1");
        entry("c1", 2, 1, true, "u1");
        entry("d1", 3, 1, true, "u1");
    }

    /**
     * Calls RecyclerView's private dispatchOnScrollStateChanged by reflection with
     * SCROLL_STATE_IDLE. This runs the adapters' scroll listeners as a real scroll ending would,
     * without any touch input.
     */
    private static void scrollStopped(RecyclerView view) throws Exception {
        Method dispatch = RecyclerView.class.getDeclaredMethod("dispatchOnScrollStateChanged", int.class);
        dispatch.setAccessible(true);
        dispatch.invoke(view, RecyclerView.SCROLL_STATE_IDLE);
    }

    /**
     * Advances the main looper's clock by 2100 ms, so that delayed load tasks posted by a scroll
     * stop or sort choice run.
     */
    private static void afterDebounce() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    /** The item count that the adapter's notices add up to, as the list follows them. */
    private static int[] noticedCount(RecyclerView.Adapter<?> adapter) {
        // The count lives in a one-element array so the anonymous observer can change it. It
        // starts from the item count at registration, so only notices sent after this call are
        // added or taken away.
        int[] count = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int itemCount) {
                count[0] += itemCount;
            }

            @Override
            public void onItemRangeRemoved(int start, int itemCount) {
                count[0] -= itemCount;
            }
        });
        return count;
    }

    /**
     * Returns the nested horizontal list of the feed row at position. It throws a
     * NullPointerException unless that row has been laid out and bound.
     */
    private RecyclerView row(int position) {
        return feed.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.child_recyclerview);
    }

    @Test
    public void categoriesBecomeRowsOfTheirEntriesByRank() throws Exception {
        Server.tags("Funny", "Music", "Sports");
        entry("a1", 0, 3, true, "u1");
        entry("a2", 0, 9, true, "u1");
        entry("a3", 0, 5, false, "u1");
        entry("b1", 1, 1, true, "u2");
        entry("c1", 2, 1, true, "u3");
        List<List<VideoInfo>> rows = start().getChildData();
        assertEquals(3, rows.size());
        assertEquals("Music", rows.get(1).get(0).getCategory());
        assertEquals(2, rows.get(0).size());
        assertEquals("a2", rows.get(0).get(0).getQueryId());
        assertEquals("a1", rows.get(0).get(1).getQueryId());
        assertTrue(rows.get(0).get(0).getMp4Url().startsWith("file:"));
    }

    @Test
    public void aCategoryWithoutValidEntryIsAnEmptyRowAmongTheOthers() throws Exception {
        Server.tags("Funny", "Music", "Sports");
        entry("a1", 0, 3, true, "u1");
        entry("b1", 1, 1, false, "u2");
        entry("c1", 2, 1, true, "u3");
        List<List<VideoInfo>> rows = start().getChildData();
        assertEquals(3, rows.size());
        assertTrue(rows.get(1).isEmpty());
        assertEquals("c1", rows.get(2).get(0).getQueryId());
        assertEquals(View.GONE, activity.findViewById(R.id.parentShimmerLayout).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextCategoriesUntilAPageFails() throws Exception {
        fourCategories();
        ParentAdapter adapter = start();
        // A stop at the end of the feed first appends a null item at index 3 as a loading slot.
        // The page itself only arrives after the delay.
        scrollStopped(feed);
        assertNull(adapter.getChildData().get(3));
        int[] noticed = noticedCount(adapter);
        afterDebounce();
        waitFor(() -> adapter.getChildData().size() == 4 && adapter.getChildData().get(3) != null);
        assertEquals("Dance", adapter.getChildData().get(3).get(0).getCategory());
        // Whatever the adapter sent while swapping the null slot for the Dance row, the inserts
        // and removals must net out to 4 items.
        assertEquals(4, noticed[0]);

        layout(feed);
        // At the end again, a second null slot makes the size 5. With no fifth category the next
        // page fails, and the slot is removed, which takes the size back to 4.
        scrollStopped(feed);
        assertEquals(5, adapter.getChildData().size());
        afterDebounce();
        waitFor(() -> adapter.getChildData().size() == 4);

        // After that failure, a later scroll to the end still appends a new null slot at index 4.
        feed.scrollBy(0, 1000);
        scrollStopped(feed);
        layout(feed);
        assertNull(adapter.getChildData().get(4));
    }

    @Test
    public void theEndOfARowLoadsTheEntriesAfterItsLast() throws Exception {
        Server.tags("Funny");
        for (int i = 0; i < 8; i++) {
            entry("a" + i, 0, 100 - i, true, "u1");
        }
        ParentAdapter adapter = start();
        assertEquals(6, adapter.getChildData().get(0).size());
        RecyclerView row = row(0);
        layout(row);
        scrollStopped(row);
        int[] noticed = noticedCount(row.getAdapter());
        afterDebounce();
        waitFor(() -> adapter.getChildData().get(0).size() == 8 && adapter.getChildData().get(0).get(7) != null);
        assertEquals("a6", adapter.getChildData().get(0).get(6).getQueryId());
        assertEquals(8, noticed[0]);
    }

    @Test
    public void theEndOfTheFeedWaitsForARowStillLoadingAfterAnEarlierRowAdapterIsCollected() throws Exception {
        Server.tags("Funny", "Music", "Sports", "Dance");
        for (int i = 0; i < 8; i++) {
            entry("b" + i, 1, 100 - i, true, "u1");
        }
        entry("a1", 0, 1, true, "u1");
        entry("c1", 2, 1, true, "u1");
        entry("d1", 3, 1, true, "u1");
        ParentAdapter adapter = start();
        // Starts a load at the end of row 1. Row 1 holds eight entries, so a second page exists
        // and the row stays loading.
        layout(row(1));
        scrollStopped(row(1));
        // Clears the weak reference to row 0's adapter, as when it has been collected, to check
        // that the scan for loading rows still reaches row 1.
        adapter.getChildAdapters().set(0, new WeakReference<>(null));
        scrollStopped(feed);
        // The feed end adds no null slot while row 1 is loading, so the size stays at 3.
        assertEquals(3, adapter.getChildData().size());
    }

    @Test
    public void theEndOfTheFeedStillLoadsWhenARowSortRanJustBefore() throws Exception {
        fourCategories();
        ParentAdapter adapter = start();
        Spinner sort = feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.spinner_sort);
        // Position 1 of the sort spinner starts a reload of row 0 by timestamp.
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 1, 1);
        // The row is bound again while it loads, as when it scrolls out of sight and back.
        adapter.notifyItemChanged(0);
        layout(feed);
        scrollStopped(feed);
        // A row reload that started before the rebind must not block the feed end: the null slot
        // is still appended at index 3.
        assertNull(adapter.getChildData().get(3));
        afterDebounce();
        waitFor(() -> adapter.getChildData().size() == 4 && adapter.getChildData().get(3) != null);
        assertEquals("Dance", adapter.getChildData().get(3).get(0).getCategory());
    }

    @Test
    public void choosingLatestReloadsTheRowByTimestampAndOtherRowsKeepTheirOrder() throws Exception {
        Server.tags("Funny", "Cars", "Music");
        entry("a1", 0, 9, true, "u1");
        entry("a2", 0, 1, true, "u1");
        // a2 has the lower rank but gets timestamp 500, above a1's 90, so ordering by timestamp
        // puts a2 first.
        Server.ref("shared_org_queries_tagged/a2").update(Collections.singletonMap("timestamp", 500));
        for (int i = 1; i <= 4; i++) {
            entry("b" + i, 1, 5 - i, true, "u1");
        }
        // b1 ranks highest (4) but gets timestamp 1, the lowest in row 1. Row 1 keeps rank order
        // while row 0 is sorted by timestamp.
        Server.ref("shared_org_queries_tagged/b1").update(Collections.singletonMap("timestamp", 1));
        entry("c1", 2, 1, true, "u1");
        ParentAdapter adapter = start();
        Spinner sort = feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.spinner_sort);
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 1, 1);
        afterDebounce();
        waitFor(() -> adapter.getChildData().get(0).size() == 2 && adapter.getChildData().get(0).get(1) != null);
        assertEquals("a2", adapter.getChildData().get(0).get(0).getQueryId());

        layout(feed);
        layout(row(1));
        scrollStopped(row(1));
        afterDebounce();
        // The page after b1 to b4 is empty, so row 1 ends loading with its 4 entries. Scrolling
        // past them once more appends a null slot at index 4.
        waitFor(() -> !adapter.getChildAdapters().get(1).get().isLoading());
        assertEquals(4, adapter.getChildData().get(1).size());
        row(1).scrollBy(1000, 0);
        scrollStopped(row(1));
        layout(row(1));
        assertNull(adapter.getChildData().get(1).get(4));
    }

    @Test
    public void aSortThatFoundNothingCanBeChosenBack() throws Exception {
        Server.tags("Funny");
        entry("a1", 0, 9, true, "u1");
        Map<String, Object> untimed = doc("shared_org_queries_tagged/a1");
        // Without a timestamp field, a1 is left out of any query ordered by timestamp, so sorting
        // by latest gives an empty row.
        untimed.remove("timestamp");
        Server.ref("shared_org_queries_tagged/a1").set(untimed);
        ParentAdapter adapter = start();
        Spinner sort = feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.spinner_sort);
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 1, 1);
        afterDebounce();
        waitFor(() -> !adapter.getChildAdapters().get(0).get().isLoading());
        assertTrue(adapter.getChildData().get(0).isEmpty());
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 0, 0);
        // The choice is stored as spinner_0 in the preferences file. The default of 1 proves that
        // 0 was written.
        assertEquals(0, activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("spinner_0", 1));
        afterDebounce();
        waitFor(() -> adapter.getChildData().get(0).size() == 1 && adapter.getChildData().get(0).get(0) != null);
        assertEquals("a1", adapter.getChildData().get(0).get(0).getQueryId());
    }

    @Test
    public void choosingRandomReloadsTheRowAroundARandomIdSkippingEntriesWithoutObjects() throws Exception {
        Server.tags("Funny");
        entry("!b", 0, 1, true, "u1");
        entry("!a", 0, 2, true, "u1");
        entry("!c", 0, 3, true, "u1");
        ParentAdapter adapter = start();
        // Deletes the local file behind !c's gif, so the random sort must skip !c and keep only !a
        // and !b, ordered by id.
        new File(FirebaseStorage.getInstance().getReference().child("gif/!c.gif").getDownloadUrl().getResult().getPath()).delete();
        Spinner sort = feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.spinner_sort);
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 2, 2);
        afterDebounce();
        waitFor(() -> adapter.getChildData().get(0).size() == 2 && adapter.getChildData().get(0).get(1) != null);
        assertEquals("!a", adapter.getChildData().get(0).get(0).getQueryId());
        assertEquals("!b", adapter.getChildData().get(0).get(1).getQueryId());
    }

    @Test
    public void aSortChangeWhileARowLoadsIsRefused() throws Exception {
        Server.tags("Funny");
        for (int i = 0; i < 8; i++) {
            entry("a" + i, 0, 100 - i, true, "u1");
        }
        ParentAdapter adapter = start();
        RecyclerView row = row(0);
        layout(row);
        // Row 0 is now loading its second page, with a null slot that makes its size 7.
        scrollStopped(row);
        Spinner sort = feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.spinner_sort);
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 1, 1);
        assertEquals(activity.getString(R.string.please_wait_loading), ShadowToast.getTextOfLatestToast());
        // The refused choice is not stored, and the row keeps its 7 items, slot included.
        assertEquals(0, activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("spinner_0", 0));
        assertEquals(7, adapter.getChildData().get(0).size());
    }

    @Test
    public void leavingTheHomeScreenEndsItsThreadAndItsIconRefresh() throws Exception {
        Server.tags("Funny");
        entry("a1", 0, 7, true, "u1");
        start();
        // Threads named HandlerThread that are alive are counted before and after the activity is
        // destroyed. Exactly one must end.
        List<Thread> before = handlerThreads();
        controller.pause().stop().destroy();
        waitFor(() -> handlerThreads().size() == before.size() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds of looper time no task is left scheduled on the main looper, so no
        // repeating icon refresh is still posting itself.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * Finds live threads whose name is exactly "HandlerThread" among all threads the JVM reports.
     */
    private static List<Thread> handlerThreads() {
        List<Thread> found = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("HandlerThread") && thread.isAlive()) {
                found.add(thread);
            }
        }
        return found;
    }

    @Test
    public void ratingWritesTheNewRankOnceOnly() throws Exception {
        Server.tags("Funny");
        entry("a1", 0, 7, true, "u1");
        start();
        layout(row(0));
        View item = row(0).findViewHolderForAdapterPosition(0).itemView;
        item.findViewById(R.id.usr_rate_up).performClick();
        // Rank 7 plus one up vote gives 8. The down vote that follows must not write again.
        assertEquals(8, doc("shared_org_queries_tagged/a1").get("rank"));
        item.findViewById(R.id.usr_rate_down).performClick();
        assertEquals(8, doc("shared_org_queries_tagged/a1").get("rank"));
    }

    @Test
    public void tappingAVideoPlaysItsMp4() throws Exception {
        Server.tags("Funny");
        entry("a1", 0, 7, true, "u1");
        List<VideoInfo> row = start().getChildData().get(0);
        layout(row(0));
        row(0).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), started.getComponent().getClassName());
        // The MediaActivity intent carries a MediaParams under params_1, whose video URI must
        // equal the row's mp4 URL.
        assertEquals(row.get(0).getMp4Url(), ((MediaParams) started.getSerializableExtra("params_1")).getVideoUri());
    }

    @Test
    public void theProfileDialogFlagsAndRetagsUncategorizedEntries() throws Exception {
        Server.tags("Uncategorized", "Music");
        entry("a1", 0, 7, true, "u1");
        entry("b1", 1, 7, true, "u1");
        start();
        layout(row(0));
        row(0).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.usr_icon).performClick();
        idle();
        DialogFragment profile = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_profile");
        View view = profile.requireView();
        assertEquals("a1.mp4", ((TextView) view.findViewById(R.id.video_id)).getText().toString());
        // Recreating the activity must bring back the profile dialog with the same entry. The view
        // is looked up again because the old fragment's view belongs to the destroyed activity.
        controller.recreate();
        idle();
        activity = controller.get();
        profile = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_profile");
        view = profile.requireView();
        assertEquals("a1.mp4", ((TextView) view.findViewById(R.id.video_id)).getText().toString());
        view.findViewById(R.id.btn_flag_content).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(true, doc("shared_org_queries_tagged/a1").get("flagged"));

        View update = view.findViewById(R.id.btn_update_category);
        assertEquals(View.VISIBLE, update.getVisibility());
        // The first click opens the category choice, the tag picks Music (index 1 in the tag
        // list), the second click asks to confirm, and confirming writes category 1.
        update.performClick();
        view.findViewById(R.id.tag_music).performClick();
        update.performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, doc("shared_org_queries_tagged/a1").get("category"));
    }
}
