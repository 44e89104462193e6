/*
 * Stand-in for the in-app billing helper's exception: see IabHelper.
 */
package org.evvotor.androidtts.purchasing;

public class IabException extends Exception {
}
