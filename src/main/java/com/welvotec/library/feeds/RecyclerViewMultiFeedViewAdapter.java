/*
 * Presents several child feed adapters as one adapter. Each content item or view type goes to the
 * first child in list order that accepts it, and that child answers every query about it. The
 * adapter registers itself as a listener on each child, so a tap reported by any child is passed
 * on to this adapter's own listeners. cleanUp detaches it from every child and drops the list,
 * after which addViewAdapter ignores new adapters.
 */
package com.welvotec.library.feeds;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewMultiFeedViewAdapter<FeedContentType> extends RecyclerViewFeedViewAdapter<FeedContentType> implements RecyclerViewFeedViewAdapter.RecyclerViewFeedViewAdapterListener<FeedContentType> {

    /**
     * Order matters because lookups stop at the first match; null after cleanUp or
     * setViewAdapters(null).
     */
    private List<RecyclerViewFeedViewAdapter<FeedContentType>> viewAdapters;

    public RecyclerViewMultiFeedViewAdapter() {
        this.viewAdapters = new ArrayList<>();
    }

    public RecyclerViewMultiFeedViewAdapter(List<RecyclerViewFeedViewAdapter<FeedContentType>> viewAdapters) {
        // Copied, so later changes to the caller's list do not affect routing; setViewAdapters
        // instead stores the given list itself.
        this.viewAdapters = new ArrayList<>(viewAdapters);

        for (RecyclerViewFeedViewAdapter<FeedContentType> adapter : this.viewAdapters) {
            adapter.addListener(this);
        }
    }

    public void setViewAdapters(List<RecyclerViewFeedViewAdapter<FeedContentType>> viewAdapters) {
        // Detach from the outgoing children first so a replaced adapter stops forwarding taps
        // here.
        if (this.viewAdapters != null) {
            for (RecyclerViewFeedViewAdapter<FeedContentType> adapter : this.viewAdapters) {
                adapter.removeListener(this);
            }
        }

        this.viewAdapters = viewAdapters;

        if (this.viewAdapters != null) {
            for (RecyclerViewFeedViewAdapter<FeedContentType> adapter : this.viewAdapters) {
                adapter.addListener(this);
            }
        }
    }

    public void addViewAdapter(RecyclerViewFeedViewAdapter<FeedContentType> viewAdapter) {
        if (this.viewAdapters != null) {
            this.viewAdapters.add(viewAdapter);
            viewAdapter.addListener(this);
        }
    }

    /**
     * Linear scan in list order; returns null when no child accepts the content.
     */
    private RecyclerViewFeedViewAdapter<FeedContentType> viewAdapterForContent(Object content) {
        for (RecyclerViewFeedViewAdapter<FeedContentType> viewAdapter : viewAdapters) {
            if (viewAdapter.acceptsContent(content)) {
                return viewAdapter;
            }
        }
        return null;
    }

    private RecyclerViewFeedViewAdapter<FeedContentType> viewAdapterForViewType(int viewType) {
        for (RecyclerViewFeedViewAdapter<FeedContentType> viewAdapter : viewAdapters) {
            if (viewAdapter.canBindViewType(viewType)) {
                return viewAdapter;
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(Object content) {
        // Precondition: some child must accept the content, since the lookup result is used
        // without a check.
        RecyclerViewFeedViewAdapter<FeedContentType> viewAdapter = viewAdapterForContent(content);
        return viewAdapter.getItemViewType(content);
    }
    @Override
    public boolean acceptsContent(Object content) {
        return viewAdapterForContent(content) != null;
    }
    @Override
    public boolean canBindViewType(int viewType) {
        return viewAdapterForViewType(viewType) != null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Routed by view type rather than content; if two children can bind the same type, the
        // earlier one creates the holder.
        RecyclerViewFeedViewAdapter<FeedContentType> viewAdapter = viewAdapterForViewType(viewType);
        return viewAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object content) {
        RecyclerViewFeedViewAdapter<FeedContentType> viewAdapter = viewAdapterForContent(content);
        viewAdapter.onBindViewHolder(holder, content);
    }

    @Override
    public void viewWasTappedForContent(FeedContentType content) {
        // Re-emits the child's tap with this adapter as the source of the notification.
        notifyListenersViewWasTappedForContent(content);
    }

    @Override
    public void cleanUp() {
        setViewAdapters(null);
    }
}
