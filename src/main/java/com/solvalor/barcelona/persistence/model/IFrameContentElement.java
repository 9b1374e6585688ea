/*
 * Turns an iframe element into raw HTML. The factory reads the element's id and URL, and the
 * constructor wraps the URL in a fixed iframe tag that the parent class stores, serializes and
 * injects.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.persistence.FromJSONFactory;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.net.URI;

/**
 * A framed page parsed from an element whose "type" is "iframe", shown at the body's full width.
 */
public class IFrameContentElement extends RawHtmlContentElement {
    public static final long serialVersionUID = 300L;

    public static final FromJSONFactory<IFrameContentElement> FROM_JSON_FACTORY = new AbstractFromJSONFactory<IFrameContentElement>() {
        @Override
        public IFrameContentElement createFromJSON(JsonNode json) {
            // Throws IllegalArgumentException unless "type" is "iframe"; a missing "url" throws too.
            Preconditions.checkArgument(canParse(json));
            DecoratedJsonNode node = DecoratedJsonNode.decorate(json);
            // URI.create throws IllegalArgumentException if the "url" value is not a well-formed
            // URI.
            return new IFrameContentElement(node.path("_id").optText(), URI.create(node.path("url").asTextOrThrow()));
        }
    };

    public static boolean canParse(JsonNode json) {
        return json.path("type").asText("").equals("iframe");
    }

    public IFrameContentElement() {
    }

    public IFrameContentElement(Optional<String> id, URI url) {
        // toASCIIString percent-encodes any non-ASCII characters. In the format string "%%" stands
        // for a literal percent sign, so the tag gets width="100%".
        super(id, String.format("<iframe src=\"%s\" width=\"100%%\" frameborder=\"0\" allowfullscreen></iframe>", url.toASCIIString()));
    }
}
