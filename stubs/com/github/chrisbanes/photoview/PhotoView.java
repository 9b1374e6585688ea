// Stand-in for PhotoView (no registry serves it): own logic. An ImageView that fits its photo to the view
// (centred), zooms it from 1x to 3x by pinching or by double tap (1x <-> 2x at the tap), pans it while zoomed
// (kept against the view's edges; at an edge the parent, e.g. a pager, may take the drag), reports single taps
// on or beside the photo and each change of the shown photo's rectangle.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
  private static final float MIN_SCALE = 1f;
  private static final float DOUBLE_TAP_SCALE = 2f;
  private static final float MAX_SCALE = 3f;

  private Matrix baseMatrix;
  private Matrix suppMatrix;
  private Matrix drawMatrix;
  private GestureDetector gestureDetector;
  private ScaleGestureDetector scaleDetector;
  private OnPhotoTapListener photoTapListener;
  private OnOutsidePhotoTapListener outsidePhotoTapListener;
  private OnMatrixChangedListener matrixChangeListener;

  public PhotoView(Context context) {
    this(context, null);
  }

  public PhotoView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PhotoView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    baseMatrix = new Matrix();
    suppMatrix = new Matrix();
    drawMatrix = new Matrix();
    super.setScaleType(ScaleType.MATRIX);
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        RectF rect = getDisplayRect();
        if (rect != null && rect.contains(e.getX(), e.getY())) {
          if (photoTapListener != null) {
            photoTapListener.onPhotoTap(PhotoView.this, (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
          }
        } else if (outsidePhotoTapListener != null) {
          outsidePhotoTapListener.onOutsidePhotoTap(PhotoView.this);
        }
        return true;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        // The library's double tap steps from 1x to 1.75x to 3x and back to 1x, animating each
        // step; this stub jumps straight between 1x and 2x.
        zoomTo(getScale() > MIN_SCALE ? MIN_SCALE : DOUBLE_TAP_SCALE, e.getX(), e.getY());
        return true;
      }

      // Only drags pan a zoomed photo here; the library also lets a fling carry it on.
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (getScale() <= MIN_SCALE) {
          return false;
        }
        RectF rect = getDisplayRect();
        boolean atEdge = rect != null && ((distanceX < 0 && rect.left >= 0) || (distanceX > 0 && rect.right <= getWidth()));
        suppMatrix.postTranslate(-distanceX, -distanceY);
        applyMatrix();
        getParent().requestDisallowInterceptTouchEvent(!atEdge);
        return true;
      }
    });
    scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        return true;
      }
    });
  }

  public void setOnPhotoTapListener(OnPhotoTapListener listener) {
    photoTapListener = listener;
  }

  public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
    outsidePhotoTapListener = listener;
  }

  public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
    matrixChangeListener = listener;
  }

  /** The shown photo's rectangle in view pixels, or null without a photo. */
  public RectF getDisplayRect() {
    Drawable drawable = getDrawable();
    if (drawable == null || drawMatrix == null) {
      return null;
    }
    RectF rect = new RectF(0, 0, intrinsicWidth(drawable), intrinsicHeight(drawable));
    drawMatrix.mapRect(rect);
    return rect;
  }

  public float getScale() {
    float[] values = new float[9];
    suppMatrix.getValues(values);
    return values[Matrix.MSCALE_X];
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    updateBaseMatrix();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateBaseMatrix();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
      getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE);
    }
    scaleDetector.onTouchEvent(event);
    if (!scaleDetector.isInProgress()) {
      gestureDetector.onTouchEvent(event);
    }
    return true;
  }

  private void zoomTo(float scale, float focusX, float focusY) {
    float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    float factor = target / getScale();
    suppMatrix.postScale(factor, factor, focusX, focusY);
    applyMatrix();
  }

  /** Fits the photo to the view, centred, and drops any zoom. */
  private void updateBaseMatrix() {
    Drawable drawable = getDrawable();
    // Runs from ImageView's own constructor too, before the matrices exist.
    if (suppMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0) {
      return;
    }
    RectF photo = new RectF(0, 0, intrinsicWidth(drawable), intrinsicHeight(drawable));
    RectF view = new RectF(0, 0, getWidth(), getHeight());
    baseMatrix.setRectToRect(photo, view, Matrix.ScaleToFit.CENTER);
    suppMatrix.reset();
    applyMatrix();
  }

  /** Keeps the photo against the view's edges (centred where it is smaller), shows it and reports it. */
  private void applyMatrix() {
    drawMatrix.set(baseMatrix);
    drawMatrix.postConcat(suppMatrix);
    RectF rect = getDisplayRect();
    if (rect != null) {
      suppMatrix.postTranslate(clampOffset(rect.left, rect.right, getWidth()), clampOffset(rect.top, rect.bottom, getHeight()));
      drawMatrix.set(baseMatrix);
      drawMatrix.postConcat(suppMatrix);
    }
    setImageMatrix(drawMatrix);
    if (matrixChangeListener != null && rect != null) {
      matrixChangeListener.onMatrixChanged(getDisplayRect());
    }
  }

  private static float clampOffset(float start, float end, int size) {
    if (end - start <= size) {
      return (size - (end - start)) / 2 - start;
    }
    if (start > 0) {
      return -start;
    }
    return end < size ? size - end : 0;
  }

  private int intrinsicWidth(Drawable drawable) {
    return drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
  }

  private int intrinsicHeight(Drawable drawable) {
    return drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
  }
}
