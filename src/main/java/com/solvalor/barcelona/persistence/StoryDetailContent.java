package com.solvalor.barcelona.persistence;

import com.solvalor.barcelona.persistence.model.Content;

/**
 * Content that opens in the story detail screen.
 */
public interface StoryDetailContent {
    Content getContent();
}
