/*
 * Uploads a recorded or remote video for server processing, follows its place in the queue and
 * downloads the processed result, all through one shared instance. uploadOrQueue and
 * checkQuotaThenProcess lead into uploadVideo, and checkQuotaThenUpload leads into uploadFile.
 * Both end in writeSharedEntry or submitQuery; submitQuery writes the queue entry and, for premium
 * or semi-premium work, listens for a summary that starts downloadProcessedVideo and then
 * thumbnail creation. Every callback writes statusText and statusMessage, which the UI reads
 * through getStatus and getMessage, and listenForQueue keeps queuePosition, which gates
 * uploadOrQueue. setUserId must run before uploads or listenForQueue, because storage paths,
 * document IDs and queueDocRef are built from userId.
 */
package com.calnotia.videorecorder.demo;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.calnotia.videorecorder.demo.adapter.VideoAdapter;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;

public class UploadManager {
    // A lock for managing access to the singleton instance.
    private static final Object INSTANCE_LOCK = new Object();
    /**
     * Null until setUserId runs; callbacks read it when they fire, not when the upload starts.
     */
    String userId;
    /**
     * Set once by getInstance and never cleared, so every caller shares the same status, queue and
     * batch state.
     */
    private static UploadManager instance;
    /**
     * Backs the "preferences" file: fetchSettings writes the server settings here and submitQuery
     * reads "num_server" back.
     */
    private final SharedPreferences preferences;
    /**
     * Used for string resources, the external files directory and dialogs; setUploadListener and
     * setContext replace it, so dialogs appear on whichever context was set last.
     */
    Context context;
    // Queue status text and short status message
    String statusText;
    /**
     * Short form of the status, shown alongside statusText; most callbacks set both together.
     */
    String statusMessage;
    /**
     * Name with the ".mp4" extension, sent as video_id by submitQuery and reused by fetchSummary
     * as the summary collection id.
     */
    String fileName;
    /**
     * Only assigned when an upload uses a custom image, so otherwise it keeps its value from an
     * earlier upload.
     */
    String imageName;
    // Adapter that creates the thumbnail of the processed video; may be null
    private VideoAdapter uploadListener;
    private FirebaseFirestore firestore;
    /**
     * Registration of the current queue listener; removeQueueListener calls remove on it without a
     * null check, so listenForQueue must have run first.
     */
    private com.google.firebase.firestore.ListenerRegistration queueListener;
    // Determine the position and status of the users video within the upload queue
    private int queuePosition;
    /**
     * Copied into every query document and, together with semiPremium, decides whether submitQuery
     * starts listening for a processing summary.
     */
    private boolean premium;
    private List<String> categories;
    private List<String> tags;
    /**
     * Last configuration parsed by fetchSettings; its values are only used to fill the
     * preferences.
     */
    private AdConfig settings;
    // Create aggregation data structure
    private List<List<VideoInfo>> queryResults;
    /**
     * Size of each batch at the time setQueryResults ran, index-aligned with queryResults.
     */
    private List<Integer> batchSizes;
    private List<String> subCounters;
    /**
     * Number of stored batches, always set together with batchSizes, so it equals
     * batchSizes.size().
     */
    private Integer batchCount;
    /**
     * Becomes true only when a processed download succeeds; it stays true until resetDownloaded is
     * called.
     */
    private boolean downloaded;
    // The name of the video the user recorded and accepted
    private String videoName;
    /**
     * Path of the app's external files directory, captured at upload start and reused as the
     * folder for the processed download.
     */
    private String storageDir;
    /**
     * Points at queue_db/<userId>; built in setUserId and read by listenForQueue, which fails if
     * setUserId was never called.
     */
    private com.google.firebase.firestore.DocumentReference queueDocRef;

    /**
     * Builds the empty state only: no listeners are attached and userId is still null, so
     * setUserId and listenForQueue must follow.
     */
    UploadManager(Context context) {
        // Create database instance
        firestore = FirebaseFirestore.getInstance();

        this.context = context;
        // The value -2 is not a queue position the listener ever writes, so uploadOrQueue refuses
        // uploads until real queue data has arrived.
        queuePosition = -2;
        statusText = "Waiting to retrieve server status..";
        premium = false;
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        queryResults = new ArrayList<>();
        batchSizes = new ArrayList<>();
        subCounters = new ArrayList<>();
        downloaded = false;
        batchCount = 0;
    }

    /**
     * Returns the singleton instance of the {@link UploadManager}, creating it with
     * {@code context} if it does not exist yet.
     *
     * @param context The context used when the manager instance is created.
     */
    public static synchronized UploadManager getInstance(Context context) {
        // Only the first call's context is kept; later calls ignore their argument, so setContext
        // or setUploadListener must be used to swap contexts.
        if (instance == null) {
            synchronized (INSTANCE_LOCK) {
                instance = new UploadManager(context);
            }
        }
        return instance;
    }

    /**
     * Returns s without the suffix when it ends with it, otherwise s unchanged, including when
     * either argument is null; e.g. "recorder-12.mp4" with ".mp4" gives "recorder-12".
     */
    private static String removeSuffix(final String s, final String suffix) {
        if (s != null && suffix != null && s.endsWith(suffix)) {
            return s.substring(0, s.length() - suffix.length());
        }
        return s;
    }

    public List<String> getSubCounters() {
        return subCounters;
    }

    List<String> getCategories() {
        return categories;
    }

