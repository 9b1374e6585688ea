/*
 * Navigation context for one story: it stores the story ID, title and origin URL path given at
 * construction, returns them unchanged, and always reports story context. Index context and
 * section path come from AbstractNavigationContext.
 */
package com.solvalor.barcelona.analytics;

import com.google.common.base.Optional;

public class StoryNavigationContext extends AbstractNavigationContext {

	public static final long serialVersionUID = 1L;

	private final String storyID;

	private final String storyTitle;

	private final String storyOriginUrlPath;

	public StoryNavigationContext(Optional<NavigationContext> parentContext, String storyID, String storyTitle, String storyOriginUrlPath) {
		super(parentContext);
		this.storyID = storyID;
		this.storyTitle = storyTitle;
		this.storyOriginUrlPath = storyOriginUrlPath;
	}

	public String getStoryID() {
		return storyID;
	}

	public String getStoryTitle() {
		return storyTitle;
	}

	public String getStoryOriginUrlPath() {
		return storyOriginUrlPath;
	}

	public boolean hasStoryContext() {
		return true;
	}

}
