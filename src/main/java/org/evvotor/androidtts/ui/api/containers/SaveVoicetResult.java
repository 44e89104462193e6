package org.evvotor.androidtts.ui.api.containers;

/**
 * Answer of /saveVoice.
 */
public class SaveVoicetResult {
	public String result;
}
