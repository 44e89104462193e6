package org.evvotor.androidtts;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.evvotor.androidtts.ui.activities.TTSActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import apiserver.ApiServer;

/**
 * Starts the app in Robolectric, its host here: the API server stand-in on loopback with a demo
 * account, then the launcher TTSActivity, and prints what its screen shows. Not a test: run it
 * with mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.start(Integer.getInteger("api.port", 0));
		server.addAccount("demo@example.com", "demo");
		System.setProperty("tts.api.url", server.url());
		System.out.println("API server stand-in at " + server.url() + ", account demo@example.com, password demo");

		TTSActivity activity = Robolectric.buildActivity(TTSActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("TTSActivity:");
		print(activity.getWindow().getDecorView(), "  ");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			print(dialog.getWindow().getDecorView(), "  ");
		}
		server.stop();
	}

	/** Prints the visible views that have an id or a text, indented by depth. */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? ((TextView) view).getText().toString().replace('\n', ' ') : "";
		if (!id.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + (text.isEmpty() ? "" : " \"" + text + "\""));
		}
		if (view instanceof ViewGroup) {
			for (int x = 0; x < ((ViewGroup) view).getChildCount(); x++) {
				print(((ViewGroup) view).getChildAt(x), indent + "  ");
			}
		}
	}
}
