/*
 * Abstract mapping from one feed content list to another, together with a list of change
 * listeners. Subclasses supply the mapping and cleanUp. signalContentChanged tells every
 * registered listener, in registration order, that the transformed content has changed.
 */
package com.welvotec.library.feeds;

import java.util.ArrayList;
import java.util.List;

public abstract class FeedTransformer<UnderlyingContentType, OutputContentType> {

    public interface FeedTransformerChangeListener<UnderlyingContentType, OutputContentType> {
        void feedTransformerContentDidChange(FeedTransformer<UnderlyingContentType, OutputContentType> transformer);
    }

    /**
     * Duplicates are allowed; removeChangeListener removes only the first matching entry.
     */
    protected List<FeedTransformerChangeListener<UnderlyingContentType, OutputContentType>> changeListeners = new ArrayList<>();

    public void addChangeListener(FeedTransformerChangeListener<UnderlyingContentType, OutputContentType> listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(FeedTransformerChangeListener<UnderlyingContentType, OutputContentType> listener) {
        changeListeners.remove(listener);
    }

    public abstract List<OutputContentType> transformedContentForOriginalContent(List<UnderlyingContentType> originalContent);

    public void signalContentChanged() {
        for (FeedTransformerChangeListener<UnderlyingContentType, OutputContentType> listener : changeListeners) {
            listener.feedTransformerContentDidChange(this);
        }
    }

    public abstract void cleanUp();

}
