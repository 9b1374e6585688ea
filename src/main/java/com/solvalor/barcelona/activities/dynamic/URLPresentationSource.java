/*
 * Turns a single URL string into the screen that should show it. The presentation manager created
 * here hands its work to a fragment loader. The loader sorts the URL by host and path, then builds
 * a category or tag index, a native story detail fetched through the API, or a web fragment.
 * Sorting also stores the category slug, tag slug, symbol and exchange in loader fields, so any
 * branch that reads them must run after it. Native story loads fall back to a web view of the same
 * URL on failure, and results come back as a ListenableFuture.
 */
package com.solvalor.barcelona.activities.dynamic;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.activities.StoryContentSource;
import com.solvalor.barcelona.ads.AdPathParams;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.feed.SearchType;
import com.solvalor.barcelona.fragments.BarcelonaFragment;
import com.solvalor.barcelona.fragments.IndexFragment;
import com.solvalor.barcelona.fragments.NavigableWebFragment;
import com.solvalor.barcelona.fragments.StoryDetailFragment;
import com.solvalor.barcelona.persistence.model.Story;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.util.Util;

import java.util.List;

import okhttp3.HttpUrl;

public class URLPresentationSource implements PresentationSource {

    public static final String POSTMEDIA_PRODUCTION_BASE_URL = "api.dataservices.example";


    /**
     * Hosts for market, category and tag links; a URL on any other host is handled as RAW_URL.
     */
    private static final String F2_APP_BASE_URL = "financialpost.com";
    private static final String QA_F2_APP_BASE_URL = "qa.newsapp.example";
    private static final String MARKET_OVERVIEW_PATH = "markets";
    private static final String ETF_PROFILE_PATH = "etf-profile";
    private static final String STOCK_PROFILE_PATH = "stock-profile";
    private static final String MUTUAL_FUND_PATH = "mutual-fund";
    private static final String MUTUAL_FUND_SLUG = "mutual-fund-profile";
    private static final String CATEGORY_PATH = "category";
    private static final String TAG_PATH = "tag";


    private static final String SYMBOL_PARAM = "symbol";
    private static final String EXCHANGE_PARAM = "exchange";
    private static final String ETF_SLUG = "etf-profile";

    private static final String STOCK_OVERVIEW_SLUG = "stock-profile-overview";
    private static final String STOCK_FINANCIALS_SLUG = "stock-profile-financials";

    private static final String MARKET_OVERVIEW_TITLE = "Markets Overview";

    /**
     * The routing outcome of getURLType; each value selects one branch of loadFragment.
     */
    enum URLType {
        ETF_PROFILE,
        STOCK_PROFILE,
        MUTUAL_FUND_PROFILE,
        MARKETS_OVERVIEW,
        CATEGORY,
        TAG,
        RAW_URL,
        INVALID
    }

    /**
     * Kept unparsed; each method that needs parts of it parses it again with HttpUrl.parse.
     */
    private final String stringUrl;
    private final Optional<NavigationContext> parentNavigationContext;

    /**
     * The parent navigation context is passed unchanged into every fragment the loader builds.
     */
    public URLPresentationSource(String url, Optional<NavigationContext> parentNavigationContext) {  this.stringUrl = url; this.parentNavigationContext = parentNavigationContext; }

    @Override
    public PresentationManager newPresentationManager(Context context) {
        return new URLPresentationManager();
    }

    public String getStringUrl() {
        return stringUrl;
    }
    public Optional<NavigationContext> getParentNavigationContext() { return parentNavigationContext; }


    /**
     * An inner, non-static class, so its loader reads this source's URL and navigation context
     * directly.
     */
    private class URLPresentationManager extends AbstractBarcelonaFragmentPresentationManager {
        private URLPresentationManager(){
            // With no fragment yet there is no toolbar title, no masthead and no uppercasing; the
            // loader supplies the real content.
            setToolbarTitleWhenNoFragment(Optional.<String>absent());
            setShouldShowMastheadWhenNoFragment(false);
            setFragmentLoader(new URLFragmentLoader());
            setShouldUppercaseToolbarTitleWhenNoFragment(false);
        }

        @Override
        public void cleanUp() {}
    }

