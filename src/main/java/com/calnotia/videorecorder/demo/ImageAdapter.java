/*
 * Shows a list of VideoItemData as image cells, each with a delete button, and reports image taps
 * through ImageClickListener. The adapter keeps the caller's list as its own, so addImage and
 * deleteImage change that same list and then notify the RecyclerView at the matching index. Bound
 * click handlers hold the item itself rather than its position, so they still reach the right
 * entry after other items move.
 */
package com.calnotia.videorecorder.demo;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> {

    private List<VideoItemData> images = new ArrayList<>();
    private Context ctx;
    private ImageClickListener mImageClickListener;

    public interface ImageClickListener {
        void onItemClick(View view, VideoItemData obj);
    }

    void setClickListener(final ImageClickListener mItemClickListener) {
        this.mImageClickListener = mItemClickListener;
    }

    /**
     * The list is stored by reference, not copied, so changes made by the caller and by this
     * adapter are seen by both.
     */
    ImageAdapter(Context ctx, List<VideoItemData> paths) {
        this.images = paths;
        this.ctx = ctx;
    }

    public class ImageViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        View parentLayout;
        ImageView imageView;
        ImageButton deleteButton;

        ImageViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.image);
            parentLayout = v.findViewById(R.id.lyt_parent);
            deleteButton = v.findViewById(R.id.btn_delete_image);
        }
    }

    /**
     * The file is deleted first, and the entry is removed from the list even when that fails. If o
     * is no longer in the list, indexOf gives -1 and remove(-1) throws IndexOutOfBoundsException.
     * The catch then leaves the list unchanged and sends no notify.
     */
    private void deleteImage(VideoItemData o) {

        if (new File(o.path).delete()) {

        } else {
            Log.d("debug", "Image Deletion did not work...");
        }


        try {
            int pos = images.indexOf(o);
            images.remove(pos);
            // notifyItemRemoved(...) is given the index the item had before removal.
            notifyItemRemoved(pos);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    void addImage(VideoItemData image) {
        images.add(image);
        // notifyItemInserted(...) is given the first index equal to image. This is the new last index unless an
        // equal item was already present.
        notifyItemInserted(images.indexOf(image));
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_item, parent, false);
        return new ImageViewHolder(v);

    }

    @Override
    public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ImageViewHolder) {
            final ImageViewHolder vItem = (ImageViewHolder) holder;
            final VideoItemData o = images.get(position);

            // Enabled items show the delete button and load from path. Other items hide it and
            // pass count to ImageUtils.loadImage instead.
            if (o.enabled) {
                vItem.deleteButton.setVisibility(View.VISIBLE);
                ImageUtils.loadImage(ctx, vItem.imageView, o.path);
            } else {

                vItem.deleteButton.setVisibility(View.GONE);
                ImageUtils.loadImage(ctx, vItem.imageView, o.count);
            }

            vItem.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteImage(o);
                }
            });

            vItem.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored until setClickListener has been called.
                    if (mImageClickListener != null) {

                        mImageClickListener.onItemClick(v, o);
                    }

                }
            });
        }
    }
}
