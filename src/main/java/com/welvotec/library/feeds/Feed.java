/*
 * Base feed holding a content list and its change listeners. Every capability and progress query
 * answers false, so a plain feed reports that it can neither reload nor load more. reload and
 * loadMore only announce a start to each listener; this class never sends the finish, fail or
 * content-update callbacks itself.
 */
package com.welvotec.library.feeds;

import java.util.ArrayList;
import java.util.List;

public class Feed<FeedContentType> {
    /**
     * Stays null until something assigns it; getCount treats null as an empty feed.
     */
    protected List<FeedContentType> content;
    protected List<FeedChangeListener<FeedContentType>> feedChangeListeners = new ArrayList<>();

    public interface FeedChangeListener<FeedContentType> {
        void feedDidStartReload(Feed<FeedContentType> feed);
        void feedDidFinishReload(Feed<FeedContentType> feed);
        void feedDidFailReload(Feed<FeedContentType> feed);

        void feedDidStartLoadMore(Feed<FeedContentType> feed);
        void feedDidFinishLoadMore(Feed<FeedContentType> feed);
        void feedDidFailLoadMore(Feed<FeedContentType> feed);

        void feedDidUpdateContent(Feed<FeedContentType> feed);
    }

    public List<FeedContentType> getContent() {
        return content;
    }

    public int getCount() {
        return content != null ? content.size() : 0;
    }

    public boolean canReload() {
        return false;
    }

    public boolean isReloading() {
        return false;
    }

    public boolean canLoadMore() {
        return false;
    }

    public boolean isLoadingMore(){ return false; }

    public void reload() {
        // Listeners run in the order they were added, on the caller's thread; adding or removing
        // one inside a callback makes the ArrayList iterator throw
        // ConcurrentModificationException.
        for (FeedChangeListener<FeedContentType> listener : feedChangeListeners) {
            listener.feedDidStartReload(this);
        }
    }

    public void loadMore() {
        for (FeedChangeListener<FeedContentType> listener : feedChangeListeners) {
            listener.feedDidStartLoadMore(this);
        }
    }

    public void addFeedChangeListener(FeedChangeListener<FeedContentType> listener) {
        feedChangeListeners.add(listener);
    }

    public void removeFeedChangeListener(FeedChangeListener<FeedContentType> listener) {
        feedChangeListeners.remove(listener);
    }

    public void cleanUp() {
        // Do nothing
    }
}
