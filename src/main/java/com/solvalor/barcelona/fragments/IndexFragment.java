/*
 * Shows a scrolling two-column grid of stories for one IndexSource (a list id, the main section, a
 * tag or a category), with DFP ads mixed into the feed by a transformer. onCreate reads the
 * arguments, onActivityCreated wires the status view and pull-to-refresh, and
 * configureRecyclerView builds the adapter for the source and starts the first reload. From then
 * on the adapter's reload and load-more callbacks drive the spinner, the status view, further
 * load-more requests and ad preloading. The list position goes into a ListSaveInstance on pause
 * and save and is restored on resume, and visible ads are refreshed on each resume after a pause.
 * A page view is logged on resume and a scroll-depth event on pause, both gated by the static
 * shouldLogEvents flag.
 */
package com.solvalor.barcelona.fragments;

import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dgreenhalgh.android.simpleitemdecoration.grid.GridDividerItemDecoration;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvotec.library.feeds.Feed;
import com.welvotec.library.feeds.RecyclerViewFeedAdapter;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.StatusView;
import com.solvalor.barcelona.activities.ScrollingMediaActivity;
import com.solvalor.barcelona.activities.StoryContentSource;
import com.solvalor.barcelona.activities.StoryDetailActivity;
import com.solvalor.barcelona.ads.AdDebugging;
import com.solvalor.barcelona.ads.AdPathParams;
import com.solvalor.barcelona.ads.DFPAd;
import com.solvalor.barcelona.ads.DFPOnChildAttachStateChangeListener;
import com.solvalor.barcelona.analytics.AnalyticsManager;
import com.solvalor.barcelona.analytics.EventContentType;
import com.solvalor.barcelona.analytics.IndexNavigationContext;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.feed.FeedWithAdapter;
import com.solvalor.barcelona.feed.IndexFeed;
import com.solvalor.barcelona.feed.ListFeed;
import com.solvalor.barcelona.feed.MainSectionFeed;
import com.solvalor.barcelona.feed.SearchFeed;
import com.solvalor.barcelona.feed.SearchType;
import com.solvalor.barcelona.feed.adapters.LoadMoreFeedTransformer;
import com.solvalor.barcelona.feed.transformers.DFPAdFeedTransformer;
import com.solvalor.barcelona.feed.transformers.DFPAdTransformerConfig;
import com.solvalor.barcelona.layout.cells.ItemViewType;
import com.solvalor.barcelona.layout.cells.story.StoryCell;
import com.solvalor.barcelona.layout.cells.story.WrappedContent;
import com.solvalor.barcelona.mediaDetail.ContentMediaSource;
import com.solvalor.barcelona.persistence.DatabaseListFetchResult;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.StoryDetailContent;
import com.solvalor.barcelona.persistence.model.AdConfig;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.Gallery;
import com.solvalor.barcelona.persistence.model.Section;
import com.solvalor.barcelona.propertyManager.BoolRef;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.propertyManager.PropertyManager;
import com.solvalor.barcelona.propertyManager.StringRef;
import com.solvalor.barcelona.util.Util;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the adapter's change listener, so the RecyclerViewFeedAdapterChangeListener
 * callbacks below receive every reload and load-more event of the current feed.
 */
public class IndexFragment extends BarcelonaFragment implements RecyclerViewFeedAdapter.RecyclerViewFeedAdapterChangeListener<Object> {
    public static final String TAG = "NewsFeedFragment";

    /**
     * The keys are prefixed with the class name so they cannot clash with other keys in the same
     * Bundle; RELOAD_ADS_ARGUMENT_KEY is written and read only in the saved-state Bundle, not in
     * the arguments.
     */
    private static final String CATEGORY_DEPTH_ARGUMENT_KEY = IndexFragment.class.getName() + ".categoryDepth";
    private static final String INDEX_SOURCE_ARGUMENT_KEY = IndexFragment.class.getName() + ".indexSource";
    private static final String RELOAD_ADS_ARGUMENT_KEY = IndexFragment.class.getName() + ".shouldReloadAds";

    // Indicates whether we should log the page view event. disableEvents() turns this off
    // until the next onResume, as a static way of temporarily disabling page views.
    private static boolean shouldLogEvents = true;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerViewFeedAdapter<Object> feedAdapter;
    private IndexFeed feed;
    private DFPAdFeedTransformer dfpAdFeedTransformer;
    private Feed<Object> transformedFeed;
    private DFPAd.DFPAdDebugListener dfpAdDebugListener;
    /**
     * Set only by the swipe-to-refresh listener and cleared by both reload callbacks, so it is
     * true only while a pull-to-refresh is pending.
     */
    private boolean reloadWasUserInitiated;
    private StatusView statusView;

