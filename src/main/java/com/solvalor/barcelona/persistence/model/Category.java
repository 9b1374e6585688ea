package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.jsoup.parser.Parser;

/**
 * Category parsed from JSON, keyed by name; name and path have HTML entities unescaped when
 * parsed.
 */
public class Category implements Externalizable, KeyedModel {

    public static final String CATEGORY_DEPTH_KEY = "categoryDepth";

    /** Increment this whenever you modify the structure of this class */
    public static final long modelVersion = 1;
    public static final long serialVersionUID = 300L;

    public static final AbstractFromJSONFactory<Category> FROM_JSON_FACTORY = new AbstractFromJSONFactory<Category>() {
        @Override
        public Category createFromJSON(final JsonNode rootNode) {
            final DecoratedJsonNode wrappedNode = DecoratedJsonNode.decorate(rootNode);

            final Optional<String> type = wrappedNode.path("type").optText();
            // Name is required; entities such as "&amp;" become "&" before storing.
            final String name = Parser.unescapeEntities(wrappedNode.path("name").asTextOrThrow(), true);
            // asText(null) makes a missing path absent rather than an empty string.
            final Optional<String> path = Optional.fromNullable(wrappedNode.path("path").asText(null));
            final Optional<String> unescapedPath = path.isPresent()
                    ? Optional.of(Parser.unescapeEntities(path.get(), true))
                    : Optional.<String>absent();
            final Optional<String> slug = Optional.fromNullable(wrappedNode.path("slug").asText(null));
            final Optional<String> isMainString = Optional.fromNullable(wrappedNode.path("main").asText(null));
            // Only a main value whose text is "true" (case ignored) sets isMain; a missing or
            // other value gives false.
            final boolean isMain = isMainString.isPresent() ? Boolean.valueOf(isMainString.get()) : false;

            return new Category(type, name, slug, unescapedPath, isMain);
        }
    };

    private Optional<String> type;
    private String name;
    private Optional<String> slug;
    private Optional<String> path;
    private boolean isMain;

    public Category() {
    }

    public Category(final Optional<String> type, final String name, Optional<String> slug, final Optional<String> path, boolean isMain) {
        this.type = type;
        this.name = name;
        this.slug = slug;
        this.path = path;
        this.isMain = isMain;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // The stream order is slug, type, name, path, isMain; readExternal must read in this same
        // order.
        out.writeLong(modelVersion);
        out.writeObject(slug);
        out.writeObject(type);
        out.writeObject(name);
        out.writeObject(path);
        out.writeBoolean(isMain);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Accepts streams of equal or older model version only.
        Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
        slug = (Optional<String>)in.readObject();
        type = (Optional<String>)in.readObject();
        name = (String)in.readObject();
        path = (Optional<String>)in.readObject();
        isMain = in.readBoolean();
    }

    @Override
    public String getKey() {
        return getName();
    }

    public Optional<String> getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getSlug() {
        return slug;
    }

    public Optional<String> getPath() {
        return path;
    }

