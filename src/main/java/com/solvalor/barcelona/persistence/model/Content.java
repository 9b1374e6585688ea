/*
 * Abstract base model for one piece of feed content. It holds a headline, an id, authors,
 * categories, body content elements, tags and optional metadata such as featured media, publish
 * and modify dates, and sponsor or wire fields. Instances come from one of three paths: the full
 * constructor; FROM_JSON_FACTORY, which asks each concrete subtype's canParse in a fixed order and
 * builds the first match; or Java serialization, where the no-arg constructor runs first and
 * readExternal then fills every field. writeExternal and readExternal share one field order that
 * must stay in step. The getters, equality and hash code all read the same eighteen fields, and
 * getTopImage and the excerpt helper derive display values from them.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.welvotec.library.hybridwebview.NativeViewOrHtml;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.persistence.AbstractSkipMissingFromJSONFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public abstract class Content implements Externalizable, KeyedModel, MediaContentListProvider {

    /**
     * Class version checked by Java serialization itself, separate from modelVersion, which is
     * written into the stream and checked by readExternal.
     */
    public static final long serialVersionUID = 300L;
    /**
     * Written first by writeExternal. readExternal rejects any stream whose stored value is
     * greater, so a reader at 1 accepts 0 or 1 but fails on 2.
     */
    public static final long modelVersion = 1L;

    /**
     * Once the object is populated, the Optional fields are expected to hold non-null Optionals.
     * getTopImage and the excerpt helper call isPresent on featuredMedia, originURL and excerpt
     * without checking for null.
     */
    private Optional<URI> originURL;
    private Optional<String> excerpt;
    private ImmutableList<Author> authors;
    private String headline;
    private Optional<String> originUrlPath;
    private Optional<List<StoryTag>> tags;
    private Optional<List<StoryTag>> mainTaxonomies;
    private ImmutableList<ContentElement> contentElements;
    private Optional<FeaturedMedia> featuredMedia;
    private Optional<DateTime> modifiedOn;
    private Optional<DateTime> publishedOn;
    private String id;
    private ImmutableList<Category> categories;
    private Optional<Boolean> meteredContent;
    private Optional<String> sponsorName;
    private Optional<String> wireAuthors;
    private Optional<Boolean> wireContent;
    private Optional<String> projectType;

    /**
     * Needed for Externalizable deserialization, which creates the object with a public no-arg
     * constructor and then calls readExternal. Until then every field is null.
     */
    public Content(){
    }

    /**
     * Categories and content elements are copied into immutable lists, so later changes to the
     * passed collections do not show here. ImmutableList.copyOf throws NullPointerException for a
     * null collection or a null element. Authors and the Optional values are stored as given.
     */
    public Content(final Optional<URI> originURL,final Optional<DateTime> modifiedOn, final Optional<DateTime> publishedOn,
            final String id, final ImmutableList<Author> authors, final String headline, final Optional<String> originUrlPath,
            final Optional<String> excerpt, final Optional<List<StoryTag>> tags, final Optional<List<StoryTag>> mainTaxonomies,
            final Collection<Category> categoryCollection, final Collection<ContentElement> contentElementCollection,
            final Optional<FeaturedMedia> featuredMedia, final Optional<Boolean> meteredContent, final Optional<String> sponsorName,
            final Optional<String> wireAuthors, final Optional<Boolean> wireContent, final Optional<String> projectType) {

        this.originURL = originURL;
        this.modifiedOn = modifiedOn;
        this.publishedOn = publishedOn;
        this.id = id;
        this.authors = authors;
        this.headline = headline;
        this.originUrlPath = originUrlPath;
        this.excerpt = excerpt;
        this.tags = tags;
        this.mainTaxonomies = mainTaxonomies;
        this.categories = ImmutableList.copyOf(categoryCollection);
        this.contentElements = ImmutableList.copyOf(contentElementCollection);
        this.featuredMedia = featuredMedia;
        this.meteredContent = meteredContent;
        this.sponsorName=sponsorName;
        this.wireAuthors=wireAuthors;
        this.wireContent=wireContent;
        this.projectType=projectType;
    }
    /**
     * Writes the model version followed by this content's members.
     *
     * @param out data output stream to use for write
     * @throws IOException Throw if there is an error while writing
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        out.writeLong(modelVersion);
        // Fields are read back by position, not by name, so this order must match readExternal
        // exactly. A new field has to be added at the same spot in both methods.
        out.writeObject(id);
        out.writeObject(originURL);
        out.writeObject(authors);
        out.writeObject(headline);
        out.writeObject(originUrlPath);
        out.writeObject(excerpt);
        out.writeObject(tags);
        out.writeObject(mainTaxonomies);
        out.writeObject(contentElements);
        out.writeObject(featuredMedia);
        out.writeObject(modifiedOn);
        out.writeObject(publishedOn);
        out.writeObject(categories);
        out.writeObject(meteredContent);
        out.writeObject(sponsorName);
        out.writeObject(wireAuthors);
        out.writeObject(wireContent);
        out.writeObject(projectType);
    }

    /**
     * Reads this content's members; fails if the stored model version is newer than this one.
     *
     * @param in data input stream to use for read
     * @throws IOException            Throw if there is an error while reading
     * @throws ClassNotFoundException Throw if the class of a read object can't be found
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Reading the version first consumes the long that writeExternal wrote before the fields.
        // A newer version makes checkState throw IllegalStateException, while an older one is read
        // with the current layout.
        Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
        // The generic casts are unchecked because of erasure, so a stream holding the wrong
        // element type fails only later, when an element is used.
        id = (String) in.readObject();
        originURL = (Optional<URI>) in.readObject();
        authors = (ImmutableList<Author>) in.readObject();
        headline = (String) in.readObject();
        originUrlPath = (Optional<String>)in.readObject();
        excerpt = (Optional<String>) in.readObject();
        tags = (Optional<List<StoryTag>>) in.readObject();
        mainTaxonomies = (Optional<List<StoryTag>>) in.readObject();
        contentElements = (ImmutableList<ContentElement>) in.readObject();
        featuredMedia = (Optional<FeaturedMedia>) in.readObject();
        modifiedOn = (Optional<DateTime>) in.readObject();
        publishedOn = (Optional<DateTime>) in.readObject();
        categories = (ImmutableList<Category>) in.readObject();
        meteredContent = (Optional<Boolean>) in.readObject();
        sponsorName = (Optional<String>) in.readObject();
        wireAuthors = (Optional<String>) in.readObject();
        wireContent = (Optional<Boolean>) in.readObject();
        projectType = (Optional<String>) in.readObject();
    }

    public Optional<URI> getOriginURL() {
        return originURL;
    }

    public Optional<String> getExcerpt() {
        return excerpt;
    }

    public ImmutableList<Author> getAuthors() {
        return authors;
    }

    public String getHeadline() {
        return headline;
    }

    public Optional<String> getOriginUrlPath() {
        return originUrlPath;
    }

    public Optional<List<StoryTag>> getTags() {
        return tags;
    }

    public Optional<List<StoryTag>> getMainTaxonomies() {
        return mainTaxonomies;
    }

    public ImmutableList<ContentElement> getContentElements() {
        return contentElements;
    }

    public Optional<FeaturedMedia> getFeaturedMedia() {
        return featuredMedia;
    }

    public Optional<DateTime> getModifiedOn() {
        return modifiedOn;
    }

    public Optional<DateTime> getPublishedOn() {
        return publishedOn;
    }

    public String getId() {
        return id;
    }

    public ImmutableList<Category> getCategories() {
        return categories;
    }

    /**
     * Returns the first category flagged as main, in list order. It returns null when none is
     * flagged or the list is empty, so callers must handle null.
     */
    public Category getMainCategory() {
        for (Category category : categories) {
            if (category.getIsMainCategory()) {
                return category;
            }
        }

        return null;
    }


    /**
     * Builds an HTML fragment for the hybrid web view from a content's excerpt, returning it
     * wrapped for injection.
     */
    public static NativeViewOrHtml makeExcerptHybridWebViewInjectable(final Content content) {
        // One random UUID is shared by every tag built in this call, so the link and paragraph
        // carry the same data-msd-chunk id, and each call gets a fresh id.
        final String uid = UUID.randomUUID().toString();
        String html = "";
        // Only a Pointer with no content elements gets a "Read the full Story" link first. Its
        // href is the origin URL, or empty when that is absent.
        if (content instanceof Pointer) {
            Pointer pointer = (Pointer) content;
            if (pointer.getContentElements().size() == 0) {
                html += String.format("<a data-msd-chunk=%s href='%s'>Read the full Story</a>", uid, content.getOriginURL().isPresent() ? content.getOriginURL().get() : "");
            }
        }
        // Every content gets this paragraph, holding the excerpt or nothing when the excerpt is
        // absent.
        html += String.format("<p data-msd-chunk=%s>%s</p>", uid, content.getExcerpt().isPresent() ? content.getExcerpt().get() : "");
        return new NativeViewOrHtml(html);
    }

    public Optional<Boolean> getMeteredContent() {
        return meteredContent;
    }

    public Optional<String> getSponsorName() {
        return sponsorName;
    }

    public Optional<String> getWireAuthors() {
        return wireAuthors;
    }

    public Optional<Boolean> getWireContent() {
        return wireContent;
    }

    public Optional<String> getProjectType() {
        return projectType;
    }

    @Override
    public String getKey() {
        return id;
    }

    @Override
    public String toString() {
        return "Content{" +
            "originURL=" + originURL +
            ", authors=" + authors +
            ", headline='" + headline + '\'' +
            ", originUrlPath='" + originUrlPath + '\'' +
            ", excerpt=" + excerpt +
            ", tags=" + tags +
            ", mainTaxonomies=" + mainTaxonomies +
            ", contentElements=" + contentElements +
            ", featuredMedia=" + featuredMedia +
            ", modifiedOn=" + modifiedOn +
            ", publishedOn=" + publishedOn +
            ", id='" + id + '\'' +
            ", categories=" + categories +
            ", meteredContent=" + meteredContent +
            ", sponsorName=" + sponsorName +
            ", wireAuthors=" + wireAuthors +
            ", wireContent=" + wireContent +
            ", projectType=" + projectType +
            '}';
    }

    /**
     * Requires the same concrete class, so a Story and a Gallery with identical fields are never
     * equal. All eighteen fields are compared null-safely, and Optional and list equality compare
     * their contents.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Content content = (Content) o;
        if (originURL != null ? !originURL.equals(content.originURL) : content.originURL != null) return false;
        if (authors != null ? !authors.equals(content.authors) : content.authors != null) return false;
        if (headline != null ? !headline.equals(content.headline) : content.headline != null) return false;
        if (originUrlPath != null ? !originUrlPath.equals(content.originUrlPath) : content.originUrlPath != null)
            return false;
        if (excerpt != null ? !excerpt.equals(content.excerpt) : content.excerpt != null) return false;
        if (tags != null ? !tags.equals(content.tags) : content.tags != null) return false;
        if (mainTaxonomies != null ? !mainTaxonomies.equals(content.mainTaxonomies) : content.mainTaxonomies != null)
            return false;
        if (contentElements != null ? !contentElements.equals(content.contentElements) : content.contentElements != null)
            return false;
        if (featuredMedia != null ? !featuredMedia.equals(content.featuredMedia) : content.featuredMedia != null)
            return false;
        if (modifiedOn != null ? !modifiedOn.equals(content.modifiedOn) : content.modifiedOn != null) return false;
        if (publishedOn != null ? !publishedOn.equals(content.publishedOn) : content.publishedOn != null) return false;
        if (id != null ? !id.equals(content.id) : content.id != null) return false;
        if (meteredContent != null ? !meteredContent.equals(content.meteredContent) : content.meteredContent != null) return false;
        if(sponsorName != null ? !sponsorName.equals(content.sponsorName): content.sponsorName!=null) return false;
        if(wireAuthors != null ? !wireAuthors.equals(content.wireAuthors): content.wireAuthors!=null) return false;
        if(wireContent != null ? !wireContent.equals(content.wireContent) : content.wireContent != null) return false;
        if(projectType != null ? !projectType.equals(content.projectType): content.projectType!=null) return false;
        return categories != null ? categories.equals(content.categories) : content.categories == null;

    }

    /**
     * Combines the same eighteen fields as equals with the usual multiply-by-31 scheme, a null
     * field adding 0, so equal objects hash alike. Integer overflow simply wraps.
     */
    @Override
    public int hashCode() {
        int result = originURL != null ? originURL.hashCode() : 0;
        result = 31 * result + (authors != null ? authors.hashCode() : 0);
        result = 31 * result + (headline != null ? headline.hashCode() : 0);
        result = 31 * result + (originUrlPath != null ? originUrlPath.hashCode() : 0);
        result = 31 * result + (excerpt != null ? excerpt.hashCode() : 0);
        result = 31 * result + (tags != null ? tags.hashCode() : 0);
        result = 31 * result + (mainTaxonomies != null ? mainTaxonomies.hashCode() : 0);
        result = 31 * result + (contentElements != null ? contentElements.hashCode() : 0);
        result = 31 * result + (featuredMedia != null ? featuredMedia.hashCode() : 0);
        result = 31 * result + (modifiedOn != null ? modifiedOn.hashCode() : 0);
        result = 31 * result + (publishedOn != null ? publishedOn.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (categories != null ? categories.hashCode() : 0);
        result = 31 * result + (meteredContent != null ? meteredContent.hashCode() : 0);
        result = 31 * result + (sponsorName != null ? sponsorName.hashCode() : 0);
        result = 31 * result + (wireAuthors != null ? wireAuthors.hashCode() : 0);
        result = 31 * result + (wireContent != null ? wireContent.hashCode() : 0);
        result = 31 * result + (projectType != null ? projectType.hashCode() : 0);
        return result;
    }

    /**
     * Tries each subtype's canParse in order and builds the first match, so JSON accepted by
     * several types becomes the earliest one. Reordering the checks changes which type is built.
     */
    public static final AbstractSkipMissingFromJSONFactory<Content> FROM_JSON_FACTORY = new AbstractSkipMissingFromJSONFactory<Content>() {
        @Override
        public Optional<Content> optionalCreateFromJSON(final JsonNode json) {

            if(Story.canParse(json)){
                Optional<Content> optionalStory= Optional.absent();
                // Only the Story branch catches a NullPointerException from its factory, logging
                // it and returning absent. Errors from the other factories reach the caller.
                try {
                    optionalStory = Optional.of(Story.FROM_JSON_FACTORY.createFromJSON(json));
                }
                catch (NullPointerException e){
                    Log.exception(e,"Error parsing");
                }
                return  optionalStory;
            }
            else if(Gallery.canParse(json)){
                return Optional.of(Gallery.FROM_JSON_FACTORY.createFromJSON(json));
            }
            else if(SunshineGirl.canParse(json)){
                return Optional.of(SunshineGirl.FROM_JSON_FACTORY.createFromJSON(json));
            }
            else if(Pointer.canParse(json)){
                return Optional.of(Pointer.FROM_JSON_FACTORY.createFromJSON(json));
            }
            else if(F2Content.canParse(json)){
                return Optional.of(F2Content.FROM_JSON_FACTORY.createFromJSON(json));
            }
            else if(WebContent.canParse(json)){
                return Optional.of(WebContent.FROM_JSON_FACTORY.createFromJSON(json));
            }
            else{
                // JSON that no subtype accepts is logged and skipped as absent rather than thrown.
                Log.w("Unrecognized story feed item type: %s", json);
                return Optional.absent();
            }
        }
    };

    /**
     * Prefers the featured media's image, then falls back to the first image element in body
     * order, and returns absent when neither exists. For example, with no featured media and
     * elements [text, image A, image B], the result is image A.
     */
    public Optional<ImageContentElement> getTopImage(){
        if(this.featuredMedia.isPresent() && this.featuredMedia.get().getImage().isPresent()){
            return this.featuredMedia.get().getImage();
        }

        for(ContentElement el: this.contentElements){
            if(el instanceof ImageContentElement){
                return Optional.of((ImageContentElement)el);
            }
        }

        return Optional.absent();
    }
}
