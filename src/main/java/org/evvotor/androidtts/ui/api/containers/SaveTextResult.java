package org.evvotor.androidtts.ui.api.containers;

/**
 * Answer of /saveText: the stored file's fields on success, else a message for the user.
 */
public class SaveTextResult {
	public String result;
	public String fileName;
	public String fileId;
	public String voice;
	public String message;
	public long added;
}
