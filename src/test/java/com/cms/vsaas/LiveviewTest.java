/*
 * Tests LiveviewActivity end to end. Each test launches MainActivity through App, signs in as the
 * CMS user and waits for the camera list and a grid of six tiles. Helpers turn plain MotionEvents
 * into a person's gestures: a long press on a list row dragged over DragArea onto a tile, double
 * taps into the single view and back, seek bar presses, a swipe and a two-finger pinch. Results
 * are checked on tile views, toasts, saved preferences and the control values that App.standIn
 * recorded. The activity is torn down after each test.
 */
package com.cms.vsaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import io.vov.vitamio.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveviewTest {

	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private LiveviewActivity live;

	@Before
	public void signIn() throws Exception {
		controller = App.launch();
		main = controller.get();
		App.signIn(main);
		// The live view is reached through MainActivity, not launched by the test.
		live = (LiveviewActivity) main.getCurrentActivity();
		App.waitUntil(() -> live.findViewById(R.id.cmslist).getVisibility() == View.VISIBLE && grid().getChildCount() == 6);
	}

	@After
	public void close() {
		// Takes the activity through pause, stop and destroy before the next test launches a new
		// one.
		controller.pause().stop().destroy();
	}

	private GridView grid() {
		return live.findViewById(R.id.grid);
	}

	private View tile(int position) {
		return grid().getChildAt(position);
	}

	/** Long-presses a camera of the list and drops it on a tile, with the finger. */
	private void drag(int group, String camera, View target) throws Exception {
		ExpandableListView list = live.findViewById(R.id.smcamlist);
		// Only a collapsed group is clicked, because clicking an expanded group collapses it.
		if (!list.isGroupExpanded(group)) {
			int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
			// The list's children are only the visible rows, so the flat position is offset by the
			// first visible one; for example, flat 3 with first visible 1 is child 2.
			list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, flat);
		}
		App.waitUntil(() -> row(list, camera) != null);
		View area = live.findViewById(R.id.drag_area);
		// Both points are in DragArea's coordinates, the space in which its touches are read.
		float[] from = centre(row(list, camera), area), to = centre(target, area);
		long down = SystemClock.uptimeMillis();
		// The events go to the DragArea, which passes them to the row beneath it while no drag is
		// on.
		App.touch(area, MotionEvent.ACTION_DOWN, from[0], from[1], down);
		// 800 ms of looper time with the finger still down gives the row's long press time to
		// start the drag.
		App.settle(800);
		// Once the drag is on, DragArea consumes these moves and the up, and the up at the tile's
		// centre drops the camera there.
		App.touch(area, MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2, down);
		App.touch(area, MotionEvent.ACTION_MOVE, to[0], to[1], down);
		App.touch(area, MotionEvent.ACTION_UP, to[0], to[1], down);
	}

	/**
	 * Searches only the rows that are laid out now, so it returns null until the group's rows are
	 * shown.
	 */
	private static View row(ExpandableListView list, String camera) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.btview);
			if (name != null && name.getText().toString().equals(camera)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static float[] centre(View view, View area) {
		int[] at = new int[2], base = new int[2];
		view.getLocationOnScreen(at);
		area.getLocationOnScreen(base);
		// Example: a view at screen (100, 300) with size 80 by 40, and the area at (0, 200), give
		// (140, 120).
		return new float[] { at[0] - base[0] + view.getWidth() / 2f, at[1] - base[1] + view.getHeight() / 2f };
	}

	private static boolean showsFrames(View tile) {
		return tile.findViewById(R.id.surfaceView).getBackground() instanceof BitmapDrawable;
	}

	private static String text(View tile, int id) {
		return ((TextView) tile.findViewById(id)).getText().toString();
	}

	private void doubleTap(View view) {
		long first = SystemClock.uptimeMillis();
		App.touch(view, MotionEvent.ACTION_DOWN, 20, 20, first);
		App.touch(view, MotionEvent.ACTION_UP, 20, 20, first);
		// The second tap starts 100 ms after the first, each tap with its own down time, so the
		// pair reads as one double tap.
		SystemClock.sleep(100);
		long second = SystemClock.uptimeMillis();
		App.touch(view, MotionEvent.ACTION_DOWN, 20, 20, second);
		App.touch(view, MotionEvent.ACTION_UP, 20, 20, second);
	}

	/** Drops a camera on a tile and double-taps it into the single view. */
	private View single(String camera) throws Exception {
		drag(0, camera, tile(0));
		App.waitUntil(() -> showsFrames(tile(0)));
		doubleTap(tile(0).findViewById(R.id.surfaceView));
		// The single view is recognised by a grid of one tile that holds the control panel.
		App.waitUntil(() -> grid().getChildCount() == 1 && tile(0).findViewById(R.id.liveViewCtrls) != null);
		return tile(0);
	}

	/** Presses a seek bar at a fraction of its width and lets it go. */
	private static void release(SeekBar bar, float fraction) {
		// Example: width 200, paddings of 10 each and fraction 0.8 give x = 10 + 180 × 0.8 = 154.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
		long down = SystemClock.uptimeMillis();
		App.touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, down);
		App.touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, down);
	}

	/**
	 * Builds one event with a pointer for each x, all at y 100, with pointer ids equal to their
	 * index.
	 */
	private static MotionEvent fingers(long down, long time, int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		// Meta and button state are 0, both precisions are 1, and device, edge flags, source and
		// flags are 0.
		return MotionEvent.obtain(down, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void singleViewControlsTheCamera() throws Exception {
		View view = single("Lobby");
		SeekBar brightness = view.findViewById(R.id.brightSeek);
		// Waits until the camera's current values reach the bar: brightness reads 60 on a scale of
		// 0 to 100.
		App.waitUntil(() -> brightness.getMax() == 100 && brightness.getProgress() == 60);
		View controls = view.findViewById(R.id.liveViewCtrls);
		View video = view.findViewById(R.id.surfaceView);
		App.touch(video, MotionEvent.ACTION_DOWN, 50, 50, SystemClock.uptimeMillis());
		App.touch(video, MotionEvent.ACTION_UP, 50, 50, SystemClock.uptimeMillis());
		// Each settle gives a single tap 500 ms of looper time; the first tap hides the controls
		// and the second shows them again.
		App.settle(500);
		assertEquals(View.INVISIBLE, controls.getVisibility());
		App.touch(video, MotionEvent.ACTION_DOWN, 50, 50, SystemClock.uptimeMillis());
		App.touch(video, MotionEvent.ACTION_UP, 50, 50, SystemClock.uptimeMillis());
		App.settle(500);
		assertEquals(View.VISIBLE, controls.getVisibility());

		release(brightness, 0.8f);
		// The camera gets the progress less 50, so the bar's middle is the camera's 0; a press at
		// 0.8, progress about 80, sends about 30.
		App.waitUntil(() -> App.standIn.control("5", "brightness") == brightness.getProgress() - 50);

		long down = SystemClock.uptimeMillis();
		// A leftward swipe of 100 px over 30 ms; the camera's pan value only has to become
		// positive.
		App.touch(video, MotionEvent.ACTION_DOWN, 300, 100, down, down);
		App.touch(video, MotionEvent.ACTION_MOVE, 250, 100, down, down + 10);
		App.touch(video, MotionEvent.ACTION_MOVE, 200, 100, down, down + 20);
		App.touch(video, MotionEvent.ACTION_UP, 200, 100, down, down + 30);
		App.waitUntil(() -> App.standIn.control("5", "pan") > 0);

		down = SystemClock.uptimeMillis();
		// Two fingers spread from 20 px apart, at 100 and 80, to 80 px apart, at 120 and 40. The
		// camera must then hold a zoom of 10.
		MotionEvent[] pinch = { fingers(down, down, MotionEvent.ACTION_DOWN, 100),
				fingers(down, down + 10, 261, 100, 80), fingers(down, down + 20, MotionEvent.ACTION_MOVE, 120, 40),
				fingers(down, down + 30, 262, 120, 40), fingers(down, down + 40, MotionEvent.ACTION_UP, 120) };
		for (MotionEvent event : pinch) {
			video.dispatchTouchEvent(event);
		}
		App.waitUntil(() -> App.standIn.control("5", "zoom") == 10);

		// Asks for manual recording; the camera records it, and the switch view becomes visible.
		view.findViewById(R.id.manualRrding).performClick();
		App.waitUntil(() -> App.standIn.control("5", "manual") == 1);
		assertEquals(View.VISIBLE, view.findViewById(R.id.manualSwitch).getVisibility());
	}

	@Test
	public void seekBarsSendTheCamerasScale() throws Exception {
		View view = single("Parking");
		SeekBar contrast = view.findViewById(R.id.contrastSeek), hue = view.findViewById(R.id.hueSatSeek);
		// Contrast is sent as the progress itself, and hue as the progress less 180 on a 360
		// scale. At a quarter of the width, progress is about 90, so the hue sent is about -90.
		App.waitUntil(() -> contrast.getMax() == 100 && hue.getMax() == 360 && hue.getProgress() == 180);
		release(contrast, 0.3f);
		App.waitUntil(() -> App.standIn.control("6", "contrast") == contrast.getProgress());
		release(hue, 0.25f);
		App.waitUntil(() -> App.standIn.control("6", "hue") == hue.getProgress() - 180);
		assertTrue(App.standIn.control("6", "hue") < 0);
	}

	@Test
	public void savedTilesComeBack() throws Exception {
		drag(0, "Lobby", tile(0));
		App.waitUntil(() -> showsFrames(tile(0)));
		controller.pause();
		// The frame drawn before the pause is kept, so the wait after resume demands a different
		// drawable, that is, a frame fetched again.
		Object before = tile(0).findViewById(R.id.surfaceView).getBackground();
		controller.resume();
		App.waitUntil(() -> showsFrames(tile(0)) && tile(0).findViewById(R.id.surfaceView).getBackground() != before);
		Object again = tile(0).findViewById(R.id.surfaceView).getBackground();
		// The connectivity broadcast must rebuild a grid of six tiles, with tile 0 showing a newer
		// frame and the same camera name.
		live.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		App.waitUntil(() -> grid().getChildCount() == 6 && showsFrames(tile(0))
				&& tile(0).findViewById(R.id.surfaceView).getBackground() != again);
		assertEquals("Lobby", text(tile(0), R.id.text));
	}

	@Test
	public void cameraDroppedOnATileShowsItsFrames() throws Exception {
		drag(0, "Lobby", tile(0));
		App.waitUntil(() -> showsFrames(tile(0)));
		assertEquals("Lobby", text(tile(0), R.id.text));
		assertEquals(View.GONE, tile(0).findViewById(R.id.dragCam).getVisibility());
		// The layout is saved in layoutPref under the key 20; the test checks only that the frame
		// URL appears in it.
		String saved = RuntimeEnvironment.getApplication().getSharedPreferences("layoutPref", 0).getString("20", "");
		assertTrue(saved, saved.contains("live.cgi?action=GetImageStream&camid=1&fps=8&width=320&height=240"));

		drag(0, "Counter", tile(1));
		// The camera dropped on tile 1 gets the notConfigured toast, and that tile shows no
		// frames.
		App.waitUntil(() -> main.getString(R.string.notConfigured).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(showsFrames(tile(1)));
	}

	@Test
	public void boxLoginKeepsItsCookieWhileTheKeepAliveCallRuns() throws Exception {
		drag(0, "Lobby", tile(0));
		// Real-time sleeps let the background requests overlap while the looper isn't run.
		Thread.sleep(500);
		// the keep-alive call, as the 30-second timer sends it, before the box login's reply is read
		String cms = main.getSharedPreferences("myPrefs", 0).getString("CMS_IP_ADDRESS", null);
		live.new RequestTask().execute(cms + "/managemind/user.cgi?ACTION=mclientActive&UID=" + MainActivity.uid);
		Thread.sleep(500);
		App.waitUntil(() -> showsFrames(tile(0)));
	}

	@Test
	public void edgeCameraPlaysAndASecondOneIsRefused() throws Exception {
		// The second group's cameras play through VideoView instead of a stream of frames.
		drag(1, "Gate", tile(1));
		VideoView video = tile(1).findViewById(R.id.surfaceView);
		App.waitUntil(video::isPlaying);
		assertEquals(View.INVISIBLE, tile(1).findViewById(R.id.liveviewProgress).getVisibility());
		assertEquals("Gate", text(tile(1), R.id.text));
		drag(1, "Yard", tile(2));
		// A second edge camera is refused with a toast, and its tile doesn't play.
		assertEquals("Cannot display multiple edge cameras", ShadowToast.getTextOfLatestToast());
		assertFalse(((VideoView) tile(2).findViewById(R.id.surfaceView)).isPlaying());
	}

	@Test
	public void doubleTapSwitchesToTheSingleViewAndBack() throws Exception {
		drag(0, "Parking", tile(2));
		App.waitUntil(() -> showsFrames(tile(2)));
		doubleTap(tile(2).findViewById(R.id.surfaceView));
		App.waitUntil(() -> grid().getChildCount() == 1 && showsFrames(tile(0)));
		assertEquals("Parking", text(tile(0), R.id.text));
		BitmapDrawable frame = (BitmapDrawable) tile(0).findViewById(R.id.surfaceView).getBackground();
		// The single view shows frames 640 wide, while the URL saved for a grid tile asks for a
		// width of 320.
		assertEquals(640, frame.getBitmap().getWidth());
		assertEquals(android.graphics.Bitmap.Config.ARGB_8888, frame.getBitmap().getConfig());
		doubleTap(tile(0).findViewById(R.id.surfaceView));
		App.waitUntil(() -> grid().getChildCount() == 6);
	}
}
