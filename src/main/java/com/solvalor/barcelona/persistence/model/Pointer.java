/*
 * Builds a pointer content model from a feed item. The model serves as its own story-detail
 * content and takes its media from the featured media only. The factory checks the item's type and
 * passes a callback to IndexContent.getContentForNode, which parses the shared fields and hands
 * them to this class's constructor. Stream storage writes the superclass state first and this
 * class's version number after it. Unlike Gallery, getAllMedia does not look at the content
 * elements.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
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
 * A pointer to a story published elsewhere, parsed from an item whose "type" is "pointer". It opens
 * in the story screen, which links to its origin URL when it has no body.
 */
public class Pointer extends Content implements StoryDetailContent, Externalizable {

    /**
     * Written after the superclass state. readExternal rejects a stored value greater than this
     * one.
     */
    public static final long modelVersion = 1;

    public static final long serialVersionUID = 300L;

    public static final FromJSONFactory<Pointer> FROM_JSON_FACTORY = new AbstractFromJSONFactory<Pointer>() {
        @Override
        public Pointer createFromJSON(JsonNode theNode) {
            // Throws IllegalArgumentException unless the node's "type" is exactly "pointer".
            Preconditions.checkArgument(Pointer.canParse(theNode));

            // getContentForNode does the shared parsing, and this callback only fixes the result's
            // class as Pointer.
            return IndexContent.getContentForNode(DecoratedJsonNode.decorate(theNode), new IndexContentFactory<Pointer>() {
                @Override
                public Pointer construct(Optional<URI> originURL, Optional<DateTime> modifiedOn, Optional<DateTime> publishedOn,
                                       String id, ImmutableList<Author> authors, String headline, Optional<String> originUrlPath,
                                       Optional<String> excerpt, Optional<List<StoryTag>> tags, Optional<List<StoryTag>> mainTaxonomies,
                                       Collection<Category> categories, Collection<ContentElement> contentElements,
                                       Optional<FeaturedMedia> featuredMedia, Optional<Boolean> meteredContent, Optional<String> sponsorName,
                                       Optional<String> wireAuthors, Optional<Boolean> wireContent, Optional<String> projectType) {
                    return new Pointer(originURL, modifiedOn, publishedOn, id, authors, headline, originUrlPath, excerpt, tags,
                            mainTaxonomies, categories, contentElements, featuredMedia, meteredContent, sponsorName,
                            wireAuthors, wireContent, projectType);
                }
            });
        }
    };

    /**
     * The match is exact and case-sensitive. A missing "type" falls back to "" and returns false
     * instead of throwing.
     */
    public static boolean canParse(JsonNode tree) {
        return tree.path("type").asText("").equals("pointer");
    }

    public Pointer(Optional<URI> originURL, Optional<DateTime> modifiedOn, Optional<DateTime> publishedOn,
            String id, ImmutableList<Author> authors, String headline, Optional<String> originUrlPath,
            Optional<String> excerpt, Optional<List<StoryTag>> tags, Optional<List<StoryTag>> mainTaxonomies,
            Collection<Category> categories, Collection<ContentElement> contentElements,
            Optional<FeaturedMedia> featuredMedia, Optional<Boolean> meteredContent, Optional<String> sponsorName,
            Optional<String> wireAuthors, Optional<Boolean> wireContent, Optional<String> projectType) {
        super(originURL, modifiedOn, publishedOn, id, authors, headline, originUrlPath, excerpt, tags,
                mainTaxonomies, categories, contentElements, featuredMedia, meteredContent, sponsorName,
                wireAuthors, wireContent, projectType);
    }

    /**
     * Needed by Externalizable to create the object before readExternal runs.
     */
    public Pointer() {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Superclass fields go first and the version last. readExternal mirrors this order, and
        // both sides have to change together.
        super.writeExternal(out);
        out.writeLong(modelVersion);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // The check runs only after super has read its fields, because the version sits after them
        // in the stream.
        Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
    }

    /**
     * Media come only from the featured media's own getAllMedia. Body elements are never scanned,
     * so a pointer with images in its body still returns only what its featured media holds.
     */
    @Override
    public List<MediaContentElement> getAllMedia() {
        // A missing featured media gives an empty list.
        return getFeaturedMedia().isPresent() ? getFeaturedMedia().get().getAllMedia() : ImmutableList.<MediaContentElement>of();
    }

    /**
     * Satisfies StoryDetailContent by returning this object, so the story screen reads this
     * object's own fields.
     */
    @Override
    public Content getContent() {
        return this;
    }
}
