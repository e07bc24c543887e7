/*
 * Holds one event row's three strings; getValues returns them in the order event, source, time,
 * which EventsListAdapter reads by index.
 */
package com.cms.vsaas;

public class EventsListItem 
{
	public String event = null;
	public String source = null;
	public String time = null;
	
	public EventsListItem(String event, String source, String time)
	{
		this.event = event;
		this.source = source;
		this.time = time;
	}
	
	public String getEventName() { return event; }
	public String getSourceType() { return source; }
	public String getEventTime() { return time; }
	
	public String[] getValues()
	{
		String[] string = {this.event, this.source, this.time};
		return string;
	}
}
