/*
 * Backs a RecyclerView list of recorded videos, newest first, where each row shows a thumbnail,
 * the file's modification time and share, save and delete buttons. createThumbnail takes a frame
 * from a new video, writes it as a JPEG next to the video and puts the pair at the top of the list
 * through addVideo. Save and thumbnail clicks go to listeners set from outside, and share opens a
 * chooser through a FileProvider URI. Delete asks for confirmation, clears the activity's recorded
 * video and removes the entry. Removing or clearing entries also deletes their files on disk.
 */
package com.calnotia.videorecorder.demo.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotia.videorecorder.demo.MainActivity;
import com.calnotia.videorecorder.demo.R;
import com.calnotia.videorecorder.demo.Utils;
import com.calnotia.videorecorder.demo.VideoFile;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {
    private OnVideoActionListener thumbnailClickListener;
    private OnVideoActionListener saveListener;

    public List<VideoFile> videos = new ArrayList<>();
    /**
     * A value of -1 means no row is selected; addVideo shifts the index and removeVideo resets it
     * when the selected row is removed.
     */
    private int selectedIndex = -1;

    /**
     * Every holder that onCreateViewHolder creates is kept here for the adapter's lifetime.
     */
    List<VideoViewHolder> viewHolders = new ArrayList<>();

    private Context context;

    public interface OnVideoActionListener {
        void onVideoAction(View itemView, VideoFile video);
    }

    public VideoAdapter(Context context) {
        this.context = context;
        // Stable ids come from getItemId, which uses each VideoFile's hashCode.
        setHasStableIds(true);
    }

    public void clearVideos() {
        // The video and thumbnail files of every entry are deleted before the list is emptied, so
        // this also clears storage.
        for (VideoFile video : videos) {
            video.deleteFiles();
        }
        videos.clear();
        notifyDataSetChanged();
    }

    public void setThumbnailClickListener(OnVideoActionListener listener) {
        thumbnailClickListener = listener;
    }

    /**
     * Inserting at index 0 keeps the newest-first order, and the selection index is shifted to
     * follow the earlier item. With nothing selected, nothing becomes selected.
     */
    public void addVideo(VideoFile video) {
        videos.add(0, video);
        if (selectedIndex >= 0) selectedIndex += 1;
        notifyDataSetChanged();
    }

    public void setSaveListener(OnVideoActionListener listener) {
        saveListener = listener;
    }

    void removeVideo(VideoFile video) {
        // The files are deleted before the lookup, so they are removed even when the entry is not
        // in the list.
        video.deleteFiles();
        int index = videos.indexOf(video);

        try {
            // indexOf gives -1 for an absent entry and remove(-1) throws. That case is only
            // logged, and the list and the selection stay unchanged.
            videos.remove(index);
        } catch (IndexOutOfBoundsException ex) {
            Log.d("debug", "Array out of bound error");
            return;
        }

        // notifyItemRemoved updates just this row, while addVideo redraws the whole list.
        notifyItemRemoved(index);
        if (selectedIndex == index)
            selectedIndex = -1;
    }

    public void createThumbnail(File vidFile, String name_str) throws FileNotFoundException {
        // A null or missing video file adds nothing. A file the retriever cannot read throws from
        // setDataSource before any output is written.
        if (vidFile == null) return;
        if(vidFile.exists()) {
            // The JPEG goes in the video's folder under the given name, so "clip1" gives
            // clip1_processed.jpg, replacing any file of that name.
            File thumbnail = new File(vidFile.getParent(), name_str + "_processed.jpg");

            Log.d("debug_create", thumbnail.getAbsolutePath());
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(vidFile.getAbsolutePath());

            // Time 0 with OPTION_NEXT_SYNC takes the first sync frame at or after the start of the
            // video, and the result can be null.
            Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
            try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }

            // Opening the output can throw FileNotFoundException, which leaves the method before
            // addVideo, so no entry is listed.
            FileOutputStream fos = new FileOutputStream(thumbnail);
            // Quality 100 is the highest JPEG setting. A video with no decodable frame is listed
            // with an empty thumbnail.
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            try { fos.close(); } catch (IOException e) { e.printStackTrace(); }

            addVideo(VideoFile.create(vidFile, thumbnail));
        }
    }

    @Override
    public VideoAdapter.VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_video_file, parent, false);

        VideoAdapter.VideoViewHolder holder = new VideoViewHolder(itemView);
        if(!viewHolders.contains(holder))
            viewHolders.add(holder);

        return holder;
    }

    @Override
    public long getItemId(int position) {
        return videos.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }


    @Override
    public void onBindViewHolder(final VideoViewHolder holder, int position) {
        VideoFile video = videos.get(position);
        // The listener captures the entry at this position when the row is bound and passes the
        // row view along with it.
        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveListener != null) {
                    saveListener.onVideoAction(holder.itemView, video);
                }
            }
        });

        holder.bind(videos.get(position));
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        private ImageButton shareButton;
        private ImageButton saveButton;
        private TextView videoDateText;
        private ImageView thumbnailView;
        private TextView fileDateText;
        private ImageButton deleteButton;
        /**
         * This is the entry currently bound, set in bind. The delete dialog reads it when OK is
         * pressed, so it follows row recycling.
         */
        private VideoFile video;
        private View itemView;

        VideoViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            shareButton = itemView.findViewById(R.id.share_video);
            saveButton = itemView.findViewById(R.id.save_video);
            videoDateText = itemView.findViewById(R.id.video_date);
            thumbnailView = itemView.findViewById(R.id.thumbnail);
            fileDateText = itemView.findViewById(R.id.video_file_date);
            deleteButton = itemView.findViewById(R.id.delete_button);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog cannot be dismissed by tapping outside it; only OK or Cancel
                    // close it, and Cancel does nothing else.
                    new MaterialAlertDialogBuilder(VideoViewHolder.this.itemView.getContext(), R.style.AlertDialogTheme)
                            .setCancelable(false)
                            .setTitle(context.getString(R.string.are_you_sure))
                            .setMessage(context.getString(R.string.delete_video_file))
                            .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                // OK clears the activity's recorded video, which requires the
                                // row's context to be a MainActivity or the cast throws
                                // ClassCastException. It then removes the entry bound to this row.
                                public void onClick(DialogInterface dialog, int which) {
                                    ((MainActivity) view.getContext()).setRecordedVideo(null);
                                    VideoAdapter.this.removeVideo(VideoViewHolder.this.video);
                                }
                            })
                            .setNegativeButton(context.getString(R.string.cancel), null)
                            .show();
                }
            });
        }

        void bind(final VideoFile video) {
            this.video = video;
            // If the thumbnail cannot be decoded, decodeFile returns null and the background
            // becomes a drawable with no bitmap.
            thumbnailView.setBackground(new BitmapDrawable(itemView.getContext().getResources(),
                    BitmapFactory.decodeFile(video.getThumbnailFile().getAbsolutePath())));

            thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    thumbnailClickListener.onVideoAction(view, video);

                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The authority string must match a FileProvider declared for the app, and the
                    // video must lie in a path it exposes, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri videoUri = FileProvider.getUriForFile(itemView.getContext(), "com.calnotia.videorecorder.demo.provider", video.getVideoFile());
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("video/mp4");
                    share.putExtra(Intent.EXTRA_STREAM, videoUri);

                    // NEW_TASK lets the chooser start even when the row's context is not an
                    // activity.
                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    itemView.getContext().startActivity(Intent.createChooser(share, "Share via"));
                }
            });


            // Shows the video file's last-modified time, which File reports in milliseconds since
            // the epoch.
            fileDateText.setText(Utils.formatDateTime(video.getVideoFile().lastModified()));
        }
    }
}
