/*
 * Starts MainActivity under Robolectric and checks that the home screen shows its bottom
 * navigation, camera and upload buttons, and that the current user id is stored under "user_id" in
 * the "preferences" shared preferences.
 */
package com.calnotia.videorecorder.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsHomeAndStoresUser() {
        // setup() runs the activity through create, start and resume, so its views exist when
        // looked up.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertNotNull(activity.findViewById(R.id.bottom_navigation));
        assertNotNull(activity.findViewById(R.id.camera_btn));
        assertNotNull(activity.findViewById(R.id.btn_upload));
        assertEquals(activity.getCurrentUserId(),
                activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("user_id", null));
    }
}
