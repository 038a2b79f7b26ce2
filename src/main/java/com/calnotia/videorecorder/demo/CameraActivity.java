/*
 * Records one video into a file named by the launching intent and hands it back as the activity
 * result. onCreate sets the camera view to video mode, reads the output URI, runs a tutorial
 * sequence and wires the buttons. The record button toggles between starting a take into that file
 * and stopping it, timing each take. RecordingListener reacts to camera events, and on a finished
 * take it stores the file in videoFile and sets RESULT_OK with its file URI. Confirm ends the
 * activity as it stands, while the discard and error paths delete the files first and set
 * RESULT_CANCELED or RESULT_FIRST_USER.
 */
package com.calnotia.videorecorder.demo;

import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Mode;

import java.io.File;
import java.net.URI;
import java.security.InvalidParameterException;

/**
 * Activity responsible for recording video
 */
public class CameraActivity extends AppCompatActivity {

  /**
   * Listener for camera events
   */
  private class RecordingListener extends CameraListener {

    @Override
    public void onCameraError(@NonNull CameraException exception) {
      super.onCameraError(exception);
      // force is true here, so camera failures use LENGTH_LONG rather than the short duration of
      // the status toasts.
      showToast("Got CameraException #" + exception.getReason(), true);
    }

    @Override
    public void onVideoRecordingEnd() {
      super.onVideoRecordingEnd();
      showToast("Video taken. Processing...", false);
    }

    @Override
    public void onVideoRecordingStart() {
      showToast("Video started...", false);
      super.onVideoRecordingStart();
    }

    /**
     * Called when video is taken.
     */
    @Override
    public void onVideoTaken(@NonNull VideoResult result) {
      super.onVideoTaken(result);
      // videoFile is kept so deleteFiles can remove this take if the user records again, discards,
      // or an error finishes the activity.
      videoFile = result.getFile();
      Intent intent = new Intent();
      intent.setData(Uri.fromFile(videoFile));
      // Only the result is set here and the activity stays open; pressing confirm later calls
      // finish, so the caller receives this intent with the file URI.
      setResult(RESULT_OK, intent);
    }

    @Override
    public void onZoomChanged(float newValue, @NonNull float[] bounds,
        @Nullable PointF[] fingers) {
      super.onZoomChanged(newValue, bounds, fingers);
      showToast("Zoom:" + newValue, false);
    }

    @Override
    public void onExposureCorrectionChanged(float newValue, @NonNull float[] bounds,
        @Nullable PointF[] fingers) {
      super.onExposureCorrectionChanged(newValue, bounds, fingers);
      showToast("Exposure correction:" + newValue, false);
    }

    // Deliberately ignored, without the default handling.
    @Override
    public void onCameraOpened(com.otaliastudios.cameraview.CameraOptions data) {
    }
  }

  /**
   * The file that the video is stored at.
   */
  protected File videoFile;

  /**
   * Temporary file that is deleted together with the video file.
   */
  protected File tempFile;

  /**
   * Camera view instance
   */
  private CameraView cameraView;
  private long recordStartTime;
  boolean isRecording;
  boolean hasPreviousVideo;
  private long recordDuration;

  private Flash flashMode;
  private URI outputUri;

  /**
   * Deletes the current video and temp file and clears each reference after deleting it, so a
   * repeated call does nothing for it. Nothing is deleted while outputUri is null, which is the
   * case when the intent carried no "Params" extra.
   */
  public void deleteFiles() {
    if (outputUri == null) {
      return;
    }
    if (videoFile != null && videoFile.exists()) {
      videoFile.delete();
      videoFile = null;
    }
    if (tempFile != null && tempFile.exists()) {
      tempFile.delete();
      tempFile = null;
    }
  }

