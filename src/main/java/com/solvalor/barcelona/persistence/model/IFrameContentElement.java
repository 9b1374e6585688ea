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
import java.net.URI;

/**
 * A framed page parsed from an element whose "type" is "iframe", shown at the body's full width.
 */
public class IFrameContentElement implements ContentElement, Externalizable {
    public static final long serialVersionUID = 300L;
    public static final long modelVersion = 1L;

    public static final FromJSONFactory<IFrameContentElement> FROM_JSON_FACTORY = new AbstractFromJSONFactory<IFrameContentElement>() {
        @Override
        public IFrameContentElement createFromJSON(JsonNode json) {
            // Throws IllegalArgumentException unless "type" is "iframe"; a missing "url" throws too.
            Preconditions.checkArgument(canParse(json));
            DecoratedJsonNode node = DecoratedJsonNode.decorate(json);
            return new IFrameContentElement(node.path("_id").optText(), URI.create(node.path("url").asTextOrThrow()));
        }
    };

    private Optional<String> id;
    private URI url;

    public static boolean canParse(JsonNode json) {
        return json.path("type").asText("").equals("iframe");
    }

    public IFrameContentElement() {
    }

    public IFrameContentElement(Optional<String> id, URI url) {
        this.id = id;
        this.url = url;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(modelVersion);
        out.writeObject(id);
        out.writeObject(url);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
        id = (Optional<String>) in.readObject();
        url = (URI) in.readObject();
    }

    @Override
    public NativeViewOrHtml makeInjectable(HybridWebView hybridWebView) {
        return new NativeViewOrHtml(String.format("<iframe src=\"%s\" width=\"100%%\" frameborder=\"0\" allowfullscreen></iframe>", url.toASCIIString()));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IFrameContentElement that = (IFrameContentElement) o;
        return Objects.equal(id, that.id) && Objects.equal(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, url);
    }

    @Override
    public String toString() {
        return "IFrameContentElement{" +
                "id=" + id +
                ", url=" + url +
                '}';
    }
}
