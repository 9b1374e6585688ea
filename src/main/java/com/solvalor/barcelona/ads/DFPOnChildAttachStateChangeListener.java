package com.solvalor.barcelona.ads;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solvalor.barcelona.layout.cells.ads.DFPAdCellView;

public class DFPOnChildAttachStateChangeListener implements RecyclerView.OnChildAttachStateChangeListener {

  @Override
  public void onChildViewAttachedToWindow(View view) {
    //Do we care if the ad is attached or does it need to be visible?
    if (view instanceof DFPAdCellView) {
      // Impression is recorded before the displaying flag is set; a still-loading ad queues it for
      // onAdLoaded instead.
      final DFPAd dfpAd = ((DFPAdCellView) view).getDFPAd();
      if (dfpAd != null) {
        dfpAd.recordImpression();
        dfpAd.setAdIsDisplaying(true);
      }
    }
  }

  @Override
  public void onChildViewDetachedFromWindow(View view) {
    //Do we care if the ad is detached or !visible?
    if (view instanceof DFPAdCellView) {
      final DFPAd dfpAd = ((DFPAdCellView) view).getDFPAd();
      if (dfpAd != null) {
        // Reloads after detachment so the cell shows a fresh ad when it comes back into view.
        dfpAd.reloadIfNecessary();
        dfpAd.setAdIsDisplaying(false);
      }
    }
  }
}
