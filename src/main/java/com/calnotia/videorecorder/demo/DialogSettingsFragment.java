/*
 * Shows the signed-in user's uploaded videos in a horizontal list and offers deleting a video or
 * requesting account deletion. On view creation it reads the user id from preferences and builds a
 * VideoQueryTask for it. If a network is present, it links the task and a FeedLoader to each
 * other. The fragment is the FeedLoader's MessageListener: each Message it receives is forwarded
 * to a VideoListHandler on the main looper, which fills the adapter or shows the status text. The
 * host activity must implement VideoSelectionListener, which is told which video was opened, and
 * the loader is stopped when the view is destroyed.
 */
package com.calnotia.videorecorder.demo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotia.videorecorder.demo.query.VideoQueryTask;
import com.calnotia.videorecorder.demo.preview.MediaParams;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

public class DialogSettingsFragment extends DialogFragment implements MessageListener {
    private TextView uploadedCountText;
    private SharedPreferences preferences;
    private String userId;
    /**
     * Created in onCreateView; handleMessage drops messages while it is still null.
     */
    private VideoListHandler messageHandler;
    private ProgressBar progressBar;
    private RecyclerView videoList;
    private VideoAdapter videoAdapter;
    private UploadManager videoStore;
    private VideoQueryTask videoLoader;
    private FeedLoader feedLoader;
    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private VideoSelectionListener listener;

    public interface VideoSelectionListener {
        void onVideoSelected(String videoId);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        videoStore = UploadManager.getInstance(context);

        try {
            preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        } catch (ClassCastException e) {
            // do nothing
        }

