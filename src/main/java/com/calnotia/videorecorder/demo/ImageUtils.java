/*
 * Loads images into an ImageView with Glide, from either a URL string or a resource id, using
 * center crop and no disk cache. Any exception thrown while building or starting the request is
 * caught and only logged. It also converts density-independent pixels to pixels for the current
 * screen.
 */
package com.calnotia.videorecorder.demo;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

public class ImageUtils {

    public static void loadImage(Context context, ImageView imageView, String url) {
        try {
            com.bumptech.glide.DrawableTypeRequest requestBuilder = com.bumptech.glide.Glide.with(context)
                    .load(url);
            requestBuilder.centerCrop();
            requestBuilder.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
            requestBuilder.into(imageView);
        } catch (Exception ex) {
            Log.d("debug", "Display Image Error");
        }
    }

    public static void loadImage(Context context, ImageView imageView, int resId) {
        try {
            // Boxing to Integer selects Glide's load overload for an Android resource id rather
            // than a string model.
            com.bumptech.glide.DrawableTypeRequest requestBuilder = com.bumptech.glide.Glide.with(context)
                    .load(Integer.valueOf(resId));
            requestBuilder.centerCrop();
            requestBuilder.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
            requestBuilder.into(imageView);
        } catch (Exception ex) {
            Log.d("debug", "Display Image Error");
        }
    }

    public static int dpToPx(Context context, int dp) {
        // The result is rounded to the nearest pixel: 3 dp at density 1.5 gives 4.5, reported as
        // 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
