/*
 * Holds a tag's display name and slug, parsed from JSON or restored from a stream.
 * FROM_JSON_FACTORY reads both fields and passes them to the constructor in slug-then-name order.
 * Externalization writes a version, then slug, then name, and readExternal reads them back in that
 * order. The slug alone serves as the key, while equality needs both fields to match.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.persistence.FromJSONFactory;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.jsoup.parser.Parser;

/**
 * Models a StoryTag
 *
 */
public class StoryTag implements KeyedModel, Externalizable {

    public static final long modelVersion = 1;
    public static final long serialVersionUID = 300L;

    public static final FromJSONFactory<StoryTag> FROM_JSON_FACTORY = new AbstractFromJSONFactory<StoryTag>() {
        @Override
        public StoryTag createFromJSON(JsonNode theNode) {

            DecoratedJsonNode root = DecoratedJsonNode.decorate(theNode);

            // HTML entities in the name are decoded, so "&amp;" is stored as "&"; a missing name
            // or slug throws.
            String name = Parser.unescapeEntities(root.path("name").asTextOrThrow(), true);
            String slug = root.path("slug").asTextOrThrow();

            // The constructor takes slug first and name second, the reverse of how the fields are
            // declared.
            return new StoryTag(slug, name);
        }
    };

    public StoryTag(String slug, String name) {
        this.name = name;
        this.slug = slug;
    }

    public StoryTag() {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(modelVersion);
        // readExternal depends on this order, slug before name, after the version long.
        out.writeObject(slug);
        out.writeObject(name);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        long version = in.readLong();
        // A newer version throws IllegalStateException before slug or name is read.
        Preconditions.checkState(version <= modelVersion, "Unable to deserialize a newer version of the model");

        slug = (String) in.readObject();
        name = (String) in.readObject();
    }

    private String name;
    private String slug;

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    @Override
    public String getKey() {
        // Keyed by slug alone, so two tags with the same slug but different names share a key yet
        // are not equal.
        return slug;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        StoryTag storyTag = (StoryTag) o;

        // Null-safe comparison of both fields, matching hashCode, which combines name and then
        // slug with the 31 multiplier.
        if (name != null ? !name.equals(storyTag.name) : storyTag.name != null) {
            return false;
        }
        return !(slug != null ? !slug.equals(storyTag.slug) : storyTag.slug != null);
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (slug != null ? slug.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "StoryTag{" +
                "name='" + name + '\'' +
                ", slug='" + slug + '\'' +
                '}';
    }
}
