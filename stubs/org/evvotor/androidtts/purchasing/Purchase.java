/*
 * Stand-in for the in-app billing helper's purchase: see IabHelper. The item bought, and the
 * payload given when its flow was launched.
 */
package org.evvotor.androidtts.purchasing;

public class Purchase {
	String mSku;
	String mDeveloperPayload;
}
