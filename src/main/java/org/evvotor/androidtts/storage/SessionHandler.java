package org.evvotor.androidtts.storage;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;

import org.evvotor.androidtts.R;
import org.evvotor.androidtts.api.ApiRequestHelper;
import org.evvotor.androidtts.api.iSpeechAPICallback;
import org.evvotor.androidtts.ui.api.containers.LoginResult;
import org.evvotor.androidtts.ui.api.containers.SaveVoicetResult;
import org.evvotor.androidtts.ui.voiceData.Voice;
import org.evvotor.androidtts.ui.voiceData.VoiceData;
import org.evvotor.androidtts.utilities.JsonToObjectConverter;
import org.evvotor.androidtts.utilities.iSpeechCallback;

/**
 * The Session handler takes care of the storing and loading of data pertaining to the current session. If there is login data, during the app's
 * first start up or first time logging in, there will be nothing stored, but after that the login data, API data and purchased data will be
 * stored off in {@link SharedPreferences}.
 * 
 * 
 */
public class SessionHandler extends ContextHolder {

	// used in situations where the user does not have a stored user preference.
	static final String API_KEY = "YOUR_API_KEY";

	private static SessionHandler instance;

	private String userId;
	private String email;
	private String password;
	private volatile String maxId;

	private String voice;
	// holds the voice api names that the current user has purchased
	private HashSet<String> purchasedVoices = new HashSet<String>();
	private ArrayList<DataChangeListener> listeners = new ArrayList<DataChangeListener>();

	/**
	 * Retrieves the singleton instance of the SessionHandler
	 * 
	 * @return
	 */
	public static SessionHandler Singleton() {
		if (instance == null) {
			instance = new SessionHandler();
		}
		return instance;
	}

	/**
	 * The private constructor, the private constructor makes sure that this does not get initialized incorrectly. the private constructor is
	 * needed to keep an instance of the {@link SessionHandler} available to all objects.
	 */

	private SessionHandler() {

	}

	/**
	 * Sets the Api key for later use.
	 * 
	 * @param apiKey
	 */
	public void setApiKey(String apiKey) {
		if (mContext != null) {
			mContext.getSharedPreferences(SharedPreferencesConstants.SETTINGS, Context.MODE_PRIVATE).edit()
					.putString(SharedPreferencesConstants.APIKEY, apiKey).commit();
		}
	}

	/**
	 * Retrieves the stored Api key, or the default one if none is stored.
	 * 
	 * @return
	 */
	public String getApiKey() {
		return mContext.getSharedPreferences(SharedPreferencesConstants.SETTINGS, Context.MODE_PRIVATE).getString(SharedPreferencesConstants.APIKEY, API_KEY);
	}

	/**
	 * Sets the email for later use.
	 * 
	 * @param email
	 */
	public void setEmail(String email) {
		this.email = email;
		if (mContext != null) {
			mContext.getSharedPreferences(SharedPreferencesConstants.SETTINGS, Context.MODE_PRIVATE).edit().putString(SharedPreferencesConstants.EMAIL, email)
					.commit();
		}
	}

	/**
	 * Retrieves the email disregarding whether or not the current session is a logged in session.
	 * 
	 * @return
	 */
	public String getEmail() {
		if (this.email != null) {
			return this.email;
		} else {
			this.email = mContext.getSharedPreferences(SharedPreferencesConstants.SETTINGS, Context.MODE_PRIVATE).getString(SharedPreferencesConstants.EMAIL,
					null);
			return this.email;
		}
	}

	/**
	 * Sets the password for later use, this password is stored in {@link SharedPreferences} for future use.
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
		if (mContext != null) {
			mContext.getSharedPreferences(SharedPreferencesConstants.SETTINGS, Context.MODE_PRIVATE).edit()
					.putString(SharedPreferencesConstants.PASSWORD, password).commit();
		}
	}

	/**
	 * Retrieves the password disregarding whether or not the current session is a logged in session.
	 * 
	 * @return
	 */
	public String getPassword() {
		if (this.password != null) {
			return this.password;
		} else {
			this.password = mContext.getSharedPreferences(SharedPreferencesConstants.SETTINGS, Context.MODE_PRIVATE).getString(SharedPreferencesConstants.PASSWORD,
					null);
			return this.password;
		}
	}

