package com.cms.vsaas;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelvetro.lib.DragArea;

/**
 * The camera row's name; a long press drags the camera's stream over the Liveview screen.
 */
public class DraggableDot extends TextView {

	public DraggableDot(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragArea(DragArea dragArea, String url, String ip, String loc) {
		Bundle data = new Bundle();
		data.putString("url", url);
		data.putString("ip", ip);
		data.putString("loc", loc);
		dragArea.startDrag(data, getText());
	}
}
