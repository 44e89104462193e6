/*
 * Holds one API call: the verb, the path under the base URL, the query parameters and the body
 * parameters. Helpers fill it and call executeRequest, which blocks while ApiRequestHandler sends
 * it and then returns the raw response text or null.
 */
package org.evvotor.androidtts.api;

import java.util.HashMap;

public class ApiRequest {
	
	private HashMap<String, String> getParameters;
	private HashMap<String, String> contentParameters;
	
	private ApiVerbs verb;
	private String location;
	private ApiRequestCallback callback;
	
	public ApiRequest(ApiVerbs type, String location, ApiRequestCallback callback){
		this.getParameters = new HashMap<String, String>();
		
		// GET requests get no body map. It stays null, which the handler reads as no request body.
		if(type != ApiVerbs.GET){
			this.contentParameters = new HashMap<String, String>();
		}
		this.verb = type;
		this.location = location;
		this.callback = callback;
	}
	
	public void addGetParameter(String key, String value){
		this.getParameters.put(key, value);
	}
	
	public void addContentParameter(String key, String value){
		this.contentParameters.put(key, value);
	}
	
	public String executeRequest(){
		return ApiRequestHandler.Singleton().makeRequest(this);
	}

	public HashMap<String, String> getGetParameters() {
		return getParameters;
	}

	public HashMap<String, String> getContentParameters() {
		return contentParameters;
	}

	public String getLocation() {
		return location;
	}

	public ApiVerbs getRequestVerb() {
		return verb;
	}
}
