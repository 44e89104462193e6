/*
 * Collects an email and password from the login layout and offers two actions. The log-in button
 * passes the trimmed email and the raw password to the SessionHandler singleton, together with the
 * callback given by setCallback. The register button sends only the email through
 * ApiRequestHelper.register, then reports the parsed answer with a toast and an analytics event.
 * setCallback has to run before the first log-in click, because the click listener reads the field
 * only at click time. onBackPressed writes the cancel event at most once for each fragment
 * instance.
 */
package org.evvotor.androidtts.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.evvotor.androidtts.R;
import org.evvotor.androidtts.analytics.Analytics;
import org.evvotor.androidtts.api.ApiRequestHelper;
import org.evvotor.androidtts.api.iSpeechAPICallback;
import org.evvotor.androidtts.storage.DataHandler;
import org.evvotor.androidtts.storage.SessionHandler;
import org.evvotor.androidtts.ui.api.containers.LoginResult;
import org.evvotor.androidtts.utilities.JsonToObjectConverter;
import org.evvotor.androidtts.utilities.iSpeechCallback;

/**
 * Logs a user in with email and password, or registers a new account by email; the server mails
 * the new account's password.
 */
public class LogInFragment extends Fragment {

	private iSpeechCallback callback;
	private EditText email;
	private EditText password;
	/**
	 * Set by the first onBackPressed, so a second call on the same instance writes no second
	 * cancel event.
	 */
	private boolean canceled = false;

	public void setCallback(iSpeechCallback callback) {
		this.callback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		email = (EditText) view.findViewById(R.id.email);
		password = (EditText) view.findViewById(R.id.password);

		view.findViewById(R.id.logInButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the email is trimmed, so spaces typed in the password are sent as typed;
				// the outcome reaches the caller through callback.
				SessionHandler.Singleton().login(email.getText().toString().trim(), password.getText().toString(), callback);
			}
		});
		view.findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Registering needs only the address, so whatever is in the password field is
				// ignored here.
				register(email.getText().toString().trim());
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.getInstance().writeScreen("Log In");
	}

	/**
	 * Shows why the login was refused.
	 */
	public void loginFailed(String message) {
		DataHandler.Singleton().displayToast(message);
	}

	/**
	 * Leaving the login without an account cancels the registration prompt, counted once though
	 * home calls this twice. Returns whether the press was handled here; it never is, so the
	 * screen closes.
	 */
	public boolean onBackPressed() {
		if (!canceled) {
			canceled = true;
			Analytics.getInstance().writeEvent(Analytics.CATEGORY_GENERAL, Analytics.ACTION_GENERAL_REG_CAN);
		}
		return false;
	}

	private void register(String address) {
		ApiRequestHelper.register(address, new iSpeechAPICallback() {
			@Override
			public void receivedResponse(String response) {
				LoginResult result = (LoginResult) JsonToObjectConverter.Singleton().convertToObject(response, LoginResult.class);
				// convertToObject returns null when there is no answer or the answer is not
				// parseable JSON, and a parsed object can still lack result; each of these cases
				// shows the network error.
				if (result == null || result.result == null) {
					DataHandler.Singleton().displayToast(R.string.network_error);
				} else if (result.result.contains("success")) {
					Analytics.getInstance().writeEvent(Analytics.CATEGORY_GENERAL, Analytics.ACTION_GENERAL_REG_SUCC);
					DataHandler.Singleton().displayToast(R.string.registered);
				} else {
					Analytics.getInstance().writeEvent(Analytics.CATEGORY_GENERAL, Analytics.ACTION_GENERAL_REG_FAILED);
					// The server's reason is shown word for word, for example "This email is
					// already registered." when the address is taken.
					DataHandler.Singleton().displayToast(result.reason);
				}
			}
		});
	}
}
