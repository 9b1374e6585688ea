/*
 * Turns a JSON content element whose "type" is "blockquote" into an id and a ready-made pullquote
 * HTML fragment, then hands that fragment to a HybridWebView as HTML. canParse decides whether a
 * node belongs to this type and createFromJSON insists on it, so callers test canParse before
 * invoking the factory. Instances persist through Externalizable using a version long followed by
 * id and content. Equality and hashing cover exactly those two fields.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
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
import java.util.UUID;

public class BlockquoteContentElement implements ContentElement, Externalizable {

    public static final long modelVersion = 1;
    public static final long serialVersionUID = 300L;

    public static FromJSONFactory<BlockquoteContentElement> FROM_JSON_FACTORY = new AbstractFromJSONFactory<BlockquoteContentElement>() {
        @Override
        public BlockquoteContentElement createFromJSON(final JsonNode rootNode) {
            // Fails with IllegalArgumentException when the node is not a blockquote.
            Preconditions.checkArgument(canParse(rootNode));

            final DecoratedJsonNode wrappedNode = DecoratedJsonNode.decorate(rootNode);
            // The text is inserted as-is, so content "Hi" becomes <blockquote
            // class="pullquote"><p>Hi</p></blockquote>.
            final String content = String.format("<blockquote class=\"pullquote\"><p>%s</p></blockquote>",
                    wrappedNode.path("content").asTextOrThrow());
            final String id = wrappedNode.path("_id").asTextOrThrow();
            return new BlockquoteContentElement(id, content);
        }
    };

    public static boolean canParse(final JsonNode rootNode) {
        // asText("") turns a missing or non-text type into the empty string, so such nodes yield
        // false instead of failing.
        return rootNode
                .path("type")
                .asText("")
                .equals("blockquote");
    }

    private String id;
    private String content;

    /**
     * Public no-argument constructor required by Externalizable; readExternal fills the fields
     * afterwards.
     */
    public BlockquoteContentElement() {
    }

    public BlockquoteContentElement(final String id, final String content) {
        this.id = id;
        this.content = content;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        out.writeLong(modelVersion);
        out.writeObject(id);
        out.writeObject(content);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Rejects streams written by a newer modelVersion; the fields are then read in the order
        // writeExternal wrote them.
        Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
        id = (String)in.readObject();
        content = (String)in.readObject();
    }

    @Override
    public NativeViewOrHtml makeInjectable(final HybridWebView view) {
        // A fresh random UUID on each call means repeated calls on the same element give different
        // wrapper markup.
        String guid = UUID.randomUUID().toString();
        String html = String.format("<div data-msd-native-view-holder-name=\"%s\">%s</div>", guid, this.content);
        return new NativeViewOrHtml(html);
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BlockquoteContentElement that = (BlockquoteContentElement)o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (content != null ? !content.equals(that.content) : that.content != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines id and content with the usual 31 multiplier, matching the fields compared in
        // equals.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (content != null ? content.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BlockquoteContentElement{" +
                "id='" + id + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
