package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.persistence.FromJSONFactory;
import com.solvalor.barcelona.util.DecoratedJsonNode;

/**
 * An embedded post (a tweet, a video and the like) parsed from an element whose "type" is "oembed";
 * its "html" is the embed markup the provider gave, injected as it is.
 */
public class OembedContentElement extends RawHtmlContentElement {
    /**
     * No version or fields of its own; serialization, equality and injection come from
     * RawHtmlContentElement.
     */
    public static final long serialVersionUID = 300L;

    public static final FromJSONFactory<OembedContentElement> FROM_JSON_FACTORY = new AbstractFromJSONFactory<OembedContentElement>() {
        @Override
        public OembedContentElement createFromJSON(JsonNode json) {
            // Throws IllegalArgumentException unless "type" is "oembed"; a missing "html" throws too.
            Preconditions.checkArgument(canParse(json));
            DecoratedJsonNode node = DecoratedJsonNode.decorate(json);
            // The "html" text is kept as given; nothing here escapes or checks it.
            return new OembedContentElement(node.path("_id").optText(), node.path("html").asTextOrThrow());
        }
    };

    public static boolean canParse(JsonNode json) {
        return json.path("type").asText("").equals("oembed");
    }

    public OembedContentElement() {
    }

    public OembedContentElement(Optional<String> id, String html) {
        // The stream records the class, so a stored element reads back as OembedContentElement.
        super(id, html);
    }
}
