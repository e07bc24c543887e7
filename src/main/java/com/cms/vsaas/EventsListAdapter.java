/*
 * Feeds a ListView from a list of EventsListItem rows, inflating the eventslist_adapter layout per
 * row. getView caches the three TextViews in an EventsListItemHolder kept as the view's tag, so
 * recycled rows skip findViewById. Each row shows event, source and a formatted time.
 */
package com.cms.vsaas;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EventsListAdapter extends BaseAdapter
{
	Context context;
	private List<EventsListItem> eventsList;
	LayoutInflater layoutInflator;
	EventsListItemHolder listItemHolder;
    Date dateNow = new Date();
	SimpleDateFormat ft;
	
	public EventsListAdapter(Context context, List<EventsListItem> eventsList, int size)
	{
		this.context = context;
		this.eventsList = eventsList;
		layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return eventsList.size();
	}

	@Override
	public Object getItem(int position) {
		return eventsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		EventsListItem eventsListItem = eventsList.get(position);
		// A null convertView means no recycled row exists, so the layout is inflated and its
		// holder built once; otherwise the holder comes back from the tag.
		if(convertView == null)
		{
			convertView = layoutInflator.inflate(R.layout.eventslist_adapter, parent, false);
			listItemHolder = new EventsListItemHolder();
			listItemHolder.eventHolder = (TextView) convertView.findViewById(R.id.eventsCol);
			listItemHolder.sourceHolder = (TextView) convertView.findViewById(R.id.sourceCol);
			listItemHolder.timeHolder = (TextView) convertView.findViewById(R.id.timeCol);
			convertView.setTag(listItemHolder);
			
		}
		else
		{
			listItemHolder = (EventsListItemHolder)convertView.getTag();
		}
		
        String[] string = eventsListItem.getValues();
        listItemHolder.eventHolder.setText(string[0]);
        listItemHolder.sourceHolder.setText(string[1]);
        
        Log.i("parsing", "the integer parse is " + string[2]);
        // string[2] is read as whole epoch seconds and multiplied as a long, so "1700000000"
        // becomes 1700000000000 ms without int overflow; non-numeric or out-of-int-range text
        // throws NumberFormatException.
        long timeInMS = (Integer.parseInt(string[2])*1000L);
        dateNow.setTime(timeInMS);
        
        // hh with a gives a 12-hour clock plus AM/PM marker.
        ft = new SimpleDateFormat ("MM/dd/yyyy hh:mm:ss a");
        listItemHolder.timeHolder.setText(ft.format(dateNow));

		convertView.setMinimumHeight(35);
		return convertView;
	}
}
