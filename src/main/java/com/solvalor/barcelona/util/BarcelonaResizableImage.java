/*
 * Immutable Glide model for one image request: a source URI, an optional requested width and
 * height, and a north-crop flag. BarcelonaResizableImageLoader turns it into an image-service URL.
 * equals and hashCode cover all four fields, so two instances built from the same values are
 * interchangeable.
 */
package com.solvalor.barcelona.util;

import com.google.common.base.Optional;

import java.net.URI;

public class BarcelonaResizableImage {
    private final URI sourceImageURI;
    /**
     * An absent value leaves that dimension out of the service URL.
     */
    private final Optional<Integer> requestedWidth;
    private final Optional<Integer> requestedHeight;
    private final boolean northCrop;

    /**
     * Requests the source image with no size and no north crop.
     */
    public BarcelonaResizableImage(URI sourceImageURI)
    {
        this(sourceImageURI, Optional.<Integer>absent(),
                             Optional.<Integer>absent(),
                             false);
    }

    /**
     * The Optional arguments are stored as given and expected to be non-null, using absent for no
     * size.
     */
    public BarcelonaResizableImage(URI sourceImageURI,
                                   Optional<Integer> requestedWidth,
                                   Optional<Integer> requestedHeight,
                                   boolean northCrop)
    {
        this.sourceImageURI = sourceImageURI;
        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;
        this.northCrop = northCrop;
    }

    public URI getSourceImageURI() {
        return sourceImageURI;
    }

    public Optional<Integer> getRequestedWidth() {
        return requestedWidth;
    }

    public Optional<Integer> getRequestedHeight() {
        return requestedHeight;
    }

    /**
     * When true, the loader sends the target height from Glide together with a north centre
     * instead of requestedHeight.
     */
    public boolean getNorthCrop() {
        return this.northCrop;
    }

    @Override
    public String toString() {
        return "BarcelonaResizableImage{" +
                "sourceImageURI=" + sourceImageURI +
                ", requestedWidth=" + requestedWidth +
                ", requestedHeight=" + requestedHeight +
                ", northCrop=" + northCrop +
                '}';
    }

    /**
     * Optional.equals compares contained values, so two absent sizes are equal, and so are two
     * sizes holding the same number.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BarcelonaResizableImage that = (BarcelonaResizableImage) o;

        if (northCrop != that.northCrop) return false;
        if (sourceImageURI != null ? !sourceImageURI.equals(that.sourceImageURI) : that.sourceImageURI != null)
            return false;
        if (requestedWidth != null ? !requestedWidth.equals(that.requestedWidth) : that.requestedWidth != null)
            return false;
        return requestedHeight != null ? requestedHeight.equals(that.requestedHeight) : that.requestedHeight == null;

    }

    /**
     * Uses the same four fields as equals, so equal models always hash alike.
     */
    @Override
    public int hashCode() {
        int result = sourceImageURI != null ? sourceImageURI.hashCode() : 0;
        result = 31 * result + (requestedWidth != null ? requestedWidth.hashCode() : 0);
        result = 31 * result + (requestedHeight != null ? requestedHeight.hashCode() : 0);
        result = 31 * result + (northCrop ? 1 : 0);
        return result;
    }
}
