/*
 * Lists the media of a MediaCollectionSource in a vertical RecyclerView, fed by a GalleryFeed
 * passed through GalleryFeedTransformer, so the shown list can hold DFPAd objects beside image and
 * video view models. onCreate builds that feed, a multi-view adapter made of a gallery adapter and
 * an ad adapter, and a feed listener. The listener swaps the list for an error text on failures,
 * logs the page view and scrolls to an index given in the intent. Tapping an item opens
 * PagingMediaActivity. The flags needToLogPageView and needToReloadAds tie analytics and ad
 * reloads to resume and pause, and onDestroy cleans up every ad.
 */
package com.solvalor.barcelona.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvotec.library.feeds.Feed;
import com.welvotec.library.feeds.RecyclerViewFeedAdapter;
import com.welvotec.library.feeds.RecyclerViewFeedViewAdapter;
import com.welvotec.library.feeds.RecyclerViewMultiFeedViewAdapter;
import com.welvotec.library.feeds.TransformedFeed;
import com.solvalor.barcelona.BarcelonaToolbar;
import com.solvalor.barcelona.BarcelonaToolbarContainer;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.ads.AdDebugging;
import com.solvalor.barcelona.ads.DFPAd;
import com.solvalor.barcelona.ads.DFPOnChildAttachStateChangeListener;
import com.solvalor.barcelona.analytics.AbstractNavigationContext;
import com.solvalor.barcelona.analytics.AnalyticsManager;
import com.solvalor.barcelona.analytics.DelegatingNavigationContext;
import com.solvalor.barcelona.analytics.EventContentType;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.feed.GalleryFeed;
import com.solvalor.barcelona.feed.adapters.DFPAdViewAdapter;
import com.solvalor.barcelona.feed.transformers.GalleryFeedTransformer;
import com.solvalor.barcelona.layout.ManagedViewHolder;
import com.solvalor.barcelona.layout.cells.ItemViewType;
import com.solvalor.barcelona.layout.cells.gallery.GalleryImageCell;
import com.solvalor.barcelona.layout.cells.gallery.GalleryVideoCell;
import com.solvalor.barcelona.mediaDetail.MediaCollectionSource;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.Gallery;
import com.solvalor.barcelona.persistence.model.Story;
import com.solvalor.barcelona.sharing.MediaSharingManager;
import com.solvalor.barcelona.tweaks.TweakyContentGenerator;
import com.solvalor.barcelona.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the adapter's change listener so that taps on cells and adapter reload
 * events arrive here.
 */
public class ScrollingMediaActivity extends BarcelonaActivity implements RecyclerViewFeedAdapter.RecyclerViewFeedAdapterChangeListener<Object> {

    /**
     * Extra holding the Serializable MediaCollectionSource; onCreate casts it without a check, so
     * every intent must carry it.
     */
    public static final String MEDIA_COLLECTION_SOURCE_INTENT_KEY = ScrollingMediaActivity.class.getName() + ".mediaCollectionSource";
    /**
     * Extra holding an index into the gallery items only, with ads not counted; 0 or absent means
     * no jump, and the extra is removed after its first use.
     */
    public static final String JUMP_TO_INDEX_INTENT_KEY = ScrollingMediaActivity.class.getName() + ".jumpToIndex";
    /**
     * Saved-state key that carries needToReloadAds into a recreated activity.
     */
    private static final String RELOAD_ADS_INSTANCE_STATE_KEY = ScrollingMediaActivity.class.getName() + ".shouldReloadAds";

    /**
     * Builds an intent with no jump index, so the list opens at its top.
     */
    public static Intent createIntent(Context context, MediaCollectionSource mediaCollectionSource, Optional<NavigationContext> parentNavigationContext) {
        Intent intent = new Intent(context, ScrollingMediaActivity.class);
        intent.putExtra(MEDIA_COLLECTION_SOURCE_INTENT_KEY, mediaCollectionSource);
        AbstractNavigationContext.addParentNavigationContextToIntent(intent, parentNavigationContext);
        return intent;
    }

    /**
     * Same as the other factory but adds a jump index; values of 0 or below, or not below the
     * gallery item count, are ignored by jumpToRequestedPosition.
     */
    public static Intent createIntent(Context context, MediaCollectionSource mediaCollectionSource, int jumpToIndex, Optional<NavigationContext> parentNavigationContext) {
        Intent intent = new Intent(context, ScrollingMediaActivity.class);
        intent.putExtra(MEDIA_COLLECTION_SOURCE_INTENT_KEY, mediaCollectionSource);
        intent.putExtra(JUMP_TO_INDEX_INTENT_KEY, jumpToIndex);
        AbstractNavigationContext.addParentNavigationContextToIntent(intent, parentNavigationContext);
        return intent;
    }

