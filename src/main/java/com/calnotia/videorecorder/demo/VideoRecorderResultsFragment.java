/*
 * Keeps a list of local videos stored in app storage as recorder-<id>.mp4/.jpg pairs, and lets the
 * user pick, preview, save to the gallery, delete or upload them. Videos picked from the device
 * are copied, given a thumbnail and transcoded. Uploads go through UploadManager after duration
 * and terms dialogs, with optional interstitial or rewarded ads driven by SharedPreferences
 * values. onCreateView wires two lists: the local VideoFile list (videoListAdapter, filled by
 * loadSavedVideos) and a grid of VideoInfo items (videoAdapter), which MessageHandler fills on the
 * main looper from messages that reach handleMessage. onResume reloads the local list and starts a
 * one-second status poll that onPause stops. The chosen video is stored in MainActivity through
 * setRecordedVideo and read back on each upload click.
 */
package com.calnotia.videorecorder.demo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotia.videorecorder.demo.preview.MediaParams;
import com.calnotia.videorecorder.demo.query.VideoQueryTask;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The hosting activity must implement OnListFragmentInteractionListener, or onAttach throws.
 * Several click handlers also cast it to MainActivity to read and write the selected video and
 * product.
 */
public class VideoRecorderResultsFragment extends Fragment implements MessageListener {
    private Handler handler;
    /**
     * Boxed flag that stays null until the first onResume or onPause; the status poll keeps
     * reposting itself only while it is false.
     */
    private Boolean isPaused;
    private TextView statusText;
    private TextView emptyText;
    private ProgressBar progressBar;
    private String userId;
    /**
     * Status text last shown in a Snackbar. It is set to "Init" in onCreateView and onPause, so
     * the first poll after a resume shows any real status.
     */
    private String lastStatus;
    /**
     * Target of the transcode for a video picked from the device. It is assigned in
     * onActivityResult and read again in onTranscodeCompleted.
     */
    private File outputVideoFile;
    /**
     * JPEG thumbnail written next to outputVideoFile before transcoding starts, so it already
     * exists when the completed VideoFile is built.
     */
    private File thumbnailFile;
    /**
     * Obtained from UploadManager.getInstance in onAttach and used only to move a grid item to
     * deleted. Uploads and status go through uploadQueue, which comes from the same factory with
     * the activity.
     */
    private UploadManager sessionManager;
    private FeedLoader feedLoader;
    private VideoQueryTask videoQuery;
    private ProgressDialog progressDialog;
    private OnListFragmentInteractionListener listener;
    /**
     * Local copy of the video chosen in MainActivity. The upload and share clicks refresh it from
     * MainActivity.getRecordedVideo before using it.
     */
    private VideoFile selectedVideo;
    /**
     * Product read from MainActivity.getSelectedProduct on each upload click; its name and enabled
     * fields feed the upload calls.
     */
    private VideoItemData selectedImage;

    /**
     * Adapter for the grid of VideoInfo items, filled by MessageHandler.
     */
    private VideoAdapter videoAdapter;
    /**
     * Adapter for local VideoFile items. loadSavedVideos writes its public videos list directly,
     * then notifies it.
     */
    private com.calnotia.videorecorder.demo.adapter.VideoAdapter videoListAdapter;
    private MessageHandler messageHandler;
    private UploadManager uploadQueue;

    private RecyclerView recyclerView;
    private RecyclerView gridRecyclerView;

    /**
     * Set to true only in setSelectedVideo and never reset in this class. onCreateView and
     * onResume use it to turn the upload button green and hide the empty text.
     */
    private boolean hasSelectedVideo = false;

    /**
     * Both storage permissions are checked and requested together under request code 1000, which
     * onRequestPermissionsResult routes to ensureStoragePermission.
     */
    private final String[] requiredPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * FileProvider Uri of the video awaiting a gallery save. It is kept in a field so
     * ensureStoragePermission can finish the save after the permission result arrives.
     */
    private Uri pendingVideoUri;
    /**
     * Snapshot of uploadQueue.isPremium(), taken in onCreateView and refreshed in onResume. It
     * chooses between the premium and free upload paths.
     */
    private boolean isPremium;
    private boolean adsActive;
    /**
     * Maximum upload lengths in milliseconds, read from preferences with defaults of 31000 and
     * 60000, and compared against the video's duration metadata.
     */
    private int freeDurationLimit;
    private int premiumDurationLimit;
    /**
     * Stays null unless ads are active, the user is not premium and inter_ads is true.
     * showAdIfReady then returns early.
     */
    private com.google.android.gms.ads.l_2 interstitialAd;
    /**
     * Stays null unless ads are active, the user is not premium and rewarded_ads is true.
     * uploadVideo replaces it through createRewardedAd after it is used or found not ready.
     */
    private com.google.android.gms.ads.d0.b_2 rewardedAd;
    private boolean interstitialAdsEnabled;
    private boolean rewardedAdsEnabled;
    private boolean skipButtonEnabled;
    /**
     * Starts from the replace_ads preference. uploadVideo sets it when ad_count passes
     * rewardAdsThreshold and clears it when it takes the rewarded path.
     */
    private boolean replaceAds;
    /**
     * ad_count must exceed this value before uploadVideo forces the rewarded path; it defaults to
     * 1.
     */
    private int rewardAdsThreshold;

    private FloatingActionButton uploadButton;
    private SharedPreferences preferences;

    /**
     * Mandatory constructor for instantiating the fragment.
     */
    public VideoRecorderResultsFragment() { }

