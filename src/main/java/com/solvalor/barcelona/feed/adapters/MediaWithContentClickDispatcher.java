/*
 * The type through which the index feed adapter receives its media-click listener.
 */
package com.solvalor.barcelona.feed.adapters;

public interface MediaWithContentClickDispatcher {
    void setMediaClickListener(Object clickListener);
}
