/*
 * Holds an article author: a required name plus an optional photo URL, built from JSON by
 * FROM_JSON_FACTORY and persisted through Externalizable. The factory reads "name" with
 * asTextOrThrow and "photo"."url" with optText, so a missing photo gives an absent Optional rather
 * than null. writeExternal and readExternal share a fixed layout of a version long followed by
 * name and imageUrl. The name also serves as the model key.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.persistence.FromJSONFactory;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Author implements Externalizable, KeyedModel {

    public static final long modelVersion = 1;
    public static final long serialVersionUID = 300L;

    public static final FromJSONFactory<Author> FROM_JSON_FACTORY = new AbstractFromJSONFactory<Author>() {
        @Override
        public Author createFromJSON(final JsonNode rootNode) {
            final DecoratedJsonNode wrappedNode = DecoratedJsonNode.decorate(rootNode);
            final String name = wrappedNode.path("name").asTextOrThrow();
            final Optional<String> imageUrl = wrappedNode
                    .path("photo")
                    .path("url")
                    .optText();

            return new Author(name, imageUrl);
        }
    };

    private String name;
    private Optional<String> imageUrl;

    /**
     * Public no-argument constructor required by Externalizable; deserialization creates the
     * instance here and readExternal then fills both fields.
     */
    public Author() {
    }

    public Author(final String name, final Optional<String> imageUrl) {
        this.name = name;
        this.imageUrl = imageUrl;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // The version goes first so readExternal can check it before reading the fields, which
        // must be written in the same order they are read.
        out.writeLong(modelVersion);
        out.writeObject(name);
        out.writeObject(imageUrl);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Streams at or below modelVersion are accepted; one written with version 2 against
        // modelVersion 1 fails here with IllegalStateException.
        Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
        name = (String)in.readObject();
        imageUrl = (Optional<String>)in.readObject();
    }

    @Override
    public String getKey() {
        // Authors with the same name share a key even if their image URLs differ.
        return getName();
    }

    public String getName() {
        return name;
    }

    public Optional<String> getImageUrl() {
        return imageUrl;
    }

    @Override
    public String toString() {
        return "Author" +
                "{" +
                ", name='" + name + '\'' +
                ", imageUrl=" + imageUrl +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Author author = (Author)o;

        if (name != null ? !name.equals(author.name) : author.name != null) return false;
        if (imageUrl != null ? !imageUrl.equals(author.imageUrl) : author.imageUrl != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        return result;
    }
}
