/*
 * Checks the app's shared helpers under Robolectric, one by one, by asserting on the values they
 * return rather than on a running screen. Each test builds its own inputs. Messages are checked
 * through the Bundle keys that receivers read, and graphics through real pixels or through a
 * Canvas subclass that records each circle drawn. Layout decorations are checked through item
 * offsets taken from a grid that has been laid out. The grid and dots helpers serve several tests,
 * and the file test leaves its files in the application's files dir.
 */
package com.calnotia.videorecorder.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {
    @Test
    public void messagesCarryTheirPayloadUnderTheReadKeys() {
        List<List<VideoInfo>> rows = new ArrayList<>();
        // The first argument becomes what and the row list goes into the data Bundle under
        // "itemList"; a receiver reading any other key would get null.
        Message list = Utils.buildItemListMessage(1, rows);
        assertEquals(1, list.what);
        assertEquals(rows, list.getData().getSerializable("itemList"));
        List<String> cursors = new ArrayList<>(Arrays.asList("x"));
        // Here 4 is what and the empty list is the payload, while 2 and the cursor list travel
        // under "sub_position" and "sub_counter_storage".
        Message items = Utils.buildItemsMessage(4, new ArrayList<>(), 2, cursors);
        assertEquals(2, items.getData().getInt("sub_position"));
        assertEquals(cursors, items.getData().getSerializable("sub_counter_storage"));
        // Only what is checked: it takes the first argument, 6, and the 3 is not asserted.
        assertEquals(6, Utils.buildPositionMessage(6, 3).what);
        // A string reply is read back under "MESSAGE_BODY", the same key the pool thread's reply
        // is read from below.
        assertEquals("done", Utils.buildStringMessage(1, "done").getData().getString("MESSAGE_BODY"));
    }

    @Test
    public void theBackgroundThreadTakesWorkAndReportsItDoneASecondLater() throws Exception {
        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        // The listener may run on another thread, so the reply body is handed over through a
        // thread-safe queue.
        MessageListener receiver = msg -> done.add(msg.getData().getString("MESSAGE_BODY"));
        PoolManagerThread thread = new PoolManagerThread("pool");
        thread.setReceiver(receiver);
        thread.start();
        // Work number 1 is queued on the thread, and its reply body is expected to end in "
        // completed".
        thread.getHandler().sendEmptyMessage(1);
        // Five seconds leaves room for the one-second delay; on timeout poll returns null, and
        // endsWith then fails the test with a NullPointerException.
        String reply = done.poll(5, TimeUnit.SECONDS);
        assertTrue(reply, reply.endsWith(" completed"));
        thread.quit();
        // The thread holds the receiver weakly.
        java.lang.ref.Reference.reachabilityFence(receiver);
    }

    /**
     * Native graphics mode makes Robolectric really draw into bitmaps, so getPixel returns the
     * drawn colours.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fitBitmapCentresTheWholeSource() {
        // The expected pixels follow from keeping the 2:1 ratio: fitted into 256 by 256, the
        // picture is 256 wide and 128 tall, centred on rows 64 to 191.
        Bitmap wide = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        Bitmap fitted = Utils.fitBitmap(wide, 256, 256);
        assertEquals(256, fitted.getWidth());
        assertEquals(Color.RED, fitted.getPixel(128, 128));
        // Row 20 lies in the top band outside the picture, which stays 0, fully transparent.
        assertEquals(0, fitted.getPixel(128, 20));
    }

    @Test
    public void datesFollowTheDefaultFormat() {
        // 86,400,000 ms is one day after the epoch; the expected text also uses the default locale
        // and time zone, so the check holds wherever it runs.
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(86_400_000L)), Utils.formatDateTime(86_400_000L));
    }

    @Test
    public void videoFilesSortNewestFirstCompareByFilesAndDeleteBoth() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File oldVideo = new File(dir, "old.mp4");
        File newVideo = new File(dir, "new.mp4");
        File thumbnail = new File(dir, "t.jpg");
        oldVideo.createNewFile();
        newVideo.createNewFile();
        thumbnail.createNewFile();
        // Only the modification times differ, 1,000,000 against 2,000,000 ms, so they alone decide
        // the order.
        oldVideo.setLastModified(1_000_000L);
        newVideo.setLastModified(2_000_000L);
        VideoFile older = VideoFile.create(oldVideo, thumbnail);
        VideoFile newer = VideoFile.create(newVideo, thumbnail);
        List<VideoFile> videos = new ArrayList<>(Arrays.asList(older, newer));
        // Natural ordering puts the larger modification time first.
        Collections.sort(videos);
        assertEquals(newer, videos.get(0));
        // Equality follows the two files: a fresh object over the same video and thumbnail equals
        // the old one, and a different thumbnail makes it unequal.
        assertEquals(older, VideoFile.create(oldVideo, thumbnail));
        assertFalse(older.equals(VideoFile.create(oldVideo, newVideo)));
        older.deleteFiles();
        assertFalse(oldVideo.exists());
        assertFalse(thumbnail.exists());
    }

    @Test
    public void adConfigReadsEveryKeyAndRejectsAMissingOne() {
        JsonObject json = new JsonObject();
        // Seven numeric and six boolean keys are filled with 7 or true, which leaves
        // "current_version" as the only missing key.
        for (String key : new String[] {"max_ads", "reset_ads", "max_video_duration_free", "max_video_duration_premium",
                "max_video_duration_upload", "num_server_split", "rewards_ads_num"}) {
            json.addProperty(key, 7);
        }
        for (String key : new String[] {"ads_active", "new_community_active", "inter_ads", "rewards_ads", "replace_ads", "skip_button"}) {
            json.addProperty(key, true);
        }
        // A missing key surfaces as a NullPointerException from the constructor rather than as a
        // default value.
        assertThrows(NullPointerException.class, () -> new AdConfig(json));
        // The version is given as a string; once it is present, the same object parses.
        json.addProperty("current_version", "2");
        AdConfig config = new AdConfig(json);
        assertEquals(7, config.getMaxVideoDurationUpload());
        assertTrue(config.isSkipButton());
    }

    /**
     * Builds a list of fixed 100 by 100 views in span columns; Server.layout is relied on to lay
     * it out, so that holders exist for the positions asked for.
     */
    private static RecyclerView grid(int items, int span) {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new GridLayoutManager(RuntimeEnvironment.getApplication(), span));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                // The holder is an empty anonymous subclass because ViewHolder is abstract.
                return new RecyclerView.ViewHolder(item) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return items;
            }
        });
        Server.layout(list);
        return list;
    }

    /**
     * Asks the decoration for the offsets of the view at position; a position that is not laid out
     * gives a null holder and a NullPointerException.
     */
    private static Rect offsets(RecyclerView.ItemDecoration decoration, RecyclerView list, int position) {
        Rect rect = new Rect();
        decoration.getItemOffsets(rect, list.findViewHolderForAdapterPosition(position).itemView, list, new RecyclerView.State());
        return rect;
    }

    @Test
    public void gridSpacingSplitsTheGapBetweenColumns() {
        RecyclerView list = grid(4, 2);
        // With the edge included and 2 columns, position 0 (column 0, row 0) gets the full 8 on
        // its outer left and top, half the gap (4) on its inner right, and 8 below. Position 3
        // (column 1, row 1) mirrors it with 4 left and 8 right, and its top is 0 because the 8
        // below row 0 already fills that gap.
        assertEquals(new Rect(8, 8, 4, 8), offsets(new GridSpacingDecoration(2, 8, true), list, 0));
        assertEquals(new Rect(4, 0, 8, 8), offsets(new GridSpacingDecoration(2, 8, true), list, 3));
        // Without the edge the outer sides get nothing: position 0 keeps only 4 on its inner
        // right, and position 2, column 0 of the second row, adds 8 on top as the row gap.
        assertEquals(new Rect(0, 0, 4, 0), offsets(new GridSpacingDecoration(2, 8, false), list, 0));
        assertEquals(new Rect(0, 8, 4, 0), offsets(new GridSpacingDecoration(2, 8, false), list, 2));
    }

    /**
     * Draws the dots into a Canvas subclass that records only each circle's paint style, in
     * drawing order; no pixels are drawn.
     */
    private static List<Paint.Style> dots(RecyclerView list) {
        List<Paint.Style> drawn = new ArrayList<>();
        new DotsDecoration(10, 20, 30, Color.WHITE, Color.WHITE).onDrawOver(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                drawn.add(paint.getStyle());
            }
        }, list, new RecyclerView.State());
        return drawn;
    }

    @Test
    public void dotsShowThreeOutlinesOrOneAndFillTheCurrent() {
        // Six items draw three outlined dots and then one filled dot, and two items draw one
        // outline and one fill; in both cases the filled dot comes last.
        assertEquals(Arrays.asList(Paint.Style.STROKE, Paint.Style.STROKE, Paint.Style.STROKE, Paint.Style.FILL), dots(grid(6, 1)));
        assertEquals(Arrays.asList(Paint.Style.STROKE, Paint.Style.FILL), dots(grid(2, 1)));
        // The third constructor argument, 30, comes back as the item's top offset.
        assertEquals(30, offsets(new DotsDecoration(10, 20, 30, Color.WHITE, Color.WHITE), grid(1, 1), 0).top);
    }

    @Test
    public void thePagerIgnoresTouchAndTurnsPagesIn350Ms() throws Exception {
        // The pager is placed in an activity that has been set up, so it has a window to lay out
        // in.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPagerAdapter pager = new ViewPagerAdapter(host);
        host.setContentView(pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are the views themselves, so a page matches its key by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
        });
        Server.layout(pager);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // Both calls return false for a plain down event: the pager neither intercepts touch nor
        // consumes it.
        assertFalse(pager.onInterceptTouchEvent(down));
        assertFalse(pager.onTouchEvent(down));
        // A smooth move starts the ViewPager's scroller, whose duration is what this test reads.
        pager.setCurrentItem(1, true);
        // The scroller is private in the androidx ViewPager, so it is read by reflection; if the
        // library renames the field, this fails with NoSuchFieldException.
        Field field = androidx.viewpager.widget.ViewPager.class.getDeclaredField("mScroller");
        field.setAccessible(true);
        assertEquals(350, ((Scroller) field.get(pager)).getDuration());
    }

    @Test
    public void queryResultsAreCutToTheRecordedBatchSizes() {
        UploadManager manager = new UploadManager(RuntimeEnvironment.getApplication());
        VideoInfo a = new VideoInfo();
        VideoInfo b = new VideoInfo();
        List<VideoInfo> first = new ArrayList<>(Arrays.asList(a, b));
        List<VideoInfo> second = new ArrayList<>(Collections.singletonList(a));
        // The manager keeps the caller's lists but records their sizes, 2 and 1, when they are
        // set. first, grown to 3, is cut back to its first 2 items. second, cleared to 0, is
        // already under its 1 and comes back empty.
        manager.setQueryResults(Arrays.asList(first, second));
        first.add(new VideoInfo());
        second.clear();
        List<List<VideoInfo>> results = manager.getQueryResults();
        assertEquals(Arrays.asList(a, b), results.get(0));
        assertTrue(results.get(1).isEmpty());
    }
}
