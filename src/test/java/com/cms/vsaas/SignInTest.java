/*
 * Exercises the host activity's sign-in and what follows it under Robolectric: the sign-in dialog,
 * the refusals the server can return, the country, city and camera lists, the menu, back-button
 * exit, the log-off broadcast and the events dialog. Each test starts from a freshly launched
 * MainActivity, and tests that sign in read the live view tab through the host's current activity.
 * Server-side effects are checked through App.standIn and App.get, and stored state through
 * SharedPreferences. Teardown is skipped when a test has already destroyed the activity and nulled
 * the controller.
 */
package com.cms.vsaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		controller = App.launch();
		main = controller.get();
	}

	@After
	public void close() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	private void signIn() throws Exception {
		App.signIn(main);
	}

	private ExpandableListView cameraList() {
		// The camera list belongs to the tab's current activity, not the host, so it is looked up
		// there.
		return main.getCurrentActivity().findViewById(R.id.smcamlist);
	}

	private static List<String> groups(ExpandableListView list) {
		List<String> names = new java.util.ArrayList<>();
		// Group views are rendered anew from the adapter, so names are read even for groups off
		// screen.
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			names.add(((TextView) list.getExpandableListAdapter().getGroupView(i, false, null, list)).getText().toString());
		}
		return names;
	}

	private static void choose(Dialog dialog, int position) {
		// Taps an AlertDialog entry with a fresh adapter view and the position as id, as the
		// playback helper does.
		ListView items = ((AlertDialog) dialog).getListView();
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
	}

	/**
	 * Clicks a host menu item through its shadow, as if picked from the options menu.
	 */
	private void menu(int item) {
		((ShadowActivity) Shadow.extract(main)).clickMenuItem(item);
	}

	/**
	 * The activity from setup is destroyed first so the relaunch reads the preferences written
	 * here; the sign-in dialog then opens over the first tab with server, customer id and user
	 * filled from them.
	 */
	@Test
	public void startShowsTheTabsAndTheSignInSavedLast() throws Exception {
		controller.pause().stop().destroy();
		RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", 0).edit()
				.putString("CMS_IP_ADDRESS", App.url()).putString("cid", "acme").putString("user", "alice").commit();
		controller = App.launch();
		main = controller.get();
		TabHost tabs = main.getTabHost();
		assertEquals(2, tabs.getTabWidget().getChildCount());
		assertEquals(0, tabs.getCurrentTab());
		assertTrue(main.getCurrentActivity() instanceof LiveviewActivity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(App.url(), ((EditText) dialog.findViewById(R.id.cmsServerURLEdit)).getText().toString());
		assertEquals("acme", ((EditText) dialog.findViewById(R.id.cmsCustomerIDEdit)).getText().toString());
		assertEquals("alice", ((EditText) dialog.findViewById(R.id.cmsUsrnameEdit)).getText().toString());
	}

	/**
	 * Sign-in closes the dialog and shows the first country with two location groups; a camera in
	 * the second group is drawn with the offline icon, and the session is open on the server.
	 */
	@Test
	public void signInShowsTheFirstCityAndItsCameras() throws Exception {
		// The platform handler is kept so it can be put back; the capturing handler records what
		// the thread below throws.
		Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> ended = new java.util.ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> ended.add(ex));
		signIn();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("India", ((TextView) main.findViewById(R.id.ctryText)).getText().toString());
		ExpandableListView list = cameraList();
		App.waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals(List.of("Head Office", "Warehouse"), groups(list));
		View lobby = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		assertEquals("Lobby", ((TextView) lobby.findViewById(R.id.btview)).getText().toString());
		View dock = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
		assertEquals(R.drawable.camera_icon_offline, shadowOf(dock.findViewById(R.id.camIcon).getBackground()).getCreatedFromResId());
		assertTrue(App.standIn.isOpen(MainActivity.uid));

		// a thread that dies of an uncaught exception still ends the app through the platform
		IllegalStateException broken = new IllegalStateException("broken");
		Thread thread = new Thread(() -> {
			throw broken;
		});
		thread.start();
		// join waits until the thread has died and its handler has run.
		thread.join();
		// Restored before the assertion, so a failing check still leaves later tests with the
		// platform handler.
		Thread.setDefaultUncaughtExceptionHandler(platform);
		assertTrue(ended.contains(broken));
	}

	/**
	 * A wrong password keeps the dialog open and leaves MainActivity.uid unset.
	 */
	@Test
	public void wrongPasswordShowsItsMessageAndKeepsTheDialog() throws Exception {
		App.signIn(App.url(), "acme", "alice", "wrong");
		App.waitUntil(() -> "Password mismatch".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, MainActivity.uid);
	}

	@Test
	public void eachRefusalShowsItsMessage() throws Exception {
		// Each row holds customer id, user, password and the toast the app must show, including
		// the blank password and blank name cases.
		String[][] refusals = {
				{ "acme", "alice", "", "Password blank" },
				{ "acme", " ", "secret", "Name is blank or invalid" },
				{ "nobody", "alice", "secret", "Customer Id is invalid or Unknown" },
				{ "closed", "carol", "secret", "Customer is an inactive Customer. You cannot login" },
				{ "dev", "dave", "secret", "Customer is an Service Provider or Developer Customer. Cannot Login" },
				{ "acme", "zed", "secret", "User is unknown" },
				{ "nolic", "erin", "secret", "No Licenses to run this application" } };
		for (String[] refusal : refusals) {
			App.signIn(App.url(), refusal[0], refusal[1], refusal[2]);
			App.waitUntil(() -> refusal[3].equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
		}
		// Signing in straight through the server first takes a mobile connection, so the app's
		// attempt for the same user meets the connection limit.
		App.get("/managemind/user.cgi?ACTION=loginm2&CUSTOMER_ID=acme&USER=amy&PASS=secret");
		App.signIn(App.url(), "acme", "amy", "secret");
		App.waitUntil(() -> "Max Connections reached for Mobile devices. Cannot Login".equals(ShadowToast.getTextOfLatestToast()));

		// The count taken before the URL check lets the next lines show that exactly one toast was
		// added.
		int requests = ShadowToast.shownToastCount();
		App.signIn("not a url", "acme", "alice", "secret");
		// The bad URL is rejected before any request, so the toast is read at once without
		// waiting.
		assertEquals(main.getString(R.string.validURL), ShadowToast.getTextOfLatestToast());
		assertEquals(requests + 1, ShadowToast.shownToastCount());

		// A customer with no cameras gets the no-cameras toast, and its session ids are cleared
		// from MainActivity.uids.
		App.signIn(App.url(), "empty", "bob", "secret");
		App.waitUntil(() -> "No Cameras Attached".equals(ShadowToast.getTextOfLatestToast()));
		App.waitUntil(() -> MainActivity.uids.isEmpty());
	}

	/**
	 * Picking the second country replaces the country dialog with a city dialog; the country text
	 * updates before a city is chosen, and the first city's cameras then fill the list.
	 */
	@Test
	public void choosingACountryAndCityShowsThatCitysCameras() throws Exception {
		signIn();
		main.findViewById(R.id.ctryText).performClick();
		Dialog countries = ShadowDialog.getLatestDialog();
		choose(countries, 1);
		App.waitUntil(() -> ShadowDialog.getLatestDialog() != countries && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Norway", ((TextView) main.findViewById(R.id.ctryText)).getText().toString());
		choose(ShadowDialog.getLatestDialog(), 0);
		App.waitUntil(() -> groups(cameraList()).equals(List.of("Harbour")));
		assertEquals("Oslo", ((TextView) main.findViewById(R.id.cityText)).getText().toString());
	}

	/**
	 * Hiding the list gives its room to the grid, so each of the six cells gets wider; the show
	 * arrow appears and brings the list back.
	 */
	@Test
	public void arrowsHideAndShowTheCameraList() throws Exception {
		signIn();
		View cameras = main.getCurrentActivity().findViewById(R.id.cmslist);
		android.widget.GridView grid = main.getCurrentActivity().findViewById(R.id.grid);
		App.waitUntil(() -> cameras.getVisibility() == View.VISIBLE && grid.getChildCount() == 6);
		int width = grid.getChildAt(0).getLayoutParams().width;
		main.findViewById(R.id.hideList).performClick();
		App.settle(100);
		assertEquals(View.GONE, cameras.getVisibility());
		assertTrue(grid.getChildAt(0).getLayoutParams().width > width);
		assertEquals(View.VISIBLE, main.findViewById(R.id.showList).getVisibility());
		main.findViewById(R.id.showList).performClick();
		App.settle(100);
		assertEquals(View.VISIBLE, cameras.getVisibility());
	}

	/**
	 * The version item shows a toast; logout finishes the host, and after teardown the server
	 * session closes, loginStatus is removed and the stored camera list is emptied.
	 */
	@Test
	public void menuShowsTheVersionAndLogoutLogsOff() throws Exception {
		signIn();
		menu(R.id.version);
		assertEquals("MM CMS Cloud 1.0", ShadowToast.getTextOfLatestToast());
		String uid = MainActivity.uid;
		menu(R.id.logout);
		assertTrue(main.isFinishing());
		controller.pause().stop().destroy();
		controller = null;
		App.waitUntil(() -> !App.standIn.isOpen(uid));
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(null, app.getSharedPreferences("loginPref", 0).getString("loginStatus", null));
		// The default "x" tells an absent key apart from one set to the empty string.
		assertEquals("", app.getSharedPreferences("layoutPref", 0).getString("cam_list", "x"));
	}

	/**
	 * Back asks through the exit dialog: No dismisses it and keeps the app, Yes finishes the host.
	 */
	@Test
	public void backAsksBeforeExiting() throws Exception {
		signIn();
		main.getCurrentActivity().onBackPressed();
		Dialog question = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.exitApp), ((TextView) question.findViewById(R.id.exitText)).getText().toString());
		question.findViewById(R.id.no).performClick();
		assertFalse(question.isShowing());
		assertFalse(main.isFinishing());
		main.getCurrentActivity().onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertTrue(main.isFinishing());
	}

	/**
	 * Two more sessions are opened straight on the server and added to MainActivity.uids; after
	 * the broadcast every id is removed and each held session is closed.
	 */
	@Test
	public void logOffBroadcastLogsOffTheSessionsStillHeld() throws Exception {
		signIn();
		for (int i = 0; i < 2; i++) {
			String reply = App.get("/managemind/user.cgi?ACTION=loginm2&CUSTOMER_ID=acme&USER=alice&PASS=secret");
			// The regex replaces the whole reply with the digits inside its uid element.
			MainActivity.uids.add(reply.replaceAll(".*<uid>(\\d+)</uid>.*", "$1"));
		}
		List<String> held = new java.util.ArrayList<>(MainActivity.uids);
		// a short session id, whose digit is also in the server's address, is logged off first
		MainActivity.uids.add("1");
		main.sendBroadcast(new Intent("android.pelvetro.cms.LOG_OFF"));
		App.waitUntil(() -> MainActivity.uids.isEmpty());
		for (String uid : held) {
			assertFalse(App.standIn.isOpen(uid));
		}
	}

	@Test
	public void eventsDialogListsTheEvents() throws Exception {
		// The default time zone is fixed to UTC so formatted times don't depend on the machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// eventsList is a private field of the host, filled through reflection so the dialog can
		// be shown without receiving events.
		List<EventsListItem> events = ReflectionHelpers.getField(main, "eventsList");
		events.add(new EventsListItem("Motion", "Lobby", "1700000000"));
		// The two timestamps are epoch seconds 43200 apart, twelve hours, so the same clock time
		// appears once as PM and once as AM on a 12-hour clock.
		events.add(new EventsListItem("Motion", "Lobby", "1699956800"));
		// showDialog(7) opens the dialog holding the events list, whose rows keep the order added.
		main.showDialog(7);
		ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Motion", ((TextView) row.findViewById(R.id.eventsCol)).getText().toString());
		assertEquals("Lobby", ((TextView) row.findViewById(R.id.sourceCol)).getText().toString());
		assertEquals("11/14/2023 10:13:20 PM", ((TextView) row.findViewById(R.id.timeCol)).getText().toString());
		View morning = list.getAdapter().getView(1, null, list);
		assertEquals("11/14/2023 10:13:20 AM", ((TextView) morning.findViewById(R.id.timeCol)).getText().toString());
	}
}
