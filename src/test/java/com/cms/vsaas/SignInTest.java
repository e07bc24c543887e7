package com.cms.vsaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private ActivityController<MainActivity> controller;

	@After
	public void close() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void signInShowsTheFirstCityAndItsCameras() throws Exception {
		controller = App.launch();
		MainActivity main = controller.get();
		App.signIn(App.url(), "acme", "alice", "secret");
		App.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		TextView city = main.findViewById(R.id.cityText);
		App.waitUntil(() -> city.getText().toString().equals("Chennai"));
		assertEquals("India", ((TextView) main.findViewById(R.id.ctryText)).getText().toString());
		ExpandableListView list = main.getCurrentActivity().findViewById(R.id.smcamlist);
		App.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2);
		assertTrue(MainActivity.uid != null);
	}
}
