/*
 * Runs a finger drag over its children without the platform drag framework. Views register a
 * listener. startDrag stores the data and the label and tells every listener that the drag
 * started. After that, dispatchTouchEvent records the finger's position, consumes each touch and
 * redraws the label there. When the finger lifts, the children get a cancel, and the first shown
 * registered view whose screen rectangle holds the finger receives the drop. A cancel ends the
 * drag with no drop.
 */
package com.pelvetro.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lies over the views a drag can cross. While a drag is on it takes the finger's touches, draws
 * the dragged name under the finger and, when the finger lifts, tells the listener of the view
 * under it that the data was dropped there.
 */
public class DragArea extends FrameLayout {

	/**
	 * Insertion-ordered, so start events and the drop search follow registration order. Adding a
	 * view again replaces its listener and keeps its place.
	 */
	private final Map<View, com.pelvetro.lib.OnDragListener> listeners = new LinkedHashMap<View, com.pelvetro.lib.OnDragListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bundle dragData;
	private CharSequence dragLabel;
	private float dragX, dragY;

	public DragArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		paint.setColor(Color.YELLOW);
		paint.setTextSize(28);
	}

	public void addDragListener(View view, com.pelvetro.lib.OnDragListener listener) {
		listeners.put(view, listener);
	}

	public void removeAllListener() {
		listeners.clear();
	}

	public void startDrag(Bundle data, CharSequence label) {
		dragData = data;
		dragLabel = label;
		for (Map.Entry<View, com.pelvetro.lib.OnDragListener> entry : listeners.entrySet()) {
			entry.getValue().onDrag(entry.getKey(), new DragEvent(1, data));
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// With no drag on, touches go to the children as usual.
		if (dragData == null) {
			return super.dispatchTouchEvent(event);
		}
		// These coordinates are in this view's own space, where dispatchDraw paints the label and
		// which drop offsets by the screen position.
		dragX = event.getX();
		dragY = event.getY();
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			Bundle data = dragData;
			dragData = null;
			// Children that saw the down get a cancelled copy, so a pressed row or a long press
			// ends. The copy is recycled after use.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			// dragData is already null here, so the drag has ended before the listener gets the
			// drop.
			if (action == MotionEvent.ACTION_UP) {
				drop(data);
			}
		}
		invalidate();
		return true;
	}

	private void drop(Bundle data) {
		int[] area = new int[2];
		getLocationOnScreen(area);
		// Example: the area at screen (0, 100) and the finger at (50, 30) give the screen point
		// (50, 130), which is tested against each view's rectangle on screen.
		int x = area[0] + (int) dragX, y = area[1] + (int) dragY;
		int[] place = new int[2];
		for (Map.Entry<View, com.pelvetro.lib.OnDragListener> entry : listeners.entrySet()) {
			View view = entry.getKey();
			view.getLocationOnScreen(place);
			// The right and bottom edges are excluded, and hidden views are skipped even when they
			// lie under the finger.
			if (view.isShown() && x >= place[0] && x < place[0] + view.getWidth()
					&& y >= place[1] && y < place[1] + view.getHeight()) {
				entry.getValue().onDrag(view, new DragEvent(3, data));
				// Only the first matching view in registration order gets the drop; when no view
				// matches, no listener is told.
				return;
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children so the label lies over them, with its baseline at the finger.
		if (dragData != null && dragLabel != null) {
			canvas.drawText(dragLabel.toString(), dragX, dragY, paint);
		}
	}
}
