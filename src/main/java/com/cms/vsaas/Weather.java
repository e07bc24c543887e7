package com.cms.vsaas;

/**
 * One recording found by a search: its camera, recording type, start and end.
 */
public class Weather {
	public String camera;
	public String type;
	public String start;
	public String end;

	public Weather(String camera, String type, String start, String end) {
		this.camera = camera;
		this.type = type;
		this.start = start;
		this.end = end;
	}
}
