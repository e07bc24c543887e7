package com.cms.vsaas;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs MainActivity under Robolectric, the host, against the CMS and camera stand-in
 * on loopback, and prints what the screen shows. Given cms.customer, cms.user and cms.password
 * (and cms.url, the stand-in's own by default), it signs in through the dialog as a person
 * would and prints the result.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("CMS stand-in: " + App.url());
		ActivityController<MainActivity> controller = App.launch();
		MainActivity main = controller.get();
		TabWidget tabs = main.getTabHost().getTabWidget();
		System.out.println("Tabs: " + tabs.getChildCount() + ", current: " + main.getTabHost().getCurrentTabTag());
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("Sign-in dialog showing: " + dialog.isShowing());
		int[] fields = { R.id.cmsServerURLEdit, R.id.cmsCustomerIDEdit, R.id.cmsUsrnameEdit, R.id.cmsPasswordEdit };
		for (int field : fields) {
			EditText edit = dialog.findViewById(field);
			System.out.println("  " + edit.getHint() + ": [" + edit.getText() + "]");
		}
		String customer = System.getProperty("cms.customer");
		if (customer != null) {
			App.signIn(System.getProperty("cms.url", App.url()), customer, System.getProperty("cms.user", ""),
					System.getProperty("cms.password", ""));
			App.settle(3000);
			System.out.println("Sign-in dialog showing: " + dialog.isShowing());
			System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
			System.out.println("Header: " + ((TextView) main.findViewById(R.id.ctryText)).getText() + " / "
					+ ((TextView) main.findViewById(R.id.cityText)).getText());
			ExpandableListView list = main.getCurrentActivity().findViewById(R.id.smcamlist);
			ExpandableListAdapter cameras = list.getExpandableListAdapter();
			for (int group = 0; cameras != null && group < cameras.getGroupCount(); group++) {
				StringBuilder line = new StringBuilder("  " + ((TextView) cameras.getGroupView(group, false, null, list)).getText() + ":");
				for (int child = 0; child < cameras.getChildrenCount(group); child++) {
					android.view.View row = cameras.getChildView(group, child, false, null, list);
					boolean offline = org.robolectric.Shadows.shadowOf(row.findViewById(R.id.camIcon).getBackground())
							.getCreatedFromResId() == R.drawable.camera_icon_offline;
					line.append(' ').append(((TextView) row.findViewById(R.id.btview)).getText()).append(offline ? " (offline)" : "");
				}
				System.out.println(line);
			}
		}
		controller.pause().stop().destroy();
	}
}
