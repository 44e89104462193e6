/*
 * Stand-in for Google Analytics' HitBuilders: see GoogleAnalytics. A hit is a map of
 * measurement parameters: "&t" its type, "&ec" "&ea" "&el" "&ev" an event's fields.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private final HashMap<String, String> params = new HashMap<String, String>();

		public EventBuilder(String category, String action) {
			params.put("&t", "event");
			params.put("&ec", category);
			params.put("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			params.put("&el", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			params.put("&ev", Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(params);
		}
	}

	public static class AppViewBuilder {
		public Map<String, String> build() {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("&t", "screenview");
			return params;
		}
	}
}
