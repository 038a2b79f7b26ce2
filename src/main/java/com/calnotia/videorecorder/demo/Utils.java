/*
 * Packs what codes with list, position or text payloads into android.os.Message objects, which a
 * handler reads back by fixed Bundle keys. It also scales a bitmap into a fixed canvas, formats a
 * timestamp and builds the video transcoding settings. The message builders share no state and
 * return a new Message on each call.
 */
package com.calnotia.videorecorder.demo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;

public final class Utils {
    public static Message buildItemListMessage(int type, List<List<VideoInfo>> itemList) {
        Bundle msgData = new Bundle();
        // The list itself must implement Serializable, as ArrayList does, or the cast throws
        // ClassCastException; a null list passes through and is stored as null.
        msgData.putSerializable("itemList", (Serializable) itemList);
        Message message = new Message();
        message.what = type;
        message.setData(msgData);
        return message;
    }

    public static Message buildItemsMessage(int action, List<VideoInfo> items, int position, List <String> sqCtrStorage) {
        Bundle msgData = new Bundle();
        msgData.putSerializable("itemList", (Serializable) items);
        // A null storage list, as VideoQueryTask passes, is stored as a null value under this key.
        msgData.putSerializable("sub_counter_storage", (Serializable) sqCtrStorage);
        msgData.putInt("sub_position", position);
        Message message = new Message();
        message.what = action;
        message.setData(msgData);
        return message;
    }

    public static Message buildPositionMessage(int action, int position) {
        Bundle msgData = new Bundle();
        msgData.putInt("sub_position", position);
        Message message = new Message();
        message.what = action;
        message.setData(msgData);
        return message;
    }

    public static Message buildStringMessage(int action, String messageBody) {
        Bundle msgData = new Bundle();
        msgData.putString("MESSAGE_BODY", messageBody);
        Message message = new Message();
        message.what = action;
        message.setData(msgData);
        return message;
    }

    static Bitmap fitBitmap(Bitmap bitmap, int width, int height) {
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Scale factors are computed against a fixed 256x256 size
        float scaleX = 256f / (float) bitmap.getWidth();
        float scaleY = 256f / (float) bitmap.getHeight();
        float pivotX = 0;
        float pivotY = 0;

        Canvas canvas = new Canvas(newBitmap);

        // The axis that needs the smaller factor sets the scale, and the other axis is centred: a
        // 512x256 bitmap in a 256x256 target gives scaleX 0.5 and scaleY 1.0, so it is drawn at
        // 256x128 with pivotY (256 - 128) / 2 = 64.
        if (scaleX < scaleY) {
            pivotX = 0;
            pivotY = (height - scaleX * bitmap.getHeight()) / 2;
        } else {
            pivotX = (width - scaleY * bitmap.getWidth()) / 2;
            pivotY = 0;
            scaleX = scaleY;
        }

        Matrix matrix = new Matrix();
        matrix.postTranslate(pivotX, pivotY);
        // Calling preScale after postTranslate scales each point first and then shifts it, so the
        // offset is in output pixels.
        matrix.preScale(scaleX, scaleX);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        canvas.drawBitmap(bitmap, matrix, paint);

        return newBitmap;
    }

    public static String formatDateTime(long unixSeconds) {
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        // Date reads its argument as milliseconds since the epoch; formatting uses the default
        // locale and style.
        Date date = new Date(unixSeconds);
        return dateFormat.format(date);
    }

    static DefaultVideoStrategy buildConfig() {
        // Output frames are 512x512, with 500000 passed as the bit rate, 30 frames per second and
        // a key frame interval of 3.
        DefaultVideoStrategy.Builder builder =DefaultVideoStrategy.exact(512, 512);
        long ONE_MEGABYTE = 500000;
        builder.bitRate(ONE_MEGABYTE);
        builder.frameRate(30);
        builder.keyFrameInterval(3f);
        return builder.build();
    }

}
