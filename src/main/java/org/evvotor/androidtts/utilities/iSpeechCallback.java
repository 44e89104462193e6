package org.evvotor.androidtts.utilities;

/**
 * Tells the UI how an action ended; message is empty on success, else the reason.
 */
public interface iSpeechCallback {
	void onResult(boolean successful, String message);
}
