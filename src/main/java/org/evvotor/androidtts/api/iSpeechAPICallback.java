/*
 * Receives the raw response text, or null if the request failed.
 */
package org.evvotor.androidtts.api;

public interface iSpeechAPICallback {
	void receivedResponse(String response);
}
