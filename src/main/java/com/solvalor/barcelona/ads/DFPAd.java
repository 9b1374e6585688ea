/*
 * Wraps one Ad Manager view, builds its targeted request and tracks load and impression state. A
 * caller constructs it, optionally sets listeners, calls loadAd and adds getAdView to a layout.
 * The SDK then calls onAdLoaded or onAdFailedToLoad, because the instance is its own AdListener.
 * isLoading, isLoaded, adNeedsRecordImpression and adIsDisplaying together decide when a manual
 * impression is sent. An impression asked for during a load is held until the load finishes, and
 * cleanup drops the listeners and destroys the view.
 */
package com.solvalor.barcelona.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.PropertyManager;
import com.solvalor.barcelona.tweaks.BarcelonaTweaks;

import java.util.HashMap;
import java.util.List;

/**
 * An Ad Object for a single DFP Ad.
 * Create one of these, call loadAd, add to a view.
 */
public class DFPAd extends AdListener {

  private static final String LOG_TAG = "DFPAd";

  /**
   * Values must be a String or a List, because loadAd logs and skips any other type.
   */
  private HashMap<String, Object> customTargetings;
  private boolean isLoaded;
  private boolean isLoading;
  private String adUnitId;
  private DFPAdListener dfpAdListener;
  private AdSize[] adSizes;
  private AdManagerAdView publisherAdView;
  private boolean manuallyRecordImpressions;
  /**
   * Set when recordImpression arrives while a request is in flight, then consumed in onAdLoaded
   * and cleared in onAdFailedToLoad.
   */
  private boolean adNeedsRecordImpression;
  /**
   * Set from outside, when the cell is attached or detached. If it is true when a load finishes,
   * an impression is recorded even if none was queued.
   */
  private boolean adIsDisplaying;
  /**
   * Only stored and returned here.
   */
  private int adPosition;
  private DFPAdDebugListener dfpAdDebugListener;

  /**
   * An IndexAd is a single Ad. The customTargetings is provided by DFPAdGenerator
   * @param adUnitId the ad id
   * @param customTargetings the ad params
   * @param manuallyRecordImpressions whether impressions are recorded manually
   * @param adSizes the sizes of the ad
   */
  public DFPAd(String adUnitId, HashMap<String, Object> customTargetings, boolean manuallyRecordImpressions, AdSize... adSizes) {
    this.adUnitId = adUnitId;
    this.customTargetings = customTargetings;
    this.manuallyRecordImpressions = manuallyRecordImpressions;
    this.adSizes = adSizes;
    // The view is built with the application context rather than an activity.
    publisherAdView = new AdManagerAdView(BarcelonaApplication.getApplication());
    publisherAdView.setBackgroundColor(PropertyManager.sharedInstance().lookUpKey(ColorRef.AD_BACKGROUND).intValue());
    publisherAdView.setAdUnitId(this.adUnitId);
    // An empty varargs array skips setAdSizes entirely.
    if (adSizes.length > 0) {
      publisherAdView.setAdSizes(adSizes);
    }
    publisherAdView.setAdListener(this);
    // Must agree with the flag that recordImpression checks, or manual recording calls would be
    // sent to a view that does not expect them.
    publisherAdView.setManualImpressionsEnabled(manuallyRecordImpressions);
  }

  public void setDfpAdDebugListener(DFPAdDebugListener dfpAdDebugListener) {
    this.dfpAdDebugListener = dfpAdDebugListener;
  }

