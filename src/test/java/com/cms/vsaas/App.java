package com.cms.vsaas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.cms.standin.CmsStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a person does, against the CMS and camera stand-in on loopback, with the
 * host's part for the media player: media info for the stand-in's videos and a video size
 * reported before the player is prepared, as a device does.
 */
final class App {

	static CmsStandIn standIn;
	/** The media player the app made last. */
	static MediaPlayer player;

	static String url() throws Exception {
		if (standIn == null) {
			standIn = new CmsStandIn("stubs/cms/cms-data.txt");
			standIn.start(Integer.getInteger("cms.port", 0));
		}
		return "http://127.0.0.1:" + standIn.port();
	}

	static ActivityController<MainActivity> launch() throws Exception {
		final String videos = url() + "/video/";
		ShadowMediaPlayer.setMediaInfoProvider(source -> ReflectionHelpers.<String>getField(source, "dataSource").startsWith(videos)
				? new ShadowMediaPlayer.MediaInfo(60000, 50) : null);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			App.player = player;
			new Handler(Looper.getMainLooper()).post(() -> {
				MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
				if (listener != null) {
					listener.onVideoSizeChanged(player, 640, 480);
				}
			});
		});
		if (Boolean.getBoolean("app.log")) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		MainActivity.uid = null;
		MainActivity.uids.clear();
		MainActivity.cookies.clear();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** A request made straight to the stand-in, as another client of the CMS would. */
	static String get(String pathAndQuery) throws Exception {
		try (java.io.InputStream in = new java.net.URL(url() + pathAndQuery).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/** Types into the sign-in dialog and presses Login. */
	static void signIn(String url, String customer, String user, String password) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.cmsServerURLEdit)).setText(url);
		((EditText) dialog.findViewById(R.id.cmsCustomerIDEdit)).setText(customer);
		((EditText) dialog.findViewById(R.id.cmsUsrnameEdit)).setText(user);
		((EditText) dialog.findViewById(R.id.cmsPasswordEdit)).setText(password);
		dialog.findViewById(R.id.loginBtn).performClick();
	}

	/** Signs in as the stand-in's user alice and waits for the first city's cameras. */
	static void signIn(MainActivity main) throws Exception {
		signIn(url(), "acme", "alice", "secret");
		android.widget.TextView city = main.findViewById(R.id.cityText);
		waitUntil(() -> city.getText().toString().equals("Chennai"));
	}

	/** A finger's touch on a view, at a point of it. */
	static void touch(android.view.View view, int action, float x, float y, long downTime) {
		touch(view, action, x, y, downTime, android.os.SystemClock.uptimeMillis());
	}

	static void touch(android.view.View view, int action, float x, float y, long downTime, long eventTime) {
		android.view.MotionEvent event = android.view.MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Runs the main looper, as the app's requests come back, until the condition holds. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			step();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Runs the main looper for a while of real time. */
	static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	/**
	 * Runs a bounded share of the tasks due, then lets 10 ms pass, so that streams of frames
	 * arriving faster than they are shown can't hold the looper.
	 */
	private static void step() throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 20 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
		ShadowSystemClock.advanceBy(Duration.ofMillis(10));
		Thread.sleep(10);
	}
}
