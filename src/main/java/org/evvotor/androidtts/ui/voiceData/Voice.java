package org.evvotor.androidtts.ui.voiceData;

/**
 * A voice of the speech service. Both fields are string resource ids: the name shown to the user
 * and the name the service knows the voice by.
 */
public class Voice {
	public final int name;
	public final int apiName;

	public Voice(int name, int apiName) {
		this.name = name;
		this.apiName = apiName;
	}
}