        // Attaching to a host that lacks VideoSelectionListener fails right away instead of later
        // when a video is clicked.
        if (context instanceof VideoSelectionListener) {
            listener = (VideoSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
            + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_settings, container, false);
        preferences = requireActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Gives an empty string when no id has been stored; the query task is still built with it.
        userId = preferences.getString("user_id", "");
        videoLoader = new VideoQueryTask(getContext(), userId);

        uploadedCountText = view.findViewById(R.id.txt_uploaded_content);
        progressBar = view.findViewById(R.id.progress_circular);
        videoList = view.findViewById(R.id.recyclerView);

        int numColumns = 2;

        // One row that scrolls sideways.
        GridLayoutManager layoutManager =
                new GridLayoutManager(getActivity(), 1, RecyclerView.HORIZONTAL, false);
        videoList.setLayoutManager(layoutManager);
        videoList.addItemDecoration(new GridSpacingDecoration(numColumns,
                ImageUtils.dpToPx(Objects.requireNonNull(getActivity()), 8), true));
        videoList.setHasFixedSize(true);

        videoAdapter = new VideoAdapter(true);
        videoAdapter.setActionListener(new VideoAdapter.VideoActionListener() {
            @Override
            public void onDeleteClicked(final VideoInfo videoInfo) {

                new MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
                        .setCancelable(false)
                        .setMessage(R.string.are_you_sure)
                        .setTitle(R.string.delete_video_file)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The store call and the removal from the adapter both run on OK,
                                // so the list updates without reloading.
                                videoStore.moveToDeleted(videoInfo.getQueryId(), videoInfo.getVideoId());
                                videoAdapter.removeVideo(videoInfo);
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }

            @Override
            public boolean onRateUp(VideoInfo videoInfo, int position) {
                // Rating is not handled in this list; both rating callbacks return false and do
                // nothing else.
                return false;
            }

            @Override
            public boolean onRateDown(VideoInfo videoInfo, int position) {
                return false;
            }

            @Override
            public void onVideoClicked(String videoId) {
                // Opens the player for the chosen video with autoplay, passing the settings as a
                // MediaParams extra. The host is notified first, and the activity is started from
                // the host, so the result for request code 200 goes to the activity rather than to
                // this fragment.
                Intent intent = new Intent(requireContext(), MediaActivity.class);
                MediaParams.Builder builder = MediaParams.builder(requireContext());
                builder.setVideo(videoId);
                builder.setAutoPlay(true);
                intent.putExtra("params_1", builder.build());
                listener.onVideoSelected(videoId);
                requireActivity().startActivityForResult(intent, 200);
            }
        });
        videoList.setAdapter(videoAdapter);
        // Built after the adapter is set, so it holds the same adapter, progress bar and text
        // view. Using the main looper makes its UI updates run on the UI thread.
        messageHandler = new VideoListHandler(Looper.getMainLooper(), videoAdapter, progressBar, uploadedCountText);
        feedLoader = FeedLoader.create();
        feedLoader.setListener(this);

        try {
            // Must run after messageHandler and feedLoader exist, because startLoading links the
            // task to feedLoader, whose results come back through handleMessage.
            loadIfConnected(getContext());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ImageButton back = view.findViewById(R.id.bt_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        MaterialButton deleteUserData = view.findViewById(R.id.delete_user_data);
        deleteUserData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialAlertDialogBuilder(Objects.requireNonNull(getContext()), R.style.AlertDialogTheme)
                        .setCancelable(false)
                        .setMessage(R.string.are_you_sure)
                        .setTitle(R.string.delete_user_data)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The deletion request is sent before the confirmation dialog is
                                // shown.
                                videoStore.requestAccountDeletion();
                                new MaterialAlertDialogBuilder(Objects.requireNonNull(getContext()), R.style.AlertDialogTheme)
                                        .setCancelable(false)
                                        .setTitle("Deletion Request")
                                        .setMessage("A request has been successfully submitted.")
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("debug", "destroying profile view");
        // Stops the loader so that no more results are delivered after the views are gone.
        feedLoader.stop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void startLoading() {
        bindUploadLoader();
    }

    private void bindUploadLoader() {
        // This links both ways: the task reports to feedLoader, and the loader keeps the
        // task. Results then reach handleMessage, which passes them to messageHandler.
        videoLoader.setHandler(feedLoader);
        feedLoader.setQuery(videoLoader);
    }

    private void loadIfConnected(Context context) throws InterruptedException {
        // When offline, the count text shows the connection message and the progress bar is
        // hidden. Nothing is loaded until the view is created again.
        if (!isNetworkAvailable(context)) {
            uploadedCountText.setVisibility(View.VISIBLE);
            uploadedCountText.setText(R.string.connection_issue);
            progressBar.setVisibility(View.GONE);
        } else {
            uploadedCountText.setVisibility(View.GONE);
            startLoading();
        }
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only tests that a default network exists; it does not check whether that network reaches
        // a server.
        return activeNetworkInfo != null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Holds the views only weakly, so a message still queued after the dialog is gone does not
     * keep them alive. Once the adapter has been collected, messages are ignored.
     */
    private static class VideoListHandler extends Handler {
        private WeakReference<VideoAdapter> adapterRef;
        private WeakReference<ProgressBar> progressRef;
        private WeakReference<TextView> textRef;

        VideoListHandler (Looper looper, VideoAdapter adapter, ProgressBar progressBar, TextView countText) {
            super(looper);
            adapterRef = new WeakReference<>(adapter);
            progressRef = new WeakReference<>(progressBar);
            textRef = new WeakReference<>(countText);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The codes are set by the sender; any other code matches no case and is ignored.
            switch (msg.what) {
                case 7: // list loaded
                    try {
                        Bundle data = msg.getData();
                        if (adapterRef != null && adapterRef.get() != null) {
                            progressRef.get().setVisibility(View.GONE);
                            // The list arrives as a Serializable under "itemList", and the
                            // unchecked cast assumes the sender stored a List of VideoInfo. Any
                            // exception is caught and printed, so a malformed message does not
                            // crash the UI thread.
                            List<VideoInfo> videoList = (List<VideoInfo>) data.getSerializable("itemList");
                            adapterRef.get().setVideos(videoList);
                            adapterRef.get().notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 5: // loading failed: hide progress, show the text
                    try {
                        // Only the adapter reference is tested here; exceptions from the other
                        // views are caught below.
                        if (adapterRef != null && adapterRef.get() != null) {
                            progressRef.get().setVisibility(View.GONE);
                            textRef.get().setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Forwards each message from the loader to the main-thread handler; a message that arrives
        // before onCreateView has set messageHandler is dropped.
        if (messageHandler != null) {
            messageHandler.sendMessage(msg);
        }
    }
}