    /**
     * Gallery items without ads; the jump index is resolved against this list.
     */
    private GalleryFeed underlyingFeed;
    /**
     * Feed the RecyclerView actually shows, mixing GalleryViewModel and DFPAd objects; nulled in
     * onDestroy, which is why the ad helpers check it for null.
     */
    private Feed<Object> galleryFeedWithAds;
    private RecyclerViewFeedViewAdapter<Object> galleryViewAdapter;
    private RecyclerView recyclerView;
    /**
     * Drives updateAppearance: true shows the error text instead of the list; set by both reload
     * and load-more failures.
     */
    private boolean feedDidFailReload = false;
    /**
     * Kept in a field so it can be removed from the feed in onDestroy.
     */
    private Feed.FeedChangeListener<Object> feedListener = null;
    private DFPAd.DFPAdDebugListener dfpAdDebugListener;
    private MediaCollectionSource mediaCollectionSource;

    /**
     * Set on every resume and cleared on pause or after a successful log, so at most one page view
     * is logged per resume, even though feedDidFinishReload also calls logPageViewIfNeeded.
     */
    private boolean needToLogPageView;

    /**
     * Starts false, so the first resume of a fresh activity does not reload ads; after the first
     * pause every later resume reloads the visible ones.
     */
    private boolean needToReloadAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate start " + this.getClass().getName());

        setContentView(R.layout.activity_gallery);

        // Restores the flag written by onSaveInstanceState so a recreated activity that had been
        // paused reloads visible ads on its first resume.
        if (null != savedInstanceState) {
            if (savedInstanceState.containsKey(RELOAD_ADS_INSTANCE_STATE_KEY)) {
                needToReloadAds = savedInstanceState.getBoolean(RELOAD_ADS_INSTANCE_STATE_KEY);
            }
        }

        Intent intent = getIntent();
        // The source read here goes through TweakyContentGenerator.tweakedGallerySource, and only
        // the returned source is used afterwards, for the feed, sharing and paging.
        MediaCollectionSource originalMediaCollectionSource = (MediaCollectionSource) intent.getSerializableExtra(MEDIA_COLLECTION_SOURCE_INTENT_KEY);
        mediaCollectionSource = TweakyContentGenerator.tweakedGallerySource(originalMediaCollectionSource);

        // Must be looked up before configureRecyclerView and updateAppearance, which both use it.
        recyclerView = findViewById(R.id.recyclerView);

        configureToolbar();
        // configureRecyclerView already starts the feed reload, so the listener it installs can
        // fire from here on.
        configureRecyclerView();
        updateAppearance();

        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate finished " + this.getClass().getName());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the navigation context cannot be built, the flag stays true and feedDidFinishReload
        // retries the log.
        needToLogPageView = true;
        logPageViewIfNeeded();

        if (needToReloadAds) {
            reloadVisibleAds();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // A log still pending when the activity pauses is dropped, and ads are marked for a reload
        // on the next resume.
        needToLogPageView = false;
        needToReloadAds = true;
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener keeps later feed callbacks from reaching views that are nulled
        // below.
        if (galleryFeedWithAds != null && feedListener != null) {
            galleryFeedWithAds.removeFeedChangeListener(feedListener);
        }
        // Every DFPAd held in the feed is cleaned up, whether or not it was shown.
        if (galleryFeedWithAds != null && !galleryFeedWithAds.getContent().isEmpty()) {
            for (Object content : galleryFeedWithAds.getContent()) {
                if (content instanceof DFPAd) {
                    DFPAd dfpAd = (DFPAd) content;
                    dfpAd.cleanup();
                }
            }
        }

        // After these are cleared, updateAppearance, reloadVisibleAds and preloadAds do nothing
        // because of their null checks.
        feedListener = null;
        recyclerView = null;
        galleryFeedWithAds = null;
        galleryViewAdapter = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(RELOAD_ADS_INSTANCE_STATE_KEY, needToReloadAds);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_gallery_menu, menu);
        Util.tintMenuIcons(menu);

