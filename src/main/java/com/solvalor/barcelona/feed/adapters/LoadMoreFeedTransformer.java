/*
 * Adds one load-more marker after the items of a transformed feed while the monitored feed may
 * still have more pages. It listens to the monitored feed's reload and load-more events and
 * records the outcome of the last load-more. After each change it signals a content change, so the
 * marker's presence is checked again. The marker is left out when the list is empty, when the
 * monitored feed is a curated index, or when the last load-more added nothing. cleanUp detaches
 * the listener.
 */
package com.solvalor.barcelona.feed.adapters;

import com.google.common.collect.ImmutableList;
import com.welvotec.library.feeds.Feed;
import com.welvotec.library.feeds.FeedTransformer;
import com.solvalor.barcelona.feed.IndexFeed;
import com.solvalor.barcelona.requests.IndexDefinition;

import java.util.ArrayList;
import java.util.List;

public class LoadMoreFeedTransformer<MonitoredFeedContentType, UnderlyingContentType> extends FeedTransformer<UnderlyingContentType, Object> {

    /**
     * The feed whose events drive the status. Its item type may differ from that of the content
     * being transformed.
     */
    private final Feed<MonitoredFeedContentType> monitoredFeed;

    /**
     * One marker instance serves the whole life of this transformer. The view adapter reaches the
     * status through it.
     */
    private final LoadMoreModel loadMoreModel = new LoadMoreModel();

    private LoadStatus lastLoadStatus = LoadStatus.NoAttempt;

    public enum LoadStatus {
        NoAttempt, Failure, SuccessWithContent, SuccessWithNoContent
    }

    public LoadMoreFeedTransformer(Feed<MonitoredFeedContentType> monitoredFeed) {
        super();
        this.monitoredFeed = monitoredFeed;
        // The feedChangeListener field initializer has already run at this point, because instance
        // initializers run before the constructor body.
        this.monitoredFeed.addFeedChangeListener(this.feedChangeListener);
    }

    private Feed.FeedChangeListener<MonitoredFeedContentType> feedChangeListener = new Feed.FeedChangeListener<MonitoredFeedContentType>() {

        // Feed size taken when a load-more starts, used later to tell whether any items were
        // added.
        private int lastKnownContentSize;

        @Override
        public void feedDidStartReload(Feed<MonitoredFeedContentType> feed) {

        }

        @Override
        public void feedDidFinishReload(Feed<MonitoredFeedContentType> feed) {
            // A finished reload resets the status, so the marker appears again for the fresh first
            // page.
            LoadMoreFeedTransformer.this.lastLoadStatus = LoadStatus.NoAttempt;
            LoadMoreFeedTransformer.this.signalContentChanged();
        }

        @Override
        public void feedDidFailReload(Feed<MonitoredFeedContentType> feed) {
        }

        @Override
        public void feedDidUpdateContent(Feed<MonitoredFeedContentType> feed) {
        }

        @Override
        public void feedDidStartLoadMore(Feed<MonitoredFeedContentType> feed) {
            this.lastKnownContentSize = feed.getContent().size();
            LoadMoreFeedTransformer.this.signalContentChanged();
        }

        @Override
        public void feedDidFinishLoadMore(Feed<MonitoredFeedContentType> feed) {
            // Compares the size with the snapshot. For example, 20 before and 20 after gives
            // SuccessWithNoContent, which hides the marker; 20 then 40 gives SuccessWithContent.
            if (feed.getContent().size() == this.lastKnownContentSize) {
                LoadMoreFeedTransformer.this.lastLoadStatus = LoadStatus.SuccessWithNoContent;
            }
            else {
                LoadMoreFeedTransformer.this.lastLoadStatus = LoadStatus.SuccessWithContent;
            }
            LoadMoreFeedTransformer.this.signalContentChanged();
        }

        @Override
        public void feedDidFailLoadMore(Feed<MonitoredFeedContentType> feed) {
            // A failure keeps the marker in the list. The view adapter then reads this status to
            // hide its progress bar.
            LoadMoreFeedTransformer.this.lastLoadStatus = LoadStatus.Failure;
            LoadMoreFeedTransformer.this.signalContentChanged();
        }
    };

    @Override
    public List<Object> transformedContentForOriginalContent(List<UnderlyingContentType> originalContent) {
        // An empty original list yields an empty immutable list, so no marker is shown on its own.
        if (originalContent.size() > 0) {
            List<Object> newList = new ArrayList<>();
            newList.addAll(originalContent);
            if (monitoredFeed instanceof IndexFeed && ((IndexFeed) monitoredFeed).getIndexType() == IndexDefinition.IndexType.CURATED) {
                //do not add load more model to curated index types
            }
            else {
                // Failure, SuccessWithContent and NoAttempt all add the marker and fall through
                // into the empty SuccessWithNoContent case. SuccessWithNoContent is the only
                // status that adds nothing.
                switch (this.lastLoadStatus) {
                    case Failure:
                    case SuccessWithContent:
                    case NoAttempt:
                        newList.add(this.loadMoreModel);
                    case SuccessWithNoContent:
                        //don't add anything.
                }
            }
            return newList;
        }
        return ImmutableList.of();
    }

    @Override
    public void cleanUp() {
        // Removes the listener added in the constructor, so the monitored feed no longer calls
        // into this transformer.
        this.monitoredFeed.removeFeedChangeListener(this.feedChangeListener);
    }

    public LoadStatus getLastLoadStatus() {
        return this.lastLoadStatus;
    }

    public Feed<MonitoredFeedContentType> getMonitoredFeed() {
        return this.monitoredFeed;
    }

    /**
     * An inner class, so each marker is tied to the transformer that created it and getTransformer
     * can return it.
     */
    public class LoadMoreModel {

        public LoadMoreModel() {

        }

        public LoadMoreFeedTransformer<MonitoredFeedContentType, UnderlyingContentType> getTransformer() {
            return LoadMoreFeedTransformer.this;
        }
    }
}
