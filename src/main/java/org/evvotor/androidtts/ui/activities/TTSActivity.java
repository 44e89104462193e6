package org.evvotor.androidtts.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.List;

import org.evvotor.androidtts.R;
import org.evvotor.androidtts.analytics.Analytics;
import org.evvotor.androidtts.database.Database;
import org.evvotor.androidtts.purchasing.PaymentManager;
import org.evvotor.androidtts.storage.DataChangeListener;
import org.evvotor.androidtts.storage.DataHandler;
import org.evvotor.androidtts.storage.SessionHandler;
import org.evvotor.androidtts.ui.api.containers.File;
import org.evvotor.androidtts.ui.views.VoiceList;
import org.evvotor.androidtts.ui.voiceData.Voice;
import org.evvotor.androidtts.ui.voiceData.VoiceData;
import org.evvotor.androidtts.utilities.AudioManager;
import org.evvotor.androidtts.utilities.AudioManagerStateListener;

/**
 * Main text-to-speech screen with a text field, a play, stop, save and keyboard button bar, and a
 * voice tray sized to match the soft keyboard.
 */
public class TTSActivity extends ActionBarActivity {
	private static final float HEIGHT_PERC = 0.35f; //height of a voice element relative to the voice tray
	
	private VoiceList voiceList;
	private ToggleButton playPause;
	private ImageView stopButton;
	private ImageView saveButton;
	private ImageView keyboardButton;
	private ProgressBar audioLoading;
	private EditText editField;
	private LinearLayout buttonHolder;

	boolean heightFound = false;
	/**
	 * A value of -1 means no keyboard height is known; it is also the default for the stored
	 * preference.
	 */
	int keyboardHeight = -1;
	boolean voiceListenerAdded = false;
	
