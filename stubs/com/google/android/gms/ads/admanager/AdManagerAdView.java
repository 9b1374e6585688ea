// Stand-in for Google Mobile Ads' AdManagerAdView (no registry serves the SDK): a banner ViewGroup. loadAd
// answers on the main thread: without an ad unit id or a size it fails (invalid request); otherwise it shows a
// plain grey placeholder of its first ad size (dp) and reports the load. Manual impressions of a loaded ad are
// counted so they can be read back.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public class AdManagerAdView extends ViewGroup {
  private static final int PLACEHOLDER_COLOR = Color.rgb(0xDD, 0xDD, 0xDD);

  private final Handler handler = new Handler(Looper.getMainLooper());
  private String adUnitId;
  private AdSize[] adSizes;
  private AdListener adListener;
  private boolean manualImpressionsEnabled;
  private boolean loaded;
  private int manualImpressions;

  public AdManagerAdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdSizes(AdSize... adSizes) {
    this.adSizes = adSizes;
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  public void setManualImpressionsEnabled(boolean manualImpressionsEnabled) {
    this.manualImpressionsEnabled = manualImpressionsEnabled;
  }

  public void loadAd(AdManagerAdRequest request) {
    handler.post(() -> {
      // A missing or empty ad unit id, or no size, reports a failed load here, whereas the SDK's
      // loadAd throws IllegalStateException.
      if (adUnitId == null || adUnitId.isEmpty() || adSizes == null || adSizes.length == 0) {
        if (adListener != null) {
          adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: ad unit id and ad size must be set"));
        }
        return;
      }
      removeAllViews();
      float density = getResources().getDisplayMetrics().density;
      View placeholder = new View(getContext());
      placeholder.setBackgroundColor(PLACEHOLDER_COLOR);
      addView(placeholder, new LayoutParams(Math.round(adSizes[0].getWidth() * density), Math.round(adSizes[0].getHeight() * density)));
      loaded = true;
      if (adListener != null) {
        adListener.onAdLoaded();
      }
    });
  }

  public void recordManualImpression() {
    if (manualImpressionsEnabled && loaded) {
      manualImpressions++;
    }
  }

  /** Nothing refreshes in the stand-in, so there is nothing to pause. */
  public void pause() {
  }

  public void destroy() {
    handler.removeCallbacksAndMessages(null);
    removeAllViews();
    adListener = null;
    loaded = false;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = 0;
    int height = 0;
    if (getChildCount() > 0) {
      View child = getChildAt(0);
      child.measure(MeasureSpec.makeMeasureSpec(child.getLayoutParams().width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(child.getLayoutParams().height, MeasureSpec.EXACTLY));
      width = child.getMeasuredWidth();
      height = child.getMeasuredHeight();
    }
    setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (getChildCount() > 0) {
      View child = getChildAt(0);
      child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
    }
  }
}
