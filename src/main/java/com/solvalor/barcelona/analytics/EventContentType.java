/*
 * Content kinds that AnalyticsManager maps to page types and event names.
 */
package com.solvalor.barcelona.analytics;

public enum EventContentType {
	Index,
	IndexClose,
	Story,
	StoryClose,
	ScrollingMedia,
	Photo,
	Video,
	Scroll,
	Other;
}
