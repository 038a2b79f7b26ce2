/*
 * Shows one row of VideoInfo cells and draws a null entry as a horizontal progress cell. In feed
 * mode a cell shows rate buttons and, when its position is non-zero, a rank badge. In user mode a
 * cell shows a delete icon and, for unapproved videos, an issue icon. Clicks go to
 * VideoActionListener, which must be set before any bound cell is clicked. The loading flag
 * changes only through startLoading and stopLoading, and while it is set the scroll listener asks
 * for nothing more.
 */
package com.calnotia.videorecorder.demo;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    /**
     * When true, cells use the user layout and their holders are built in delete mode.
     */
    private boolean userMode;
    private List<VideoInfo> videos;
    private VideoActionListener actionListener;
    /**
     * Index of this adapter's row in the parent's data, which the parent uses to find the row
     * list.
     */
    private int groupIndex;
    private HomeFragment.OnLoadMoreListener loadMoreListener;
    /**
     * Number of cells past the last visible one within which reaching the end still starts a load.
     * It is 0 until set.
     */
    private int preloadThreshold = 0;
    private int firstVisiblePosition;
    private int lastVisiblePosition;
    private boolean loading;

    /**
     * Builds an adapter with an empty list and group index 1, and attaches no scroll listener.
     */
    VideoAdapter(boolean userMode) {
        this.userMode = userMode;
        videos = new ArrayList<>();
        groupIndex = 1;
    }

    void setLastVisiblePosition(int position) {
        lastVisiblePosition = position;
    }

    public void startLoading() {
        loading = true;
    }

    public void stopLoading() {
        loading = false;
    }

    List<VideoInfo> getVideos() {
        return videos;
    }

    void setPreloadThreshold(int threshold) {
        preloadThreshold = threshold;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setLoadMoreListener(HomeFragment.OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * If video is absent, indexOf gives -1 and remove throws IndexOutOfBoundsException. The catch
     * then leaves the list unchanged and sends no notify.
     */
    void removeVideo(VideoInfo video) {
        try {
            int pos = videos.indexOf(video);
            videos.remove(pos);
            // notifyItemRemoved(...) is given the index the video had before removal.
            notifyItemRemoved(pos);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public VideoAdapter.VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        VideoViewHolder holder;

            Log.d("debug_user","Calling...");
           // Type 1 inflates a video cell whose holder is in delete mode exactly when userMode is
           // set. Type 0 inflates the progress cell.
           if (viewType == 1) {
               if (userMode) {
                   View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_cloud_video_file_usr, parent, false);
                   holder = new VideoViewHolder(view, false, userMode);
               } else {
                   Log.d("debug_user", "Calling view item");
                   View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_cloud_video_file, parent, false);
                   holder = new VideoViewHolder(view, false, userMode);

               }
           } else {
               View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar_horizontal, parent, false);
               holder = new VideoViewHolder(view, true, false);
           }


        return holder;


    }

    /**
     * Shares the given list rather than copying it, and always uses feed mode. The scroll listener
     * is attached only if the RecyclerView already has a GridLayoutManager.
     */
    VideoAdapter(List<VideoInfo> videos, RecyclerView recyclerView, final int groupIndex) {
        this.videos = videos;
        userMode = false;
        this.groupIndex = groupIndex;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager g = (GridLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    Log.d("debug_3", "Calling childitemadapter scroll listener..");
                    // Checked only when the row cannot scroll further right. Example: 8 items,
                    // last visible 6 and threshold 2 give 8 <= 8, so onLoadMore is called if not
                    // loading. The listener, not this code, sets loading.
                    if (!recyclerView.canScrollHorizontally(1)) {
                        firstVisiblePosition = g.getItemCount();
                        lastVisiblePosition = g.findLastVisibleItemPosition();
                        Log.d("debug_3", String.valueOf(firstVisiblePosition));
                        Log.d("debug_3", String.valueOf(lastVisiblePosition));
                        Log.d("debug_3", String.valueOf(preloadThreshold));
                        if (!loading && firstVisiblePosition <= (lastVisiblePosition + preloadThreshold)) {
                            if (loadMoreListener != null) {
                                Log.d("debug_3", "sdad");
                                loadMoreListener.onLoadMore();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Replaces the list reference without notifying, so callers must notify.
     */
    void setVideos(List<VideoInfo> videos) {
        this.videos = videos;
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, final int position) {
        Log.d("debug_user","Calling...");
        if (holder.isProgress()) {
            holder.progressBar.setIndeterminate(true);
        } else {
            final VideoInfo video = videos.get(position);
            holder.titleText.setText(video.getTitle());
            // holder.rank takes getPosition(), which decides whether the rank badge shows, while
            // the badge text comes from getRank().
            holder.videoKey = video.getQueryId();
            holder.ownerName = video.getUserId();
            holder.categoryName = video.getCategory();
            holder.rank = video.getPosition();

            // Loads the GIF centre-cropped, shows the same icon while loading and on error, and
            // caches the source data on disk.
            com.bumptech.glide.GifTypeRequest<String> request = Glide.with(holder.rootView.getContext())
                    .load(video.getGifUrl())
                    .asGif();
            request.centerCrop();
            request.placeholder(R.drawable.ic_error_outline);
            request.error(R.drawable.ic_error_outline);
            request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            request.into(holder.thumbnail);
            // The rank layout is hidden for position 0 or in user mode. Real holders are in delete
            // mode exactly when userMode is set, so the rate icons used in the else branch exist
            // whenever it runs.
            if ((holder.rank == 0) | userMode) {
                holder.rankLayout.setVisibility(View.GONE);
            } else {
                holder.rankLayout.setVisibility(View.VISIBLE);
                holder.rankText.setText(String.valueOf(video.getRank()));
                int color = Color.parseColor("#1565C0");

                GradientDrawable gd = new GradientDrawable();
                gd.setColor(color);
                holder.rateUpIcon.setBackground(gd);
                gd.setCornerRadius(11);
                holder.rateDownIcon.setBackground(gd);
            }
            // Feed cells get vote handlers. Delete-mode cells get the issue icon instead, since
            // their holders have no rate icons.
            if (!(holder.deleteMode)) {
                // A vote counts only when the listener returns true. Then the stored rank moves by
                // one (for example 7 becomes 8) and notifyItemChanged(...) gets the position captured at bind.
                holder.rateUpIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener.onRateUp(video, position)) {
                            videos.get(position).setRank(video.getRank() + 1);
                            GradientDrawable gd = new GradientDrawable();
                            gd.setCornerRadius(11);
                            gd.setColor(Color.GREEN);
                            holder.rateUpIcon.setBackground(gd);
                            VideoAdapter.this.notifyItemChanged(position);
                        }
                    }
                });
                holder.rateDownIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener.onRateDown(video, position)) {
                            videos.get(position).setRank(video.getRank() - 1);
                            GradientDrawable gd = new GradientDrawable();
                            gd.setCornerRadius(11);
                            gd.setColor(Color.RED);
                            holder.rateDownIcon.setBackground(gd);
                            VideoAdapter.this.notifyItemChanged(position);
                        }
                    }
                });
            } else {

                // Unapproved videos show the issue icon, which opens a long Snackbar with up to
                // four lines of text on the activity content view.
                if (!video.isApproved()) {

                    holder.issueIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Snackbar snackbar = Snackbar.make(holder.rootView.getRootView().findViewById(android.R.id.content), holder.rootView.getRootView().getResources().getString(R.string.content_issue), Snackbar.LENGTH_LONG);
                            TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
                            snackbarTextView.setMaxLines(4);
                            snackbar.show();

                        }
                    });
                    holder.issueIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.issueIcon.setVisibility(View.GONE);
                }

            }

            // In both modes the primary icon reports onDeleteClicked. It is the delete icon in
            // user mode and the user icon in feed mode.
            holder.primaryIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onDeleteClicked(video);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A tap anywhere on the cell passes the video's MP4 URL.
                    actionListener.onVideoClicked(video.getMp4Url());
                }
            });

        }

    }

    @Override
    public int getItemViewType(int position) {
        Log.d("debug_user","Calling...");
        // A null entry, such as a loading placeholder added by the parent, gets type 0 and the
        // progress cell.
        return videos.get(position) == null ? 0 : 1;
    }

    void setActionListener(VideoActionListener listener) {
        actionListener = listener;
    }

    @Override
    public int getItemCount() {
        Log.d("debug_user","Calling...");
        return videos.size();
    }

    public interface VideoActionListener {
        void onDeleteClicked(VideoInfo video);
        boolean onRateUp(VideoInfo video, int position);
        boolean onRateDown(VideoInfo video, int position);
        void onVideoClicked(String Url);
    }

    /**
     * Progress holders bind only progressBar and leave rootView null. Real holders bind the shared
     * views plus either the delete and issue icons or the user and rate icons, and leave the
     * others null.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout rankLayout;

        private TextView rankText;
        private ImageView thumbnail;
        private TextView titleText;
        private ImageView issueIcon;
        private ImageView primaryIcon;
        private ImageView rateUpIcon;
        private ImageView rateDownIcon;
        View rootView;
        boolean deleteMode;
        boolean progress;
        public ProgressBar progressBar;

        String categoryName;
        private String videoKey;
        private String ownerName;
        int rank;

        VideoViewHolder(View itemView, boolean isProgress, boolean isDelete) {
            super(itemView);
            Log.d("debug_user","Calling...");
            if (isProgress) {
                progress = true;
                progressBar = itemView.findViewById(R.id.progressBar1);
                deleteMode = isDelete;
            } else {
                progress = false;
                rootView = itemView;
                rankText = itemView.findViewById(R.id.rank);
                rankLayout = itemView.findViewById(R.id.rank_layout);
                thumbnail = itemView.findViewById(R.id.thumbnail);
                titleText = itemView.findViewById(R.id.title);
                deleteMode = isDelete;
                if (deleteMode) {
                    primaryIcon = itemView.findViewById(R.id.delete_video);
                    issueIcon = itemView.findViewById(R.id.content_issue);
                } else {
                    primaryIcon = itemView.findViewById(R.id.usr_icon);
                    rateUpIcon = itemView.findViewById(R.id.usr_rate_up);
                    rateDownIcon = itemView.findViewById(R.id.usr_rate_down);
                }

            }

        }

        boolean isProgress() {
            return progress;
        }

    }
}
