/*
 * Key strings for the shared-preferences store: SETTINGS names the preferences file itself, and
 * the other constants are keys inside it that the session handler reads and writes.
 */
package org.evvotor.androidtts.storage;

/**
 * Constants used to describe the values to {@link SharedPreferences}
 * 
 * 
 */
public class SharedPreferencesConstants {
	public static final String VOICE = "voice";
	public static final String MAX_ID = "maxId";
	public static final String USER_ID = "userId";
	public static final String EMAIL = "email";
	public static final String PASSWORD = "password";
	public static final String APIKEY = "apiKey";
	public static final String SETTINGS = "settings";
	public static final String TOS = "tos";
	/**
	 * The stored value is voice api names joined by '|', split back apart when read.
	 */
	public static final String PURCHASED_VOICES = "purchasedVoices";
}
