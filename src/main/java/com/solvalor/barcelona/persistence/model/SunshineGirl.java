/*
 * Represents content whose JSON type is exactly "sunshinegirl". FROM_JSON_FACTORY refuses any
 * other node, then gives the decorated node and a SunshineGirlFactory to
 * IndexContent.getContentForNode; the factory's construct passes every field unchanged to the
 * SunshineGirl constructor, which forwards them all to Content. writeExternal stores Content's
 * data first and then this class's version number, and readExternal reads them back in that order.
 * toString, equals and hashCode are taken directly from Content.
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
 * Defines a SunshineGirl. A SunshineGirl is derived from Content and is
 * constructed through the {@link com.solvalor.barcelona.persistence.model.IndexContent} class
 * using a concrete {@link com.solvalor.barcelona.persistence.IndexContentFactory} for completion.
 *
 * A SunshineGirl is essentially the same as Content but also contains a static factory for
 * consuming SunshineGirls in JSON format through the {@link #FROM_JSON_FACTORY}.
 *
 * To create a SunshineGirl object use this factory, which hands a concrete factory
 * to IndexContent to construct the object.
 *
 */
public class SunshineGirl extends Content implements StoryDetailContent, Externalizable {

    /**
     * Written after Content's data and checked last when reading, separately from any version
     * Content keeps.
     */
    public static final long modelVersion = 1;

    public static final long serialVersionUID = 300L;

    public static final FromJSONFactory<SunshineGirl> FROM_JSON_FACTORY = new AbstractFromJSONFactory<SunshineGirl>() {
        @Override
        public SunshineGirl createFromJSON(JsonNode theNode) {

            // A node with any other type fails here with IllegalArgumentException before any field
            // is read.
            Preconditions.checkArgument(SunshineGirl.canParse(theNode));

            // sunshineGirlFactory is looked up when this method runs, so declaring it after
            // FROM_JSON_FACTORY does not leave it null.
            return IndexContent.getContentForNode(DecoratedJsonNode.decorate(theNode), SunshineGirl.sunshineGirlFactory);
        }
    };

    public static boolean canParse(JsonNode tree) {
        // A missing type becomes an empty string through asText(""), giving false rather than an
        // exception; "SunshineGirl" or "sunshine_girl" would also give false, since the match is
        // exact.
        return tree.path("type").asText("").equals("sunshinegirl");
    }

    public SunshineGirl(Optional<URI> originURL, Optional<DateTime> modifiedOn, Optional<DateTime> publishedOn,
                        String id, ImmutableList<Author> authors, String headline,
                        Optional<String> originUrlPath, Optional<String> excerpt, Optional<List<StoryTag>> tags, Optional<List<StoryTag>> mainTaxonomies, Collection<Category> categories,
                        Collection<ContentElement> contentElements,
                        Optional<FeaturedMedia> featuredMedia, Optional<Boolean> meteredContent,
                        Optional<String> sponsorName, Optional<String> wireAuthors, Optional<Boolean> wireContent,
                        Optional<String> projectType) {

        super(originURL, modifiedOn, publishedOn, id, authors, headline,
                originUrlPath, excerpt, tags, mainTaxonomies, categories, contentElements,
                featuredMedia, meteredContent, sponsorName, wireAuthors, wireContent, projectType);
    }

    public SunshineGirl() {
    }

    /**
     * Passed to IndexContent.getContentForNode so that the shared builder produces a SunshineGirl;
     * it only calls the constructor.
     */
    private static class SunshineGirlFactory implements IndexContentFactory<SunshineGirl> {

        @Override
        public SunshineGirl construct(Optional<URI> originURL, Optional<DateTime> modifiedOn, Optional<DateTime> publishedOn,
                               String id, ImmutableList<Author> authors, String headline,
                               Optional<String> originUrlPath, Optional<String> excerpt,
                               Optional<List<StoryTag>> tags, Optional<List<StoryTag>> mainTaxonomies,
                               Collection<Category> categories,
                               Collection<ContentElement> contentElements,
                               Optional<FeaturedMedia> featuredMedia, Optional<Boolean> meteredContent,
                               Optional<String> sponsorName, Optional<String> wireAuthors,
                               Optional<Boolean> wireContent, Optional<String> projectType) {

            return new SunshineGirl(originURL, modifiedOn, publishedOn, id, authors, headline,
                    originUrlPath, excerpt, tags, mainTaxonomies, categories, contentElements,
                    featuredMedia, meteredContent, sponsorName, wireAuthors, wireContent, projectType);
        }

    }

    private static IndexContentFactory<SunshineGirl> sunshineGirlFactory = new SunshineGirlFactory();

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The superclass data is written before this class's version, and a reader must consume it
        // in that same order.
        super.writeExternal(out);

        // write a long for the concrete model version
        out.writeLong(modelVersion);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        long version = in.readLong();
        // A newer SunshineGirl model throws IllegalStateException, but only after Content's fields
        // have been read.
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
        // Always yields a list: when featured media is absent, or its getAllMedia returns null,
        // the result is an empty list.
        return getFeaturedMedia().transform(new Function<FeaturedMedia, List<MediaContentElement>>() {
            @Override
            public List<MediaContentElement> apply(FeaturedMedia input) {
                return MoreObjects.firstNonNull(input.getAllMedia(), ImmutableList.<MediaContentElement>of());
            }
        }).or(ImmutableList.<MediaContentElement>of());
    }

    @Override
    public Content getContent() {
        // A SunshineGirl acts as its own Content for StoryDetailContent callers.
        return this;
    }

}
