/*
 * A callback through which IndexContent's shared parsing hands its parsed fields to a concrete
 * content class. The caller supplies an implementation of construct, as F2Content does with an
 * anonymous class that forwards every argument to its constructor, so one parser can serve several
 * content types.
 */
package com.solvalor.barcelona.persistence;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.solvalor.barcelona.persistence.model.Author;
import com.solvalor.barcelona.persistence.model.Category;
import com.solvalor.barcelona.persistence.model.ContentElement;
import com.solvalor.barcelona.persistence.model.FeaturedMedia;
import com.solvalor.barcelona.persistence.model.StoryTag;

import java.net.URI;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Builds the concrete content type from the fields IndexContent parsed, in the order of Content's
 * constructor.
 */
public interface IndexContentFactory<M> {
    /**
     * Optional marks fields that the JSON may lack, while id, authors, headline, categories and
     * contentElements arrive unwrapped. Implementations must keep this exact argument order, since
     * many parameters share a type and a swapped pair would still compile.
     */
    M construct(Optional<URI> originURL, Optional<DateTime> modifiedOn, Optional<DateTime> publishedOn,
                String id, ImmutableList<Author> authors, String headline, Optional<String> originUrlPath,
                Optional<String> excerpt, Optional<List<StoryTag>> tags, Optional<List<StoryTag>> mainTaxonomies,
                Collection<Category> categories, Collection<ContentElement> contentElements,
                Optional<FeaturedMedia> featuredMedia, Optional<Boolean> meteredContent, Optional<String> sponsorName,
                Optional<String> wireAuthors, Optional<Boolean> wireContent, Optional<String> projectType);
}
