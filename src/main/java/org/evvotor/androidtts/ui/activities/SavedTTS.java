/*
 * Shows the user's saved texts, or asks them to log in first. On a fresh start it puts a
 * SavedTTSFragment into rootView when a session user id exists; otherwise it shows a LogInFragment
 * wired to loginCallback. When login succeeds, the callback swaps the saved-texts fragment in. The
 * activeFragment field tracks whichever fragment is shown, and both the back key and the action
 * bar home button consult it.
 */
package org.evvotor.androidtts.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import org.evvotor.androidtts.R;
import org.evvotor.androidtts.analytics.Analytics;
import org.evvotor.androidtts.storage.DataHandler;
import org.evvotor.androidtts.storage.SessionHandler;
import org.evvotor.androidtts.ui.fragments.LogInFragment;
import org.evvotor.androidtts.ui.fragments.SavedTTSFragment;
import org.evvotor.androidtts.utilities.iSpeechCallback;

public class SavedTTS extends ActionBarActivity{
	/**
	 * Set on every path that adds or replaces the fragment in rootView, so the back handling and
	 * the login-failure handler see the fragment that is actually on screen.
	 */
	Fragment activeFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_savedtts);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Recreated from a saved state, the fragment shown before is restored; it stays, and a login
		// fragment gets its callback back.
		Fragment restored = getSupportFragmentManager().findFragmentById(R.id.rootView);
		if(restored != null){
			if(restored instanceof LogInFragment)
				((LogInFragment) restored).setCallback(loginCallback);
			this.activeFragment = restored;
			return;
		}
		
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		
		if(isLoggedIn()){
			SavedTTSFragment fragment = new SavedTTSFragment();
			fragmentTransaction.add(R.id.rootView, fragment);
			this.activeFragment = fragment;
		}
		else{
			Analytics.getInstance().writeEvent(Analytics.CATEGORY_GENERAL, Analytics.ACTION_GENERAL_GO_TO_REG, Analytics.ACTION_GENERAL_REG_SRC_SAVED, 1L);
			LogInFragment fragment = new LogInFragment();
			fragment.setCallback(loginCallback);
			fragmentTransaction.add(R.id.rootView, fragment);
			this.activeFragment = fragment;
		}
		
		fragmentTransaction.commit();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	    // Hands DataHandler this activity each time it comes to the front.
	    DataHandler.Singleton().setActivity(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Analytics.getInstance().dispatchLocalHits();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
		case android.R.id.home:			
			// The login fragment gets its back handling first; the activity's own back rule then
			// runs either way.
			if (this.activeFragment instanceof LogInFragment) {
				((LogInFragment) this.activeFragment).onBackPressed();
			}
			
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	/**
	 * This method will return true if a session exists and the
	 * user has successfully logged in.
	 * @return
	 */
	private boolean isLoggedIn(){
		return SessionHandler.Singleton().getUserId() != null;
	}
	
	@Override
	public void onBackPressed(){
		boolean loggedIn = isLoggedIn();
		
		// The activity closes in only two cases: a user is logged in, or the login fragment's
		// onBackPressed returns false. If the login fragment returns true, the press is swallowed
		// and the activity stays open.
		if (loggedIn || (this.activeFragment instanceof LogInFragment && !((LogInFragment) this.activeFragment).onBackPressed())) {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}
	
	/**
	 * Results may arrive off the UI thread, so both branches post to runOnUiThread before touching
	 * fragments. The failure branch casts activeFragment, and this callback is only ever set on
	 * LogInFragment instances.
	 */
	private iSpeechCallback loginCallback = new iSpeechCallback(){
		@Override
		public void onResult(boolean successful, final String message){
			if(successful){
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						pushToSavedTexts();		
					}
					
				});
			}else{
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						((LogInFragment)activeFragment).loginFailed(message);
					}
					
				});
			}
		}
	};
	
	private void pushToSavedTexts(){
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		
		SavedTTSFragment fragment = new SavedTTSFragment();
		// Uses replace rather than add, so the login fragment leaves rootView. Updating
		// activeFragment means later back presses no longer route through the login fragment.
		fragmentTransaction.replace(R.id.rootView, fragment);
		this.activeFragment = fragment;
		
		fragmentTransaction.commit();
	}
}
