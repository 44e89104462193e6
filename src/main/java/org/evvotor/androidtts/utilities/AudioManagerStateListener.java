package org.evvotor.androidtts.utilities;

/**
 * Hears when playback starts (true) and when it pauses, stops, ends or fails (false).
 */
public interface AudioManagerStateListener {
	void mediaPlaybackStateChanged(boolean isPlaying);
}
