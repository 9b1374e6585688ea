package com.welvotec.library.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convenience methods for interrogating JSON data.
 */
public class JsonHelper {

	/**
	 * Callback used by parseJSONArrayWithKey, invoked once per array element that is a JSON
	 * object, in array order.
	 */
	public interface ListParserElementListener {
		public void onElementFound(JSONObject jsonObject);
	}

	/**
	 * Returns null instead of throwing when the text is not a valid JSON object.
	 */
	public static JSONObject jsonObjectFromString(String contents) {
		JSONObject result = null;
		try {
			result = new JSONObject(contents);
		} catch (JSONException e) {
			result = null;
		}
		return result;
	}

	/**
	 * Returns null instead of throwing when the text is not a valid JSON array.
	 */
	public static JSONArray jsonArrayFromString(String contents) {
		JSONArray result = null;
		try {
			result = new JSONArray(contents);
		} catch (JSONException e) {
			result = null;
		}
		return result;
	}

	/**
	 * Parse an array of JSON objects from an object and notify the listener
	 * about the detection of each element.
	 * 
	 * For example, calling parseJSONArrayWithKey() with the following data, key
	 * of "cats" and a callback listener would cause the listener to be notified
	 * twice, once with the JSONObject containing "{'breed': 'bengal', 'age':
	 * 5}" and further with the JSONObject containing "{'breed': 'siamese',
	 * 'age': 1}".
	 * 
	 * {
	 * 	"cats": [
	 * 		{"breed": "bengal", "age": 5},
	 * 		{"breed": "siamese", "age": 1}
	 * 	]
	 * }
	 * 
	 * @param parentJsonObject
	 *            - the data containing the list reference
	 * @param key
	 *            - the key that the listener should be notified about
	 * @param listener
	 *            - the listener to be notified
	 */
	public static void parseJSONArrayWithKey(JSONObject parentJsonObject, String key,
			ListParserElementListener listener) {
		if (parentJsonObject == null || key == null || listener == null) {
			return;
		}
		// isNull is true both for a missing key and for an explicit JSON null, so either case ends
		// without notifying the listener.
		if (parentJsonObject.isNull(key)) {
			return;
		}
		JSONArray array = parentJsonObject.optJSONArray(key);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				if (!array.isNull(i)) {
					// Elements that are not objects, such as numbers or strings, are skipped
					// without notice.
					JSONObject jsonObject = array.optJSONObject(i);
					if (jsonObject != null) {
						listener.onElementFound(jsonObject);
					}
				}
			}
		}
	}

	/**
	 * @param node
	 *            - the node to start the search from
	 * @param path
	 *            - the key(s) to find in the data
	 * @return the original node if the path is empty (size 0), the object at
	 *         the path, or null
	 */
	private static Object optNestedObject(Object node, JsonPath path) {
		if (node == null || path == null) {
			return null;
		}
		Object parentNode = node;
		if (path.size() == 0) {
			return parentNode;
		}
		// Each component must match the current node's type: an index needs a JSONArray and a key
		// needs a JSONObject; any mismatch ends the walk with null.
		for (JsonIndexOrKey item : path.getList()) {
			if (item.hasIndex()) {
				if (parentNode instanceof JSONArray) {
					JSONArray array = (JSONArray) parentNode;
					// isNull also covers an out-of-range index, so a short array gives null rather
					// than an exception.
					if (array.isNull(item.getIndex())) {
						return null;
					}
					parentNode = array.opt(item.getIndex());
				} else {
					return null;
				}
			} else if (item.hasKey() && parentNode instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) parentNode;
				// A JSON null value is reported the same way as a missing key.
				if (jsonObject.isNull(item.getKey())) {
					return null;
				}
				parentNode = jsonObject.opt(item.getKey());
			} else {
				return null;
			}
		}
		return parentNode;
	}

	/**
	 * @param node
	 *            - the starting point for searching the data
	 * @param path
	 *            - the key in the data
	 * @return null if the key isn't found, the data is not present, or the data
	 *         is not a string value
	 */
	public static String optNestedString(Object node, JsonPath path) {
		String result = null;
		Object objectAtPath = optNestedObject(node, path);
		if (objectAtPath instanceof String) {
			result = (String) objectAtPath;
		}
		return result;
	}

	/**
	 * String specific variant of JSONObject.optString(key), which returns
	 * the {@link String#valueOf} for values that are numbers.
	 * 
	 * @param jsonObject
	 *            - a JSONObject that may contain data at a given key
	 * @param key
	 *            - the key for the data to return as a string
	 * @return null if the key isn't found or is null, the string-ified
	 *         value otherwise.
	 */
	public static String optString(JSONObject jsonObject, String key) {
		// Unlike JSONObject.optString, which would return the text "null" or an empty string, a
		// missing or null value yields null here.
		if (jsonObject.isNull(key)) {
			return null;
		} else {
			return jsonObject.optString(key);
		}
	}

	/**
	 * @param node
	 *            - the object or array to start the search
	 * @param path
	 *            - ending with either an array index or an object key
	 * @param defaultValue
	 *            the default value that is returned if no long value is
	 *            detected.
	 * @return the default value if the key path doesn't exist, the key path
	 *         doesn't contain a long, or the node is not found
	 */
	public static long optNestedLong(Object node, JsonPath path, long defaultValue) {
		long result = defaultValue;
		// The last component is removed from the caller's path in place, so the same JsonPath
		// holds one fewer component after this call. An empty path yields null here and the next
		// line then throws.
		JsonIndexOrKey lastItem = path.removeLastComponent();
		Object parentObject = optNestedObject(node, path);
		if (lastItem.hasKey()) {
			if (parentObject instanceof JSONObject) {
				result = ((JSONObject) parentObject).optLong(lastItem.getKey(), defaultValue);
			}
		} else if (lastItem.hasIndex()) {
			if (parentObject instanceof JSONArray) {
				result = ((JSONArray) parentObject).optLong(lastItem.getIndex(), defaultValue);
			}
		}
		return result;
	}

	/**
	 * @param node
	 *            - the node to begin the search
	 * @param path
	 *            - the keys referencing the object
	 * @return the object at path or null if the path doesn't specify a valid
	 *         JSONObject
	 */
	public static JSONObject optNestedJsonObject(Object node, JsonPath path) {
		JSONObject result;
		Object objectAtPath = optNestedObject(node, path);
		if (objectAtPath instanceof JSONObject) {
			result = (JSONObject) objectAtPath;
		} else {
			result = null;
		}
		return result;
	}
}
