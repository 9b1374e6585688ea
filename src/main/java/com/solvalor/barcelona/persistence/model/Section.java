/*
 * Models a section parsed from JSON and saved through Java externalization. The factory from
 * createFromJSONFactory reads each node's title, list_id, url, f2_apps, main and ad_path fields,
 * stamps the caller's parent title and parent ad path onto every result, and calls the full
 * constructor. The no-argument constructor exists for readExternal, which must read fields in
 * exactly the order writeExternal writes them. getKey returns the random identifier generated at
 * parse time, and equals and hashCode cover that identifier along with every other field.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.persistence.FromJSONFactory;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Defines an item for a section.
 *
 */
public class Section implements Externalizable, KeyedModel {

    /**
     * Written first by writeExternal; readExternal refuses any stream whose version is greater
     * than this value.
     */
    public static final long modelVersion = 1;

    public static final long serialVersionUID = 300L;

    /**
     * This factory builds Section objects from the JSON nodes it processes, giving each of them
     * the same parent section title and parent ad path.
     */
    public static FromJSONFactory<Section> createFromJSONFactory(final Optional<String> parentSectionTitle, final Optional<List<String>> parentAdPath) {

        return new AbstractFromJSONFactory<Section>() {
            @Override
            public Section createFromJSON(JsonNode theNode) {
                DecoratedJsonNode root = DecoratedJsonNode.decorate(theNode);

                // The title is read with asTextOrThrow and then trimmed, so "  News " is stored as
                // "News".
                String title = root.path("title").asTextOrThrow().trim();
                // A null text from asText(null) becomes Optional.absent() through fromNullable.
                Optional<String> listId = Optional.fromNullable(root.path("list_id").asText(null));
                // The URI is built only when a url string is present; URI.create throws
                // IllegalArgumentException on a malformed string, which aborts the whole section.
                Optional<URI> url = Optional.fromNullable(root.path("url").asText(null)).transform(new Function<String, URI>() {
                    @Override
                    public URI apply(String strUrl) {
                        return URI.create(strUrl);
                    }
                });

                DecoratedJsonNode f2AppsNode = root.path("f2_apps");

                final List<F2App> f2Apps;
                // A non-array f2_apps value, or none at all, leaves the list empty rather than
                // failing; parsed apps are sorted with F2App.COMPARATOR, so the stored order does
                // not depend on the JSON order.
                if (f2AppsNode.isArray()) {
                    ImmutableList<F2App> parsedF2Apps = F2App.FROM_JSON_FACTORY.createCollectionFromJSON(f2AppsNode.getOriginalNode()).getContent();
                    f2Apps = FluentIterable.from(parsedF2Apps).toSortedList(F2App.COMPARATOR);
                } else {
                    f2Apps = ImmutableList.of();
                }

                // A fresh random UUID per parse means parsing the same JSON twice yields two
                // sections with different keys, and because equals compares databaseId, they are
                // not equal.
                String databaseId = UUID.randomUUID().toString();
                // At least one source of content is required: a node holding only a title, such as
                // {"title":"News"}, has no list_id, url or F2 apps and is rejected with the JSON
                // in the message.
                if (!listId.isPresent() && !url.isPresent() && f2Apps.isEmpty()) {
                    throw new IllegalArgumentException(String.format((java.util.Locale) null, "A parseable section must have either list_id, a url, or F2 apps. JSON = %s", theNode));
                }

                boolean isMainSection = root.path("main").asBoolean();

                // The section's own ad path comes from the node, while the parent values come from
                // the factory's arguments, so every section made by one factory shares them.
                final Optional<List<String>> adPathList = getAdPathFromNode(root);

                return new Section(databaseId, listId, title, url, adPathList, parentAdPath, isMainSection, parentSectionTitle, f2Apps);
            }
        };
    }

    /*
    * Extracts the Ad Path data from the ad_path JSON node
    * ad_path: "my,ad,path"
    * produces the ArrayList: ["my", "ad", "path"]: List<String>
    */
    public static Optional<List<String>> getAdPathFromNode(DecoratedJsonNode root) {

        // Splits the trimmed text on commas and trims each piece. Empty pieces between commas are
        // kept, so "a,,b" gives ["a", "", "b"], while String.split drops trailing empties, so
        // "a,b," gives ["a", "b"]. A missing ad_path gives Optional.absent(), and a present one
        // yields a mutable ArrayList.
        Optional<String> optionalAdPath = root.path("ad_path").optText();
        if (optionalAdPath.isPresent()) {
            String stringAdPath = optionalAdPath.get().trim();
            List<String> adPathList = new ArrayList<>(ImmutableList.<String>copyOf(stringAdPath.split(",")));

            List<String> newAdPathList = new ArrayList<>();
            for (String adPath : adPathList) {
                newAdPathList.add(adPath.trim());
            }
            return Optional.of(newAdPathList);
        } else {
            return Optional.absent();
        }
    }

    /* Default constructor, present because of Externalizable */
    public Section() {
    }