	PaymentManager purchaser;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tts);
		
		SessionHandler.Singleton().addListener(dataListener);
		// Marks the listener as added so onResume does not register it a second time; onDestroy
		// clears the flag.
		voiceListenerAdded = true;
		
		SessionHandler.setContext(getApplicationContext());
		
		//TODO: Move out of UI thread
		Database.getInstance().startDatabase(getApplicationContext());
		
		// a refused auto-login can toast before onResume hands the activity on
		DataHandler.Singleton().setActivity(this);
		SessionHandler.Singleton().autoLogin();
	    
	    DataHandler.Singleton(); //initialize the data handler

		voiceList = (VoiceList)findViewById(R.id.voiceList);
		voiceList.setOnVoiceClick(new OnVoiceClick());
		
		playPause = (ToggleButton)findViewById(R.id.playPauseButton);
		stopButton = (ImageView)findViewById(R.id.stopButton);
		saveButton = (ImageView)findViewById(R.id.saveButton);	
		keyboardButton = (ImageView)findViewById(R.id.keyboardButton);
		editField = (EditText)findViewById(R.id.ttsText);
		audioLoading = (ProgressBar)findViewById(R.id.audioLoadingBar);
		buttonHolder = (LinearLayout)findViewById(R.id.buttonHolder);
		
		playPause.setOnClickListener(new OnPlayPause());
		
		saveButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				saveFile();
			}
		});
		
		stopButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(AudioManager.Singleton().isPlayingAudio()){
					stopPlayback();
				}
			}
		});
		
		keyboardButton.setOnClickListener(new OnKeyboardButton());
		
		fixSizes();
		checkKeyboard();
		addVoices();
		
		// onActivityResult checks purchaser for null before using it.
		purchaser = new PaymentManager(getApplicationContext());
		
		handleTOS();
	}
	
	/**
	 * Shows the terms of service dialog if the user hasn't accepted them yet.
	 * Disagreeing exits the app.
	 */
	private void handleTOS() {
		// The dialog cannot be cancelled, so only its two buttons close it. Disagreeing ends the
		// process with System.exit(0) rather than finishing the activity.
		if (!SessionHandler.Singleton().checkIfUserHasAcceptedTos()) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			            SessionHandler.Singleton().userAcceptedTos();
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            System.exit(0);
			            break;
			        }
			    }
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(Html.fromHtml(getString(R.string.tos))).setNegativeButton("I Disagree", dialogClickListener)
			    .setPositiveButton("I Agree", dialogClickListener).setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
			//clicking the message opens the full policy in a browser
			dialog.findViewById(android.R.id.message).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tts-app.example/policies.php?app=ttsandroid"));
					startActivity(browse);
				}
			});
		}
	}

	@Override
	public void onResume(){
		super.onResume();
	    DataHandler.Singleton().setActivity(this);
	    
	    // Added here and removed in onPause, so the AudioManager singleton only calls back while
	    // this screen is in the foreground.
	    AudioManager.Singleton().addListener(audioManagerListener); //listens for when audio changes state
	    
	    if(!voiceListenerAdded){
	    	SessionHandler.Singleton().addListener(dataListener);
	    	voiceListenerAdded = true;
	    }
	}
	
	@Override
	public void onPause(){
		super.onPause();
	    
		if(AudioManager.Singleton().isPlayingAudio()){ //pause audio on exit
			AudioManager.Singleton().pausePlayback();
			this.playPause.setChecked(false);
		}
		
		AudioManager.Singleton().removeListener(audioManagerListener);
		Analytics.getInstance().dispatchLocalHits();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Pairs with the registration in onCreate or onResume.
		SessionHandler.Singleton().removeListener(dataListener);
		voiceListenerAdded = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tts_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 boolean result;
		 
	    switch (item.getItemId()) {
	    case R.id.speak_button:
	        goToSavedTTS();
	    	result = true;
	        break;
	    default:
            result = super.onOptionsItemSelected(item);
	        break;
	    }
	    
	    return result;
	 }
	 
	/**
	 * Callback for AudioManager. Controls view appearance during playback
	 */
	private AudioManagerStateListener audioManagerListener = new AudioManagerStateListener(){
		@Override
		public void mediaPlaybackStateChanged(final boolean isPlaying) {
			// Runs on the UI thread so the views can be changed. The loading spinner stays up
			// until playback reports that it started or that it failed, and the toggle is only
			// changed when it disagrees with the real state.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					hideLoadingAudio();
					if(playPause.isChecked() != isPlaying){
						playPause.setChecked(isPlaying);
					}
				}
			});
		}
	};
	
	private void stopPlayback(){
		AudioManager.Singleton().stopPlayback();
		playPause.setChecked(false);
	}
	
	/**
	 * Find a good size for buttons
	 * Get the button bar height from the dimension resources
	 * Set the buttons to that height, adjust the
	 * width to be roughly the image's aspect ratio
	 */
	private void fixSizes(){
		int height = this.getResources().getDimensionPixelSize(R.dimen.button_bar_height);
		
		this.playPause.getLayoutParams().height = height;	
		this.playPause.getLayoutParams().width = height;
		
		audioLoading.getLayoutParams().height = height;
		audioLoading.getLayoutParams().width = height;
		
		stopButton.getLayoutParams().height = height;
		stopButton.getLayoutParams().width = height;
		
		saveButton.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		saveButton.getLayoutParams().height = height;		
		// Keeps the image's aspect ratio at the bar height. For example, a 60x40 image with height
		// 80 gets width 60*80/40 = 120. Multiplying before dividing keeps the integer result
		// exact.
		saveButton.getLayoutParams().width = saveButton.getMeasuredWidth() * height / saveButton.getMeasuredHeight();
		
		keyboardButton.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		keyboardButton.getLayoutParams().height = height;		
		keyboardButton.getLayoutParams().width = keyboardButton.getMeasuredWidth() * height / keyboardButton.getMeasuredHeight();
	}
	
	/**
	 * This is called when the "Speak" action bar button is clicked
	 */
	private void goToSavedTTS(){
		Intent startingIntent = new Intent(this, SavedTTS.class); //TODO: Make this an argument
		startActivity(startingIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
	
	/**
	 * Add all voices in the VoiceList, based on VoiceData
	 */
	private void addVoices(){
		for(Voice v: VoiceData.voices){
			// Passes true for voices whose API name is not among the purchased ones.
			voiceList.addVoice(v, !SessionHandler.Singleton().isVoicePurchased(getString(v.apiName)));
		}
	}
	
	/**
	 * Callback for when the user clicks a voice: selects a purchased voice,
	 * otherwise starts the purchase (or sends the user to log in first)
	 */
	private class OnVoiceClick implements VoiceList.VoiceClickCallback{
		@Override
		public void onClick(Voice voice, boolean purchased) {
			if(purchased){ //use this voice
				SessionHandler.Singleton().setVoice(getResources().getString(voice.apiName));
			}
			else if (SessionHandler.Singleton().isLoggedIn()){
				//initiate purchase
				Analytics.getInstance().writeEvent(Analytics.CATEGORY_PURCHASE, Analytics.ACTION_PURCHASE_SINGLE_VOICES);
				// Unpurchased voices start a purchase only for logged-in users; others are sent to
				// SavedTTS, which shows the login fragment.
				purchaser.purchaseVoice(TTSActivity.this, voice);
			} else {
				Analytics.getInstance().writeEvent(Analytics.CATEGORY_PURCHASE, Analytics.ACTION_PURCHASE_SINGLE_VOICES_NEED_RED);
				Analytics.getInstance().writeEvent(Analytics.CATEGORY_GENERAL, Analytics.ACTION_GENERAL_GO_TO_REG, Analytics.ACTION_GENERAL_REG_SRC_BUY, 1L); //perhaps tracking should be on activity
				//go to savedActivity as if they pressed save if not logged in
				DataHandler.Singleton().displayToast(R.string.needToLogIn, Toast.LENGTH_SHORT);  //inform the user
				
				//TODO: Move into DataHandler
				Intent startingIntent = new Intent(TTSActivity.this, SavedTTS.class); //bring to main page
				startActivity(startingIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			}
		}

		@Override
		public void onBuyAll() {
			if(!SessionHandler.Singleton().isLoggedIn()){
				Analytics.getInstance().writeEvent(Analytics.CATEGORY_PURCHASE, Analytics.ACTION_PURCHASE_ALL_VOICES_NEED_RED);
				DataHandler.Singleton().displayToast(R.string.needToLogIn, Toast.LENGTH_SHORT);  //inform the user
				
				//TODO: Move into DataHandler
				Intent startingIntent = new Intent(TTSActivity.this, SavedTTS.class); //bring to main page
				startActivity(startingIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			}
			else{
				Analytics.getInstance().writeEvent(Analytics.CATEGORY_PURCHASE, Analytics.ACTION_PURCHASE_ALL_VOICES); //purchasing all
				purchaser.buyAll(TTSActivity.this);
			}
		}

		//ignoring for now.
		@Override
		public void onRestoreVoices() {
			
		}	
	}
	
	/**
	 * Save the current text. If the user isn't logged in, the text is
	 * queued to be saved and the user is sent to log in.
	 */
	private void saveFile(){
		String newText = this.editField.getText().toString();
		
		// Only the empty string is rejected here. Whitespace-only text passes and is stored after
		// trimming.
		if(newText.length() == 0){
			//there is no text
			DataHandler.Singleton().displayToast(R.string.noText, Toast.LENGTH_SHORT);
		}
		else if(SessionHandler.Singleton().getUserId() == null){
			//TODO: Move into DataHandler
			if(newText.length()>0){
				File toSave = new File();
				toSave.text = newText.trim();
				toSave.voice = SessionHandler.Singleton().getVoice();
				DataHandler.Singleton().queueFileToSave(toSave);
				
				Analytics.getInstance().writeEvent(Analytics.CATEGORY_GENERAL, Analytics.ACTION_GENERAL_GO_TO_REG, Analytics.ACTION_GENERAL_REG_SRC_SAVE, 1L); //perhaps tracking should be on activity
				
				Intent toSaved = new Intent(this, SavedTTS.class); //TODO: Make this an argument
				startActivity(toSaved);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			}
		}
		else{
			if(newText.length()>0){
				File toSave = new File();
				toSave.text = newText.trim();
				toSave.voice = SessionHandler.Singleton().getVoice();
				DataHandler.Singleton().saveFile(toSave);
				Analytics.getInstance().writeEvent(Analytics.CATEGORY_GENERAL, Analytics.ACTION_GENERAL_SAVE);
			}
		}
	}

	/**
	 * Callback for if any changes are made in Data
	 * We are assuming that this'll just be purchases
	 * made elsewhere.
	 */
	private DataChangeListener dataListener = new DataChangeListener(){

		@Override
		public void dataChanged(List<File> elementsAdded) {
			//do nothing... for now
		}

		@Override
		public void purchasedVoicesChanged() {
			//flush the VoiceList
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					voiceList.VoiceDataChanged();
				}
			});
		}
		
	};
	
	/**
	 * Hides the voice selection tray (does not remove it)
	 */
	public void hideTray(){
		voiceList.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the voice selection try
	 */
	public void showTray(){
		voiceList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Return the screen size
	 * @return
	 */
	@SuppressLint("NewApi")
	protected Point getSize(){
		Display display = getWindowManager().getDefaultDisplay();
		Point size;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			size = new Point();
			display.getSize(size);
		}
		else{
			// Older platforms lack Display.getSize, so this branch uses the older width and height
			// getters.
			size = new Point(display.getWidth(),display.getHeight());
		}
		
		return size;
	}
	
	/**
	 * Sets the button bar to be above the voiceList (since it occupies the bottom part of the screen)
	 */
	private void setButtonsAboveTray(){
		// The copy keeps only the width and height, so rules set earlier, such as
		// ALIGN_PARENT_BOTTOM, are dropped and never combine with ABOVE.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonHolder.getLayoutParams());
		layoutParams.addRule(RelativeLayout.ABOVE, R.id.voiceList);
		buttonHolder.setLayoutParams(layoutParams);
	}
	
	/**
	 * Sets the button bar to be located at the bottom of the screen
	 */
	private void setButtonsAboveKeyboard(){
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonHolder.getLayoutParams());
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonHolder.setLayoutParams(layoutParams);
	}
	
	/**
	 * Uses the stored keyboard height if there is one,
	 * otherwise hides the tray and measures the keyboard on layout
	 */
	private void checkKeyboard(){
		// The height is stored per activity in private preferences, so measuring happens once and
		// later launches skip it.
		keyboardHeight = getPreferences(MODE_PRIVATE).getInt("height", -1);
		
		if(keyboardHeight == -1){
			hideTray();
			setButtonsAboveKeyboard();
			// Until the keyboard is measured, the tray is hidden and the bar is pinned to the
			// bottom so the bar's position reflects the keyboard. The listener stays registered;
			// heightFound turns later calls into no-ops.
			saveButton.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardHeightFinder());
		}
		else{
			heightFound = true;
			adjustToKeyboard(keyboardHeight);
		}
	}
	
	private class KeyboardHeightFinder implements ViewTreeObserver.OnGlobalLayoutListener{
		@Override
		public void onGlobalLayout() {
			if(!heightFound){
				int[] position = new int[2];
				buttonHolder.getLocationOnScreen(position);
				// Space below the bar equals screen height minus bar top minus bar height. For
				// example, screen 1280, bar top 700 and bar height 80 give 500.
				keyboardHeight = -(position[1] - getSize().y) - buttonHolder.getHeight();
				float perc = (float)keyboardHeight / getSize().y;
				
				// Layouts with the keyboard hidden give a ratio near 0 and are ignored. Example:
				// 500 / 1280 ≈ 0.39 is accepted.
				if(perc>.3 && perc < .6){ //if the keyboard height is "reasonable", then save it and adjust layout
					heightFound = true;
					
					// commit() writes synchronously, so the height is stored before the layout
					// changes.
					getPreferences(MODE_PRIVATE)
						.edit()
						.putInt("height", keyboardHeight)
						.commit();
					
					adjustToKeyboard(keyboardHeight);
					showTray();
				}
			}
		}
	}
	
	/**
	 * Event processor when the keyboardButton is pressed,
	 * Toggles keyboard shown / hidden
	 */
	private class OnKeyboardButton implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Passing 0 for both flags toggles the keyboard with no extra show or hide options.
			imm.toggleSoftInput(0, 0);
		}
	}
	
	/**
	 * EventProcessor when play/pause button is toggled
	 */
	private class OnPlayPause implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(AudioManager.Singleton().isPlayingAudio()){ //tts is playing, pause it
				AudioManager.Singleton().pausePlayback();
				playPause.setChecked(false);
			}
			else{ //audio isn't playing, start again
				String newText = editField.getText().toString();
				
				if(newText.length() == 0){
					//can't play nothing
					playPause.setChecked(false);
					Toast.makeText(getApplicationContext(), R.string.noTextToPlay, Toast.LENGTH_SHORT).show();
				}
				else {
					// The spinner replaces the play button until the audio listener reports that
					// playback has started.
					showLoadingAudio();
					
					// Identical text replays the current file instead of building a new one.
					if(AudioManager.Singleton().isSameFile(newText)){ //we have the audio this user wants, so revive it	
						AudioManager.Singleton().startPlayback(AudioManager.Singleton().getCurrentFile(),false);
					}
					else{ //new text, lets create a new file to represent it
						File toPlay = new File();
						toPlay.text = newText.trim();
						toPlay.voice = SessionHandler.Singleton().getVoice();
					
						AudioManager.Singleton().startPlayback(toPlay,true);
					}
					
					playPause.setChecked(true);
					Analytics.getInstance().writeEvent(Analytics.CATEGORY_GENERAL, Analytics.ACTION_GENERAL_PLAY);
				}
			}
		}
	}

	/**
	 * Adjust the app layout when moving to using the keyboard.
	 * Sets window flags, changes layout parameters
	 * @param height
	 */
	private void adjustToKeyboard(int height){
		//keep the window from adjusting to the keyboard
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		
		//size the voiceList
		voiceList.getLayoutParams().height = height;
		// Each voice element is 35% of the tray height. For example, a 500 px tray gives 175 px
		// elements.
		voiceList.setElementHeight((int) (height * HEIGHT_PERC));
		
		//place buttons
		setButtonsAboveTray();
		showTray();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The purchase manager handles the result first; the superclass only sees results it does
		// not handle.
		if(purchaser != null && !purchaser.handleActivityResult(requestCode, resultCode, data)){
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Swap audio loading progress bar in for play button
	 */
	private void showLoadingAudio(){
		playPause.setVisibility(View.GONE);
		audioLoading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Swap audio loading progress bar out for play button
	 */
	private void hideLoadingAudio(){
		audioLoading.setVisibility(View.GONE);
		playPause.setVisibility(View.VISIBLE);
	}
	
}
