/*
 * Holds up to one image, one gallery and one video picked from a featured_media JSON value, and
 * lists them as media for viewers. FROM_JSON_FACTORY parses each child through ContentElement's
 * factory and keeps the first of each kind, giving absent when it finds none, so collection
 * parsing drops such items. Instances are written as a version number followed by the three
 * Optionals, read back in that order, and compared on all three fields.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.solvalor.barcelona.persistence.AbstractSkipMissingFromJSONFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

/**
 * The media a content item leads with: an image, a gallery and a video, each optional.
 */
public class FeaturedMedia implements Externalizable, MediaContentListProvider {
    public static final long serialVersionUID = 300L;
    /**
     * Written first; readExternal rejects a stream whose version is greater.
     */
    public static final long modelVersion = 1L;

    /**
     * Reads the elements of the featured_media object or array as content elements and keeps the
     * first image, gallery and video; absent when it holds none of them.
     */
    public static final AbstractSkipMissingFromJSONFactory<FeaturedMedia> FROM_JSON_FACTORY = new AbstractSkipMissingFromJSONFactory<FeaturedMedia>() {
        @Override
        public Optional<FeaturedMedia> optionalCreateFromJSON(JsonNode json) {
            Optional<ImageContentElement> image = Optional.absent();
            Optional<GalleryContentElement> gallery = Optional.absent();
            Optional<VideoContentElement> video = Optional.absent();
            // Iterating a JsonNode visits an object's values or an array's elements; a scalar or
            // missing node has no children, so the result is absent.
            for (JsonNode node : json) {
                // A null result, or an element that is none of the three kinds, fails every
                // instanceof test below and is skipped.
                ContentElement element = ContentElement.FROM_JSON_FACTORY.createFromJSON(node);
                // The isPresent guards keep the first of each kind: for [image A, image B, video
                // V] the result holds A and V, and B is dropped.
                if (element instanceof ImageContentElement && !image.isPresent()) {
                    image = Optional.of((ImageContentElement) element);
                } else if (element instanceof GalleryContentElement && !gallery.isPresent()) {
                    gallery = Optional.of((GalleryContentElement) element);
                } else if (element instanceof VideoContentElement && !video.isPresent()) {
                    video = Optional.of((VideoContentElement) element);
                }
            }
            if (!image.isPresent() && !gallery.isPresent() && !video.isPresent()) {
                return Optional.absent();
            }
            return Optional.of(new FeaturedMedia(image, gallery, video));
        }
    };

    /**
     * The no-argument constructor leaves these fields null until readExternal fills them;
     * getAllMedia assumes they are set.
     */
    private Optional<ImageContentElement> image;
    private Optional<GalleryContentElement> gallery;
    private Optional<VideoContentElement> video;

    /**
     * Externalizable creates the object with this constructor before calling readExternal.
     */
    public FeaturedMedia() {
    }

    public FeaturedMedia(Optional<ImageContentElement> image, Optional<GalleryContentElement> gallery, Optional<VideoContentElement> video) {
        this.image = image;
        this.gallery = gallery;
        this.video = video;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The order must match readExternal: version, image, gallery, video. Each Optional is
        // written as an object, which works because Guava's Optional is Serializable.
        out.writeLong(modelVersion);
        out.writeObject(image);
        out.writeObject(gallery);
        out.writeObject(video);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
        // The casts check only that each value is an Optional; the element type is not checked
        // here, hence the suppressed warning.
        image = (Optional<ImageContentElement>) in.readObject();
        gallery = (Optional<GalleryContentElement>) in.readObject();
        video = (Optional<VideoContentElement>) in.readObject();
    }

    public Optional<ImageContentElement> getImage() {
        return image;
    }

    public Optional<VideoContentElement> getVideo() {
        return video;
    }

    /**
     * The image, then the gallery's media, then the video.
     */
    @Override
    public List<MediaContentElement> getAllMedia() {
        // With image I, a gallery of [G1, G2] and video V, the list is [I, G1, G2, V]; absent
        // parts add nothing, so an instance holding none gives an empty list.
        ImmutableList.Builder<MediaContentElement> media = ImmutableList.builder();
        media.addAll(image.asSet());
        if (gallery.isPresent()) {
            media.addAll(gallery.get().getAllMedia());
        }
        media.addAll(video.asSet());
        return media.build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FeaturedMedia that = (FeaturedMedia) o;
        return Objects.equal(image, that.image) && Objects.equal(gallery, that.gallery) && Objects.equal(video, that.video);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances always get equal
        // hashes.
        return Objects.hashCode(image, gallery, video);
    }

    @Override
    public String toString() {
        return "FeaturedMedia{" +
                "image=" + image +
                ", gallery=" + gallery +
                ", video=" + video +
                '}';
    }
}
