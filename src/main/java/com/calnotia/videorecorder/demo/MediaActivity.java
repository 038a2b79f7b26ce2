/*
 * Plays one video whose address arrives in the launching intent's serialized params, then returns
 * a result to the caller. onCreate loads the params, builds the layout and toolbar, shows a
 * buffering dialog and hands the URI to a VideoView. The dialog is dismissed and playback starts
 * once the player reports that it is prepared. The options menu is built from the params' finish
 * and next flags. Choosing finish or next releases the player before setting the result and
 * closing, and next also carries the chosen high-resolution mode.
 */
package com.calnotia.videorecorder.demo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.calnotia.videorecorder.demo.preview.BaseActivity;
import com.calnotia.videorecorder.demo.preview.MediaConfig;
import com.calnotia.videorecorder.demo.preview.MediaParams;
import com.calnotia.videorecorder.demo.preview.ToolbarTinter;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import java.security.InvalidParameterException;
import java.util.Objects;

public class MediaActivity extends BaseActivity {
    /**
     * Null until loadParams succeeds; getPreviewConfig and the menu code assume it is set.
     */
    protected MediaParams params;

    VideoView videoView;
    ProgressDialog progressDialog;
    /**
     * Toggled by the hq_mode menu item and sent back as the high_resolution_mode extra when next
     * is chosen.
     */
    boolean highResolution = false;
    boolean isPro;

    /**
     * Playback is stopped and released first, then the result is set and the activity finishes;
     * data may be null.
     */
    protected void finishWithResult(int resultCode, Intent data) {
        releaseVideo();
        setResult(resultCode, data);
        finish();
    }

    protected void finishWithCode(int resultCode) {
        finishWithResult(resultCode, null);
    }


    @Override
    protected MediaConfig getPreviewConfig() {
        return params.getConfig();
    }

    protected boolean loadParams() {
        // The params must have been put into the intent as a Serializable under the key params_1,
        // and a missing extra yields null.
        params = (MediaParams) getIntent().getSerializableExtra("params_1");
        if (params == null) {
            g.c.a.d.a.b(new InvalidParameterException("Intent did not have MediaPreviewActivity.REQUEST_PARAMS_KEY set."));
            return false;
        }
        return true;
    }

    protected void setupLayout() {
        setContentView(R.layout.view_cloud_video_file_1);
    }

    /**
     * Clears videoView after stopping it, so a second call does nothing.
     */
    protected void releaseVideo() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.suspend();
            videoView = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without params there is nothing to play, so neither the layout nor the player is set up
        // and the activity closes.
        if (!loadParams()) {
            finish();
            return;
        }
        setupLayout();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        isPro = UploadManager.getInstance(this).isPremium();
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setTextColor(Color.WHITE);

        videoView = findViewById(R.id.videoView);

        // create a progress bar while the video file is loading

        progressDialog = new ProgressDialog(this);

        // set a title for the progress bar
        progressDialog.setTitle(R.string.video_stream);

        // set a message for the progress bar
        progressDialog.setMessage(getString(R.string.buffering));

        progressDialog.setIndeterminate(false);
        // The user can dismiss the dialog with back; onPrepared still dismisses it and starts
        // playback later.
        progressDialog.setCancelable(true);
        // show the progress bar
        progressDialog.show();

        // A failure while parsing the URI or attaching it is only logged, and the buffering dialog
        // stays on screen.
        try {
            // set the media controller in the VideoView
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);

            Uri url = Uri.parse(params.getVideoUri());

