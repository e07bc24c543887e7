/*
 * Drives the Playback tab under Robolectric by clicking its real views and reading back adapters,
 * dialogs, toasts and MediaPlayer shadows. Each test starts signed in with the second tab open and
 * the search panel shown, and the activity chain is torn down afterwards. The private helpers
 * build a search in the order the screen needs: pick cameras in the cameras dialog, set the date
 * and hour window, choose a recording type, then press search and read the rows back as "camera
 * type start end" strings. Asynchronous work is awaited through App.waitUntil and App.settle, and
 * playback is observed through App.player.
 */
package com.cms.vsaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private PlaybackActivity playback;

	@Before
	public void openPlayback() throws Exception {
		// main hosts the tabs; child 0 of its tab widget is the live view and child 1 is playback,
		// which the tests click to switch between them.
		controller = App.launch();
		main = controller.get();
		App.signIn(main);
		main.getTabHost().getTabWidget().getChildAt(1).performClick();
		// The tab's content is read from the host as its current activity, so this cast holds only
		// after the second tab was clicked.
		playback = (PlaybackActivity) main.getCurrentActivity();
		App.settle(100);
		// Opening the search panel here makes the date, time, type and cameras buttons reachable
		// for every test.
		playback.findViewById(R.id.searchImage).performClick();
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	/**
	 * Clicks a row with a view freshly built by the adapter rather than an on-screen child, so it
	 * works before the list is laid out; the id passed is just the position.
	 */
	private static void tapItem(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The cameras dialog: picks the country and city, then ticks cameras by group and child. */
	private Dialog chooseCameras(int country, String city, int[]... cameras) throws Exception {
		// The country tap starts a city fetch, so the city adapter is awaited before it is
		// searched, and every city whose text matches is tapped. Each varargs pair is {group,
		// child} in the location list and is ticked in order; with none, only the city is chosen.
		// The dialog is left open for the caller to inspect or dismiss.
		playback.findViewById(R.id.camerasBtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		tapItem(dialog.findViewById(R.id.ctryListView), country);
		ListView cities = dialog.findViewById(R.id.cityListView);
		App.waitUntil(() -> cities.getAdapter() != null && cities.getAdapter().getCount() > 0);
		for (int i = 0; i < cities.getAdapter().getCount(); i++) {
			if (((TextView) cities.getAdapter().getView(i, null, cities).findViewById(R.id.ccListItem)).getText().toString().equals(city)) {
				tapItem(cities, i);
			}
		}
		ExpandableListView locations = dialog.findViewById(R.id.smcamlist);
		App.waitUntil(() -> locations.getExpandableListAdapter() != null && locations.getExpandableListAdapter().getGroupCount() > 0);
		for (int[] camera : cameras) {
			tick(locations, camera[0], camera[1]);
		}
		return dialog;
	}

	/** Taps a camera's row, opening its location first, and returns the row. */
	private static View tick(ExpandableListView list, int group, int child) throws InterruptedException {
		// Expanding a collapsed group shifts the flat positions below it, so the child's flat
		// position is worked out only after this click.
		if (!list.isGroupExpanded(group)) {
			int at = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
			list.performItemClick(list.getChildAt(at - list.getFirstVisiblePosition()), at, at);
		}
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// getChildAt takes an index among visible rows, hence the subtraction; the wait covers the
		// delay before expanded children are laid out. With group 0 expanded holding three
		// children, group 1 child 1 sits at flat position 6: header 0, children 1 to 3, header 4,
		// children 5 and 6.
		App.waitUntil(() -> list.getChildAt(flat - list.getFirstVisiblePosition()) != null);
		View row = list.getChildAt(flat - list.getFirstVisiblePosition());
		// The row returned is the clicked view, so callers read its CheckBox to see the tick state
		// that this click produced.
		list.performItemClick(row, flat, child);
		return row;
	}

	/**
	 * Both pickers get the same day, so the window spans one day; DatePicker months count from
	 * zero, so 11 is the twelfth month. Minutes are zeroed, so hours 12 and 13 ask for 12:00 to
	 * 13:00.
	 */
	private void setWindow(int year, int month, int day, int fromHour, int toHour) {
		playback.findViewById(R.id.chooseDateBtn).performClick();
		((DatePicker) playback.findViewById(R.id.calView1)).updateDate(year, month, day);
		((DatePicker) playback.findViewById(R.id.calView2)).updateDate(year, month, day);
		// The date panel is closed before the time panel opens; the time pickers are then set
		// directly and the next search reads them without a confirm click.
		playback.findViewById(R.id.calViewDone).performClick();
		playback.findViewById(R.id.chooseTimeBtn).performClick();
		TimePicker from = playback.findViewById(R.id.fromTime), to = playback.findViewById(R.id.toTime);
		from.setHour(fromHour);
		from.setMinute(0);
		to.setHour(toHour);
		to.setMinute(0);
	}

	/**
	 * The tests use 0 for Continuous, 1 for Motion and 2 for a type whose searches return no
	 * records.
	 */
	private void recordingType(int which) {
		playback.findViewById(R.id.recTypeID).performClick();
		tapItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), which);
	}

	private ListView records() {
		return playback.findViewById(android.R.id.list);
	}

	/**
	 * Each row is rendered anew from the adapter and its camera, type, start and end texts are
	 * joined with spaces; with no adapter yet the list is empty, so waits can poll this before the
	 * first search.
	 */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		ListView list = records();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.cameraText) + " " + text(row, R.id.recType) + " " + text(row, R.id.startTimeText)
					+ " " + text(row, R.id.endTimeText));
		}
		return rows;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void go() {
		playback.findViewById(R.id.searchVideos).performClick();
	}

	/**
	 * Reads which drawable resource a paging arrow's background came from, telling the enabled
	 * selector from the gray one.
	 */
	private int arrow(int id) {
		return shadowOf(playback.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * The form's default window is a whole day, 00:00 to 23:59. A one-hour window with Motion and
	 * one camera yields exactly one row, showing that window, type and camera all reach the
	 * search.
	 */
	@Test
	public void searchFormSetsTheWindowAndType() throws Exception {
		assertEquals(View.VISIBLE, playback.findViewById(R.id.searchBtns).getVisibility());
		// The host's country and city bar stays hidden while the playback tab is shown.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.ctryCityLyt).getVisibility());
		assertEquals(0, (int) ((TimePicker) playback.findViewById(R.id.fromTime)).getHour());
		assertEquals(23, (int) ((TimePicker) playback.findViewById(R.id.toTime)).getHour());
		assertEquals(59, (int) ((TimePicker) playback.findViewById(R.id.toTime)).getMinute());

		setWindow(2026, 11, 1, 12, 13);
		recordingType(1);
		assertEquals("Motion", text(playback.findViewById(R.id.recTypeID), R.id.recTypeID));
		chooseCameras(0, "Chennai", new int[] { 0, 0 }).dismiss();
		go();
		// The search runs asynchronously, so the exact row list is polled until it appears.
		App.waitUntil(() -> rows().equals(List.of("Lobby Motion 20261201:120500 20261201:120600")));
	}

	/**
	 * Four cameras is the limit: a fifth tick raises the limited alert instead of ticking. The
	 * selected-items dialog shows only ticked cameras grouped by location, and unticking one there
	 * frees a slot.
	 */
	@Test
	public void camerasDialogFetchesCitiesAndKeepsFourCameras() throws Exception {
		// No camera pairs are given, so only the city is chosen and its location groups checked.
		Dialog dialog = chooseCameras(1, "Oslo");
		ExpandableListView locations = dialog.findViewById(R.id.smcamlist);
		assertEquals("Harbour", ((TextView) locations.getExpandableListAdapter().getGroupView(0, false, null, locations)).getText().toString());

		// Clicking the country text reopens the country list inside the same dialog; the first
		// country and its first city give two location groups.
		dialog.findViewById(R.id.ctryText).performClick();
		tapItem(dialog.findViewById(R.id.ctryListView), 0);
		tapItem(dialog.findViewById(R.id.cityListView), 0);
		App.waitUntil(() -> locations.getExpandableListAdapter().getGroupCount() == 2);
		// Three cameras from the first location and one from the second fill the four slots.
		int[][] cameras = { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 1, 0 } };
		for (int[] camera : cameras) {
			assertTrue(((CheckBox) tick(locations, camera[0], camera[1]).findViewById(R.id.my_checkbox)).isChecked());
		}
		tick(locations, 1, 1);
		AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.limited), ((TextView) limit.findViewById(android.R.id.message)).getText().toString());
		limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.settle(50);

		dialog.findViewById(R.id.selItems).performClick();
		AlertDialog selected = (AlertDialog) ShadowDialog.getLatestDialog();
		ExpandableListView chosen = selected.findViewById(R.id.selcamlist);
		// The dialog expands its groups by itself; waiting for group 1 shows both are open.
		App.waitUntil(() -> chosen.isGroupExpanded(1));
		assertEquals(2, chosen.getExpandableListAdapter().getGroupCount());
		// Group 0 holds the three ticked cameras of the first location, with Parking at child 1
		// and Counter at child 2.
		assertEquals(3, chosen.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("Parking", text(chosen.getExpandableListAdapter().getChildView(0, 1, false, null, chosen), R.id.btview));
		CheckBox parking = tick(chosen, 0, 1).findViewById(R.id.my_checkbox);
		assertFalse(parking.isChecked());
		// the list redraws: each row keeps its camera and its tick
		chosen.invalidateViews();
		App.settle(50);
		assertEquals("Counter", text(chosen.getExpandableListAdapter().getChildView(0, 2, false, null, chosen), R.id.btview));
		View parkingRow = chosen.getExpandableListAdapter().getChildView(0, 1, false, null, chosen);
		assertEquals("Parking", text(parkingRow, R.id.btview));
		assertFalse(((CheckBox) parkingRow.findViewById(R.id.my_checkbox)).isChecked());
		selected.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.settle(50);
		assertFalse(selected.isShowing());
		// With Parking unticked only three remain selected, so the camera refused earlier now
		// ticks.
		assertTrue(((CheckBox) tick(locations, 1, 1).findViewById(R.id.my_checkbox)).isChecked());
	}

	/**
	 * Pressing search before any camera is chosen opens the cameras dialog instead. With two
	 * cameras over the whole day the first page holds five rows and the second one; the arrows'
	 * drawables show which direction is open, the previous arrow gray on the first page and the
	 * next arrow gray on the last.
	 */
	@Test
	public void searchListsTheRecordsPageByPage() throws Exception {
		go();
		Dialog cameras = ShadowDialog.getLatestDialog();
		assertTrue(cameras.isShowing() && cameras.findViewById(R.id.ctryListView) != null);
		chooseCameras(0, "Chennai", new int[] { 0, 0 }, new int[] { 0, 1 });
		cameras.dismiss();
		setWindow(2026, 11, 1, 0, 23);
		go();
		App.waitUntil(() -> rows().size() == 5);
		assertEquals("Lobby Continuous 20261201:080000 20261201:081500", rows().get(0));
		assertEquals("Parking Continuous 20261201:090000 20261201:091500", rows().get(3));
		assertEquals(R.drawable.nextpage_selector, arrow(R.id.rightPage));
		assertEquals(R.drawable.previouspage_btn_gray, arrow(R.id.leftPage));
		playback.findViewById(R.id.rightPage).performClick();
		App.waitUntil(() -> rows().equals(List.of("Parking Continuous 20261201:110000 20261201:111500")));
		assertEquals(R.drawable.nextpage_btn_gray, arrow(R.id.rightPage));
		assertEquals(R.drawable.previouspage_selector, arrow(R.id.leftPage));
		playback.findViewById(R.id.leftPage).performClick();
		App.waitUntil(() -> rows().size() == 5 && rows().get(0).startsWith("Lobby Continuous 20261201:080000"));

		// A window with no records ends in the noSearchRecord toast and an emptied list rather
		// than the old rows.
		setWindow(2026, 11, 2, 9, 10);
		go();
		App.waitUntil(() -> main.getString(R.string.noSearchRecord).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(rows().isEmpty());
	}

	/**
	 * One camera over one hour yields three rows; the first is tapped and the wait lasts until
	 * App.player is playing it.
	 */
	private void playFirstRecord() throws Exception {
		chooseCameras(0, "Chennai", new int[] { 0, 0 }).dismiss();
		setWindow(2026, 11, 1, 8, 9);
		go();
		App.waitUntil(() -> rows().size() == 3);
		tapItem(records(), 0);
		App.waitUntil(() -> App.player != null && App.player.isPlaying());
	}

	/** Leaves the Playback tab and comes back: the video goes on from where it was. */
	private void keepsItsPlaceAcrossTabs() throws Exception {
		MediaPlayer player = App.player;
		App.settle(100);
		int left = player.getCurrentPosition();
		main.getTabHost().getTabWidget().getChildAt(0).performClick();
		main.getTabHost().getTabWidget().getChildAt(1).performClick();
		App.waitUntil(() -> App.player != player && App.player.isPlaying());
		assertTrue(App.player.getCurrentPosition() >= left);
	}

	@Test
	public void tappedRecordPlaysWithItsControls() throws Exception {
		playFirstRecord();
		// The data source is the server base URL joined with the record's video path.
		assertEquals(DataSource.toDataSource(App.url() + "/video/1001.mp4"), shadowOf(App.player).getDataSource());
		// The first record's video lasts 60 seconds: total reads 00:01:00 and the seek bar's max
		// is 60, so the bar counts seconds.
		assertEquals("00:01:00", text(playback.findViewById(R.id.total), R.id.total));
		SeekBar progress = playback.findViewById(R.id.progressbar);
		assertEquals(60, progress.getMax());
		MediaPlayer player = App.player;
		// The play button toggles pause and resume on the same player.
		playback.findViewById(R.id.play).performClick();
		assertFalse(player.isPlaying());
		playback.findViewById(R.id.play).performClick();
		assertTrue(player.isPlaying());
		keepsItsPlaceAcrossTabs();
		// Next jumps forward to at least 5000 ms and previous returns below that mark.
		playback.findViewById(R.id.next).performClick();
		App.settle(50);
		assertTrue(App.player.getCurrentPosition() >= 5000);
		playback.findViewById(R.id.previous).performClick();
		App.settle(50);
		assertTrue(App.player.getCurrentPosition() < 5000);
		// Stop clears the total and the seek bar and puts back the play drawable.
		playback.findViewById(R.id.stop).performClick();
		assertEquals("00:00:00", text(playback.findViewById(R.id.total), R.id.total));
		assertEquals(0, progress.getMax());
		assertEquals(R.drawable.play_btn_selector, shadowOf(playback.findViewById(R.id.play).getBackground()).getCreatedFromResId());
	}

	@Test
	public void videoPausedThenStoppedKeepsItsPlaceWhenPlayedAgain() throws Exception {
		// Pause, then stop, then play starts playback again.
		playFirstRecord();
		playback.findViewById(R.id.play).performClick();
		playback.findViewById(R.id.stop).performClick();
		playback.findViewById(R.id.play).performClick();
		App.waitUntil(() -> App.player.isPlaying());
		// played again after the stop, a pause and play go on with the same player
		MediaPlayer again = App.player;
		playback.findViewById(R.id.play).performClick();
		playback.findViewById(R.id.play).performClick();
		assertTrue(App.player == again && again.isPlaying());
		keepsItsPlaceAcrossTabs();

		// paused across a tab switch, play builds a new player and lets the paused one go
		MediaPlayer paused = App.player;
		playback.findViewById(R.id.play).performClick();
		main.getTabHost().getTabWidget().getChildAt(0).performClick();
		main.getTabHost().getTabWidget().getChildAt(1).performClick();
		playback.findViewById(R.id.play).performClick();
		App.waitUntil(() -> App.player != paused && App.player.isPlaying());
		// END is the shadow's state after release, so the paused player was released rather than
		// kept.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
	}

	/**
	 * Idling the main looper 61 seconds runs past the 60 second video, so completion fires and the
	 * controls reset as for stop; play then builds a new player, and an error reported through its
	 * listener resets them too.
	 */
	@Test
	public void endOfVideoAndPlayerErrorResetTheControls() throws Exception {
		playFirstRecord();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("00:00:00", text(playback.findViewById(R.id.total), R.id.total));
		assertEquals(0, ((SeekBar) playback.findViewById(R.id.progressbar)).getMax());

		MediaPlayer ended = App.player;
		playback.findViewById(R.id.play).performClick();
		App.waitUntil(() -> App.player != ended && App.player.isPlaying());
		// The error is injected through the shadow, so no real decoder fault is needed.
		shadowOf(App.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("00:00:00", text(playback.findViewById(R.id.total), R.id.total));
		assertEquals(R.drawable.play_btn_selector, shadowOf(playback.findViewById(R.id.play).getBackground()).getCreatedFromResId());
	}

	/**
	 * Types 0, 1 and 2 are tried on the same window: the first two must lead with a row of their
	 * type, the third ends in a toast. Resetting toasts before each search makes shownToastCount
	 * count only that search's toasts, and the final empty list shows a search without records
	 * clears earlier rows.
	 */
	@Test
	public void eachRecordingTypeAsksForItsReason() throws Exception {
		chooseCameras(0, "Chennai", new int[] { 0, 0 }).dismiss();
		setWindow(2026, 11, 1, 0, 23);
		String[] expected = { "Lobby Continuous", "Lobby Motion", null };
		for (int type = 0; type < 3; type++) {
			recordingType(type);
			ShadowToast.reset();
			go();
			// type changes each pass, so the lambda reads this per-pass local instead.
			String first = expected[type];
			App.waitUntil(() -> first == null ? ShadowToast.shownToastCount() > 0 : !rows().isEmpty() && rows().get(0).startsWith(first));
		}
		assertTrue(rows().isEmpty());
	}

	/**
	 * A local HttpServer serves the search replies: 3005 records, five past the 3000 the list
	 * keeps. Record i starts at 100000 plus i, so the last kept row, index 2999, starts at 102999.
	 */
	@Test
	public void recordParserStopsAt3000Records() throws Exception {
		StringBuilder reply = new StringBuilder("<?xml version=\"1.0\"?><playback><next_rec>true</next_rec><pre_rec>false</pre_rec>");
		for (int i = 0; i < 3005; i++) {
			reply.append("<record><st>20261201:").append(100000 + i).append("</st><et>20261201:2</et><rn>Continuous</rn><vurl>/rec/")
					.append(i).append(".mp4</vurl><surl>/rec/").append(i).append(".jpg</surl><id>").append(i)
					.append("</id><cam_name>Lobby</cam_name></record>");
		}
		byte[] records = reply.append("</playback>").toString().getBytes(StandardCharsets.UTF_8);
		AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the system pick a free port, read back when the address is written into
		// preferences.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// the first search gets a reply that is no XML
			byte[] body = asked.getAndIncrement() == 0 ? "Service busy".getBytes(StandardCharsets.UTF_8) : records;
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			chooseCameras(0, "Chennai", new int[] { 0, 0 }).dismiss();
			// The address is switched after the cameras are chosen, so only the searches go to the
			// local server.
			RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", 0).edit()
					.putString("CMS_IP_ADDRESS", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
			go();
			// The progress view turning GONE marks the failed search as finished before the second
			// is sent.
			App.waitUntil(() -> playback.findViewById(R.id.videoListProgress).getVisibility() == View.GONE);
			go();
			App.waitUntil(() -> records().getAdapter() != null && records().getAdapter().getCount() == 3000);
			assertEquals("Lobby Continuous 20261201:102999 20261201:2", rows().get(2999));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	/**
	 * The argument is in milliseconds with the fraction dropped: 5999 ms is 5 s, and 3723000 ms is
	 * 3723 s, or 1 h 2 min 3 s. Each part is padded to two digits.
	 */
	@Test
	public void secondsToHMSPadsEachPart() {
		assertEquals("00:00:05", playback.secondsToHMS(5999));
		assertEquals("01:02:03", playback.secondsToHMS(3723000));
		assertEquals("12:34:56", playback.secondsToHMS(45296000));
	}
}
