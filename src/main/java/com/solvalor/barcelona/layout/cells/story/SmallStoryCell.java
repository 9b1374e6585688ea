/*
 * Defines the small story cell along the same lines as the large one. A static map links each
 * paper type name to a small-cell layout factory, createContentItem tags content with the
 * small-story view type, and the constructor styles the section label and headline from property
 * refs.
 */
package com.solvalor.barcelona.layout.cells.story;

import android.view.View;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.solvalor.barcelona.layout.AbstractViewManagerFactory;
import com.solvalor.barcelona.layout.ViewManagerFactory;
import com.solvalor.barcelona.layout.cells.ItemViewType;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.DoubleRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.propertyManager.StringRef;
import com.solvalor.barcelona.util.LetterSpacingTextView;

import java.util.Map;

public class SmallStoryCell extends StoryCell {
    /**
     * These are the same three paper-type keys as the large cell, each pointing at a small-cell
     * layout.
     */
    public static final Map<String, ? extends ViewManagerFactory<SmallStoryCell>> FACTORIES =
            ImmutableMap.of("Broadsheet", new AbstractViewManagerFactory<>(
                            SmallStoryCell.class, com.solvalor.barcelona.R.layout.cell_story_small_broadsheet),
                    "Post", new AbstractViewManagerFactory<>(
                            SmallStoryCell.class, com.solvalor.barcelona.R.layout.cell_story_small_post),
                    "Tabloid", new AbstractViewManagerFactory<>(
                            SmallStoryCell.class, com.solvalor.barcelona.R.layout.cell_story_small_tabloid));

    /**
     * @return the SmallStoryCell factory for the current paper type.
     */
    public static ViewManagerFactory<SmallStoryCell> getFactoryForCurrentPaperType() {
        // Returns null when the current paper type is not one of the three keys.
        return FACTORIES.get(StringRef.PAPER_TYPE.get());
    }

    public static WrappedContent createContentItem(Content content) {
        // The small-story view type keeps these items apart from large-cell items built from the
        // same Content.
        return new WrappedContent(ItemViewType.STORY_CELL_SMALL, content);
    }

    public SmallStoryCell(View view) {
        super(view);

        // Unlike the large cell, this styling runs even in a layout editor preview. No background
        // colour is set, so the label keeps the background its layout gives it.
        LetterSpacingTextView categoryLabelTextView = getCategoryLabelTextView();
        categoryLabelTextView.setTypeface(FontRef.CELL_SECTION_NAME.get());
        categoryLabelTextView.setTextSize(FontSizeRef.CELL_SECTION_NAME.get().floatValue());
        categoryLabelTextView.setSpacing(DoubleRef.CELL_SMALL_STORY_SECTION_NAME_TRACKING.get()
                .floatValue());
        categoryLabelTextView.setTextColor(ColorRef.CELL_SMALL_SECTION_NAME_TEXT.get().intValue());
        categoryLabelTextView.setSpacing(DoubleRef.CELL_SMALL_STORY_SECTION_NAME_TRACKING.get()
                .floatValue());

        TextView titleView = getTitleView();
        // The font comes from the shared CELL_HEADLINE ref, while the size comes from the
        // small-cell-specific ref.
        titleView.setTypeface(FontRef.CELL_HEADLINE.get());
        titleView.setTextSize(FontSizeRef.CELL_SMALL_HEADLINE.get().floatValue());
    }
}
