package org.evvotor.androidtts.utilities;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Turns an API answer into one of the containers.
 */
public class JsonToObjectConverter {

	private static JsonToObjectConverter instance;
	private Gson gson = new Gson();

	public static JsonToObjectConverter Singleton() {
		if (instance == null) {
			instance = new JsonToObjectConverter();
		}
		return instance;
	}

	/**
	 * Returns null for a null answer or one that is not JSON of that class, as after a network
	 * error.
	 */
	public Object convertToObject(String json, Class<?> type) {
		if (json == null) {
			return null;
		}
		try {
			return gson.fromJson(json, type);
		} catch (JsonParseException e) {
			return null;
		}
	}
}
