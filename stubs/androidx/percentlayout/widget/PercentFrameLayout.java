// Stand-in for androidx.percentlayout's PercentFrameLayout (no registry serves the library): own logic, a
// FrameLayout whose children's LayoutParams carry a PercentLayoutInfo (widthPercent, heightPercent,
// aspectRatio) and are measured by it (see PercentLayoutHelper).
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PercentFrameLayout extends FrameLayout {
  private final PercentLayoutHelper helper = new PercentLayoutHelper(this);

  public PercentFrameLayout(Context context) {
    super(context);
  }

  public PercentFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Unlike the androidx class, which puts the children's own sizes back in onLayout and measures
    // again when a child's content is too small for its percent, this stub restores them right
    // after measuring and never measures twice.
    helper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
    try {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } finally {
      helper.restoreOriginalParams();
    }
  }

  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new LayoutParams(getContext(), attrs);
  }

  @Override
  protected LayoutParams generateDefaultLayoutParams() {
    return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  }

  @Override
  protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams source) {
    if (source instanceof FrameLayout.LayoutParams) {
      return new LayoutParams((FrameLayout.LayoutParams) source);
    }
    if (source instanceof MarginLayoutParams) {
      return new LayoutParams((MarginLayoutParams) source);
    }
    return new LayoutParams(source);
  }

  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
    return params instanceof LayoutParams;
  }

  public static class LayoutParams extends FrameLayout.LayoutParams {
    private final PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo;

    public LayoutParams(Context context, AttributeSet attrs) {
      super(context, attrs);
      percentLayoutInfo = PercentLayoutHelper.getPercentLayoutInfo(context, attrs);
    }

    public LayoutParams(int width, int height) {
      super(width, height);
      percentLayoutInfo = new PercentLayoutHelper.PercentLayoutInfo();
    }

    public LayoutParams(FrameLayout.LayoutParams source) {
      super(source);
      percentLayoutInfo = source instanceof LayoutParams
          ? ((LayoutParams) source).percentLayoutInfo : new PercentLayoutHelper.PercentLayoutInfo();
    }

    public LayoutParams(MarginLayoutParams source) {
      super(source);
      percentLayoutInfo = new PercentLayoutHelper.PercentLayoutInfo();
    }

    public LayoutParams(ViewGroup.LayoutParams source) {
      super(source);
      percentLayoutInfo = new PercentLayoutHelper.PercentLayoutInfo();
    }

    public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
      return percentLayoutInfo;
    }
  }
}
