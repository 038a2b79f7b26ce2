/*
 * A ViewPager that ignores all touch input and animates every page change in a fixed 350 ms, so
 * pages move only through code such as setCurrentItem.
 */
package com.calnotia.videorecorder.demo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class ViewPagerAdapter extends ViewPager {

    public ViewPagerAdapter(Context context) {
        super(context);
        replaceScroller();
    }

    /**
     * Swaps the pager's private mScroller field by reflection. If the field is absent or
     * inaccessible, the error is printed and the default scroller stays.
     */
    private void replaceScroller() {
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(this, new FixedSpeedScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ViewPagerAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public class FixedSpeedScroller extends Scroller {
        public FixedSpeedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The caller's duration is ignored, so every scroll lasts 350 ms with deceleration.
            super.startScroll(startX, startY, dx, dy, 350);
        }
    }
}