    /**
     * Gets the canonicalized (replace spaces with hypens where applicable and convert to lower case) version of the category path component at the specified depth.
     * If the depth is greater than or equal to the component count in the path, then the deepest path component (if any) is returned.
     * @param category the category to query
     * @param pathComponentDepth the desired depth of the path component
     * @return the canonicalized name of the path component or an absent value if one cannot be obtained
     */
    public static Optional<String> getCanonicalizedBackgroundColorName(Category category, int pathComponentDepth) {
        // Convert category path such as '/News/Local-News/Sports' to 'news',
        // where the passed in desired index specifies which part of the category path to return

        if (null == category) {
            return Optional.absent();
        }

        final Optional<String> categoryPath = category.getPath();
        if (categoryPath.isPresent()) {
            // Only the first "/" is removed, wherever it is, then the rest is split; "/News/Local
            // News" gives ["News", "Local News"].
            final String[] categoryPathSegments = categoryPath.get().replaceFirst("/", "").split("/");

            // convert the string elements to lower case with spaces replaced by hyphens
            final String[] nodeNames = new String[categoryPathSegments.length];
            int workingIndex = 0;
            for (final String categoryNode : categoryPathSegments) {
                // "Local News" becomes "local-news".
                nodeNames[workingIndex++] = categoryNode.replaceAll(" ", "-").toLowerCase();
            }

            // A negative depth is not guarded and would throw ArrayIndexOutOfBoundsException.
            if (pathComponentDepth < nodeNames.length) {
                return Optional.of(nodeNames[pathComponentDepth]);
            } else {
                // At or past the last depth the deepest component is used instead; for
                // "/News/Sports" with depth 5 this gives "sports".
                final Optional<String> deepestCategoryPathComponentName = getDeepestCategoryPathComponentName(category);
                if (deepestCategoryPathComponentName.isPresent()) {
                    return Optional.of(deepestCategoryPathComponentName.get().replace(" ", "-").toLowerCase());
                } else {
                    return Optional.absent();
                }
            }
        }

        return Optional.absent();
    }

    /**
     * Gets the category path component at the specified depth.
     * If the depth is greater than or equal to the component count in the path, then the deepest path component (if any) is returned.
     * @param category the category to query
     * @param pathComponentDepth the desired depth of the path component
     * @return the name of the path component or an absent value if one cannot be obtained
     */
    public static Optional<String> getCategoryPathComponentName(Category category, int pathComponentDepth) {
        // Convert category path such as '/News/Local-News/Sports' to 'News',
        // where the passed in desired index specifies which part of the category path to return

        if (null == category) {
            return Optional.absent();
        }

        final Optional<String> categoryPath = category.getPath();
        if (categoryPath.isPresent()) {
            // Same split as above: "/News/Local-News/Sports" with depth 1 gives "Local-News".
            final String[] categoryPathSegments = categoryPath.get().replaceFirst("/", "").split("/");

            if (pathComponentDepth < categoryPathSegments.length) {
                return Optional.of(categoryPathSegments[pathComponentDepth]);
            } else {
                // Depths past the end fall back to the last segment rather than returning absent.
                return getDeepestCategoryPathComponentName(category);
            }

        }

        return Optional.absent();
    }

    /**
     * Get the name of the deepest category path component.
     * @param category the category
     * @return the name of the path component or an absent value if one cannot be obtained
     */
    public static Optional<String> getDeepestCategoryPathComponentName(Category category) {
        // Convert category path such as '/News/Local-News/Sports' to 'Sports'.

        if (null == category) {
            return Optional.absent();
        }

        final Optional<String> categoryPath = category.getPath();
        if (categoryPath.isPresent()) {
            // split always returns at least one element, so a path of "/" yields a single empty
            // segment rather than absent.
            final String[] categoryPathSegments = categoryPath.get().replaceFirst("/", "").split("/");

            if (categoryPathSegments.length > 0) {
                return Optional.of(categoryPathSegments[categoryPathSegments.length-1]);
            }

        }

        return Optional.absent();
    }

    public boolean getIsMainCategory() {
        return this.isMain;
    }

    @Override
    public String toString() {
        return "Category" +
                "{" +
                ", type='" + type + '\'' +
                ", name=" + name +
                ", path=" + path +
                ", slug=" + slug +
                ", main=" + isMain +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Category category = (Category)o;

        if (type != null ? !type.equals(category.type) : category.type != null) return false;
        if (name != null ? !name.equals(category.name) : category.name != null) return false;
        if (path != null ? !path.equals(category.path) : category.path != null) return false;
        if (slug != null ? !slug.equals(category.slug) : category.slug != null) return false;
        if (isMain != category.isMain) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // isMain is left out of the hash; this still agrees with equals, since equal objects get
        // equal hashes.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (slug != null ? slug.hashCode() : 0);
        return result;
    }

}
