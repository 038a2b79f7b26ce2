/*
 * Shows a progress dialog that runs a network speed check, then hands a video to UploadManager,
 * optionally behind an ad, and opens the processed result when it arrives. onCreateView starts a
 * ConnectionCheckThread; a fast enough result with an empty queue calls startUpload on the UI
 * thread. startUpload either names a recording from the user id or copies and validates a local
 * recorded file, then uploads directly when uploadReady is true, or after an interstitial or
 * rewarded ad with a quota check. onResume posts a 500 ms poll that mirrors UploadManager's
 * message, advances the bar, runs a 60 s wait timer and opens MediaActivity on completion; onPause
 * stops the poll and timer.
 */
package com.calnotia.videorecorder.demo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.calnotia.videorecorder.demo.preview.MediaParams;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public class DialogUploadFragment extends DialogFragment {
    /**
     * Base name of the video, set by startUpload. The poll also uses it to build the processed
     * output path, external files dir + "/" + videoName + "_processed.mp4".
     */
    private String videoName;
    private VideoItemData uploadConfig;
    private VideoFile videoSource;
    /**
     * False until startUpload or an ad callback starts an upload. It switches the poll between
     * progress mode and showing connection messages.
     */
    private boolean uploading;
    private boolean useRecording;
    private boolean useAudio;
    private boolean useHighQuality;
    /**
     * When true, startUpload takes the rewarded ad branch whatever ad_count is. This only applies
     * when ads are active and uploadReady is false.
     */
    private boolean forceRewardAd;
    private AdManager adManager;
    private boolean adsActive;
    private UploadManager uploader;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * A 60 s limit on the upload, created anew in each onResume and started by the poll.
     */
    private CountDownTimer waitTimer;
    /**
     * Last message shown. The poll rewrites the text only when the uploader's message differs from
     * it.
     */
    private String status;
    /**
     * Checked by the poll before it reschedules and by the speed test's progress callback.
     * onResume sets it to false; a pause or a finished download sets it to true.
     */
    private Boolean paused;
    private Handler handler;
    /**
     * Tells the next poll to call listenForQueue once and then clear the flag.
     */
    private boolean resetUpload;
    private boolean timerStarted;
    private MaterialButton retryButton;
    /**
     * Starts from isPremium. When true, startUpload skips all ad and quota paths; the timeout
     * dialog's OK also sets it to true.
     */
    private boolean uploadReady;
    /**
     * Read from preferences, set to true when ad_count passes rewardAdsNum, and cleared as soon as
     * the rewarded branch uses it.
     */
    private boolean replaceAds;
    /**
     * Threshold for switching to rewarded ads. The switch needs ad_count strictly greater than
     * this value, so the default of 1 first triggers at an ad_count of 2.
     */
    private int rewardAdsNum;
    /**
     * Host activity, used only to get the current user id when uploading a recording.
     */
    private HomeFragment.OnListFragmentInteractionListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener. Throwing here surfaces a wrong host at attach,
        // rather than later when startUpload calls getCurrentUserId.
        if (context instanceof HomeFragment.OnListFragmentInteractionListener) {
            listener = (HomeFragment.OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated properly.
        final View rootView =
                inflater.inflate(
                        R.layout.fragment_dialog_upload, container, false);

        progressText = rootView.findViewById(R.id.progress_txt);
        status = "Init";
        // new Handler() binds to the looper of the calling thread, here the main thread, so the
        // poll posted in onResume runs on the UI thread.
        handler = new Handler();

        SharedPreferences prefs =
                Objects.requireNonNull(getActivity()).getSharedPreferences("preferences", Context.MODE_PRIVATE);

        prefs.getString("user_id", "");

        // UploadManager is a shared instance from getInstance. The poll calls resetDownloaded
        // again right after it acts on isDownloaded, so the two calls bracket each run.
        uploader = UploadManager.getInstance(getActivity());
        uploader.setContext(getContext());
        uploader.resetDownloaded();
        progressBar = rootView.findViewById(R.id.progress_determinate);

        // Defaults when the preferences are unset: ads on, rewarded threshold 1, no pending
        // rewarded replacement.
        adsActive = prefs.getBoolean("ads_active", true);
        rewardAdsNum = prefs.getInt("reward_ads_num", 1);
        replaceAds = prefs.getBoolean("replace_ads", false);
        // Premium users get uploadReady set to true, which sends startUpload down the direct
        // upload path.
        uploadReady = uploader.isPremium();
        uploading = false;
        retryButton = rootView.findViewById(R.id.retry_btn);
        retryButton.setVisibility(View.GONE);

        adManager = AdManager.getInstance(prefs.getBoolean("inter_ads", true),
                prefs.getBoolean("rewarded_ads", true));

        showProgressLayout(rootView);

        // A one-element array lets the click listener below, which can only capture effectively
        // final locals, swap in a fresh check thread.
        final Thread[] threads = {new ConnectionCheckThread()};
        threads[0].start();

        retryButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Re-initiate the workflow
                        retryButton.setVisibility(View.GONE);
                        progressText.setText("Retrying...");

                        // The old thread is interrupted and its reference replaced before a new
                        // speed test starts. The poll then shows the new test's messages in place
                        // of "Retrying...".
                        threads[0].interrupt();
                        threads[0] = new ConnectionCheckThread();
                        threads[0].start();
                    }
                });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // With paused set, the poll stops rescheduling itself, and its pending run is dropped so a
        // quick resume starts the only chain. resetUpload makes the next poll register the queue
        // listener again, which is removed below.
        paused = true;
        handler.removeCallbacksAndMessages(null);
        resetUpload = true;
        // With status back at "Init", the first poll after a resume sees any uploader message as
        // new and rewrites the text.
        status = "Init";
        uploader.removeQueueListener();
        // waitTimer is created in onResume, which always runs before onPause, so it is set here.
        // The poll starts the next resume's timer.
        waitTimer.cancel();
        timerStarted = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;
        // Ticks every 1000 ms for 60000 ms. onTick does nothing; only onFinish matters.
        waitTimer =
                new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // The timeout dialog cannot be cancelled, so the user has to choose
                        // between retrying and leaving.
                        new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
                                .setCancelable(false)
                                .setTitle("Reached Waiting Limit")
                                .setMessage("You reached the internal waiting time. You can retry your query by clicking ok, or return to the homescreen.")
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        // Clearing timerStarted lets the poll start the timer
                                        // again. Because uploadReady is true, startUpload now
                                        // takes the direct upload path, skipping ads and the quota
                                        // check.
                                        timerStarted = false;
                                        uploadReady = true;
                                        progressText.setText("Retrying...");
                                        startUpload();
                                    }
                                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                DialogUploadFragment.this.dismiss();
                            }
                        }).show();
                    }
                };

        // The poll posts its next run before doing any work, which keeps a 500 ms cadence. The
        // chain ends only when paused is true at run time or the pending callbacks are removed.
        final Runnable r =
                new Runnable() {
                    public void run() {
                        if (!paused) {
                            handler.postDelayed(this, 500);

                            if (uploading) {
                                if (resetUpload) {
                                    uploader.listenForQueue();
                                    resetUpload = false;
                                }
                                // status still holds the message from the previous poll, so the
                                // bar checks below react one poll, about 500 ms, after the text
                                // changes.
                                String message = uploader.getMessage();

                                // matches takes a regex that must match the whole string, so each
                                // dot matches any single character. In this state the bar grows 3
                                // per poll while below 95: from 0 it passes 93 and stops at 96
                                // after 32 polls, about 16 s.
                                if (status.matches("processing...")) {
                                    waitTimer.cancel();
                                    if (progressBar.getProgress() < 95) {
                                        progressBar.setProgress(progressBar.getProgress() + 3);
                                    }
                                } else if (status.contains("Downloading")) {
                                    waitTimer.cancel();
                                    progressBar.setProgress(100);
                                }

                                if (!message.equals(status)) {
                                    if (uploading) {
                                        progressText.setText(message);
                                        status = message;
                                    }
                                }
                                Log.d("debug", "Success" + uploader.isDownloaded() + status);
                                // The timer is started once. timerStarted is cleared by the OK
                                // choice of the timeout dialog and by a pause.
                                if (!timerStarted) {
                                    timerStarted = true;
                                    waitTimer.start();
                                }

                                // Completion: setting paused to true stops the chain at its next
                                // run. The processed file is then passed to MediaActivity in a
                                // MediaParams under "params_1" before the dialog closes.
                                if (uploader.isDownloaded()) {
                                    paused = true;
                                    waitTimer.cancel();
                                    uploader.resetDownloaded();
                                    // open the processed video

                                    String fileOutputName = Objects.requireNonNull(requireContext()
                                            .getExternalFilesDir
                                                    (null))
                                            .getPath() + "/" + videoName
                                            + "_processed.mp4";
                                    final Intent mediaEditorActivity = new Intent(requireContext(), MediaActivity.class);
                                    final MediaParams.Builder intentBuilder = MediaParams.builder(
                                            requireContext());
                                    intentBuilder.setVideo(fileOutputName);
                                    intentBuilder.setPremium(true);
                                    mediaEditorActivity
                                            .putExtra("params_1", intentBuilder.build());
                                    requireActivity().startActivity(mediaEditorActivity);

                                    DialogUploadFragment.this.dismiss();
                                }
                            } else {
                                // Before an upload starts, the uploader's message comes mostly
                                // from the speed test thread's setMessage calls. This branch shows
                                // it as long as any network is active.
                                if (isNetworkAvailable(requireContext())) {
                                    final String message = uploader.getMessage();
                                    progressText.setText(message);
                                } else {
                                    progressText.setText("Error: Connection Issue...");
                                }
                            }
                        }
                    }
                };

        // The first poll runs 500 ms after resume; each run then posts the next.
        handler.postDelayed(r, 500);
    }

    private void startUpload() {
        // Assumes the host is MainActivity; the selected product supplies the upload config and
        // its enabled flag.
        uploadConfig = ((MainActivity) requireActivity()).getSelectedProduct();
        String userId = null;
        Pair<File, File> video = null;

        if (useRecording) {
            // Math.random() * Integer.MAX_VALUE cast to int gives a value from 0 to MAX_VALUE - 1,
            // so the name never carries a minus sign.
            videoName = "recorder-" + Integer.toString((int) (Math.random() * Integer.MAX_VALUE));

            userId = listener.getCurrentUserId();
        } else {
            videoSource = ((MainActivity) requireActivity()).getRecordedVideo();

            // Returning here leaves uploading false, so the poll keeps showing uploader messages
            // and no upload starts.
            if (videoSource == null) {
                Toast.makeText(requireContext(), "There was an issue with the video file. " +
                                "Please retry.",
                        Toast.LENGTH_SHORT).show();

                return;
            }

            // Copies the recording into the external cache through the content resolver. The pair
            // holds the copied video first and its JPEG thumbnail second.
            video = copyVideoToCache(
                    requireContext(),
                    Uri.parse(videoSource.getVideoFile().toURI().toString()),
                    null);

            try {
                if (!video.first.exists()) {
                    Toast.makeText(requireContext(), "There was an issue with the video file." +
                                    " Please retry.",
                            Toast.LENGTH_SHORT).show();

                    return;
                }

                // A file counts as usable only if METADATA_KEY_HAS_VIDEO reads "yes". A null or
                // other value aborts, and the catch turns retriever failures into the same toast.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(requireContext(), Uri.fromFile(video.first));
                String hasVideo = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                retriever.release();
                if (!"yes".equals(hasVideo)) {
                    Toast.makeText(requireContext(), "There was an issue with the video file." +
                                    " Please retry.",
                            Toast.LENGTH_SHORT).show();

                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(requireContext(), "There was an issue with the video file." +
                                " Please retry.",
                        Toast.LENGTH_SHORT).show();

                return;
            }

            // For example, "recorder-12345.mp4" becomes "recorder-12345", so the poll later looks
            // for "recorder-12345_processed.mp4".
            videoName = stripSuffix(video.first.getName(), ".mp4");
        }

        Log.d("firebase_debug", Integer.toString(uploader.getQueuePosition()));
        // check if no Ad

        if (uploadReady) {
            // Direct path: the upload starts right away with no ad, no ad_count change and no
            // quota check.
            uploading = true;
            if (useRecording) {
                uploader.uploadFile(userId, uploadConfig, uploadConfig.enabled, videoName, false,
                        useHighQuality, useAudio);
            } else {
                uploader.uploadVideo(
                        VideoFile.create(video.first, video.second),
                        uploadConfig,
                        uploadConfig.enabled,
                        false,
                        false,
                        false,
                        null,
                        useHighQuality,
                        useAudio);
            }
        }
        // interstitial
        else {

            final SharedPreferences prefs =
                    requireContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
            // ad_count is stored in preferences. showAd increments it, and the rewarded callback's
            // b() resets it to 0.
            int adCount = prefs.getInt("ad_count", 0);
            Log.d("ad_counter", String.valueOf(adCount));

            if (adsActive) {
                // The switch happens only when the count is strictly greater than the threshold
                // and the manager reports rewarded ads as enabled. replaceAds then stays true
                // until the branch below clears it.
                if (adCount > rewardAdsNum && adManager.isRewardedEnabled()) {
                    replaceAds = true;
                }
                // Either flag picks the rewarded branch. Clearing replaceAds means the next call
                // goes back to the count rule, while forceRewardAd stays as set.
                if (replaceAds | forceRewardAd) {
                    replaceAds = false;
                    Log.d("debug", "loading rewarded ad");
                    // The anonymous callback can capture only effectively final locals, so userId
                    // and the video pair are copied here.
                    final String userIdValue = userId;
                    final Pair<File, File> videoPair = video;

                    // When the check on the rewarded ad returns true, the callback below is passed
                    // with the activity. Otherwise a reload is requested and the interstitial path
                    // runs instead.
                    if (adManager.getRewardedAd().a()) {
                        Log.d("debug", "loaded rewarded ad");
                        com.google.android.gms.ads.d0.c_2 adCallback =
                                new com.google.android.gms.ads.d0.c_2() {

                                    @Override
                                    public void a() {
                                        adManager.loadRewardedAd(requireContext());
                                        if (uploading) {
                                            uploader.fetchSummary();
                                        }
                                    }

                                    @Override
                                    public void b() {
                                        uploading = false;
                                        // reset counter
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("ad_count", 0);
                                        editor.apply();

                                        if (useRecording) {
                                            uploader.checkQuotaThenUpload(
                                                    userIdValue,
                                                    uploadConfig,
                                                    uploadConfig.enabled,
                                                    videoName,
                                                    false,
                                                    useHighQuality,
                                                    useAudio);
                                        } else {
                                            uploader.checkQuotaThenProcess(
                                                    VideoFile.create(
                                                            videoPair.first, videoPair.second),
                                                    uploadConfig,
                                                    uploadConfig.enabled,
                                                    false,
                                                    false,
                                                    false,
                                                    useHighQuality,
                                                    useAudio);
                                        }
                                    }

                                    @Override
                                    public void a(com.google.android.gms.ads.d0.a rewardItem) {
                                        uploading = true;
                                    }

                                    @Override
                                    public void a(com.google.android.gms.ads.a loadAdError) {
                                        // Handle the error.
                                        String error =
                                                String.format(
                                                        "domain: %s, code: %d, message: %s",
                                                        loadAdError.b(),
                                                        loadAdError.a(),
                                                        loadAdError.c());
                                        Toast.makeText(requireContext(),
                                                "onAdFailedToLoad() with error: "
                                                        + error, Toast.LENGTH_SHORT).show();
                                    }
                                };
                        adManager.getRewardedAd().a(requireActivity(), adCallback);
                    } else {
                        // The reload is requested here, and then the interstitial path runs as a
                        // fallback. showAd returns true on every path, so the quota-checked upload
                        // always follows.
                        adManager.loadRewardedAd(requireContext());

                        if (showAd()) {
                            uploading = true;
                            // upload video
                            if (useRecording) {
                                uploader.checkQuotaThenUpload(
                                        userId,
                                        uploadConfig,
                                        uploadConfig.enabled,
                                        videoName,
                                        true,
                                        useHighQuality,
                                        useAudio);
                            } else {
                                uploader.checkQuotaThenProcess(
                                        VideoFile.create(video.first, video.second),
                                        uploadConfig,
                                        uploadConfig.enabled,
                                        false,
                                        false,
                                        true,
                                        useHighQuality,
                                        useAudio);
                            }
                        }
                    }
                } else {
                    // Count below the threshold and no forced rewarded ad: an interstitial attempt
                    // is always followed by a quota-checked upload.
                    if (showAd()) {
                        Log.d("debug", "loading inter ad");
                        uploading = true;
                        // upload video
                        if (useRecording) {
                            uploader.checkQuotaThenUpload(
                                    userId,
                                    uploadConfig,
                                    uploadConfig.enabled,
                                    videoName,
                                    true,
                                    useHighQuality,
                                    useAudio);
                        } else {
                            uploader.checkQuotaThenProcess(
                                    VideoFile.create(video.first, video.second),
                                    uploadConfig,
                                    uploadConfig.enabled,
                                    false,
                                    false,
                                    true,
                                    useHighQuality,
                                    useAudio);
                        }
                    }
                }
            } else {
                // With ads switched off, the upload still goes through the quota check, using the
                // same arguments as the interstitial paths.
                Log.d("debug", "no ad");
                uploading = true;
                if (useRecording) {
                    uploader.checkQuotaThenUpload(
                            userId,
                            uploadConfig,
                            uploadConfig.enabled,
                            videoName,
                            true,
                            useHighQuality,
                            useAudio);
                } else {
                    uploader.checkQuotaThenProcess(
                            VideoFile.create(video.first, video.second),
                            uploadConfig,
                            uploadConfig.enabled,
                            false,
                            false,
                            true,
                            useHighQuality,
                            useAudio);
                }
            }
        }
    }

    /**
     * Attempts the interstitial and always returns true, so callers upload whether or not an ad
     * was shown.
     */
    private boolean showAd() {
        // Only a successful check-and-show increments ad_count. For example, going from 1 to 2
        // makes the next startUpload exceed the default threshold of 1 and pick the rewarded
        // branch.
        if (adManager.getInterstitialAd().b()) {
            adManager.getInterstitialAd().d();
            final SharedPreferences prefs =
                    Objects.requireNonNull(getContext()).getSharedPreferences("preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            int adCount = prefs.getInt("ad_count", 0);
            adCount += 1;
            editor.putInt("ad_count", adCount);
            editor.apply();

        } else {
            Toast.makeText(requireContext(), "Ad did not load. Please retry...", Toast.LENGTH_SHORT).show();
            // reload
            if (!adManager.getInterstitialAd().c()
                    && !adManager.getInterstitialAd().b()) {
                adManager.reloadInterstitial();
            }
        }

        // either way continue uploading
        return true;
    }

    /**
     * Read only by startUpload, which passes it to every upload and quota call.
     */
    void setKeepAudio(boolean value) {
        useAudio = value;
    }

    /**
     * Has an effect only when adsActive is true and uploadReady is false, since only that branch
     * reads it.
     */
    void setForceRewardAd(boolean forceAd) {
        forceRewardAd = forceAd;
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network. This only tests for a
     * network; real throughput is left to the speed test.
     */
    private static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager connectivityService =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityService.getActiveNetworkInfo() != null;
    }

    /**
     * Picks between uploading a recording identified by the user id and copying a local recorded
     * file from MainActivity.
     */
    void setUseRecording(boolean value) {

        useRecording = value;
    }

    void setUseHighQuality(boolean fullQuality) {
        useHighQuality = fullQuality;
    }

    /**
     * Null inputs are returned as given, and a string without the suffix is returned unchanged.
     * For example, "a.mp4" becomes "a".
     */
    private static String stripSuffix(final String str, final String suffix) {

        if (str == null || suffix == null) {
            return str;
        }

        if (str.endsWith(suffix)) {
            return str.substring(0, str.length() - suffix.length());
        }

        return str;
    }

    /**
     * Runs one timed download test off the UI thread. It reports progress through
     * uploader.setMessage, which the poll displays, and touches views only through runOnUiThread.
     */
    class ConnectionCheckThread extends Thread {
        @Override
        public void run() {
            fr.bmartel.speedtest.SpeedTestSocket speedTest = new fr.bmartel.speedtest.SpeedTestSocket();
            long startTime = System.currentTimeMillis();
            uploader.setMessage("Checking internet connection...");

            speedTest.addSpeedTestListener(
                    new fr.bmartel.speedtest.inter.ISpeedTestListener() {
                        @Override
                        public void onCompletion(fr.bmartel.speedtest.SpeedTestReport report) {
                            // The threshold is 1,000,000 bits per second. A report of 800,000 sets
                            // the connection issue message, and the retry button stays hidden.
                            if (report.getTransferRateBit().intValue() > 1000000) {
                                // A dialog dismissed during the test has no activity left.
                                FragmentActivity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A queue position of 0 starts the upload, with
                                        // resetUpload set so the next poll registers the queue
                                        // listener. Any other position shows an error and closes
                                        // this dialog.
                                        if (uploader.getQueuePosition() == 0) {
                                            resetUpload = true;
                                            startUpload();
                                        } else {
                                            new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
                                                    .setCancelable(false)
                                                    .setTitle(getString(R.string.error))
                                                    .setMessage(getString(R.string.prior_video_queue))
                                                    .setNeutralButton(getString(R.string.ok),
                                                            null).show();

                                            // close the dialog while earlier videos are queued
                                            DialogUploadFragment.this.dismiss();
                                        }
                                    }
                                });
                            } else {
                                uploader.setMessage("Connection Issue. Please check your network connectivity.");
                            }
                        }

                        @Override
                        public void onError(fr.bmartel.speedtest.model.SpeedTestError error, String message) {
                            // Views may only change on the UI thread, so the retry button is shown
                            // through the activity when one is still attached.
                            FragmentActivity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    retryButton.setVisibility(View.VISIBLE);
                                }
                            });

                            uploader.setMessage("Connection Error. Please check your network connectivity.");
                        }

                        @Override
                        public void onProgress(float percent, fr.bmartel.speedtest.SpeedTestReport report) {
                            uploader.setMessage("Checking internet connection...");
                            // A pause stops the download so it does not keep running in the
                            // background.
                            if (paused) {
                                speedTest.forceStopTask();
                                speedTest.closeSocket();
                            }

                            // stop test
                            if (System.currentTimeMillis() > startTime + 5000L) {
                                uploader.setMessage("Connection Speed too slow. Please check your network connectivity.");
                                speedTest.forceStopTask();
                                speedTest.closeSocket();
                                FragmentActivity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        retryButton.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    });
            // The download address comes from the "speed_test_url" preference, with a built-in
            // default when that key is unset.
            speedTest.startDownload(requireContext().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                    .getString("speed_test_url", "http://ipv4.ikoula.testdebit.info/500K.iso"));
        }
    }

    /**
     * Forces the progress layout visible and fully opaque, whatever its state in the layout file.
     */
    private void showProgressLayout(View view) {
        LinearLayout progressLayout = view.findViewById(R.id.lyt_progress);
        progressLayout.setVisibility(View.VISIBLE);
        progressLayout.setAlpha(1.0f);
    }

    /**
     * Returns null if there is no resolver, the stream cannot be opened, an IOException occurs or
     * no thumbnail can be written. A null destination falls back to the app's external cache
     * directory.
     */
    private Pair<File, File> copyVideoToCache(
            Context context, Uri sourceUri, File destinationFileDirectory) {
        final ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return null;
        }

        File appCacheDir = Objects.requireNonNull(getContext()).getExternalCacheDir();
        if (null == destinationFileDirectory) {
            destinationFileDirectory = appCacheDir;
        }

        // The video and thumbnail share one random id, so their names differ only in extension.
        int id = (int) (Math.random() * Integer.MAX_VALUE);
        String videoName = "recorder-" + Integer.toString(id) + ".mp4";
        String thumbName = "recorder-" + Integer.toString(id) + ".jpg";

        final File cacheVideoFile = new File(destinationFileDirectory, videoName);
        final File cacheThumbnailFile = new File(destinationFileDirectory, thumbName);

        try {
            final InputStream inputStream = resolver.openInputStream(sourceUri);
            if (inputStream == null) {
                return null;
            }

            final OutputStream output = new FileOutputStream(cacheVideoFile);
            byte[] buffer = new byte[1024];
            int size;
            // Copies 1024 bytes at a time and stops when read returns 0 or -1.
            while ((size = inputStream.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
            output.close();
            inputStream.close();

            final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            if (cacheVideoFile.exists()) {
                mediaMetadataRetriever.setDataSource(cacheVideoFile.getAbsolutePath());
                // Takes the first sync frame at or after time 0 as the thumbnail and writes it as
                // a JPEG at quality 100.
                final Bitmap videoThumbnail =
                        mediaMetadataRetriever.getFrameAtTime(
                                0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                mediaMetadataRetriever.release();

                final FileOutputStream thumbnailOutput = new FileOutputStream(cacheThumbnailFile);
                final boolean thumbnailWritten = videoThumbnail != null
                        && videoThumbnail.compress(Bitmap.CompressFormat.JPEG, 100,
                        thumbnailOutput);
                thumbnailOutput.close();
                // If no frame could be extracted or compressed, the result is null even though the
                // video has already been copied.
                if (!thumbnailWritten) {
                    return null;
                }
            }
        } catch (IOException e) {
            return null;
        }

        return new Pair<>(cacheVideoFile, cacheThumbnailFile);
    }
}