	/**
	 * Sets the voice to use based on a voices ai name {@link Voice#apiName}, this data is that when re-running the app after termination, we
	 * are able to request the voice that the user had previously selected
	 * 
	 * @param voice
	 */
	public void setVoice(String voice) {
		this.voice = voice;
		if (mContext != null) {
			mContext.getSharedPreferences(SharedPreferencesConstants.SETTINGS, Context.MODE_PRIVATE).edit()
					.putString(SharedPreferencesConstants.VOICE, voice).commit();
		}
	}

	/**
	 * Retrieves the voice that the user has last selected.
	 * 
	 * @return
	 */
	public String getVoice() {
		if (this.voice != null) {
			return this.voice;
		} else {
			this.voice = mContext.getSharedPreferences(SharedPreferencesConstants.SETTINGS, Context.MODE_PRIVATE).getString(SharedPreferencesConstants.VOICE,
					"usenglishfemale");
			return this.voice;
		}
	}

	/**
	 * Sets the user id from a session, if a user logs out this is set back to null. Makes it so the DataHandler knows what state the user is in.
	 * 
	 * @param userId
	 */
	public void setUserId(String userId) {
		this.userId = userId;
		if (mContext != null) {
			mContext.getSharedPreferences(SharedPreferencesConstants.SETTINGS, Context.MODE_PRIVATE).edit()
					.putString(SharedPreferencesConstants.USER_ID, userId).commit();
		}
	}

	/**
	 * Retrieves the user id, falling back to the stored one. if a user is not logged in, this retrieves null.
	 * 
	 * @return
	 */
	public String getUserId() {
		if (this.userId != null) {
			return this.userId;
		} else {
			this.userId = mContext.getSharedPreferences(SharedPreferencesConstants.SETTINGS, Context.MODE_PRIVATE).getString(SharedPreferencesConstants.USER_ID,
					null);
			return this.userId;
		}
	}

	/**
	 * Used to determine whether there is new files to fetch on the server.
	 * 
	 * @param maxId
	 */
	public void setMaxId(String maxId) {
		this.maxId = maxId;
		if (mContext != null) {
			mContext.getSharedPreferences(SharedPreferencesConstants.SETTINGS, Context.MODE_PRIVATE).edit()
					.putString(SharedPreferencesConstants.MAX_ID, maxId).commit();
		}
	}

	/**
	 * Retrieves the max ID that the server knows about.
	 * 
	 * @return
	 */
	public String getMaxId() {
		if (this.maxId != null) {
			return this.maxId;
		} else {
			this.maxId = mContext.getSharedPreferences(SharedPreferencesConstants.SETTINGS, Context.MODE_PRIVATE).getString(SharedPreferencesConstants.MAX_ID, "0");
			return this.maxId;
		}
	}

	/**
	 * Retrieves whether or not the user has accepted the Tos.
	 * 
	 * @return
	 */
	public boolean checkIfUserHasAcceptedTos() {
		String result = mContext.getSharedPreferences(SharedPreferencesConstants.SETTINGS, Context.MODE_PRIVATE).getString(SharedPreferencesConstants.TOS, null);
		return result != null;
	}

	/**
	 * Tells the {@link SessionHandler} to store that the user has accepted the tos.
	 */
	public void userAcceptedTos() {
		mContext.getSharedPreferences(SharedPreferencesConstants.SETTINGS, Context.MODE_PRIVATE).edit()
				.putString(SharedPreferencesConstants.TOS, "accepted").commit();
	}

	/**
	 * User is considered logged in when their is a user id set.
	 * 
	 * @return
	 */
	public boolean isLoggedIn() {
		return userId != null;
	}

