/*
 * Shows one story as a hybrid page: it loads the story asynchronously, renders a Mustache template
 * into a web view, and overlays native views such as media previews, a byline, ads, video players
 * and related topics. Once a story loads, configureHybridWebView fills nativeViewsOrHtml in
 * header, body and footer order, and buildTemplateMap then reads that list to produce the HTML.
 * Content ads are created once per fragment in cachedAds and reused when the view is rebuilt, and
 * they are reloaded after the fragment resumes from a pause. Lifecycle callbacks log analytics
 * page views and scroll data, and the scroll listener pauses inline JW players that have left the
 * screen.
 */
package com.solvalor.barcelona.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jwplayer.pub.api.JWPlayer;
import com.jwplayer.pub.api.PlayerState;
import com.jwplayer.pub.view.JWPlayerView;
import com.welvotec.library.hybridwebview.HybridWebView;
import com.welvotec.library.hybridwebview.NativeView;
import com.welvotec.library.hybridwebview.NativeViewOrHtml;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.ContentLoadingView;
import com.solvalor.barcelona.HtmlContentWrapper;
import com.solvalor.barcelona.HybridWebViewClient;
import com.solvalor.barcelona.MenuItemClickHandler;
import com.solvalor.barcelona.NativeViewManager;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.StatusView;
import com.solvalor.barcelona.SupportsFullscreenWebChromeClient;
import com.solvalor.barcelona.activities.DynamicPresentationActivity;
import com.solvalor.barcelona.activities.PagingMediaActivity;
import com.solvalor.barcelona.activities.ScrollingMediaActivity;
import com.solvalor.barcelona.activities.StoryContentSource;
import com.solvalor.barcelona.activities.StoryDetailActivity;
import com.solvalor.barcelona.activities.dynamic.URLPresentationSource;
import com.solvalor.barcelona.ads.AdDebugging;
import com.solvalor.barcelona.ads.DFPAd;
import com.solvalor.barcelona.ads.DFPAdGenerator;
import com.solvalor.barcelona.analytics.AbstractNavigationContext;
import com.solvalor.barcelona.analytics.AnalyticsManager;
import com.solvalor.barcelona.analytics.EventContentType;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.analytics.StoryNavigationContext;
import com.solvalor.barcelona.layout.cells.gallery.GalleryPreviewView;
import com.solvalor.barcelona.mediaDetail.ContentMediaSource;
import com.solvalor.barcelona.mediaDetail.InlineGallerySource;
import com.solvalor.barcelona.mediaDetail.InlineImageSource;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.ContentElement;
import com.solvalor.barcelona.persistence.model.FeaturedMedia;
import com.solvalor.barcelona.persistence.model.GalleryContentElement;
import com.solvalor.barcelona.persistence.model.ImageContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentElement;
import com.solvalor.barcelona.persistence.model.VideoContentElement;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.StringRef;
import com.solvalor.barcelona.sharing.MediaSharingManager;
import com.solvalor.barcelona.util.FontSizeChanger;
import com.solvalor.barcelona.util.Util;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

import org.jsoup.Jsoup;

import static com.solvalor.barcelona.HtmlContentWrapper.HtmlContentType.CONTENT;
import static com.solvalor.barcelona.HtmlContentWrapper.HtmlContentType.FOOTER;
import static com.solvalor.barcelona.HtmlContentWrapper.HtmlContentType.HEADER;

/**
 * Acts as the web view client's URL tap listener and as the web view's DOM-loaded listener, so
 * link taps and page completion both come back to this fragment.
 */
public class StoryDetailFragment extends BarcelonaFragment implements HybridWebViewClient.UrlTapListener, HybridWebView.DomDidLoadListener {
    public static final String TAG = "StoryDetailFragment";
    /**
     * Argument key for the serialized StoryContentSource; onActivityCreated reads it back and
     * casts it without a null check, so every instance needs it.
     */
    public static final String STORY_CONTENT_SOURCE = StoryDetailActivity.class.getName() + ".storyContentSource";
    /**
     * Argument key for the category depth, which is passed on to the featured-media gallery
     * preview; onActivityCreated uses 0 when it is absent.
     */
    public static final String CATEGORY_DEPTH_INTENT_KEY = StoryDetailActivity.class.getName() + ".categoryDepth";
    /**
     * Saved-state key for needToReloadAds, so a fragment recreated from saved state still reloads
     * its ads on the next resume.
     */
    private static final String RELOAD_ADS_ARGUMENT_KEY = StoryDetailFragment.class.getName() + ".shouldReloadAds";

    /**
     * The URL we give to the web view to load the HTML content, this is used for any assets
     * referenced through a relative URL.
     */
    private static final String WEBVIEW_BASE_URL = "https://webview-assets.example";

    /**
     * Read from the arguments in onActivityCreated; loadStory calls it again on every reload
     * request from the status view.
     */
    private StoryContentSource storyContentSource;
    /**
     * Stays null until the first successful load; updateView, logging, sharing and every view
     * builder use it to decide whether a story exists.
     */
    private StoryContentSource.LoadedStory loadedStory;

    private HybridWebView hybridWebView;

    private HybridWebViewClient webViewClient;

    private ContentLoadingView hybridWebViewContentLoadingView;

    private StatusView statusView;

    private boolean optionsMenuVisible;

    /**
     * Set while a reload requested from the status view is in progress, so updateView shows
     * LOADING instead of ERROR until the load callback clears it.
     */
    private boolean contentReloading;

    /**
     * One-shot flag: set when a story arrives, then consumed by the next updateView, which shows
     * the loading overlay only once.
     */
    private boolean hybridWebViewContentLoading;

    /**
     * Passed to the featured-media gallery preview when the header is built.
     */
    private int categoryDepth;

    private DFPAd.DFPAdDebugListener dfpAdDebugListener;

