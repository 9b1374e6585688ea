/*
 * Holds the metadata of a video built from a JSON object whose "type" is "video", and stores it
 * through Java externalization. FROM_JSON_FACTORY reads the JSON fields into Guava Optionals and
 * passes them to the full constructor. writeExternal and readExternal move the same eight fields
 * in one fixed order, behind a version number. getYoutubeVideoId turns the origin CMS and origin
 * id into a YouTube id, either at once or through an asynchronous lookup via APIManager.
 * makeInjectable always throws, so the element cannot be injected into a HybridWebView.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.welvotec.library.hybridwebview.HybridWebView;
import com.welvotec.library.hybridwebview.NativeViewOrHtml;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.persistence.FromJSONFactory;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.util.Locale;

/**
 * Represents an external video.
 */
public class VideoContentElement implements MediaContentElement, Externalizable {

   public static final String YOUTUBE_VIDEO_KEY = "youtube";
   public static final String BRIGHTCOVE_VIDEO_KEY = "brightcove";
   public static final String KALTURA_VIDEO_KEY = "kaltura";
   public static final String KALTURA_VIDEO_ID_PREFIX = "ref:";
   /**
    * checkArgument throws IllegalArgumentException for JSON that canParse refuses. Each field is
    * then read as an Optional, and the publication_id value is the one that becomes accountId in
    * the constructor.
    */
   public static FromJSONFactory<VideoContentElement> FROM_JSON_FACTORY = new AbstractFromJSONFactory<VideoContentElement>() {
      @Override
      public VideoContentElement createFromJSON(JsonNode json) {
         Preconditions.checkArgument(canParse(json));
         DecoratedJsonNode node = DecoratedJsonNode.decorate(json);

         final Optional<String> publicationId = node.path("publication_id").optText();
         final Optional<String> originId = node.path("origin_id").optText();
         // Starts absent and becomes present only when origin_id was read, so " x1 " ends up
         // stored and later looked up as "x1".
         Optional<String> trimmedOriginId = Optional.absent();
         if (originId.isPresent()) {
            //trim surrounding whitespace from the origin id
            trimmedOriginId = Optional.of(originId.get().trim());
         }

         final Optional<String> originCMS = node.path("origin_cms").optText();
         final Optional<String> title = node.path("title").optText();
         final Optional<String> description = node.path("description").optText();
         final Optional<String> thumbnailUrl = node.path("thumbnail").optText();
         final Optional<String> videoSource = node.path("video_source").optText();
         final Optional<Boolean> monetize = node.path("monetize").optBooleanOrThrow();
         Optional<RemoteImage> image = Optional.absent();

         // URI.create throws IllegalArgumentException on a malformed URL and NullPointerException
         // on null. Both are caught here, so a bad thumbnail only leaves image absent instead of
         // failing the whole element.
         try {
            image = thumbnailUrl.transform(new Function<String, RemoteImage>() {
               @Override
               public RemoteImage apply(String s) {
                  return new RemoteImage(URI.create(s), Optional.absent(), Optional.absent());
               }
            });
         } catch (NullPointerException e) {
            Log.exception(e, "Unable to parse remote image due to a null pointer exception");
         } catch (IllegalArgumentException e) {
            Log.exception(e, "Unable to parse remote image due to an malformed url");
         }

         // Argument order follows the constructor: publication_id fills accountId, and videoSource
         // comes before monetize.
         return new VideoContentElement(publicationId, trimmedOriginId, originCMS, title, description, image, videoSource, monetize);
      }
   };
   public static final long serialVersionUID = 300L;
   /**
    * writeExternal writes this number first and readExternal compares against it, so a stream
    * carrying a larger number is refused.
    */
   public static final long modelVersion = 1;
   private Optional<String> accountId;
   private Optional<String> originId;
   private Optional<String> originCMS;
   private Optional<String> title;
   private Optional<String> description;
   private Optional<RemoteImage> remoteImage;
   private Optional<String> videoSource;
   private Optional<Boolean> monetize;

   /**
    * Matches only an exact, case-sensitive "video" type. A missing type reads as "" and yields
    * false, and so does "Video".
    */
   public static boolean canParse(JsonNode json) {
      return json.path("type").asText("").equals("video");
   }

   /**
    * Externalizable needs this no-arg constructor. Every field stays null until readExternal fills
    * it.
    */
   public VideoContentElement() {
   }

   @Override
   public NativeViewOrHtml makeInjectable(HybridWebView webView) {
      // Every call throws UnsupportedOperationException, so no caller can obtain an injectable
      // view from a video element.
      throw new UnsupportedOperationException("makeInjectable method should never be called on an VideoContentElement");
   }

   public VideoContentElement(Optional<String> accountId, Optional<String> originId, Optional<String> originCMS,
                              Optional<String> title, Optional<String> description, Optional<RemoteImage> remoteImage,
                              Optional<String> videoSource, Optional<Boolean> monetize) {
      this.accountId = accountId;
      this.originId = originId;
      this.originCMS = originCMS;
      this.title = title;
      this.description = description;
      this.remoteImage = remoteImage;
      this.videoSource = videoSource;
      this.monetize = monetize;
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      // The version must come first because readExternal reads it before any field. The field
      // order below must match readExternal exactly, since the stream carries no field names.
      out.writeLong(modelVersion);
      out.writeObject(accountId);
      out.writeObject(originId);
      out.writeObject(originCMS);
      out.writeObject(title);
      out.writeObject(description);
      out.writeObject(remoteImage);
      out.writeObject(videoSource);
      out.writeObject(monetize);
   }

