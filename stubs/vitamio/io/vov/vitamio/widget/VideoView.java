/*
 * Stand-in for the Vitamio player library: a SurfaceView that takes a stream URI, reports it
 * prepared through its player and plays until it is stopped. It draws no video.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

import java.util.Map;

/**
 * Unlike Vitamio's view, this one draws no video and ignores the controller and quality; a posted
 * main-thread task starts the player and reports prepared and buffering end, unless the URI
 * changed first.
 */
public class VideoView extends SurfaceView {

	private final MediaPlayer player = new MediaPlayer();
	private MediaPlayer.OnPreparedListener preparedListener;
	private MediaPlayer.OnInfoListener infoListener;
	private Uri uri;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		preparedListener = listener;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		infoListener = listener;
	}

	public void setMediaController(MediaController controller) {
	}

	public void setVideoQuality(int quality) {
	}

	public void setVideoURI(Uri uri) {
		setVideoURI(uri, null);
	}

	public void setVideoURI(final Uri uri, Map<String, String> headers) {
		this.uri = uri;
		if (uri == null) {
			stopPlayback();
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (uri != VideoView.this.uri) {
					return;
				}
				player.start();
				if (preparedListener != null) {
					preparedListener.onPrepared(player);
				}
				if (infoListener != null) {
					infoListener.onInfo(player, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
				}
			}
		});
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public void stopPlayback() {
		uri = null;
		player.stop();
	}
}
