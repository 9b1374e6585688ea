/*
 * Abstract view side of a feed list: implementations create and bind view holders and report view
 * types for content. A tap is reported through notifyListenersViewWasTappedForContent, which
 * passes the content to every registered listener in order. cleanUp drops all listeners at once.
 */
package com.welvotec.library.feeds;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerViewFeedViewAdapter<FeedContentType> {

    public interface RecyclerViewFeedViewAdapterListener<FeedContentType> {
        void viewWasTappedForContent(FeedContentType content);
    }

    private List<RecyclerViewFeedViewAdapterListener<FeedContentType>> listeners = new ArrayList<>();

    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType);
    /**
     * Content arrives as Object rather than FeedContentType, so implementations must cast it
     * themselves.
     */
    public abstract void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Object content);
    public abstract boolean acceptsContent(Object content);
    public abstract int getItemViewType(Object content);
    public abstract boolean canBindViewType(int viewType);

    public void addListener(RecyclerViewFeedViewAdapterListener<FeedContentType> listener) {
        listeners.add(listener);
    }

    public void removeListener(RecyclerViewFeedViewAdapterListener<FeedContentType> listener) {
        listeners.remove(listener);
    }

    protected void notifyListenersViewWasTappedForContent(FeedContentType content) {
        for (RecyclerViewFeedViewAdapterListener<FeedContentType> listener : listeners) {
           listener.viewWasTappedForContent(content);
       }
   }

    /**
     * After this, taps reach no listener until new ones are added.
     */
    public void cleanUp() {
        listeners.clear();
    }
}
