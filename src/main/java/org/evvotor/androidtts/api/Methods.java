/*
 * Paths appended to the API base URL, one per server action, each starting with a slash.
 */
package org.evvotor.androidtts.api;

public class Methods {
	public static final String LOGIN = "/login";
	public static final String REGISTER = "/register";
	public static final String SAVE_TEXT = "/saveText";
	public static final String GET_FILE_IDS = "/getFileList";
	public static final String GET_TEXT = "/getText";
	public static final String SAVE_VOICE = "/saveVoice";
	public static final String DELETE = "/deleteText";
}
