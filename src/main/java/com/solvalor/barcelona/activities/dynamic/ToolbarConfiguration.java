package com.solvalor.barcelona.activities.dynamic;

import android.graphics.Typeface;

import com.google.common.base.Optional;

/**
 * How the toolbar should look for the content being shown: title, masthead and title styling.
 * Absent typeface or font size means the screen's default is used.
 */
public interface ToolbarConfiguration {
    Optional<String> getToolbarTitle();

    boolean shouldShowMasthead();

    /**
     * DynamicFragmentController's default delegate applies this with String.toUpperCase.
     */
    boolean toolbarTitleAllUppercase();

    Optional<Typeface> getTypefaceForTitle();

    /**
     * Absent values fall back to the section navbar title font and size in the default delegate.
     */
    Optional<Float> getFontSizeForTitle();
}
