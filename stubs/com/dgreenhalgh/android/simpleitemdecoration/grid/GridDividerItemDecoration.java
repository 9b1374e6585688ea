// Stand-in for simple-item-decoration's GridDividerItemDecoration (no registry serves it): own logic. Leaves
// gaps between a grid's columns (the column divider's intrinsic width, shared evenly so columns stay equal)
// and between its rows (the row divider's intrinsic height), and around the grid's outside when asked, then
// fills each gap with its divider. Span sizes and rows come from a GridLayoutManager; any other layout manager
// is taken as one column.
package com.dgreenhalgh.android.simpleitemdecoration.grid;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {
  private final Drawable columnDivider;
  private final Drawable rowDivider;
  private final boolean includeOutsideBorder;

  public GridDividerItemDecoration(Drawable columnDivider, Drawable rowDivider, boolean includeOutsideBorder) {
    this.columnDivider = columnDivider;
    this.rowDivider = rowDivider;
    this.includeOutsideBorder = includeOutsideBorder;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    if (position == RecyclerView.NO_POSITION) {
      return;
    }
    int spanCount = 1;
    int spanIndex = 0;
    int spanSize = 1;
    int row = position;
    if (parent.getLayoutManager() instanceof GridLayoutManager) {
      GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
      GridLayoutManager.SpanSizeLookup lookup = layoutManager.getSpanSizeLookup();
      spanCount = layoutManager.getSpanCount();
      spanIndex = lookup.getSpanIndex(position, spanCount);
      spanSize = lookup.getSpanSize(position);
      row = lookup.getSpanGroupIndex(position, spanCount);
    }
    int columnGap = Math.max(0, columnDivider.getIntrinsicWidth());
    int rowGap = Math.max(0, rowDivider.getIntrinsicHeight());
    if (includeOutsideBorder) {
      outRect.left = columnGap - spanIndex * columnGap / spanCount;
      outRect.right = (spanIndex + spanSize) * columnGap / spanCount;
      outRect.top = row == 0 ? rowGap : 0;
      outRect.bottom = rowGap;
    } else {
      outRect.left = spanIndex * columnGap / spanCount;
      outRect.right = columnGap - (spanIndex + spanSize) * columnGap / spanCount;
      outRect.top = row == 0 ? 0 : rowGap;
      outRect.bottom = 0;
    }
  }

  @Override
  public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    Rect bounds = new Rect();
    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      parent.getDecoratedBoundsWithMargins(child, bounds);
      int left = child.getLeft() + Math.round(child.getTranslationX());
      int right = child.getRight() + Math.round(child.getTranslationX());
      int top = child.getTop() + Math.round(child.getTranslationY());
      int bottom = child.getBottom() + Math.round(child.getTranslationY());
      bounds.offset(Math.round(child.getTranslationX()), Math.round(child.getTranslationY()));
      draw(canvas, rowDivider, bounds.left, bounds.top, bounds.right, top);
      draw(canvas, rowDivider, bounds.left, bottom, bounds.right, bounds.bottom);
      draw(canvas, columnDivider, bounds.left, top, left, bottom);
      draw(canvas, columnDivider, right, top, bounds.right, bottom);
    }
  }

  private static void draw(Canvas canvas, Drawable divider, int left, int top, int right, int bottom) {
    if (right > left && bottom > top) {
      divider.setBounds(left, top, right, bottom);
      divider.draw(canvas);
    }
  }
}
