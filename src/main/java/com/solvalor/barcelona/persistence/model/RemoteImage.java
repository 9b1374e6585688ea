/*
 * Holds an image URL with optional pixel width and height. Storage uses a version-first
 * Externalizable layout, and equality is by value over all three fields. No JSON factory is
 * defined here, so objects are built through the full constructor or read from a stream.
 */
package com.solvalor.barcelona.persistence.model;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;

/**
 * The URL of an image on the image server with its size, when known.
 */
public class RemoteImage implements Externalizable {
    public static final long serialVersionUID = 300L;
    /**
     * Written first. readExternal accepts this value or a lower one.
     */
    public static final long modelVersion = 1L;

    private URI url;
    /**
     * Absent when the size is unknown. Equality treats absent and present as different, so the
     * same URL with and without a width gives two unequal images.
     */
    private Optional<Integer> width;
    private Optional<Integer> height;

    /**
     * Needed by Externalizable. All fields stay null until readExternal runs.
     */
    public RemoteImage() {
    }

    public RemoteImage(URI url, Optional<Integer> width, Optional<Integer> height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Version, then url, width and height. readExternal reads them in this same order.
        out.writeLong(modelVersion);
        out.writeObject(url);
        out.writeObject(width);
        out.writeObject(height);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // A higher version throws IllegalStateException before any field is read.
        Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
        url = (URI) in.readObject();
        width = (Optional<Integer>) in.readObject();
        height = (Optional<Integer>) in.readObject();
    }

    public URI getUrl() {
        return url;
    }

    public Optional<Integer> getWidth() {
        return width;
    }

    public Optional<Integer> getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RemoteImage that = (RemoteImage) o;
        return Objects.equal(url, that.url) && Objects.equal(width, that.width) && Objects.equal(height, that.height);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(url, width, height);
    }

    @Override
    public String toString() {
        return "RemoteImage{" +
                "url=" + url +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
