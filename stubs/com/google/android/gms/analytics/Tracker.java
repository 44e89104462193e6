/*
 * Stand-in for Google Analytics' Tracker: see GoogleAnalytics. A hit carries the screen name set
 * last, as "&cd".
 */
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

	private final GoogleAnalytics analytics;
	private final String trackingId;
	private String screenName;

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		TreeMap<String, String> hit = new TreeMap<String, String>(params);
		if (screenName != null) {
			hit.put("&cd", screenName);
		}
		analytics.keep(trackingId, hit);
	}
}
