/*
 * Lets the user pick a video from another app, copy it into cache, check its length against a
 * stored limit and transcode it into the app's external files directory before uploading it with a
 * chosen tag and optional title. onActivityResult drives the pick result through
 * copyMediaAndExtractThumbnail, a duration check, a JPEG thumbnail write and an asynchronous
 * transcode whose completion callback builds the recording and reveals the upload controls. The
 * upload button hands that recording to the shared UploadManager, and a handler loop started in
 * onResume and stopped in onPause reads the manager's message once a second to drive the progress
 * bar. Two radio groups act as one choice: checking a button in either clears the other and stores
 * its label as the tag.
 */
package com.calnotia.videorecorder.demo;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.TranscoderOptions;

public class DialogUploadOriginalFragment extends DialogFragment {
    private MaterialButton uploadButton;
    private MaterialButton selectVideoButton;
    /**
     * Gates the self-reposting poll runnable; set false in onResume before the first tick is
     * posted and true in onPause.
     */
    private Boolean paused;
    private Handler pollHandler;
    /**
     * Digits-only form of the last upload message applied to the progress bar, reset to a
     * non-numeric seed so a new poll cycle always repaints.
     */
    private String lastProgress;
    private UploadManager uploadManager;
    private TextView setTitleButton;
    private TextView setTagButton;
    private ProgressBar progressBar;
    private TextView uploadStatusText;
    private RadioGroup tagGroup;
    private RadioGroup subTagGroup;
    /**
     * Label of the most recently checked radio button from either group; stays empty until a
     * button is checked, and clearing a group does not empty it again.
     */
    private String selectedTag = "";
    private File videoFile;
    /**
     * Built only when transcoding completes; the upload button, which sends it, becomes visible at
     * that same moment.
     */
    private VideoFile recording;
    private File thumbnailFile;
    private SharedPreferences preferences;
    private ProgressDialog encodingDialog;
    /**
     * True means the matching editor is closed and the next button press opens it; each press
     * flips the flag.
     */
    boolean titleEditing, tagEditing;
    /**
     * Upload length limit in milliseconds, read from preferences in onCreateView with a default of
     * 30000.
     */
    private int maxVideoDuration;

