/*
 * Defines the large story cell. A static table maps each paper type name ("Broadsheet", "Post",
 * "Tabloid") to a factory that builds this cell from that paper's own layout, and the current
 * paper-type setting picks which factory is used. createContentItem tags content with the
 * large-story view type. The constructor styles the section label or labels and the headline from
 * font, size, colour and tracking property refs.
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

public class LargeStoryCell extends StoryCell {
    /**
     * Keys must match the exact string the paper-type setting returns. Each factory pairs this
     * class with a different layout resource, so the three paper types differ only in their XML
     * and share the styling done in the constructor.
     */
    public static final Map<String, ? extends ViewManagerFactory<LargeStoryCell>> FACTORIES =
            ImmutableMap.of("Broadsheet", new AbstractViewManagerFactory<>(
                            LargeStoryCell.class, com.solvalor.barcelona.R.layout.cell_story_large_broadsheet),
                    "Post", new AbstractViewManagerFactory<>(
                            LargeStoryCell.class, com.solvalor.barcelona.R.layout.cell_story_large_post),
                    "Tabloid", new AbstractViewManagerFactory<>(
                            LargeStoryCell.class, com.solvalor.barcelona.R.layout.cell_story_large_tabloid));

    /**
     * @return the LargeStoryCell factory for the current paper type.
     */
    public static ViewManagerFactory<LargeStoryCell> getFactoryForCurrentPaperType() {
        // The paper type is read on every call, so a changed setting affects the next factory
        // request. A value outside the three keys makes the immutable map return null.
        return FACTORIES.get(StringRef.PAPER_TYPE.get());
    }

    public static WrappedContent createContentItem(Content content) {
        // The large-story view type is what separates these items from those built by
        // SmallStoryCell.createContentItem.
        return new WrappedContent(ItemViewType.STORY_CELL_LARGE, content);
    }

    public LargeStoryCell(View view) {
        super(view);

        // Styling is skipped when isInEditMode is true, as in a layout editor preview, so the
        // preview shows only what the layout XML sets.
        if (!view.isInEditMode()) {
            LetterSpacingTextView categoryLabelTextView = getCategoryLabelTextView();
            categoryLabelTextView.setTypeface(FontRef.CELL_LARGE_SECTION_NAME.get());
            // A bare float passed to setTextSize is read as scaled pixels, so the ref's number is
            // narrowed to float here.
            categoryLabelTextView.setTextSize(FontSizeRef.CELL_LARGE_SECTION_NAME.get().floatValue());
            categoryLabelTextView.setBackgroundColor(
                    ColorRef.CELL_LARGE_SECTION_NAME_BACKGROUND.get().intValue());
            categoryLabelTextView.setTextColor(ColorRef.CELL_LARGE_SECTION_NAME_TEXT.get().intValue());
            categoryLabelTextView.setSpacing(DoubleRef.CELL_LARGE_SECTION_NAME_TRACKING.get()
                    .floatValue());

            // This second label is optional. When the getter returns null the whole block is
            // skipped, whereas the main label and the title are dereferenced without a check. When
            // the label is present it gets the same five settings as the main label.
            LetterSpacingTextView noFeaturedMediaCategoryLabelTextView =
                    getNoFeaturedMediaCategoryLabelTextView();
            if (noFeaturedMediaCategoryLabelTextView != null) {
                noFeaturedMediaCategoryLabelTextView.setTypeface(FontRef.CELL_LARGE_SECTION_NAME
                        .get());
                noFeaturedMediaCategoryLabelTextView.setTextSize(FontSizeRef
                        .CELL_LARGE_SECTION_NAME.get().floatValue());
                noFeaturedMediaCategoryLabelTextView.setBackgroundColor(
                        ColorRef.CELL_LARGE_SECTION_NAME_BACKGROUND.get().intValue());
                noFeaturedMediaCategoryLabelTextView.setTextColor(ColorRef
                        .CELL_LARGE_SECTION_NAME_TEXT.get().intValue());
                noFeaturedMediaCategoryLabelTextView.setSpacing(
                        DoubleRef.CELL_LARGE_SECTION_NAME_TRACKING.get().floatValue());
            }

            // The headline uses its own large-cell font and size refs. Its colour is left to the
            // layout.
            TextView titleView = getTitleView();
            titleView.setTypeface(FontRef.LARGE_CELL_HEADLINE.get());
            titleView.setTextSize(FontSizeRef.LARGE_CELL_HEADLINE.get().floatValue());
        }
    }
}
