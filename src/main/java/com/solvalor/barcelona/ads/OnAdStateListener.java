package com.solvalor.barcelona.ads;

/**
 * Callbacks around interstitial display; InterstitialAdHelper only ever calls onFinishAd.
 */
public interface OnAdStateListener {

    /**
     * Ad has started displaying, pause media as needed and deactivate user interface
     */
    void onShowAd();

    /**
     * Prestitial has been hidden by other ad
     */
    void onHideAd();

    /**
     * Ad has completed displaying, resume media after this ad has completed
     */
    void onFinishAd();

}
