package com.solvalor.barcelona.feed.transformers;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;

/**
 * A DFPAdTransformerConfig instance encapsulates all of the rules needed to insert ads into a new
 * content hierarchy which is simpler to consume.
 *
 */
public class DFPAdTransformerConfig {

    /**
     * Decides which items advance the ad counter; items that fail it are skipped over and never
     * get an ad before them.
     */
    private Predicate<Object> objectShouldCountTowardsAdDisplay;

    /**
     * The frequency in which we need to display an ad between content. If 1, display an ad every
     * content item. If 2, display an ad after 2 pieces of content, etc. If 0, no ads are inserted
     * between content.
     */
    private Optional<Integer> adFrequency;

    /**
     * The optional minimum amount of Ads that should be on the stream. Defaults to 1 if unset.
     * Note that this is at the mercy of the adFrequency filter and the total content size on the
     * stream. Should be used when you know you have a single piece of content in a stream but
     * still want ads displayed, whereas adFrequency when you might have a variable number of content
     * items and want ads inserted based on that content.
     */
    private Optional<Integer> adFrequencyMin;

    /**
     * Absent Optionals are replaced by defaults in DFPAdFeedTransformer: frequency 3, min 1, max
     * 16.
     */
    public DFPAdTransformerConfig(Predicate<Object> objectShouldCountTowardsAdDisplay, Optional<Integer> adFrequency,
                                  Optional<Integer> adFrequencyMin, Optional<Integer> adFrequencyMax) {
        this.objectShouldCountTowardsAdDisplay = objectShouldCountTowardsAdDisplay;
        this.adFrequency = adFrequency;
        this.adFrequencyMin = adFrequencyMin;
        this.adFrequencyMax = adFrequencyMax;
    }

    public Predicate<Object> getObjectShouldCountTowardsAdDisplay() {
        return objectShouldCountTowardsAdDisplay;
    }

    public Optional<Integer> getAdFrequency() {
        return adFrequency;
    }

    public Optional<Integer> getAdFrequencyMin() {
        return adFrequencyMin;
    }

    public Optional<Integer> getAdFrequencyMax() {
        return adFrequencyMax;
    }

    /**
     * The optional maximum amount of Ads that should be on the stream. Defaults to 16
     * if unset. Note that this is at the mercy of the adFrequency filter
     * and the total content size on the stream.
     */
    private Optional<Integer> adFrequencyMax;
}
