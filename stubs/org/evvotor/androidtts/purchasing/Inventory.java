/*
 * Stand-in for the in-app billing helper's inventory: see IabHelper. It owns nothing.
 */
package org.evvotor.androidtts.purchasing;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>();
	}
}
