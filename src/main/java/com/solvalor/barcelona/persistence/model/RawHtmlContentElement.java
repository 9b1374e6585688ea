/*
 * Holds an HTML fragment and its optional id, parsed from a body element, and turns the fragment
 * into injectable HTML for the hybrid web view. Subclasses reuse the stored html, serialization,
 * equality and toString, and supply only their own parsing and markup. The Externalizable layout
 * writes a version, then the id, then the html.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.welvotec.library.hybridwebview.HybridWebView;
import com.welvotec.library.hybridwebview.NativeViewOrHtml;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.persistence.FromJSONFactory;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A piece of HTML from the body, parsed from an element whose "type" is "raw_html"; it is injected
 * as it is. The other HTML-bearing elements (oembed, iframe) extend it.
 */
public class RawHtmlContentElement implements ContentElement, Externalizable {
    public static final long serialVersionUID = 300L;
    /**
     * Written first. readExternal throws IllegalStateException for any greater value.
     */
    public static final long modelVersion = 1L;

    public static final FromJSONFactory<RawHtmlContentElement> FROM_JSON_FACTORY = new AbstractFromJSONFactory<RawHtmlContentElement>() {
        @Override
        public RawHtmlContentElement createFromJSON(JsonNode json) {
            // Throws IllegalArgumentException unless "type" is "raw_html"; a missing "content" throws too.
            Preconditions.checkArgument(canParse(json));
            DecoratedJsonNode node = DecoratedJsonNode.decorate(json);
            // "_id" is read with optText into the Optional id, while the html comes from
            // "content".
            return new RawHtmlContentElement(node.path("_id").optText(), node.path("content").asTextOrThrow());
        }
    };

    /**
     * Both fields stay null only on an object made by the no-arg constructor that has not yet been
     * read from a stream.
     */
    private Optional<String> id;
    private String html;

    public static boolean canParse(JsonNode json) {
        return json.path("type").asText("").equals("raw_html");
    }

    /**
     * Needed by Externalizable, and the subclasses' no-arg constructors call it implicitly.
     */
    public RawHtmlContentElement() {
    }

    public RawHtmlContentElement(Optional<String> id, String html) {
        this.id = id;
        this.html = html;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Subclasses add no fields, so this layout serves them as well. The stream records the
        // runtime class, so an IFrameContentElement reads back as an IFrameContentElement.
        out.writeLong(modelVersion);
        out.writeObject(id);
        out.writeObject(html);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // A higher version throws before id and html are read.
        Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
        id = (Optional<String>) in.readObject();
        html = (String) in.readObject();
    }

    @Override
    public NativeViewOrHtml makeInjectable(HybridWebView hybridWebView) {
        // hybridWebView is not used, so the result depends only on the stored html.
        return new NativeViewOrHtml(html);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, an IFrameContentElement and a RawHtmlContentElement with
        // the same id and html are not equal.
        if (o == null || getClass() != o.getClass()) return false;

        RawHtmlContentElement that = (RawHtmlContentElement) o;
        return Objects.equal(id, that.id) && Objects.equal(html, that.html);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, html);
    }

    @Override
    public String toString() {
        // getSimpleName names the runtime class, so a subclass prints under its own name, for
        // example OembedContentElement{...}.
        return getClass().getSimpleName() + "{" +
                "id=" + id +
                ", html=" + html +
                '}';
    }
}
