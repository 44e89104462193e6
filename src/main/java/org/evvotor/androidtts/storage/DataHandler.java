package org.evvotor.androidtts.storage;

import android.app.Activity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.evvotor.androidtts.R;
import org.evvotor.androidtts.api.ApiRequestHelper;
import org.evvotor.androidtts.api.iSpeechAPICallback;
import org.evvotor.androidtts.database.Database;
import org.evvotor.androidtts.database.DatabaseTools;
import org.evvotor.androidtts.ui.api.containers.File;
import org.evvotor.androidtts.ui.api.containers.GetFileIdsResult;
import org.evvotor.androidtts.ui.api.containers.SaveTextResult;
import org.evvotor.androidtts.utilities.JsonToObjectConverter;

/**
 * This class handles all the logic and data synchrotization. When dealing with history there is no need to communicate directly with the database
 * or the api, just the {@link DataHandler}.
 * 
 * 
 */
public class DataHandler {

	private static DataHandler instance;
	Activity activty;
	File pendingFileToSave;
	// keeps track of the last toast so we don't bombard the user with messages.
	Toast lastToast;

	String serverMaxId = "0";
	iSpeechAPICallback getFilesCallback = new iSpeechAPICallback() {

		@Override
		public void receivedResponse(String jsonResult) {
			GetFileIdsResult result = (GetFileIdsResult) JsonToObjectConverter.Singleton().convertToObject(jsonResult, GetFileIdsResult.class);
			if (result != null) {
				SessionHandler.Singleton().setMaxId(result.maxID);
				addNewFilesToList(result.fileList);
				notifyListenersOfDataSetChange(result.fileList);
			} else {
				Singleton().displayToast(R.string.network_error);
			}
		}
	};
	Hashtable<String, File> files = new Hashtable<String, File>();
	ArrayList<DataChangeListener> listeners = new ArrayList<DataChangeListener>();

	private DataHandler() {

		// load up any existing files from the database
		Database.getInstance().loadAllFiles(new DatabaseTools.ReadEntryContainer() {

			@Override
			public void completeRequest(File[] loadedFiles) {
				// only load files if there are none loaded yet.
				if (files.size() == 0) {
					addNewFilesToList(loadedFiles);
					notifyListenersOfDataSetChange(loadedFiles);
				}
			}
		});
	}

	/**
	 * Retrieves the singleton instance of the {@link DataHandler}
	 * 
	 * @return
	 */
	public static DataHandler Singleton() {
		if (instance == null) {
			instance = new DataHandler();
		}
		return instance;
	}

	public Activity getActivity() {
		return activty;
	}

	public void setActivity(Activity activity) {
		activty = activity;
	}

	/**
	 * Holds the max id on the server, used so that It is known when there are new files
	 * 
	 * @param max
	 */
	public void setServerMaxId(String max) {
		serverMaxId = max;
	}

	public String getServerMaxId() {
		return serverMaxId;
	}

	/**
	 * fetches the history from the server if the current max id and server max id are different.
	 */
	public void fetchHistory() {
		// only fetch if the ids dont match.
		if (!SessionHandler.Singleton().getMaxId().equals(serverMaxId)) {
			getListFromServer();
		}
	}

	/**
	 * Called by the {@link SessionHandler}, to notify the {@link DataHandler} that a user has been logged in.
	 */
	public void loggedIn() {
		// save a saved file that was waiting for the user to log in

		if (pendingFileToSave != null) {
			saveFile(pendingFileToSave);
			pendingFileToSave = null;
		}

		getListFromServer();
	}

	/**
	 * Notifies listeners that the file array has changed.
	 * 
	 * @param newFiles
	 */
	private void notifyListenersOfDataSetChange(File[] newFiles) {
		notifyListenersOfDataSetChange(Arrays.asList(newFiles));

	}

	/**
	 * Notifies listeners that the file array has changed
	 * 
	 * @param newFiles
	 */
	private void notifyListenersOfDataSetChange(List<File> newFiles) {
		for (int x = 0; x < listeners.size(); x++) {
			listeners.get(x).dataChanged(newFiles);
		}
	}

	/**
	 * removes all files.
	 */
	public void clearData() {
		files.clear();
		// when log out, no database items are needed
		// when login, no database items are needed.
		SessionHandler.Singleton().setMaxId("0");
		Database.getInstance().clearDatabase();
	}

