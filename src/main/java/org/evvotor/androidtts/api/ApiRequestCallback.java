/*
 * Receives a response already parsed into a JSON object.
 */
package org.evvotor.androidtts.api;

import org.json.JSONObject;

public interface ApiRequestCallback {
	void recievedResponse(JSONObject response);
}
