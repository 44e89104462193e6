package org.evvotor.androidtts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.evvotor.androidtts.analytics.Analytics;
import org.evvotor.androidtts.api.ApiRequestHelper;
import org.evvotor.androidtts.api.iSpeechAPICallback;
import org.evvotor.androidtts.database.Database;
import org.evvotor.androidtts.storage.ContextHolder;
import org.evvotor.androidtts.storage.DataHandler;
import org.evvotor.androidtts.storage.SessionHandler;
import org.evvotor.androidtts.ui.activities.TTSActivity;
import org.evvotor.androidtts.utilities.AudioManager;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import apiserver.ApiServer;

/**
 * Starts the API server stand-in on loopback with one account, points the app at it, and gives
 * each test a new process: the app's singletons are dropped, as Robolectric keeps its classes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String EMAIL = "ann@example.com";
	protected static final String PASSWORD = "secret";

	protected ApiServer server;
	protected ArrayList<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void startServerAndApp() throws Exception {
		restartProcess();
		server = ApiServer.start(0);
		server.addAccount(EMAIL, PASSWORD);
		System.setProperty("tts.api.url", server.url());
		settings().edit().putString("tos", "accepted").commit();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** Lets the requests still running end against this test's server, then stops it. */
	@After
	public void stopServer() throws Exception {
		waitFor(() -> !requestsRunning());
		server.stop();
	}

	protected static boolean requestsRunning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(ApiRequestHelper.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs one of the app's API requests and returns its answer, "" for none. */
	protected static String await(Consumer<iSpeechAPICallback> request) throws Exception {
		final String[] answer = new String[1];
		request.accept(response -> answer[0] = response == null ? "" : response);
		waitFor(() -> answer[0] != null);
		return answer[0];
	}

	/** Drops the app's singletons, as a restart of its process would; its stored data stays. */
	protected void restartProcess() throws Exception {
		for (Class<?> type : new Class<?>[] { Database.class, DataHandler.class, SessionHandler.class, AudioManager.class, Analytics.class }) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		ContextHolder.setContext(RuntimeEnvironment.getApplication());
	}

	protected static android.content.SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	protected static void storeLogin(String email, String password) {
		settings().edit().putString("email", email).putString("password", password).commit();
	}

	protected static TTSActivity startTts() {
		return Robolectric.buildActivity(TTSActivity.class).setup().get();
	}

	/** Starts the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T startNext(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
	}

	/** Runs the main looper until the background requests have made the condition true. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int x = 0; x < 500; x++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}

	/** The rows of the app's database, oldest file first, as "fid|text|voice". */
	protected static List<String> storedTexts() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("ttsApp.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor row = db.rawQuery("SELECT fid, text, voice FROM entryTable ORDER BY fid", null);
		ArrayList<String> rows = new ArrayList<String>();
		while (row.moveToNext()) {
			rows.add(row.getString(0) + "|" + row.getString(1) + "|" + row.getString(2));
		}
		row.close();
		db.close();
		return rows;
	}

	/** The analytics hits dispatched to the stand-in so far. */
	protected static String dispatchedHits() {
		Analytics.getInstance().dispatchLocalHits();
		StringBuilder hits = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
			hits.append(item.msg).append('\n');
		}
		return hits.toString();
	}
}
