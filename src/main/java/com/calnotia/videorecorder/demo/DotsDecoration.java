/*
 * Draws up to three page-indicator dots over a RecyclerView and fills one of them according to the
 * first visible item's position. onDrawOver centres the outlined row, then drawSelectedDot picks
 * the filled dot using lastIndex, which it keeps between frames, so the choice depends on earlier
 * draws as well. getItemOffsets adds topOffset above every item, and the dots sit half that offset
 * above the list's bottom edge.
 */
package com.calnotia.videorecorder.demo;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DotsDecoration extends RecyclerView.ItemDecoration {
  private final Paint strokePaint;
  private final Paint fillPaint;
  private final int radius;
  private final int spacing;
  private final int topOffset;

  public DotsDecoration(int radius, int spacing, int topOffset, int strokeColor, int fillColor) {
    // One density-independent pixel, e.g. 3 px on a display density of 3.0.
    float strokeWidth = 1f * Resources.getSystem().getDisplayMetrics().density;

    this.strokePaint = new Paint();;
    this.fillPaint = new Paint();;
    this.radius = radius;
    this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
    this.strokePaint.setStrokeWidth(strokeWidth);
    this.strokePaint.setStyle(Paint.Style.STROKE);
    this.strokePaint.setAntiAlias(true);
    this.strokePaint.setColor(strokeColor);
    this.fillPaint.setStrokeCap(Paint.Cap.ROUND);
    this.fillPaint.setStrokeWidth(strokeWidth);
    this.fillPaint.setStyle(Paint.Style.FILL);
    this.fillPaint.setAntiAlias(true);
    this.fillPaint.setColor(fillColor);
    this.spacing = spacing;
    this.topOffset = topOffset;
  }

  /**
   * The last positive multiple of 6 seen; it is kept across frames as the base for later indices.
   */
  private int lastIndex;
  private void drawSelectedDot(Canvas canvas, float left, float top, int currentIndex) {

    int pos = 0;
    // With lastIndex 6, index 9 gives pos 3 and the second dot; index 4 gives -2, wrapped to 4,
    // which is the third dot.
    if (currentIndex % 6 == 0 && currentIndex > 0) {
      pos = currentIndex - currentIndex;
      lastIndex = currentIndex;
    }
    else {
      pos = currentIndex - lastIndex;
      if (pos < 0) {
        pos = pos + 6;
      }
    }
    // pos is halved, rounding down, so each step of 2 moves one dot. With radius 4 and spacing 8,
    // pos 2 and 3 are drawn at left + 4 + 16, the centre of the second dot.
    canvas.drawCircle(left + radius + (float) (radius * 2 + spacing) * (pos / 2), top, radius, fillPaint);
  }

  @Override
  public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    super.onDrawOver(canvas, parent, state);

    RecyclerView.Adapter adapter = parent.getAdapter();
    if (adapter == null) {
      return;
    }

    int itemCount = adapter.getItemCount();
    // Three outlines for three or more items, otherwise one.
    int maxDots = 3;
    if (itemCount < 3) {
      maxDots = 1;
    }

    // E.g. radius 4, spacing 8 and three dots: 24 + 16 = 40 px wide, so left is (width - 40) / 2.
    float totalLength = radius * 2 * maxDots +
        spacing * Math.max(0, maxDots - 1);
    float left = (parent.getWidth() - totalLength) /2 ;// centre the dots horizontally
    float top = parent.getHeight() - (topOffset / 2.0f);

    drawDots(canvas, left, top, maxDots); // draw the unselected dots
    int currentIndex;
    // GridLayoutManager extends LinearLayoutManager, so both branches call the same method; any
    // other layout manager leaves just the outlines.
    if (parent.getLayoutManager() instanceof GridLayoutManager) {
      currentIndex =
          ((GridLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();

    } else if (parent.getLayoutManager() instanceof LinearLayoutManager) {
      currentIndex =
          ((LinearLayoutManager)parent.getLayoutManager()).findFirstVisibleItemPosition();

    } else {
      return;
    }
    // The outlines are already drawn, so returning here only omits the filled dot.
    if (currentIndex == RecyclerView.NO_POSITION) {
      return;
    }
    if (parent.getLayoutManager().findViewByPosition(currentIndex) == null) {
      return;
    }
    // draw the selected dot
    drawSelectedDot(canvas, left, top, currentIndex);
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);
    outRect.top = topOffset;
  }

  /**
   * itemCount is the number of dots; each centre lies one diameter plus spacing after the previous
   * one.
   */
  private void drawDots(Canvas canvas, float left, float top, int itemCount) {
    float totalSpacing = radius * 2 + spacing;
    float currentSpacing = left + radius;

    for (int i = 0; i < itemCount; i++) {
      canvas.drawCircle(currentSpacing, top, radius, strokePaint);
      currentSpacing = currentSpacing + totalSpacing;
    }
  }

}
