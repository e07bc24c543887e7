package com.cms.vsaas.host;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part, as on a device: removeDialog also dismisses the dialog (Robolectric's only
 * forgets it), and a tab's activity that finishes finishes its parent.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected void finish() {
		if (getParent() != null) {
			getParent().finishFromChild(activity);
		} else {
			super.finish();
		}
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		Dialog dialog = getDialogById(id);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.removeDialog(id);
	}
}
