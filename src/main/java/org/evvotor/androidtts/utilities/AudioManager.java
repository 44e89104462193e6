package org.evvotor.androidtts.utilities;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.evvotor.androidtts.storage.SessionHandler;
import org.evvotor.androidtts.ui.api.containers.File;

/**
 * Plays one file at a time: its text, spoken in its voice by the text-to-speech service, streamed
 * through a {@link MediaPlayer}.
 */
public class AudioManager {

	private static final String SPEECH_URL = "https://api.tts-service.example/speak?apikey=%s&voice=%s&text=%s";

	private static AudioManager instance;
	private MediaPlayer player;
	private File currentFile;
	private boolean playing = false;
	private ArrayList<AudioManagerStateListener> listeners = new ArrayList<AudioManagerStateListener>();

	public static AudioManager Singleton() {
		if (instance == null) {
			instance = new AudioManager();
		}
		return instance;
	}

	private AudioManager() {
	}

	public boolean isPlayingAudio() {
		return playing;
	}

	/**
	 * True when the current file holds this text, so it can be resumed rather than fetched again.
	 */
	public boolean isSameFile(String text) {
		return currentFile != null && currentFile.text != null && currentFile.text.equals(text.trim());
	}

	public File getCurrentFile() {
		return currentFile;
	}

	/**
	 * Plays the file. A new file is fetched and started once prepared; the current file resumes
	 * where it was paused.
	 */
	public void startPlayback(File file, boolean newFile) {
		if (!newFile && file == currentFile && player != null) {
			player.start();
			setPlaying(true);
			return;
		}
		releasePlayer();
		currentFile = file;
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				setPlaying(true);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				setPlaying(false);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				releasePlayer();
				setPlaying(false);
				return true;
			}
		});
		try {
			player.setDataSource(String.format(SPEECH_URL, SessionHandler.Singleton().getApiKey(), file.voice,
					URLEncoder.encode(file.text, "UTF-8")));
			player.prepareAsync();
		} catch (IOException e) {
			Log.e("AUDIO", "Could not load speech", e);
			releasePlayer();
			setPlaying(false);
		}
	}

	/**
	 * Pauses, keeping the position for {@link #startPlayback(File, boolean)} to resume from.
	 */
	public void pausePlayback() {
		if (player != null && playing) {
			player.pause();
		}
		setPlaying(false);
	}

	public void stopPlayback() {
		releasePlayer();
		setPlaying(false);
	}

	public void addListener(AudioManagerStateListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AudioManagerStateListener listener) {
		listeners.remove(listener);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setPlaying(boolean isPlaying) {
		playing = isPlaying;
		for (int x = 0; x < listeners.size(); x++) {
			listeners.get(x).mediaPlaybackStateChanged(isPlaying);
		}
	}
}