        // The share target comes from the source's containing content: a Gallery or a Story is
        // shared, and anything else, including no content, shows an error toast. Returning true
        // consumes the click.
        MenuItem shareMenuItem = menu.findItem(R.id.share_menu_item);
        shareMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Optional<? extends Content> contentOptional = mediaCollectionSource.getContainingContent();
                if (contentOptional.isPresent() && contentOptional.get() instanceof Gallery) {
                    MediaSharingManager.getInstance().shareGallery(ScrollingMediaActivity.this, (Gallery) contentOptional.get());
                } else if (contentOptional.isPresent() && contentOptional.get() instanceof Story) {
                    MediaSharingManager.getInstance().shareStory(ScrollingMediaActivity.this, (Story) contentOptional.get());
                } else {
                    Toast.makeText(ScrollingMediaActivity.this, getResources().getString(R.string.sharing_error), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Logs only while needToLogPageView is set; when createNavigationContext throws, it returns
     * with the flag still set so a later call can retry.
     */
    private void logPageViewIfNeeded() {
        if (needToLogPageView) {
            NavigationContext navigationContext;
            try {
                navigationContext = createNavigationContext();
            } catch (Exception e) {
                return; // skip logging if the navigation context can't be created
            }
            AnalyticsManager.getInstance().logPageView(navigationContext, EventContentType.ScrollingMedia);
            needToLogPageView = false;
        }
    }

    /**
     * Wraps the parent context from the intent, which may be absent, in a new
     * DelegatingNavigationContext on each call; the same context is passed to PagingMediaActivity
     * on taps.
     */
    private NavigationContext createNavigationContext() {
        Optional<NavigationContext> parentNavigationContext = Optional.fromNullable((NavigationContext) getIntent().getSerializableExtra(NavigationContext.INTENT_KEY_PARENT));
        return new DelegatingNavigationContext(parentNavigationContext);
    }

    /**
     * Hides the masthead, blanks the title and shows a tinted up arrow; if the toolbar view is not
     * found the action bar is left unset.
     */
    private void configureToolbar() {
        BarcelonaToolbarContainer tc = findViewById(R.id.activity_main_toolbar_wrapper);

        tc.setMastheadVisible(false);

        BarcelonaToolbar toolbar = tc.findViewById(R.id.barcelona_toolbar);

        if (null != toolbar) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            Util.tintToolbarBackButton(actionBar, this);
        }
    }

    /**
     * Builds the whole pipeline: the gallery feed, the transformed feed with ads, a
     * RecyclerViewFeedAdapter over a multi-adapter of the gallery and ad view adapters, then the
     * listener and the first reload.
     */
    private void configureRecyclerView() {
        hideErrorView();

        underlyingFeed = new GalleryFeed(mediaCollectionSource);
        galleryFeedWithAds = new TransformedFeed<GalleryFeed.GalleryViewModel, Object>(underlyingFeed, new GalleryFeedTransformer(underlyingFeed));
        // The same debug listener is given to the ad view adapter here and to each ad in
        // preloadAds.
        dfpAdDebugListener = AdDebugging.buildAdDebugListener(this);
        List<RecyclerViewFeedViewAdapter<Object>> subAdapters = new ArrayList<RecyclerViewFeedViewAdapter<Object>>();
        subAdapters.add(new GalleryViewAdapter());
        subAdapters.add(new DFPAdViewAdapter(dfpAdDebugListener));
        galleryViewAdapter = new RecyclerViewMultiFeedViewAdapter<Object>(subAdapters);
        RecyclerViewFeedAdapter<Object> feedAdapter = new RecyclerViewFeedAdapter<Object>(galleryFeedWithAds, galleryViewAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnChildAttachStateChangeListener(new DFPOnChildAttachStateChangeListener());
        // Lets this activity receive taps and adapter reload events, which
        // feedAdapterViewForContentWasTapped and preloadAds handle.
        feedAdapter.addChangeListener(this);
        recyclerView.setAdapter(feedAdapter);

        // Reload and load-more results toggle the error view; a finished reload also retries a
        // pending page view log.
        feedListener = new Feed.FeedChangeListener<Object>() {

            @Override
            public void feedDidStartReload(Feed<Object> objectFeed) {

            }

            @Override
            public void feedDidFinishReload(Feed<Object> objectFeed) {
                hideErrorView();
                logPageViewIfNeeded();
            }

            @Override
            public void feedDidFailReload(Feed<Object> objectFeed) {
                showErrorView();
            }

            @Override
            public void feedDidStartLoadMore(Feed<Object> objectFeed) {

            }

            @Override
            public void feedDidFinishLoadMore(Feed<Object> objectFeed) {
                hideErrorView();
            }

            @Override
            public void feedDidFailLoadMore(Feed<Object> objectFeed) {
                showErrorView();
            }

            @Override
            public void feedDidUpdateContent(Feed<Object> objectFeed) {
                // Called on every content update; once gallery items exist the intent index is
                // consumed, so later updates read 0 and do not scroll again.
                jumpToRequestedPosition();

                int jumpToIndex = getIntent().getIntExtra(JUMP_TO_INDEX_INTENT_KEY, 0);
                if (jumpToIndex != 0) {
                    if (galleryFeedWithAds != null && feedListener != null) {
                        galleryFeedWithAds.removeFeedChangeListener(feedListener);
                    }
                }
            }
        };

        // The listener is added before reload starts so that no result of that reload is missed.
        galleryFeedWithAds.addFeedChangeListener(feedListener);
        galleryFeedWithAds.reload();

    }

    private void hideErrorView() {
        feedDidFailReload = false;
        updateAppearance();
    }

    private void showErrorView() {
        feedDidFailReload = true;
        updateAppearance();
    }

    /**
     * Shows exactly one of the error text and the list, chosen by feedDidFailReload.
     */
    private void updateAppearance() {
        View textView = findViewById(R.id.textView);
        if (textView != null && recyclerView != null) {
            // recyclerView is cleared in onDestroy, so guard against null

            if (feedDidFailReload) {
                textView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Does nothing until the gallery feed has items, so an early empty update leaves the intent
     * index in place for the next one.
     */
    private void jumpToRequestedPosition() {
        List<GalleryFeed.GalleryViewModel> galleryViewModels = underlyingFeed.getContent();
        if (galleryViewModels != null && !galleryViewModels.isEmpty()) {
            int jumpToIndex = getIntent().getIntExtra(JUMP_TO_INDEX_INTENT_KEY, 0);
            // Use the pattern of using the intent payload only once (so that if the user taps through to a child
            // activity and presses back, or rotates the device, they do not find themselves repeatedly snapping
            // back to this index).
            getIntent().removeExtra(JUMP_TO_INDEX_INTENT_KEY);
            // The RecyclerView's positions include ads, so the item's position is looked up in the
            // feed with ads.
            if (jumpToIndex > 0 && jumpToIndex < galleryViewModels.size()) {
                // Example: index 3 with gallery items a,b,c,d,e and a shown list a,b,ad,c,d,ad,e
                // picks d, which sits at position 4 in the shown list, so the list scrolls to 4.
                recyclerView.scrollToPosition(galleryFeedWithAds.getContent().indexOf(galleryViewModels.get(jumpToIndex)));
            }
        }
    }

    /**
     * Only ads currently on display are asked to reload; reloadIfNecessary decides whether each
     * one actually does.
     */
    private void reloadVisibleAds() {
        if (galleryFeedWithAds == null) {
            return;
        }
        for (Object content : galleryFeedWithAds.getContent()) {
            if (content instanceof DFPAd) {
                DFPAd dfpAd = (DFPAd) content;
                if (dfpAd.getAdIsDisplaying()) {
                    dfpAd.reloadIfNecessary();
                }
            }
        }
    }

    /**
     * Gives each ad the debug listener and starts loading every ad that is neither loading nor
     * loaded, including ones not yet on screen.
     */
    private void preloadAds() {
        if (galleryFeedWithAds == null) {
            return;
        }
        for (Object content : galleryFeedWithAds.getContent()) {
            if (content instanceof DFPAd) {
                DFPAd dfpAd = (DFPAd) content;
                dfpAd.setDfpAdDebugListener(dfpAdDebugListener);
                if (!dfpAd.isLoading() && !dfpAd.isLoaded()) {
                    dfpAd.loadAd();
                }
            }
        }
    }


    /**
     * Handles the gallery items of the mixed list; view types are ItemViewType ordinals, images
     * get a GalleryImageCell, videos a GalleryVideoCell, and any other type throws.
     */
    private class GalleryViewAdapter extends RecyclerViewFeedViewAdapter<Object> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // These ordinals must match the values returned by getItemViewType and accepted by
            // canBindViewType.
            if (viewType == ItemViewType.GALLERY_IMAGE_CELL.ordinal()) {
                return new ManagedViewHolder(GalleryImageCell.CELL_FACTORY.inflate(parent, false));
            } else if (viewType == ItemViewType.GALLERY_VIDEO_CELL.ordinal()) {
                return new ManagedViewHolder(GalleryVideoCell.CELL_FACTORY.inflate(parent, false));
            } else {
                throw new IllegalArgumentException(String.format((Locale) null, "Asked for unrecognized item view type %d", viewType));
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, Object content) {
            // The click listener is set on each bind because holders are recycled and the click
            // must refer to the model now bound; video cells are only given the listener, not
            // configured here.
            ManagedViewHolder managedHolder = (ManagedViewHolder) holder;
            if (content instanceof GalleryFeed.GalleryImageViewModel) {
                final GalleryFeed.GalleryImageViewModel imageViewModel = (GalleryFeed.GalleryImageViewModel) content;
                GalleryImageCell cell = (GalleryImageCell) managedHolder.getViewManager();
                cell.configure(imageViewModel.imageContentElement);
                managedHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyListenersViewWasTappedForContent(imageViewModel);
                    }
                });
            } else if (content instanceof GalleryFeed.GalleryVideoViewModel) {
                final GalleryFeed.GalleryVideoViewModel videoViewModel = (GalleryFeed.GalleryVideoViewModel) content;
                managedHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyListenersViewWasTappedForContent(videoViewModel);
                    }
                });
            } else {
                throw new IllegalArgumentException(String.format((Locale) null, "Unrecognized object type %s (view holder %s)", content, holder));
            }
        }

        /**
         * Any content other than an image or video view model throws instead of getting a view
         * type.
         */
        @Override
        public int getItemViewType(Object content) {
            if (content instanceof GalleryFeed.GalleryImageViewModel) {
                return ItemViewType.GALLERY_IMAGE_CELL.ordinal();
            } else if (content instanceof GalleryFeed.GalleryVideoViewModel) {
                return ItemViewType.GALLERY_VIDEO_CELL.ordinal();
            } else {
                throw new IllegalArgumentException(String.format((Locale) null, "Unrecognized object type %s", content));
            }
        }

        @Override
        public boolean acceptsContent(Object content) {
            return content instanceof GalleryFeed.GalleryViewModel;
        }

        @Override
        public boolean canBindViewType(int viewType) {
            return viewType == ItemViewType.GALLERY_IMAGE_CELL.ordinal() || viewType == ItemViewType.GALLERY_VIDEO_CELL.ordinal();
        }
    }

    /**
     * Positions for the pager are counted over image and video items only, so ads do not shift
     * them: in a,ad,b,c, tapping c gives index 2. Taps on any other content start nothing.
     */
    @Override
    public void feedAdapterViewForContentWasTapped(RecyclerViewFeedAdapter<Object> sender, Object content) {
        final ImmutableList<Object> objects = FluentIterable.from(galleryFeedWithAds.getContent()).filter(new Predicate<Object>() {
            @Override
            public boolean apply(Object content) {
                return content instanceof GalleryFeed.GalleryImageViewModel || content instanceof GalleryFeed.GalleryVideoViewModel;
            }
        }).toList();
        if (content instanceof GalleryFeed.GalleryImageViewModel) {
            GalleryFeed.GalleryImageViewModel imageViewModel = (GalleryFeed.GalleryImageViewModel) content;
            int index = objects.indexOf(imageViewModel);
            startActivity(PagingMediaActivity.Companion.createIntent(this, index, mediaCollectionSource, Optional.of(createNavigationContext())));
        } else if (content instanceof GalleryFeed.GalleryVideoViewModel) {
            GalleryFeed.GalleryVideoViewModel videoViewModel = (GalleryFeed.GalleryVideoViewModel) content;
            int index = objects.indexOf(videoViewModel);
            startActivity(PagingMediaActivity.Companion.createIntent(this, index, mediaCollectionSource, Optional.of(createNavigationContext())));
        }
    }

    @Override
    public void feedAdapterDidStartReload(RecyclerViewFeedAdapter<Object> adapter) {
    }

    /**
     * Once the adapter has reloaded, the ads in the new content are preloaded.
     */
    @Override
    public void feedAdapterDidFinishReload(RecyclerViewFeedAdapter<Object> adapter) {
        preloadAds();
    }

    @Override
    public void feedAdapterDidFailReload(RecyclerViewFeedAdapter<Object> adapter) {
    }

    @Override
    public void feedAdapterDidStartLoadMore(RecyclerViewFeedAdapter<Object> adapter) {
    }

    @Override
    public void feedAdapterDidFinishLoadMore(RecyclerViewFeedAdapter<Object> adapter) {
    }

    @Override
    public void feedAdapterDidFailLoadMore(RecyclerViewFeedAdapter<Object> adapter) {
    }
}
