package com.calnotia.videorecorder.demo;

import static com.calnotia.videorecorder.demo.Server.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.calnotia.videorecorder.demo.preview.MediaParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens MediaActivity with a MediaParams built for a local mp4 and checks its toolbar menu and the
 * result it returns. preview() passes the params under params_1, the same key the feed uses when a
 * video is tapped. Auto-play shows a finish item, while premium without auto-play shows next and a
 * high-resolution toggle.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    private MediaActivity preview(boolean autoPlay, boolean premium) {
        MediaParams.Builder builder = MediaParams.builder(RuntimeEnvironment.getApplication());
        builder.setVideo("file:///sdcard/video.mp4");
        builder.setAutoPlay(autoPlay);
        builder.setPremium(premium);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaActivity.class).putExtra("params_1", builder.build());
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void finishReturnsOk() {
        MediaActivity activity = preview(true, false);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.menu_finish));
        // With auto-play on and premium off, only the finish item is offered.
        assertNull(menu.findItem(R.id.menu_next));
        shadowOf(activity).clickMenuItem(R.id.menu_finish);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutParamsThePreviewCloses() {
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class).setup().get();
        // Started without params_1, the activity finishes right after setup.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theUpArrowLeavesThePreview() {
        MediaActivity activity = preview(true, false);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nextReturnsTheHighResolutionChoice() {
        MediaActivity activity = preview(false, true);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNull(menu.findItem(R.id.menu_finish));
        // Toggling hq_mode before next sets high_resolution_mode to true in the result intent.
        shadowOf(activity).clickMenuItem(R.id.hq_mode);
        shadowOf(activity).clickMenuItem(R.id.menu_next);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("high_resolution_mode", false));
    }
}
