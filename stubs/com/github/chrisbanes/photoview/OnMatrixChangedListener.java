// Stand-in for PhotoView's OnMatrixChangedListener (no registry serves PhotoView): the shown photo's new
// rectangle (in view pixels) after a zoom, pan or new layout.
package com.github.chrisbanes.photoview;

import android.graphics.RectF;

public interface OnMatrixChangedListener {
  void onMatrixChanged(RectF rect);
}