    /**
     * Handles only RESULT_OK. Code 20 comes from the choose_video chooser started with this
     * fragment's own startActivityForResult. Code 10 reads the data and does nothing more. Other
     * codes, including 1000 from openAppSettings, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10) {
                data.getData();
            } else if (requestCode == 20) {
                // Content Uri of the video the user picked; it is copied before use because the
                // source may not be a plain file.
                Uri videoUri = data.getData();
                try {
                    Context context = Objects.requireNonNull(getContext());
                    // A null dstDir copies the video and its first frame into the external cache
                    // dir. If extraction fails it returns null, dereferencing .first then throws,
                    // and the outer catch shows the failure Snackbar.
                    Pair<File, File> extractedFiles = extractVideoAndThumbnail(context, videoUri, null);
                    // Random id in [0, Integer.MAX_VALUE). For example, Math.random() = 0.5 gives
                    // 1073741823 and the names recorder-1073741823_custom.mp4 and
                    // recorder-1073741823_custom.jpg.
                    int randomVideoId = (int) (Math.random() * Integer.MAX_VALUE);
                    // The recorder- prefix and the single dot let loadSavedVideos keep the pair.
                    // The _custom marker stops loadSavedVideos from deleting it when its metadata
                    // cannot be read.
                    String baseOutputVideoName = "recorder-" + Integer.toString(randomVideoId) + "_custom";
                    String baseThumbnailFileName = "recorder-" + Integer.toString(randomVideoId) + "_custom" + ".jpg";
                    // The external files dir is the directory loadSavedVideos scans while storage
                    // is mounted, so transcoded videos reappear after a restart.
                    File filesDir = this.getContext().getExternalFilesDir(null);
                    outputVideoFile = new File(filesDir, baseOutputVideoName + ".mp4");
                    thumbnailFile = new File(filesDir, baseThumbnailFileName);
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(extractedFiles.first.getAbsolutePath());
                    // Uses the first sync frame at or after time 0 of the cached copy, passed
                    // through Utils.fitBitmap with 256 and 256, as the list thumbnail.
                    Bitmap bm = Utils.fitBitmap(retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC), 256, 256);
                    //create thumbnail
                    FileOutputStream myOutStream = null;
                    try {
                        myOutStream = new FileOutputStream(thumbnailFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Writes the thumbnail at JPEG quality 100 to thumbnailFile.
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, myOutStream);
                    myOutStream.close();
                    retriever.release();

                    // Non-cancelable dialog that stays up until a transcoder callback dismisses
                    // it, so the user cannot start another pick mid-encode.
                    progressDialog = new ProgressDialog(requireContext());
                    progressDialog.setTitle(getString(R.string.video_encoding));
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    progressDialog.setMessage(getString(R.string.video_encoding_msg));

                    // Output goes to outputVideoFile in the files dir, the video track strategy
                    // comes from Utils.buildConfig, and the only source is the cached copy.
                    com.otaliastudios.transcoder.TranscoderOptions.Builder futureTask = com.otaliastudios.transcoder.Transcoder.into(outputVideoFile.getAbsolutePath());
                    futureTask.setVideoTrackStrategy(Utils.buildConfig());

                    futureTask.addDataSource(extractedFiles.first.getAbsolutePath());


                    futureTask.setListener(new com.otaliastudios.transcoder.TranscoderListener() {
                        @Override
                        public void onTranscodeProgress(double v) {
                            // v runs from 0 to 1. For example, v = 0.427 shows 42% because the
                            // cast truncates.
                            progressDialog.setMessage(getString(R.string.progress) + (int) (v * 100) + "%");
                        }

                        @Override
                        public void onTranscodeCompleted(int code) {
                            // On success the dialog closes, the cached copy and its thumbnail are
                            // removed, and the new file becomes both the listed entry and
                            // MainActivity's recorded video.
                            if (progressDialog.isShowing()) {
                                progressDialog.setMessage(getString(R.string.video_encoded));
                                progressDialog.dismiss();
                            }
                            if (getView() != null) {
                                Snackbar.make(getView(), getString(R.string.video_encoded), Snackbar.LENGTH_SHORT).show();
                            }

                            // Only the completed path deletes the cache copies; the canceled and
                            // failed callbacks leave them in the cache dir.
                            File originalFile = new File(extractedFiles.first.getAbsolutePath());
                            File originalThumbnail = new File(extractedFiles.second.getAbsolutePath());
                            originalFile.delete();
                            originalThumbnail.delete();

                            Log.d("debug_transcode_complet", outputVideoFile.getAbsolutePath());
                            VideoFile videoFile = VideoFile.create(outputVideoFile, thumbnailFile);
                            // The new pair is listed at once; loadSavedVideos would only find it
                            // on the next resume.
                            videoListAdapter.addVideo(videoFile);
                            emptyText.setVisibility(View.GONE);
                            selectedVideo = videoFile;
                            ((MainActivity) requireActivity()).setRecordedVideo(selectedVideo);
                        }

                        // Cancel and failure only close the dialog and report; neither touches the
                        // cache files or outputVideoFile.
                        @Override
                        public void onTranscodeCanceled() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (getView() != null) {
                                Snackbar.make(getView(), getString(R.string.video_encoding_canceled), Snackbar.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onTranscodeFailed(Throwable e) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (getView() != null) {
                                Snackbar.make(getView(), getString(R.string.video_encoding_failed), Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // Starts the work and returns; the listener above gets progress and the final
                    // result later.
                    futureTask.transcode();
                } catch (Exception ex) {
                    // The copy or its frame failed.
                    ex.printStackTrace();
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.video_encoding_failed), Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Gets the upload manager and checks the listener contract before any view exists, so a wrong
     * host fails at attach time.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        sessionManager = UploadManager.getInstance(context);

        if (context instanceof OnListFragmentInteractionListener) {
            listener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Created before the layout so loadSavedVideos, called below, can write into its list
        // before it is attached to the RecyclerView.
        videoListAdapter = new com.calnotia.videorecorder.demo.adapter.VideoAdapter(requireContext());

        View v = inflater.inflate(R.layout.fragment_video_recorder_results, container, false);
        // All settings, the user id and ad counters live in the private "preferences" file.
        preferences = requireActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        int defaultValue = getResources().getInteger(R.integer.saved_tutorial_state_default_key);
        // A state of 0 shows the tutorial dialog here and adds the sample videos further down. The
        // don't-show button stores 1, while the other button only dismisses, so the dialog returns
        // on the next create.
        int tutorialState = preferences.getInt(getString(R.string.saved_tutorial_state), defaultValue);
        if (tutorialState == 0) {
            dev.shreyaspatil.MaterialDialog.MaterialDialog.Builder mBuilder = new dev.shreyaspatil.MaterialDialog.MaterialDialog.Builder(getActivity());
            mBuilder.setTitle(getString(R.string.title_imitation));
            mBuilder.setMessage(getString(R.string.tut_08));
            mBuilder.setCancelable(false);
            mBuilder.setPositiveButton(getString(R.string.dont_show), R.drawable.ic_done, new dev.shreyaspatil.MaterialDialog.AbstractDialog.OnClickListener() {
                @Override
                public void onClick(dev.shreyaspatil.MaterialDialog.interfaces.DialogInterface dialog, int which) {
                    // Skips the write once the fragment is detached, since getString needs an
                    // attached fragment.
                    if (getActivity() != null) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt(getString(R.string.saved_tutorial_state), 1);
                        editor.apply();
                        dialog.dismiss();
                    }
                }
            });
            mBuilder.setNegativeButton(getString(R.string.ok), R.drawable.ic_close, new dev.shreyaspatil.MaterialDialog.AbstractDialog.OnClickListener() {
                @Override
                public void onClick(dev.shreyaspatil.MaterialDialog.interfaces.DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mBuilder.setAnimation("data_1.json");
            mBuilder.build().show();
        }


        // An empty user id is passed to VideoQueryTask when none has been stored.
        userId = preferences.getString("user_id", "");
        videoQuery = new VideoQueryTask(getContext(), userId);

        statusText = v.findViewById(R.id.txt_uploaded_content);
        // emptyText must be found before loadSavedVideos runs, because that method sets its
        // visibility.
        emptyText = v.findViewById(R.id.txt_local_content);

        // Fills videoListAdapter from disk. It runs again in onResume after the list is cleared.
        loadSavedVideos();

        progressBar = v.findViewById(R.id.progress_circular);

        // Set the adapter
        recyclerView = v.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(videoListAdapter);
        // Two rows that scroll sideways; the grid below uses the same shape.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(requireContext(), 2,RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        gridRecyclerView = v.findViewById(R.id.recyclerView);
        // Converts 8 dp to pixels for the spacing decoration on the item grid.
        int space = ImageUtils.dpToPx(Objects.requireNonNull(getActivity()),8);

        RecyclerView.LayoutManager gridManager = new GridLayoutManager(requireContext(), 2, RecyclerView.HORIZONTAL, false);
        gridRecyclerView.setLayoutManager(gridManager);
        GridSpacingDecoration decoration = new GridSpacingDecoration(2, space, true);
        gridRecyclerView.addItemDecoration(decoration);
        gridRecyclerView.setHasFixedSize(true);

        // Created on the thread running onCreateView, the main thread, so the status poll and its
        // Snackbar run on the UI thread.
        handler = new Handler();
        lastStatus = "Init";

        // Grid adapter; its clicks open the preview, confirm deletes, and ignore votes.
        videoAdapter = new VideoAdapter(true);
        videoAdapter.setActionListener(new VideoAdapter.VideoActionListener() {
            @Override
            public void onVideoClicked(String videoPath) {
                Intent intent = new Intent(requireContext(), MediaActivity.class);
                MediaParams.Builder builder = MediaParams.builder(requireContext());
                builder.setVideo(videoPath);
                builder.setPremium(true);
                MediaParams params = builder.build();
                intent.putExtra("params_1", params);
                listener.onVideoSelected(videoPath);
                requireActivity().startActivityForResult(intent, 200);
            }

            @Override
            public void onDeleteClicked(VideoInfo videoInfo) {
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
                        .setCancelable(false)
                        .setTitle(R.string.are_you_sure)
                        .setMessage(R.string.delete_video_file)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sessionManager.moveToDeleted(videoInfo.getQueryId(), videoInfo.getVideoId());
                                        videoAdapter.removeVideo(videoInfo);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
            }

            @Override
            public boolean onRateUp(VideoInfo videoInfo, int position) {
                return false;
            }

            @Override
            public boolean onRateDown(VideoInfo videoInfo, int position) {
                return false;
            }
        });

        gridRecyclerView.setAdapter(videoAdapter);

        // Bound to the main looper, so handleMessage may be called from any thread.
        messageHandler = new MessageHandler(Looper.getMainLooper(),videoAdapter, progressBar, statusText);
        // The fragment is the loader's listener, so loader messages come in through handleMessage
        // and are forwarded to messageHandler.
        feedLoader = FeedLoader.create();
        feedLoader.setListener(this);

        try {
            // Must run after statusText and progressBar are found, since the offline branch
            // changes both. Only the online branch links videoQuery and feedLoader.
            refreshConnectionState(getContext());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Saving a local video builds a FileProvider Uri, stores it in pendingVideoUri, and hands
        // off to saveVideoToGallery, which may first need the storage permission.
        videoListAdapter.setSaveListener(new com.calnotia.videorecorder.demo.adapter.VideoAdapter.OnVideoActionListener() {
            @Override
            public void onVideoAction(View view, VideoFile videoFile) {
                Uri videoUri = FileProvider.getUriForFile(Objects.requireNonNull(getView()).getContext(),
                        "com.calnotia.videorecorder.demo.provider", videoFile.getVideoFile());
                pendingVideoUri = videoUri;
                saveVideoToGallery(view);
            }
        });

        // The upload listener is the local list adapter. isPremium is taken from this manager and
        // refreshed again in onResume.
        uploadQueue = UploadManager.getInstance(getActivity());
        uploadQueue.setUploadListener(videoListAdapter, getContext());
        isPremium = uploadQueue.isPremium();
        adsActive = preferences.getBoolean("ads_active", true);
        // Both limits are in milliseconds. The free default of 31000 shows as 31 seconds in the
        // limit message.
        freeDurationLimit = preferences.getInt("max_video_duration_free", 31000);
        premiumDurationLimit = preferences.getInt("max_video_duration_premium",60000);
        preferences.getInt("max_ads",1);
        preferences.getInt("reset_ads",0);

        // The remaining ad switches; uploadVideo and the ad setup at the end of this method read
        // them.
        rewardAdsThreshold = preferences.getInt("reward_ads_num",1);
        interstitialAdsEnabled = preferences.getBoolean("inter_ads", true);
        rewardedAdsEnabled = preferences.getBoolean("rewarded_ads", true);
        skipButtonEnabled = preferences.getBoolean("skip_button", false);
        replaceAds = preferences.getBoolean("replace_ads", true);

        uploadButton = v.findViewById(R.id.upload_video);

        // A video chosen before the view was rebuilt keeps the button green.
        if(hasSelectedVideo){
            uploadButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_200)));
        }
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View action) {
                // Each click re-reads the selections from MainActivity, so changes made elsewhere
                // are used.
                selectedImage = ((MainActivity)requireActivity()).getSelectedProduct();
               selectedVideo = ((MainActivity) requireActivity()).getRecordedVideo();

                // Checked in order: both missing, video missing, video file gone, image missing.
                // Each case shows a Snackbar and returns. After that only an image with a non-null
                // name continues; a null name does nothing.
                if(selectedVideo == null && selectedImage == null){
                    Snackbar.make(action, getString(R.string.select_video_and_image_please), Snackbar.LENGTH_SHORT)
                            .show();
                    return;
                }

                else if(selectedVideo == null) {
                    Snackbar.make(action, getString(R.string.select_video_please), Snackbar.LENGTH_SHORT)
                                .show();
                    return;
                }

                else if (!selectedVideo.getVideoFile().exists()) {
                    Snackbar.make(action, getString(R.string.select_video_please), Snackbar.LENGTH_SHORT)
                            .show();
                    return;
                }

                else if(selectedImage == null){
                    Snackbar.make(action, getString(R.string.select_image_please), Snackbar.LENGTH_SHORT)
                            .show();
                    return;
                }

                else if(selectedImage.name != null) {

                    // Terms text with two links used by the final, non-premium dialog. The message
                    // view gets LinkMovementMethod after show so the links can be tapped.
                    String baseMsg = getString(R.string.agree_tos_no_premium_1) + " <a href=\"http://www.demovideo.example/tos\">TOS</a> "
                            + getString(R.string.and) + " <a href=\"http://www.demovideo.example/privacy\">Privacy Policy</a>.";

                    // Reads the duration in milliseconds as a string. A null or non-numeric value
                    // makes Long.parseLong throw NumberFormatException, which shows the duration
                    // Snackbar and stops.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(getContext(), Uri.fromFile(selectedVideo.getVideoFile()));
                    String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
                    long durationInMillis;
                    try {
                        durationInMillis = Long.parseLong(dur);
                    } catch (NumberFormatException e) {
                        Snackbar.make(action, getString(R.string.video_duration_issue), Snackbar.LENGTH_SHORT)
                                .show();
                        return;
                    }

                    // Premium and strictly under the premium limit gives the premium terms dialog
                    // with no skip button. For example, 45000 ms against 60000 goes here.
                    if (isPremium && durationInMillis < premiumDurationLimit) {

                        String baseMsgPremium = getString(R.string.agree_tos_premium) + " <a href=\"http://www.demovideo.example/tos\">TOS</a> "
                                + getString(R.string.and) + " <a href=\"http://www.demovideo.example/privacy\">Privacy Policy</a>.";
                        Spanned spannedText = Html.fromHtml(baseMsgPremium);
                        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(v.getContext(), R.style.AlertDialogTheme);
                        builder.setTitle(getString(R.string.upload_video));
                        builder.setMessage(spannedText);
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                uploadVideo(false, false);

                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), null);
                        androidx.appcompat.app.AlertDialog dlg = builder.create();
                        dlg.show();

                        ((TextView)dlg.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

                    } else if (durationInMillis > freeDurationLimit && !isPremium) {

                        // A free user over the free limit is refused. For example, 40000 ms
                        // against 31000 shows the limit as 31000 / 1000 = 31.
                        Snackbar.make(action, getString(R.string.exceeded_video_duration) + Integer.toString(freeDurationLimit / 1000)
                                        + getString(R.string.get_pro),
                                Snackbar.LENGTH_SHORT)
                                .show();
                        return;

                    } else if (durationInMillis > premiumDurationLimit && isPremium) {
                        // A premium user over the premium limit is refused with the limit in
                        // seconds. A duration exactly equal to it matches neither premium branch
                        // and falls through to the final dialog.
                        Snackbar.make(action, getString(R.string.exceeded_video_duration) + Integer.toString(premiumDurationLimit / 1000)
                                        + getString(R.string.seconds),
                                Snackbar.LENGTH_SHORT)
                                .show();
                        return;
                    } else {

                    // Reached by free users within the free limit and by the equal-to-limit
                    // premium case. OK uploads normally.
                    Spanned spannedText = Html.fromHtml(baseMsg);
                    com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(v.getContext(), R.style.AlertDialogTheme);
                    builder.setTitle(getString(R.string.upload_video));
                    builder.setMessage(spannedText);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            uploadVideo(false, false);

                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), null);
                    // The skip-queue button is added only when the skip_button preference is
                    // false, its default. It calls uploadVideo with skipQueue true, which can
                    // trigger a rewarded ad.
                    if (!skipButtonEnabled) {
                        builder.setNeutralButton(getString(R.string.skip_queue), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                uploadVideo(false, true);

                            }
                        });
                    }

                    androidx.appcompat.app.AlertDialog dlg = builder.create();
                    dlg.show();
                        // The neutral button is looked up only after show, because the dialog's
                        // buttons exist only after it is shown; its text is then set to 12 sp.
                        Button b = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
                        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                        ((TextView)dlg.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
    });

        // Clears only this fragment's list, its selectedVideo and the button tint after
        // confirmation. It deletes no files and does not touch MainActivity's recorded video.
        MaterialButton deleteAllBtn = v.findViewById(R.id.delete_all);
        deleteAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(Objects.requireNonNull(getContext()), R.style.AlertDialogTheme)
                        .setCancelable(false)
                        .setTitle(getString(R.string.are_you_sure))
                        .setMessage(getString(R.string.delete_all_video_files))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedVideo = null;
                                videoListAdapter.clearVideos();
                                emptyText.setVisibility(View.VISIBLE);
                                uploadButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.blue_800)));

                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();
            }
        });

        FloatingActionButton uploadShareButton = v.findViewById(R.id.upload_share_video);

        // Share-upload needs only an existing video file, not a product, and after the terms
        // dialog calls uploadVideo with savedVideo true.
        uploadShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View action) {
                selectedVideo = ((MainActivity) Objects.requireNonNull(getActivity())).getRecordedVideo();

                if (selectedVideo == null) {
                    Snackbar.make(action, getString(R.string.select_original_content), Snackbar.LENGTH_SHORT)
                            .show();
                    return;
                }
                else if (!selectedVideo.getVideoFile().exists()) {
                    Snackbar.make(action, getString(R.string.select_original_content), Snackbar.LENGTH_SHORT)
                            .show();

                } else {
                    String baseMsg = getString(R.string.agree_tos_share) + " <a href=\"http://www.demovideo.example/tos\">TOS</a> "
                            + getString(R.string.and) + " <a href=\"http://www.demovideo.example/privacy\">Privacy Policy</a>.";
                    Spanned spannedText = Html.fromHtml(baseMsg);
                    com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(v.getContext(), R.style.AlertDialogTheme);
                    builder.setTitle(getString(R.string.are_you_sure));
                    builder.setMessage(spannedText);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            uploadVideo(true, false);

                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), null);
                    androidx.appcompat.app.AlertDialog dlg = builder.create();
                    dlg.show();
                    ((TextView) dlg.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                }
            }

        });

        // Tapping a thumbnail selects that video, reports it to the host, and opens the preview
        // through the activity with MainActivity.REQUEST_PREVIEW_LOCAL.
        videoListAdapter.setThumbnailClickListener(new com.calnotia.videorecorder.demo.adapter.VideoAdapter.OnVideoActionListener() {
            @Override
            public void onVideoAction(View view, VideoFile videoFile) {
                selectedVideo = videoFile;
                listener.onVideoSelected(videoFile);
                Intent intent = new Intent(requireContext(), MediaActivity.class);
                MediaParams.Builder builder = MediaParams.builder(requireContext());
                builder.setVideo(videoFile.getVideoFile());
                builder.setPremium(true);
                MediaParams params = builder.build();
                intent.putExtra("params_1",params);
                Snackbar.make(view,selectedVideo.getVideoFile().getName() + getString(R.string.video_selected),Snackbar.LENGTH_SHORT)
                        .show();
                requireActivity().startActivityForResult(intent, MainActivity.REQUEST_PREVIEW_LOCAL);
            }
        });

        MaterialButton pickGifBtn = v.findViewById(R.id.choose_video);
        pickGifBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent selectVideoIntent = new Intent(Intent.ACTION_PICK);
                selectVideoIntent.setType("video/*");
                selectVideoIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(selectVideoIntent, getString(R.string.select_video)),20);
            }
        });

        // Samples are added only while the tutorial state is 0, after loadSavedVideos. Because
        // they are copied into the files dir, later loads find them on disk as well.
        if (tutorialState == 0) {
            loadSampleVideos();
        }

        // The non-short-circuit & gives the same result here: ads are set up only when ads are
        // active and the user is not premium.
        if (adsActive & !isPremium) {

            if (interstitialAdsEnabled) {
                // The interstitial is loaded once here. Its listener requests a new ad from m(),
                // and showAdIfReady requests one when neither b() nor c() is true.
                interstitialAd = new com.google.android.gms.ads.l_2(requireContext());
                interstitialAd.a("YOUR_INTERSTITIAL_AD_UNIT_ID");

                com.google.android.gms.ads.e_2 adRequest = new com.google.android.gms.ads.e_2.a()
                        .a();
                interstitialAd.a(adRequest);

                // The a(m) override logs the error's b(), a() and c() values. m() issues a fresh
                // request on the same interstitialAd, and t() does nothing.
                interstitialAd.a(new com.google.android.gms.ads.c_2() {

                    @Override
                    public void a(com.google.android.gms.ads.m adError) {
                        Log.d("ad_debug", String.format(
                                "domain: %s, code: %d, message: %s", adError.b(),
                                adError.a(), adError.c()));
                    }

                    @Override
                    public void m() {
                        // Create a new ad request.
                        com.google.android.gms.ads.e_2 adRequest = new com.google.android.gms.ads.e_2.a()
                                .a();

                        interstitialAd.a(adRequest);


                    }

                    @Override
                    public void t() {
                    }

                });
            }


            if (rewardedAdsEnabled) {
                Log.d("debug","loading rewarded ad_1");
                // The first rewarded ad is loaded with empty callbacks. uploadVideo replaces it
                // through createRewardedAd, whose callback reports load errors in a Toast.
                rewardedAd = new com.google.android.gms.ads.d0.b_2(requireContext(), "YOUR_REWARDED_AD_UNIT_ID");
                com.google.android.gms.ads.d0.d_2 adLoadCallback = new com.google.android.gms.ads.d0.d_2() {
                    @Override
                    public void a(com.google.android.gms.ads.m adError) {
                    }

                    @Override
                    public void a() {
                    }
                };

                com.google.android.gms.ads.e_2 adRequest = new com.google.android.gms.ads.e_2.a().a();
                rewardedAd.a(adRequest, adLoadCallback);
            }
        }


        return v;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference; click handlers that call listener must not run after detach.
        listener = null;
    }

    /**
     * isPaused ends the status poll. lastStatus goes back to "Init" so the next resume compares
     * against that. The queue listener is re-added in onResume. The pending poll is dropped, so a
     * quick resume starts the only chain.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("test", "onPause");
        isPaused = true;
        // Passing null removes every pending callback and message on this handler, so a paused
        // poll cannot fire later.
        handler.removeCallbacksAndMessages(null);
        lastStatus = "Init";
        uploadQueue.removeQueueListener();
    }

    /**
     * Code 1000 runs ensureStoragePermission again. That saves if the permissions are now granted,
     * asks again if a rationale is due, and otherwise offers the settings screen.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        switch (requestCode) {
        case 1000:
            ensureStoragePermission();
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Re-registers the queue listener removed in onPause, refreshes the premium flag, rebuilds the
     * local list and restarts the status poll.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (hasSelectedVideo) {
            uploadButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_200)));
            emptyText.setVisibility(View.GONE);
        }
        uploadQueue.listenForQueue();
        isPremium = uploadQueue.isPremium();
        // The list is emptied first because loadSavedVideos only appends; without this every
        // resume would duplicate each entry.
        videoListAdapter.videos.clear();
        videoListAdapter.notifyDataSetChanged();
        loadSavedVideos();

        isPaused = false;

        // Polls the upload status every 1000 ms. It reposts itself before doing work and stops
        // when onPause sets isPaused and drops the pending run. A Snackbar shows only when the
        // status differs from the last one shown.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                if (!isPaused) {
                    handler.postDelayed(this, 1000);
                    String currentStatus = uploadQueue.getStatus();
                    if (!currentStatus.equals(lastStatus)) {

                        Snackbar.make(Objects.requireNonNull(getView()), uploadQueue.getStatus(), Snackbar.LENGTH_INDEFINITE)
                                .show();
                        lastStatus = currentStatus;
                    }
                }
            }
        };
        // The first check runs one second after resume; each run then schedules the next one.
        handler.postDelayed(r, 1000);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Any non-null active network info counts as online, even if that network is not yet
     * connected.
     */
    private static boolean hasNetworkConnection(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    /**
     * Builds and starts loading a fresh rewarded ad, used after one is shown or found not ready.
     * Its error callback shows a Toast with the error's c() text.
     */
    private com.google.android.gms.ads.d0.b_2 createRewardedAd() {
        com.google.android.gms.ads.d0.b_2 ad = new com.google.android.gms.ads.d0.b_2(requireContext(),
                "YOUR_REWARDED_AD_UNIT_ID");
        com.google.android.gms.ads.d0.d_2 adLoadCallback = new com.google.android.gms.ads.d0.d_2() {
            @Override
            public void a() {
            }

            @Override
            public void a(com.google.android.gms.ads.m adError) {
                Toast.makeText(getActivity(),
                        getString(R.string.reward_ad_error) + adError.c(), Toast.LENGTH_SHORT)
                        .show();
            }

        };

        com.google.android.gms.ads.e_2 adRequest = new com.google.android.gms.ads.e_2.a().a();
        ad.a(adRequest, adLoadCallback);
        return ad;
    }

    /**
     * Granted permissions save pendingVideoUri straight away. A due rationale requests them again.
     * Otherwise a dialog leads to the app settings page, since the system will not show the
     * request again.
     */
    private void ensureStoragePermission() {
        if (hasStoragePermissions()) {
            saveToGallery(pendingVideoUri);
        } else if (shouldShowPermissionRationale()) {
            requestPermissions(requiredPermissions, 1000);
        } else {
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.permissions))
                    .setMessage(getString(R.string.enable_permissions))
                    .setPositiveButton(getString(R.string.app_details), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppSettings();
                        }
                    })
                    .show();
        }
    }

    /**
     * Returns false as soon as one of the two permissions is missing; both must be granted.
     */
    private boolean hasStoragePermissions() {
        for (String permission : requiredPermissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    Objects.requireNonNull(getContext()),
                    permission
            ) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the two raw sample videos into the external files dir under recorder-<id> names, with
     * first-frame thumbnails, and lists them. A non-null dstDir keeps them out of the cache so
     * loadSavedVideos finds them later.
     */
    private void loadSampleVideos( ) {

            File filesDir = Objects.requireNonNull(getContext()).getExternalFilesDir(null);
            android.net.Uri videoUri = android.net.Uri.parse("android.resource://" + requireContext().getPackageName() + "/" + R.raw.sample_video_1);
            android.net.Uri videoUri2 = android.net.Uri.parse("android.resource://" + requireContext().getPackageName() + "/" + R.raw.sample_video_2);
            Pair<File, File> extractedFiles = extractVideoAndThumbnail(Objects.requireNonNull(getContext()), videoUri, filesDir);
            Pair<File, File> extractedFiles2 = extractVideoAndThumbnail(Objects.requireNonNull(getContext()), videoUri2, filesDir);

            VideoFile videoFile = VideoFile.create(extractedFiles.first, extractedFiles.second);
        videoListAdapter.addVideo(videoFile);

        VideoFile videoFile2 = VideoFile.create(extractedFiles2.first, extractedFiles2.second);
        videoListAdapter.addVideo(videoFile2);
        emptyText.setVisibility(View.GONE);

    }


    /**
     * Uses the external files dir, or internal storage when external storage is not mounted or has
     * no dir. It then scans that dir, deletes stray files, pairs videos with thumbnails, checks
     * each video can be opened, and sorts the result into videoListAdapter.
     */
    private void loadSavedVideos( ) {

        File dir;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = requireContext().getFilesDir();
            Toast.makeText(requireContext(), "External Storage unavailable. Trying internal one...", Toast.LENGTH_SHORT).show();
        } else {
            dir = requireContext().getExternalFilesDir(null);
            if (dir == null) {
                Toast.makeText(requireContext(), "External Storage unavailable. Trying internal one...", Toast.LENGTH_SHORT).show();
                dir = requireContext().getFilesDir();
            }
        }
        File[] files = dir.listFiles();
        ArrayList<File> videoFiles = new ArrayList<>();
        Map<String, File> thumbnailFiles = new HashMap<>();
        for (File file : files) {
            Log.d("debug", file.getAbsolutePath());
            // Names must split into exactly two parts on dots with a recorder- prefix.
            // recorder-123.mp4 and recorder-5_custom.jpg are kept, while notes.txt, a.b.c or a
            // name without a dot is deleted from the dir.
            String[] name = file.getName().split("\\.");
            if (name.length != 2 || !name[0].startsWith("recorder-")) {
                // Delete unwanted file in the filesDir
                file.delete();
                Log.d("debug_crash", file.getAbsolutePath());
                continue;
            }
            // Thumbnails are keyed by base name, such as recorder-123. Any other extension that
            // passed the check above is treated as a video.
            if (name[1].equals("jpg")) {
                thumbnailFiles.put(name[0], file);
            } else {
                try {

                    videoFiles.add(file);
                } catch (IllegalArgumentException e) {
                    Log.e("debug", String.format("Unsupported video file: %s", file.getName()));
                }
            }
        }
        for (File videoFile : videoFiles) {
            // Both names hold the same base, such as recorder-123 from recorder-123.mp4. The first
            // looks up the thumbnail, the second checks for the custom marker.
            String videoFileName = videoFile.getName().split("\\.")[0];
            String videoFileName2 = videoFile.getName().split("\\.")[0];

            File thumbnailFile = thumbnailFiles.get(videoFileName);
            // A video without a matching jpg is deleted and skipped, so only full pairs are
            // listed.
            if (thumbnailFile == null) {
                Log.e("debug", String.format("Video file is missing thumbnail: %s", videoFile.getName()));
                if (!videoFile.delete()) {
                    Log.e("debug", "Video file could not be deleted.");
                }
                continue;
            }
            VideoFile videoFile1 = VideoFile.create(videoFile, thumbnailFile);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                // setDataSource throws for files that cannot be opened as media. Such pairs are
                // deleted unless the name contains custom, and the retriever is released either
                // way.
                retriever.setDataSource(videoFile1.getVideoFile().getAbsolutePath());
                videoListAdapter.videos.add(videoFile1);

            } catch (Exception e){
                e.printStackTrace();
                if(!videoFileName2.contains("custom")){
                    videoFile1.deleteFiles();
                }
            } finally {
                try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
        if (!videoListAdapter.videos.isEmpty()) {
            // Sorting uses VideoFile's natural ordering. notifyDataSetChanged runs only when the
            // list is non-empty; onResume has already notified after clearing.
            Collections.sort(videoListAdapter.videos);
            videoListAdapter.notifyDataSetChanged();
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }


    private void initialize() {
        registerListeners();
    }

    /**
     * Links the query and the loader in both directions. Since feedLoader's listener is this
     * fragment, its messages reach handleMessage. Called only from refreshConnectionState when a
     * network is present.
     */
    private void registerListeners() {

        videoQuery.setHandler(feedLoader);
        feedLoader.setQuery(videoQuery);

    }

    /**
     * True if the system would show a rationale for either permission; ensureStoragePermission
     * then requests again instead of opening settings.
     */
    private boolean shouldShowPermissionRationale() {
        for (String permission : requiredPermissions) {
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true on every path, so callers always go on to process the upload. When b() is true,
     * d() is called and the stored ad_count rises by one. When neither b() nor c() is true, a new
     * request is sent and nothing is shown.
     */
    private boolean showAdIfReady() {
        // No interstitial is made while the inter_ads preference is off.
        if (interstitialAd == null) {
            return true;
        }
        if (interstitialAd.b()) {
            interstitialAd.d();
            SharedPreferences.Editor editor = preferences.edit();
            // ad_count is the value uploadVideo compares with rewardAdsThreshold. For example,
            // with threshold 1, two shown interstitials give 2, which forces the rewarded path
            // next time.
            int currentAdCount = preferences.getInt("ad_count",0);
            editor.putInt("ad_count", currentAdCount + 1);
            editor.apply();
        } else if (!interstitialAd.c() && !interstitialAd.b()){
            com.google.android.gms.ads.e_2 adRequest = new com.google.android.gms.ads.e_2.a().a();
            Log.d("ad_debug","Retry to load ad...");
            interstitialAd.a(adRequest);
        }
        return true;
    }

    /**
     * Opens this app's system details page with NO_HISTORY. Its result comes back under 1000,
     * which onActivityResult ignores.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(android.net.Uri.parse("package:" + Objects.requireNonNull(getContext()).getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(intent, 1000);
    }

    /**
     * Offline, the status text shows the connection message and the spinner is hidden. The grid
     * then never gets a loader and stays empty until the view is built again.
     */
    private void refreshConnectionState(Context context) throws InterruptedException {
        final boolean isConnected = hasNetworkConnection(context);

        if (isConnected) {
            statusText.setVisibility(View.GONE);
            //register event listeners
            initialize();
        } else {

            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.connection_issue);
            progressBar.setVisibility(View.GONE);

        }
    }

    /**
     * With permissions granted it copies at once and reports the outcome in a Toast. Otherwise it
     * asks for them, and the save finishes in ensureStoragePermission with no Toast.
     */
    private void saveVideoToGallery(View view) {
        if (hasStoragePermissions()) {
            boolean success = saveToGallery(pendingVideoUri);
            if (success) {
                Toast.makeText(
                        requireContext(),
                        getString(R.string.video_copied_to_gallery),
                        Toast.LENGTH_SHORT
                        ).show();
            } else {
                Toast.makeText(
                        requireContext(),
                        getString(R.string.video_copied_to_gallery_error),
                        Toast.LENGTH_SHORT
                ).show();
            }
        } else {
            requestPermissions(
                    requiredPermissions,
                    1000
            );
        }
    }

    /**
     * Makes a new recorder-<id> copy and thumbnail of the selected video in the cache dir and
     * uploads that copy. savedVideo goes to uploadOrQueue; other uploads need an empty queue, and
     * free users may see an ad first.
     */
    private void uploadVideo(boolean savedVideo, boolean skipQueue) {

        Pair<File, File> extractedFiles =
                extractVideoAndThumbnail(Objects.requireNonNull(getContext()),
                        Uri.parse(selectedVideo.getVideoFile().toURI().toString()),
                        null);

        if (savedVideo) {
            uploadQueue.uploadOrQueue(VideoFile.create(extractedFiles.first, extractedFiles.second), null,
                    false, true, false, false, null,false, false);
        } else {
            // A non-zero queue position blocks a new upload and shows the queue error dialog
            // instead.
            if (uploadQueue.getQueuePosition() == 0) {
                if (isPremium) {
                    uploadQueue.uploadVideo(VideoFile.create(extractedFiles.first, extractedFiles.second),
                            selectedImage, selectedImage.enabled, false,false, false, null, false, false);
                } else {
                    int currentAdCount = preferences.getInt("ad_count",0);
                    Log.d("ad_counter", String.valueOf(currentAdCount));
                    if (adsActive) {
                        // ad_count must be strictly greater than the threshold. With threshold 1,
                        // ad_count 2 forces the rewarded path, while ad_count 1 leaves replaceAds
                        // as it was.
                        if (currentAdCount > rewardAdsThreshold && rewardedAdsEnabled) {
                            replaceAds = true;
                        }
                        // replaceAds is cleared whenever this path runs, so a rewarded ad comes up
                        // again only after the threshold is crossed again or skipQueue is set. The
                        // initial value comes from the replace_ads preference, default true. No
                        // rewarded ad is made while the rewarded_ads preference is off.
                        if ((replaceAds | skipQueue) && rewardedAd != null) {
                            replaceAds = false;
                            Log.d("debug","loading rewarded ad");
                            // When a() reports true, the rewarded ad is shown and the upload waits
                            // for its reward callback. Otherwise a new rewarded ad is built and
                            // the upload goes through the interstitial path instead.
                            if (rewardedAd.a()) {
                                Log.d("debug","loaded rewarded ad");
                                // Now we are ready to show the rewarded ad
                                com.google.android.gms.ads.d0.c_2 adCallback =
                                        new com.google.android.gms.ads.d0.c_2() {

                                            @Override
                                            public void a(com.google.android.gms.ads.d0.a rewardItem) {

                                                // Earning the reward resets ad_count to 0. The
                                                // upload is then processed with true as the sixth
                                                // argument, the only call here that passes true in
                                                // that position.
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putInt("ad_count", 0);
                                                editor.apply();
                                                uploadQueue.checkQuotaThenProcess(VideoFile.create(extractedFiles.first,extractedFiles.second), selectedImage,
                                                        selectedImage.enabled, false,
                                                        false, true, false, false);
                                            }

                                            @Override
                                            public void a() {
                                                // After this callback the used ad is replaced by a
                                                // freshly loading one, ready for the next skip or
                                                // threshold crossing.
                                                rewardedAd = createRewardedAd();
                                            }


                                            @Override
                                            public void a(com.google.android.gms.ads.a adError) {
                                                String details = String.format(
                                                        "domain: %s, code: %d, message: %s", adError.b(),
                                                        adError.a(), adError.c());
                                                Toast.makeText(
                                                        requireContext(),
                                                        "onAdFailedToLoad() with error: " + details,
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }

                                            @Override
                                            public void b() {

                                            }


                                        };
                                // Shows the rewarded ad over the host activity; requireActivity
                                // throws if the fragment is no longer attached.
                                rewardedAd.a(this.requireActivity(), adCallback);

                            } else {
                                rewardedAd = createRewardedAd();
                                if(showAdIfReady()){
                                    uploadQueue.checkQuotaThenProcess(VideoFile.create(extractedFiles.first, extractedFiles.second), selectedImage,
                                            selectedImage.enabled, false, false, false, false, false);
                                }
                            }
                        } else {
                            // The default free path: an interstitial is shown if one is ready,
                            // then the upload is processed, since showAdIfReady returns true on
                            // every path.
                            if (showAdIfReady()) {
                                uploadQueue.checkQuotaThenProcess(VideoFile.create(extractedFiles.first, extractedFiles.second), selectedImage,
                                        selectedImage.enabled, false, false,
                                        false, false, false);
                            }
                        }
                    } else {
                        // With ads turned off in preferences, free users upload without any ad.
                        uploadQueue.checkQuotaThenProcess(VideoFile.create(extractedFiles.first, extractedFiles.second), selectedImage,
                                selectedImage.enabled, false,  false, false, false, false);
                    }
                }
            } else {
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
                        .setCancelable(false)
                        .setTitle(getString(R.string.error))
                        .setMessage(getString(R.string.queue_error))
                        .setNeutralButton(getString(R.string.ok), null)
                        .show();
            }
        }
    }

    /**
     * Called by the loader as its listener and forwarded to the main-looper handler. Messages
     * arriving before onCreateView builds messageHandler are dropped.
     */
    @Override
    public void handleMessage(Message msg) {
        if (messageHandler != null) {
            messageHandler.sendMessage(msg);
        }
    }


    /**
     * Static, so it holds no hidden reference to the fragment, and it keeps only weak references
     * to the views. Message 7 loads the grid from the serialized itemList and hides the spinner.
     * Message 5 hides the spinner and shows the status text. Other codes are ignored, and
     * exceptions are printed rather than rethrown.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<VideoAdapter> adapterRef;
        private WeakReference<ProgressBar> progressBarRef;
        private WeakReference<TextView> textViewRef;

        MessageHandler(Looper looper, VideoAdapter adapter, ProgressBar progressBar, TextView textView) {
            super(looper);

            adapterRef = new WeakReference<>(adapter);
            progressBarRef = new WeakReference<>(progressBar);
            textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 7:
                    try {
                        Bundle bundle = msg.getData();

                        // Nothing happens once the adapter has been collected, so late messages
                        // after the view is gone are ignored.
                        if (adapterRef != null && adapterRef.get() != null) {
                            progressBarRef.get().setVisibility(View.GONE);

                            //noinspection unchecked
                            List<VideoInfo> items = (List<VideoInfo>) bundle.getSerializable("itemList");
                            adapterRef.get().setVideos(items);
                            adapterRef.get().notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    try {

                        if (adapterRef != null && adapterRef.get() != null) {
                            progressBarRef.get().setVisibility(View.GONE);
                            textViewRef.get().setVisibility(View.VISIBLE);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }


    /**
     * The host is told which video was chosen: the VideoFile overload comes from thumbnail taps in
     * the local list, the String overload from grid taps.
     */
    public interface OnListFragmentInteractionListener {
        void onVideoSelected(VideoFile video);
        void onVideoSelected(String video);

    }

    /**
     * Copies the Uri's bytes to recorder-<id>.mp4 in dstDir, or in the external cache dir when
     * dstDir is null, and writes the first sync frame as recorder-<id>.jpg. It returns null when
     * there is no resolver, the stream cannot be opened, an IOException occurs or compression
     * fails.
     */
    private Pair<File, File> extractVideoAndThumbnail(Context context,
                                                      Uri uri,
                                                      @Nullable File dstDir) {
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }
        // Prepare output file paths
        File rootDstDir = Objects.requireNonNull(getContext()).getExternalCacheDir();
        if (dstDir == null) {
            dstDir = rootDstDir;
        }
        // No _custom marker here, so loadSavedVideos deletes these copies from the files dir if
        // their metadata cannot be read.
        int randomVideoId = (int) (Math.random() * Integer.MAX_VALUE);
        String outputVideoFileName = "recorder-" + Integer.toString(randomVideoId) + ".mp4";
        String outputThumbnailFileName = "recorder-" + Integer.toString(randomVideoId) + ".jpg";
        File outputVideoFile = new File(dstDir, outputVideoFileName);
        File outputThumbnailFile = new File(dstDir, outputThumbnailFileName);
        // Extract video and thumbnail from the uri
        try {
            InputStream input = contentResolver.openInputStream(uri);
            if (input == null) {
                return null;
            }
            OutputStream output = new FileOutputStream(outputVideoFile);
            byte[] buffer = new byte[1024];
            int size;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((size = input.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
            output.close();
            input.close();

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The thumbnail is made only if the copy exists. The frame is saved at full size with
            // JPEG quality 100, not fitted as in onActivityResult.
            if (outputVideoFile.exists()) {
                retriever.setDataSource(outputVideoFile.getAbsolutePath());
                Bitmap bm = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                retriever.release();
                FileOutputStream myOutStream = new FileOutputStream(outputThumbnailFile);
                boolean success = bm.compress(Bitmap.CompressFormat.JPEG, 100, myOutStream);
                myOutStream.close();
                if (!success) {
                    return null;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return new Pair<>(outputVideoFile, outputThumbnailFile);
    }

    /**
     * Ignored while the fragment is detached. Otherwise it marks a selection, stores the video in
     * MainActivity, turns the button green, lists the video and scrolls to the first position. It
     * uses uploadButton and recyclerView, so the view must already exist.
     */
    void setSelectedVideo(VideoFile videoFile) {
        if (!isAdded() || getActivity() == null) return;
        hasSelectedVideo = true;
        ((MainActivity)getActivity()).setRecordedVideo(videoFile);
        selectedVideo = videoFile;
        uploadButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_200)));
        videoListAdapter.addVideo(videoFile);
        recyclerView.scrollToPosition(0);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * Copies the video at videoUri into the shared Movies/Demo Video folder and returns whether
     * the copy finished. Android Q and later use a MediaStore insert; older versions write a file
     * and scan it.
     */
    private boolean saveToGallery(Uri videoUri) {
        String outputName = "demo_video_" + System.currentTimeMillis() + ".mp4";
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Video.Media.TITLE, outputName);
        // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds. For example, 12345678 ms
        // gives 12345 for DATE_ADDED.
        contentValues.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        contentValues.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, outputName);
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Demo Video");
            // IS_PENDING 1 hides the new row from other apps until it is set back to 0 after the
            // copy.
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 1);
            Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            ContentResolver contentResolver = Objects.requireNonNull(getContext()).getContentResolver();
            Uri item = contentResolver.insert(collection, contentValues);
            try {
                OutputStream outStream = contentResolver.openOutputStream(item);
                InputStream input = contentResolver.openInputStream(videoUri);
                byte[] buffer = new byte[1024];
                int size;
                while ((size = input.read(buffer)) > 0) {
                    outStream.write(buffer, 0, size);
                }
                outStream.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // Clearing first means the update changes only IS_PENDING and leaves the other columns
            // as inserted. A failed copy returns false before this, so the row stays pending.
            contentValues.clear();
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
            getContext().getContentResolver().update(item, contentValues, null, null);
            return true;
        } else {
            ContentResolver contentResolver = Objects.requireNonNull(getContext()).getContentResolver();

            File outDir = new File(
                    Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                            Environment.DIRECTORY_MOVIES + "/Demo Video"
            );

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                //create new folder only if the storage is accesible
                try {
                    // mkdirs returns false when the folder already exists, so only a newly made
                    // folder is logged.
                    if (outDir.mkdirs()) {
                        Log.d("debug", "New folder is created.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            // A UUID name avoids overwriting earlier saves; this branch does not use outputName.
            File outputVideoFile = new File(outDir, "demo_video_" + UUID.randomUUID().toString() + ".mp4");

            InputStream input = null;
            OutputStream output = null;
            try {
                input = contentResolver.openInputStream(videoUri);
                if (input == null) {
                    return false;
                }
                output = new FileOutputStream(outputVideoFile);
                byte[] buffer = new byte[1024];
                int size;
                while ((size = input.read(buffer)) > 0) {
                    output.write(buffer, 0, size);
                }
                output.close();
                input.close();

            } catch (IOException e) {
                return false;
            }

            // Scanning adds the file to the media index so galleries can list it. The callback
            // only logs the path and its new Uri, and true is returned before the scan finishes.
            MediaScannerConnection.scanFile(requireContext(),
                    new String[]{outputVideoFile.toString()},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
            return true;
        }
    }

}
