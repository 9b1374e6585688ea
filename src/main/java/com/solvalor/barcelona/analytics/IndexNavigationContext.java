/*
 * Navigation context for a section index: it holds an immutable copy of the section path given at
 * construction and returns a fresh copy on each read. It reports index but not story context, and
 * every story accessor throws UnsupportedOperationException.
 */
package com.solvalor.barcelona.analytics;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class IndexNavigationContext extends AbstractNavigationContext {

	public static final long serialVersionUID = 1L;

	private final List<String> sectionPathComponents;

	public IndexNavigationContext(Optional<NavigationContext> parentContext, List<String> sectionPathComponents) {
		super(parentContext);
		// Copying means later changes to the caller's list do not affect this context;
		// ImmutableList.copyOf throws on null elements.
		this.sectionPathComponents = ImmutableList.copyOf(sectionPathComponents);
	}

	public String getStoryID() {
		throw new UnsupportedOperationException("No story context available");
	}

	public String getStoryTitle() {
		throw new UnsupportedOperationException("No story context available");
	}

	public String getStoryOriginUrlPath() {
		throw new UnsupportedOperationException("No story context available");
	}

	public List<String> getSectionPathComponents() {
		return ImmutableList.copyOf(sectionPathComponents);
	}

	public boolean hasIndexContext() {
		return true;
	}

	public boolean hasStoryContext() {
		return false;
	}

}