  /**
   * Cancels the session: removes any recorded files, closes the camera and finishes with
   * RESULT_CANCELED, which replaces a RESULT_OK set earlier by onVideoTaken.
   */
  public void discardVideo() {
    deleteFiles();
    closeCamera();
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * Reads the output location as a serializable java.net.URI under the "Params" extra; a missing
   * value finishes the activity with an error result and returns false.
   */
  protected boolean readIntentParams() {
    Intent intent = getIntent();
    outputUri = (URI) intent.getSerializableExtra("Params");
    if (outputUri == null) {
      finishWithError(new InvalidParameterException(
          "Intent did not have CameraActivity.REQUEST_PARAMS_KEY set."));
      return false;
    }
    return true;
  }

  /**
   * Closing is skipped when no output URI was read.
   */
  protected void closeCamera() {
    if (outputUri == null) {
      return;
    }
    cameraView.close();
  }

  @Override
  public void onBackPressed() {
    // Ask before discarding a recorded video
    if (recordDuration > 0) {
      // recordDuration is only set when a take is stopped, so this dialog appears only after a
      // stopped take; it is not cancelable, and its cancel button (null listener) just dismisses
      // and keeps the video.
      new com.google.android.material.dialog.MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
          .setCancelable(false).setTitle(R.string.are_you_sure)
          .setMessage(R.string.discard_video_msg)
          .setPositiveButton(R.string.confirm, (dialog, which) -> {
            discardVideo();
            finish();
          })
          .setNegativeButton(R.string.cancel, null)
          .show();
    } else {
      discardVideo();
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_camera);

    // Set the video recording properties
    isRecording = false;
    hasPreviousVideo = false;
    // flashMode holds the toggle state; ON is applied to the camera as Flash.TORCH, which keeps
    // the light on for the whole take.
    flashMode = Flash.OFF;

    // Initialize camera view
    cameraView = findViewById(R.id.camera);
    cameraView.setMode(Mode.VIDEO);
    // Caps snapshot size at 1024 by 1024 pixels.
    cameraView.setSnapshotMaxHeight(1024);
    cameraView.setSnapshotMaxWidth(1024);
    cameraView.setLifecycleOwner(this);
    cameraView.addCameraListener(new RecordingListener());

    // Must run before any recording, since the record button writes to the file at outputUri.
    readIntentParams();

    // UI Elements
    ImageButton recordBtn = findViewById(R.id.record_button);
    ImageButton confirmBtn = findViewById(R.id.confirm_button);
    ImageButton cancelBtn = findViewById(R.id.cancel_button);
    ImageButton switchCameraBtn = findViewById(R.id.switch_camera_button);
    ImageButton flashBtn = findViewById(R.id.flash_button);

    // Show tutorial screen
    e.d.a.f.a sequence = e.d.a.f.a.m.a(this);
    e.d.a.a sequenceStep = new e.d.a.a();
    sequenceStep.a(100L);
    sequenceStep.a("view_camera_1");
    sequenceStep.a(cameraView);
    sequenceStep.a((CharSequence)
        ("For best results - keep head and camera within circle and steady. Have a static background. Note only works on the head. "
            + "Other body parts might worsen the results. Imagine to make a passport picture as reference."));
    sequenceStep.a(e.d.a.g.c_2.MINIMUM);
    sequenceStep.a(e.d.a.g.d_2.CENTER);
    sequenceStep.a(Float.valueOf(12F));
    sequenceStep.a(true);
    sequence.a(sequenceStep);

    sequenceStep = new e.d.a.a();
    sequenceStep.a(100L);
    sequenceStep.a("view_camera_2");
    sequenceStep.a(recordBtn);
    sequenceStep.a((CharSequence)
        ("Press the record button once to start recording. "
            + "Another time to stop recording your video."));
    sequenceStep.a(e.d.a.g.c_2.MINIMUM);
    sequenceStep.a(e.d.a.g.d_2.CENTER);
    sequenceStep.a(true);
    sequence.a(sequenceStep);

    sequenceStep = new e.d.a.a();
    sequenceStep.a(100L);
    sequenceStep.a("view_camera_3");
    sequenceStep.a(confirmBtn);
    sequenceStep.a((CharSequence)
        "Once recorded. A confirm button will appear. Press here to continue.");
    sequenceStep.a(e.d.a.g.c_2.NORMAL);
    sequenceStep.a(true);
    sequence.a(sequenceStep);

    sequence.d();

    switchCameraBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Switches between the front and back camera.
            cameraView.toggleFacing();
          }
        });

    flashBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (flashMode == Flash.OFF) {
              flashMode = Flash.ON;
              cameraView.setFlash(Flash.TORCH);
            } else {
              flashMode = Flash.OFF;
              cameraView.setFlash(Flash.OFF);
            }
          }
        });

    // Set confirmBtn to confirm and exit the activity
    confirmBtn.setOnClickListener(view -> finish());
    // Set cancelBtn to discard the video and exit the activity
    cancelBtn.setOnClickListener(view -> discardVideo());
    // Set recordBtn to start or stop recording
    recordBtn.setOnClickListener(view -> {
      // First press of a pair: deletes the previous take's files, writes the new take to
      // outputUri, and hides confirm and cancel until the take is stopped.
      if (!isRecording) {
        isRecording = true;
        if (hasPreviousVideo) {
          deleteFiles();
        }
        // new File(URI) needs an absolute file: URI and throws IllegalArgumentException otherwise.
        cameraView.takeVideo(new File(outputUri));
        // Start time in milliseconds, used to measure the take's length when it is stopped.
        recordStartTime = System.currentTimeMillis();
        cancelBtn.setVisibility(View.INVISIBLE);
        confirmBtn.setVisibility(View.INVISIBLE);
      } else {
        hasPreviousVideo = true;
        isRecording = false;
        // Stop recording
        cameraView.stopVideo();
        long endTime = System.currentTimeMillis();
        // Example: a start at 10000 ms and a stop at 10800 ms gives 800, which leaves both buttons
        // hidden; a stop at 15000 ms gives 5000 and shows them.
        recordDuration = (endTime - recordStartTime);
        // Takes of 1000 ms or less keep confirm and cancel hidden, so the user must record again
        // or press back.
        if (recordDuration > 1000) {
          cancelBtn.setVisibility(View.VISIBLE);
          confirmBtn.setVisibility(View.VISIBLE);
        }
        // A take over 60000 ms can only be discarded, with the long error toast.
        if (recordDuration > 60000) {
          showToast("Error: Max. 60 seconds are allowed.", true);
          cancelBtn.setVisibility(View.VISIBLE);
          confirmBtn.setVisibility(View.INVISIBLE);
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Releases the camera view once the activity is destroyed.
    cameraView.destroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The camera is open only while the activity is in the foreground; onResume reopens it.
    cameraView.close();
  }

  @Override
  protected void onResume() {
    super.onResume();
    cameraView.open();
  }

  /**
   * Finishes the activity with the given error as result.
   */
  public void finishWithError(Exception e) {
    // Files are removed before the error is returned, so the caller gets no partial video along
    // with an error result.
    deleteFiles();
    Intent intent = new Intent();
    intent.putExtra("error", e);
    // RESULT_FIRST_USER with the exception under "error" sets failures apart from RESULT_OK and
    // RESULT_CANCELED.
    setResult(RESULT_FIRST_USER, intent);
    finish();
  }

  /**
   * force selects LENGTH_LONG, otherwise LENGTH_SHORT.
   */
  private void showToast(String text, boolean force) {
    if (force) {
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
  }
}
