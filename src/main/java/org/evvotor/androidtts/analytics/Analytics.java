/*
 * Sends usage events and screen views to Google Analytics through one shared object. Callers get
 * it from getInstance and call writeEvent or writeScreen, usually passing the category and action
 * constants below. Each of those calls goes through getTracker for the app tracker, which is built
 * on first use and then reused. The GoogleAnalytics instance and the trackers are created lazily
 * from ContextHolder's context, so that context must be available before the first hit is written.
 */
package org.evvotor.androidtts.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import org.evvotor.androidtts.R;
import org.evvotor.androidtts.storage.ContextHolder;

public class Analytics {

	/**
	 * Category and action strings are sent exactly as written, so any change to one shows up as a
	 * separate entry in the reports.
	 */
	public final static String CATEGORY_GENERAL = "General";
    public final static String CATEGORY_PURCHASE = "Purchase";

    public final static String ACTION_GENERAL_PLAY = "Played";
    public final static String ACTION_GENERAL_SAVE = "Saved";
    public final static String ACTION_GENERAL_GO_TO_REG = "Registration Prompt";
    public final static String ACTION_GENERAL_REG_FAILED = "Registration Failed";
    public final static String ACTION_GENERAL_REG_SUCC = "Registration Success";
    public final static String ACTION_GENERAL_REG_CAN = "Registration Canceled";
    public final static String ACTION_GENERAL_REG_SRC_BUY = "Registration Source Buy";
    public final static String ACTION_GENERAL_REG_SRC_SAVE = "Registration Source Save";
    public final static String ACTION_GENERAL_REG_SRC_SAVED = "Registration Source Saved";
    
    public final static String ACTION_PURCHASE_SINGLE_VOICES = "Single Voice";
    public final static String ACTION_PURCHASE_ALL_VOICES = "All Voices";
    public final static String ACTION_PURCHASE_SINGLE_VOICES_NEED_RED = "Single Voice, Need to Reg";
    public final static String ACTION_PURCHASE_ALL_VOICES_NEED_RED = "All Voices, Need to Reg";
    public final static String ACTION_PURCHASE_SINGLE_VOICES_SUCCESS = "Single Voice Success";
    public final static String ACTION_PURCHASE_ALL_VOICES_SUCCESS = "All Voices Success";
    public final static String ACTION_PURCHASE_UNKNOWN_SUCCESS = "Unknown Voice Success";
    
    
    public enum TrackerName {
        APP_TRACKER, // Tracker created from the app's analytics id.
        GLOBAL_TRACKER, // Tracker created from the global tracker configuration.
    }
	
	GoogleAnalytics analytics;
	/**
	 * Holds one tracker per TrackerName. getTracker fills it, so each kind of tracker is created
	 * at most once.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<Analytics.TrackerName, Tracker>();
	private static Analytics instance;
	
	public static Analytics getInstance(){
		if(instance == null){
			instance = new Analytics();
		}
		return instance;
	}
	private Analytics(){}
	
	/**
	 * Asks the library to send the hits it has queued on the device now, rather than waiting for
	 * its next dispatch.
	 */
	public void dispatchLocalHits(){
		getGoogleAnalytics().dispatchLocalHits();
	}
	
	public void writeEvent(String category, String action){
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder(category, action).build());
	}
	/**
	 * Works like the two-argument form, and also attaches a label and a numeric value to the
	 * event.
	 */
	public void writeEvent(String category, String action, String label, long value){
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder(category, action)
				.setLabel(label)
				.setValue(value)
				.build());
	}
	
	public void writeScreen(String path){
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		// The screen name is set on the shared app tracker, so later hits from it also carry this
		// name until another screen is written.
		t.setScreenName(path);
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	/**
	 * Synchronized so that two threads asking for the same kind at once cannot both create a
	 * tracker. The app tracker takes its id from the analytics_id string resource, and any other
	 * kind is built from the global_tracker XML.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
	      if (!mTrackers.containsKey(trackerId)) {
	    	  Tracker tracker;
	          if (trackerId == TrackerName.APP_TRACKER) {
	              tracker = getGoogleAnalytics().newTracker(ContextHolder.getContext().getResources().getString(R.string.analytics_id));
	          } else {
	              tracker = getGoogleAnalytics().newTracker(R.xml.global_tracker);
	          }
	          mTrackers.put(trackerId, tracker);

	        }
	      return mTrackers.get(trackerId);
	}
	synchronized private GoogleAnalytics getGoogleAnalytics(){
		if(analytics == null){
			analytics = GoogleAnalytics.getInstance(ContextHolder.getContext());
		}
		return analytics;
	}
}
