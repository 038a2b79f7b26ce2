/*
 * Shadow of MediaMetadataRetriever that answers the way a device would whenever a test registered
 * nothing for the source. Code that reads any video still gets a frame, a length and a video
 * track.
 */
package com.calnotia.videorecorder.demo;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * What the device's media decoder gives for a video that no test registered: a frame, a duration
 * of one second, and a video track.
 */
@Implements(MediaMetadataRetriever.class)
public class DeviceMedia extends ShadowMediaMetadataRetriever {
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap frame = super.getFrameAtTime(timeUs, option);
        // The fallback frame is a blank 64×64 ARGB bitmap.
        return frame != null ? frame : Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        String value = super.extractMetadata(keyCode);
        // Registered values win, so a test's 40000 duration comes back unchanged. Only missing
        // keys get 1000 ms or yes.
        if (value == null && keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION) {
            return "1000";
        }
        if (value == null && keyCode == MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) {
            return "yes";
        }
        return value;
    }
}