    public Section(String databaseId, Optional<String> listId, String title, Optional<URI> url, Optional<List<String>> adPath, Optional<List<String>> parentAdPath, boolean isMainSection, Optional<String> parentSectionTitle, List<F2App> f2Apps) {
        this.databaseId = databaseId;
        this.listId = listId;
        this.title = title;
        this.url = url;
        this.adPath = adPath;
        this.parentAdPath = parentAdPath;
        this.mainSection = isMainSection;
        this.parentSectionTitle = parentSectionTitle;
        // Copies f2Apps into an ImmutableList, so later changes to the caller's list do not reach
        // this section; copyOf throws NullPointerException if the list or any element is null.
        this.f2Apps = ImmutableList.copyOf(f2Apps);

    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The sequence here is the serialized format; readExternal reads the same types in the
        // same order, so adding or reordering a field requires changing both methods together.
        out.writeLong(modelVersion);
        out.writeObject(databaseId);
        out.writeObject(title);
        out.writeObject(listId);
        out.writeObject(url);
        out.writeObject(parentSectionTitle);
        out.writeObject(adPath);
        out.writeObject(parentAdPath);
        out.writeBoolean(mainSection);
        out.writeObject(f2Apps);

    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        long version = in.readLong();
        // Streams written with an equal or older version are accepted; a newer one throws
        // IllegalStateException before any field is read.
        Preconditions.checkState(version <= modelVersion, "Unable to deserialize a newer version of the model");
        databaseId = (String) in.readObject();
        title = (String) in.readObject();
        // These casts are unchecked, so a stream holding Optionals of the wrong content type is
        // not caught here but only when a value is later used.
        listId = (Optional<String>) in.readObject();
        url = (Optional<URI>) in.readObject();
        parentSectionTitle = (Optional<String>) in.readObject();
        adPath = (Optional<List<String>>) in.readObject();
        parentAdPath = (Optional<List<String>>) in.readObject();
        mainSection = in.readBoolean();
        f2Apps = (List<F2App>) in.readObject();

    }

    /**
     * Through the factory, the Optional fields hold Optional.absent() rather than null; after
     * readExternal, each field holds whatever object the stream produced.
     */
    private String databaseId;
    private Optional<String> listId;
    private String title;
    private Optional<URI> url;
    private Optional<List<String>> adPath;
    private Optional<List<String>> parentAdPath;
    private boolean mainSection;
    private Optional<String> parentSectionTitle;
    private List<F2App> f2Apps;

    /**
     * The key is the random databaseId, not listId or title.
     */
    @Override
    public String getKey() {
        return databaseId;
    }

    public Optional<String> getListId() {
        return listId;
    }

    public String getTitle() {
        return title;
    }

    public Optional<String> getParentSectionTitle() {
        return parentSectionTitle;
    }

    public boolean isMainSection() {
        return mainSection;
    }


    public Optional<URI> getUrl() {
        return url;
    }

    public Optional<List<String>> getAdPath() {
        return adPath;
    }

    public Optional<List<String>> getParentAdPath() {

        return parentAdPath;
    }

    public String getDatabaseId() {
        return databaseId;
    }

    public List<F2App> getF2Apps() {
        return f2Apps;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Section section = (Section) o;

        // Each of the nine fields is compared with a null-safe check, the same fields hashCode
        // combines, so equal sections always hash alike.
        if (mainSection != section.mainSection) {
            return false;
        }
        if (databaseId != null ? !databaseId.equals(section.databaseId) : section.databaseId != null) {
            return false;
        }
        if (title != null ? !title.equals(section.title) : section.title != null) {
            return false;
        }
        if (listId != null ? !listId.equals(section.listId) : section.listId != null) {
            return false;
        }
        if (url != null ? !url.equals(section.url) : section.url != null) {
            return false;
        }
        if (parentSectionTitle != null ? !parentSectionTitle.equals(section.parentSectionTitle) : section.parentSectionTitle != null) {
            return false;
        }
        if (adPath != null ? !adPath.equals(section.adPath) : section.adPath != null) {
            return false;
        }
        if (parentAdPath != null ? !parentAdPath.equals(section.parentAdPath) : section.parentAdPath != null) {
            return false;
        }
        return f2Apps != null ? f2Apps.equals(section.f2Apps) : section.f2Apps == null;

    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination over the fields equals compares, with null
        // contributing 0 and mainSection contributing 1 or 0.
        int result = databaseId != null ? databaseId.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (listId != null ? listId.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (parentSectionTitle != null ? parentSectionTitle.hashCode() : 0);
        result = 31 * result + (adPath != null ? adPath.hashCode() : 0);
        result = 31 * result + (parentAdPath != null ? parentAdPath.hashCode() : 0);
        result = 31 * result + (mainSection ? 1 : 0);
        result = 31 * result + (f2Apps != null ? f2Apps.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Section{" +
                "databaseId='" + databaseId + '\'' +
                ", title='" + title + '\'' +
                ", listId=" + listId +
                ", url=" + url +
                ", parentSectionTitle=" + parentSectionTitle +
                ", adPath=" + adPath +
                ", parentAdPath=" + parentAdPath +
                ", mainSection=" + mainSection +
                ", f2Apps=" + f2Apps +
                '}';
    }
}
