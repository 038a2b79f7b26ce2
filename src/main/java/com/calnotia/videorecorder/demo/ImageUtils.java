package com.calnotia.videorecorder.demo;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

public class ImageUtils {

    /**
     * Any exception while building or running the request is only logged, so callers never see a
     * load failure.
     */
    public static void loadImage(Context context, ImageView imageView, String url) {
        try {
            e.c.a.a requestBuilder = e.c.a.g_2.b(context)
                    .a(url);
            requestBuilder.e();
            requestBuilder.a_7(e.c.a.n.i.b_2.NONE);
            requestBuilder.a(imageView);
        } catch (Exception ex) {
            Log.d("debug", "Display Image Error");
        }
    }

    /**
     * Same as the URL overload, but the resource id is boxed and used as the source.
     */
    public static void loadImage(Context context, ImageView imageView, int resId) {
        try {
            e.c.a.a requestBuilder = e.c.a.g_2.b(context)
                    .a(Integer.valueOf(resId));
            requestBuilder.e();
            requestBuilder.a_7(e.c.a.n.i.b_2.NONE);
            requestBuilder.a(imageView);
        } catch (Exception ex) {
            Log.d("debug", "Display Image Error");
        }
    }

    /**
     * Rounds to the nearest whole pixel; for example, 16 dp at density 2.0 gives 32 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
