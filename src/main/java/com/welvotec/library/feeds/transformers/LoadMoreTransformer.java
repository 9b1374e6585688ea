/*
 * Appends one shared load-more marker after non-empty feed content. The marker keeps a Normal or
 * Failed state, and the three feed-event methods move it between the two. A content change is
 * signalled only when the state really flips, so repeated events cause no extra work.
 */
package com.welvotec.library.feeds.transformers;

import com.welvotec.library.feeds.FeedTransformer;

import java.util.ArrayList;
import java.util.List;

public class LoadMoreTransformer<UnderlyingContentType> extends FeedTransformer<UnderlyingContentType, Object> {

    public enum LoadMoreState {
        Failed,
        Normal
    }

    public class LoadMoreModel {
        public LoadMoreState currentState = LoadMoreState.Normal;
    }

    /**
     * The same instance is appended every time, so a state change shows on the marker already in
     * the output.
     */
    private LoadMoreModel loadMoreModel;

    public LoadMoreTransformer() {
        this.loadMoreModel = new LoadMoreModel();
    }

    @Override
    public List<Object> transformedContentForOriginalContent(List<UnderlyingContentType> content) {

        // An empty list is returned as is, with no marker, so an empty feed shows no load-more
        // row.
        if (content.size() <= 0) {
            return (List<Object>)content;
        }

        List<Object> outputContent = new ArrayList<>();
        outputContent.addAll(content);

        // Skips a second marker when the last item already is one; for example, [a, b] becomes [a,
        // b, marker].
        if (content.get(content.size() - 1).getClass() != LoadMoreModel.class) {
            outputContent.add(this.loadMoreModel);
        }

        return outputContent;
    }

    @Override
    public void cleanUp() { }

    public void feedDidFailLoadMore() {
        // Signals only on the Normal to Failed transition; a repeated failure changes nothing.
        if (this.loadMoreModel.currentState != LoadMoreState.Failed) {
            this.loadMoreModel.currentState = LoadMoreState.Failed;
            signalContentChanged();
        }
    }

    public void feedDidStartLoadMore() {
        // Both start and finish clear a failure back to Normal, but only when it was Failed.
        if (this.loadMoreModel.currentState == LoadMoreState.Failed) {
            this.loadMoreModel.currentState = LoadMoreState.Normal;
            signalContentChanged();
        }
    }

    public void feedDidFinishLoadMore() {
        if (this.loadMoreModel.currentState == LoadMoreState.Failed) {
            this.loadMoreModel.currentState = LoadMoreState.Normal;
            signalContentChanged();
        }
    }
}
