/*
 * Wraps a single YouTube video id, built from any JSON object that has an "id" field. It is
 * externalized as a version number followed by the id. The id also serves as the key through
 * getKey, and equality and hashing depend on it alone.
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

public class YouTubeVideo implements KeyedModel, Externalizable {

    public static final long serialVersionUID = 300L;
    public static final long modelVersion = 1;

    /**
     * Checks only that the id key is present, not its type or value.
     */
    public static boolean canParse(JsonNode json) {
        return json.has("id");
    }

    public static FromJSONFactory<YouTubeVideo> FROM_JSON_FACTORY = new AbstractFromJSONFactory<YouTubeVideo>() {
        @Override
        public YouTubeVideo createFromJSON(JsonNode json) {
            Preconditions.checkArgument(canParse(json));

            DecoratedJsonNode node = DecoratedJsonNode.decorate(json);

            final String youTubeVideoID = node.path("id").asText();

            return new YouTubeVideo(youTubeVideoID);
        }
    };
    private String youTubeVideoID;

    /**
     * Externalizable needs this constructor; youTubeVideoID stays null until readExternal runs.
     */
    public YouTubeVideo() {
    }

    public YouTubeVideo(String youTubeVideoID) {
        this.youTubeVideoID = youTubeVideoID;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The version goes first so that readExternal can check it before reading the id.
        out.writeLong(modelVersion);
        out.writeObject(this.youTubeVideoID);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        long persistedVersion = in.readLong();
        // Versions above 1 raise IllegalStateException. The id is then cast to String, so a stream
        // holding another type fails with ClassCastException.
        Preconditions.checkState(persistedVersion <= modelVersion, "Unable to deserialize a newer version of the model");
        youTubeVideoID = (String) in.readObject();
    }

    @Override
    public String getKey() {
        return getYouTubeVideoID();
    }

    public String getYouTubeVideoID() {
        return youTubeVideoID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        YouTubeVideo youTubeVideo = (YouTubeVideo) o;

        // True when both ids are null or both are equal strings, so two unread instances from the
        // no-arg constructor compare equal.
        return !(youTubeVideoID != null ? !youTubeVideoID.equals(youTubeVideo.youTubeVideoID) : youTubeVideo.youTubeVideoID != null);

    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0, the same as any other instance with a null id.
        return youTubeVideoID != null ? youTubeVideoID.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "YouTubeVideo{" +
                "youTubeVideoID='" + youTubeVideoID + '\'' +
                '}';
    }
}
