/*
 * Copies a feed list and inserts DFP ad objects into it at a configured spacing, counting only
 * items the config's predicate accepts. Frequency, minimum and maximum come from
 * DFPAdTransformerConfig, with defaults of 3, 1 and 16. Ads are cached by the list index they were
 * placed at, so a later transform of the same feed reuses the same ad object at that index instead
 * of creating a new one. cleanUp releases and forgets the cached ads. getAd picks each new ad's
 * slot from how many ads exist so far.
 */
package com.solvalor.barcelona.feed.transformers;

import android.util.SparseArray;

import com.google.common.base.Optional;
import com.welvotec.library.feeds.FeedTransformer;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.ads.AdPathParams;
import com.solvalor.barcelona.ads.DFPAd;
import com.solvalor.barcelona.ads.DFPAdGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Insert DFP ads between feed content at the configured frequency
 */
public class DFPAdFeedTransformer extends FeedTransformer<Object, Object> {

    /**
     * Slot for the third and later new ads; it starts at 2 and keeps growing across calls, so this
     * instance does not hand out the same slot twice.
     */
    private int bottomAdLocation = 2;
    private final DFPAdTransformerConfig configuration;
    /**
     * Created lazily on the first non-empty transform; keys are positions in the transformed list,
     * not in the input.
     */
    private SparseArray<DFPAd> cachedAds;

    //The ad path data
    private AdPathParams adPathParams;

    public DFPAdFeedTransformer(AdPathParams adPathParams, DFPAdTransformerConfig configuration) {
        this.adPathParams = adPathParams;
        this.configuration = configuration;
    }

    @Override
    public List<Object> transformedContentForOriginalContent(List<Object> content) {

        if (content.isEmpty()) {
            // Returns the input list itself, not a copy, and creates no cache.
            return content;
        }

        // Ads are cached by the position they were inserted at.
        if (cachedAds == null) {
            cachedAds = new SparseArray<>();
        }

        List<Object> transformedContent = new ArrayList<>(content);
        int adFrequencyResolved = 3;
        int adFrequencyMinResolved = 1;
        int adFrequencyMaxResolved = 16;

        Optional<Integer> adFrequency = configuration.getAdFrequency();
        Optional<Integer> adFrequencyMin = configuration.getAdFrequencyMin();
        Optional<Integer> adFrequencyMax = configuration.getAdFrequencyMax();

        if (adFrequency.isPresent()) {
            adFrequencyResolved = adFrequency.get();
        }
        if (adFrequencyMin.isPresent()) {
            adFrequencyMinResolved = adFrequencyMin.get();
        }
        if (adFrequencyMax.isPresent()) {
            adFrequencyMaxResolved = adFrequencyMax.get();
        }

        // A frequency of 0 means no ads are inserted between content.
        int itemsCountedBeforeNextAd = 1;
        // New ads continue the slot sequence after the ads already cached.
        int adCount = cachedAds.size();
        int adsInserted = 0;
        int index = 0;

        for (index = 0; index < transformedContent.size(); index++) {
            if ( configuration.getObjectShouldCountTowardsAdDisplay().apply( transformedContent.get( index ) ) ) {
                // With frequency 3 and every item counted, the counter reaches 4 on the fourth
                // item, so an ad goes in at index 3. The loop then moves to index 4, which holds
                // that same shifted item, and counts it again, giving
                // [c0,c1,c2,ad,c3,c4,c5,ad,c6]. After adsInserted reaches the maximum, no more ads
                // are placed.
                if ((itemsCountedBeforeNextAd % (adFrequencyResolved + 1)) == 0 && adFrequencyResolved > 0 && adsInserted < adFrequencyMaxResolved) {

                    // A cached ad is reused only when an ad was previously placed at this exact
                    // index.
                    DFPAd cachedAd = cachedAds.get(index);

                    if (cachedAd != null) {
                        transformedContent.add(index, cachedAd);
                    } else {
                        DFPAd newAd = getAd(adCount);
                        newAd.setAdPosition(index);
                        transformedContent.add(index, newAd);
                        cachedAds.put(index, newAd);
                        adCount++;
                    }

                    adsInserted++;
                }
                itemsCountedBeforeNextAd++;
            }
        }

        // Fallback when spacing placed nothing, such as a short feed. Exactly one ad is appended
        // at the end, because index now equals the list size, whatever value the minimum has.
        if (adsInserted == 0 && adFrequencyMinResolved > 0) {

            if (adFrequencyMinResolved > 1) {
                // Logged rather than thrown; the transform still adds its single ad.
                Log.exception( new IllegalArgumentException(), "Ad frequency min was greater than 1, which is unexpected. Maybe check the AppConfig for the culprit");
            }

            DFPAd cachedAd = cachedAds.get(index);

            if (cachedAd != null) {
                transformedContent.add(index, cachedAd);
            } else {
                DFPAd newAd = getAd(adCount);
                newAd.setAdPosition(index);
                transformedContent.add(index, newAd);
                cachedAds.put(index, newAd);
            }
        }

        return transformedContent;
    }

    /**
     * The first two new ads use slots 0 and 1; later ones take their slot from bottomAdLocation.
     */
    private DFPAd getAd(int adCount)
    {
        if (adCount == 0) {
            return DFPAdGenerator.getIndexAd(adPathParams, 0);
        } else if (adCount == 1) {
            return DFPAdGenerator.getIndexAd(adPathParams, 1);
        } else {
            return DFPAdGenerator.getIndexAd(adPathParams, bottomAdLocation++);
        }
    }

    @Override
    public void cleanUp() {
        if (cachedAds != null) {
            for (int i = 0; i < cachedAds.size(); i++) {
                int key = cachedAds.keyAt(i);
                DFPAd ad = cachedAds.get(key);
                // Each cached ad is cleaned up before the cache is emptied, so later transforms
                // create fresh ads.
                ad.cleanup();
            }
            cachedAds.clear();
        }
    }
}