    /**
     * Handles only a successful result for request code 201, the code the select button passes to
     * startActivityForResult; other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 201) {
                Uri filePath = data.getData();
                try {
                    Context ctx = Objects.requireNonNull(getContext());
                    // Passing null as the directory makes the helper copy into the external cache
                    // dir; these cache files are removed once transcoding completes.
                    Pair<File, File> videoPair = copyMediaAndExtractThumbnail(ctx, filePath, null);
                    // Math.random() below 1 times Integer.MAX_VALUE, cast to int, gives a value
                    // from 0 to MAX_VALUE - 1, so the name never gets a minus sign; this id is
                    // drawn separately from the one used for the cache copy.
                    int videoId = (int) (Math.random() * Integer.MAX_VALUE);
                    String videoStorageName = "recorder-" + Integer.toString(videoId) + "_custom";
                    String thumbnailStorageName = "recorder-" + Integer.toString(videoId) + "_custom.jpg";

                    File storageDir = getContext().getExternalFilesDir(null);

                    videoFile = new File(storageDir, videoStorageName + ".mp4");
                    thumbnailFile = new File(storageDir, thumbnailStorageName);

                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoPair.first.getAbsolutePath());

                    // The thumbnail is taken from the cache copy rather than the transcoded
                    // output, because the output does not exist until the transcode finishes.
                    Bitmap vbm = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                    vbm = Utils.fitBitmap(vbm, 256, 256);

                    // Duration metadata is a millisecond count as a string; a missing or
                    // non-numeric value fails parseLong and ends handling with a snackbar before
                    // anything is written.
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retriever.release();

                    long durationValue;

                    try {
                        durationValue = Long.parseLong(duration);
                    } catch (NumberFormatException e) {

                        Snackbar.make(requireView(), getString(R.string.video_length_issue), BaseTransientBottomBar.LENGTH_SHORT).show();
                        return;
                    }

                    // Example: with the default limit of 30000, a 45000 ms clip is rejected and
                    // the message shows 30000 / 1000 = 30 seconds; a clip of exactly 30000 ms is
                    // accepted.
                    if (durationValue > maxVideoDuration) {
                        Snackbar.make(requireView(), getString(R.string.exceeded_video_duration) + maxVideoDuration / 1000 + getString(R.string.seconds), BaseTransientBottomBar.LENGTH_SHORT).show();
                    } else {
                        FileOutputStream fos = null;

                        try {
                            fos = new FileOutputStream(thumbnailFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        // Quality 100 is the highest JPEG setting; the thumbnail is written before
                        // transcoding starts, so it already exists when VideoFile.create runs in
                        // the completion callback.
                        vbm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();

                        // Start encoding dialog
                        encodingDialog = new ProgressDialog(requireContext());
                        encodingDialog.setTitle(getString(R.string.video_encoding));
                        encodingDialog.setCanceledOnTouchOutside(false);
                        encodingDialog.setCancelable(false);
                        encodingDialog.show();
                        encodingDialog.setMessage(getString(R.string.video_encoding_msg));

                        // The transcoder writes to the final videoFile path and reads the cache
                        // copy; its progress and result arrive only through the listener set
                        // below.
                        TranscoderOptions.Builder t = Transcoder.into(videoFile.getAbsolutePath());
                        t.setVideoTrackStrategy(Utils.buildConfig());
                        t.addDataSource(videoPair.first.getAbsolutePath());
                        t.setListener(new TranscoderListener() {
                            // v is a fraction from 0 to 1, so 0.427 shows as (int) 42.7 = 42%.
                            @Override
                            public void onTranscodeProgress(double v) {
                                // progress
                                encodingDialog.setMessage(getString(R.string.progress) + (int) (v * 100) + "%");
                            }

                            @Override
                            public void onTranscodeCompleted(int code) {
                                // The dialog is not cancelable, so it normally still shows here;
                                // the guard keeps a second dismiss from running on one already
                                // closed.
                                if (encodingDialog.isShowing()) {
                                    encodingDialog.setMessage(getString(R.string.video_encoded));
                                    encodingDialog.dismiss();
                                }

                                // Deletes both cache files made by copyMediaAndExtractThumbnail;
                                // the thumbnail used for upload is the separate thumbnailFile in
                                // external files.
                                new File(videoPair.first.getAbsolutePath()).delete();
                                new File(videoPair.second.getAbsolutePath()).delete();

                                Log.d("debug_transcode_complet", videoFile.getAbsolutePath());
                                // Only after this assignment are the upload, title and tag buttons
                                // shown, so the upload click always has a recording to pass.
                                recording = VideoFile.create(videoFile, thumbnailFile);
                                uploadButton.setVisibility(View.VISIBLE);
                                setTitleButton.setVisibility(View.VISIBLE);
                                setTagButton.setVisibility(View.VISIBLE);
                                selectVideoButton.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(requireContext(), R.color.green_500));
                            }

                            @Override
                            public void onTranscodeCanceled() {
                                if (encodingDialog.isShowing()) {
                                    encodingDialog.dismiss();
                                }

                                // getView() can be null if the fragment's view is gone by the time
                                // the transcoder reports back, so the snackbar is skipped instead
                                // of calling requireView.
                                if (getView() != null) {
                                    // TODO Translate
                                    Snackbar.make(getView(), "Video Encoding canceled.", BaseTransientBottomBar.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onTranscodeFailed(Throwable throwable) {
                                if (encodingDialog.isShowing()) {
                                    encodingDialog.dismiss();
                                }

                                if (getView() != null) {
                                    // TODO Translate
                                    Snackbar.make(getView(), "Video Encoding failed.", BaseTransientBottomBar.LENGTH_SHORT).show();
                                }
                            }
                        });
                        t.transcode();

                    }

                } catch (Exception e) {
                    // The copy or its frame failed.
                    e.printStackTrace();
                    // Any exception from the copy, metadata read, thumbnail write or transcoder
                    // setup lands here and shows one generic encoding failure message.
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.video_encoding_failed), BaseTransientBottomBar.LENGTH_SHORT).show();
                    }
                }

            }
        }
    }

    /**
     * Hide the virtual keyboard on the result of {@code View}.
     *
     * @param c    Current context
     * @param view View to be taken to extract window token
     */
    private static void hideKeyboard(Context c, View view) {
        // The token comes from whichever view is passed in; the title handler passes the
        // fragment's root view.
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fetches the shared UploadManager as soon as a context exists; onCreateView fetches it
        // again with requireContext.
        uploadManager = UploadManager.getInstance(context);

        try {
            preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        } catch (ClassCastException ignored) {
        }
    }

