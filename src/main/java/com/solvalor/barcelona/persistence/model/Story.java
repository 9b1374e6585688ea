/*
 * Represents content whose JSON type is exactly "story". FROM_JSON_FACTORY rejects other nodes,
 * then passes the decorated node and a StoryFactory to IndexContent.getContentForNode;
 * StoryFactory.construct forwards every field unchanged to the Story constructor, which hands them
 * all to Content. Serialization writes Content's data first and then this class's own version
 * number, so readExternal reads in that same order. Equality, hashing and text form come straight
 * from Content.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.persistence.FromJSONFactory;
import com.solvalor.barcelona.persistence.IndexContentFactory;
import com.solvalor.barcelona.persistence.StoryDetailContent;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Defines a Story. A Story is derived from Content and is
 * constructed through the {@link com.solvalor.barcelona.persistence.model.IndexContent} class
 * using a concrete {@link com.solvalor.barcelona.persistence.IndexContentFactory} for completion.
 * Other specific content types are derived from Content and similarly constructed
 * through IndexContent, such as {@link com.solvalor.barcelona.persistence.model.SunshineGirl}.
 *
 * A Story is essentially the same as Content but also contains a static factory for
 * consuming Stories in JSON format through the {@link #FROM_JSON_FACTORY}.
 *
 * To create a Story object use this factory, which hands a concrete factory
 * to IndexContent to construct the object.
 *
 */
public final class Story extends Content implements StoryDetailContent, Externalizable {

    /**
     * Appended after Content's data by writeExternal and checked last by readExternal.
     */
    public static final long modelVersion = 1;

    public static final long serialVersionUID = 300L;

    public static final FromJSONFactory<Story> FROM_JSON_FACTORY = new AbstractFromJSONFactory<Story>() {
        @Override
        public Story createFromJSON(JsonNode theNode) {

            // checkArgument throws IllegalArgumentException for any node whose type is not
            // "story".
            Preconditions.checkArgument(Story.canParse(theNode));

            // storyFactory is read here at call time, after class initialization finishes, so its
            // declaration below FROM_JSON_FACTORY does not leave it null.
            return IndexContent.getContentForNode(DecoratedJsonNode.decorate(theNode), Story.storyFactory);
        }
    };

    public static boolean canParse(JsonNode tree) {
        // asText("") turns a missing type into an empty string, so the check returns false instead
        // of throwing; the match is case-sensitive, so "Story" is not accepted.
        return tree.path("type").asText("").equals("story");
    }

    public Story(Optional<URI> originURL, Optional<DateTime> modifiedOn, Optional<DateTime> publishedOn,
                 String id, ImmutableList<Author> authors, String headline,
                 Optional<String> originUrlPath, Optional<String> excerpt, Optional<List<StoryTag>> tags,
                 Optional<List<StoryTag>> mainTaxonomies, Collection<Category> categories,
                 Collection<ContentElement> contentElements,
                 Optional<FeaturedMedia> featuredMedia, Optional<Boolean> meteredContent,
                 Optional<String> sponsorName, Optional<String> wireAuthors, Optional<Boolean> wireContent,
                 Optional<String> projectType) {

        super(originURL, modifiedOn, publishedOn, id, authors, headline,
                originUrlPath, excerpt, tags, mainTaxonomies, categories, contentElements,
                featuredMedia, meteredContent, sponsorName, wireAuthors, wireContent, projectType);
    }


    public Story() {
    }

    /**
     * Handed to IndexContent.getContentForNode so that the shared builder ends in a Story; it does
     * nothing beyond the constructor call.
     */
    private static class StoryFactory implements IndexContentFactory<Story> {

        @Override
        public Story construct(Optional<URI> originURL, Optional<DateTime> modifiedOn, Optional<DateTime> publishedOn,
                               String id, ImmutableList<Author> authors, String headline,
                               Optional<String> originUrlPath, Optional<String> excerpt,
                               Optional<List<StoryTag>> tags, Optional<List<StoryTag>> mainTaxonomies,
                               Collection<Category> categories,
                               Collection<ContentElement> contentElements,
                               Optional<FeaturedMedia> featuredMedia, Optional<Boolean> meteredContent,
                               Optional<String> sponsorName, Optional<String> wireAuthors,
                               Optional<Boolean> wireContent, Optional<String> projectType) {

            return new Story(originURL, modifiedOn, publishedOn, id, authors, headline,
                    originUrlPath, excerpt, tags, mainTaxonomies, categories, contentElements,
                    featuredMedia, meteredContent, sponsorName, wireAuthors, wireContent, projectType);
        }

    }

    private static IndexContentFactory<Story> storyFactory = new StoryFactory();

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Content's fields go first, so a reader must restore them before it reaches this version
        // long.
        super.writeExternal(out);

        // write a long for the concrete model version
        out.writeLong(modelVersion);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        long version = in.readLong();
        // A stream from a newer Story model throws IllegalStateException only after Content's
        // fields have already been read.
        Preconditions.checkState(version <= modelVersion, "Unable to deserialize a newer version of the model");


    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public List<MediaContentElement> getAllMedia() {
        // Never returns null: absent featured media gives an empty list, and present featured
        // media whose getAllMedia returns null also gives an empty list.
        return getFeaturedMedia().transform(new Function<FeaturedMedia, List<MediaContentElement>>() {
            @Override
            public List<MediaContentElement> apply(FeaturedMedia input) {
                return MoreObjects.firstNonNull(input.getAllMedia(), ImmutableList.<MediaContentElement>of());
            }
        }).or(ImmutableList.<MediaContentElement>of());
    }

    @Override
    public Content getContent() {
        // A Story serves as its own Content for StoryDetailContent callers.
        return this;
    }
}