    public List<String> getTags() {
        return tags;
    }

    boolean isPremium() {
        return premium;
    }

    /**
     * Builds a new outer list with one new inner list per stored batch, copying at most the
     * recorded size of each batch. Reads past the end of a shorter batch are caught and skipped,
     * so with batchSizes [3, 2] and a second batch that now holds 1 item the result has 3 and 1
     * entries. The lists are new, but the VideoInfo objects are the stored ones.
     */
    public List<List<VideoInfo>> getQueryResults() {
        Log.d("firebase", "calling firebase query get");
        List<List<VideoInfo>> temp = new ArrayList<>();
        // batchCount is boxed, so it is unboxed on each comparison; it was set to the batch count
        // by setQueryResults.
        for (int i = 0; i < batchCount; i++) {
            List<VideoInfo> newList = new ArrayList<>();
            for (int j = 0; j < batchSizes.get(i); j++) {
                try {
                    newList.add(queryResults.get(i).get(j));
                } catch (IndexOutOfBoundsException e) {
                    // IGNORE
                }
            }
            temp.add(newList);
        }
        return temp;
    }

    String getStatus() {
        return statusText;
    }

    String getMessage() {
        return statusMessage;
    }

    /**
     * Called by the summary listener once processing succeeded. It reads
     * processed/<userId>/<videoName>.mp4 from storage into <storageDir>/<videoName>_processed.mp4,
     * so it relies on videoName and storageDir from the last uploadVideo or uploadFile. Progress,
     * success and failure reach the caller only through the status fields and the downloaded flag.
     */
    private void downloadProcessedVideo() throws IOException {
        statusMessage = "Waiting on connection to download...";
        com.google.firebase.storage.StorageReference storage = com.google.firebase.storage.FirebaseStorage.getInstance().getReference();
        // Create a reference with an initial file path and name
        Log.d("debug_download_get_1", videoName);

        // The remote path is fixed here, before any rename below, so a renamed local file still
        // receives the server's object for the original name.
        com.google.firebase.storage.StorageReference pathReference = storage.child("processed/" + userId + "/" + videoName + ".mp4");

        File localFile;
        // If a processed copy with this name already exists, the field videoName gets a new
        // "recorder-" name with a random non-negative int, so the download does not overwrite it;
        // the thumbnail later uses the new name too.
        if (hasLocalCopy(storageDir + "/" + videoName + "_processed" + ".mp4")) {
            // Create a new video name that is similar to the one already on the users' device
            videoName = ("recorder-" + Integer.toString((int) (Math.random() * Integer.MAX_VALUE)));
        }

        localFile = new File(storageDir + "/" + videoName + "_processed" + ".mp4");

        // createNewFile returns false when the file already exists, and then no download starts
        // and the status stays at the waiting message.
        if (localFile.createNewFile()) {
            Log.d("debug_download_get_2", localFile.getAbsolutePath());

            StorageTask downloadTask = pathReference.getFile(localFile);

            downloadTask.addOnSuccessListener(new OnSuccessListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // queuePosition is read when the download finishes, so it shows the latest
                    // value from the queue listener.
                    statusText = "To be processed: " + queuePosition + " - " + "Status: " + "Downloaded";
                    statusMessage = "Downloaded.";
                    Log.d("debug", "Setting download true");
                    downloaded = true;
                    // Create the thumbnail through the adapter if one is set, otherwise here
                    if (uploadListener != null) {
                        try {
                            // The adapter gets the same local file and videoName as the fallback
                            // below, so either path names the thumbnail after the processed video.
                            uploadListener.createThumbnail(localFile, videoName);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            createThumbnail(localFile, videoName);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d("debug_download", "file downloaded");
                }
            });

            downloadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    // Handle unsuccessful downloads
                    statusText = "Error: Unfortunately we were not able to retrieve your file. Please try again";
                    statusMessage = "Error: Unfortunately we were not able to retrieve your file. Please try again";

                    Log.d("debug_download", "file error");
                }
            });

            // Observe progress events
            downloadTask.addOnProgressListener(new com.google.firebase.storage.OnProgressListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                    long bytesTransferred = taskSnapshot.getBytesTransferred();
                    long totalByteCount = taskSnapshot.getTotalByteCount();
                    // Whole-number percent, truncated by the int cast; e.g. 512 of 2048 bytes
                    // gives 25.
                    int progress = (int) (100.0 * bytesTransferred / totalByteCount);

                    statusText = "To be processed: " + queuePosition + " - " + "Status: " + "Downloading... " + progress + "%...";
                    statusMessage = "Downloading... " + progress + "%...";
                }
            });
        }
    }

    boolean isDownloaded() {
        return downloaded;
    }

    /**
     * Reads settings/settings once and copies selected fields into the preferences; on a failed
     * read or a missing document nothing changes and the earlier stored values remain.
     */
    void fetchSettings() {
        // Create a reference to the settings document
        com.google.firebase.firestore.DocumentReference settingsRef = firestore.collection("settings").document("settings");
        // Try to get this object from the database
        settingsRef.get().addOnCompleteListener(new OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
            @Override
            public void onComplete(Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    com.google.firebase.firestore.DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        // Convert the document retrieved from Firestore to a JsonObject
                        Object obj = document.toObject(Object.class);
                        String json = new Gson().toJson(obj);
                        com.google.gson.JsonObject jsonObject = new Gson().fromJson(json, com.google.gson.JsonObject.class);
                        settings = new AdConfig(jsonObject);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("ads_active", settings.isAdsActive());
                        editor.putBoolean("community_active", settings.isNewCommunityActive());
                        editor.putInt("max_ads", settings.getMaxAds());
                        editor.putInt("reset_ads", settings.getResetAds());
                        editor.putInt("num_server", settings.getNumServerSplit());
                        editor.putInt("max_video_duration_free", settings.getMaxVideoDurationFree());
                        editor.putInt("max_video_duration_premium", settings.getMaxVideoDurationPremium());
                        editor.putInt("max_video_duration_upload", settings.getMaxVideoDurationUpload());
                        editor.putBoolean("inter_ads", settings.isInterAds());
                        editor.putBoolean("rewarded_ads", settings.isRewardsAds());
                        editor.putInt("reward_ads_num", settings.getRewardsAdsNum());
                        editor.putBoolean("replace_ads", settings.isReplaceAds());
                        editor.putBoolean("skip_button", settings.isSkipButton());
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so submitQuery sees a new "num_server" right away.
                        editor.apply();
                    }
                }
            }
        });
    }

    /**
     * Clears the flag set by a successful download, so the next isDownloaded call reports false
     * until another download completes.
     */
    void resetDownloaded() {
        downloaded = false;
    }

    /**
     * Detaches the queue listener; after this, queuePosition and the status fields no longer
     * follow the queue document.
     */
    void removeQueueListener() {
        queueListener.remove();
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it finds an Activity; it returns
     * null for null input or when the chain ends in a context that is not a ContextWrapper.
     */
    private Activity findActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return findActivity(((ContextWrapper) context).getBaseContext());
            }
        }
        return null;
    }

    // Check whether the file name exists in recorder folder
    private boolean hasLocalCopy(String path) {
        // Get all the files from a directory.
        final File[] fileList = context.getExternalFilesDir(null).listFiles();

        // Collects candidate video files from the external files directory; only their absolute
        // paths are compared with path at the end.
        ArrayList<File> videoFileList = new ArrayList<File>();
        // Look for the corresponding thumbnail
        Map<String, File> thumbnailFileMap = new HashMap<String, File>();
        // Requires the external files directory to be listable, since the loop runs over the array
        // that listFiles returned.
        for (File videoOrThumbnailFile : fileList) {
            String filename = videoOrThumbnailFile.getName();
            String[] decomposedName = filename.split("\\.");
            // Names must split into exactly two parts at dots; e.g. "recorder-5_processed.mp4"
            // passes, while "recorder-5.final.mp4" has three parts and is skipped.
            if (decomposedName.length != 2) {
                continue;
            }
            // Only files whose base name starts with "recorder-" count, the same prefix
            // downloadProcessedVideo uses for renamed files.
            if (!decomposedName[0].startsWith("recorder-")) {
                continue;
            }

            // Files with a "jpg" extension are thumbnails and are kept apart; every other
            // extension is treated as a video.
            if (decomposedName[1].equals("jpg")) {
                thumbnailFileMap.put(decomposedName[0], videoOrThumbnailFile);
            } else {
                // It is a video file
                try {
                    videoFileList.add(videoOrThumbnailFile);
                } catch (IllegalArgumentException e) {
                    Log.e("debug", String.format("Unsupported video file: %s", videoOrThumbnailFile.getName()));
                }
            }
        }
        // Matches on the full absolute path, so the caller must build path from the same directory
        // that getExternalFilesDir returns.
        for (File file : videoFileList) {
            if (path.equals(file.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uploads a local recording, then writes a share entry or a processing query. The storage
     * folder follows the flags in priority order: shared, then orgShared, then the user's private
     * folder; tag is only used for orgShared. The local video files are deleted on upload failure
     * and also right after a successful upload has started its follow-up writes, without waiting
     * for them.
     */
    void uploadVideo(VideoFile mVideoFile, VideoItemData config, boolean customImg, boolean shared, boolean orgShared,
                            boolean semiPremium, String tag, boolean highRes, boolean toonify) {
        // Status text is built from resource strings with the current queuePosition placed between
        // "to be processed" and "status".
        statusText = context.getString(R.string.to_be_processed) + queuePosition + context.getString(R.string.status) + context.getString(R.string.uploading);
        statusMessage = context.getString(R.string.uploading);

        fileName = mVideoFile.getVideoFile().getName();
        // videoName drops ".mp4"; e.g. "recorder-42.mp4" gives "recorder-42", the name later used
        // for the processed download path.
        videoName = removeSuffix(mVideoFile.getVideoFile().getName(), ".mp4");
        removeSuffix(mVideoFile.getThumbnailFile().getName(), ".jpg");

        // Throws NullPointerException when the external files directory is unavailable, before any
        // upload starts.
        storageDir = Objects.requireNonNull(context.getExternalFilesDir(null)).getPath();

        // config.name is recorded only for a custom image, and is passed to submitQuery after the
        // image upload succeeds.
        if (customImg) {
            imageName = config.name;
        }

        Log.d("debug_upload", "Calling");
        // create a storage reference
        com.google.firebase.storage.StorageReference storage = com.google.firebase.storage.FirebaseStorage.getInstance().getReference();

        // collect the file to the corresponding uri && create references to the correct path in storage
        Uri fileUri = Uri.fromFile(mVideoFile.getVideoFile());
        com.google.firebase.storage.StorageReference storageRef;
        // shared wins over orgShared; only the private branch puts userId in the path, so the
        // shared paths depend only on the file name.
        if (shared) {
            storageRef = storage.child("shared/" + fileUri.getLastPathSegment());
        } else if (orgShared) {
            storageRef = storage.child("org_shared/" + fileUri.getLastPathSegment());
        } else {
            storageRef = storage.child("videos/" + userId + "/" + fileUri.getLastPathSegment());
        }
        // upload
        Log.d("debug_upload", mVideoFile.getVideoFile().getAbsolutePath());
        StorageTask uploadTask = storageRef.putFile(fileUri);

        // listening for result of uploading
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // Handle unsuccessful uploads
                statusText = "Error: There was a processing issue with your video file. This could be related to video or audio codec.";
                statusMessage = "Error: There was a processing issue with your video file. This could be related to video or audio codec.";

                // Display a dialog
                new MaterialAlertDialogBuilder(Objects.requireNonNull(context), R.style.AlertDialogTheme)
                        .setCancelable(false)
                        .setTitle(context.getString(R.string.upload_error))
                        .setMessage(context.getString(R.string.upload_issue))
                        .setPositiveButton(context.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialogInterface, final int i) {

                                    }
                                })
                        .show();

                // Delete the video since it will not be uploaded
                mVideoFile.deleteFiles();
            }
        });

        // Shared and organisation-shared uploads only write a share entry and never call
        // submitQuery, so they get no queue entry and no summary listener.
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // Write the matching database entry, then delete the local video files
                if (shared) {
                    // Write the entry in shared_queries database
                    writeSharedEntry(fileName, userId, "", "shared_queries", "");

                    // The dialog opens as soon as the entry write has been started, before
                    // Firestore confirms it.
                    new MaterialAlertDialogBuilder(Objects.requireNonNull(context), R.style.AlertDialogTheme)
                            .setCancelable(false)
                            .setTitle(context.getString(R.string.success))
                            .setMessage(context.getString(R.string.shared_content_processed))
                            .setPositiveButton(context.getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialogInterface, final int i) {

                                        }
                                    })
                            .show();
                } else if (orgShared) {
                    // Write the entry in shared_org_queries database
                    writeSharedEntry(fileName, userId, "", "shared_org_queries", tag);

                    new MaterialAlertDialogBuilder(Objects.requireNonNull(context), R.style.AlertDialogTheme)
                            .setCancelable(false)
                            .setTitle(context.getString(R.string.success))
                            .setMessage(context.getString(R.string.shared_content_processed))
                            .setPositiveButton(context.getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialogInterface, final int i) {

                                        }
                                    })
                            .show();
                } else if (customImg) {
                    // The custom image goes to custom_images/ first, and the query is written only
                    // after that upload succeeds; if it fails, a dialog is shown and no query
                    // exists for the uploaded video.
                    Uri customImgUri = Uri.fromFile(new File(config.path));
                    // create a storage reference
                    com.google.firebase.storage.StorageReference imgRef = storage.child("custom_images/" + customImgUri.getLastPathSegment());
                    StorageTask customUploadTask = imgRef.putFile(customImgUri);

                    // listening for result of uploading
                    customUploadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            // Handle unsuccessful uploads
                            statusText = "Error: There was a processing issue with your video file. This could be related to video or audio codec.";
                            statusMessage = "Error: There was a processing issue with your video file. This could be related to video or audio codec.";

                            // Display a dialog
                            new MaterialAlertDialogBuilder(Objects.requireNonNull(context), R.style.AlertDialogTheme)
                                    .setCancelable(false)
                                    .setTitle(context.getString(R.string.upload_error))
                                    .setMessage(context.getString(R.string.upload_issue))
                                    .setPositiveButton(context.getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialogInterface, final int i) {

                                                }
                                            })
                                    .show();
                        }
                    });
                    customUploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // Writes the metadata of the video into the Cloud Firestore
                            submitQuery(fileName, userId, imageName, true, null, semiPremium, highRes, toonify);
                        }
                    });
                } else {
                    // Writes the metadata of the video into the Firestore
                    submitQuery(fileName, userId, config.name, false, null, semiPremium, highRes, toonify);
                }
                // Runs on every success branch right after the follow-up writes have started;
                // fileName and videoName are already stored, so the local files are no longer
                // needed.
                mVideoFile.deleteFiles();
            }
        });

        uploadTask.addOnProgressListener(new com.google.firebase.storage.OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                long bytesTransferred = taskSnapshot.getBytesTransferred();
                long totalByteCount = taskSnapshot.getTotalByteCount();
                // Percent as a double; e.g. 1,000 of 4,000 bytes gives 25.0, shown as "25%...".
                double progress = (100.0 * bytesTransferred) / totalByteCount;

                statusMessage = context.getString(R.string.uploaded) + (int) progress + "%...";
                statusText = context.getString(R.string.to_be_processed) + queuePosition + context.getString(R.string.status) + context.getString(R.string.uploaded) + (int) progress + "%...";
                // Exact equality holds only when every byte has been sent, and then the texts
                // switch to the final "100%" form.
                if (progress == 100) {
                    statusText = context.getString(R.string.to_be_processed) + queuePosition + context.getString(R.string.status) + context.getString(R.string.uploaded) + "100%.";
                    statusMessage = context.getString(R.string.uploaded) + "100%";
                }
            }
        });
    }

    /**
     * Also rebuilds queueDocRef, so calling listenForQueue after a new id follows the new user's
     * queue document.
     */
    void setUserId(String id) {
        userId = id;
        queueDocRef = firestore.collection("queue_db").document(userId);
    }

    /**
     * Listens, including metadata-only changes, to responses/<userId>/<videoId>/summary. When a
     * "processed" field appears, the summary document is deleted and the result is handled once: a
     * download on "true", the error status otherwise.
     */
    private void listenForSummary(String videoId, String userId) {
        // Reference to the summary document of the video
        com.google.firebase.firestore.DocumentReference summaryRef = firestore.collection("responses").document(userId).collection(videoId).document("summary");
        // Listen for the summary of the processed video
        summaryRef.addSnapshotListener(MetadataChanges.INCLUDE, new EventListener<com.google.firebase.firestore.DocumentSnapshot>() {
            @Override
            public void onEvent(com.google.firebase.firestore.DocumentSnapshot value, com.google.firebase.firestore.FirebaseFirestoreException error) {
                if (error != null) {
                    Log.d("firebase", "Listen failed.", error);
                    return;
                }
                Log.d("firebase", value.getId() + " => " + value.getData());
                // The delete below fires another event for the now missing document; get returns
                // null there, so that event changes nothing.
                if (value.get("processed") != null) {
                    String processed = Objects.requireNonNull(value.get("processed")).toString();
                    summaryRef.delete(); // delete the summary document once it has been read
                    // matches needs the whole string to equal "true", so "True" or "false" both
                    // take the error branch.
                    if (processed.matches("true")) {
                        try {
                            Log.d("debug", "start get processing");
                            downloadProcessedVideo();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        statusText = "Error: There was a processing issue with your video file. This could be related to video or audio codec.";
                        statusMessage = "Error: There was a processing issue with your video file. This could be related to video or audio codec.";
                    }
                }
            }
        });
    }

    /**
     * Writes a new document under a random UUID in collection db with approved false; success and
     * failure are only logged, and the caller is not told the outcome.
     */
    final void writeSharedEntry(String videoId, String videoOwnerId, String imgUrl, String db, String tag) {
        String queryId = UUID.randomUUID().toString();
        // Create a query document for the shared_queries database
        Map<String, Object> queryData = new HashMap<>();
        queryData.put("video_id", videoId);
        queryData.put("user_id", videoOwnerId);
        queryData.put("img", imgUrl);
        queryData.put("tag", tag);
        queryData.put("approved", false);

        // Add a new document with a generated ID
        firestore.collection(db).document(queryId)
                .set(queryData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("debug", "DocumentSnapshot successfully written!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("debug", "Error writing document", e);
                    }
                });
    }

    /**
     * Returns -2 before any queue event, otherwise the last value set by the queue listener.
     */
    int getQueuePosition() {
        return queuePosition;
    }

    /**
     * The list is stored as given; assignCategory writes positions within it, so reordering it
     * changes the category numbers.
     */
    public void setTags(List<String> organisations) {
        tags = organisations;
    }

    /**
     * Replaces any earlier listener so only one follows the queue document, and requires setUserId
     * to have set queueDocRef. Each snapshot sets queuePosition and both status texts: a listen
     * error, a document without "status" and a missing document all give position 0, otherwise
     * "in_queue" is parsed.
     */
    void listenForQueue() {
        Log.d("firebase", "checking");
        // Determine if a previous FS listener exist, if yes remove
        if (queueListener != null) {
            queueListener.remove();
        }
        // Listen to the queue document of the user
        queueListener = queueDocRef.addSnapshotListener(new EventListener<com.google.firebase.firestore.DocumentSnapshot>() {
            @Override
            public void onEvent(com.google.firebase.firestore.DocumentSnapshot value, com.google.firebase.firestore.FirebaseFirestoreException e) {
                if (e != null) {
                    Log.d("firebase", "Listen failed.", e);
                    statusText = context.getString(R.string.queue_update);
                    statusMessage = context.getString(R.string.retrieval_error);
                    // A listen failure sets position 0, which uploadOrQueue treats as free to
                    // upload.
                    queuePosition = 0;
                    return;
                }

                if (value != null && value.exists()) {
                    // check fields
                    if (value.get("status") == null) {
                        statusText = context.getString(R.string.queue_update);
                        statusMessage = context.getString(R.string.retrieval_error);
                        queuePosition = 0; // treat it as if it was not found
                    } else {
                        Log.d("firebase", value.getId() + " => " + value.getData());
                        // Retrieve the queue update message for the current user
                        String updateStatus = (String) value.get("status");
                        String position = "0";
                        if (value.get("in_queue") != null) {
                            // "in_queue" must be stored as a string holding an integer; e.g. "3"
                            // sets position 3 and shows "3" in the text. A numeric field fails the
                            // cast, and non-digit text fails parseInt.
                            position = (String) value.get("in_queue");
                            queuePosition = Integer.parseInt(position);
                        } else {
                            queuePosition = 0;
                        }
                        // Check whether any error occurred
                        if (value.get("error") != null) {
                            // "error" must be a boolean field; the cast unboxes it, and true
                            // replaces the queue status with the retrieval error texts.
                            boolean error = (boolean) value.get("error");
                            Log.d("debug_error", String.valueOf(error));
                            if (error) {
                                statusText = context.getString(R.string.queue_update);
                                statusMessage = context.getString(R.string.retrieval_error);
                            } else {
                                statusText = context.getString(R.string.to_be_processed) + position + context.getString(R.string.status) + updateStatus;
                                statusMessage = updateStatus;
                            }
                        } else {
                            statusText = context.getString(R.string.to_be_processed) + position + context.getString(R.string.status) + updateStatus;
                            statusMessage = updateStatus;
                        }
                    }
                } else {
                    // No queue document means nothing is pending for this user, so position 0 lets
                    // the next upload proceed.
                    queuePosition = 0;
                    statusText = context.getString(R.string.queue_update_1);
                    statusMessage = context.getString(R.string.ready);

                    Log.d("firebase", "Current data: null");
                }
            }
        });
    }

    /**
     * Writes a processing query to queries/<random UUID>. Only after that write succeeds does it
     * write the user's queue entry and, for premium or semiPremium, start listening for the
     * summary under videoId. On failure it sets the error status and shows a dialog, and no queue
     * entry is written.
     */
    private void submitQuery(String videoId, String videoOwnerId, String imgUrl, boolean isCustomImg, String videoUrl,
                             boolean semiPremium, boolean highRes, boolean toonify) {
        String queryId = UUID.randomUUID().toString();
        // Create a query document for the Firestore database
        Map<String, Object> queryData = new HashMap<>();
        // Stored as the string "false", the same string form that listenForSummary compares
        // against "true".
        queryData.put("processed", "false");
        queryData.put("video_id", videoId);
        queryData.put("user_id", videoOwnerId);
        queryData.put("source_img", imgUrl);
        queryData.put("custom_img", isCustomImg);
        // premium is read when the query is written, so setPremium must be called before the
        // upload finishes.
        queryData.put("premium", premium); // check if premium or not
        queryData.put("high_resolution", highRes);
        queryData.put("toonify", toonify);
        queryData.put("video_url", videoUrl);
        queryData.put("semi_premium", semiPremium);
        // nextInt excludes its upper bound, so the +1 gives a value from 0 to num_server
        // inclusive; with the default 2 that is 0, 1 or 2.
        queryData.put("query_split", ThreadLocalRandom.current().nextInt(0, preferences.getInt("num_server", 2) + 1));

        // Add a new document with a generated ID
        firestore.collection("queries").document(queryId)
                .set(queryData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        try {
                            // Write the in_queue entry in the firebase
                            writeQueueEntry(queuePosition, context.getString(R.string.added_to_server));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Listen for the processing summary
                        if (premium | semiPremium) {
                            listenForSummary(videoId, videoOwnerId);
                        }
                        Log.d("debug", "DocumentSnapshot successfully written! Get Database Update called.");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("debug", "Error writing document", e);
                        statusText = "Error: There was a processing issue with your video file. This could be related to video or audio codec.";
                        statusMessage = "Error: There was a processing issue with your video file. This could be related to video or audio codec.";

                        // Display a dialog
                        new MaterialAlertDialogBuilder(Objects.requireNonNull(context), R.style.AlertDialogTheme)
                                .setCancelable(false)
                                .setTitle(context.getString(R.string.upload_error))
                                .setMessage(context.getString(R.string.upload_issue))
                                .setPositiveButton(context.getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialogInterface, final int i) {

                                            }
                                        })
                                .show();
                    }
                });
    }

    /**
     * Copies only the outer list, so the inner batches are shared with the caller. The sizes
     * recorded here cap what getQueryResults returns; e.g. batches of 4 and 2 record [4, 2], and
     * items added to a batch later are left out.
     */
    void setQueryResults(final List<List<VideoInfo>> results) {
        Log.d("firebase", "calling firebase query set");

        queryResults = new ArrayList<>(results);

        batchCount = results.size();
        // Batch sizes is a structure that hold all the amounts of videos per batch
        batchSizes.clear();
        for (List<VideoInfo> batch: results) {
            batchSizes.add(batch.size());
        }
    }

    /**
     * Queues a video that is already reachable at url, without uploading it to storage; only an
     * optional custom image is uploaded. Unlike uploadVideo it sets statusText but not
     * statusMessage, and it passes url through as video_url.
     */
    void uploadFile(String url, VideoItemData config, boolean customImg, String fileName, boolean semiPremium,
                    boolean highRes, boolean toonify) {
        statusText = context.getString(R.string.to_be_processed) + queuePosition + context.getString(R.string.status) + context.getString(R.string.uploading);
        storageDir = Objects.requireNonNull(context.getExternalFilesDir(null)).getPath();

        // The parameter has no extension; e.g. "recorder-7" gives fileName "recorder-7.mp4" and
        // videoName "recorder-7".
        this.fileName = fileName + ".mp4";
        videoName = fileName;
        Log.d("debug_upload", this.fileName);

        if (customImg) {
            imageName = config.name;
        }
        // create a storage reference
        com.google.firebase.storage.StorageReference storage = com.google.firebase.storage.FirebaseStorage.getInstance().getReference();

        // With a custom image the query waits for the image upload, as in uploadVideo; otherwise
        // it is written at once.
        if (customImg) {
            Uri customImgUri = Uri.fromFile(new File(config.path));
            // create a storage reference
            com.google.firebase.storage.StorageReference imgRef = storage.child("custom_images/" + customImgUri.getLastPathSegment());
            StorageTask customUploadTask = imgRef.putFile(customImgUri);

            // listening for result of uploading
            customUploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    // Handle unsuccessful uploads
                    statusText = "Error: There was a processing issue with your video file. This could be related to video or audio codec.";
                    statusMessage = "Error: There was a processing issue with your video file. This could be related to video or audio codec.";

                    // Display a dialog
                    new MaterialAlertDialogBuilder(Objects.requireNonNull(context), R.style.AlertDialogTheme)
                            .setCancelable(false)
                            .setTitle(context.getString(R.string.upload_error))
                            .setMessage(context.getString(R.string.upload_issue))
                            .setPositiveButton(context.getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialogInterface, final int i) {

                                        }
                                    })
                            .show();
                }
            });
            customUploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // Writes the metadata of the video into the Cloud Firestore
                    submitQuery(UploadManager.this.fileName, userId, imageName, true, url, semiPremium, highRes, toonify);
                }
            });
        } else {
            // Writes the metadata of the video into the Cloud Firestore
            submitQuery(UploadManager.this.fileName, userId, config.name, false, url, semiPremium, highRes, toonify);
        }
    }

    /**
     * Writes a JPEG named <videoName>_processed.jpg beside the video, from the first sync frame at
     * quality 100. It does nothing for a null or missing file, and it throws FileNotFoundException
     * when the output file cannot be opened.
     */
    private void createThumbnail(File videoFile, String videoName) throws FileNotFoundException {
        if (videoFile == null) {
            return;
        }
        // Assume that the video and thumbnail files have the same name prefix
        if (videoFile.exists()) {
            File thumbnailFile = new File(videoFile.getParent(), videoName + "_processed.jpg");
            Log.d("debug_create", thumbnailFile.getAbsolutePath());
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(videoFile.getAbsolutePath());
            // OPTION_NEXT_SYNC with time 0 picks the first sync frame at or after the start; it
            // can be null when no frame decodes.
            Bitmap thumbnail = media.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
            try { media.release(); } catch (IOException e) { e.printStackTrace(); }

            FileOutputStream fos = new FileOutputStream(thumbnailFile);
            // A video with no decodable frame keeps an empty thumbnail.
            if (thumbnail != null) {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Overwrites only the short message; statusText keeps its value until the next callback.
     */
    void setMessage(String message) {
        statusMessage = message;
    }

    // Define a queue entry for a new video:
    private void writeQueueEntry(int position, String message) throws IOException {
        // Create a query document for the queue_database
        Map<String, Object> queryData = new HashMap<>();
        // set replaces the whole document, so "in_queue" is dropped and listenForQueue reads
        // position 0 until the server writes it again.
        queryData.put("user_id", userId);
        queryData.put("status", message);
        queryData.put("error", false);

        // Write the queue document of the user
        firestore.collection("queue_db").document(userId)
                .set(queryData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("debug_qu", "DocumentSnapshot successfully written!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Display a dialog
                        statusText = "Error: There was a processing issue with your video file. This could be related to video or audio codec.";
                        statusMessage = "Error: There was a processing issue with your video file. This could be related to video or audio codec.";

                        new MaterialAlertDialogBuilder(Objects.requireNonNull(context), R.style.AlertDialogTheme)
                                .setCancelable(false)
                                .setTitle(context.getString(R.string.upload_error))
                                .setMessage(context.getString(R.string.upload_issue))
                                .setPositiveButton(context.getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialogInterface, final int i) {

                                            }
                                        })
                                .show();
                        Log.w("debug_qu", "Error writing document", e);
                    }
                });
    }

    /**
     * Deletes the tagged document and writes a deletion request under the same id; the two writes
     * run independently and are not atomic, so either one can fail alone.
     */
    void moveToDeleted(String id, String videoId) {
        firestore.collection("shared_org_queries_tagged").document(id)
                .delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("debug", "DocumentSnapshot successfully deleted!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("debug", "Error deleting document", e);
                    }
                });
        // Create a deletion request document for the video
        Map<String, Object> queryData = new HashMap<>();
        queryData.put("video_id", videoId);
        queryData.put("user_id", userId);

        firestore.collection("user_videos_del_queries").document(id)
                .set(queryData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("debug", "DocumentSnapshot successfully written!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("debug", "Error writing document", e);
                    }
                });
    }

    public void setCategories(List<String> cat) {
        categories = cat;
    }

    /**
     * Writes the index of the first tag equal to category into the document's "category" field;
     * e.g. tags [a, b, c] and "b" give 1. It needs setTags to have run, and an unknown category
     * writes nothing.
     */
    void assignCategory(String id, String category) {
        // Fill out the organisation
        for (String cat : tags) {
            if (cat.equals(category)) {
                Map<String, Object> category_value = new HashMap<>();
                category_value.put("category", tags.indexOf(cat));
                firestore.collection("shared_org_queries_tagged").document(id)
                        .update(category_value);
                break;
            }
        }
    }

    /**
     * The empty document under the user's id is itself the request; the outcome is only logged.
     */
    void requestAccountDeletion() {
        Map<String, Object> deleteReq = new HashMap<>();
        firestore.collection("user_account_del_queries").document(userId)
                .set(deleteReq)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("debug", "DocumentSnapshot successfully written!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("debug", "Error writing document", e);
                    }
                });
    }

    /**
     * Uses fileName with its ".mp4" extension as the collection id, the same value submitQuery
     * sent as video_id.
     */
    void fetchSummary() {
        listenForSummary(fileName, userId);
    }

    /**
     * Uploads only when the queue listener reports position 0; otherwise it shows an error dialog.
     * This requires the context to lead to an Activity, since findActivity can return null.
     */
    void uploadOrQueue(VideoFile videoFile, VideoItemData config, boolean customImg, boolean shared, boolean orgShared,
                              boolean semiPremium, String tag, boolean highRes, boolean toonify) {
        if (queuePosition == 0) {
            uploadVideo(videoFile, config, customImg, shared, orgShared, semiPremium, tag, highRes, toonify);
        } else {
            if (!findActivity(context).isFinishing()) {
                // Display a dialog
                new MaterialAlertDialogBuilder(context, R.style.AlertDialogTheme)
                        .setCancelable(false)
                        .setTitle(context.getString(R.string.error))
                        .setMessage(context.getString(R.string.queue_error_2))
                        .setNeutralButton(context.getString(R.string.ok), null)
                        .show();
            }
        }
    }

    /**
     * Also replaces the context, so later dialogs and string lookups use this one while the
     * adapter makes thumbnails.
     */
    void setUploadListener(VideoAdapter videoAdapter, Context context) {
        uploadListener = videoAdapter;
        this.context = context;
    }

    void setContext(Context context) {
        this.context = context;
    }

    void setPremium(boolean val) {
        premium = val;
    }

    /**
     * Reads settings/queries_exceeded once; true shows a too-many-requests dialog and false
     * continues into uploadFile. A failed read or a missing document does nothing at all, and the
     * document must hold a "queries_exceeded" field for getAsBoolean to work.
     */
    void checkQuotaThenUpload(String url, VideoItemData config, boolean customImg, String fileName, boolean semiPremium,
                              boolean highRes, boolean toonify) {
        // Create a reference to the queries_exceeded settings document
        com.google.firebase.firestore.DocumentReference settingsRef = firestore.collection("settings").document("queries_exceeded");
        // Try to get this object from the database
        settingsRef.get().addOnCompleteListener(new OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
            @Override
            public void onComplete(Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    com.google.firebase.firestore.DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        // Convert the document retrieved from Firestore to a JsonObject
                        Object obj = document.toObject(Object.class);
                        String json = new Gson().toJson(obj);
                        com.google.gson.JsonObject jsonObject = new Gson().fromJson(json, com.google.gson.JsonObject.class);
                        if (jsonObject.get("queries_exceeded").getAsBoolean()) {
                            // Display a dialog
                            new MaterialAlertDialogBuilder(Objects.requireNonNull(context), R.style.AlertDialogTheme)
                                    .setCancelable(false)
                                    .setTitle(context.getString(R.string.error))
                                    .setMessage(context.getString(R.string.too_many_requests))
                                    .setPositiveButton(context.getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialogInterface, final int i) {
                                                }
                                            })
                                    .show();
                        } else {
                            uploadFile(url, config, customImg, fileName, semiPremium, highRes, toonify);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same quota check as checkQuotaThenUpload, but it continues into uploadVideo with a null tag
     * and shows a different error message.
     */
    void checkQuotaThenProcess(VideoFile videoFile, VideoItemData config, boolean customImg, boolean shared,
                                      boolean orgShared, boolean semiPremium, boolean highRes, boolean toonify) {
        // Create a reference to the queries_exceeded settings document
        com.google.firebase.firestore.DocumentReference settingsRef = firestore.collection("settings").document("queries_exceeded");
        // Try to get this object from the database
        settingsRef.get().addOnCompleteListener(new OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
            @Override
            public void onComplete(Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    com.google.firebase.firestore.DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        // Convert the document retrieved from Firestore to a JsonObject
                        Object obj = document.toObject(Object.class);
                        String json = new Gson().toJson(obj);
                        com.google.gson.JsonObject jsonObject = new Gson().fromJson(json, com.google.gson.JsonObject.class);
                        if (jsonObject.get("queries_exceeded").getAsBoolean()) {
                            // Display a dialog
                            new MaterialAlertDialogBuilder(Objects.requireNonNull(context), R.style.AlertDialogTheme)
                                    .setCancelable(false)
                                    .setTitle(context.getString(R.string.error))
                                    .setMessage(context.getString(R.string.queue_error_3))
                                    .setPositiveButton(context.getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialogInterface, final int i) {
                                                }
                                            })
                                    .show();
                        } else {
                            uploadVideo(videoFile, config, customImg, shared, orgShared, semiPremium,
                                    null, highRes, toonify);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets "flagged" to true with update, which fails if the document does not exist; both
     * listeners ignore the result.
     */
    void flagVideo(String id) {
        Map<String, Object> category_value = new HashMap<>();
        category_value.put("flagged", true);
        firestore.collection("shared_org_queries_tagged").document(id)
                .update(category_value)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Do nothing
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    /**
     * Stores a copy, so later changes to the caller's list do not affect the stored counters.
     */
    public void setSubCounters(List<String> subs) {
        Log.d("firebase", "Setting sub counter storage");
        subCounters = new ArrayList<>(subs);
    }

    /**
     * Overwrites only "rank"; no listener is attached, so a failed update goes unnoticed here.
     */
    void setRank(int rank, String id) {
        Map<String, Object> category_value = new HashMap<>();
        category_value.put("rank", rank);
        firestore.collection("shared_org_queries_tagged").document(id)
                .update(category_value);
    }
}
