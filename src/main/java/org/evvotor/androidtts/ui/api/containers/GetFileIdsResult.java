package org.evvotor.androidtts.ui.api.containers;

import java.util.ArrayList;

/**
 * One page of /getFileList: the files after the requested id, and the highest id this page
 * reaches.
 */
public class GetFileIdsResult {
	public String maxID;
	public ArrayList<File> fileList;
}
