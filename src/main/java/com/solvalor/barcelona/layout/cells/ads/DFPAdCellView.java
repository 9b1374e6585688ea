package com.solvalor.barcelona.layout.cells.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvalor.barcelona.ads.DFPAd;

/**
 * Root of the index ad cell: shows the ad view of the DFPAd bound to it, centred.
 */
public class DFPAdCellView extends FrameLayout {

    private DFPAd dfpAd;

    public DFPAdCellView(Context context) {
        super(context);
    }

    public DFPAdCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DFPAdCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DFPAd getDFPAd() {
        return dfpAd;
    }

    /**
     * An ad's view can only have one parent, so it is taken from the cell it was last bound to.
     */
    public void setDFPAd(DFPAd dfpAd) {
        this.dfpAd = dfpAd;
        // Clears the ad of the previous binding, because a recycled cell is rebound.
        removeAllViews();
        // dfpAd must not be null; getAdView is called on it.
        View adView = dfpAd.getAdView();
        // addView throws when the view already has a parent. After recycling, the ad view can
        // still sit in the cell it was last bound to.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // Wraps the ad at its own size and centres it inside the cell.
        addView(adView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
