package org.evvotor.androidtts.ui.api.containers;

/**
 * Answer of /login and /register: on success the user id, owned voices and highest file id, else
 * the reason.
 */
public class LoginResult {
	public String result;
	public String userId;
	public String maxID;
	public String reason;
	public String[] voices;
}
