/*
 * Gives each grid cell left and right offsets based on its column so that neighbouring gaps sum to
 * spacing, with row gaps coming from top and bottom offsets.
 */
package com.calnotia.videorecorder.demo;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds even spacing between the items of a grid, optionally including the outer edges.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
  private boolean includeEdge;
  private int spacing;
  private int spanCount;

  public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
    this.spanCount = spanCount;
    this.spacing = spacing;
    this.includeEdge = includeEdge;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    int column = position % spanCount;
    // E.g. 3 columns and spacing 30: left/right are 30/10, 20/20 and 10/30, so the outer edges get
    // 30 and each inner gap is 10 + 20 = 30. Only the first row gets a top offset.
    if (includeEdge) {
      outRect.left = spacing - column * spacing / spanCount;
      outRect.right = (column + 1) * spacing / spanCount;
      if (position < spanCount) {
        outRect.top = spacing;
      }
      outRect.bottom = spacing;
    } else {
      // The same case without edges gives 0/20, 10/10 and 20/0, and every row except the first
      // gets a top gap.
      outRect.left = column * spacing / spanCount;
      outRect.right = spacing - (column + 1) * spacing / spanCount;
      if (position >= spanCount) {
        outRect.top = spacing;
      }
    }
  }
}
