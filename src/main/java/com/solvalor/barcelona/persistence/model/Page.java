/*
 * Holds one page of the app config. Its factory parses the page from JSON, and it is stored
 * through a version-first Externalizable layout. Equality compares both the title and the URL.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.persistence.FromJSONFactory;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;

/**
 * A page of the app config: a title and the URL of its web page.
 */
public class Page implements Externalizable {
    public static final long serialVersionUID = 300L;
    /**
     * Written before the fields. readExternal accepts this value or an older one.
     */
    public static final long modelVersion = 1L;

    /**
     * "title" and "url" are required; a missing one or a malformed URL throws.
     */
    public static final FromJSONFactory<Page> FROM_JSON_FACTORY = new AbstractFromJSONFactory<Page>() {
        @Override
        public Page createFromJSON(JsonNode json) {
            // Unlike the content factories, this one checks no "type", so any node that has both
            // keys parses.
            DecoratedJsonNode node = DecoratedJsonNode.decorate(json);
            return new Page(node.path("title").asTextOrThrow(), URI.create(node.path("url").asTextOrThrow()));
        }
    };

    private String title;
    private URI url;

    /**
     * Required by Externalizable. It leaves title and url null until readExternal fills them.
     */
    public Page() {
    }

    public Page(String title, URI url) {
        this.title = title;
        this.url = url;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The write order here must match the reads below: version, then title, then url.
        out.writeLong(modelVersion);
        out.writeObject(title);
        out.writeObject(url);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // A higher stored version throws IllegalStateException before any field is read, so the
        // object stays unfilled.
        Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
        title = (String) in.readObject();
        url = (URI) in.readObject();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Page page = (Page) o;
        // The URL is compared with URI.equals, which for example compares the scheme and the host
        // without regard to case.
        return Objects.equal(title, page.title) && Objects.equal(url, page.url);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(title, url);
    }

    @Override
    public String toString() {
        return "Page{" +
                "title='" + title + '\'' +
                ", url=" + url +
                '}';
    }
}
