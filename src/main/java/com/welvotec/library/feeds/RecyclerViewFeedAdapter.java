package com.welvotec.library.feeds;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridges a Feed to RecyclerView. Item creation and binding are delegated to a single view
 * adapter, and feed events are relayed to adapter listeners.
 */
public class RecyclerViewFeedAdapter<FeedContentType> extends RecyclerView.Adapter
    implements Feed.FeedChangeListener<FeedContentType>, RecyclerViewFeedViewAdapter.RecyclerViewFeedViewAdapterListener<FeedContentType> {
    private final Feed<FeedContentType> feed;
    private final RecyclerViewFeedViewAdapter<FeedContentType> viewAdapter;

    public interface RecyclerViewFeedAdapterChangeListener<FeedContentType> {
        void feedAdapterDidStartReload(RecyclerViewFeedAdapter<FeedContentType> adapter);
        void feedAdapterDidFinishReload(RecyclerViewFeedAdapter<FeedContentType> adapter);
        void feedAdapterDidFailReload(RecyclerViewFeedAdapter<FeedContentType> adapter);
        void feedAdapterDidStartLoadMore(RecyclerViewFeedAdapter<FeedContentType> adapter);
        void feedAdapterDidFinishLoadMore(RecyclerViewFeedAdapter<FeedContentType> adapter);
        void feedAdapterDidFailLoadMore(RecyclerViewFeedAdapter<FeedContentType> adapter);
        void feedAdapterViewForContentWasTapped(RecyclerViewFeedAdapter<FeedContentType> adapter, Object content);
    }

    protected List<RecyclerViewFeedAdapterChangeListener<FeedContentType>> changeListeners;

    public RecyclerViewFeedAdapter(Feed<FeedContentType> feed, RecyclerViewFeedViewAdapter<FeedContentType> viewAdapter) {
        this.feed = feed;
        this.viewAdapter = viewAdapter;
        // Registers with the view adapter so taps on views can be forwarded as
        // feedAdapterViewForContentWasTapped.
        viewAdapter.addListener(this);
        changeListeners = new ArrayList<>();
        // A null feed is allowed by the lifecycle methods, but getItemCount, binding and view-type
        // lookup dereference it.
        if (feed != null) {
            feed.addFeedChangeListener(this);
        }
    }

    public void reloadFeed() {
        if (feed != null) {
            feed.reload();
        }
    }

    public void loadMoreFeed() {
        if (feed != null) {
            feed.loadMore();
        }
    }

    /**
     * Unregisters before cleaning up, so the feed and view adapter drop their references to this
     * adapter. Call it when the adapter is discarded, or the feed keeps it alive.
     */
    public void cleanUp() {
        if (feed != null) {
            feed.removeFeedChangeListener(this);
            feed.cleanUp();
        }
        if (viewAdapter != null) {
            viewAdapter.removeListener(this);
            viewAdapter.cleanUp();
        }
    }

    public void addChangeListener(RecyclerViewFeedAdapterChangeListener<FeedContentType> listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(RecyclerViewFeedAdapterChangeListener<FeedContentType> listener) {
        changeListeners.remove(listener);
    }

    /**
     * Called when RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type to represent
     * an item. Creation is delegated to the view adapter.
     *
     * @param viewGroup The ViewGroup into which the new View will be added after it is bound to
     *                  an adapter position.
     * @param viewType The view type of the new View.
     * @return A new RecyclerView.ViewHolder that holds a View of the given view type.
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(RecyclerView.ViewHolder, int)
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return viewAdapter.onCreateViewHolder(viewGroup, viewType);
    }

    /**
     * Called by RecyclerView to display the data at the specified position. Binds the
     * feed content at the given position through the view adapter.
     *
     * @param viewHolder The ViewHolder which should be updated to represent the contents of the
     *                     item at the given position in the data set.
     * @param position     The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Positions index directly into feed content, so the count from getItemCount must match
        // the current content list.
        viewAdapter.onBindViewHolder(viewHolder, feed.getContent().get(position));
    }

    /**
     * Return the view type of the item at <code>position</code> for the purposes
     * of view recycling, as reported by the view adapter for the feed content.
     *
     * @param position position to query
     * @return integer value identifying the type of the view needed to represent the item at
     * <code>position</code>.
     */
    @Override
    public int getItemViewType(int position) {
        return viewAdapter.getItemViewType(feed.getContent().get(position));
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        // Reads the count live from the feed, so content changes must be followed by
        // feedDidUpdateContent to keep RecyclerView consistent.
        return feed.getCount();
    }

    @Override
    public void feedDidStartReload(Feed<FeedContentType> feed) {
        for (RecyclerViewFeedAdapterChangeListener<FeedContentType> listener : changeListeners) {
            listener.feedAdapterDidStartReload(this);
        }
    }

    @Override
    public void feedDidFinishReload(Feed<FeedContentType> feed) {
        for (RecyclerViewFeedAdapterChangeListener<FeedContentType> listener : changeListeners) {
            listener.feedAdapterDidFinishReload(this);
        }
    }

    @Override
    public void feedDidFailReload(Feed<FeedContentType> feed) {
        for (RecyclerViewFeedAdapterChangeListener<FeedContentType> listener : changeListeners) {
            listener.feedAdapterDidFailReload(this);
        }
    }

    @Override
    public void feedDidStartLoadMore(Feed<FeedContentType> feed) {
        for (RecyclerViewFeedAdapterChangeListener<FeedContentType> listener : changeListeners) {
            listener.feedAdapterDidStartLoadMore(this);
        }
    }

    @Override
    public void feedDidFinishLoadMore(Feed<FeedContentType> feed) {
        for (RecyclerViewFeedAdapterChangeListener<FeedContentType> listener : changeListeners) {
            listener.feedAdapterDidFinishLoadMore(this);
        }
    }

    @Override
    public void feedDidFailLoadMore(Feed<FeedContentType> feed) {
        for (RecyclerViewFeedAdapterChangeListener<FeedContentType> listener : changeListeners) {
            listener.feedAdapterDidFailLoadMore(this);
        }
    }

    @Override
    public void feedDidUpdateContent(Feed<FeedContentType> feed) {
        // Every content update rebinds the whole list, because the feed reports no positions.
        notifyDataSetChanged();
    }

    @Override
    public void viewWasTappedForContent(Object content) {
        for (RecyclerViewFeedAdapterChangeListener<FeedContentType> listener : changeListeners) {
            listener.feedAdapterViewForContentWasTapped(this, content);
        }
    }
}