    private ListSaveInstance listSaveInstance;

    /**
     * Holds the largest value Util.handleSectionScroll has returned so far; onScrolled only ever
     * raises it, and logSectionClose reports it.
     */
    private int shownPercentage=0;
    /**
     * Passed to AnalyticsManager.prepareSectionScrollData and set back to 0 after a scroll event
     * is logged successfully.
     */
    long activeTime=0; // Time the fragment was in active state
    /**
     * Restarted in onResume, so the scroll event sent on pause measures from the most recent
     * resume.
     */
    Date startTimestamp = new Date(); // Timestamp from when the fragment was opened last


    /**
     * How many parent category fragments were in the fragment stack before this one.
     */
    private int categoryDepth;
    private IndexSource indexSource;
    /**
     * Item count of transformedFeed after the last reload or load-more, so that the next load-more
     * preloads ads only from about where the appended items begin.
     */
    private int startIndexForNewContentInFeed;
    /**
     * Set on every pause and carried through the saved-state Bundle, so the first resume after a
     * pause refreshes the ads on screen.
     */
    private boolean needToReloadAds;
    private GridLayoutManager gridLayoutManager;

    /**
     * The grid has two spans per row. On tabloid papers a STORY_CELL_SMALL item takes one span and
     * every other item takes two; for example small, small, large gives one row holding both small
     * cells and a second row with the large cell. Other papers always return 2, so each row holds
     * a single item. The lookup reads feedAdapter only at layout time, after configureRecyclerView
     * has set it.
     */
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup;
    {
        if (Util.paperIsTabloid()) {
            spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int displayType = feedAdapter.getItemViewType(position);
                    if (displayType == ItemViewType.STORY_CELL_SMALL.ordinal()) {
                        return 1;
                    } else {
                        return 2;
                    }

                }
            };
        } else {
            spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 2;
                }
            };
        }
    }

    public IndexFragment() {
        // Required empty public constructor
    }

    /**
     * Stores everything in the arguments Bundle so the fragment can be rebuilt with the same
     * values; the navigation parent is stored only when present, and createNavigationContext reads
     * a missing entry as absent.
     */
    public static IndexFragment newInstance(int categoryDepth,
                                            IndexSource indexSource,
                                            Optional<NavigationContext> navigationParent) {
        IndexFragment fragment = new IndexFragment();
        Bundle args = new Bundle();
        args.putInt(CATEGORY_DEPTH_ARGUMENT_KEY, categoryDepth);
        args.putSerializable(INDEX_SOURCE_ARGUMENT_KEY, indexSource);
        if (navigationParent.isPresent()) {
            args.putSerializable(NavigationContext.INTENT_KEY_PARENT, navigationParent.get());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Optional<String> getToolbarTitle() {
        // The title comes from the source type; a MainSectionIndexSource matches none of the
        // checks and returns absent, which makes shouldShowMasthead true. The earlier branches
        // return, so the trailing else only covers that case.
        if (indexSource instanceof ListIdIndexSource) {
            return Optional.of(((ListIdIndexSource) indexSource).getSectionTitle());
        }
        if (indexSource instanceof TagIndexSource) {
            return Optional.of(((TagIndexSource) indexSource).getTag());
        }
        if (indexSource instanceof CategoryIndexSource) {
            return Optional.of(((CategoryIndexSource) indexSource).getCategory());
        }
        else {
            return Optional.absent();
        }

    }

    @Override
    public boolean shouldShowMasthead() {
        return !getToolbarTitle().isPresent();
    }

    @Override
    public boolean toolbarTitleAllUppercase() {
        return BoolRef.INDEX_NAVBAR_TITLE_ALL_UPPERCASE.get();
    }

    @Override
    public Optional<Typeface> getTypefaceForTitle () {
        // Each title style is read from its property reference on every call.
        return Optional.of(FontRef.SECTION_NAVBAR_TITLE.get());

    }

    @Override
    public Optional<Float> getFontSizeForTitle() {
        return Optional.of(FontSizeRef.SECTION_NAVBAR_TITLE.get());
    }

    @Override
    public String getBarcelonaFragmentTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_news_feed, container, false);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate start " + this.getClass().getName());
        Bundle args = getArguments();
        // args is set only by newInstance, so a fragment created any other way has no arguments to
        // read here.
        categoryDepth = args.getInt(CATEGORY_DEPTH_ARGUMENT_KEY);
        indexSource = (IndexSource) args.getSerializable(INDEX_SOURCE_ARGUMENT_KEY);
        // Only the main section's index, which the news tab builds anew on each visit, shares the
        // saved list position. Any other index keeps its own, so one section never takes another's.
        listSaveInstance = indexSource instanceof MainSectionIndexSource ? ListSaveInstance.getInstance() : new ListSaveInstance();

        String reloadAdsKey = IndexFragment.RELOAD_ADS_ARGUMENT_KEY;

        // The key is absent unless the fragment is restored from a saved state, so needToReloadAds
        // stays false until the first pause.
        if (savedInstanceState != null && savedInstanceState.containsKey(reloadAdsKey)) {
            needToReloadAds = savedInstanceState.getBoolean(reloadAdsKey);
        }
        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate finish " + this.getClass().getName());
        // The section title is added to the crash log so crash reports show which index was open.
        if(getToolbarTitle().isPresent())
            FirebaseCrashlytics.getInstance().log("Crashlytics.log title :  " + getToolbarTitle().get());
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimestamp = new Date();
        if (shouldLogEvents) {
            logPageView();
        }
        // Because the flag is reset only here, a disableEvents call also skips the section-close
        // event of any onPause before this resume, and then exactly one page view, after which
        // logging resumes.
        shouldLogEvents = true;

        if (needToReloadAds) {
            // Only ads that are on screen are refreshed, and only once a pause has happened since
            // creation or restore.
            reloadVisibleAds();
        }

        // The list position comes from listSaveInstance, not from this fragment's own Bundle.
        // gridLayoutManager must already exist, which means onActivityCreated ran with a
        // non-null recyclerView.
        if(listSaveInstance.getListState() !=null) {
            gridLayoutManager.onRestoreInstanceState(listSaveInstance.getListState());
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (shouldLogEvents) {
            logSectionClose();
        }
        needToReloadAds = true;

        // Saved on every pause so that a later main-section fragment, which shares the same
        // ListSaveInstance, can restore the scroll position in onResume.
        listSaveInstance.setListState(gridLayoutManager.onSaveInstanceState());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dfpAdDebugListener = AdDebugging.buildAdDebugListener(getActivity());
        // Starts invisible; updateView later gives it LOADING, ERROR or HIDDEN. Its reload button
        // restarts the feed and calls updateView at once so an empty list shows the loading state.
        statusView = getView().findViewById(R.id.fragment_news_feed_no_content_view);
        statusView.setVisibility(View.INVISIBLE);
        statusView.setReloadListener(new StatusView.ReloadListener() {
            @Override
            public void requestReload() {
                FirebaseCrashlytics.getInstance().log("Crashlytics.log setReloadListener " + getClass().getName());
                if (feedAdapter != null) {
                    feedAdapter.reloadFeed();
                    updateView();
                }
            }
        });

        getView().setBackgroundColor(ColorRef.APP_BACKGROUND.get());
        recyclerView = getView().findViewById(R.id.storyListView);
        swipeRefreshLayout = getView().findViewById(R.id.news_feed_swipe_refresh_layout);
        // The refresh spinner uses the PRIMARY colour from the property manager.
        swipeRefreshLayout.setColorSchemeColors(PropertyManager.sharedInstance().lookUpKey(ColorRef.PRIMARY));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FirebaseCrashlytics.getInstance().log("Crashlytics.log setOnRefreshListener " + getClass().getName());
                if (feedAdapter != null) {
                    // Marks this reload as requested by the user, so feedAdapterDidFailReload
                    // shows a toast if it fails.
                    reloadWasUserInitiated = true;
                    feedAdapter.reloadFeed();
                }
            }
        });

        // Must run after recyclerView is looked up, since it returns early when that field is
        // null.
        configureRecyclerView();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (swipeRefreshLayout != null) {
            // Detaches the list from the refresh layout when the view goes away.
            swipeRefreshLayout.removeAllViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The transformer and adapter are released here, and this fragment is removed as listener
        // before cleanUp so no later callback reaches it.
        if (dfpAdFeedTransformer != null) {
            dfpAdFeedTransformer.cleanUp();
        }
        if (feedAdapter != null) {
            feedAdapter.removeChangeListener(this);
            feedAdapter.cleanUp();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate reads RELOAD_ADS_ARGUMENT_KEY back from the saved state.
        outState.putBoolean(RELOAD_ADS_ARGUMENT_KEY, needToReloadAds);
        listSaveInstance.setListState(gridLayoutManager.onSaveInstanceState());
    }

    /**
     * Sends a Scroll event with the start timestamp, the largest shown percentage and activeTime.
     * It runs only once the view exists; a failure to build the navigation context or to log is
     * recorded in Crashlytics and never rethrown, and activeTime is reset only when logging
     * succeeds.
     */
    private void logSectionClose() {
        if (recyclerView != null) {
            NavigationContext navigationContext;
            try {
                navigationContext = createNavigationContext();
            }
            catch(Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                return;
            }
            try {
                HashMap<String,String> scrollDataMap = AnalyticsManager.prepareSectionScrollData(startTimestamp, this.shownPercentage, activeTime);
                AnalyticsManager.getInstance().logPageView(navigationContext, EventContentType.Scroll, Optional.of(scrollDataMap));
                activeTime=0;
            } catch (Exception ex) {
                Log.d("Error logging story scroll for activity: " + ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * With no content the status is LOADING while a reload runs and ERROR otherwise; any content
     * at all hides it. For example, an empty feed after a failed reload shows ERROR with its
     * reload button. feed must already be set by configureRecyclerView.
     */
    private void updateView() {
        StatusView.Status status =
                (feed.getContent().isEmpty())
                ? (feed.isReloading() ? StatusView.Status.LOADING : StatusView.Status.ERROR)
                : StatusView.Status.HIDDEN;
        statusView.setStatus(status);
    }

    /**
     * Picks the row separator for the paper type; an unrecognised type falls back to the
     * broadsheet separator and logs the configured type as a warning.
     */
    private Drawable loadRowDividerDrawable() {
        int id;
        if (Util.paperIsPost()) {
            id = R.drawable.index_separator_post;
        } else if (Util.paperIsTabloid()) {
            id = R.drawable.index_separator_tabloid;
        } else if (Util.paperIsBroadsheet()) {
            id = R.drawable.index_separator_broadsheet;
        } else {

            id = R.drawable.index_separator_broadsheet;
            Log.w("Unrecognized paper type %s", StringRef.PAPER_TYPE.get());
        }
        return getResources().getDrawable(id);
    }

    private Drawable loadColumnDividerDrawable() {
        // The same column separator is used for every paper type.
        return getResources().getDrawable(R.drawable.index_separator_tabloid_columns);
    }

    private void configureRecyclerView() {
        if (recyclerView == null) {
            return;
        }

        final int NUMBER_OF_COLUMNS = 2;
        // Two columns, matching the largest span size the lookup returns.
        gridLayoutManager = new GridLayoutManager(recyclerView.getContext(), NUMBER_OF_COLUMNS);
        gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
        recyclerView.setLayoutManager(gridLayoutManager);
        // includeOutsideBorder true draws the dividers around the outer edge of the grid as well
        // as between items.
        recyclerView.addItemDecoration(new GridDividerItemDecoration(
                loadColumnDividerDrawable(), loadRowDividerDrawable(), /*includeOutsideBorder:*/ true
        ));

        // Updates the largest shown percentage on every scroll, up or down, but checks for
        // load-more only while scrolling down (dy > 0).
        class MyOnScrollListener extends RecyclerView.OnScrollListener{

            int totalScroll = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The parameter shadows the field, so IndexFragment.this is used to reach the
                // fragment's own list, the only one this listener is added to.
                super.onScrolled(IndexFragment.this.recyclerView, dx, dy);

                Point deviceDimension = Util.getDisplaySize();
                int deviceHeight = deviceDimension.y;
                // The offset is read from the list each time rather than summed from dy, so it is
                // always the absolute distance from the top.
                totalScroll = IndexFragment.this.recyclerView.computeVerticalScrollOffset();
                int shownPer = Util.handleSectionScroll(IndexFragment.this.recyclerView, totalScroll, deviceHeight);
                if (shownPer > shownPercentage)
                    shownPercentage = shownPer;

                if (dy <= 0) {
                    return;
                }

                loadMoreIfLoadMoreVisible();

            }


        }

        recyclerView.addOnScrollListener(new MyOnScrollListener());

        FeedWithAdapter newAdapter;
        // The feed is chosen by source type. List, tag and category feeds get categoryDepth + 1
        // while the main section gets categoryDepth unchanged, and any other source type throws.
        if (indexSource instanceof ListIdIndexSource) {
            ListIdIndexSource source = (ListIdIndexSource) indexSource;

            newAdapter = ListFeed.newListFeedAdapter(source.getListId(), categoryDepth + 1, source.getAdPathParams(), dfpAdDebugListener, getDFPAdTransformerConfig());
        } else if (indexSource instanceof MainSectionIndexSource) {
            newAdapter = MainSectionFeed.newFeedAdapter(categoryDepth, dfpAdDebugListener, getDFPAdTransformerConfig());
        } else if (indexSource instanceof TagIndexSource) {
            TagIndexSource source = (TagIndexSource) indexSource;
            newAdapter = SearchFeed.newSearchFeedAdapter(source.getTag(), categoryDepth + 1, source.getAdPathParams(), dfpAdDebugListener, source.getSearchType(), getDFPAdTransformerConfig());
        } else if (indexSource instanceof CategoryIndexSource) {
            CategoryIndexSource source = (CategoryIndexSource) indexSource;
            newAdapter = SearchFeed.newSearchFeedAdapter(source.getCategory(), categoryDepth + 1, source.getAdPathParams(), dfpAdDebugListener, source.getSearchType(), getDFPAdTransformerConfig());
        } else {
            throw new IllegalArgumentException("Unsupported indexSource " + indexSource);
        }
        // A view built again replaces the previous view's adapter and transformer, so these are
        // cleaned up first, as onDestroy does.
        if (dfpAdFeedTransformer != null) {
            dfpAdFeedTransformer.cleanUp();
        }
        if (feedAdapter != null) {
            feedAdapter.removeChangeListener(this);
            feedAdapter.cleanUp();
        }
        // All four fields come from the same FeedWithAdapter so the adapter, raw feed, ad
        // transformer and transformed feed always belong together.
        feedAdapter = newAdapter.adapter;
        feed = newAdapter.feed;
        dfpAdFeedTransformer = newAdapter.dfpAdFeedTransformer;
        transformedFeed = newAdapter.transformedFeed;

        // The listener object is called through its @Subscribe method, so a tap on a media element
        // inside a story cell opens the same detail or gallery screen as a tap on the cell.
        newAdapter.mediaClickDispatcher.setMediaClickListener(new Object() {
            @Subscribe
            public void mediaClicked(StoryCell.MediaContentElementClickedOnContentEvent event) {
                showActivityForContent(event.getContent());

            }
        });
        // Added before setAdapter and reloadFeed so the fragment receives the start and finish
        // callbacks of this first reload.
        feedAdapter.addChangeListener(this);

        recyclerView.setAdapter(feedAdapter);
        recyclerView.addOnChildAttachStateChangeListener(new DFPOnChildAttachStateChangeListener());
        // updateView right after starting the reload shows LOADING while the feed is still empty.
        feedAdapter.reloadFeed();
        updateView();
    }

    /**
     * The flag is static, so this affects every IndexFragment, not only one instance.
     */
    public static void disableEvents() {
            shouldLogEvents = false;
    }

    /**
     * Requests more items only when the layout manager is linear (GridLayoutManager is a
     * LinearLayoutManager), the feed can load more, and the last item is the load-more
     * placeholder. The last load status must be SuccessWithContent, Failure or NoAttempt; any
     * other status skips the request. With 20 adapter items and a threshold of 3, a load starts
     * once the last visible position is above 17, that is 18 or 19.
     */
    private void loadMoreIfLoadMoreVisible() {
        FirebaseCrashlytics.getInstance().log("Crashlytics.log loadMoreIfLoadMoreVisible " + getClass().getName());
        RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager
                && feedAdapter != null
                && transformedFeed.canLoadMore()) {
            if (transformedFeed.getCount() > 0) {
                // When more can be loaded the transformer places its LoadMoreModel at the end, so
                // only the final item is checked.
                Object lastItem = transformedFeed.getContent().get(transformedFeed.getCount() - 1);
                if (lastItem instanceof LoadMoreFeedTransformer.LoadMoreModel) {
                    LoadMoreFeedTransformer.LoadMoreModel loadMoreModel = (LoadMoreFeedTransformer.LoadMoreModel) lastItem;
                    switch (loadMoreModel.getTransformer().getLastLoadStatus()) {
                        case SuccessWithContent:
                        case Failure:
                        case NoAttempt:
                            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                            int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                            if (lastVisibleItemPosition > feedAdapter.getItemCount() - STORIES_LEFT_BEFORE_LOAD_MORE) {
                                Log.d("Attempt load more");
                                feedAdapter.loadMoreFeed();
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * How near the end of the adapter the last visible item must be before more stories are
     * requested; see the example above loadMoreIfLoadMoreVisible.
     */
    private static final int STORIES_LEFT_BEFORE_LOAD_MORE = 3;

    /**
     * Logs an Index page view. As in logSectionClose, a failure to build the context or to log is
     * only recorded in Crashlytics.
     */
    private void logPageView() {
        NavigationContext navigationContext;
        try {
            navigationContext = createNavigationContext();
        }
        catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
        try {
            AnalyticsManager.getInstance().logPageView(navigationContext, EventContentType.Index);
        } catch (Exception ex) {
            Log.d("Error logging screen view for section: " + ex);

            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Walks the transformed feed and asks each DFPAd that is currently displaying to reload if it
     * needs to; it does nothing before configureRecyclerView has set transformedFeed.
     */
    private void reloadVisibleAds() {
        Feed<Object> feed = transformedFeed;
        if (feed == null) {
            return;
        }
        List<Object> content = feed.getContent();
        for (Object item : content) {
            if (item instanceof DFPAd) {
                DFPAd dfpAd = (DFPAd) item;
                if (dfpAd.getAdIsDisplaying()) {
                    dfpAd.reloadIfNecessary();
                }
            }
        }
    }

    /**
     * Preloads Ads starting from one item before the given index.
     *
     * @param firstAdIndex the first index of an Ad in the Feed
     */
    private void preloadAds(int firstAdIndex) {
        Feed<Object> feed = transformedFeed;
        if (feed == null) {
            return;
        }
        List<Object> content = feed.getContent();
        int index = 0;
        for (Object item : content) {
            if (item instanceof DFPAd && index >= firstAdIndex - 1) {
                DFPAd dfpAd = (DFPAd) item;
                dfpAd.setDfpAdDebugListener(dfpAdDebugListener);
                if (!dfpAd.isLoading() && !dfpAd.isLoaded()) {
                    dfpAd.loadAd();
                }
            }
            ++index;
        }
    }

    /**
     * Starting a load-more needs no UI change; its placeholder cell is part of the feed.
     */
    @Override
    public void feedAdapterDidStartLoadMore(RecyclerViewFeedAdapter adapter) {

    }

    @Override
    public void feedAdapterDidStartReload(RecyclerViewFeedAdapter adapter) {
        // The spinner shows for every reload, including the first one and those started from the
        // status view, not only pull-to-refresh.
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void feedAdapterDidFinishReload(RecyclerViewFeedAdapter adapter) {
        reloadWasUserInitiated = false;
        // The UI is touched only while attached to an activity, but ads are preloaded and the
        // count recorded either way.
        if (getActivity() != null) {
            swipeRefreshLayout.setRefreshing(false);
            updateView();
            // Posted so the load-more check runs after the list has laid out the reloaded items;
            // findLastVisibleItemPosition depends on that layout.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    loadMoreIfLoadMoreVisible();
                }
            });
        }
        preloadAds(0);
        // The next load-more preloads ads starting from around this count.
        startIndexForNewContentInFeed = transformedFeed.getCount();
    }

    @Override
    public void feedAdapterDidFailReload(RecyclerViewFeedAdapter adapter) {
        if (getActivity() != null) {
            // The error toast is shown only for a pull-to-refresh. The flag is cleared here and on
            // a successful reload, so a later automatic failure stays silent.
            if (reloadWasUserInitiated) {
                reloadWasUserInitiated = false;
                Toast.makeText(getActivity(), "Error loading content", Toast.LENGTH_SHORT).show();
            }
            swipeRefreshLayout.setRefreshing(false);
            updateView();
        }
    }

    @Override
    public void feedAdapterDidFinishLoadMore(RecyclerViewFeedAdapter adapter) {
        // If the appended page still leaves the placeholder near the visible end,
        // loadMoreIfLoadMoreVisible asks for another page at once; ads in the new items are then
        // preloaded and the start index moves to the new count.
        updateView();
        loadMoreIfLoadMoreVisible();
        preloadAds(startIndexForNewContentInFeed);
        startIndexForNewContentInFeed = transformedFeed.getCount();
    }

    @Override
    public void feedAdapterDidFailLoadMore(RecyclerViewFeedAdapter adapter) {
        // The status view is refreshed so an empty feed can switch from LOADING to ERROR.
        updateView();
    }

    @Override
    public void feedAdapterViewForContentWasTapped(RecyclerViewFeedAdapter adapter, Object item) {
        // Only story cells open a screen; taps on other items, such as ads or the load-more cell,
        // are ignored.
        if (item instanceof WrappedContent) {
            WrappedContent wrappedContent = (WrappedContent) item;
            Content content = wrappedContent.getContent();
            showActivityForContent(content);
            FirebaseCrashlytics.getInstance().log("Crashlytics.log feedAdapterViewForContentWasTapped " + this.getClass().getName()
                    + " content: " + content.getHeadline());
        }
    }

    /**
     * Story content opens StoryDetailActivity one category level deeper and a Gallery opens
     * ScrollingMediaActivity, both given the content key and the feed's database collection so
     * they read the item from the database. Any other content type does nothing.
     */
    private void showActivityForContent(Content content) {
        String databaseCollection = feed.getDatabaseCollection();
        if (content instanceof StoryDetailContent) {
            startActivity(StoryDetailActivity.createIntent(
                    getActivity().getApplicationContext(),
                    new StoryContentSource.DatabaseStoryContentSource(
                            content.getKey(),
                            databaseCollection
                    ),
                    categoryDepth + 1,
                    Optional.of(createNavigationContext()))
            );
        } else if (content instanceof Gallery) {
            startActivity(ScrollingMediaActivity.createIntent(getActivity().getApplicationContext(),
                    new ContentMediaSource(
                            content.getKey(),
                            databaseCollection),
                    Optional.of(createNavigationContext())
                    ));
        }
    }

    /**
     * The parent context comes from the arguments, where newInstance stores it only when present;
     * building the context is left to the index source.
     */
    private NavigationContext createNavigationContext() {
        Serializable serializable = getArguments().getSerializable(NavigationContext.INTENT_KEY_PARENT);
        Optional<NavigationContext> parent = serializable != null ? Optional.of((NavigationContext) serializable) : Optional.<NavigationContext>absent();
        return indexSource.createNavigationContext(parent, this);
    }


    /**
     * Ads are placed relative to WrappedContent items only, with the section frequency, minimum
     * and maximum taken from the cached app config's ad settings.
     */
    private DFPAdTransformerConfig getDFPAdTransformerConfig() {
        AppConfig appConfig = AppConfig.readCachedAppConfig();
        AdConfig adConfig = appConfig.getAdConfig();

        Predicate<Object> adInsertionCriteria = new Predicate<Object>() {
            @Override
            public boolean apply(Object input) {
                return input instanceof WrappedContent;
            }
        };


        return new DFPAdTransformerConfig(
                adInsertionCriteria,
                Optional.of(adConfig.getSectionFrequency()),
                Optional.of(adConfig.getSectionFrequencyMin()),
                Optional.of(adConfig.getSectionFrequencyMax())
        );
    }

    /**
     * Indicates how to construct an IndexNavigationContext for the particular
     * type of IndexFeed.
     */
    public interface IndexSource extends Serializable {
        /**
         * Serializable because instances travel in the fragment's arguments Bundle;
         * implementations may use the fragment, as MainSectionIndexSource reads its feed.
         */
        NavigationContext createNavigationContext(Optional<NavigationContext> parent, IndexFragment indexFragment);
    }

    /**
     * Carries the list id, ad path parameters and section titles used to build a list feed and its
     * toolbar title.
     */
    public static class ListIdIndexSource implements IndexSource {

        private final String listId;
        private final AdPathParams adPathParams;
        private final String sectionTitle;
        private final Optional<String> parentSectionTitle;

        public ListIdIndexSource(String listId, AdPathParams adPathParams, String sectionTitle, Optional<String> parentSectionTitle) {
            this.listId = listId;
            this.adPathParams = adPathParams;
            this.sectionTitle = sectionTitle;
            this.parentSectionTitle = parentSectionTitle;
        }

        public String getListId() {
            return listId;
        }

        public AdPathParams getAdPathParams() {
            return adPathParams;
        }

        public String getSectionTitle() {
            return sectionTitle;
        }

        public Optional<String> getParentSectionTitle() {
            return parentSectionTitle;
        }

        /**
         * Blocks on future.get() to read every section, maps them by title, then walks parent
         * titles upward, adding each title at the front so the hierarchy runs from the root down.
         * For Sports whose parent is News, which has no parent, the list goes [Sports] then [News,
         * Sports]. Sections with the same title overwrite each other in the map. Any exception,
         * including a title missing from the map, falls back to the parent title and title, or the
         * title alone.
         */
        @Override
        public NavigationContext createNavigationContext(Optional<NavigationContext> parent, IndexFragment indexFragment) {
            ListenableFuture<DatabaseListFetchResult<Section>> future =
                    DatabaseManager.fetchCheckedList(DatabaseManager.sharedInstance().getReadConnection(),
                            "sections",
                            Section.class,
                            false);
            try {
                List<Section> sections = future.get().getContents();
                Map<String, Section> sectionMap = Maps.newHashMap();
                for (Section section : sections) {
                    sectionMap.put(section.getTitle(), section);
                }
                LinkedList<String> hierarchy = new LinkedList<String>();
                Optional<String> currentName = Optional.of(getSectionTitle());
                do {
                    Section section = sectionMap.get(currentName.get());
                    hierarchy.add(0, section.getTitle());
                    currentName = section.getParentSectionTitle();

                } while (currentName.isPresent());
                return new IndexNavigationContext(parent, hierarchy);
            } catch (Exception e) {
                Log.exception(e, "Exception fetching sections for navigation context; using fallback");
                IndexNavigationContext navigationContext;
                if (parentSectionTitle.isPresent()) {
                    navigationContext = new IndexNavigationContext(parent, ImmutableList.of(parentSectionTitle.get(), sectionTitle));
                } else {
                    navigationContext = new IndexNavigationContext(parent, ImmutableList.of(sectionTitle));

                }
                return navigationContext;

            }
        }
    }

    /**
     * Has no fields; its navigation context comes from the fragment's feed, which must be a
     * MainSectionFeed with a main section present, otherwise this throws.
     */
    public static class MainSectionIndexSource implements IndexSource {
        public static final long serialVersionUID = 1;

        @Override
        public NavigationContext createNavigationContext(Optional<NavigationContext> parent, IndexFragment indexFragment) {
            IndexFeed feed = indexFragment.feed;
            IndexNavigationContext navigationContext;
            if (feed instanceof MainSectionFeed) {
                Section section = ((MainSectionFeed) feed).getMainSection().get();
                navigationContext = new IndexNavigationContext(parent, ImmutableList.of(section.getTitle()));
            } else {
                throw new IllegalStateException("Expected feed to be a MainSectionFeed but it's actually " + feed);
            }
            return navigationContext;
        }
    }

    /**
     * The tag is also used as the toolbar title and as the search term for the feed.
     */
    public static class TagIndexSource implements IndexSource {
        private final String tag;
        private final SearchType searchType;
        private final AdPathParams adPathParams;

        public TagIndexSource(String tag, SearchType searchType, AdPathParams adPathParams) {
            this.tag = tag;
            this.searchType = searchType;
            this.adPathParams = adPathParams;
        }

        public String getTag() {
            return tag;
        }

        public SearchType getSearchType() {
            return searchType;
        }

        public AdPathParams getAdPathParams() {
            return this.adPathParams;
        }

        @Override
        public NavigationContext createNavigationContext(Optional<NavigationContext> parent, IndexFragment indexFragment) {
            // The hierarchy is always the literal "tag" followed by the tag itself.
            return new IndexNavigationContext(
                    parent,
                    ImmutableList.of("tag", tag)
            );
        }
    }

    /**
     * The category is used as the toolbar title and as the search term; the private getSearchType
     * is still reachable from the enclosing fragment because the class is nested.
     */
    public static class CategoryIndexSource implements IndexSource {
        private final String category;
        private final SearchType searchType;
        private final AdPathParams adPathParams;

        public CategoryIndexSource(String category, SearchType searchType, AdPathParams adPathParams) {
            this.category = category;
            this.searchType = searchType;
            this.adPathParams = adPathParams;
        }

        public String getCategory() {
            return category;
        }

        private SearchType getSearchType() {
            return searchType;
        }

        public AdPathParams getAdPathParams() {
            return this.adPathParams;
        }

        @Override
        public NavigationContext createNavigationContext(Optional<NavigationContext> parent, IndexFragment indexFragment) {
            // The hierarchy is always the literal "category" followed by the category itself.
            return new IndexNavigationContext(
                    parent,
                    ImmutableList.of("category", category)
            );
        }
    }
}