    // Whether any ads need to be reloaded (inlines and our SmallAd)
    private boolean needToReloadAds;
    /**
     * Built on the first body configuration and reused afterwards; onDestroy cleans each ad up,
     * and reloadAds refreshes them after a pause.
     */
    private List<DFPAd> cachedAds;

    /**
     * True while an ad slot was reached on an element where ads may not go, so the next allowed
     * element takes the ad; the field outlives one configuration.
     */
    private boolean delayedAdInsertion;

    /**
     * Last value reported by Util.handleStoryScroll from the scroll listener; logPageClose sends
     * it with the scroll analytics.
     */
    private int shownPercentage = 0;
    /**
     * Package-visible and never assigned in this class, so it is sent to the scroll analytics as 0
     * unless code elsewhere sets it.
     */
    long activeTime = 0;
    /**
     * Reset on every resume, so the scroll analytics time counts from the latest resume rather
     * than from creation.
     */
    Date startTimestamp = new Date();

    /**
     * Ordered list of HTML and native pieces for the page, each tagged HEADER, CONTENT or FOOTER;
     * configureHybridWebView clears it before refilling it.
     */
    private List<HtmlContentWrapper> nativeViewsOrHtml = Lists.newArrayList();

    private MenuItemClickHandler menuItemClickHandler = new MenuItemClickHandler();

    private FrameLayout fullscreenVideoView;

    // List to store JWPlayerViews found in NativeViews
    private final List<JWPlayerView> jwPlayerViewList = Lists.newArrayList();

    /**
     * Cleared before opening the share sheet so that leaving for and returning from sharing logs
     * neither a page close nor a new page view; onResume sets it back.
     */
    private boolean shouldLogEvents = true;

    public StoryDetailFragment() {}

