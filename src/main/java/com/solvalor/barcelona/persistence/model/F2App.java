/*
 * Model for one F2 app entry: its id, manifest URL, ordering position and a context map of extra
 * values. Entries are built from JSON through FROM_JSON_FACTORY, or by Java serialization through
 * the no-arg constructor followed by readExternal. COMPARATOR sorts them by position.
 * writeExternal and readExternal share one field order, headed by modelVersion.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.persistence.AbstractSkipMissingFromJSONFactory;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.util.Comparator;
import java.util.Map;

/**
 * An F2 app with its id, manifest URL, position and context.
 */
public class F2App implements Externalizable {

    public static final long serialVersionUID = 300L;
    /**
     * Written before the fields. readExternal throws IllegalStateException for any stored version
     * above this one.
     */
    public static final long modelVersion = 1L;
    private String appID;
    private URI manifestURL;
    private int position;
    private Map<String, Object> context;

    /**
     * Copies context into an ImmutableMap, so later changes to the passed map do not show here. A
     * null map, key or value throws NullPointerException. setContext, by contrast, stores its
     * argument as given.
     */
    public F2App(String appID, URI manifestURL, int position, Map<String, Object> context) {
        this.appID = appID;
        this.manifestURL = manifestURL;
        this.position = position;
        this.context = ImmutableMap.copyOf(context);
    }

    public F2App() {
    }

    /**
     * Position is written as a raw int between manifestURL and context, so readExternal must call
     * readInt at exactly that spot.
     */
    public void writeExternal(final ObjectOutput out) throws IOException {
        out.writeLong(modelVersion);

        out.writeObject(appID);
        out.writeObject(manifestURL);
        out.writeInt(position);
        out.writeObject(context);

    }

    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
        appID = (String) in.readObject();
        manifestURL = (URI) in.readObject();
        position = in.readInt();
        context = (Map<String, Object>) in.readObject();
    }

    public String getAppID() {
        return appID;
    }

    public URI getManifestURL() {
        return manifestURL;
    }

    public int getPosition() {
        return position;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public void setContext(Map<String, Object> context) {
        this.context = context;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("appID", appID)
                .add("manifestURL", manifestURL)
                .add("position", position)
                .add("context", context)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        F2App f2App = (F2App) o;
        return position == f2App.position && Objects.equal(appID, f2App.appID) && Objects.equal(manifestURL, f2App.manifestURL) && Objects.equal(context, f2App.context);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(appID, manifestURL, position, context);
    }

    public static AbstractSkipMissingFromJSONFactory<F2App> FROM_JSON_FACTORY = new AbstractSkipMissingFromJSONFactory<F2App>() {
        @Override
        public Optional<F2App> optionalCreateFromJSON(final JsonNode json) {
            // Anything thrown here, such as from the OrThrow readers, from a manifest_url that
            // URI.create rejects, or from the constructor's map copy, is caught as Throwable. It
            // is logged and turned into absent, so one bad app is skipped rather than thrown to
            // the caller.
            try {
                final DecoratedJsonNode decJson = DecoratedJsonNode.decorate(json);
                final String appID = decJson.path("app_id").asTextOrThrow();
                final URI manifestURL = URI.create(decJson.path("manifest_url").asTextOrThrow());
                final int position = decJson.path("position").asIntOrThrow();

                DecoratedJsonNode contextJson = decJson.path("context");

                final Map<String, Object> context;
                // A missing or JSON-null context gives an empty map. Any other node is converted
                // with objectAsHashMap and then copied by the constructor, where a null value
                // would throw and be caught below.
                if (contextJson.isMissingNode() || contextJson.isNull()) {
                    context = ImmutableMap.of();
                } else {
                    context = contextJson.objectAsHashMap();
                }

                return Optional.of(new F2App(appID, manifestURL, position, context));
            } catch (Throwable e) {
                Log.exception(e, "Unable to parse F2 app - skipping: %s", json);
                return Optional.absent();
            }
        }
    };

    /**
     * Integer.compare orders by ascending position without the overflow that subtracting positions
     * could cause. For positions 3 and 1 it returns a positive value, so the app at 1 sorts first.
     */
    public static Comparator<F2App> COMPARATOR = new Comparator<F2App>() {
        public int compare(F2App o1, F2App o2) {
            return Integer.compare(o1.getPosition(), o2.getPosition());
        }
    };
}
