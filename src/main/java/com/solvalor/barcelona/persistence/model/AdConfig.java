/*
 * Holds ad placement settings for sections and stories, each with a frequency and min and max
 * bounds, plus site and network identifiers, and externalizes them by hand. writeExternal emits a
 * version long, then the six ints in a fixed order, then the two strings; readExternal must
 * consume them in exactly that order and rejects streams stamped with a newer version. There are
 * no setters, so after construction or readExternal the state only changes by another readExternal
 * call.
 */
package com.solvalor.barcelona.persistence.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AdConfig implements Externalizable {
	/**
	 * Written first in every stream; readExternal accepts any value up to this one, so raising it
	 * marks a layout that older readers refuse.
	 */
	public static final long modelVersion = 1L;
	public static final long serialVersionUID = 300L;
	
	public static final String SECTION_FREQUENCY = "section_frequency";
	public static final String SECTION_FREQUENCY_MIN = "section_frequency_min";
	public static final String SECTION_FREQUENCY_MAX = "section_frequency_max";
	public static final String STORY_FREQUENCY = "story_frequency";
	public static final String STORY_FREQUENCY_MIN = "story_frequency_min";
	public static final String STORY_FREQUENCY_MAX = "story_frequency_max";
	public static final String SITE_ID = "site_id";
	public static final String NETWORK_ID = "network_id";

	
	private int sectionFrequency;
	private int sectionFrequencyMin;
	private int sectionFrequencyMax;
	private int storyFrequency;
	private int storyFrequencyMin;
	private int storyFrequencyMax;
	
	private String siteId;
	private String networkId;
	
	/**
	 * Only the two ids are checked, failing with NullPointerException; the int fields are stored
	 * as given, with no range or ordering check between min, value and max.
	 */
	public AdConfig(int sectionFrequency, int sectionFrequencyMin, int sectionFrequencyMax, int storyFrequency, int storyFrequencyMin, int storyFrequencyMax, String siteId, String networkId) {
		Preconditions.checkNotNull(siteId, "siteID may not be null");
		Preconditions.checkNotNull(networkId, "networkId may not be null");

		this.sectionFrequency = sectionFrequency;
		this.sectionFrequencyMin = sectionFrequencyMin;
		this.sectionFrequencyMax = sectionFrequencyMax;
		this.storyFrequency = storyFrequency;
		this.storyFrequencyMin = storyFrequencyMin;
		this.storyFrequencyMax = storyFrequencyMax;
		this.siteId = siteId;
		this.networkId = networkId;
	}
	
	/**
	 * Externalization creates the instance through this public no-arg constructor and then calls
	 * readExternal, so fields stay 0 or null until that call.
	 */
	public AdConfig() {
		// only for serialization
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// always write the latest version
		out.writeLong(modelVersion);

		// This order defines the stream layout; readExternal reads the ints in the same sequence,
		// so reordering only one side silently swaps values between fields.
		out.writeInt(sectionFrequency);
		out.writeInt(sectionFrequencyMin);
		out.writeInt(sectionFrequencyMax);
		out.writeInt(storyFrequency);
		out.writeInt(storyFrequencyMin);
		out.writeInt(storyFrequencyMax);

		// Strings go through writeObject, so readExternal must use readObject and cast back to
		// String.
		out.writeObject(siteId);
		out.writeObject(networkId);		
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// read the version number and reject data from a newer model version
		long version = in.readLong();
		// A stream stamped with version 2 makes checkState throw IllegalStateException before any
		// field is read; version 1 or lower proceeds with the current layout.
		Preconditions.checkState(version <= modelVersion, "Unable to deserialize a newer version of the model");

		sectionFrequency = in.readInt();
		sectionFrequencyMin = in.readInt();
		sectionFrequencyMax = in.readInt();
		storyFrequency = in.readInt();
		storyFrequencyMin = in.readInt();
		storyFrequencyMax = in.readInt();

		siteId = (String) in.readObject();
		networkId = (String) in.readObject();	
	}

	public int getSectionFrequency() {
		return sectionFrequency;
	}

	public int getSectionFrequencyMin() {
		return sectionFrequencyMin;
	}
	
	public int getSectionFrequencyMax() {
		return sectionFrequencyMax;
	}

	public int getStoryFrequency() {
		return storyFrequency;
	}
	
	public int getStoryFrequencyMin() {
		return storyFrequencyMin;
	}
	
	public int getStoryFrequencyMax() {
		return storyFrequencyMax;
	}
	
	public String getSiteId() {
		return siteId;
	}

	public String getNetworkId() {
		return networkId;
	}

	@Override
	public boolean equals(Object object) {
		if(this == object) {
			return true;
		} else if(object == null || getClass() != object.getClass()) {
			return false;
		}
		AdConfig adConfig = (AdConfig) object;
		// Objects.equal tolerates null, which matters for a default-constructed instance whose ids
		// are still null.
		return sectionFrequency == adConfig.sectionFrequency &&
			   sectionFrequencyMin == adConfig.sectionFrequencyMin &&
			   sectionFrequencyMax == adConfig.sectionFrequencyMax &&
			   storyFrequency == adConfig.storyFrequency &&
			   storyFrequencyMin == adConfig.storyFrequencyMin &&
			   storyFrequencyMax == adConfig.storyFrequencyMax &&
			   
			   Objects.equal(siteId, adConfig.siteId) &&
		       Objects.equal(networkId, adConfig.networkId);
	}

	@Override
	public int hashCode() {
		// Uses the same eight fields as equals, so equal objects always produce equal hashes.
		return Objects.hashCode(sectionFrequency, sectionFrequencyMin, sectionFrequencyMax, storyFrequency, storyFrequencyMin, storyFrequencyMax, siteId, networkId);
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("sectionFrequency", this.sectionFrequency)
				.add("sectionFrequencyMin", this.sectionFrequencyMin)
				.add("sectionFrequencyMax", this.sectionFrequencyMax)
				.add("storyFrequency", this.storyFrequency)
				.add("storyFrequencyMin", this.storyFrequencyMin)
				.add("storyFrequencyMax", this.storyFrequencyMax)
				.add("siteId", this.siteId)
				.add("networkId", this.networkId)
				.toString();
	}
}
