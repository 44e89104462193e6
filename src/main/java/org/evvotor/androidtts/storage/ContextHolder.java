package org.evvotor.androidtts.storage;

import android.content.Context;

/**
 * Utility class that all other Storage classes extend. this keeps a static context available as the application starts.
 * 
 * 
 */
public class ContextHolder {

	protected static Context mContext;

	/**
	 * Sets the static context to use for storing information
	 * 
	 * @param c
	 */
	public static void setContext(Context c) {
		mContext = c;
	}

	/**
	 * returns the stored context
	 * 
	 * @return
	 */
	public static Context getContext() {
		return mContext;
	}

}
