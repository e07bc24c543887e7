/*
 * Callback that DragArea invokes with a registered view and an event.
 */
package com.pelvetro.lib;

import android.view.View;

public interface OnDragListener {
	void onDrag(View view, DragEvent event);
}
