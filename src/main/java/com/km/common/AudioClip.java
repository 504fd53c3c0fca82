/*
 * Wraps one raw sound resource in a MediaPlayer that play, loop, pause and stop share through the
 * player field. player() makes the player on first use, and makes it again after stop() has
 * released it and cleared the field, so no method is left holding a released player.
 */
package com.km.common;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * A raw sound resource over a MediaPlayer. stop() releases the player; the next play() or loop()
 * creates it again.
 */
public class AudioClip {

	private final Context context;
	private final int rawId;
	private MediaPlayer player;

	public AudioClip(Context context, int rawId) {
		this.context = context;
		this.rawId = rawId;
	}

	private MediaPlayer player() {
		if (player == null)
			player = MediaPlayer.create(context, rawId);
		return player;
	}

	/** Plays once from the start. */
	public void play() {
		MediaPlayer p = player();
		p.setLooping(false);
		// Seeking back to 0 makes a paused or finished clip start over, because start alone would
		// resume from where it stopped.
		p.seekTo(0);
		p.start();
	}

	/** Plays over and over until paused or stopped. */
	public void loop() {
		MediaPlayer p = player();
		p.setLooping(true);
		p.start();
	}

	public void pause() {
		if (player != null && player.isPlaying())
			player.pause();
	}

	public void stop() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}
}