    /**
     * Packs the source, the depth and, only when present, the parent navigation context into the
     * arguments; createNavigationContext reads that parent back and treats its absence as
     * Optional.absent.
     */
    public static StoryDetailFragment newFragment(StoryContentSource storyContentSource,
                                                  int categoryDepth,
                                                  Optional<NavigationContext> parent) {
        StoryDetailFragment fragment = new StoryDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(STORY_CONTENT_SOURCE, storyContentSource);
        arguments.putSerializable(CATEGORY_DEPTH_INTENT_KEY, categoryDepth);
        if (parent.isPresent()) {
            arguments.putSerializable(AbstractNavigationContext.INTENT_KEY_PARENT, parent.get());
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Only restores the ad-reload flag; views and the story are set up later, in
     * onActivityCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate start " + getClass().getName());
        // Retrieve any need to reload ads from the saved state
        if (savedInstanceState != null && savedInstanceState.containsKey(RELOAD_ADS_ARGUMENT_KEY)) {
            needToReloadAds = savedInstanceState.getBoolean(RELOAD_ADS_ARGUMENT_KEY);
        }
        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate finish " + getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_story_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        // Needs the arguments from newFragment; without them getArguments returns null and this
        // line throws.
        storyContentSource = (StoryContentSource) arguments.getSerializable(STORY_CONTENT_SOURCE);
        View rootView = getView();
        if (rootView != null) {
            // Util.swapColoursForMode picks between the app background colour and black, the same
            // pairing used for the loading overlay and the web view.
            rootView.setBackgroundColor(Util.swapColoursForMode(ColorRef.APP_BACKGROUND.get(), Color.BLACK));
        }
        if (getArguments().containsKey(CATEGORY_DEPTH_INTENT_KEY)) {
            categoryDepth = getArguments().getInt(CATEGORY_DEPTH_INTENT_KEY);
        } else {
            categoryDepth = 0;
        }
        hybridWebViewContentLoadingView = getView().findViewById(R.id.story_loading_view);
        hybridWebViewContentLoadingView.setBackgroundColor(Util.swapColoursForMode(getResources().getColor(R.color.windowBackground), Color.BLACK));
        statusView = getView().findViewById(R.id.fragment_story_detail_no_content_view);
        // A tap on reload marks the reload before calling loadStory, so the updateView right after
        // shows LOADING rather than ERROR while the fetch runs.
        statusView.setReloadListener(new StatusView.ReloadListener() {
            @Override
            public void requestReload() {
                contentReloading = true;
                loadStory();
                updateView();
            }
        });

        // The web view has to exist before loadStory starts, because the success callback fills it
        // and wires its scroll listener.
        initializeHybridWebView();
        initializeHybridWebViewListeners();
        loadStory();
    }

    //Handle Video Article Pause
    private void handlePlayerPlayback() {
        // Decides for each collected player whether any part is within the screen's vertical
        // bounds, and only ever pauses; players are never started here.
        jwPlayerViewList.forEach(jwPlayerView -> {
            // Get location at index 1 -> y-axis
            int[] location = new int[2];
            jwPlayerView.getLocationOnScreen(location);
            int locationYValue = location[1];
            JWPlayer player = jwPlayerView.getPlayer();

            // Screen Height
            int displayHeight = Util.getDisplaySize().y;
            // If player location is in between screen Height boundaries [0,displayHeight]
            boolean shouldPlay = (locationYValue + jwPlayerView.getHeight() > 0) && (locationYValue < displayHeight);

            // Pause a playing player once it is off screen
            if (!shouldPlay && player.getState() == PlayerState.PLAYING) {
                // Example: with a display height of 2000, a player at y = -300 with height 250 has
                // its bottom at -50, so shouldPlay is false and a playing player is paused.
                player.pause();
            }
        });
    }

    /**
     * The share handler does nothing until a story has loaded, and it returns true in every case
     * so the click counts as handled.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.activity_article_detail_menu, menu);
        Util.tintMenuIcons(menu);

        MenuItem shareItem = menu.findItem(R.id.share_MenuItem);
        shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                // Handle share here
                if (loadedStory == null) {
                    return true;
                }
                final Content content = loadedStory.getStory().getContent();
                Activity activity = getActivity();

                if (content != null && activity != null) {
                    // Suppresses the page-close and page-view logging for the pause and resume
                    // that the share sheet causes.
                    shouldLogEvents = false;
                    MediaSharingManager.getInstance().shareContent(activity, content, "story");
                }
                return true;
            }
        });
    }

    /**
     * Ads are marked for reload on every pause, so onResume refreshes them even when the fragment
     * only went briefly to the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        needToReloadAds = true;
        if (shouldLogEvents) {
            logPageClose();
        }
        // Pauses the web view, then pauses every inline player, regardless of where it sits on
        // screen, only if it is off screen; players that are visible keep playing.
        hybridWebView.onPause();
        handlePlayerPlayback();
    }

    /**
     * Order matters: the view is logged before shouldLogEvents is reset, so a resume that follows
     * sharing skips the log only once.
     */
    @Override
    public void onResume() {
        super.onResume();
        hybridWebView.onResume();
        if (shouldLogEvents) {
            logPageView();
        }
        shouldLogEvents = true;
        // Restarts the timer that logPageClose reports, so each resumed visit is timed separately.
        startTimestamp = new Date();
        handlePlayerPlayback();

        // The flag is set on every pause and never cleared here, so every resume after a pause
        // calls reloadAds, which itself returns early while no ads have been built.
        if (needToReloadAds) {
            reloadAds();
        }
    }

    /**
     * The ad list outlives view rebuilds, so cleanup happens only when the fragment itself is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cachedAds != null && !cachedAds.isEmpty()) {
            for (DFPAd ad : cachedAds) {
                ad.cleanup();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key onCreate reads from the saved state.
        outState.putBoolean(RELOAD_ADS_ARGUMENT_KEY, needToReloadAds);
    }

    // Barcelona Fragment

    @Override
    public Optional<String> getToolbarTitle() {
        return Optional.absent();
    }

    @Override
    public Optional<Typeface> getTypefaceForTitle() {
        return Optional.absent();
    }

    @Override
    public Optional<Float> getFontSizeForTitle() {
        return Optional.absent();
    }


    @Override
    public boolean toolbarTitleAllUppercase() {
        return false;
    }

    @Override
    public boolean shouldShowMasthead() {
        return false;
    }

    /**
     * Needs loadedStory; the origin URL path falls back to an empty string when the content has
     * none, and the parent comes from the arguments when newFragment was given one.
     */
    private NavigationContext createNavigationContext() {
        Optional<NavigationContext> parent = Optional.fromNullable((NavigationContext) getArguments().getSerializable(AbstractNavigationContext.INTENT_KEY_PARENT));
        return new StoryNavigationContext(parent, loadedStory.getStory().getContent().getId(), loadedStory.getStory().getContent().getHeadline(), loadedStory.getStory().getContent().getOriginUrlPath().or(""));
    }

    private void initializeHybridWebViewListeners(){
        // Track scroll position for playback and the shown percentage
        int screenHeight = Util.getDisplaySize().y;
        // The screen height is read once, when the listener is installed; each scroll then checks
        // player visibility and updates shownPercentage for the close analytics.
        hybridWebView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            handlePlayerPlayback();
            shownPercentage = Util.handleStoryScroll(hybridWebView, scrollY, screenHeight);
        });
    }

    /**
     * Logs nothing until a story has loaded; any failure while building or sending the event is
     * recorded to Crashlytics rather than thrown, so a lifecycle callback never crashes on
     * analytics.
     */
    private void logPageView() {
        if (loadedStory != null) {
            try {
                NavigationContext navigationContext = createNavigationContext();
                // Only a remote content source can report that it was opened from a push
                // notification; every other source counts as not from a push.
                boolean isPushNotification = storyContentSource instanceof StoryContentSource.RemoteStoryContentSource && ((StoryContentSource.RemoteStoryContentSource)storyContentSource).isPushNotification();
                HashMap<String, String> contentDataForAnalytics = AnalyticsManager.prepareStoryData(loadedStory, isPushNotification);
                AnalyticsManager.getInstance().logPageView(navigationContext, EventContentType.Story, Optional.of(contentDataForAnalytics));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * When no story is loaded, createNavigationContext throws and the outer catch records the
     * failure, so nothing is logged; failures while preparing or sending the scroll data are
     * caught by the inner block.
     */
    private void logPageClose() {
        try {
            NavigationContext navigationContext = createNavigationContext();
            try {
                // Log the scroll data for the story
                HashMap<String, String> scrollDataForAnalytics = AnalyticsManager.prepareScrollData(loadedStory, startTimestamp, shownPercentage, activeTime);
                AnalyticsManager.getInstance().logPageView(navigationContext, EventContentType.Scroll, Optional.of(scrollDataForAnalytics));
            } catch (Exception e) {
                Log.d("Error logging story scroll for activity: " + e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * The callback runs on the application's main-thread executor, so it can touch views directly;
     * onSuccess leaves loading, view update, web view setup and logging in that order.
     */
    private void loadStory() {
        Futures.addCallback(
                storyContentSource.loadStory(false),
                new FutureCallback<StoryContentSource.LoadedStory>() {
                    @Override
                    public void onSuccess(StoryContentSource.LoadedStory result) {
                        // The load can finish after the fragment was removed; without this check
                        // the view and resource calls below would run against a detached fragment.
                        if (!isAdded()) {
                            return;
                        }

                        loadedStory = result;
                        Log.d("Successfully fetched Story for key: %s", loadedStory.getStoryContentKey());

                        contentReloading = false;
                        // Marks that a story exists so updateView asks the activity to redraw the
                        // options menu with the share item available.
                        optionsMenuVisible = true;
                        // Makes the next updateView show the loading overlay, which stays until
                        // domDidLoadForHybridWebView hides it.
                        hybridWebViewContentLoading = true;

                        // Update the view since a story is loaded
                        updateView();

                        // Initialize the Hybrid web view
                        configureHybridWebView();

                        logPageView();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.d("Fetch failed: %s", Throwables.getStackTraceAsString(t));
                        contentReloading = false;
                        updateView();
                    }
                },
                BarcelonaApplication.getApplication().getMainThreadExecutor()
        );
    }

    /**
     * Picks the status view state from the fields: any loaded story hides it, an active reload
     * shows LOADING, and otherwise ERROR is shown. It also runs again from
     * domDidLoadForHybridWebView.
     */
    private void updateView() {
        StatusView.Status nextStatus;
        if (loadedStory != null) {
            nextStatus = StatusView.Status.HIDDEN;
        } else if (contentReloading) {
            nextStatus = StatusView.Status.LOADING;
        } else {
            nextStatus = StatusView.Status.ERROR;
        }

        statusView.setStatus(nextStatus);

        // Consuming the flag here means that the later call from domDidLoadForHybridWebView does
        // not show the overlay again after it was hidden.
        if (hybridWebViewContentLoading) {
            hybridWebViewContentLoadingView.showLoading(true);
            hybridWebViewContentLoading = false;
        }

        if (optionsMenuVisible) {
            if (getActivity() != null)  {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns early when the fragment has no view, which would leave hybridWebView null for the
     * lifecycle callbacks that use it.
     */
    private void initializeHybridWebView() {
        View view = getView();
        if (view == null) {
            return;
        }

        hybridWebView = view.findViewById(R.id.fragment_story_detail_hybrid_web_view);
        hybridWebView.setDomDidLoadListener(this);

        // Routing URL taps through this fragment lets urlWasTapped choose between SoundCloud,
        // email and in-app navigation.
        webViewClient = new HybridWebViewClient();
        webViewClient.setTapListener(this);
        hybridWebView.setWebViewClient(webViewClient);

        hybridWebView.setBackgroundColor(Util.swapColoursForMode(Color.WHITE, Color.BLACK));

        fullscreenVideoView = view.findViewById(R.id.fragment_story_fullscreen_video_view);
        // Fullscreen video support is set up only when the layout provides a container for it.
        if (fullscreenVideoView != null) {
            hybridWebView.setWebChromeClient(new SupportsFullscreenWebChromeClient(fullscreenVideoView));
        }
    }

    /**
     * Customizes the looks of the Story and then loads it into the Hybrid Web View.
     */
    private void configureHybridWebView() {
        // The callers in this class reach this only after a successful load; the check turns a
        // null story into an immediate exception.
        if (loadedStory == null) {
            Log.d("Received a null story object, unable to initialize the Hybrid Web View");
            throw new RuntimeException();
        }

        // Rebuilt for each configuration and handed to every injected ad in injectAd.
        dfpAdDebugListener = AdDebugging.buildAdDebugListener(getActivity());

        // A view built again configures the story again, so the previous view's entries and
        // players are dropped first.
        nativeViewsOrHtml.clear();
        jwPlayerViewList.clear();

        // All three builders append to nativeViewsOrHtml, and buildTemplateMap reads that list, so
        // they must run first and in this order to keep header, body and footer in sequence.
        configureHeaderContent();
        configureBodyContent();
        configureRelatedTopics();

        // Read the detail view template
        String template;
        // A failed template read logs and returns before anything is loaded, so the web view stays
        // empty and the loading overlay stays up.
        try {
            template = Util.readRawResource(BarcelonaApplication.getApplication().getApplicationContext(), R.raw.article_detail, "UTF-8");
        } catch (Throwable t) {
            Log.exception(t, "Error reading R.raw.article_detail");
            return;
        }

        // Compile the template in to html
        Mustache.Compiler compiler = Mustache.compiler();
        // buildTemplateMap can throw when the CSS cannot be read; nothing here catches that, so it
        // propagates to the load callback.
        Template tpl = compiler.compile(template);
        String html = tpl.execute(buildTemplateMap());

        // Initialize the HybridWebView with our HTML content
        hybridWebView.loadDataWithBaseURL(WEBVIEW_BASE_URL, html, "text/html", "utf-8", null);
        // Native views are registered after the HTML is handed to the web view, taking the same
        // NativeView objects whose HTML went into the template.
        addNativeViewsToHybridWebView();
    }

    /**
     * Header order is featured media, then byline, then the optional font-size control; the first
     * two are skipped when their builders return null.
     */
    private void configureHeaderContent() {
        final NativeView mediaView = getNativeViewForFeaturedMedia();
        if (mediaView != null) {
            nativeViewsOrHtml.add(new HtmlContentWrapper(mediaView, HEADER));
        }

        NativeView nativeView = NativeViewManager.storyDetailBylineNativeView(loadedStory.getStory(), hybridWebView);
        if (nativeView != null) {
            nativeViewsOrHtml.add(new HtmlContentWrapper(nativeView, HEADER));
        }

        // Only add the font view in the story details header if we need to
        if (FontSizeChanger.shouldDisplayInlineFontViewer()) {
            NativeView fontSizeView = NativeViewManager.fontSizeChangeView(hybridWebView, true,
                    ColorRef.CTA_CELL_BACKGROUND.get(), false, false, false);
            FontSizeChanger.processInlineFontViews();
            nativeViewsOrHtml.add(new HtmlContentWrapper(fontSizeView, HEADER));
        }
    }

    /**
     * Walks the body injectables in order, counts paragraph-like elements, and places an ad after
     * an element when shouldInjectAd allows it; it adds nothing when there are no cached ads,
     * since the config check fails first.
     */
    private void configureBodyContent() {
        List<NativeViewOrHtml> injectables = getHybridWebViewInjectables();
        // Lazy load cached ads before injecting them into content
        List<DFPAd> cachedAds = getCachedAds(injectables);
        // adCount is both the number of ads placed and the index of the next cached ad, which
        // injectAd reads directly.
        int adCount = 0;
        int paragraphCount = 0;

        // Loop through the injectables and inject ads if necessary
        for (NativeViewOrHtml contentElement : injectables) {
            // A plain HTML element counts as a paragraph only when it ends with "</p>"; a native
            // view counts when it carries HTML, and a native view without HTML is skipped.
            if (contentElement.getHtmlString() != null) {
                nativeViewsOrHtml.add(new HtmlContentWrapper(contentElement.getHtmlString(), CONTENT));
                // Update the paragraph count
                if (contentElement.getHtmlString().endsWith("</p>")) {
                    paragraphCount++;
                }
            } else if (contentElement.getNativeView() != null && contentElement.getNativeView().getHtml() != null) {
                nativeViewsOrHtml.add(new HtmlContentWrapper(contentElement.getNativeView(), CONTENT));
                paragraphCount++;
            }

            // While a deferred insertion is pending, the counter passed on is 0, which turns off
            // the frequency check in shouldInjectAd until the deferred ad is placed.
            int contentCounter = delayedAdInsertion ? 0 : paragraphCount;
            // Determine whether or not an ad should be injected
            if (AppConfig.readCachedAppConfig() != null && shouldInjectAd(contentCounter, adCount, contentElement)) {
                // Inject ad and update the counter
                injectAd(cachedAds, adCount);
                adCount++;
                // After an ad, counting starts again, so the next ad needs a full frequency run of
                // paragraphs.
                paragraphCount = 0;
            }
        }

        // Fail safe if there were no longer sections on this page and an ad was never inserted.
        // Without a cached app config there are no cached ads to insert.
        if (adCount == 0 && cachedAds != null) {
            injectAd(cachedAds, adCount);
        }
    }

    /**
     * adCount is used directly as an index, so the cached list must hold at least adCount + 1 ads.
     * The debug listener is set again on every injection, and an ad that is neither loading nor
     * loaded is loaded, because the same cached ad objects are reused across configurations.
     */
    private void injectAd(List<DFPAd> cachedAds, int adCount) {
        // Get our cached ad
        DFPAd ad = cachedAds.get(adCount);
        // Set our ad listener (in case it changed), and load the ad (in case it failed to properly load before)
        ad.setDfpAdDebugListener(dfpAdDebugListener);
        // Ads that are already loading or loaded are left as they are, so reusing an ad across
        // rebuilds does not start a second request.
        if (!ad.isLoading() && !ad.isLoaded()) {
            ad.loadAd();
        }
        // Create the ad view and add it to the native views
        NativeView nativeView = NativeViewManager.smallAd(ad);
        nativeViewsOrHtml.add(new HtmlContentWrapper(nativeView, CONTENT));
    }

    /**
     * Returns null without a cached app config; otherwise builds the list once and returns the
     * same list on every later call.
     */
    private List<DFPAd> getCachedAds(List<NativeViewOrHtml> injectables) {
        // Do not cache ads unless there is app config available
        if (AppConfig.readCachedAppConfig() == null) {
            return null;
        }
        // Check for cached ads in a hot cache
        if (cachedAds != null && !cachedAds.isEmpty()) {
            return cachedAds;
        }

        // Ads are created with increasing position indexes and the total count; example: for a
        // count of 5, the first ad gets index 0, the count check adds index 1, adCount becomes 1,
        // and the loop for i = 3, 4, 5 adds indexes 2, 3, 4, giving five ads.
        cachedAds = new ArrayList<>();
        // Compute the max number of content ads that may be added
        int maxNumAdsToInsert = getAdCountForContentElements(injectables);
        DFPAd contentAd = DFPAdGenerator.getContentAd(loadedStory.getStory().getContent(), 0, maxNumAdsToInsert, false);
        cachedAds.add(contentAd);
        // With a count of 0 or 1 the list still holds one ad, so the fallback in
        // configureBodyContent always has an ad at index 0.
        if (maxNumAdsToInsert >= 3) {
            contentAd = DFPAdGenerator.getContentAd(loadedStory.getStory().getContent(), 1, maxNumAdsToInsert, false);
            cachedAds.add(contentAd);
        }
        int adCount = cachedAds.size() - 1;
        for (int i = cachedAds.size() + 1; i <= maxNumAdsToInsert; i++) {
            contentAd = DFPAdGenerator.getContentAd(loadedStory.getStory().getContent(), i - adCount, maxNumAdsToInsert, false);
            cachedAds.add(contentAd);
        }
        return cachedAds;
    }

    /**
     * The maximum per story is checked first; then either a pending deferral or the frequency rule
     * decides. Example: with a frequency of 3, the counter reaching 3 on a paragraph places the ad
     * there, but on a non-paragraph HTML element the ad is deferred instead.
     */
    private boolean shouldInjectAd(final int contentCounter, int adCount, NativeViewOrHtml contentElement) {
        AppConfig appConfig = AppConfig.readCachedAppConfig();
        // Return false if the adCount has already reached it maximum for this read
        if (adCount >= appConfig.getAdConfig().getStoryFrequencyMax()) {
            return false;
        }

        // Retrieve the delay insertion
        if (delayedAdInsertion) {
            // If this is a valid insertion location then insert the ad
            if (!adPlacementIsBetweenParagraphElements(contentElement)) {
                // The deferral ends at the first element that is not non-paragraph HTML, and that
                // element takes the ad.
                delayedAdInsertion = false;
                return true;
                // Do not inject the ad between paragraph elements
            } else {
                return false;
            }
            // If it's not time for a delay insertion then use the content counter
        } else {
            // A counter of 0 is excluded, which matters because a pending deferral passes 0 and
            // because 0 modulo any frequency is 0.
            if (contentCounter > 0 && contentCounter % appConfig.getAdConfig().getStoryFrequency() == 0) {
                // Avoid injecting and set the delay flag if the placement is not valid
                if (adPlacementIsBetweenParagraphElements(contentElement)) {
                    delayedAdInsertion = true;
                    return false;
                    // If this is a valid insertion location then insert the ad
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only for an HTML string that does not end with "</p>"; native views and paragraphs
     * always count as allowed positions.
     */
    private boolean adPlacementIsBetweenParagraphElements(NativeViewOrHtml contentElement) {
        return contentElement.getHtmlString() != null && !contentElement.getHtmlString().endsWith("</p>");
    }

    /**
     * Each ad decides for itself whether it needs reloading; this only forwards the request once
     * ads exist.
     */
    private void reloadAds() {
        // If our cached ads is empty then they havent been generated so don't bother with reloading them
        if (cachedAds == null || cachedAds.isEmpty()) {
            return;
        }
        for (DFPAd ad : cachedAds) {
            ad.reloadIfNecessary();
        }
    }

    /**
     * Add RelatedTopicsView to the nativeViewsOrHtml list.
     */
    private void configureRelatedTopics() {
        // Only add a RelatedTopicsView if we have > 0 related topics
        if (loadedStory.getStory().getContent().getTags().isPresent() && loadedStory.getStory().getContent().getCategories().size() != 0) {
            // Runs only when the content has tags present and at least one category, and then adds
            // the related topics view as the single footer entry.
            NativeView nativeView = NativeViewManager.relatedTopics(loadedStory.getStory(), hybridWebView, createNavigationContext());
            nativeViewsOrHtml.add(new HtmlContentWrapper(nativeView, FOOTER));
        }
    }

    /**
     * Build the map used to render the html.
     */
    private Map<String, String> buildTemplateMap() {
        // Get the CSS content
        String css;
        // A missing stylesheet is fatal: unlike the template read in configureHybridWebView, this
        // failure is rethrown.
        try {
            css = Util.readRawResource(BarcelonaApplication.getApplication().getApplicationContext(), R.raw.story_body, "UTF-8");
        } catch (Throwable t) {
            Log.exception(t, "Error reading R.raw.story_body");
            throw new RuntimeException(t);
        }

        StringBuilder headerBuilder = new StringBuilder();
        StringBuilder contentBuilder = new StringBuilder();
        StringBuilder footerBuilder = new StringBuilder();

        // Each piece keeps its place within its section, so the order of the list inside header,
        // content and footer carries into the page.
        for(HtmlContentWrapper html : nativeViewsOrHtml) {
            switch (html.getContentType()) {
                case HEADER:
                    headerBuilder.append(html.getHtml());
                    break;
                case CONTENT:
                    contentBuilder.append(html.getHtml());
                    break;
                case FOOTER:
                    footerBuilder.append(html.getHtml());
                    break;
            }
        }

        // The content string is parsed by Jsoup and serialized again, which normalizes the joined
        // fragments before they go into the template; header and footer are used as joined.
        String header = headerBuilder.toString();
        // Jsoup content parse operations in order to parse multi line text elements
        String content = Jsoup.parse(contentBuilder.toString()).body().html();
        String footer = footerBuilder.toString();

        // Build the map
        String paperType = StringRef.PAPER_TYPE.get();
        String propertyShortName = StringRef.PROPERTY_SHORT_NAME.get();

        Map<String, String> map = new HashMap<>();
        map.put("paperType", paperType);
        map.put("propertyShortName", propertyShortName);
        map.put("css", css);
        map.put("header", header);
        map.put("content", content);
        map.put("footer", footer);
        map.put("deviceClass", "phone");
        // Empty when no font size has been stored, otherwise the stored size's CSS class.
        map.put("textFontSize", FontSizeChanger.isFontSizeStored() ? FontSizeChanger.getStoredFontSize().get().getCssClass() : "");
        return map;
    }

    /**
     * Return a native view for the featured media for this Story.
     */
    private NativeView getNativeViewForFeaturedMedia() {
        // Builds the gallery preview for the story's featured media and subscribes a click handler
        // that opens the full media viewer over all of the story's media.
        NativeView nativeView;

        NativeViewManager.GalleryPreviewNativeViewWithMediaClickDispatcher nativeViewWithDispatcher = NativeViewManager.cellGalleryPreviewNativeView(loadedStory.getStory(), categoryDepth, hybridWebView);
        nativeView = nativeViewWithDispatcher.nativeView;

        // The anonymous listener uses @Subscribe, so the dispatcher delivers
        // MediaContentElementClickedEvent objects to it by event type.
        nativeViewWithDispatcher.mediaClickDispatcher.setMediaClickListener(new Object() {
            @Subscribe
            public void mediaClicked(GalleryPreviewView.MediaContentElementClickedEvent event) {
                MediaContentElement mediaContentElement = event.getMediaContentElement();
                ContentMediaSource mediaSource = new ContentMediaSource(
                        loadedStory.getStoryContentKey(),
                        loadedStory.getDatabaseCollection()
                );
                // The position is looked up in all of the content's media; -1 means the clicked
                // element is not in that list, which is logged and opens the viewer without a
                // start index.
                int mediaIndex = loadedStory.getStory().getContent().getAllMedia().indexOf(mediaContentElement);
                FirebaseCrashlytics.getInstance().log("Crashlytics.log media click index " + mediaIndex);
                Activity activity = StoryDetailFragment.this.getActivity();

                if (activity != null) {
                    Intent intent;
                    if (mediaIndex == -1) {
                        Log.e("Received a click event for missing MediaContentElement %s in Content %s", mediaContentElement, loadedStory.getStory());
                        intent = ScrollingMediaActivity.createIntent(
                                activity,
                                mediaSource,
                                Optional.of(createNavigationContext())
                        );
                    } else {
                        intent = ScrollingMediaActivity.createIntent(
                                activity,
                                mediaSource,
                                mediaIndex,
                                Optional.of(createNavigationContext())
                        );
                    }
                    startActivity(intent);
                }
            }
        });
        return nativeView;
    }

    /**
     * contentPosition is the element's index among the content elements and identifies which
     * inline gallery the viewer should show.
     */
    private NativeViewOrHtml getNativeViewForGalleryContentElement(
            final GalleryContentElement galleryContentElement,
            final int contentPosition) {
        NativeViewManager.GalleryPreviewNativeViewWithMediaClickDispatcher nativeViewWithDispatcher = NativeViewManager.mediaContentListProviderNativeView(
                galleryContentElement,
                hybridWebView,
                loadedStory.getStory()
        );

        nativeViewWithDispatcher.mediaClickDispatcher.setMediaClickListener(new Object() {
            @Subscribe
            public void mediaClicked(GalleryPreviewView.MediaContentElementClickedEvent event) {
                MediaContentElement mediaContentElement = event.getMediaContentElement();
                InlineGallerySource mediaSource = new InlineGallerySource(
                        loadedStory.getStoryContentKey(),
                        loadedStory.getDatabaseCollection(),
                        contentPosition
                );
                // The index is taken within this gallery only, not across the whole story.
                int mediaIndex = galleryContentElement.getAllMedia().indexOf(mediaContentElement);
                FirebaseCrashlytics.getInstance().log("Crashlytics.log media click index " + mediaIndex);
                Activity activity = StoryDetailFragment.this.getActivity();

                if (activity != null) {
                    Intent intent;
                    if (mediaIndex == -1) {
                        Log.e("Received a click event for missing MediaContentElement %s in Content %s", mediaContentElement, loadedStory.getStory());
                        intent = ScrollingMediaActivity.createIntent(
                                activity,
                                mediaSource,
                                Optional.of(createNavigationContext())
                        );
                    } else {
                        intent = ScrollingMediaActivity.createIntent(
                                activity,
                                mediaSource,
                                mediaIndex,
                                Optional.of(createNavigationContext())
                        );
                    }
                    startActivity(intent);
                }
            }
        });
        return new NativeViewOrHtml(nativeViewWithDispatcher.nativeView);
    }

    /**
     * Unlike the gallery handlers, a tap always opens the paging viewer at position 0 and passes
     * no navigation context.
     */
    private NativeViewOrHtml getNativeViewForImageContentElement(
            final ImageContentElement imageContentElement,
            final int contentPosition) {
        NativeViewManager.GalleryPreviewNativeViewWithMediaClickDispatcher nativeViewWithDispatcher = NativeViewManager.mediaContentListProviderNativeView(
                imageContentElement,
                hybridWebView,
                loadedStory.getStory()
        );

        nativeViewWithDispatcher.mediaClickDispatcher.setMediaClickListener(new Object() {
            @Subscribe
            public void mediaClicked(GalleryPreviewView.MediaContentElementClickedEvent event) {
                InlineImageSource mediaSource = new InlineImageSource(
                        loadedStory.getStoryContentKey(),
                        loadedStory.getDatabaseCollection(),
                        contentPosition
                );
                FirebaseCrashlytics.getInstance().log("Crashlytics.log media click mediaCollectionSource " + mediaSource.toString());
                Activity activity = StoryDetailFragment.this.getActivity();

                if (activity != null) {
                    startActivity(PagingMediaActivity.Companion.createIntent(
                            activity,
                            0,
                            mediaSource,
                            Optional.<NavigationContext>absent()
                    ));
                }
            }
        });
        return new NativeViewOrHtml(nativeViewWithDispatcher.nativeView);
    }



    /**
     * Iterator over each ContentElement in the story.
     *
     * @return a list of NativeViewOrHtml containing the content in the corresponding ContentElement
     */
    private List<NativeViewOrHtml> getHybridWebViewInjectables() {
        // The excerpt comes first, then one injectable for each content element, with the featured
        // video placed right after the first element.
        List<NativeViewOrHtml> outViews = new ArrayList<>();
        // The first injectable comes from Content.makeExcerptHybridWebViewInjectable, ahead of the
        // content elements.
        outViews.add(Content.makeExcerptHybridWebViewInjectable(loadedStory.getStory().getContent()));

        // Counts content elements seen, not injectables, so the index given to the gallery and
        // image sources matches the element's place in the content list.
        int contentPosition = 0;

        for (ContentElement contentElement : loadedStory.getStory().getContent().getContentElements()) {
            try {
                if (contentElement instanceof GalleryContentElement) {
                    outViews.add(getNativeViewForGalleryContentElement((GalleryContentElement) contentElement, contentPosition));
                } else if (contentElement instanceof ImageContentElement) {
                    outViews.add(getNativeViewForImageContentElement((ImageContentElement) contentElement, contentPosition));
                } else if (contentElement instanceof VideoContentElement) {
                    NativeViewOrHtml videoViewOrHtml = NativeViewManager.videoElementNativeViewOrHtml((VideoContentElement) contentElement, hybridWebView);
                    // Player views found inside video native views are collected so that scrolling
                    // and pausing can stop them when they are off screen.
                    if (videoViewOrHtml.getNativeView() != null && videoViewOrHtml.getNativeView().getView() != null) {
                        // Find and add JWPlayerView inside NativeView
                        JWPlayerView jwPlayerView = videoViewOrHtml.getNativeView().getView().findViewById(R.id.jw_player);
                        if (jwPlayerView != null) {
                            jwPlayerViewList.add(jwPlayerView);
                        }
                    }
                    outViews.add(videoViewOrHtml);
                } else {
                    outViews.add(contentElement.makeInjectable(hybridWebView));
                }
            } finally {
                // Incrementing in finally keeps positions counted even if a builder throws, though
                // the exception still ends the loop.
                contentPosition++;
            }

            // True only right after the first element, so the featured video is added once; a
            // story with no content elements never gets it.
            if (contentPosition == 1) {
                // Insert the featured video after the first content element
                Optional<FeaturedMedia> featuredMedia = loadedStory.getStory().getContent().getFeaturedMedia();
                if (featuredMedia.isPresent() && featuredMedia.get().getVideo().isPresent()) {
                    NativeViewOrHtml videoViewOrHtml = NativeViewManager.videoElementNativeViewOrHtml(featuredMedia.get().getVideo().get(), hybridWebView);
                    if (videoViewOrHtml.getNativeView() != null && videoViewOrHtml.getNativeView().getView() != null) {
                        // Find and add JWPlayerView inside NativeView
                        JWPlayerView jwPlayerView = videoViewOrHtml.getNativeView().getView().findViewById(R.id.jw_player);
                        if (jwPlayerView != null) {
                            jwPlayerViewList.add(jwPlayerView);
                        }
                    }
                    outViews.add(videoViewOrHtml);
                }
            }

        }
        return outViews;
    }

    /**
     * Collects only the wrappers that hold a native view with a real view and hands them to the
     * web view in list order.
     */
    private void addNativeViewsToHybridWebView() {
        List<NativeView> nativeViewList = Lists.newArrayList();
        for (HtmlContentWrapper wrapper : nativeViewsOrHtml) {
            // A video whose player could not be made holds only its placeholder, with no view.
            if (wrapper.getNativeView() != null && wrapper.getNativeView().getView() != null) {
                nativeViewList.add(wrapper.getNativeView());
            }
        }

        hybridWebView.addNativeViews(nativeViewList);
    }

    /**
     * Runs when the web view reports the page DOM loaded; the overlay is hidden 250 ms later, on
     * the looper of the thread that calls this.
     */
    @Override
    public void domDidLoadForHybridWebView(HybridWebView hybridWebView) {
        // Delay hiding the loading view before revealing the fully populated web view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hybridWebViewContentLoadingView.showLoadingAnimated(false);
            }
        }, 250);
        // Refreshes the status view and options menu now that the page has rendered; the loading
        // flag is already consumed, so the overlay is not shown again.
        updateView();
    }

    /**
     * Menu clicks routed here from outside are handed to the shared click handler.
     */
    public void menuItemClicked(MenuItem item) {
        menuItemClickHandler.menuItemClicked(item);
    }

    /**
     * Order of checks: intent URLs mentioning SoundCloud, then mailto links, then anything OkHttp
     * can parse as an http or https URL, which opens in a dynamic presentation screen.
     */
    @Override
    public void urlWasTapped(String urlString) {
        Uri uri = Uri.parse(urlString);
        if (uri != null) {
            FirebaseCrashlytics.getInstance().log("Crashlytics.log media click urlWasTapped " + urlString);
            //Check if this is a soundCloud link
            if(uri.toString().startsWith("intent") && uri.toString().toLowerCase().contains("soundcloud")) {
                launchSoundcloud(uri);
            }

            //Check if this is an email link
            else if(uri.toString().startsWith("mailto")) {
                launchEmail(uri);
            }

            //This is a regular in-app url tap, resolve in dynamic-view-manager
            else {
                // HttpUrl.parse returns null for schemes other than http and https, so other links
                // fall through to the logged error.
                HttpUrl httpUrl = HttpUrl.parse(urlString);
                if (httpUrl != null) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        URLPresentationSource urlPresentationSource = new URLPresentationSource(httpUrl.toString(), Optional.<NavigationContext>of(createNavigationContext()));
                        activity.startActivity(DynamicPresentationActivity.newIntent(activity, urlPresentationSource));
                    }
                } else {
                    // Needs a loaded story for the id in the log message.
                    Log.exception(new IllegalArgumentException(), "Unable to parse url %s within story id: %s", urlString, loadedStory.getStory().getContent().getId());
                }
            }
        }
    }

    private void launchSoundcloud(Uri uri) {
        try {
            // If either marker is missing, indexOf gives -1 and substring throws; that, or no app
            // handling the intent, lands in the catch and shows a toast.
            String substring = uri.toString().substring(uri.toString().indexOf("tracks:"));
            String soundCloudTrackId = substring.substring(substring.indexOf(":") + 1, substring.indexOf("#"));
            Intent soundCloudIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("soundcloud://sounds:%s", soundCloudTrackId)));
            startActivity(soundCloudIntent);
        } catch(Exception e){
            Log.e("Couldn't launch package");
            Activity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, "App may not be installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Takes everything after the first colon as the recipient and offers a text send chooser with
     * an empty title.
     */
    private void launchEmail(Uri uri) {
        String mailTo = uri.toString();
        String email = mailTo.substring(mailTo.indexOf(":") + 1);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        startActivity(Intent.createChooser(emailIntent, ""));
    }

    /**
     * Returns the fixed tag used to identify this fragment type.
     */
    @Override
    public String getBarcelonaFragmentTag() {
        return TAG;
    }

    /**
     * Estimates how many content ads fit by counting paragraph-like elements the same way
     * configureBodyContent does; the running count is never reset, so the result is the number of
     * multiples of the frequency. Example: frequency 3 and 7 counted elements give 2.
     */
    public int getAdCountForContentElements(List<NativeViewOrHtml> htmlList) {
        int numElements = 0;
        int numberInsertedSinceLastAd = 0;
        // Within this class it is called only from getCachedAds, after the cached app config was
        // checked; a frequency of 0 would make the modulo below throw.
        int insertionRate = AppConfig.readCachedAppConfig().getAdConfig().getStoryFrequency();
        for (NativeViewOrHtml nativeViewOrHtml : htmlList) {
            if (nativeViewOrHtml.getHtmlString() != null && nativeViewOrHtml.getHtmlString().endsWith("</p>")) {
                // Update number of contents since last ad
                numberInsertedSinceLastAd += 1;
                // Evaluate if enough content has been passed to allow for content ad
                if (numberInsertedSinceLastAd % insertionRate == 0) {
                    numElements += 1;
                }
            } else if (nativeViewOrHtml.getNativeView() != null && nativeViewOrHtml.getNativeView().getHtml() != null) {
                // Update number of contents since last ad
                numberInsertedSinceLastAd += 1;
                // Evaluate if enough content has been passed to allow for content ad
                if (numberInsertedSinceLastAd % insertionRate == 0) {
                    numElements += 1;
                }
            }
        }
        return numElements;
    }
}
