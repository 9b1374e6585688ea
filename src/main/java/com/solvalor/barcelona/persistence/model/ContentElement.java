/*
 * Parses one JSON body element into a ContentElement by trying each element type's canParse in a
 * fixed order, text first and iframe last, and building the first match. A sub-factory that
 * returns null yields absent through Optional.fromNullable. JSON that no type accepts is logged
 * and returned as absent.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.persistence.AbstractSkipMissingFromJSONFactory;

import java.io.Serializable;

public interface ContentElement extends HybridWebViewInjectable, Serializable {

    AbstractSkipMissingFromJSONFactory<ContentElement> FROM_JSON_FACTORY = new AbstractSkipMissingFromJSONFactory<ContentElement>() {
        @Override
        public Optional<ContentElement> optionalCreateFromJSON(final JsonNode json) {
            if (TextContentElement.canParse(json)) {
                return Optional.fromNullable(TextContentElement.FROM_JSON_FACTORY.createFromJSON(json));
            }
             // This check is not chained with else, but the text branch above always returns, so
             // control reaches here only when text did not match. The order still decides which
             // type wins for JSON that several types accept.
             if(MediaContentElement.Util.canParse(json) ) {
                return Optional.fromNullable(MediaContentElement.FROM_JSON_FACTORY.createFromJSON(json));
            }
            else if(GalleryContentElement.canParse(json)){
                return Optional.fromNullable(GalleryContentElement.FROM_JSON_FACTORY.createFromJSON(json));
            }
            else if(BlockquoteContentElement.canParse(json)){
                return Optional.fromNullable(BlockquoteContentElement.FROM_JSON_FACTORY.createFromJSON(json));
            }
            else if(RawHtmlContentElement.canParse(json)){
                return Optional.fromNullable(RawHtmlContentElement.FROM_JSON_FACTORY.createFromJSON(json));
            }
            else if(SunshineGirlContentElement.canParse(json)){
                return Optional.fromNullable(SunshineGirlContentElement.FROM_JSON_FACTORY.createFromJSON(json));
            }
            else if(OembedContentElement.canParse(json)){
                return Optional.fromNullable(OembedContentElement.FROM_JSON_FACTORY.createFromJSON(json));
            }
            else if(IFrameContentElement.canParse(json)){
                return Optional.fromNullable(IFrameContentElement.FROM_JSON_FACTORY.createFromJSON(json));
            }
            else {
                Log.w("Unrecognized content element type: %s", json);
                return Optional.absent();
            }
        }
    };
}
