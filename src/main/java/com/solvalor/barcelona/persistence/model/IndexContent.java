/*
 * Turns one index JSON node into field values and hands them to an IndexContentFactory, which
 * builds a model of whatever type the caller chooses. Only "_id" must be present. A malformed
 * origin_url is logged and treated as absent, while author, tag and taxonomy nodes are checked
 * before they are mapped. Several flags come from the first element of arrays under "metadata".
 * Content elements of the SunshineGirl kind are logged and dropped rather than failing the parse.
 */
package com.solvalor.barcelona.persistence.model;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.persistence.IndexContentFactory;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.net.URI;
import java.util.List;

import org.joda.time.DateTime;
import org.jsoup.parser.Parser;

public abstract class IndexContent {

	/**
	 * Parses every field in a fixed sequence and returns the factory's result; it throws when
	 * "_id" is unreadable or when neither author source has a usable shape.
	 */
	public static final <Model> Model getContentForNode(
			DecoratedJsonNode decoratedJsonNode,
			IndexContentFactory<Model> factory) {
		Optional<URI> originUrl;
		// Any failure, whether a missing field or bad URI syntax, is logged with the raw text or
		// "(none)", and parsing continues with an absent originUrl.
		try {
			originUrl = Optional.of(URI.create(decoratedJsonNode
					.path("origin_url").asTextOrThrow()));
		} catch (Exception e) {
			Log.exception(
					e,
					"Origin url %s wasn't properly formed",
					decoratedJsonNode.path("origin_url").asText("(none)"));
			originUrl = Optional.absent();
		}
		final Optional<DateTime> modifiedDate = decoratedJsonNode
				.path("modified_on").optDate();
		final Optional<DateTime> publishedDate = decoratedJsonNode
				.path("published_on").optDate();
		final String id = decoratedJsonNode.path("_id").asTextOrThrow();

		ImmutableList<Author> authors = null;
		{
			DecoratedJsonNode authorNode = decoratedJsonNode.path("metadata")
					.path("pn_author_byline");
			// A non-empty byline array takes priority; each element's text becomes an Author with
			// no second value, and an element without text becomes an empty name.
			if (!authorNode.isMissingOrNullOrEmptyNodeDict()
					&& authorNode.isArray()) {
				authors = ImmutableList.copyOf(Iterators.transform(authorNode.elements(),
						new Function<DecoratedJsonNode, Author>() {

							@Override
							public Author apply(DecoratedJsonNode input) {
								final String name = input.asText("");
								return new Author(name, Optional.absent());
							}
						}));
			} else {
				// Fallback source: the check throws IllegalArgumentException unless
				// credits.authors is an array or holds non-empty text, and each element is then
				// parsed by Author.FROM_JSON_FACTORY.
				authorNode = decoratedJsonNode.path("credits").path("authors");
				Preconditions.checkArgument(authorNode.isArray()
						|| !authorNode.isMissingOrNullOrEmptyNodeString());
				authors = ImmutableList.copyOf(Iterators.transform(authorNode.elements(),
						new Function<DecoratedJsonNode, Author>() {

							@Override
							public Author apply(DecoratedJsonNode input) {
								return Author.FROM_JSON_FACTORY
										.createFromJSON(input
												.getOriginalNode());
							}
						}));
			}
		}
		// Headline stays null when "titles.main" has no text, and that null is passed to the
		// factory.
		String headline = decoratedJsonNode.path("titles").path("main")
				.optText().orNull();
		Log.i("HEADLINE: " + headline);
		// Decodes HTML entities such as "&amp;" in the headline.
		if (headline != null)
			headline = Parser.unescapeEntities(headline, true);

		String origin_url_path = decoratedJsonNode.path("origin_url_path")
				.optText().orNull();

		Log.i("OriginUrlPath: " + origin_url_path);

		// Entity-decoded like the headline, so "a&amp;b" becomes "a&b"; a missing path becomes
		// absent.
		Optional<String> originUrlPath = origin_url_path != null ? Optional
				.of(Parser.unescapeEntities(origin_url_path, true)) : Optional
				.<String> absent();

		Optional<String> excerpt = decoratedJsonNode.path("excerpt").optText();
		final Optional<List<StoryTag>> tags;
		{
			final DecoratedJsonNode tagsNode = decoratedJsonNode
					.path("taxonomies").path("tags");
			// A missing, null or empty tags node gives absent rather than an empty list, so
			// callers can tell "no tags field" from "no tags".
			tags = tagsNode.isMissingOrNullOrEmptyNodeDict() ? Optional.<List<StoryTag>> absent()
					: Optional.of(ImmutableList.copyOf(Iterators.transform(tagsNode.elements(),
							new Function<DecoratedJsonNode, StoryTag>() {
								@Override
								public StoryTag apply(
										DecoratedJsonNode input) {
									return StoryTag.FROM_JSON_FACTORY
											.createFromJSON(input
													.getOriginalNode());
								}
							})));
		}
		final Optional<List<StoryTag>> mainTaxonomies;
		{
			DecoratedJsonNode mainTaxonomiesNode = decoratedJsonNode.path(
					"taxonomies").path("main_taxonomies");
			if (mainTaxonomiesNode.isMissingOrNullOrEmptyNodeDict()) {
				mainTaxonomies = Optional.absent();
			} else {
				Preconditions.checkArgument(mainTaxonomiesNode.isArray()
						|| !mainTaxonomiesNode.isMissingOrNullOrEmptyNodeDict());
				mainTaxonomies = Optional.of(ImmutableList.copyOf(Iterators.transform(
						mainTaxonomiesNode.elements(),
						new Function<DecoratedJsonNode, StoryTag>() {

							@Override
							public StoryTag apply(DecoratedJsonNode input) {
								return StoryTag.FROM_JSON_FACTORY
										.createFromJSON(input.getOriginalNode());
							}
						})));
			}
		}

		// Categories come from the collection factory's content list with no presence check.
		List<Category> categories = Category.FROM_JSON_FACTORY
				.createCollectionFromJSON(
						decoratedJsonNode.path("taxonomies")
								.path("categories").getOriginalNode())
				.getContent();

		// A SunshineGirlContentElement is logged with the id as an exception but only removed from
		// the list; the other elements keep their order.
		ImmutableList<ContentElement> contentElements = FluentIterable
				.from(ContentElement.FROM_JSON_FACTORY
						.createCollectionFromJSON(
								decoratedJsonNode.path("content_elements")
										.getOriginalNode()).getContent())
				.filter(new Predicate<ContentElement>() {
					@Override
					public boolean apply(final ContentElement contentElement) {
						// filter out SunshineGirlContentElement objects
						if (contentElement instanceof SunshineGirlContentElement) {
							Log.exception(
									new IllegalArgumentException(),
									"Galleries should not contain SunshineGirlContentElement objects. GalleryID: %s",
									id);
							return false;
						}
						return true;
					}
				}).toList();

		Optional<FeaturedMedia> featuredMedia = Optional.absent();
		// Featured media is parsed only when the node is an object or array, and a null result
		// from its factory becomes absent.
		if (decoratedJsonNode.path("featured_media").isContainerNode()) {
			featuredMedia = Optional.fromNullable(FeaturedMedia.FROM_JSON_FACTORY
					.createFromJSON(decoratedJsonNode.path("featured_media")
							.getOriginalNode()));
		}

		// determine paywall whitelisting status
		Optional<Boolean> isPaywallWhitelisted = Optional.of(true);
		{
			// The flag starts as true and turns false only when pn_paywall_whitelist is an array
			// whose first element has text; for example, ["x"] gives false, and a missing node
			// keeps true.
			DecoratedJsonNode whitelistNode = decoratedJsonNode
					.path("metadata").path("pn_paywall_whitelist");
			if (!whitelistNode.isMissingOrNullOrEmptyNodeDict()
					&& whitelistNode.isArray()
					&& whitelistNode.get(0).optText().isPresent()) {
				isPaywallWhitelisted = Optional.of(false);
			}
		}

		// parse adv sponsor name from metadata
		Optional<String> advSponsorName = Optional.absent();
		{
			DecoratedJsonNode sponsorNode = decoratedJsonNode.path(
					"metadata").path("pn_adv_sponsor_name");
			if (!sponsorNode.isMissingOrNullOrEmptyNodeDict() && sponsorNode.isArray()) {
				// Only the first array element is used, and it yields absent when that element has
				// no text.
				advSponsorName = sponsorNode.get(0).optText();
			}
		}

		// parse ft author name from metadata
		Optional<String> ftAuthorName = Optional.absent();
		{
			DecoratedJsonNode ftNode = decoratedJsonNode.path(
					"metadata").path("ft_author_name");
			if (!ftNode.isMissingOrNullOrEmptyNodeDict() && ftNode.isArray()) {
				ftAuthorName = ftNode.get(0).optText();
			}
		}

		// parse qwire id value from metadata
		Optional<Boolean> isQwireQuestion = Optional.of(false);
		{
			DecoratedJsonNode qwireNode = decoratedJsonNode
					.path("metadata").path("pn_qwire_id");
			// The flag becomes true when pn_qwire_id is an array whose first element has text;
			// otherwise it stays false.
			if (!qwireNode.isMissingOrNullOrEmptyNodeDict()
					&& qwireNode.isArray()
					&& qwireNode.get(0).optText().isPresent()) {
				isQwireQuestion = Optional.of(true);
			}
		}

		// determine flippable card
		Optional<String> projectType = Optional.absent();
		{
			DecoratedJsonNode projectTypeNode = decoratedJsonNode
					.path("metadata").path("project-type");
			if (!projectTypeNode.isMissingOrNullOrEmptyNodeDict()
					&& projectTypeNode.isArray()) {
				projectType = projectTypeNode.get(0).optText();
			}
		}

		// Arguments are positional, so their order must match the parameter order of
		// factory.construct.
		return factory.construct(originUrl, modifiedDate, publishedDate, id,
				authors, headline, originUrlPath, excerpt, tags,
				mainTaxonomies, categories, contentElements, featuredMedia,
				isPaywallWhitelisted, advSponsorName,
				ftAuthorName, isQwireQuestion, projectType);
	}
}