	/**
	 * adds a listener to the list
	 * 
	 * @param listener
	 */
	public void addListener(DataChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * removes a listener from the list
	 * 
	 * @param listener
	 */
	public void removeListener(DataChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * retrieves a list of the files from the server.
	 */
	public void getListFromServer() {
		ApiRequestHelper.getAllFileId(SessionHandler.Singleton().getEmail(), SessionHandler.Singleton().getPassword(), getFilesCallback);
	}

	/**
	 * Saves a file, waiting for log in if the user is not logged in.
	 * 
	 * @param file
	 */
	public void queueFileToSave(File file) {
		pendingFileToSave = file;
	}

	/**
	 * saves the file to the server and to the database
	 * 
	 * @param file
	 */
	public void saveFile(final File file) {
		// don't save the same file twice, and also this method is called when a user logs in to check for any saved files waiting to be stored.
		// files is keyed by id, and a file not yet saved has none.
		if (file.id == null || !files.containsKey(file.id)) {
			ApiRequestHelper.saveText(SessionHandler.Singleton().getEmail(), SessionHandler.Singleton().getPassword(), file.text,
					new iSpeechAPICallback() {

						@Override
						public void receivedResponse(String jsonResult) {
							SaveTextResult result = (SaveTextResult) JsonToObjectConverter.Singleton().convertToObject(jsonResult, SaveTextResult.class);
							if (result == null || result.result == null) {
								// signifies a network error has occurred, show
								// the user an
								// error
							Singleton().displayToast(R.string.network_error);
							return;
							}

							if (result.result.equals("success")) {
							file.filename = result.fileName;
							file.id = result.fileId;
							file.added = result.added;
							file.voice = result.voice;
							//save the file to the database that is now updated
							Database.getInstance().writeFileToDatabase(file);
								// request all the files so that we will know if
								// it
								// saved.
								ApiRequestHelper.getFileIds(SessionHandler.Singleton().getEmail(), SessionHandler.Singleton().getPassword(),
										getFilesCallback);

							displayToast(activty.getString(R.string.saved));
							} else {
								// just display the message to the user, this
								// will not be a network error
							displayToast(result.message);
							}

						}
					});
		}
	}

	/**
	 * Show toast, this always shows toast for a long duration. call {@link #displayToast(String, int)} to use your own duration.
	 * 
	 * @param id
	 */
	public void displayToast(int id) {
		displayToast(activty.getString(id));
	}

	public void displayToast(int id, int duration) {
		displayToast(activty.getString(id), duration);
	}

	/**
	 * Show toast, this always shows toast for a long duration. call {@link #displayToast(String, int)} to use your own duration.
	 * 
	 * @param text
	 */
	public void displayToast(String text) {
		displayToast(text, Toast.LENGTH_LONG);
	}

	/**
	 * Must be consistent for last toast to always update. makes sure this is run on the main UI thread.
	 * 
	 * @param message
	 * @param duration
	 */
	public void displayToast(final String message, final int duration) {

		activty.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (lastToast != null) {
					// change the duration and text of the previous toast, then show it.
					lastToast.setText(message);
					lastToast.setDuration(duration);

				} else {
					lastToast = Toast.makeText(activty.getApplicationContext(), message, duration);
				}
				lastToast.show();

			}
		});

	}

	/**
	 * Deletes a file from history.
	 * 
	 * @param file
	 */
	public void deleteFile(File file) {
		files.remove(file.id);
		// remove file from database.
		Database.getInstance().DeleteFileInDatabase(file);

	}

	/**
	 * Retrieves all the files stored.
	 * 
	 * @return
	 */
	public ArrayList<File> getFiles() {
		ArrayList<File> vector = new ArrayList<File>();
		for (Enumeration<String> keys = files.keys(); keys.hasMoreElements();) {
			File currentFile = files.get(keys.nextElement());
			vector.add(currentFile);
		}
		return vector;
	}

	/**
	 * Adds new items into the list of files
	 * 
	 * @param toAdd
	 */
	private void addNewFilesToList(ArrayList<File> toAdd) {
		for (int x = 0; x < toAdd.size(); x++) {
			if (!files.containsKey(toAdd.get(x).id)) {

				files.put(toAdd.get(x).id, toAdd.get(x));
				// also add any new files to the database
				Database.getInstance().writeFileToDatabase(toAdd.get(x));

			}
		}
	}

	/**
	 * Adds new items into the list of files
	 * 
	 * @param toAdd
	 */
	private void addNewFilesToList(File[] toAdd) {
		for (int x = 0; x < toAdd.length; x++) {
			if (!files.containsKey(toAdd[x].id)) {
				files.put(toAdd[x].id, toAdd[x]);
			}
		}
	}

}
