/*
 * Keeps only an id for content whose JSON has content_type "web-content". It externalizes the
 * Content state followed by its own version number, and offers no media whatever the JSON held.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.persistence.FromJSONFactory;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

/**
 * Web content, identified by its id. The JSON must carry HTML, but only the id is kept.
 */
public class WebContent extends Content implements Externalizable {

   public static final FromJSONFactory<WebContent> FROM_JSON_FACTORY = new AbstractFromJSONFactory<WebContent>() {
      @Override
      public WebContent createFromJSON(JsonNode json) {
         // checkArgument throws IllegalArgumentException unless content_type is exactly
         // "web-content", compared case-sensitively.
         Preconditions.checkArgument(canParse(json));
         DecoratedJsonNode node = DecoratedJsonNode.decorate(json);

         String id = node.path("_id").asTextOrThrow();
         node.path("html").asTextOrThrow();

         return new WebContent(id);
      }
   };
   public static final long serialVersionUID = 300L;
   public static final long modelVersion = 1;

   public static boolean canParse(JsonNode json) {
      return json.path("content_type").asText("").equals("web-content");
   }

   public WebContent() {
   }

   public WebContent(String id) {
      // Only the id reaches Content; every other argument is null, bar the empty category and
      // element lists.
      super(null, null, null, id, null,
              null, null, null, null,
              null, ImmutableList.<Category>of(), ImmutableList.<ContentElement>of(), null, null,
              null, null, null, null);
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      // Content's state is written before this class's version, and readExternal reads them in the
      // same order; swapping either side would misalign the stream.
      super.writeExternal(out);
      out.writeLong(modelVersion);
   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);

      long persistedVersion = in.readLong();
      // A persisted version above 1 raises IllegalStateException, which happens only after the
      // parent state has already been read.
      Preconditions.checkState(persistedVersion <= modelVersion, "Unable to deserialize a newer version of the model");
   }

   @Override
   public List<MediaContentElement> getAllMedia() {
      // Always an empty immutable list, so callers get no media for web content.
      return ImmutableList.of();
   }
}
