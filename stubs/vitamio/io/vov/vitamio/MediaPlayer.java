/*
 * Stand-in for the Vitamio player library: the player of a VideoView. It decodes nothing; it
 * keeps the playing state and the speed it is given.
 */
package io.vov.vitamio;

public class MediaPlayer {

	public static final int MEDIA_INFO_BUFFERING_START = 701;
	public static final int MEDIA_INFO_BUFFERING_END = 702;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	private boolean playing;
	private float speed = 1.0f;
	private long startedAt;

	public void setPlaybackSpeed(float speed) {
		this.speed = speed;
	}

	public void start() {
		if (!playing) {
			playing = true;
			startedAt = System.currentTimeMillis();
		}
	}

	public void stop() {
		playing = false;
	}

	public boolean isPlaying() {
		return playing;
	}

	public long getCurrentPosition() {
		return playing ? (long) ((System.currentTimeMillis() - startedAt) * speed) : 0;
	}
}
