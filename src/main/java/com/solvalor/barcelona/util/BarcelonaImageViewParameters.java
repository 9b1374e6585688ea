/*
 * Immutable description of what a BarcelonaImageView shows and how: the source URI, which
 * dimension changes force a reload, the crop mode and the north-crop flag. Each set method returns
 * a new instance instead of changing this one. equals and hashCode cover all five fields, so the
 * view can detect any change by equality alone.
 */
package com.solvalor.barcelona.util;

import com.google.common.base.MoreObjects;

import java.net.URI;

public class BarcelonaImageViewParameters {

    /**
     * NONE adds no Glide transformation; the other two map to fitCenter and centerCrop.
     */
    public enum Crop {
        NONE,
        FIT_CENTER,
        CENTER_CROP
    }

    /**
     * Passed to the URI builders as the image the service should resize.
     */
    private final URI originalImageURI;
    private final boolean shouldReloadOnNewWidth;
    private final boolean shouldReloadOnNewHeight;
    private final Crop crop;
    private final boolean northCrop;

    /**
     * No dimension tracking, no crop and no north crop, so the view loads once at source size.
     */
    public BarcelonaImageViewParameters(URI originalImageURI) {
        this(originalImageURI, false, false, Crop.NONE, false);
    }

    public BarcelonaImageViewParameters(URI originalImageURI,
                                        boolean shouldReloadOnNewWidth,
                                        boolean shouldReloadOnNewHeight,
                                        Crop crop,
                                        boolean northCrop)
    {
        this.originalImageURI = originalImageURI;
        this.shouldReloadOnNewWidth = shouldReloadOnNewWidth;
        this.shouldReloadOnNewHeight = shouldReloadOnNewHeight;
        this.crop = crop;
        this.northCrop = northCrop;
    }

    public URI getOriginalImageURI() {
        return originalImageURI;
    }

    public boolean shouldReloadOnNewWidth() {
        return shouldReloadOnNewWidth;
    }

    public boolean shouldReloadOnNewHeight() {
        return shouldReloadOnNewHeight;
    }
    
    public Crop getCrop() {
        return crop;
    }

    public boolean getNorthCrop() {
        return northCrop;
    }

    /**
     * Every set method also replaces northCrop, so callers keep the current value by passing it
     * back, as in p.setCrop(Crop.CENTER_CROP, p.getNorthCrop()).
     */
    public BarcelonaImageViewParameters setCrop(Crop crop, boolean northCrop) {
        return new BarcelonaImageViewParameters(
                this.originalImageURI,
                this.shouldReloadOnNewWidth,
                this.shouldReloadOnNewHeight,
                crop,
                northCrop
        );
    }

    public BarcelonaImageViewParameters setShouldReloadOnNewWidth(boolean shouldReloadOnNewWidth, boolean northCrop) {
        return new BarcelonaImageViewParameters(
                this.originalImageURI,
                shouldReloadOnNewWidth,
                this.shouldReloadOnNewHeight,
                this.crop,
                northCrop
        );
    }

    public BarcelonaImageViewParameters setShouldReloadOnNewHeight(boolean shouldReloadOnNewHeight, boolean northCrop) {
        return new BarcelonaImageViewParameters(
                this.originalImageURI,
                this.shouldReloadOnNewWidth,
                shouldReloadOnNewHeight,
                this.crop,
                northCrop
        );
    }

    /**
     * Returns a copy that points at a different source; because the URI is part of equals,
     * assigning it to a view forces a reload.
     */
    public BarcelonaImageViewParameters setOriginalImageURI(URI originalImageURI, boolean northCrop) {
        return new BarcelonaImageViewParameters(
                originalImageURI,
                this.shouldReloadOnNewWidth,
                this.shouldReloadOnNewHeight,
                this.crop,
                northCrop
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("originalImageURI", originalImageURI)
                          .add("shouldReloadOnNewWidth", shouldReloadOnNewWidth)
                          .add("shouldReloadOnNewHeight", shouldReloadOnNewHeight)
                          .add("crop", crop)
                          .add("northCrop", northCrop)
                          .toString();
    }

    /**
     * Compares all five fields; crop is compared by identity, which is correct for enum constants.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BarcelonaImageViewParameters that = (BarcelonaImageViewParameters) o;

        if (shouldReloadOnNewWidth != that.shouldReloadOnNewWidth) return false;
        if (shouldReloadOnNewHeight != that.shouldReloadOnNewHeight) return false;
        if (northCrop != that.northCrop) return false;
        if (originalImageURI != null ? !originalImageURI.equals(that.originalImageURI) : that.originalImageURI != null)
            return false;
        return crop == that.crop;

    }

    /**
     * Uses the same five fields as equals, so equal parameters always hash alike.
     */
    @Override
    public int hashCode() {
        int result = originalImageURI != null ? originalImageURI.hashCode() : 0;
        result = 31 * result + (shouldReloadOnNewWidth ? 1 : 0);
        result = 31 * result + (shouldReloadOnNewHeight ? 1 : 0);
        result = 31 * result + (crop != null ? crop.hashCode() : 0);
        result = 31 * result + (northCrop ? 1 : 0);
        return result;
    }
}
