/*
 * Gets camera, audio and storage permissions, then starts CameraActivity to record into a freshly
 * created file and reports the outcome to the host through RecordingListener. Becoming visible
 * starts the flow. Permission results and the return from the app settings screen both land in
 * retryPermissionRequest, which either records, asks again or sends the user to settings. When
 * recording succeeds, the first sync frame becomes a JPEG thumbnail next to the video, and both
 * files go to the listener. The videoFile and thumbnailFile fields carry the pending pair from
 * launchCamera to onActivityResult.
 */
package com.calnotia.videorecorder.demo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class VideoRecorderRequestFragment extends Fragment {
    /**
     * The two request codes let onActivityResult tell the camera result apart from the return from
     * the settings screen.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1800;
    private static final int REQUEST_CODE_CAMERA_ACTIVITY = 2900;

    private static final String[] PERMISSIONS = new String[] {

            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private File videoFile;
    private File thumbnailFile;
    private RecordingListener listener;

    /**
     * Requests permissions if needed and launches {@link CameraActivity} if permissions are
     * granted.
     */
    private void ensurePermissionsThenRecord() {
        if (hasAllPermissions()) {
            launchCamera();
        } else {
            requestPermissions(PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        }
    }

    /**
     * An existing pending pair is reused, so only a successful recording, which clears both
     * fields, leads to new files.
     */
    private void createOutputFiles() {
        if (videoFile != null && thumbnailFile != null) {
            return;
        }
        File dir = getContext().getExternalFilesDir(null);
        try {
            while (true) {
                // Math.random() lies in [0,1), so number runs from 0 to Integer.MAX_VALUE-1. For
                // example, 0.5 gives 1073741823 and the files recorder-1073741823.mp4 and
                // recorder-1073741823.jpg.
                int number = (int) (Math.random() * Integer.MAX_VALUE);
                videoFile = new File(dir,  "recorder-" + Integer.toString(number) + ".mp4");
                // The pair is kept only if both names are newly created. If the thumbnail name is
                // taken, the new video file is deleted and another number is tried.
                if (!videoFile.exists() && videoFile.createNewFile()) {
                    thumbnailFile = new File(dir,  "recorder-" + Integer.toString(number) + ".jpg");
                    if (!thumbnailFile.exists() && thumbnailFile.createNewFile()) {
                        return;
                    }
                    videoFile.delete();
                }
            }
        } catch (IOException e) {
            // An IOException from createNewFile is rethrown unchecked to the caller of
            // launchCamera.
            throw new RuntimeException(e);
        }
    }

    /**
     * Launches the camera if permissions are granted, otherwise asks for them again or
     * points the user to the app details screen.
     */
    private void retryPermissionRequest() {
        if (hasAllPermissions()) {
            launchCamera();
        } else if (shouldShowAnyRationale()) {
            requestPermissions(PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        } else {
            new AlertDialog.Builder(getContext())
                    .setTitle("Need permissions")
                    .setMessage(
                            "You have set permissions to never show. "
                                    + "You must enable them in the app details screen to record "
                                    + "video.")
                    .setPositiveButton(
                            "App Details",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openAppSettings();
                                }
                            })
                    .show();
        }
    }

    /**
     * Launches the camera activity where the user can record a video.
     */
    private void launchCamera() {
        createOutputFiles();
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        // The video file's java.net.URI is passed as a Serializable extra under Params.
        intent.putExtra("Params", videoFile.toURI());
        startActivityForResult(intent, REQUEST_CODE_CAMERA_ACTIVITY);
    }

    /**
     * Opens the system app settings where permissions can be manually enabled.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(
                Uri.parse(
                        "package:" + Objects.requireNonNull(getContext()).getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // Started for result with the permission code, so coming back from settings runs
        // retryPermissionRequest again.
        startActivityForResult(intent, REQUEST_CODE_PERMISSIONS);
    }

    /**
     * Returns true if all requested permissions are granted.
     */
    public boolean hasAllPermissions() {
        // Stops at the first permission not granted.
        for (String permission : PERMISSIONS) {
            int selfPermission = androidx.core.content.ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()),
                    permission);
            if (selfPermission != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if any of the requested permissions should show rationale.
     */
    public boolean shouldShowAnyRationale() {
        for (String permission : PERMISSIONS) {
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_CAMERA_ACTIVITY:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // A recording counts only if the result carries a data URI and the file
                        // has bytes. Otherwise the video file is deleted.
                        if (data.getData() != null && videoFile.length() > 0) {
                            MediaMetadataRetriever m = new MediaMetadataRetriever();
                            m.setDataSource(videoFile.getAbsolutePath());
                            // OPTION_NEXT_SYNC picks the first sync frame at or after time 0, and
                            // the result can be null when no frame is found.
                            Bitmap preImage = m.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                            try { m.release(); } catch (IOException e) { e.printStackTrace(); }
                            // On this failure both fields stay set, so the next launch reuses the
                            // same file pair.
                            if (preImage == null){
                                new AlertDialog.Builder(getContext())
                                        .setCancelable(false)
                                        .setTitle(R.string.error)
                                        .setMessage("Error getting frame information...")
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                            } else {
                                // The frame is passed through Utils.fitBitmap with 256 by 256,
                                // then written as JPEG at quality 100 into the pending thumbnail
                                // file.
                                Bitmap bitmap = Utils.fitBitmap(preImage, 256, 256);
                                /* Write thumbnail to file */
                                FileOutputStream out = null;
                                try {
                                    out = new FileOutputStream(thumbnailFile);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                try { out.close(); } catch (IOException e) { e.printStackTrace(); }
                                listener.onVideoRecorded(VideoFile.create(videoFile, thumbnailFile));
                                // Clearing both fields after reporting makes the next launch
                                // create a new pair instead of writing over this one.
                                videoFile = null;
                                thumbnailFile = null;
                            }
                        } else {
                            if (videoFile != null && videoFile.exists()) {
                                videoFile.delete();
                            }
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        listener.onRecordingAborted();
                        break;
                    // Result code 1 equals Activity.RESULT_FIRST_USER. The camera activity must
                    // then put a Serializable Exception under error, whose message is shown before
                    // an abort is reported.
                    case 1:
                        Exception e = (Exception)data.getSerializableExtra("error");
                        new AlertDialog.Builder(getContext())
                                .setCancelable(false)
                                .setTitle(R.string.error)
                                .setMessage(e.getMessage())
                                .setPositiveButton(R.string.ok, null)
                                .show();
                        listener.onRecordingAborted();
                        break;
                }
                break;
            case REQUEST_CODE_PERMISSIONS:
                retryPermissionRequest();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement RecordingListener, or this cast throws
        // ClassCastException during attach.
        listener = (RecordingListener) context;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_video_recorder_request,
                container,
                false);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                // grantResults is not read; retryPermissionRequest checks the current state again
                // instead.
                retryPermissionRequest();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Request permissions when the fragment becomes visible.
        if (isVisibleToUser) {
            // The flow restarts each time the page becomes visible, so returning to it can start a
            // new recording.
            ensurePermissionsThenRecord();
        }
    }

    /**
     * Implemented by the host activity. onVideoRecorded receives the video and thumbnail pair, and
     * onRecordingAborted signals a cancel or a camera error.
     */
    public interface RecordingListener {
        void onRecordingAborted();

        void onVideoRecorded(VideoFile source);
    }
}
