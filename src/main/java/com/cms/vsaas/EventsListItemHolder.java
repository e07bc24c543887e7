package com.cms.vsaas;

import android.widget.TextView;

// Holder to hold the events list values - increases performance of the listview
class EventsListItemHolder
{
	/**
	 * Found once per inflated row and reused through the row's tag.
	 */
	TextView eventHolder;
	TextView sourceHolder;
	TextView timeHolder;
}
