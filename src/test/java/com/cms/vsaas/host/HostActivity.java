package com.cms.vsaas.host;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part: removeDialog also dismisses the dialog, as on a device (Robolectric's only
 * forgets it).
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {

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
