package com.welvotec.library.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a way for clients to request a specific element within a JSON
 * object.
 */
public class JsonPath {

	private final List<JsonIndexOrKey> pathList;

	/**
	 * The list is shared rather than copied, so later adds to the builder and removeLastComponent
	 * on this path both change it.
	 */
	private JsonPath(List<JsonIndexOrKey> pathList) {
		this.pathList = pathList;
	}

	int size() {
		if (pathList == null) {
			return 0;
		} else {
			return pathList.size();
		}
	}

	/**
	 * Mutates this path; optNestedLong relies on this to split off the final component.
	 */
	JsonIndexOrKey removeLastComponent() {
		if (pathList != null && pathList.size() > 0) {
			return pathList.remove(pathList.size() - 1);
		} else {
			return null;
		}
	}

	List<JsonIndexOrKey> getList() {
		return pathList;
	}

	/**
	 * Example Usage:
	 * 
	 * final JsonPath path = new
	 * JsonPathBuilder().add("team").add(1).add("score").buildPath();
	 * JsonHelper.optNestedLong(object, path, 0) would return 175 for the
	 * following JSON object:
	 * 
	 * {"team" : [ { "name" : "maria", "score" : 760 }, { "name" : "tim",
	 * "score" : 175 } ] }
	 * 
	 */
	public static class JsonPathBuilder {
		private final List<JsonIndexOrKey> pathList = new ArrayList<JsonIndexOrKey>();

		public JsonPathBuilder() {
		}

		/**
		 * Creates a builder holding the components of the provided
		 * {@link JsonPath} object.
		 * 
		 * @param jsonPath
		 *            - the path whose components are copied
		 */
		public JsonPathBuilder(JsonPath jsonPath) {
			// Components are shared with the source path, which is harmless since JsonIndexOrKey
			// has no setters.
			for (JsonIndexOrKey item : jsonPath.pathList) {
				pathList.add(item);
			}
		}

		public JsonPathBuilder add(int component) {
			pathList.add(new JsonIndexOrKey(component));
			return this;
		}

		public JsonPathBuilder add(String component) {
			pathList.add(new JsonIndexOrKey(component));
			return this;
		}

		/**
		 * Each JsonPath built from this builder shares its list, so calling add after buildPath
		 * also extends paths already built.
		 */
		public JsonPath buildPath() {
			return new JsonPath(pathList);
		}

	}

}
