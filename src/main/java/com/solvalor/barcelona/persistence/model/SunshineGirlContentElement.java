/*
 * Models a content element built from JSON that holds a content id, two optional shortcode strings
 * and a list of images taken from the children of "content_object". FROM_JSON_FACTORY parses each
 * child node with ImageContentElement's own factory and sets the north-crop flag on every image
 * before building the element. canParse only compares the "type" field; the factory does not call
 * it itself. Instances round-trip through Externalizable behind a leading model version, and
 * makeInjectable always throws, so this element is never rendered through the hybrid web view by
 * itself.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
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

public class SunshineGirlContentElement implements ContentElement, Externalizable {

    public static final long serialVersionUID = 300L;
    /**
     * Written first by writeExternal; readExternal accepts any stored version up to this value and
     * rejects anything higher.
     */
    public static final long modelVersion = 1;

    public static FromJSONFactory<SunshineGirlContentElement> FROM_JSON_FACTORY =
            new AbstractFromJSONFactory<SunshineGirlContentElement>() {
                @Override
                public SunshineGirlContentElement createFromJSON(JsonNode node) {
                    final DecoratedJsonNode decoratedNode = DecoratedJsonNode.decorate(node);

                    // content_id goes through asTextOrThrow, while the two shortcode fields go
                    // through optText and come back as Optionals.
                    final String contentId = decoratedNode.path("content_id").asTextOrThrow();
                    final Optional<String> shortcodeTag = decoratedNode.path("shortcode_tag").optText();
                    final Optional<String> shortcode = decoratedNode.path("shortcode").optText();
                    // Throws IllegalArgumentException when the content_object node passes the
                    // isMissingOrNullOrEmptyNodeDict test, so no image is parsed in that case.
                    Preconditions.checkArgument(! decoratedNode.path("content_object").isMissingOrNullOrEmptyNodeDict());
                    // ImmutableList.copyOf drains the lazy transform iterator right here, so every
                    // image node is parsed now and one failing image aborts the whole element. The
                    // list cannot be resized, but its elements stay mutable, which the loop below
                    // depends on.
                    List<ImageContentElement> images = ImmutableList.copyOf(
                            Iterators.transform(
                                    decoratedNode.path("content_object").elements(), new Function<DecoratedJsonNode, ImageContentElement>() {
                                @Override
                                public ImageContentElement apply(DecoratedJsonNode imageNode) {
                                    // elements() hands back decorated nodes, so each one is
                                    // unwrapped to its raw JsonNode before it goes to the image
                                    // factory.
                                    return ImageContentElement.FROM_JSON_FACTORY.createFromJSON(imageNode.getOriginalNode());
                                }
                            }
                            ));
                    // Every image parsed for this element gets the north-crop flag, whatever its
                    // own JSON says.
                    for (ImageContentElement imageContentElement : images) {
                        imageContentElement.setNorthCrop(true);
                    }
                    return new SunshineGirlContentElement(contentId,
                            shortcodeTag,
                            shortcode,
                            images
                    );
                }
            };

    /**
     * These fields are non-final because readExternal assigns them after the no-argument
     * constructor has run.
     */
    private String contentId;
    private Optional<String> shortcodeTag;
    private Optional<String> shortcode;
    private List<ImageContentElement> images;

    /**
     * asText("") turns a missing "type" into "", so that case returns false. The match is exact
     * and case-sensitive, so "SunshineGirl" is refused.
     */
    public static boolean canParse(JsonNode node) {
        return node.path("type").asText("").equals("sunshinegirl");
    }

    /**
     * Externalizable needs this public no-argument constructor; until readExternal runs, every
     * field is null.
     */
    public SunshineGirlContentElement() {
    }

    /**
     * Stores the list reference it is given without copying it; the factory passes an
     * ImmutableList.
     */
    public SunshineGirlContentElement(String contentId,
                                      Optional<String> shortcodeTag,
                                      Optional<String> shortcode,
                                      List<ImageContentElement> images) {
        this.contentId = contentId;
        this.shortcodeTag = shortcodeTag;
        this.shortcode = shortcode;
        this.images = images;
    }

    /**
     * Field order here is version, contentId, shortcodeTag, shortcode, images, and readExternal
     * must read them back in exactly that order.
     */
    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeLong(modelVersion);
        objectOutput.writeObject(contentId);
        objectOutput.writeObject(shortcodeTag);
        objectOutput.writeObject(shortcode);
        objectOutput.writeObject(images);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // For example, a stream that begins with version 2 fails with IllegalStateException, while
        // version 0 or 1 is read with the current field layout.
        Preconditions.checkState(objectInput.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
        contentId = (String) objectInput.readObject();
        shortcodeTag = (Optional<String>) objectInput.readObject();
        shortcode = (Optional<String>) objectInput.readObject();
        images = (List<ImageContentElement>) objectInput.readObject();
    }

    @Override
    public NativeViewOrHtml makeInjectable(HybridWebView hybridWebView) {

        throw new UnsupportedOperationException("makeInjectable method should never be called on an SunshineGirlContentElement");
    }

    public String getContentId() {
        return contentId;
    }

    public Optional<String> getShortcodeTag() {
        return shortcodeTag;
    }

    public Optional<String> getShortcode() {
        return shortcode;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<ImageContentElement> getImages() {
        return images;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SunshineGirlContentElement that = (SunshineGirlContentElement) o;

        // The comparisons are null-safe, and the image lists compare in order, element by element.
        if (contentId != null ? !contentId.equals(that.contentId) : that.contentId != null)
            return false;
        if (shortcodeTag != null ? !shortcodeTag.equals(that.shortcodeTag) : that.shortcodeTag != null)
            return false;
        if (shortcode != null ? !shortcode.equals(that.shortcode) : that.shortcode != null)
            return false;
        return !(images != null ? !images.equals(that.images) : that.images != null);

    }

    @Override
    public int hashCode() {
        // Folds the same four fields that equals uses, with a multiplier of 31 and null counted as
        // 0, so equal objects get equal hashes.
        int result = contentId != null ? contentId.hashCode() : 0;
        result = 31 * result + (shortcodeTag != null ? shortcodeTag.hashCode() : 0);
        result = 31 * result + (shortcode != null ? shortcode.hashCode() : 0);
        result = 31 * result + (images != null ? images.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SunshineGirlContentElement{" +
                "contentId='" + contentId + '\'' +
                ", shortcodeTag=" + shortcodeTag +
                ", shortcode=" + shortcode +
                ", images=" + images +
                '}';
    }
}