	/**
	 * saves the voices purchased for this user
	 * 
	 * @param list
	 */
	private void savePurchasedVoices(String[] list) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < list.length; x++) {
			if (list[x].equals("buy_all")) {
				sb = new StringBuffer();
				// add all voice api names because that is what will be used in the future.
				for (Voice voice : VoiceData.voices) {
					sb.append(mContext.getResources().getString(voice.apiName));
					sb.append('|');
				}
				break;
			}

			if (x > 0) {
				sb.append('|');
			}
			sb.append(list[x]);

		}

		if (mContext != null) {
			mContext.getSharedPreferences(SharedPreferencesConstants.SETTINGS, 0).edit()
					.putString(SharedPreferencesConstants.PURCHASED_VOICES, sb.toString()).commit();
		}

	}

	/**
	 * returns a list of the previously purchased voices.
	 * 
	 * @return
	 */
	private HashSet<String> getPurchasedVoices() {
		if (purchasedVoices.size() > 0) {
			return purchasedVoices;
		} else {
			// check from preufs
			String[] parts = mContext.getSharedPreferences(SharedPreferencesConstants.SETTINGS, 0)
					.getString(SharedPreferencesConstants.PURCHASED_VOICES, "usenglishfemale|usenglishmale|ukenglishfemale").split("\\|");
			addPurchasedVoices(parts);
			return purchasedVoices;
		}
	}

	/**
	 * Attempts to log in with the password that we have stored in memory, if there is no email or password, this will just return false, however
	 * if there is, it will attempt to log in. If the user is logged in successfully, the user will be known. otherwise the user will not be
	 * known by the application. after calling autoLogin you should call the getUser ID with a null result to determine whether this call was
	 * successful.
	 * 
	 */
	public boolean autoLogin() {

		String email = getEmail();
		String password = getPassword();

		// only try to auto log user in if there is an email and password, (they probably will always be there but never assume)
		if (email != null && password != null) {
			ApiRequestHelper.login(email, password, new iSpeechAPICallback() {

				@Override
				public void receivedResponse(String jsonResult) {
					LoginResult result = (LoginResult) JsonToObjectConverter.Singleton().convertToObject(jsonResult, LoginResult.class);

					if (result != null && result.result.contains("success")) {
						// store the user Id and alert the UI that the data has changed.
						setUserId(result.userId);
						addPurchasedVoices(result.voices);
						savePurchasedVoices(result.voices);
						DataHandler.Singleton().setServerMaxId(result.maxID);
						DataHandler.Singleton().loggedIn();
					} else if (result != null) {
						// most likely a bad password or email problem. make sure to log out incase something is damaged.
						setUserId(null);
						setEmail(null);
						setPassword(null);
						// delete all information from the user about the session.
						DataHandler.Singleton().clearData();
						DataHandler.Singleton().displayToast(R.string.loginFailed);
					} else {
						// a network error has occurred, make sure to log out the user.
						setUserId(null);
						setEmail(null);
						setPassword(null);
						// delete all information from the user about the session. when a network error occurs we don't know what happeneded,
						// so to be safe, we are going to log out of the current session.
						DataHandler.Singleton().clearData();
						DataHandler.Singleton().displayToast(R.string.network_error);

					}

				}
			});
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Wrapper for login.
	 * 
	 * @param email
	 * @param pass
	 * @param callback
	 */
	public void login(String email, String pass, final iSpeechCallback callback) {
		setEmail(email);
		setPassword(pass);
		ApiRequestHelper.login(email, pass, new iSpeechAPICallback() {

			@Override
			public void receivedResponse(String jsonResult) {

				// parse the login JSON into a POJO
				LoginResult result = (LoginResult) JsonToObjectConverter.Singleton().convertToObject(jsonResult, LoginResult.class);
				if (result != null && result.result.contains("success")) {
					// log in successful
					// when the user was previously logged in, and you log in as another user, clear the data to remove previous users data.
					String prevUserId = getUserId();
					setUserId(result.userId);
					DataHandler.Singleton().setServerMaxId(result.maxID);
					addPurchasedVoices(result.voices);
					savePurchasedVoices(result.voices);

					if (prevUserId == null || !prevUserId.equals(userId)) {
						// remove old data because this could damage the max id stuff when logging into a different user.
						DataHandler.Singleton().clearData();
					}

					// notify the UI that the user was logged in successfully
					callback.onResult(true, "");
					DataHandler.Singleton().loggedIn();
				} else if (result != null) {
					// notify the UI that an error occurred
					callback.onResult(false, result.reason);
				} else {
					// notify the UI that a network error occurred
					callback.onResult(false, DataHandler.Singleton().getActivity().getString(R.string.network_error));
				}

			}
		});

	}

	/**
	 * Logs the user out
	 */
	public void logout() {
		// tell all data storage to remove any data used.
		mContext.getSharedPreferences(SharedPreferencesConstants.SETTINGS, Context.MODE_PRIVATE).edit().clear().commit();
		DataHandler.Singleton().clearData();
		email = null;
		password = null;
		userId = null;
		purchasedVoices.clear();

		notifyListenersOfVoiceDataChange();

	}

	/**
	 * parses out the response from an api request if all voices are purchased, then let all voices be known. and make sure to alert the fact that a
	 * voice has been purchased.
	 * 
	 * @param voicesToAdd
	 */
	private void addPurchasedVoices(String[] voicesToAdd) {
		for (int x = 0; x < voicesToAdd.length; x++) {
			// if the user has purchased all the voices, mark every voice as purchased.
			if (voicesToAdd[x].equals("buy_all")) {
				purchasedVoices.clear();
				// add all voice api names because that is what will be used in the future.
				for (Voice voice : VoiceData.voices) {
					purchasedVoices.add(mContext.getResources().getString(voice.apiName));
				}
				break;
			}
			purchasedVoices.add(voicesToAdd[x]);
		}
		notifyListenersOfVoiceDataChange();
	}

	/**
	 * Retrieves whether or not a voice is currently purchased.
	 * 
	 * @param voice
	 * @return
	 */
	public boolean isVoicePurchased(String voice) {
		return getPurchasedVoices().contains(voice);
	}

	/**
	 * Adds a listener to the list to be notified of session information.
	 * 
	 * @param listener
	 */
	public void addListener(DataChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a listener from the list.
	 * 
	 * @param listener
	 */
	public void removeListener(DataChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Lets all listeners know that the voice data changed
	 */
	private void notifyListenersOfVoiceDataChange() {
		for (int x = 0; x < listeners.size(); x++) {
			listeners.get(x).purchasedVoicesChanged();
		}
	}

	/**
	 * Purchases a voice made simple for the UI
	 * 
	 * @param apiName
	 *            -api name to use
	 * @param callback
	 *            - notified on return, this callback may be null.
	 */
	public void purchaseVoice(final String apiName, final OnPurchaseCallback callback) {
		ApiRequestHelper.saveVoice(getEmail(), getPassword(), apiName, new iSpeechAPICallback() {

			@Override
			public void receivedResponse(String jsonResult) {
				SaveVoicetResult result = (SaveVoicetResult) JsonToObjectConverter.Singleton().convertToObject(jsonResult, SaveVoicetResult.class);

				// make sure no network error occurred.
				if (result != null && result.result != null) {
					if (result.result.contains("success")) {
						addPurchasedVoices(new String[] { apiName });
						savePurchasedVoices(getPurchasedVoices().toArray(new String[] {}));
					}
				} else {
					// a network error has occurred
				DataHandler.Singleton().displayToast(R.string.network_error);
				}

				if (callback != null) {
					callback.onPurchaseSuccess(result != null && result.result != null && result.result.contains("success"));
				}
			}
		});

	}

	/**
	 * Callback a user can add to know when {@link SessionHandler#purchaseVoice(String, OnPurchaseCallback)} has completed
	 * 
	 * 
	 */
	public interface OnPurchaseCallback {

		/**
		 * Called when the purchase is completed.
		 * 
		 * @param success
		 */
		public void onPurchaseSuccess(boolean success);

	}

}
