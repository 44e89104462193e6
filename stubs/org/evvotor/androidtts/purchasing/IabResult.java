/*
 * Stand-in for the in-app billing helper's result: see IabHelper. Response 0 is success.
 */
package org.evvotor.androidtts.purchasing;

public class IabResult {

	private final int response;

	public IabResult(int response) {
		this.response = response;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
