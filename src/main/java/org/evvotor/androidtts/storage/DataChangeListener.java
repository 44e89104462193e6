package org.evvotor.androidtts.storage;

import java.util.List;

import org.evvotor.androidtts.ui.api.containers.File;

/**
 * Class Used to get notified when the voices change or when the files change.
 * 
 * 
 */
public interface DataChangeListener {

	/**
	 * Called when the voices change, either purchased or unpurchased
	 */
	public void purchasedVoicesChanged();

	/**
	 * Called when the files change.
	 */
	public void dataChanged(List<File> newFiles);
}
