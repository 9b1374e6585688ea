/*
 * Copies a gallery's image cells and inserts content ads among them for the gallery's containing
 * story. Spacing and minimum count come from the cached app config, or 8 and 1 when no ad config
 * is available. Only GalleryViewModel items advance the spacing counter. After the pass, ads are
 * appended at the end until the minimum count is met. Nothing is cached between calls, so each
 * call builds new ad objects.
 */
package com.solvalor.barcelona.feed.transformers;

import com.welvotec.library.feeds.FeedTransformer;
import com.solvalor.barcelona.ads.DFPAd;
import com.solvalor.barcelona.ads.DFPAdGenerator;
import com.solvalor.barcelona.feed.GalleryFeed;
import com.solvalor.barcelona.persistence.model.AdConfig;
import com.solvalor.barcelona.persistence.model.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Insert DFP ads into a gallery story when the frequency dictates
 */
public class GalleryFeedTransformer extends FeedTransformer<GalleryFeed.GalleryViewModel, Object> {

    /**
     * Slot for the third and later ads; it starts at 2 and is not reset between calls.
     */
    private int bottomAdLocation = 2;
    private GalleryFeed galleryFeed;

    public GalleryFeedTransformer(GalleryFeed galleryFeed) {
        this.galleryFeed = galleryFeed;
    }

    @Override
    public List<Object> transformedContentForOriginalContent(List<GalleryFeed.GalleryViewModel> galleryCells) {

        if (galleryCells == null) {
            return new ArrayList<Object>();
        }

        //If there is no containing gallery story. Simply return the original array
        if(galleryFeed.getContainingContent() == null) {
            // Without containing content there is no story to build ads for, so a plain copy is
            // returned.
            return new ArrayList<Object>(galleryCells);
        }

        List<Object> transformedContent = new ArrayList<>(galleryCells);
        AppConfig config = AppConfig.readCachedAppConfig();
        AdConfig adConfig = (config != null ? config.getAdConfig() : null);

        int adFrequency = (adConfig != null ? adConfig.getStoryFrequency() : 8); //Display ads every 8 images in a gallery
        int minimumAdCount = (adConfig != null ? adConfig.getStoryFrequencyMin() : 1); //Make sure that they appear at least once
        int itemsCountedBeforeNextAd = 1;
        int adCount = 0;
        int index = 0;

        for (index = 0; index < transformedContent.size(); index++) {

            //Check if the object is a GalleryViewModel object
            if (transformedContent.get(index) instanceof GalleryFeed.GalleryViewModel) {
                // With frequency 8 the counter reaches 9 on image 8, so an ad goes before it;
                // later hits at 18 and 27 put ads before images 17 and 26. A frequency of 0 makes
                // the divisor 1, so every image gets an ad before it.
                if (itemsCountedBeforeNextAd % (adFrequency + 1) == 0) {

                    DFPAd adModel = getAd(adCount);
                    adModel.setAdPosition(index);
                    transformedContent.add(index, adModel);
                    // Step onto the shifted image so it is counted once.
                    index++;
                    adCount++;
                }
                itemsCountedBeforeNextAd++;
            }
        }

        // Runs when spacing produced too few ads, such as in a short gallery. Each extra ad is
        // appended at the end, since index equals the list size after the loop.
        if (adCount < minimumAdCount) {
            while (adCount < minimumAdCount) {
                DFPAd adModel = getAd(adCount);
                adModel.setAdPosition(index);
                transformedContent.add(index, adModel);
                index++;
                adCount++;
            }
        }

        return transformedContent;
    }


    /**
     * The second argument is the slot: 0 and 1 for the first two ads, then bottomAdLocation. The
     * count of ads made so far in this transform is passed as well.
     */
    private DFPAd getAd(int adCount)
    {
        if (adCount == 0) {
            return DFPAdGenerator.getContentAd(galleryFeed.getContainingContent(), 0, adCount, true);
        } else if (adCount == 1) {
            return DFPAdGenerator.getContentAd(galleryFeed.getContainingContent(), 1, adCount, true);
        } else {
            return DFPAdGenerator.getContentAd(galleryFeed.getContainingContent(), bottomAdLocation++, adCount, true);
        }
    }

    /**
     * This transformer keeps no cache or ad references, so there is nothing to release.
     */
    @Override
    public void cleanUp() {

    }
}
