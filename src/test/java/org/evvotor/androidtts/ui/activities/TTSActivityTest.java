/*
 * Drives TTSActivity under Robolectric through terms acceptance, the keyboard and voice tray,
 * playback, voice purchases, saving, and automatic login. Each test starts the activity, clicks
 * its views, and checks the resulting state. For playback it checks shadowed media players, for
 * messages the latest toast, for navigation the next started activity, and for lasting state the
 * session and data singletons. Work posted to the main thread runs only when a test idles the main
 * looper. Asynchronous results such as logins and server saves are polled with waitFor until their
 * condition holds.
 */
package org.evvotor.androidtts.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

import org.evvotor.androidtts.AppTestBase;
import org.evvotor.androidtts.R;
import org.evvotor.androidtts.purchasing.PaidIabHelper;
import org.evvotor.androidtts.storage.DataHandler;
import org.evvotor.androidtts.storage.SessionHandler;
import org.evvotor.androidtts.ui.voiceData.VoiceData;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class TTSActivityTest extends AppTestBase {

	/**
	 * Speech URL expected as the player's data source; the single %s takes the selected voice
	 * name, filled by String.format in the playback tests.
	 */
	private static final String SPEECH = "https://api.tts-service.example/speak?apikey=YOUR_API_KEY&voice=%s&text=Hello+world";

	/**
	 * Login starts on its own from the stored credentials and completes later, so callers get the
	 * activity only once the session reports being logged in.
	 */
	private static TTSActivity startLoggedIn() throws Exception {
		storeLogin(EMAIL, PASSWORD);
		TTSActivity activity = startTts();
		waitFor(() -> SessionHandler.Singleton().isLoggedIn());
		return activity;
	}

	private static void type(TTSActivity activity, String text) {
		((EditText) activity.findViewById(R.id.ttsText)).setText(text);
	}

	/**
	 * The tray's first child is the row of voice buttons; in that row each voice has one child in
	 * order, plus one trailing child that buys all voices.
	 */
	private static ViewGroup trayRow(TTSActivity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.voiceList)).getChildAt(0);
	}

	/**
	 * Runs every task queued on the main looper without advancing the clock, so results posted by
	 * clicks or callbacks become visible to the assertions.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartAsksForTheTermsAndAgreeingIsStored() {
		settings().edit().clear().commit();
		TTSActivity activity = startTts();
		// With the settings cleared, the terms dialog appears on start.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());

		// Clicking the dialog's message opens a view intent whose data contains "policies".
		dialog.findViewById(android.R.id.message).performClick();
		Intent policy = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		assertTrue(policy.getDataString().contains("policies"));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		startTts();
		// The second start shows no new dialog, because the agreement was stored when the positive
		// button was clicked.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void disagreeingWithTheTermsExits() {
		settings().edit().clear().commit();
		startTts();
		SecurityManager before = System.getSecurityManager();
		// Swaps in a security manager whose checkExit throws, so System.exit becomes a catchable
		// exception carrying the status. checkPermission is empty so that every other check,
		// including restoring the earlier manager, still passes.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission permission) {
			}
		});
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			// Reached only if disagreeing did not exit.
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// After the exit, the terms still count as not accepted.
		assertFalse(SessionHandler.Singleton().checkIfUserHasAcceptedTos());
	}

	@Test
	public void keyboardButtonTogglesTheKeyboardAndTheTraySitsAboveIt() {
		TTSActivity unmeasured = startTts();
		// With no height stored yet, the tray stays hidden.
		assertEquals(View.GONE, unmeasured.findViewById(R.id.voiceList).getVisibility());

		// Stores a tray height of 300 under the preferences the activity reads, so the next start
		// shows the tray at exactly that height.
		RuntimeEnvironment.getApplication().getSharedPreferences("ui.activities.TTSActivity", Context.MODE_PRIVATE).edit()
				.putInt("height", 300).commit();
		TTSActivity activity = startTts();
		View tray = activity.findViewById(R.id.voiceList);
		assertEquals(View.VISIBLE, tray.getVisibility());
		assertEquals(300, tray.getLayoutParams().height);
		assertEquals(105, trayRow(activity).getChildAt(0).getLayoutParams().height);
		RelativeLayout.LayoutParams buttons = (RelativeLayout.LayoutParams) activity.findViewById(R.id.buttonHolder).getLayoutParams();
		// The button holder is laid out above the tray, so the buttons sit on top of it.
		assertEquals(R.id.voiceList, buttons.getRules()[RelativeLayout.ABOVE]);

		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The same button shows the soft keyboard, and a second click hides it.
		activity.findViewById(R.id.keyboardButton).performClick();
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		activity.findViewById(R.id.keyboardButton).performClick();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void playPausesResumesWhereItWasAndTheEndResetsTheToggle() {
		TTSActivity activity = startTts();
		TextView play = (TextView) activity.findViewById(R.id.playPauseButton);
		play.performClick();
		assertEquals(activity.getString(R.string.noTextToPlay), ShadowToast.getTextOfLatestToast());
		// With empty text, play shows a toast and creates no media player.
		assertTrue(players.isEmpty());

		type(activity, "Hello world");
		play.performClick();
		// The loading bar shows from the click until the looper is idled.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.audioLoadingBar).getVisibility());
		idle();
		ShadowMediaPlayer player = players.get(0);
		// No voice has been picked, so playback uses the usenglishfemale voice.
		assertEquals(DataSource.toDataSource(String.format(SPEECH, "usenglishfemale")), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(View.GONE, activity.findViewById(R.id.audioLoadingBar).getVisibility());
		assertTrue(((android.widget.ToggleButton) play).isChecked());

		// Advancing the clock by 400 ms moves the playing position by at least as much, which the
		// pause check below relies on.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		play.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		int position = player.getCurrentPositionRaw();
		assertTrue(position >= 400);
		// Resuming must reuse the same player at the same position: players stays at one and the
		// position is unchanged.
		play.performClick();
		idle();
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(position, player.getCurrentPositionRaw());

		// After another 1000 ms the playback has ended, which unchecks the toggle and records a
		// Played hit.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertFalse(((android.widget.ToggleButton) play).isChecked());
		assertTrue(dispatchedHits().contains("&ea=Played"));
	}

	@Test
	public void aLoadThatFailsBringsBackThePlayButton() {
		// A preparation delay of -1 keeps preparing from finishing on its own, so the test can end
		// the load itself by firing the error listener.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
		TTSActivity activity = startTts();
		type(activity, "Hello world");
		activity.findViewById(R.id.playPauseButton).performClick();
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.audioLoadingBar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.playPauseButton).getVisibility());
	}

	@Test
	public void stopEndsPlayback() {
		TTSActivity activity = startTts();
		type(activity, "Hello world");
		activity.findViewById(R.id.playPauseButton).performClick();
		idle();
		activity.findViewById(R.id.stopButton).performClick();
		// Stop ends the player outright rather than pausing it, and unchecks the toggle.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertFalse(((android.widget.ToggleButton) activity.findViewById(R.id.playPauseButton)).isChecked());
	}

	@Test
	public void theTrayListsEveryVoiceAndAnOwnedOneIsSelectedForPlay() {
		TTSActivity activity = startTts();
		ViewGroup row = trayRow(activity);
		// One child per voice plus the buy-all child. Voices not owned carry a second line "Buy",
		// such as child 3, UK English male.
		assertEquals(VoiceData.voices.length + 1, row.getChildCount());
		assertEquals("US English, male", ((TextView) row.getChildAt(1)).getText().toString());
		assertEquals("UK English, male\nBuy", ((TextView) row.getChildAt(3)).getText().toString());

		// Clicking an owned voice makes it the session's voice, and the next playback uses it.
		row.getChildAt(1).performClick();
		assertEquals("usenglishmale", SessionHandler.Singleton().getVoice());
		type(activity, "Hello world");
		activity.findViewById(R.id.playPauseButton).performClick();
		idle();
		assertEquals(DataSource.toDataSource(String.format(SPEECH, "usenglishmale")), players.get(0).getDataSource());
	}

	@Test
	public void buyingLoggedOutAsksToLogIn() throws Exception {
		TTSActivity activity = startTts();
		// Buying while logged out shows needToLogIn and opens SavedTTS. Child 3 buys one voice and
		// the last child buys all voices, and both take that path.
		trayRow(activity).getChildAt(3).performClick();
		assertEquals(activity.getString(R.string.needToLogIn), ShadowToast.getTextOfLatestToast());
		assertEquals(SavedTTS.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		ViewGroup row = trayRow(activity);
		row.getChildAt(row.getChildCount() - 1).performClick();
		assertEquals(SavedTTS.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void buyingWithTheBillingStandInUnlocksNothing() throws Exception {
		TTSActivity activity = startLoggedIn();
		trayRow(activity).getChildAt(3).performClick();
		idle();
		// The billing flow ends without payment, so the voice stays locked and still shows Buy.
		// Only the Single Voice hit is recorded.
		assertFalse(SessionHandler.Singleton().isVoicePurchased("ukenglishmale"));
		assertTrue(((TextView) trayRow(activity).getChildAt(3)).getText().toString().endsWith("Buy"));
		assertTrue(dispatchedHits().contains("&ea=Single Voice,"));
	}

	@Test
	public void aPaidPurchaseIsVerifiedUnlockedAndConsumed() throws Exception {
		TTSActivity activity = startLoggedIn();
		PaidIabHelper billing = PaidIabHelper.installIn(activity.purchaser);
		trayRow(activity).getChildAt(3).performClick();
		// The purchase completes off the main thread. The test waits until the SKU is consumed,
		// then idles so the tray redraws without Buy.
		waitFor(() -> billing.consumed.contains("ukenglishmale"));
		idle();
		assertEquals("UK English, male", ((TextView) trayRow(activity).getChildAt(3)).getText().toString());
		// Buying one voice leaves every other paid voice locked.
		assertFalse(SessionHandler.Singleton().isVoicePurchased("usspanishmale"));

		ViewGroup row = trayRow(activity);
		row.getChildAt(row.getChildCount() - 1).performClick();
		waitFor(() -> billing.consumed.contains("buy_all"));
		idle();
		// The buy_all purchase unlocks the remaining voices, such as child 5, US Spanish, male.
		assertEquals("US Spanish, male", ((TextView) trayRow(activity).getChildAt(5)).getText().toString());
		assertTrue(dispatchedHits().contains("&ea=All Voices Success"));
	}

	@Test
	public void savingLoggedInStoresTheTextOnTheServerAndInTheDatabase() throws Exception {
		TTSActivity activity = startLoggedIn();
		activity.findViewById(R.id.saveButton).performClick();
		// Saving with empty text only shows the noText toast.
		assertEquals(activity.getString(R.string.noText), ShadowToast.getTextOfLatestToast());

		// Child 2 selects ukenglishfemale, which the saved file must carry.
		trayRow(activity).getChildAt(2).performClick();
		// The trailing space is dropped, so the stored name is "Hello there".
		type(activity, "Hello there ");
		activity.findViewById(R.id.saveButton).performClick();
		waitFor(() -> activity.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> DataHandler.Singleton().getFiles().size() == 1);
		assertEquals("Hello there", DataHandler.Singleton().getFiles().get(0).filename);
		assertEquals("ukenglishfemale", DataHandler.Singleton().getFiles().get(0).voice);
		waitFor(() -> storedTexts().size() == 1);
		// The stored row joins its fields with "|": 1, the text, and the voice.
		assertEquals("1|Hello there|ukenglishfemale", storedTexts().get(0));
	}

	@Test
	public void savingLoggedOutWaitsForTheLogIn() throws Exception {
		TTSActivity activity = startTts();
		type(activity, "Keep this");
		activity.findViewById(R.id.saveButton).performClick();
		// Saving while logged out opens SavedTTS and records the registration source; nothing is
		// stored yet.
		SavedTTS saved = startNext(activity);
		assertTrue(dispatchedHits().contains("&el=Registration Source Save"));
		assertTrue(DataHandler.Singleton().getFiles().isEmpty());

		((EditText) saved.findViewById(R.id.email)).setText(EMAIL);
		((EditText) saved.findViewById(R.id.password)).setText(PASSWORD);
		// Logging in there completes the pending save, so the file appears afterwards.
		saved.findViewById(R.id.logInButton).performClick();
		waitFor(() -> DataHandler.Singleton().getFiles().size() == 1);
		assertEquals("Keep this", DataHandler.Singleton().getFiles().get(0).filename);
	}

	@Test
	public void theActionBarItemOpensTheSavedTexts() {
		TTSActivity activity = startTts();
		shadowOf(activity).clickMenuItem(R.id.speak_button);
		assertEquals(SavedTTS.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void autoLoginTakesTheAccountsVoicesAndMaxId() throws Exception {
		// A text and a paid voice are saved for the account first, so its login returns a max id
		// of 1 and australian English, female is already owned.
		await(callback -> org.evvotor.androidtts.api.ApiRequestHelper.saveText(EMAIL, PASSWORD, "Earlier", callback));
		await(callback -> org.evvotor.androidtts.api.ApiRequestHelper.saveVoice(EMAIL, PASSWORD, "auenglishfemale", callback));
		TTSActivity activity = startLoggedIn();
		assertEquals("1", SessionHandler.Singleton().getUserId());
		assertEquals("1", DataHandler.Singleton().getServerMaxId());
		// The session's max id catches up to the server's asynchronously, and idling then redraws
		// the tray entry without Buy.
		waitFor(() -> "1".equals(SessionHandler.Singleton().getMaxId()));
		idle();
		assertEquals("Australian English, female", ((TextView) trayRow(activity).getChildAt(4)).getText().toString());
	}

	@Test
	public void aRefusedAutoLoginClearsTheSession() throws Exception {
		// A wrong stored password makes automatic login fail with loginFailed. The user id and
		// stored email are then gone.
		storeLogin(EMAIL, "wrong");
		TTSActivity activity = startTts();
		waitFor(() -> activity.getString(R.string.loginFailed).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(SessionHandler.Singleton().getUserId());
		assertNull(settings().getString("email", null));
	}

	@Test
	public void autoLoginWithTheServerDownClearsTheSession() throws Exception {
		// With the server stopped, the attempt fails with network_error and the stored password is
		// cleared.
		server.stop();
		storeLogin(EMAIL, PASSWORD);
		TTSActivity activity = startTts();
		waitFor(() -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(settings().getString("password", null));
	}
}
