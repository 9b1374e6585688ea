// Stand-in for androidx.percentlayout's PercentLayoutHelper (no registry serves the library): own logic that
// sizes a percent layout's children before it measures them. A child's width and height may be a fraction of
// the parent's inner size (widthPercent, heightPercent). With an aspectRatio (width / height), a dimension not
// given by a percent follows from the one that is; without percents, a width or height of 0 follows from the
// other. The children's own sizes are put back after measuring, so a changed percent applies at the next pass.
package androidx.percentlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PercentLayoutHelper {
  private final ViewGroup host;

  public PercentLayoutHelper(ViewGroup host) {
    this.host = host;
  }

  /** Reads app:layout_widthPercent, layout_heightPercent and layout_aspectRatio (fractions) of a child. */
  public static PercentLayoutInfo getPercentLayoutInfo(Context context, AttributeSet attrs) {
    PercentLayoutInfo info = new PercentLayoutInfo();
    info.widthPercent = readFraction(context, attrs, "layout_widthPercent");
    info.heightPercent = readFraction(context, attrs, "layout_heightPercent");
    info.aspectRatio = readFraction(context, attrs, "layout_aspectRatio");
    return info;
  }

  private static float readFraction(Context context, AttributeSet attrs, String name) {
    int attr = context.getResources().getIdentifier(name, "attr", context.getPackageName());
    // An attribute not declared in the app's own package reads as unset here; the library declares
    // these itself.
    if (attr == 0 || attrs == null) {
      return -1f;
    }
    TypedArray array = context.obtainStyledAttributes(attrs, new int[] {attr});
    try {
      return array.getFraction(0, 1, 1, -1f);
    } finally {
      array.recycle();
    }
  }

  public void adjustChildren(int widthMeasureSpec, int heightMeasureSpec) {
    int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec) - host.getPaddingLeft() - host.getPaddingRight();
    int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec) - host.getPaddingTop() - host.getPaddingBottom();
    for (int i = 0; i < host.getChildCount(); i++) {
      ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
      if (params instanceof PercentFrameLayout.LayoutParams) {
        PercentFrameLayout.LayoutParams lp = (PercentFrameLayout.LayoutParams) params;
        lp.getPercentLayoutInfo().fillLayoutParams(lp, parentWidth, parentHeight);
      }
    }
  }

  public void restoreOriginalParams() {
    for (int i = 0; i < host.getChildCount(); i++) {
      ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
      if (params instanceof PercentFrameLayout.LayoutParams) {
        PercentFrameLayout.LayoutParams lp = (PercentFrameLayout.LayoutParams) params;
        lp.getPercentLayoutInfo().restoreLayoutParams(lp);
      }
    }
  }

  /**
   * Margins take no percent here, unlike the library, which also reads margin fractions such as
   * layout_marginLeftPercent.
   */
  public static class PercentLayoutInfo {
    /** Fraction of the parent's width, or negative when unset. */
    public float widthPercent = -1f;
    /** Fraction of the parent's height, or negative when unset. */
    public float heightPercent = -1f;
    /** Width divided by height, or not positive when unset. */
    public float aspectRatio = -1f;

    private int preservedWidth;
    private int preservedHeight;
    private boolean preserved;

    void fillLayoutParams(ViewGroup.MarginLayoutParams lp, int parentWidth, int parentHeight) {
      preservedWidth = lp.width;
      preservedHeight = lp.height;
      preserved = true;
      boolean widthFromPercent = widthPercent >= 0;
      boolean heightFromPercent = heightPercent >= 0;
      if (widthFromPercent) {
        lp.width = Math.round(parentWidth * widthPercent);
      }
      if (heightFromPercent) {
        lp.height = Math.round(parentHeight * heightPercent);
      }
      if (aspectRatio > 0 && widthFromPercent != heightFromPercent) {
        if (widthFromPercent) {
          lp.height = Math.round(lp.width / aspectRatio);
        } else {
          lp.width = Math.round(lp.height * aspectRatio);
        }
      } else if (aspectRatio > 0 && !widthFromPercent) {
        int width = lp.width == ViewGroup.LayoutParams.MATCH_PARENT ? parentWidth - lp.leftMargin - lp.rightMargin : lp.width;
        int height = lp.height == ViewGroup.LayoutParams.MATCH_PARENT ? parentHeight - lp.topMargin - lp.bottomMargin : lp.height;
        if (lp.height == 0 && width > 0) {
          lp.height = Math.round(width / aspectRatio);
        } else if (lp.width == 0 && height > 0) {
          lp.width = Math.round(height * aspectRatio);
        }
      }
    }

    void restoreLayoutParams(ViewGroup.LayoutParams lp) {
      if (preserved) {
        lp.width = preservedWidth;
        lp.height = preservedHeight;
        preserved = false;
      }
    }
  }
}
