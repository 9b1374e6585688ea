/*
 * Represents a gallery embedded in a story body. The factory reads the element's id, origin id,
 * title and nested media, and getAllMedia hands those media to viewers. Storage uses a
 * version-first Externalizable layout whose read order mirrors the write order. Injection into the
 * web view is refused by throwing, and equality and hashing cover all four fields, media included.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.welvotec.library.hybridwebview.HybridWebView;
import com.welvotec.library.hybridwebview.NativeViewOrHtml;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.persistence.FromJSONFactory;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

/**
 * A gallery inside a story body, parsed from an element whose "type" is "gallery"; its media are
 * the image and video elements of its "content_elements".
 */
public class GalleryContentElement implements ContentElement, MediaContentListProvider, Externalizable {
    public static final long serialVersionUID = 300L;
    /**
     * Written first in the stream. readExternal accepts this value or a lower one and throws
     * IllegalStateException for a higher one.
     */
    public static final long modelVersion = 1L;

    /**
     * Media elements that fail to parse or are of another type are skipped.
     */
    public static final FromJSONFactory<GalleryContentElement> FROM_JSON_FACTORY = new AbstractFromJSONFactory<GalleryContentElement>() {
        @Override
        public GalleryContentElement createFromJSON(JsonNode json) {
            // Throws IllegalArgumentException unless "type" is exactly "gallery".
            Preconditions.checkArgument(canParse(json));
            DecoratedJsonNode node = DecoratedJsonNode.decorate(json);
            // getOriginalNode unwraps the decorated node, because the media collection factory
            // takes a plain JsonNode.
            List<MediaContentElement> media = MediaContentElement.FROM_JSON_FACTORY
                    .createCollectionFromJSON(node.path("content_elements").getOriginalNode()).getContent();
            // The three text values are read with optText and fill the Optional fields. Only the
            // media list is passed on as a plain list.
            return new GalleryContentElement(node.path("_id").optText(), node.path("origin_id").optText(),
                    node.path("title").optText(), media);
        }
    };

    /**
     * These fields are set only by the full constructor and by readExternal. The no-arg
     * constructor leaves all four null until readExternal runs.
     */
    private Optional<String> id;
    private Optional<String> galleryId;
    private Optional<String> title;
    private List<MediaContentElement> media;

    public static boolean canParse(JsonNode json) {
        return json.path("type").asText("").equals("gallery");
    }

    public GalleryContentElement() {
    }

    public GalleryContentElement(Optional<String> id, Optional<String> galleryId, Optional<String> title, List<MediaContentElement> media) {
        this.id = id;
        this.galleryId = galleryId;
        this.title = title;
        // ImmutableList.copyOf gives a list that later changes to the caller's list cannot reach.
        // A null media entry throws NullPointerException here.
        this.media = ImmutableList.copyOf(media);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Version first, then id, galleryId, title and media. readExternal reads and casts them in
        // exactly this order, so reordering either side breaks data already stored.
        out.writeLong(modelVersion);
        out.writeObject(id);
        out.writeObject(galleryId);
        out.writeObject(title);
        out.writeObject(media);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // A newer version throws before any field is read, which leaves all fields null.
        Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
        id = (Optional<String>) in.readObject();
        galleryId = (Optional<String>) in.readObject();
        title = (Optional<String>) in.readObject();
        // The cast is unchecked, so a list holding other element types would fail only when one of
        // its elements is used.
        media = (List<MediaContentElement>) in.readObject();
    }

    /**
     * A gallery is shown as a native gallery preview, never as HTML.
     */
    @Override
    public NativeViewOrHtml makeInjectable(HybridWebView hybridWebView) {
        // Callers must deal with galleries before asking body elements for injectables, because
        // every call ends in this throw.
        throw new UnsupportedOperationException("makeInjectable method should never be called on a GalleryContentElement");
    }

    @Override
    public List<MediaContentElement> getAllMedia() {
        // Returns the stored list itself; after readExternal, that is the list read from the
        // stream.
        return media;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof keeps equals symmetric if a subclass
        // ever overrides it.
        if (o == null || getClass() != o.getClass()) return false;

        GalleryContentElement that = (GalleryContentElement) o;
        // media is compared with List.equals, element by element and in order, so the same media
        // in a different order makes two elements unequal.
        return Objects.equal(id, that.id) && Objects.equal(galleryId, that.galleryId)
                && Objects.equal(title, that.title) && Objects.equal(media, that.media);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, galleryId, title, media);
    }

    @Override
    public String toString() {
        return "GalleryContentElement{" +
                "id=" + id +
                ", galleryId=" + galleryId +
                ", title=" + title +
                ", media=" + media +
                '}';
    }
}
