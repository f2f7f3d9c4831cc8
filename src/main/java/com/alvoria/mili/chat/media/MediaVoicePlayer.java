package com.alvoria.mili.chat.media;

import android.media.MediaPlayer;

/**
 * Plays one voice message, from a local file or a URL, through MediaPlayer. Only one clip plays at
 * a time (MediaManager). The listener hears start and stop.
 */
public class MediaVoicePlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	public enum PathType {
		LOCAL, URL
	}

	public enum Play_State {
		Play_Standby, Play_Running
	}

	public interface IAudioPlayListener {
		void startPlay();

		void stopPlay(MediaVoicePlayer player);

		void playProgress();
	}

	private String path;
	private Play_State curState = Play_State.Play_Standby;
	private MediaPlayer player;
	private IAudioPlayListener listener;

	/**
	 * path is a file path (LOCAL) or an http URL (URL); duration is in milliseconds.
	 */
	public MediaVoicePlayer(String path, long duration, PathType type) {
		this.path = path;
	}

	/**
	 * Points the player at another clip, stopping the one playing.
	 */
	public void resetRes(String path, long duration, PathType type) {
		swithToState(Play_State.Play_Standby);
		this.path = path;
	}

	public void setAudioPlayListener(IAudioPlayListener listener) {
		this.listener = listener;
	}

	public Play_State getCurState() {
		return curState;
	}

	/**
	 * Plays the clip from the start, stopping any other clip.
	 */
	public void start() {
		MediaManager.getInstance().setCurrentMedia(this);
		swithToState(Play_State.Play_Running);
	}

	/**
	 * Play_Running starts playback, Play_Standby stops it and frees the MediaPlayer. Switching to
	 * the current state does nothing.
	 */
	public void swithToState(Play_State state) {
		if (state == curState) {
			return;
		}
		curState = state;
		if (state == Play_State.Play_Running) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			if (listener != null) {
				listener.startPlay();
			}
			try {
				player.setDataSource(path);
				player.prepareAsync();
			} catch (Exception e) {
				swithToState(Play_State.Play_Standby);
			}
		} else {
			if (player != null) {
				player.release();
				player = null;
			}
			MediaManager.getInstance().releaseMedia(this);
			if (listener != null) {
				listener.stopPlay(this);
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp == player) {
			mp.start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == player) {
			swithToState(Play_State.Play_Standby);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			swithToState(Play_State.Play_Standby);
		}
		return true;
	}
}
