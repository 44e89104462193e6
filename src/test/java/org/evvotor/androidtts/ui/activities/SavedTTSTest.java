/*
 * Drives the SavedTTS screen end to end against the local API server set up by AppTestBase. The
 * tests cover log-in and its failure, leaving the screen, registration, paging, a restart served
 * from the database, playing, deleting and log-out. Helpers open SavedTTS through the TTS screen's
 * speak menu item and tell the login fragment from the list by the fragment in rootView.
 * Background requests are waited on by running the main looper with waitFor, never by assuming
 * they have finished.
 */
package org.evvotor.androidtts.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evvotor.androidtts.AppTestBase;
import org.evvotor.androidtts.R;
import org.evvotor.androidtts.api.ApiRequestHelper;
import org.evvotor.androidtts.storage.DataHandler;
import org.evvotor.androidtts.storage.SessionHandler;
import org.evvotor.androidtts.ui.fragments.LogInFragment;
import org.evvotor.androidtts.ui.fragments.SavedTTSFragment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class SavedTTSTest extends AppTestBase {

	private static SavedTTS openSaved(TTSActivity from) throws Exception {
		// Clicking speak_button makes TTSActivity start SavedTTS; startNext then builds the
		// activity from that recorded intent.
		shadowOf(from).clickMenuItem(R.id.speak_button);
		return startNext(from);
	}

	private static Fragment shown(SavedTTS saved) {
		return saved.getSupportFragmentManager().findFragmentById(R.id.rootView);
	}

	private static void fill(SavedTTS saved, String email, String password) {
		((EditText) saved.findViewById(R.id.email)).setText(email);
		((EditText) saved.findViewById(R.id.password)).setText(password);
	}

	private static String row(ListView list, int position) {
		// The row is rendered through the adapter's getView, so it shows the text, or the file
		// name when the text is missing.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	/** Saves texts "Text 1" and on for the account on the server; each is newer than the last. */
	private static void saveOnServer(int count) throws Exception {
		for (int x = 1; x <= count; x++) {
			final String text = "Text " + x;
			// await blocks until each answer arrives, so the texts reach the server one after
			// another in numeric order.
			await(callback -> ApiRequestHelper.saveText(EMAIL, PASSWORD, text, callback));
		}
	}

	private static SavedTTS loggedInList() throws Exception {
		// Credentials stored in settings let TTSActivity log in on start; waiting for isLoggedIn
		// before opening makes SavedTTS show the list rather than the login.
		storeLogin(EMAIL, PASSWORD);
		TTSActivity activity = startTts();
		waitFor(() -> SessionHandler.Singleton().isLoggedIn());
		return openSaved(activity);
	}

	@Test
	public void loggingInSwapsInTheSavedTexts() throws Exception {
		SavedTTS saved = openSaved(startTts());
		assertTrue(shown(saved) instanceof LogInFragment);
		fill(saved, EMAIL, PASSWORD);
		saved.findViewById(R.id.logInButton).performClick();
		waitFor(() -> shown(saved) instanceof SavedTTSFragment);
		assertEquals("1", SessionHandler.Singleton().getUserId());
		String hits = dispatchedHits();
		assertTrue(hits.contains("&cd=Log In") && hits.contains("&el=Registration Source Saved"));
		// Checks that the list fragment's onResume wrote its screen view once the login was
		// swapped out.
		assertTrue(hits.contains("&cd=Saved Texts, &t=screenview"));
	}

	@Test
	public void aWrongPasswordShowsTheReasonAndKeepsTheLogIn() throws Exception {
		SavedTTS saved = openSaved(startTts());
		fill(saved, EMAIL, "wrong");
		saved.findViewById(R.id.logInButton).performClick();
		waitFor(() -> "Wrong email or password.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shown(saved) instanceof LogInFragment);
		assertNull(SessionHandler.Singleton().getUserId());
	}

	@Test
	public void backAndHomeLeaveTheLogInAsACanceledRegistration() throws Exception {
		TTSActivity activity = startTts();
		SavedTTS saved = openSaved(activity);
		saved.onBackPressed();
		assertTrue(saved.isFinishing());
		SavedTTS again = openSaved(activity);
		shadowOf(again).clickMenuItem(android.R.id.home);
		assertTrue(again.isFinishing());
		// Splitting on a phrase that occurs twice gives three pieces, so the result 2 means one
		// cancel per screen: back closes the first, home closes the second, and the canceled flag
		// keeps home from counting twice.
		assertEquals(2, dispatchedHits().split("Registration Canceled").length - 1);
	}

	@Test
	public void registeringMakesTheAccountOnceAndMailsItsPassword() throws Exception {
		SavedTTS saved = openSaved(startTts());
		fill(saved, "new@example.com", "");
		PrintStream out = System.out;
		ByteArrayOutputStream mail = new ByteArrayOutputStream();
		// The server prints the new account's password to standard output, so output is captured
		// to read it; finally restores the original stream even when the wait times out.
		System.setOut(new PrintStream(mail, true));
		try {
			saved.findViewById(R.id.registerButton).performClick();
			waitFor(() -> saved.getString(R.string.registered).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setOut(out);
		}
		// Takes the word after "password: " on the line naming the new address, then proves it by
		// logging in with it.
		Matcher password = Pattern.compile("new@example.com.*password: (\\w+)").matcher(mail.toString());
		assertTrue(password.find());
		assertTrue(await(callback -> ApiRequestHelper.login("new@example.com", password.group(1), callback)).contains("success"));

		// Registering the same address a second time must be refused with the server's reason.
		saved.findViewById(R.id.registerButton).performClick();
		waitFor(() -> "This email is already registered.".equals(ShadowToast.getTextOfLatestToast()));
		String hits = dispatchedHits();
		assertTrue(hits.contains("&ea=Registration Success") && hits.contains("&ea=Registration Failed"));
	}

	@Test
	public void theListPagesThroughAllTextsNewestFirst() throws Exception {
		saveOnServer(12);
		SavedTTS saved = loggedInList();
		// The highest id 12 is reached first, then all 12 rows, so the list has read every page up
		// to it.
		waitFor(() -> "12".equals(SessionHandler.Singleton().getMaxId()));
		ListView list = (ListView) saved.findViewById(R.id.savedList);
		waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals("Text 12", row(list, 0));
		assertEquals("Text 1", row(list, 11));

		TTSActivity activity = startTts();
		((EditText) activity.findViewById(R.id.ttsText)).setText("Text 13");
		activity.findViewById(R.id.saveButton).performClick();
		waitFor(() -> list.getAdapter().getCount() == 13);
		assertEquals("Text 13", row(list, 0));
	}

	@Test
	public void pagingStopsWhenTheServerFails() throws Exception {
		SavedTTS saved = loggedInList();
		// With the server stopped and the highest id raised to 3, fetching the list has pages to
		// ask for but fails; the network error toast must show and no request may stay running.
		server.stop();
		DataHandler.Singleton().setServerMaxId("3");
		DataHandler.Singleton().getListFromServer();
		waitFor(() -> saved.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> !requestsRunning());
	}

	@Test
	public void aRecreatedLogInStaysAloneAndStillLogsIn() throws Exception {
		startTts();
		// Builds SavedTTS with no stored login and recreates it; a single child in rootView shows
		// the login fragment was not added a second time.
		ActivityController<SavedTTS> controller = Robolectric.buildActivity(SavedTTS.class).setup();
		controller.recreate();
		SavedTTS saved = controller.get();
		assertEquals(1, ((ViewGroup) saved.findViewById(R.id.rootView)).getChildCount());
		fill(saved, EMAIL, PASSWORD);
		saved.findViewById(R.id.logInButton).performClick();
		waitFor(() -> shown(saved) instanceof SavedTTSFragment);
	}

	@Test
	public void afterARestartTheTextsShowFromTheDatabaseBeforeTheServerAnswers() throws Exception {
		saveOnServer(2);
		loggedInList();
		waitFor(() -> DataHandler.Singleton().getFiles().size() == 2);
		waitFor(() -> storedTexts().size() == 2);

		// A listening socket that never answers keeps requests pending, so the two rows can only
		// come from the database; closing it lets the requests fail with the network error.
		ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		System.setProperty("tts.api.url", "http://127.0.0.1:" + silent.getLocalPort());
		// Drops the singletons while the database file stays, as when the app's process restarts.
		restartProcess();
		SavedTTS saved = openSaved(startTts());
		ListView list = (ListView) saved.findViewById(R.id.savedList);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Text 2", row(list, 0));
		silent.close();
		waitFor(() -> saved.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void tappingATextFetchesItsTextAndPlaysIt() throws Exception {
		saveOnServer(1);
		SavedTTS saved = loggedInList();
		ListView list = (ListView) saved.findViewById(R.id.savedList);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// The server's list leaves the text out, so the tap has to fetch it before playing.
		assertNull(DataHandler.Singleton().getFiles().get(0).text);
		list.performItemClick(null, 0, 0);
		// players is filled by the create listener set in AppTestBase; STARTED follows
		// prepareAsync with the media info configured there.
		waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals("Text 1", DataHandler.Singleton().getFiles().get(0).text);
	}

	@Test
	public void deletingATextRemovesItEverywhere() throws Exception {
		saveOnServer(2);
		SavedTTS saved = loggedInList();
		ListView list = (ListView) saved.findViewById(R.id.savedList);
		waitFor(() -> list.getAdapter().getCount() == 2);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Checked right after the long press with no waiting, because the local removal and the
		// redraw happen synchronously.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Text 1", row(list, 0));
		// An empty string means the getText callback received null, so text 2 can no longer be
		// fetched from the server.
		assertEquals("", await(callback -> ApiRequestHelper.getText(EMAIL, PASSWORD, "2", callback)));
		waitFor(() -> storedTexts().size() == 1);
		// The row left in the database must be fid 1, the older text.
		assertTrue(storedTexts().get(0).startsWith("1|"));
	}

	@Test
	public void loggingOutClearsTheSessionAndLeaves() throws Exception {
		saveOnServer(1);
		SavedTTS saved = loggedInList();
		waitFor(() -> DataHandler.Singleton().getFiles().size() == 1);
		saved.findViewById(R.id.logOutButton).performClick();
		assertTrue(saved.isFinishing());
		assertFalse(SessionHandler.Singleton().isLoggedIn());
		assertNull(settings().getString("email", null));
		assertTrue(DataHandler.Singleton().getFiles().isEmpty());
		// A fresh SavedTTS opened after log-out must show the login again.
		assertTrue(Robolectric.buildActivity(SavedTTS.class).setup().get().getSupportFragmentManager()
				.findFragmentById(R.id.rootView) instanceof LogInFragment);
	}
}
