/*
 * mutate detaches the icon's state, so the tint leaves other users of that drawable untouched.
 */
package com.calnotia.videorecorder.demo.preview;

import android.graphics.drawable.Drawable;

/**
 * Tints toolbar icons.
 */
public final class ToolbarTinter {
    public static void tint(Drawable icon, int color) {
        icon.mutate().setTint(color);
    }
}
