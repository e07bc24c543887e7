/*
 * Feeds the list of recordings found: each row shows one Weather's camera, type, start and end at
 * the text size given. Row views are recycled, with a holder kept in each view's tag. A row's
 * background is coloured only when its position equals the static selected position.
 */
package com.cms.vsaas;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the recordings list; the row picked last keeps the selection colour.
 */
public class WeatherAdapter extends BaseAdapter {

	/**
	 * Static, so setSelectedItemColor can be called without an adapter, and every instance shares
	 * the mark; -1 marks no row.
	 */
	private static int selectedPosition = -1;
	private ArrayList<Weather> weatherList;
	private LayoutInflater layoutInflator;
	private int textSize;

	public WeatherAdapter(Context context, ArrayList<Weather> weatherList, int textSize) {
		this.weatherList = weatherList;
		this.textSize = textSize;
		layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new adapter clears the mark, so the list built from a new search starts with no row
		// selected.
		selectedPosition = -1;
	}

	public static void setSelectedItemColor(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return weatherList.size();
	}

	@Override
	public Object getItem(int position) {
		return weatherList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemHolder holder;
		// Inflating and finding the four TextViews happen only for a new row; a recycled row takes
		// its holder back from the tag.
		if (convertView == null) {
			convertView = layoutInflator.inflate(R.layout.recordlist_item, parent, false);
			holder = new ListItemHolder();
			holder.cameraText = (TextView) convertView.findViewById(R.id.cameraText);
			holder.recType = (TextView) convertView.findViewById(R.id.recType);
			holder.startTimeText = (TextView) convertView.findViewById(R.id.startTimeText);
			holder.endTimeText = (TextView) convertView.findViewById(R.id.endTimeText);
			convertView.setTag(holder);
		} else {
			holder = (ListItemHolder) convertView.getTag();
		}
		Weather weather = weatherList.get(position);
		TextView[] texts = { holder.cameraText, holder.recType, holder.startTimeText, holder.endTimeText };
		String[] values = { weather.camera, weather.type, weather.start, weather.end };
		for (int i = 0; i < texts.length; i++) {
			texts[i].setText(values[i]);
			texts[i].setTextSize(textSize);
		}
		// A recycled view may carry the colour of an earlier row, so the other rows are reset to
		// TRANSPARENT. A changed mark shows only once getView runs again for the rows.
		convertView.setBackgroundColor(position == selectedPosition ? 0x443366CC : Color.TRANSPARENT);
		return convertView;
	}
}
