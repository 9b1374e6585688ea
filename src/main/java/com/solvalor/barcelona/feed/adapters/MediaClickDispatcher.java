/*
 * A type that accepts one listener object for media-click events.
 */
package com.solvalor.barcelona.feed.adapters;

public interface MediaClickDispatcher {
    void setMediaClickListener(Object clickListener);
}
