/*
 * Lists DataHandler's cached files sorted by added, newest first. The list is rebuilt on each
 * resume, and while the fragment is resumed it is also rebuilt on every DataHandler change notice:
 * the listener is added in onResume and removed in onPause. A tap plays the file through
 * AudioManager, first fetching the missing text from the server with the stored credentials. A
 * long press removes the file locally, redraws the list at once and asks the server to delete it
 * in the background. Log-out clears the session and finishes the hosting activity.
 */
package org.evvotor.androidtts.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.evvotor.androidtts.R;
import org.evvotor.androidtts.analytics.Analytics;
import org.evvotor.androidtts.api.ApiRequestHelper;
import org.evvotor.androidtts.api.iSpeechAPICallback;
import org.evvotor.androidtts.storage.DataChangeListener;
import org.evvotor.androidtts.storage.DataHandler;
import org.evvotor.androidtts.storage.SessionHandler;
import org.evvotor.androidtts.ui.api.containers.File;
import org.evvotor.androidtts.utilities.AudioManager;
import org.evvotor.androidtts.utilities.JsonToObjectConverter;

/**
 * The account's saved texts, newest first. A tap plays a text, a long press deletes it.
 */
public class SavedTTSFragment extends Fragment implements DataChangeListener {

	/**
	 * Created in onCreateView; showFiles uses it, which is why it is only called from onResume and
	 * later callbacks.
	 */
	private ArrayAdapter<File> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_savedtts, container, false);
		adapter = new ArrayAdapter<File>(getActivity(), android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				File file = getItem(position);
				// the server's list may leave the text out; its file name stands in
				row.setText(file.text != null ? file.text : file.filename);
				return row;
			}
		};
		ListView list = (ListView) view.findViewById(R.id.savedList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				play(adapter.getItem(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				delete(adapter.getItem(position));
				return true;
			}
		});
		view.findViewById(R.id.logOutButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SessionHandler.Singleton().logout();
				getActivity().finish();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.getInstance().writeScreen("Saved Texts");
		DataHandler.Singleton().addListener(this);
		showFiles();
	}

	@Override
	public void onPause() {
		super.onPause();
		DataHandler.Singleton().removeListener(this);
	}

	private void showFiles() {
		ArrayList<File> files = DataHandler.Singleton().getFiles();
		// Long.compare(b.added, a.added) reverses the natural order, so added 200 sorts before
		// 100, and it cannot overflow the way subtracting the two longs could.
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.added, a.added);
			}
		});
		// Clearing and re-adding replaces every row, so deleted files and new files both show
		// after one call.
		adapter.clear();
		adapter.addAll(files);
	}

	/**
	 * Plays the file, first fetching its text when the list left it out.
	 */
	private void play(final File file) {
		// Passing true for newFile makes AudioManager fetch fresh audio even when this file is the
		// current one, instead of resuming a paused position.
		if (file.text != null) {
			AudioManager.Singleton().startPlayback(file, true);
			return;
		}
		ApiRequestHelper.getText(SessionHandler.Singleton().getEmail(), SessionHandler.Singleton().getPassword(), file.id,
				new iSpeechAPICallback() {
					@Override
					public void receivedResponse(String response) {
						File withText = (File) JsonToObjectConverter.Singleton().convertToObject(response, File.class);
						// A null here covers no answer, an unparseable answer and an answer
						// without text; nothing is played in any of these cases.
						if (withText == null || withText.text == null) {
							DataHandler.Singleton().displayToast(R.string.network_error);
							return;
						}
						// The text is written onto the tapped File itself, because startPlayback
						// builds its request from file.text.
						file.text = withText.text;
						// The list redraw and the start of playback are posted to the main thread;
						// if the fragment has lost its activity by then, neither happens.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showFiles();
								AudioManager.Singleton().startPlayback(file, true);
							}
						});
					}
				});
	}

	private void delete(File file) {
		// The file is dropped locally before the server answers, so a failed server delete only
		// shows a toast and the row does not come back.
		DataHandler.Singleton().deleteFile(file);
		ApiRequestHelper.deleteFile(SessionHandler.Singleton().getEmail(), SessionHandler.Singleton().getPassword(), file.id,
				new iSpeechAPICallback() {
					@Override
					public void receivedResponse(String response) {
						// Only a missing answer counts as a failure; any answer body is taken as a
						// completed delete.
						if (response == null) {
							DataHandler.Singleton().displayToast(R.string.network_error);
						}
					}
				});
		showFiles();
	}

	/**
	 * getActivity is null once the fragment is detached; the action is then dropped without
	 * running.
	 */
	private void runOnUiThread(Runnable action) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(action);
		}
	}

	@Override
	public void dataChanged(List<File> newFiles) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showFiles();
			}
		});
	}

	@Override
	public void purchasedVoicesChanged() {
	}
}
