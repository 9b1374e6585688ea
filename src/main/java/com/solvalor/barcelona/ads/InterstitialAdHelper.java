package com.solvalor.barcelona.ads;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.common.base.Optional;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.tweaks.BarcelonaTweaks;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class InterstitialAdHelper {

    // The number of milliseconds allowed for ad resolution and loading before it should no longer be displayed
    private static final long AD_LOAD_TIMEOUT_DURATION = 5000;

    private final Activity activity;
    private InterstitialAd mInterstitialAd;
    private OnAdStateListener adStateListener;
    private DFPAd dfpAd;
    private DFPAd.DFPAdDebugListener adDebugListener;

    private long interstitialLoadStart;

    /**
     * Google DFP Ad Listener given back after an ad call is executed
     * This will account for when the interstitial has been closed to resume applicatiom in the background
     */
    private FullScreenContentCallback adListener = new FullScreenContentCallback() {

        /**
         * Called when the ad dismissal event occurs.
         */
        @Override
        public void onAdDismissedFullScreenContent() {
            // Dismissal is the normal end of a shown ad; the listener resumes the application.
            super.onAdDismissedFullScreenContent();
            Log.d("Interstital ad closed");
            if (adStateListener != null) {
                adStateListener.onFinishAd();
            }
        }

        /**
         * Called when the ad has been shown.
         */
        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            Log.d("Interstital ad opened");
        }

        /**
         * Called when an impression is recorded for an ad.
         */
        @Override
        public void onAdImpression() {
            super.onAdImpression();
        }

        /**
         * Called when the ad fails to show; the flow ends here as on dismissal.
         */
        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            Log.d("Interstitial ad failed to show with error: %s", adError);
            if (adStateListener != null) {
                adStateListener.onFinishAd();
            }
        }

    };

    /**
     * Fetches the advertising ID off the main thread; onPostExecute then continues on the main
     * thread with the result.
     */
    private class GetGAIDTask extends AsyncTask<String, Integer, Optional<AdvertisingIdClient.Info>> {

        @Override
        protected Optional<AdvertisingIdClient.Info> doInBackground(String... params) {
            try {
                // A null info from the client becomes an absent Optional, the same as any of the
                // caught failures below.
                return Optional.fromNullable(AdvertisingIdClient.getAdvertisingIdInfo(activity));
            } catch (IOException e) {
                // Unrecoverable error connecting to Google Play Services (e.g., the old version of the service doesn't support getting AdvertisingId).
                Log.exception(e,"IOException showing interstitial ad");
            } catch (GooglePlayServicesNotAvailableException e) {
                // Google Play services is not available entirely.
                Log.exception(e,"Google Play Services not available on device to display interstitial ad");
            } catch (GooglePlayServicesRepairableException e) {
                // Google Play Services is available, but has an error that can be resolved with Google Play Services
                Log.exception(e, "Error connecting to Google Play Services during interstital ad display");
            }
            // Every caught failure falls through to here, and debug builds then skip the
            // interstitial.
            return Optional.absent();
        }

        @Override
        protected void onPostExecute(Optional<AdvertisingIdClient.Info> adIdInfo) {
            buildInterstitial(adIdInfo);
        }
    }

    /**
     * Sets the activity context in which the helper is located.
     *
     * @param activity activity context in which this instance is located
     */
    public InterstitialAdHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sets up and displays the interstitial ad to display
     */
    public void displayInterstitial() {
        Log.d("Building interstitial ad");
        adDebugListener = AdDebugging.buildAdDebugListener(activity);
        // The timeout window is measured from here, so the advertising ID lookup in debug builds
        // counts against it.
        interstitialLoadStart = SystemClock.elapsedRealtime();
        // Only debug builds look up the advertising ID; release builds build the request right
        // away with no ID.
        if (BarcelonaApplication.getApplication().isDebugBuild()) {
            // Grab this device's Google Advertising ID, required for ad loading
            new GetGAIDTask().execute();
        } else {
            buildInterstitial(Optional.absent());
        }
    }

    /**
     * Builds the targeting bundle, sets test devices in debug builds, then starts an asynchronous
     * load.
     */
    private void buildInterstitial(Optional<AdvertisingIdClient.Info> adIdInfo) {
        // Uses a fixed prestitial path with index 0.
        this.dfpAd = DFPAdGenerator.getPrestitialAd(new AdPathParams(Optional.of(Arrays.asList("prestitial")), Optional.of("prestitial"), AdPathParams.Type.PRESTITIAL), 0);
        Context appContext = BarcelonaApplication.getApplication().getApplicationContext();
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        Bundle extraCustomTargeting = new Bundle();

        // Add custom targetting on ad request
        for (Map.Entry entry : dfpAd.getCustomTargetings().entrySet()) {
            // Keys and values are cast to String, so a non-String targeting entry throws
            // ClassCastException.
            extraCustomTargeting.putString((String) entry.getKey(), (String) entry.getValue());
        }
        dfpAd.setDfpAdDebugListener(adDebugListener);
        requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extraCustomTargeting);

        if (BarcelonaApplication.getApplication().isDebugBuild()) {
            // With no advertising ID a debug build ends the ad flow before loading.
            if (!adIdInfo.isPresent()) {
                Log.d("Debug builds require a valid AdvertisitingIdClient Info.Id, aborting displaying of interstitial");
                if (adStateListener != null) {
                    adStateListener.onFinishAd();
                }
                return;
            } else {
                // Required to check if this is working correctly on a real device
                String testDeviceId = "B3EEABB8EE11C2BE770B684D95219ECB";
                // Registers both this device's ID and the fixed ID as test devices before the
                // request is built.
                List<String> testDeviceIds = Arrays.asList(adIdInfo.get().getId(), testDeviceId);
                RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                MobileAds.setRequestConfiguration(configuration);
            }
        }

        AdRequest adRequest = requestBuilder.build();

        InterstitialAd.load(appContext, dfpAd.getAdUnitId(), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {

                // The same debug info is shown both before and after the ad is stored, so it may
                // appear twice per load.
                if (adDebugListener != null && BarcelonaTweaks.getDebugAdRequests()) {
                    adDebugListener.showAdDebugInfo(dfpAd, AdDebugging.AdDebugType.REQUEST);
                }

                // The callback is attached before any showing, so impression and dismissal events
                // reach adListener.
                mInterstitialAd = interstitialAd;
                mInterstitialAd.setFullScreenContentCallback(adListener);
                Log.i("onAdLoaded");
                if (adDebugListener != null && BarcelonaTweaks.getDebugAdRequests()) {
                    adDebugListener.showAdDebugInfo(dfpAd, AdDebugging.AdDebugType.REQUEST);
                }
                // Shown only while still within AD_LOAD_TIMEOUT_DURATION of the start time set in
                // displayInterstitial; e.g. a start of 10000 allows display until an elapsed time of
                // 15000 inclusive.
                if (SystemClock.elapsedRealtime() <= interstitialLoadStart + AD_LOAD_TIMEOUT_DURATION) {
                    Log.d("Interstitial ad loaded, about to show interstitial");
                    mInterstitialAd.show(activity);
                } else {
                    Log.d("Interstitial took too long to load, aborting display");
                    if (adStateListener != null) {
                        adStateListener.onFinishAd();
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("Interstitial ad failed to load with error: %s", loadAdError);
                // A failed load ends the ad flow at once so the caller does not wait for a
                // dismissal that never comes.
                if (adStateListener != null) {
                    adStateListener.onFinishAd();
                }
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Sets a listener for the 3 methods relating to the interstitial ad.
     *
     * @param adStateListener Listener instance for ad begin/end
     */
    public void setAdStateListener(OnAdStateListener adStateListener) {
        this.adStateListener = adStateListener;
    }
}
