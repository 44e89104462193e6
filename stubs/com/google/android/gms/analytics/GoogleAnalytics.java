/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), whose implementation is not
 * served: only the members the app calls. Hits are kept in memory and written to the log, tag
 * "GAv4", when dispatched; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;
	private final ArrayList<String> pendingHits = new ArrayList<String>();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}

	/** A tracker from an XML configuration resource. */
	public Tracker newTracker(int configResId) {
		return new Tracker(this, "config:" + configResId);
	}

	synchronized void keep(String trackingId, Map<String, String> hit) {
		pendingHits.add(trackingId + " " + hit);
	}

	public synchronized void dispatchLocalHits() {
		for (String hit : pendingHits) {
			Log.i("GAv4", "hit " + hit);
		}
		pendingHits.clear();
	}
}