    private class URLFragmentLoader implements FragmentLoader {
        /**
         * These fields are filled as a side effect of getURLType and hold the values from the most
         * recent call.
         */
        private String symbolParam;
        private String exchangeParam;
        private String categorySlugParam;
        private String tagSlugParam;
        @Override
        public ListenableFuture<BarcelonaFragment> loadFragment() {

            // getURLType runs once, before the case bodies, so the slug fields the CATEGORY and
            // TAG branches read are already set.
            switch (getURLType()) {
                case CATEGORY:
                    // The category slug becomes the ad path's second argument with type
                    // TOP_LEVEL_SECTION, and no list is given for the first.
                    AdPathParams adPathParams = new AdPathParams(
                            Optional.<List<String>>absent(), Optional.of(categorySlugParam),
                            AdPathParams.Type.TOP_LEVEL_SECTION);

                    // No fetch is needed, so the index fragment is wrapped in an already-completed
                    // future.
                    return Futures.<BarcelonaFragment>immediateFuture(IndexFragment.newInstance(0,
                        new IndexFragment.CategoryIndexSource(categorySlugParam, SearchType.CATEGORY_SLUG, adPathParams),
                            parentNavigationContext));

                case TAG:
                    // Same construction as CATEGORY, but keyed by the tag slug and searched with
                    // TAG_SLUG.
                    AdPathParams tagAdPathParams = new AdPathParams(
                            Optional.<List<String>>absent(), Optional.of(tagSlugParam),
                            AdPathParams.Type.TOP_LEVEL_SECTION);


                    return Futures.<BarcelonaFragment>immediateFuture(IndexFragment.newInstance(0,
                        new IndexFragment.TagIndexSource(tagSlugParam, SearchType.TAG_SLUG, tagAdPathParams),
                            parentNavigationContext));

                case RAW_URL:
                    // Parsing cannot give null here, because getURLType returns RAW_URL only after
                    // a successful parse.
                    HttpUrl httpUrl = HttpUrl.parse(stringUrl);
                    // If a WCM id can be taken from the URL, the story is fetched by id and stored
                    // in "single_stories". Otherwise it is fetched by the full URL and stored in
                    // "deeplink_single_stories".
                    Optional<String> wcmIdOptional = Util.getWCMIdForUrl(httpUrl);
                    if(wcmIdOptional.isPresent()) {
                        String wcmId = wcmIdOptional.get();
                        return getFutureForNativeUrl(APIManager.INSTANCE.fetchStory(wcmId), "single_stories");
                    } else {
                        // Try to get a story through URL
                        return getFutureForNativeUrl(APIManager.INSTANCE.fetchURLStory(httpUrl.toString()),
                                "deeplink_single_stories");
                    }

                case INVALID:
                    // An unparseable or malformed URL still yields a fragment: a web fragment with
                    // no source and no title.
                    return Futures.immediateFuture(NavigableWebFragment.newFragment(
                        Optional.<NavigableWebFragment.NavigableWebSource>absent(),
                        parentNavigationContext,
                        Optional.<String>absent()));

                // The app has no native market screens, so the markets overview and the ETF,
                // stock and mutual fund profiles open as web pages.
                case ETF_PROFILE:
                case STOCK_PROFILE:
                case MUTUAL_FUND_PROFILE:
                case MARKETS_OVERVIEW:
                    return Futures.immediateFuture(getFragmentForExternalUrl());

                default:
                    throw new IllegalArgumentException(String.format("URLFragmentLoader encountered a URLPresentationSource.URLType it didn't expect: %s", getURLType()));
            }
        }


        /**
         * Decides the route and records path values. A null parse gives INVALID, and any host
         * other than the two known ones gives RAW_URL. On a known host, "/markets" and similar
         * paths give a market type, "/category/x" and "/tag/x" store x and give CATEGORY or TAG,
         * and anything else gives RAW_URL.
         */
        private URLType getURLType() {
            HttpUrl httpUrl = HttpUrl.parse(stringUrl);

            if (httpUrl == null) {
                Log.d("URLPresentationSource expects a valid url, unable to parse: %s", stringUrl);
                return URLType.INVALID;
            }

            List<String> pathSegments = httpUrl.pathSegments();

            // The host comparison is exact, so a host that differs from either constant in any way
            // falls through to RAW_URL.
            if (!(httpUrl.host().equals(F2_APP_BASE_URL)) && !(httpUrl.host().equals(QA_F2_APP_BASE_URL))) {
                return URLType.RAW_URL;
            }

            // The path is indexed without checking its length. A path that is too short throws
            // IndexOutOfBoundsException, which the catch below turns into INVALID.
            try {

                if (pathSegments.get(0).equals(MARKET_OVERVIEW_PATH)) {
                    // "/markets" alone, or followed by a segment that is not one of the three
                    // profile paths such as "/markets/bonds", gives the overview.
                    if ((pathSegments.size() == 1) ||
                            (!(pathSegments.get(1).equals(ETF_PROFILE_PATH) ||
                                pathSegments.get(1).equals(STOCK_PROFILE_PATH) ||
                                pathSegments.get(1).equals(MUTUAL_FUND_PATH)))
                            )
                        return URLType.MARKETS_OVERVIEW;
                    else {
                        String profileType = pathSegments.get(1);

                        // Expects "/markets/<profile>/symbol/<sym>/exchange/<exch>". For example,
                        // "/markets/etf-profile/symbol/ABC/exchange/XYZ" stores ABC and XYZ. If
                        // segment 2 is not "symbol", the && stops early and the profile type is
                        // still returned without them. "/markets/etf-profile" alone throws at
                        // get(2) and gives INVALID.
                        if ((pathSegments.get(2).equals(SYMBOL_PARAM)) &&
                                (pathSegments.get(4).equals(EXCHANGE_PARAM))) {

                            symbolParam     = pathSegments.get(3);
                            exchangeParam   = pathSegments.get(5);
                        }

                        switch (profileType) {
                            case ETF_PROFILE_PATH: {
                                return URLType.ETF_PROFILE;
                            }

                            case STOCK_PROFILE_PATH: {
                                return URLType.STOCK_PROFILE;
                            }

                            case MUTUAL_FUND_PATH: {
                                return URLType.MUTUAL_FUND_PROFILE;
                            }

                            default: return URLType.MARKETS_OVERVIEW;
                        }
                    }
                } else if (pathSegments.get(0).equals(CATEGORY_PATH)) {
                    // "/category/news" stores "news"; "/category" with nothing after it throws
                    // here and gives INVALID.
                    categorySlugParam = pathSegments.get(1);
                    return URLType.CATEGORY;
                } else if (pathSegments.get(0).equals(TAG_PATH)) {
                    tagSlugParam = pathSegments.get(1);
                    return URLType.TAG;
                }

                // a financialpost.com link could be to an article, arbitrary non F2App query, etc,
                // so treat it like any other link that wasn't specifically recognized, just try
                // and open it in-app, else go out to the full browser
                Log.d("URLPresentationSource unable to determine a Financial Post host URLType for url: %s, so treating it as a RAW_URL type", httpUrl.toString());
                return URLType.RAW_URL;

            } catch (IndexOutOfBoundsException iooe) {
                // The exception is logged and not rethrown, so loadFragment still builds a web
                // fragment for the URL.
                Log.exception(iooe, "URLPresentationSource failed to process a Market F2App link in an unexpected format");
                return URLType.INVALID;
            }
        }

