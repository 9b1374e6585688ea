/*
 * Represents an image content element read from JSON whose "type" is "image". Its metadata is kept
 * as Optional fields, and its URL and size are wrapped in a RemoteImage. FROM_JSON_FACTORY reads
 * the node through DecoratedJsonNode and always builds with northCrop false; setNorthCrop can
 * change that later. writeExternal and readExternal stream a version number and then every field
 * in one fixed order, so the two methods must change together. The static buildPhotoURI helpers
 * wrap a URL and optional dimensions in a BarcelonaResizableImage, and getAllMedia reports the
 * element itself as its only media.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.welvotec.library.hybridwebview.HybridWebView;
import com.welvotec.library.hybridwebview.NativeViewOrHtml;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.persistence.FromJSONFactory;
import com.solvalor.barcelona.util.BarcelonaResizableImage;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.util.List;

import org.joda.time.DateTime;

public class ImageContentElement implements MediaContentElement, Externalizable, MediaContentListProvider {
	public static final long serialVersionUID = 300L;
	/**
	 * Written first by writeExternal; readExternal rejects any stream whose version is larger than
	 * this, so raise it whenever the streamed field layout changes.
	 */
	public static final long modelVersion = 1L;
	public static FromJSONFactory<ImageContentElement> FROM_JSON_FACTORY = new AbstractFromJSONFactory<ImageContentElement>() {

		@Override
		public ImageContentElement createFromJSON(final JsonNode jsonNode) {
			// Throws IllegalArgumentException unless the node's "type" text is exactly "image", so
			// callers should test canParse first.
			Preconditions.checkArgument(canParse(jsonNode));
			DecoratedJsonNode decoratedJsonNode = DecoratedJsonNode
					.decorate(jsonNode);
			/* typed properties */
			final Optional<String> id = decoratedJsonNode.path("_id").optText();
			final Optional<String> type = decoratedJsonNode.path("type")
					.optText();
			final Optional<String> originId = decoratedJsonNode
					.path("origin_id").optText();
			final Optional<String> mimeType = decoratedJsonNode
					.path("mime_type").optText();
			final Optional<DateTime> createdDate = decoratedJsonNode
					.path("created_on").optDate();
			// Unlike the other properties, url is read with asTextOrThrow rather than optText, and
			// URI.create throws IllegalArgumentException when the text is not a valid URI.
			final URI url = URI.create(decoratedJsonNode.path("url")
					.asTextOrThrow());
			final Optional<String> title = decoratedJsonNode.path("title")
					.optText();
			final Optional<String> caption = decoratedJsonNode.path("caption")
					.optText();
			final Optional<String> description = decoratedJsonNode
					.path("description").optText();
			final Optional<String> credit = decoratedJsonNode.path("credit")
					.optText();
			final Optional<String> distributor = decoratedJsonNode
					.path("distributor").optText();
			// Width and height are always wrapped as present, never absent; the int cast truncates
			// toward zero, so a width of 640.9 becomes 640.
			final Optional<Integer> width = Optional
					.of((int) decoratedJsonNode.path("width").asDouble());
			final Optional<Integer> height = Optional
					.of((int) decoratedJsonNode.path("height").asDouble());

			Optional<String> shortcodeTag = decoratedJsonNode
					.path("shortcode_tag").optText();
			Optional<String> shortcode = decoratedJsonNode.path("shortcode")
					.optText();
			// JSON input never sets northCrop; it is always false here.
			return new ImageContentElement(id, type, originId, mimeType,
					createdDate, url, title, caption, description, credit,
					distributor, width, height, shortcodeTag, shortcode, false);
		}

	};

	private Optional<String> id;
	private Optional<String> type;
	private Optional<String> originId;
	private Optional<String> mimeType;
	private Optional<DateTime> createdDate;
	private Optional<String> title;
	private Optional<String> caption;
	private Optional<String> description;
	private Optional<String> credit;
	private Optional<String> distributor;
	private Optional<String> shortcodeTag;
	private Optional<String> shortcode;
	/**
	 * Whether or not this image is a north crop
	 */
	private boolean northCrop;

	/**
	 * Holds the url, width and height passed to the constructor; every getter for those values
	 * calls get() on it, so it must be present.
	 */
	private Optional<RemoteImage> remoteImage;
	public static String BACKUP_IMAGES_ENDPOINT = "images";

	/**
	 * On the Jackson node, a missing or null "type" falls back to the empty default and yields
	 * false instead of throwing.
	 */
	public static boolean canParse(final JsonNode jsonNode) {
		return jsonNode.path("type").asText("").equals("image");
	}

	/**
	 * Passes all four values straight into a new BarcelonaResizableImage; the three helpers below
	 * only fix which dimensions are present.
	 */
	public static BarcelonaResizableImage buildPhotoURI(final URI url,
			final Optional<Integer> width, final Optional<Integer> height,
			boolean northCrop) {
		return new BarcelonaResizableImage(url, width, height, northCrop);
	}

	public static BarcelonaResizableImage buildPhotoURIWithWidthAndHeight(final URI url,
			final int width, final int height, final boolean northCrop) {
		return buildPhotoURI(url, Optional.of(width), Optional.of(height),
				northCrop);
	}

	/**
	 * Height is passed as absent, so only the width is given to BarcelonaResizableImage.
	 */
	public static BarcelonaResizableImage buildPhotoURIWithWidth(final URI url,
			final int width, final boolean northCrop) {
		return buildPhotoURI(url, Optional.of(width), Optional.<Integer> absent(),
				northCrop);
	}

	public static BarcelonaResizableImage buildPhotoURIWithHeight(final URI url,
			final int height, final boolean northCrop) {
		return buildPhotoURI(url, Optional.<Integer> absent(), Optional.of(height),
				northCrop);
	}

	/**
	 * Url, width and height are not kept as separate fields; they are combined into the
	 * RemoteImage stored in remoteImage.
	 */
	public ImageContentElement(Optional<String> id, Optional<String> type,
			Optional<String> originId, Optional<String> mimeType,
			Optional<DateTime> createdDate, URI url, Optional<String> title,
			Optional<String> caption, Optional<String> description,
			Optional<String> credit, Optional<String> distributor,
			Optional<Integer> width, Optional<Integer> height,
			Optional<String> shortcodeTag, Optional<String> shortcode,
			boolean northCrop) {
		this.id = id;
		this.type = type;
		this.originId = originId;
		this.mimeType = mimeType;
		this.createdDate = createdDate;
		this.title = title;
		this.caption = caption;
		this.description = description;
		this.credit = credit;
		this.distributor = distributor;
		this.shortcodeTag = shortcodeTag;
		this.shortcode = shortcode;
		this.northCrop = northCrop;
		/** extract remote image info */
		this.remoteImage = Optional.of(new RemoteImage(url, width, height));
	}
	
	/**
	 * Require by externalize interface
	 */
	public ImageContentElement() {}
	
	/**
	 * Writes the version and then each field; readExternal must read them back in exactly this
	 * order, ending with the northCrop boolean.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(modelVersion);
		out.writeObject(id);
		out.writeObject(type);
		out.writeObject(originId);
		out.writeObject(mimeType);
		out.writeObject(createdDate);
		out.writeObject(title);
		out.writeObject(caption);
		out.writeObject(description);
		out.writeObject(credit);
		out.writeObject(distributor);
		out.writeObject(shortcodeTag);
		out.writeObject(shortcode);
		out.writeObject(remoteImage);
		out.writeBoolean(northCrop);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		final long readVersion = in.readLong();
		// A stream written with version 2 fails here with IllegalStateException; versions up to 1
		// are read with the layout below.
		Preconditions.checkState(readVersion <= modelVersion, "Unable to deserialize a newer version of the model");
		// Casts are unchecked and follow the order of writeExternal; reordering either method
		// makes the fields receive each other's values or a ClassCastException.
		this.id = (Optional<String>) in.readObject();
		this.type = (Optional<String>) in.readObject();
		this.originId = (Optional<String>) in.readObject();
		this.mimeType = (Optional<String>) in.readObject();
		this.createdDate = (Optional<DateTime>) in.readObject();
		this.title = (Optional<String>) in.readObject();
		this.caption = (Optional<String>) in.readObject();
		this.description = (Optional<String>) in.readObject();
		this.credit = (Optional<String>) in.readObject();
		this.distributor = (Optional<String>) in.readObject();
		this.shortcodeTag = (Optional<String>) in.readObject();
		this.shortcode = (Optional<String>) in.readObject();
		this.remoteImage = (Optional<RemoteImage>) in.readObject();
		this.northCrop = in.readBoolean();
	}

	/**
	 * Always throws UnsupportedOperationException, so an image element must be rendered through
	 * some other path.
	 */
	@Override
	public NativeViewOrHtml makeInjectable(HybridWebView context) {
		throw new UnsupportedOperationException("makeInjectable method should never be called on an ImageContentElement");
	}

	public Optional<String> getId() {
		return id;
	}

	public Optional<String> getType() {
		return type;
	}

	public Optional<String> getOriginId() {
		return originId;
	}

	public Optional<String> getMimeType() {
		return mimeType;
	}

	public Optional<DateTime> getCreatedDate() {
		return createdDate;
	}

	/**
	 * On an instance built with the no-argument constructor and not yet read, remoteImage is null
	 * and this throws NullPointerException.
	 */
	public URI getUrl() {
		return remoteImage.get().getUrl();
	}

	public Optional<String> getTitle() {
		return title;
	}

	public Optional<String> getCaption() {
		return caption;
	}

	public Optional<String> getDescription() {
		return description;
	}

	public Optional<String> getCredit() {
		return credit;
	}

	public Optional<String> getDistributor() {
		return distributor;
	}

	public Optional<Integer> getWidth() {
		return remoteImage.get().getWidth();
	}

	public Optional<Integer> getHeight() {
		return remoteImage.get().getHeight();
	}

	public Optional<String> getShortcodeTag() {
		return shortcodeTag;
	}

	public Optional<String> getShortcode() {
		return shortcode;
	}

	public boolean getNorthCrop() {
		return northCrop;
	}

	/**
	 * Changes the results of equals and hashCode, so do not call it while the element sits in a
	 * hash-based collection.
	 */
	public void setNorthCrop(boolean isNorthCrop) {
		this.northCrop = isNorthCrop;
	}

	@Override
	public Optional<RemoteImage> getRemoteImage() {
		return remoteImage;
	}

	/**
	 * Two elements are equal only when northCrop and every field match, remoteImage included; a
	 * null field equals only a null field.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ImageContentElement that = (ImageContentElement) o;

		if (northCrop != that.northCrop) return false;
		if (caption != null ? !caption.equals(that.caption) : that.caption != null)
			return false;
		if (createdDate != null ? !createdDate.equals(that.createdDate) : that.createdDate != null)
			return false;
		if (credit != null ? !credit.equals(that.credit) : that.credit != null)
			return false;
		if (description != null ? !description.equals(that.description) : that.description != null)
			return false;
		if (distributor != null ? !distributor.equals(that.distributor) : that.distributor != null)
			return false;
		if (id != null ? !id.equals(that.id) : that.id != null)
			return false;
		if (mimeType != null ? !mimeType.equals(that.mimeType) : that.mimeType != null)
			return false;
		if (originId != null ? !originId.equals(that.originId) : that.originId != null)
			return false;
		if (remoteImage != null ? !remoteImage.equals(that.remoteImage) : that.remoteImage != null)
			return false;
		if (shortcode != null ? !shortcode.equals(that.shortcode) : that.shortcode != null)
			return false;
		if (shortcodeTag != null ? !shortcodeTag.equals(that.shortcodeTag) : that.shortcodeTag != null)
			return false;
		if (title != null ? !title.equals(that.title) : that.title != null)
			return false;
		if (type != null ? !type.equals(that.type) : that.type != null)
			return false;

		return true;
	}

	/**
	 * Combines the same fields as equals with the usual multiplier of 31, and a null field counts
	 * as 0, so equal objects get equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (originId != null ? originId.hashCode() : 0);
		result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
		result = 31 * result + (createdDate != null ? createdDate.hashCode() : 0);
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (caption != null ? caption.hashCode() : 0);
		result = 31 * result + (description != null ? description.hashCode() : 0);
		result = 31 * result + (credit != null ? credit.hashCode() : 0);
		result = 31 * result + (distributor != null ? distributor.hashCode() : 0);
		result = 31 * result + (shortcodeTag != null ? shortcodeTag.hashCode() : 0);
		result = 31 * result + (shortcode != null ? shortcode.hashCode() : 0);
		result = 31 * result + (remoteImage != null ? remoteImage.hashCode() : 0);
		result = 31 * result + (northCrop ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("id", id)
				.add("type", type)
				.add("originId", originId)
				.add("mimeType", mimeType)
				.add("createdDate", createdDate)
				.add("title", title)
				.add("caption", caption)
				.add("description", description)
				.add("credit", credit)
				.add("distributor", distributor)
				.add("shortcodeTag", shortcodeTag)
				.add("shortcode", shortcode)
				.add("remoteImage", remoteImage)
				.add("northCrop", northCrop)
				.toString();
	}

	/**
	 * An image element is its own single media item, returned as an immutable one-element list.
	 */
	@Override
	public List<MediaContentElement> getAllMedia() {
		return ImmutableList.<MediaContentElement>of(this);
	}
}