            videoView.setMediaController(mediaController);
            videoView.setVideoURI(url);

        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        videoView.requestFocus();
        // The dialog is dismissed and playback is started only here, after the player has prepared
        // the stream.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // close the progress bar and play the video
            public void onPrepared(MediaPlayer mp1) {
                progressDialog.dismiss();
                videoView.start();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp1) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Each menu is inflated according to its own params flag, so finish, next, both or neither
        // may appear.
        if (params.isFinishEnabled()) {
            getMenuInflater().inflate(R.menu.menu_done, menu);

            MenuItem doneItem = menu.findItem(R.id.menu_finish);
            if (doneItem != null) {
                Drawable icon = doneItem.getIcon();
                if (icon != null) {
                    ToolbarTinter.tint(icon, Color.WHITE);
                    doneItem.setIcon(icon);
                }
            }
        }
        if (params.isNextEnabled()) {
            getMenuInflater().inflate(R.menu.menu_next, menu);

            final MenuItem nextItem = menu.findItem(R.id.menu_next);
            final MenuItem proItem = menu.findItem(R.id.pro_options);
            final MenuItem miFavorites = menu.findItem(R.id.add_to_favorites);

            // Both branches hide the pro and favorites items, so they stay hidden whatever isPro
            // is.
            if (isPro) {
                proItem.setVisible(false);
                miFavorites.setVisible(false);
            }
            else {
                proItem.setVisible(false);
                miFavorites.setVisible(false);
            }

            // The next item uses a custom action view. Its button click is routed through
            // performIdentifierAction, so it reaches onOptionsItemSelected just like a normal
            // menu_next selection.
            MaterialButton button = nextItem.getActionView().findViewById(R.id.button);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menu.performIdentifierAction(nextItem.getItemId(), 0);
                    }
                });
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This check does not return, so after the dialog the item still falls through to the
        // later checks and finally to super.
        if (!isPro && item.getItemId() == R.id.pro_options) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
            alertDialogBuilder.setTitle("This is a PRO Feature");
            alertDialogBuilder.setMessage("Get PRO to enable higher resolution.");
            alertDialogBuilder.setNeutralButton("Ok", null);
            alertDialogBuilder.setCancelable(true);
            AlertDialog dialog = alertDialogBuilder.create();
            dialog.show();
        }

        // Each tap flips the checked state. Turning it on also shows an info dialog and sets
        // highResolution, and turning it off clears highResolution.
        if (item.getItemId() == R.id.hq_mode) {
            if (item.isChecked()) {
                item.setChecked(false);
                highResolution = false;
            } else {
                item.setChecked(true);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
                alertDialogBuilder.setTitle("Info - Experimental feature");
                alertDialogBuilder.setMessage("This is an experimental feature. Duration is limited to 30 seconds. Expect longer processing times and less robustness. Note: Input video should be at least 512x512.");
                alertDialogBuilder.setNeutralButton("Ok", null);
                alertDialogBuilder.setCancelable(true);
                AlertDialog dialog = alertDialogBuilder.create();
                dialog.show();
                highResolution = true;
            }
            return true;
        }

        if (item.getItemId() == R.id.add_to_favorites) {

            Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                    "This feature will be available soon.", Snackbar.LENGTH_SHORT).show();

            return true;
        }

        // Finish returns RESULT_OK with no data. Next returns RESULT_OK with the
        // high_resolution_mode extra, for example true after hq_mode was checked once.
        if (item.getItemId() == R.id.menu_finish) {
            finishWithCode(RESULT_OK);
            return true;
        }
        else if (item.getItemId() == R.id.menu_next) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("high_resolution_mode", highResolution);
            finishWithResult(RESULT_OK, resultIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setupToolbar(Toolbar toolbar) {
        super.setupToolbar(toolbar);

        // requireNonNull makes a missing action bar, navigation icon or overflow icon fail at once
        // with a NullPointerException. The navigation icon is read only after home-as-up is
        // enabled.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Drawable icon = Objects.requireNonNull(toolbar.getNavigationIcon());
        ToolbarTinter.tint(icon, Color.WHITE);
        toolbar.setNavigationIcon(icon);

        toolbar.setBackgroundColor(Color.BLACK);
        Objects.requireNonNull(toolbar.getOverflowIcon()).setTint(Color.WHITE);
    }
}
