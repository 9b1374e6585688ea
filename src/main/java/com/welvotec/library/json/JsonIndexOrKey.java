package com.welvotec.library.json;

/**
 * Representation of the combination of index OR key. Only one of the two fields
 * ({@link #key} or {@link #index}) should be set at any one time.
 */
class JsonIndexOrKey {
	private String key;

	/**
	 * -1 marks "no index"; a key-built instance keeps it, so hasIndex stays false. An index-built
	 * instance has a null key.
	 */
	private int index = -1;

	public JsonIndexOrKey(String key) {
		this.key = key;
	}

	public JsonIndexOrKey(int index) {
		this.index = index;
	}

	boolean hasKey() {
		return key != null;
	}

	boolean hasIndex() {
		// A negative index passed to the int constructor gives a component with neither an index
		// nor a key, which every lookup treats as a miss.
		return index >= 0;
	}

	String getKey() {
		return key;
	}

	int getIndex() {
		return index;
	}
}
