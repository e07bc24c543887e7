/*
 * Groups the type, start, end and camera text views of one list row.
 */
package com.cms.vsaas;

import android.widget.TextView;

class ListItemHolder {
	TextView recType;
	TextView startTimeText;
	TextView endTimeText;
	TextView cameraText;

}
