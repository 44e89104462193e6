/*
 * HTTP methods; the constant's name is sent as the request method.
 */
package org.evvotor.androidtts.api;

public enum ApiVerbs {
	GET,
	POST,
	PUT,
	DELETE
}
