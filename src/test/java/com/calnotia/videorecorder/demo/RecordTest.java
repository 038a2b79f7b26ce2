/*
 * Walks the camera button through MainActivity's permission request, its CameraActivity launch and
 * the handling of each result. The permission request must be answered before the camera intent is
 * started, so each step reads the next started activity in that order. A good recording must leave
 * a video and a thumbnail and move the pager to page 2, while a cancel or error goes back to page
 * 0.
 */
package com.calnotia.videorecorder.demo;

import static com.calnotia.videorecorder.demo.Server.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * The permissions granted together before the camera opens. Every path through the camera
     * button expects them to be granted.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WAKE_LOCK, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private MainActivity activity;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        Server.reset();
        Server.firstRunDone();
        // Server.settings is not written here, so these tests do not depend on the feed's
        // settings.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pager = activity.findViewById(R.id.pager);
    }

    /**
     * Clicks the camera button and returns the intent started for a result. It expects the
     * permissions to be granted already, so no request comes first.
     */
    private Intent openCamera() {
        activity.findViewById(R.id.camera_btn).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void theCameraPageAsksForPermissionsAndRecordsIntoTheReservedFile() throws Exception {
        activity.findViewById(R.id.camera_btn).performClick();
        idle();
        Intent permissions = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, permissions.getAction());
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(activity).receiveResult(permissions, Activity.RESULT_OK, new Intent()
                .putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, PERMISSIONS)
                .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, new int[PERMISSIONS.length]));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The Params extra is a java.net.URI of the file reserved for the recording, named
        // recorder- followed by digits.
        File reserved = new File((URI) camera.getSerializableExtra("Params"));
        assertTrue(reserved.getName().matches("recorder-\\d+\\.mp4"));
        // Writes 1024 bytes so the file is not empty when the result comes back.
        try (FileOutputStream out = new FileOutputStream(reserved)) {
            out.write(new byte[1024]);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(reserved)));
        idle();
        assertEquals(reserved, activity.getRecordedVideo().getVideoFile());
        // The thumbnail made from the recording must hold data.
        assertTrue(activity.getRecordedVideo().getThumbnailFile().length() > 0);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void aCanceledOrFailedRecordingGoesBackHome() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(activity).receiveResult(openCamera(), Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(0, pager.getCurrentItem());

        shadowOf(activity).receiveResult(openCamera(), Activity.RESULT_FIRST_USER,
                new Intent().putExtra("error", new IllegalStateException("camera failed")));
        idle();
        assertEquals(0, pager.getCurrentItem());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("camera failed", message.getText().toString());
    }
}
