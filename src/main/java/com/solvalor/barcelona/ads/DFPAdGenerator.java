/*
 * Builds DFPAd objects for index pages, prestitials and story content. Each path reads the cached
 * AppConfig for the network and site ids. It then packs the slot and targeting into an AdInput and
 * hands it to AdLogic.sharedInstance().makeAd. Index and prestitial ads take their targeting from
 * AdPathParams. Content ads take it from the category path, tag names and first author.
 */
package com.solvalor.barcelona.ads;

import com.google.common.base.Optional;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.Content;

public class DFPAdGenerator {

  public static DFPAd getIndexAd(AdPathParams adPathParams, int location) {
    Log.d("Loading index ad for index at location: %s", location);
    // The location becomes the in-page slot index, with no count.
    return getIndexAd(adPathParams, AdSlot.createInPageAdSlot(location));
  }

  public static DFPAd getPrestitialAd(AdPathParams adPathParams, int screenNumber) {
    Log.d("Loading index prestitial");
    // The screen number becomes the prestitial slot index.
    return getIndexAd(adPathParams, AdSlot.createPrestitialAdSlot(screenNumber));
  }

  private static DFPAd getIndexAd(AdPathParams adPathParams, AdSlot adSlot) {
    AppConfig appConfig = AppConfig.readCachedAppConfig();

    AdInput adInput = AdInput.makeIndex(
        appConfig.getAdConfig().getNetworkId(),
        appConfig.getAdConfig().getSiteId(),
        adSlot,
        Optional.of(adPathParams)
    );

    // Index and prestitial ads always pass true here, while content ads pass the caller's
    // prefetched flag.
    return AdLogic.sharedInstance().makeAd(adInput, true);
  }

  public static DFPAd getContentAd(Content content, int location, int expm, boolean prefetched) {
    Log.d("Loading story ad for index: %s", location);

    // expm becomes the in-page slot's count.
    return getContentAd(content, AdSlot.createInPageAdSlot(location, expm), prefetched);
  }

  private static DFPAd getContentAd(Content content, AdSlot adSlot, boolean prefetched) {
    AppConfig appConfig = AppConfig.readCachedAppConfig();

    String[] seoPath = {};
    if(content.getMainCategory() != null) {
      if (content.getMainCategory().getPath().isPresent()) {
        // The first "/" is removed and the rest is split on "/". For example, "/news/local" gives
        // ["news", "local"], and a slug "city" then gives ["news", "city"].
        seoPath = content.getMainCategory().getPath().get().replaceFirst("/", "").split("/");
      }
      // The slug replaces the last segment of the path
      Optional<String> optionalSlug = content.getMainCategory().getSlug();
      // The length check stops a write into the empty default array when the category has no path.
      if(optionalSlug.isPresent() && seoPath.length > 0) {
        seoPath[seoPath.length-1] = optionalSlug.get();
      }
    }

    // Tag names are kept in tag order, and the array stays empty when the content has no tags.
    String[] smc = {};
    if(content.getTags().isPresent()) {
      smc = new String[content.getTags().get().size()];
    }
    if(content.getTags().isPresent()) {
      for(int i=0;i<content.getTags().get().size();++i) {
        smc[i] = content.getTags().get().get(i).getName();
      }
    }

    Optional<String> authors = Optional.absent();
    if(!content.getAuthors().isEmpty()) {
      // Only the first author's name is sent, and it stays absent when the list is empty.
      authors = Optional.of(content.getAuthors().get(0).getName());
    }


    final AdInput adInput = AdInput.makeStory(
        appConfig.getAdConfig().getNetworkId(),
        appConfig.getAdConfig().getSiteId(),
        adSlot,
        seoPath,
        smc,
        content.getId(),
        authors,
        Optional.absent());

    return AdLogic.sharedInstance().makeAd(adInput, prefetched);
  }
}
