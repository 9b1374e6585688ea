package com.solvalor.barcelona.feed.transformers;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.welvotec.library.feeds.FeedTransformer;
import com.solvalor.barcelona.layout.cells.story.LargeStoryCell;
import com.solvalor.barcelona.layout.cells.story.SmallStoryCell;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.Gallery;
import com.solvalor.barcelona.persistence.model.Pointer;
import com.solvalor.barcelona.persistence.model.Story;
import com.solvalor.barcelona.persistence.model.SunshineGirl;
import com.solvalor.barcelona.tweaks.BarcelonaTweaks;
import com.solvalor.barcelona.tweaks.TweakyContentGenerator;
import com.solvalor.barcelona.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A IndexTransformer instance takes a list of Content items and
 * returns a new list of large / small story cell view models which is suitable
 * for displaying in feeds.
 */
public class IndexTransformer extends FeedTransformer<Content, Object> {

    @Override
    public List<Object> transformedContentForOriginalContent(List<Content> content) {

        // If we are in tweak mode, add a bunch of different types of tweak content to the beginning.
        if(BarcelonaTweaks.areTweaksEnabled()) {
            // The returned list is modified in place; the real content is appended after the tweak
            // items.
            ArrayList<Content> groupedContent = TweakyContentGenerator.getTweakyContent();
            groupedContent.addAll(content);
            content = groupedContent;
        }

        // Filter the objects so only the objects we want to display appear
        ImmutableList.Builder<Object> builder = ImmutableList.builder();
        // Only Story, Gallery, SunshineGirl and Pointer items are shown; all others are dropped
        // before grouping.
        List<Content> filteredContent = FluentIterable.from(content).filter(new Predicate<Content>() {
            @Override
            public boolean apply(Content obj) {
                return obj instanceof Story || obj instanceof Gallery || obj instanceof SunshineGirl || obj instanceof Pointer;
            }
        }).toList();

        if(filteredContent.isEmpty()) {
            return builder.build();
        }

        // Add sub-sections of large / small stories until all the content is used...
        int index = 0;
        // Every call consumes at least one item, so the loop always ends.
        while(index < filteredContent.size()) {
            index = addStorySubsection(builder, filteredContent, index);
        }

        // Copied into an ArrayList because the result type is a mutable List and later
        // transformers may insert into it.
        return new ArrayList<>(builder.build());
    }

    /**
     * Adds one large cell then up to 3 small cells, or 4 for tabloid papers; returns the index of
     * the first unused item. For 10 items on a broadsheet this gives groups of 4, 4 and 2.
     */
    private int addStorySubsection(ImmutableList.Builder<Object> builder, List<Content> filteredContent, int index) {

        if(index >= filteredContent.size()) {
            return index;
        }

        int startIndex = index;

        // Add large cell for first story...
        builder.add(LargeStoryCell.createContentItem(filteredContent.get(startIndex)));
        index = startIndex + 1;

        // Add small cells for the following stories...
        int numberOfSmallStories = Util.paperIsTabloid() ? 4 : 3;
        for(int i = 0; i < numberOfSmallStories && index < filteredContent.size(); ++i, ++index) {
            builder.add(SmallStoryCell.createContentItem(filteredContent.get(index)));
        }

        return index;
    }

    @Override
    public void cleanUp() {

    }
}
