/*
 * Holds one video account parsed from JSON: a required "_id" and "token", an optional name and
 * provider, and a default flag. canParse requires both "_id" and "token" to be non-empty text, and
 * the factory checks this again through checkArgument before it reads anything. The JSON "token"
 * is stored and exposed as the policy key. Instances round-trip through Externalizable behind a
 * leading model version, and getKey returns null for every instance.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.persistence.FromJSONFactory;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class VideoAccount implements Externalizable, KeyedModel {

    public static final long serialVersionUID = 300L;
    /**
     * Written first by writeExternal; readExternal refuses any stream that carries a higher value.
     */
    public static final long modelVersion = 1;

    public static final String BRIGHTCOVE_ACCOUNT_KEY = "brightcoveAccountKey";
    public static final String BRIGHTCOVE_POLICY_KEY = "brightcovePolicyKey";
    public static final String SUNMEDIA_VIDEO_ACCOUNT_NAME = "SMC - Sun Media EN";
    public static final String SUNMEDIA_VIDEO_SOURCE_KEY = "sunmedia";

    public static final FromJSONFactory<VideoAccount> FROM_JSON_FACTORY =
            new AbstractFromJSONFactory<VideoAccount>() {
                @Override
                public VideoAccount createFromJSON(JsonNode node) {
                    // Throws IllegalArgumentException for a node that canParse refuses, before any
                    // field is read.
                    Preconditions.checkArgument(VideoAccount.canParse(node));
                    final DecoratedJsonNode decoratedNode = DecoratedJsonNode.decorate(node);

                    final String id = decoratedNode.path("_id").asTextOrThrow();
                    final Optional<String> name = decoratedNode.path("name").optText();
                    // The JSON field is named "token" but is stored as policyKey.
                    final String policyKey = decoratedNode.path("token").asTextOrThrow();
                    final Optional<String> provider = decoratedNode.path("provider").optText();
                    final boolean defaultAccount = decoratedNode.path("default").asBoolean();

                    return new VideoAccount(id, name, policyKey, provider, defaultAccount);
                }
            };

    private String id;
    private Optional<String> name;
    private String policyKey;
    private Optional<String> provider;
    private boolean defaultAccount;

    /**
     * For Jackson, asText() on a missing node gives "", so an absent or empty "_id" or "token"
     * makes this return false.
     */
    public static boolean canParse(JsonNode node) {
        return !node.path("_id").asText().equals("") &&
                !node.path("token").asText().equals("");
    }

    /**
     * Externalizable needs this public no-argument constructor; readExternal fills in every field
     * afterwards.
     */
    public VideoAccount() {
    }


    public VideoAccount(String id, Optional<String> name, String policyKey, Optional<String> provider, boolean defaultAccount) {
        this.id = id;
        this.name = name;
        this.policyKey = policyKey;
        this.provider = provider;
        this.defaultAccount = defaultAccount;
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        // The order is version, id, name, policyKey, provider, then defaultAccount as a primitive
        // boolean; readExternal must read in the same order.
        objectOutput.writeLong(modelVersion);
        objectOutput.writeObject(id);
        objectOutput.writeObject(name);
        objectOutput.writeObject(policyKey);
        objectOutput.writeObject(provider);
        objectOutput.writeBoolean(defaultAccount);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // For example, a stream with version 2 throws IllegalStateException here, and version 1
        // reads normally.
        Preconditions.checkState(objectInput.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
        id = (String) objectInput.readObject();
        name = (Optional<String>) objectInput.readObject();
        policyKey = (String) objectInput.readObject();
        provider = (Optional<String>) objectInput.readObject();
        defaultAccount = objectInput.readBoolean();
    }

    @Override
    public String getKey() {
        return null;
    }

    public String getId() {
        return id;
    }

    public Optional<String> getName() {
        return name;
    }

    public String getPolicyKey() {
        return policyKey;
    }

    public Optional<String> getProvider() {
        return provider;
    }

    public boolean isDefaultAccount() {
        return defaultAccount;
    }

    @Override
    public String toString() {
        return "VideoAccount{" +
                "id='" + id + '\'' +
                ", name=" + name +
                ", policyKey='" + policyKey + '\'' +
                ", provider=" + provider +
                ", defaultAccount=" + defaultAccount +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoAccount that = (VideoAccount) o;

        // Compares the primitive flag first because it is cheapest, then the four reference fields
        // null-safely.
        if (defaultAccount != that.defaultAccount) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (policyKey != null ? !policyKey.equals(that.policyKey) : that.policyKey != null)
            return false;
        return !(provider != null ? !provider.equals(that.provider) : that.provider != null);

    }

    @Override
    public int hashCode() {
        // Folds the same five fields that equals uses; the flag adds 1 when true and 0 when false,
        // so equal objects get equal hashes.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (policyKey != null ? policyKey.hashCode() : 0);
        result = 31 * result + (provider != null ? provider.hashCode() : 0);
        result = 31 * result + (defaultAccount ? 1 : 0);
        return result;
    }
}