  public int getAdPosition() {
    return adPosition;
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  public AdSize[] getAdSizes() {
    return adSizes;
  }

  public HashMap<String, Object> getCustomTargetings() {
    return customTargetings;
  }

  public void setAdPosition(int adPosition) {
    this.adPosition = adPosition;
  }

  public void setDFPAdListener(DFPAdListener dfpAdListener) {
    this.dfpAdListener = dfpAdListener;
  }

  public void setAdIsDisplaying(boolean adIsDisplaying) {
    this.adIsDisplaying = adIsDisplaying;
  }

  public boolean getAdIsDisplaying() {
    return adIsDisplaying;
  }

  public void removeDFPAdListener() {
    dfpAdListener = null;
  }

  public void removeDFPAdDebugListener() {
    dfpAdDebugListener = null;
  }

  /**
   * Load the ad, this should be called immediately after creation.
   */
  public void loadAd() {
    // A loaded ad cannot be loaded again directly, so reloadIfNecessary clears isLoaded before
    // calling this.
    if (isLoaded) {
      throw new RuntimeException("Ad already loaded.");
    }
    Log.i("Loading ad with unit id: " + adUnitId + " and parameters: " + customTargetings);
    isLoading = true;
    AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
    if (customTargetings != null) {
      // For example, {"ck": "news", "sck": ["sports", "local"]} adds ck as single-value targeting
      // and sck as list targeting.
      for (String key : customTargetings.keySet()) {
        if (customTargetings.get(key) instanceof String) {
          builder.addCustomTargeting(key, (String) customTargetings.get(key));
        } else if (customTargetings.get(key) instanceof List) {
          builder.addCustomTargeting(key, (List) customTargetings.get(key));
        } else {
          Log.exception(new RuntimeException("Invalid custom targeting type"), "Invalid custom targeting type");
        }
      }
    }
    publisherAdView.loadAd(builder.build());
    // Debug info appears only when a debug listener is attached and the matching tweak is on.
    if (dfpAdDebugListener != null && BarcelonaTweaks.getDebugAdRequests()) {
      dfpAdDebugListener.showAdDebugInfo(this, AdDebugging.AdDebugType.REQUEST);
    }
  }

  public void reloadIfNecessary() {
    // A request already in flight is left alone. Otherwise a fresh request is made even if the ad
    // is already loaded.
    if (isLoading) {
      return;
    }
    isLoaded = false;
    loadAd();
  }

  public boolean isLoaded() {
    return isLoaded;
  }

  public boolean isLoading() {
    return isLoading;
  }

  public AdManagerAdView getAdView() {
    return publisherAdView;
  }

  /**
   * Records an ad impression for either sending to the ad server if the ad is currently visible
   * or if the ad is not loaded, sets flag to record an impression when it is loaded
   */
  public void recordImpression() {
    if (!manuallyRecordImpressions) {
      Log.exception(new IllegalStateException(), "This ad is not configured for manual impression recording");
      return;
    }
    // A loaded ad records at once and a loading ad queues the record. An ad that is neither, such
    // as one that failed or was never loaded, drops the request.
    if (!isLoading && isLoaded) {
      Log.d(LOG_TAG, String.format("Manual ad impression recorded for ad: %s", adUnitId));
      publisherAdView.recordManualImpression();
      if (dfpAdDebugListener != null && BarcelonaTweaks.getDebugAdManualImpressions()) {
        dfpAdDebugListener.showAdDebugInfo(this, AdDebugging.AdDebugType.MANUAL_IMPRESSION);
      }
    } else if (isLoading && !isLoaded) {
      Log.d(LOG_TAG, String.format("Queuing manual ad impression record for loading ad: %s", adUnitId));
      adNeedsRecordImpression = true;
    }
  }

  /**
   * Removes the DFPAdListener, DFPAdDebugListener, and destroys any life cycle dependent components
   */
  public void cleanup() {
    removeDFPAdListener();
    removeDFPAdDebugListener();
    destroyAd();
  }

  /**
   * Pauses and destroys the GAD ad view element
   */
  public void destroyAd() {
    if (publisherAdView != null) {
      Log.d(LOG_TAG, String.format("Destroying ad: %s", adUnitId));
      // The view is paused before it is destroyed.
      publisherAdView.pause();
      publisherAdView.destroy();
    }
  }


  @Override
  public void onAdFailedToLoad(LoadAdError loadAdError) {
    // A queued impression is thrown away with the failed request, and isLoaded keeps whatever
    // value it had.
    isLoading = false;
    adNeedsRecordImpression = false;
    if (dfpAdListener != null) {
      dfpAdListener.adDidFailToLoad();
    }
    if (dfpAdDebugListener != null && BarcelonaTweaks.getDebugAdFailures()) {
      dfpAdDebugListener.showAdDebugInfo(this, AdDebugging.AdDebugType.FAILURE);
    }
  }

  @Override
  public void onAdLoaded() {
    // State is updated before the listeners run, so adDidLoad already sees isLoaded true. For
    // example, a cell attached mid-load queues an impression that is sent here.
    isLoaded = true;
    isLoading = false;
    if (manuallyRecordImpressions && (adNeedsRecordImpression || adIsDisplaying)) {
      Log.d(LOG_TAG, String.format("A queued manual ad impression was recorded for ad: %s", adUnitId));
      publisherAdView.recordManualImpression();
      if (dfpAdDebugListener != null && BarcelonaTweaks.getDebugAdManualImpressions()) {
        dfpAdDebugListener.showAdDebugInfo(this, AdDebugging.AdDebugType.MANUAL_IMPRESSION);
      }
    }
    // Cleared whether or not an impression was sent, so a later reload starts without a queued
    // record.
    adNeedsRecordImpression = false;
    if (dfpAdListener != null) {
      dfpAdListener.adDidLoad();
    }
    if (dfpAdDebugListener != null && BarcelonaTweaks.getDebugAdResponses()) {
      dfpAdDebugListener.showAdDebugInfo(this, AdDebugging.AdDebugType.RESPONSE);
    }
  }

  public interface DFPAdListener {
    void adDidLoad();
    void adDidFailToLoad();
    void adDidClose();
  }

  public interface DFPAdDebugListener {
    void showAdDebugInfo(DFPAd ad, AdDebugging.AdDebugType adDebugType);
  }
}
