package com.solvalor.barcelona.analytics;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.util.List;

/**
 * Bundleable wrapper for information about current navigation context. It Includes information
 * about the story currently being viewed by the user and about index/section context.
 */
public interface NavigationContext extends Serializable {

    /**
     * Intent extra key for the parent context, prefixed with the interface name to avoid clashes.
     */
    public static final String INTENT_KEY_PARENT	= NavigationContext.class.getName() + ".INTENT_KEY_PARENT";

    /**
     * Returns true if this context contains story information.
     */
    public boolean hasStoryContext();

    /**
     * Returns the ID of the current story being viewed by the user.
     */
    public String getStoryID();

    /**
     * Returns the title of the current story being viewed by the user.
     */
    public String getStoryTitle();

    /**
     * Returns the URL path of the story 
     */
    public String getStoryOriginUrlPath();

    /**
     * Returns an ordered list of path components in the current section context.
     */
    public List<String> getSectionPathComponents();

    /**
     * Returns true if this context contains index information.
     */
    public boolean hasIndexContext();

    /**
     * Optional parent context for situations in which the content has been loading into
     * an overlay.
     */
    public Optional<NavigationContext> getParentContext();

}