   @Override
   @SuppressWarnings("unchecked")
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      long persistedVersion = in.readLong();
      // checkState throws IllegalStateException for a version above 1, so data written by a later
      // model is rejected rather than misread. Versions up to 1 are read with the current layout.
      Preconditions.checkState(persistedVersion <= modelVersion, "Unable to deserialize a newer version of the model");

      this.accountId = (Optional<String>) in.readObject();
      this.originId = (Optional<String>) in.readObject();
      this.originCMS = (Optional<String>) in.readObject();
      this.title = (Optional<String>) in.readObject();
      this.description = (Optional<String>) in.readObject();
      this.remoteImage = (Optional<RemoteImage>) in.readObject();
      this.videoSource = (Optional) in.readObject();
      this.monetize = (Optional) in.readObject();
   }

   public Optional<String> getAccountId() {
      return accountId;
   }

   public Optional<String> getOriginId() {
      return originId;
   }

   public Optional<String> getOriginCMS() {
      return originCMS;
   }

   public Optional<String> getTitle() {
      return title;
   }

   public Optional<String> getDescription() {
      return description;
   }

   public Optional<String> getVideoSource() {
      return videoSource;
   }

   /**
    * Starts from an already completed absent result and replaces it according to the origin CMS,
    * matched ignoring case. For "YouTube" it returns the origin id itself, which may be absent.
    * For "brightcove" or "kaltura" with a non-empty id it returns APIManager's future, mapped to
    * Optional.of on BACKGROUND_EXECUTOR. Any other or absent CMS is logged and the result stays
    * absent.
    */
   public ListenableFuture<Optional<String>> getYoutubeVideoId() {
      ListenableFuture<Optional<String>> result = Futures.immediateFuture(Optional.<String>absent());
      Optional<String> originCMS = this.originCMS;
      Optional<String> originId = this.originId;
      if (originCMS.isPresent()) {
         final String originCMSValue = originCMS.get();
         if (originCMSValue.equalsIgnoreCase(YOUTUBE_VIDEO_KEY)) {
            result = Futures.immediateFuture(originId);
         } else if (originCMSValue.equalsIgnoreCase(BRIGHTCOVE_VIDEO_KEY) || originCMSValue.equalsIgnoreCase(KALTURA_VIDEO_KEY)) {
            // An absent origin id becomes "" here, so both absent and empty ids skip the remote
            // lookup and keep the absent result.
            final String videoId = originId.or("");
            if (!Strings.isNullOrEmpty(videoId)) {
               final ListenableFuture<String> youtubeVideoIdFuture = APIManager.INSTANCE.fetchYoutubeVideoID(videoId);
               result = Futures.transform(youtubeVideoIdFuture, new Function<String, Optional<String>>() {
                  @Override
                  public Optional<String> apply(String input) {
                     return Optional.of(input);
                  }
               }, com.solvalor.barcelona.util.Util.BACKGROUND_EXECUTOR);
            }
         } else {
            // The null Locale makes String.format apply no localization to the message.
            Log.d(String.format((Locale) null, "Unable to load a YouTube video ID from an unknown origin cms: %s", originCMSValue));
         }
      } else {
         Log.d("Unable to load a YouTube video ID from with an absent origin cms");
      }
      return result;
   }

   public Optional<Boolean> isMonetized() {
      return monetize;
   }

   @Override
   public Optional<RemoteImage> getRemoteImage() {
      return remoteImage;
   }

   /**
    * Compares all eight fields null-safely, so an instance from the no-arg constructor that has
    * not been read yet can still be compared.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;

      VideoContentElement that = (VideoContentElement) o;

      if (accountId != null ? !accountId.equals(that.accountId) : that.accountId != null)
         return false;
      if (originId != null ? !originId.equals(that.originId) : that.originId != null)
         return false;
      if (originCMS != null ? !originCMS.equals(that.originCMS) : that.originCMS != null)
         return false;
      if (title != null ? !title.equals(that.title) : that.title != null)
         return false;
      if (description != null ? !description.equals(that.description) : that.description != null)
         return false;
      if (remoteImage != null ? !remoteImage.equals(that.remoteImage) : that.remoteImage != null)
         return false;
      if (monetize != null ? !monetize.equals(that.monetize) : that.monetize != null)
         return false;

      return !(videoSource != null ? !videoSource.equals(that.videoSource) : that.videoSource != null);
   }

   @Override
   public int hashCode() {
      // Each present field adds its Optional's hash and each absent one adds 0, with the running
      // total multiplied by 31 at every step. With only title present, the result is
      // title.hashCode() times 31 to the fourth power, because four fields follow title.
      int result = accountId.isPresent() ? accountId.hashCode() : 0;
      result = 31 * result + (originId.isPresent() ? originId.hashCode() : 0);
      result = 31 * result + (originCMS.isPresent() ? originCMS.hashCode() : 0);
      result = 31 * result + (title.isPresent() ? title.hashCode() : 0);
      result = 31 * result + (description.isPresent() ? description.hashCode() : 0);
      result = 31 * result + (remoteImage.isPresent() ? remoteImage.hashCode() : 0);
      result = 31 * result + (videoSource.isPresent() ? videoSource.hashCode() : 0);
      result = 31 * result + (monetize.isPresent() ? monetize.hashCode() : 0);
      return result;
   }

   @Override
   public String toString() {
      return "VideoContentElement{" +
              "accountId=" + accountId +
              ", originId=" + originId +
              ", originCMS=" + originCMS +
              ", title=" + title +
              ", description=" + description +
              ", remoteImage=" + remoteImage +
              ", videoSource=" + videoSource +
              ", monetize=" + monetize +
              '}';
   }
}
