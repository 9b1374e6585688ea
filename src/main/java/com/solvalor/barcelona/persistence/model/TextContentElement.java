/*
 * Models one run of text from JSON that renders as an HTML fragment, which may be only part of a
 * paragraph. The factory requires type "text" together with "content" and "_id" strings. It maps
 * "paragraph" onto ParagraphType and falls back to NONE with a debug log when it cannot.
 * makeInjectable adds an opening p tag, a closing one, both or neither according to that type, so
 * one paragraph can span several elements, from an OPEN one to a CLOSE one. Instances round-trip
 * through Externalizable behind a leading model version.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.welvotec.library.hybridwebview.HybridWebView;
import com.welvotec.library.hybridwebview.NativeViewOrHtml;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.persistence.FromJSONFactory;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.UUID;

public class TextContentElement implements ContentElement, Externalizable {

    public static final long serialVersionUID = 300L;
    public static final long modelVersion = 1;

    public static FromJSONFactory<TextContentElement> FROM_JSON_FACTORY =
            new AbstractFromJSONFactory<TextContentElement>() {
                @Override
                public TextContentElement createFromJSON(JsonNode node) {
                    // A node whose "type" is not exactly "text" fails here with
                    // IllegalArgumentException before any other field is read.
                    Preconditions.checkArgument(TextContentElement.canParse(node));
                    final DecoratedJsonNode decoratedNode = DecoratedJsonNode.decorate(node);

                    final String content = decoratedNode.path("content").asTextOrThrow();
                    ParagraphType paragraphType;
                    try {
                        // Upper-casing lets "open" or "Wrap" match a constant. An unknown name
                        // such as "center" makes valueOf throw, and the catch turns that into
                        // NONE.
                        paragraphType = ParagraphType.valueOf(decoratedNode.path("paragraph").asTextOrThrow().toUpperCase());
                    } catch (IllegalArgumentException | NullPointerException e) {
                        Log.d("Unable to convert JSON paragraph node to a TextContentElement-ParagraphType: %s", decoratedNode);
                        paragraphType = ParagraphType.NONE;
                    }
                    final String id = decoratedNode.path("_id").asTextOrThrow();
                    return new TextContentElement(id, content, paragraphType);
                }
            };
    private String content;
    private String id;
    private ParagraphType paragraphType;

    /* Static members */
    public static boolean canParse(JsonNode node) {
        return node.path("type").asText("").equals("text");
    }

    public String getContent() {
        return content;
    }

    public String getId() {
        return id;
    }

    public ParagraphType getParagraphType() {
        return paragraphType;
    }

    public TextContentElement(String id, String content, ParagraphType paragraphType) {
        this.content = content;
        this.id = id;
        this.paragraphType = paragraphType;
    }

    /**
     * Externalizable needs this public no-argument constructor; readExternal fills in the fields
     * afterwards.
     */
    public TextContentElement() {
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        // Writes id before content, which is a different order from the constructor's parameters;
        // readExternal must follow this order.
        objectOutput.writeLong(modelVersion);
        objectOutput.writeObject(id);
        objectOutput.writeObject(content);
        objectOutput.writeObject(paragraphType);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // Any stored version up to modelVersion is read with the current layout, and a higher one
        // throws IllegalStateException.
        Preconditions.checkState(objectInput.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
        id = (String) objectInput.readObject();
        content = (String) objectInput.readObject();
        paragraphType = (ParagraphType) objectInput.readObject();
    }

    @Override
    public NativeViewOrHtml makeInjectable(HybridWebView hybridWebView) {

        // Each call makes a new random UUID, so rendering the same element twice gives two
        // different data-msd-chunk values.
        final String paragraphOpenTag = String.format("<p data-msd-chunk=%s>", UUID.randomUUID().toString());
        String html;
        // For content "Hi", OPEN gives "<p data-msd-chunk=…>Hi", CLOSE gives "Hi</p>", WRAP gives
        // both tags and NONE gives "Hi" unchanged.
        switch (this.paragraphType) {
            case OPEN:
                html = String.format("%s%s", paragraphOpenTag, this.content);
                break;
            case CLOSE:
                html = String.format("%s%s", this.content, "</p>");
                break;
            case WRAP:
                html = String.format("%s%s%s", paragraphOpenTag, this.content, "</p>");
                break;
            case NONE:
                html = this.content;
                break;
            // Reached only if ParagraphType gains a constant that has no case here; the fragment
            // is then empty.
            default:
                html = "";
        }
        return new NativeViewOrHtml(html);
    }

    @Override
    public String toString() {
        return "TextContentElement{" +
                "id='" + id + '\'' +
                ", content='" + content + '\'' +
                ", paragraphType=" + paragraphType +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TextContentElement that = (TextContentElement) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (content != null ? !content.equals(that.content) : that.content != null) return false;
        // Enum constants are singletons, so == compares them correctly and also handles null.
        return paragraphType == that.paragraphType;

    }

    @Override
    public int hashCode() {
        // Folds the same three fields that equals uses, with null counted as 0, so equal objects
        // get equal hashes.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (content != null ? content.hashCode() : 0);
        result = 31 * result + (paragraphType != null ? paragraphType.hashCode() : 0);
        return result;
    }

    /**
     * Tells makeInjectable which paragraph tags go around the content.
     */
    public enum ParagraphType {OPEN, CLOSE, WRAP, NONE}
}