    /**
     * Inflates the dialog layout and wires the close, tag, title, upload and select buttons;
     * upload, title and tag stay hidden until a transcode completes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.dialog_upload, container, false);
        ImageButton btClose = mainView.findViewById(R.id.bt_close);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUploadOriginalFragment.this.dismiss();
            }
        });

        uploadManager = UploadManager.getInstance(requireContext());

        // add TOS
        TextView tos = mainView.findViewById(R.id.txt_content);
        // Builds HTML with two anchor tags; Html.fromHtml turns them into link spans and
        // LinkMovementMethod makes those spans respond to taps.
        String cont = getString(R.string.agree_tos_upload) + " <a href=\"http://www.app.example/tos\">TOS</a> " + getString(R.string.and) + " <a href=\"http://www.app.example/privacy\">Privacy Policy</a>.";
        tos.setText(Html.fromHtml(cont));
        tos.setMovementMethod(LinkMovementMethod.getInstance());

        // listen for progress
        pollHandler = new Handler();
        // The no-argument Handler binds to the calling thread's looper, here the main thread, so
        // the poll runnable can touch views.
        lastProgress = "Init";

        preferences = requireContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Key max_video_duration_upload holds milliseconds; when absent, 30 * 1000 = 30000 ms,
        // which is 30 seconds.
        this.maxVideoDuration = this.preferences.getInt("max_video_duration_upload", 30 * 1000);

        tagGroup = mainView.findViewById(R.id.radioGroup);
        tagGroup.setOnCheckedChangeListener(tagGroupListener);
        // clearCheck runs after the listener is attached, but tagGroupListener ignores the
        // resulting id of -1, so selectedTag stays empty.
        tagGroup.clearCheck();
        tagGroup.setVisibility(View.GONE);

        subTagGroup = mainView.findViewById(R.id.radioGroup_1);
        subTagGroup.clearCheck();
        subTagGroup.setOnCheckedChangeListener(subTagGroupListener);
        subTagGroup.setVisibility(View.GONE);

        progressBar = mainView.findViewById(R.id.determinateBar);
        uploadStatusText = mainView.findViewById(R.id.upload_txt);

        // upload button
        uploadButton = mainView.findViewById(R.id.bt_upload);
        final EditText titleEditText = mainView.findViewById(R.id.edit_text_title);
        setTitleButton = mainView.findViewById(R.id.btn_set_title);
        setTagButton = mainView.findViewById(R.id.btn_set_tag);

        tagEditing = true;
        setTagButton.setVisibility(View.GONE);

        setTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening shows both radio groups with a yellow tint; closing hides them and tints
                // blue if no tag was ever checked, green otherwise.
                if (tagEditing) {
                    tagEditing = false;
                    tagGroup.setVisibility(View.VISIBLE);
                    subTagGroup.setVisibility(View.VISIBLE);
                    setTagButton.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(requireContext(), R.color.yellow_900));
                    setTagButton.setText(getString(R.string.confirm_tag));
                } else {
                    tagEditing = true;
                    tagGroup.setVisibility(View.GONE);
                    subTagGroup.setVisibility(View.GONE);

                    if (selectedTag.isEmpty()) {
                        setTagButton.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(requireContext(), R.color.blue_400));
                        setTagButton.setText(getString(R.string.select_tag));
                    } else {
                        setTagButton.setText(getString(R.string.tag_selected));
                        setTagButton.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(requireContext(), R.color.green_500));
                    }
                }
            }
        });

        titleEditing = true;
        uploadButton.setVisibility(View.GONE);
        setTitleButton.setVisibility(View.GONE);
        setTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same open and close toggle as the tag button, but it shows or hides the title
                // field and closes the keyboard when confirming.
                if (titleEditing) {
                    titleEditing = false;
                    titleEditText.setVisibility(View.VISIBLE);

                    titleEditText.setHint(getString(R.string.your_video_title));
                    setTitleButton.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(requireContext(), R.color.yellow_900));
                    setTitleButton.setText(getString(R.string.confirm_video_title));
                } else {
                    titleEditing = true;
                    titleEditText.setVisibility(View.GONE);

                    hideKeyboard(requireContext(), requireView());

                    // The button only reflects whether text was entered; the title is not passed
                    // to uploadOrQueue here.
                    if (titleEditText.getText().toString().isEmpty()) {
                        setTitleButton.setText(getString(R.string.set_video_title));
                        setTitleButton.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(requireContext(), R.color.blue_400));
                    } else {
                        setTitleButton.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(requireContext(), R.color.green_500));
                        setTitleButton.setText(getString(R.string.video_title_set));
                    }
                }
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tag is required before upload; with none checked the click only shows a toast
                // and changes nothing.
                if (selectedTag.isEmpty()) {
                    Toast.makeText(requireContext(), getString(R.string.select_tag_please), Toast.LENGTH_SHORT).show();
                } else {
                    uploadManager.setContext(requireContext());

                    // Context is refreshed on the singleton first because the manager can outlive
                    // this fragment's earlier context.
                    uploadManager.uploadOrQueue(recording, null, false, false, true, false, selectedTag, false, false);

                    // Disabling the button keeps further clicks in this dialog from sending the
                    // same recording again; the poll loop later shows progress.
                    uploadButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    uploadStatusText.setVisibility(View.VISIBLE);
                }
            }
        });

        selectVideoButton = mainView.findViewById(R.id.bt_select_video);
        selectVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent getIntent = new Intent(Intent.ACTION_PICK);
                getIntent.setType("video/*");
                getIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(getIntent, getString(R.string.select_video)), 201);
            }
        });

        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("test", "onPause");

        // Setting the flag stops any tick that is already running from re-posting, and
        // removeCallbacksAndMessages drops the one still queued.
        paused = true;
        // A quick resume then starts the only poll chain.
        pollHandler.removeCallbacksAndMessages(null);
        // Resetting the seed forces the first poll after the next resume to reapply the current
        // progress.
        lastProgress = "Init";

        // Pairs with listenForQueue in onResume, so the manager only reports queue events while
        // the dialog is resumed.
        uploadManager.removeQueueListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        uploadManager.listenForQueue();

        paused = false;
        Runnable pollRunnable = new Runnable() {
            @Override
            public void run() {
                if (!paused) {
                    // The runnable posts itself again before doing any work, so polling repeats
                    // every second until onPause sets paused and drops the pending tick.
                    pollHandler.postDelayed(this, 1000);
                    // Every non-digit is stripped, so a message such as "57% uploaded" becomes
                    // "57", and a message without digits becomes the empty string.
                    String currentProgress = uploadManager.getMessage().replaceAll("[^0-9]", "");
                    // The seed value "Init" never equals a digit string, so the first poll after a
                    // resume always applies the progress.
                    if (!currentProgress.equals(lastProgress)) {
                        lastProgress = uploadManager.getMessage().replaceAll("[^0-9]", "");
                        // An empty digit string means the message held no number; the bar is left
                        // unchanged and parseInt is not reached.
                        if (!lastProgress.isEmpty()) {
                            progressBar.setProgress(Integer.parseInt(lastProgress));
                            // At 100 the bar and status text are hidden and the upload button
                            // turns green, but the loop keeps polling until onPause.
                            if (Integer.parseInt(lastProgress) == 100) {
                                progressBar.setVisibility(View.GONE);
                                uploadButton.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(requireContext(), R.color.green_500));
                                uploadStatusText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        };


        // The first tick runs one second after resume; each tick then schedules the next.
        pollHandler.postDelayed(pollRunnable, 1000);
    }

    /**
     * Returns the cache copy and a JPEG of its first sync frame as a pair, or null when there is
     * no resolver, the stream cannot be opened, the JPEG write fails, or an IOException occurs.
     */
    private Pair<File, File> copyMediaAndExtractThumbnail(Context ctx, Uri filePath, File storageDirectory) {
        ContentResolver resolver = ctx.getContentResolver();

        if (resolver == null) {
            return null;
        }

        // Uses getContext() rather than ctx; the only caller passes the same fragment context.
        File cacheDir = Objects.requireNonNull(getContext()).getExternalCacheDir();

        if (storageDirectory == null) {
            storageDirectory = cacheDir;
        }

        // Same 0 to MAX_VALUE - 1 range as the caller's id, giving names like recorder-N.mp4 and
        // recorder-N.jpg that differ only by extension.
        int videoId = (int) (Math.random() * Integer.MAX_VALUE);
        String videoStorageName = "recorder-" + Integer.toString(videoId) + ".mp4";
        String thumbnailStorageName = "recorder-" + Integer.toString(videoId) + ".jpg";

        File videoFile = new File(storageDirectory, videoStorageName);
        File thumbnailFile = new File(storageDirectory, thumbnailStorageName);

        // Read video into storage directory
        try {
            InputStream inputStream = resolver.openInputStream(filePath);

            if (inputStream == null) {
                return null;
            }

            OutputStream outputStream = new FileOutputStream(videoFile);
            // Copies 1024 bytes at a time; read returns -1 at end of stream, which stops the loop.
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();

            // Read frame into thumbnail file
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            // If the copy left no file, no thumbnail is written and the pair is still returned
            // with a thumbnail path that does not exist.
            if(videoFile.exists()) {
                retriever.setDataSource(videoFile.getAbsolutePath());

                Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                retriever.release();

                FileOutputStream fileOutputStream = new FileOutputStream(thumbnailFile);
                boolean result = frame.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.close();

                // A false compress result means no image was produced, so the method reports
                // failure as null even though the streams have been closed.
                if (!result) {
                    return null;
                }
            }
        } catch (IOException ignored) {
            // Streams opened before the failing step are not closed on this path.
            return null;
        }

        return new Pair<>(videoFile, thumbnailFile);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the window title bar so only the inflated layout, with its own close button, is
        // drawn.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    /**
     * Makes the two radio groups one choice: a check here clears the other group and records this
     * button's label.
     */
    private RadioGroup.OnCheckedChangeListener tagGroupListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // clearCheck reports -1 to the listener, so this guard skips the callbacks produced by
            // clearing.
            if (checkedId != -1) {
                // If the tag group is set, remove sub group checked listener and clear check
                subTagGroup.setOnCheckedChangeListener(null);
                // The other group's listener is detached around clearCheck so clearing it does not
                // call back into subTagGroupListener, then reattached for later user checks.
                subTagGroup.clearCheck();
                subTagGroup.setOnCheckedChangeListener(subTagGroupListener);

                // checkedId is the id of a button inside this group, so the lookup finds the
                // button that was just checked and its label becomes the tag.
                RadioButton checkedRadioButton = group.findViewById(checkedId);
                boolean isChecked = checkedRadioButton.isChecked();
                if (isChecked) {
                    selectedTag = checkedRadioButton.getText().toString();
                }
            }
        }
    };
    /**
     * Mirror of tagGroupListener: a check in the sub group clears the main group and stores this
     * button's label as the tag.
     */
    private RadioGroup.OnCheckedChangeListener subTagGroupListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId != -1) {
                // If the sub tag group is set, remove tag group checked listener and clear check
                tagGroup.setOnCheckedChangeListener(null);
                // Detaching tagGroupListener while clearing keeps that listener from running in
                // response to this change.
                tagGroup.clearCheck();
                tagGroup.setOnCheckedChangeListener(tagGroupListener);

                // Whichever group was checked last decides selectedTag, because both listeners
                // write the same field.
                RadioButton checkedRadioButton = group.findViewById(checkedId);
                boolean isChecked = checkedRadioButton.isChecked();
                if (isChecked) {
                    selectedTag = checkedRadioButton.getText().toString();
                }
            }
        }
    };
}
