/*
 * Declares the content elements that carry an optional RemoteImage and offers one factory that
 * sends a JSON node to the image or video factory according to its type. Image parse errors are
 * logged and skipped. Video parse errors propagate. Unrecognized types give absent with a warning.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.persistence.AbstractSkipMissingFromJSONFactory;

import java.io.Serializable;

public interface MediaContentElement extends ContentElement, Serializable {
	public Optional<RemoteImage> getRemoteImage();

	static class Util {
		static boolean canParse(final JsonNode jsonNode) {
			return ImageContentElement.canParse(jsonNode)
					|| VideoContentElement.canParse(jsonNode);
		}
	}

	public static AbstractSkipMissingFromJSONFactory<MediaContentElement> FROM_JSON_FACTORY = new AbstractSkipMissingFromJSONFactory<MediaContentElement>() {

		@Override
		public Optional<MediaContentElement> optionalCreateFromJSON(final JsonNode jsonNode) {
			// The image check runs first, so a node that satisfies both checks is parsed as an
			// image.
			if (ImageContentElement.canParse(jsonNode)) {
				try {
					return Optional.of(ImageContentElement.FROM_JSON_FACTORY.createFromJSON(jsonNode));
				} catch (Exception e) {
					Log.exception(e, "Error parsing image content element");
					return Optional.absent();
				}
			} else if (VideoContentElement.canParse(jsonNode)) {
				// This branch has no try, so an exception from video parsing reaches the caller.
				return Optional.of(VideoContentElement.FROM_JSON_FACTORY.createFromJSON(jsonNode));
			} else {
				Log.w("Unrecognized content element type: %s", jsonNode);
				return Optional.absent();
			}
		}

	};

}