        public Optional<String> getTitleForURL() {
            HttpUrl httpUrl = HttpUrl.parse(stringUrl);

            if (httpUrl == null) {
                Log.d("URLPresentationSource can't determine a navbar title for url: %s", stringUrl);
                return Optional.absent();
            }


            String host = httpUrl.host();

            if (host.startsWith("www.")) {
                host = host.substring(4);
                return Optional.of(host);
            }

            return Optional.of(httpUrl.host());
        }


        /**
         * Maps a story future to a StoryDetailFragment that reads the story back from the named
         * database collection. Both the mapping and the fallback run on Util.BACKGROUND_EXECUTOR.
         */
        private ListenableFuture<BarcelonaFragment> getFutureForNativeUrl(ListenableFuture<Story> storyFromUrl,
                                                                          final String databaseCollection) {

            // Any failure, in the fetch or while building the fragment, is turned into a web
            // fragment for the same URL instead of an error.
            return Futures.catching(Futures.transform(storyFromUrl, new Function<Story, BarcelonaFragment>() {
                @Override
                public BarcelonaFragment apply(Story story) {

                    // Keys in the deeplink collection get a "deeplink-" prefix, so story key "123"
                    // is stored as "deeplink-123". Other collections use the story key unchanged.
                    String persistenceKey = (databaseCollection.equals("deeplink_single_stories")) ?
                            String.format("%s%s", "deeplink-", story.getKey()) : story.getKey();

                    return StoryDetailFragment.newFragment(new StoryContentSource.DatabaseStoryContentSource(persistenceKey,
                            databaseCollection), 0, parentNavigationContext);
                }
            }, Util.BACKGROUND_EXECUTOR), Throwable.class, new Function<Throwable, BarcelonaFragment>() {
                @Override
                public BarcelonaFragment apply(Throwable t) {
                    // The Throwable.class catch covers failures in the fetch and in the mapping
                    // above.
                    Log.exception(t, "Failed to load %s natively, so treating it as an external url", stringUrl);
                    return getFragmentForExternalUrl();
                }
            }, Util.BACKGROUND_EXECUTOR);
        }


        /**
         * Builds a web fragment for the URL. It prefers the deeplink story URL that Util derives
         * from it and otherwise uses the URL unchanged. The title comes from getTitleForURL.
         */
        private BarcelonaFragment getFragmentForExternalUrl() {

            Optional<String> deeplinkStoryUrl = Util.getDeeplinkStoryUrl(getStringUrl());

            Optional<NavigableWebFragment.NavigableWebSource> webSource;
            if (deeplinkStoryUrl.isPresent()) {
                webSource = Optional.of(new NavigableWebFragment.UrlNavigableWebSource(deeplinkStoryUrl.get()));
            } else {
                webSource = Optional.of(new NavigableWebFragment.UrlNavigableWebSource(getStringUrl()));
            }

            return NavigableWebFragment.newFragment(webSource, getParentNavigationContext(), getTitleForURL());
        }
    }

}
