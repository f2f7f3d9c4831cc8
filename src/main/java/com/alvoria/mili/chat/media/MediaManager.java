package com.alvoria.mili.chat.media;

/**
 * Keeps track of the one voice clip playing, so that starting another clip or a recording stops it.
 */
public class MediaManager {
	private static MediaManager instance;
	private MediaVoicePlayer current;

	public static synchronized MediaManager getInstance() {
		if (instance == null) {
			instance = new MediaManager();
		}
		return instance;
	}

	/**
	 * Stops the clip that plays now, if any.
	 */
	public void requestStopCurrentMedia() {
		MediaVoicePlayer player;
		synchronized (this) {
			player = current;
			current = null;
		}
		if (player != null) {
			player.swithToState(MediaVoicePlayer.Play_State.Play_Standby);
		}
	}

	/**
	 * Makes player the current clip, stopping the one before.
	 */
	void setCurrentMedia(MediaVoicePlayer player) {
		MediaVoicePlayer old;
		synchronized (this) {
			old = current;
			current = player;
		}
		if (old != null && old != player) {
			old.swithToState(MediaVoicePlayer.Play_State.Play_Standby);
		}
	}

	synchronized void releaseMedia(MediaVoicePlayer player) {
		if (current == player) {
			current = null;
		}
	}
}
