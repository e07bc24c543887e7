/*
 * AlertDialog fixed to the platform Theme_Dialog style, creatable only from this package or
 * subclasses.
 */
package com.cms.vsaas;

import android.app.AlertDialog;
import android.content.Context;

public class CustomDialog extends AlertDialog {

	protected CustomDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
	}
}
