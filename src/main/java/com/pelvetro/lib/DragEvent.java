package com.pelvetro.lib;

import android.os.Bundle;

/**
 * Action 1 when a drag starts, 3 when it is dropped on the listener's view.
 */
public class DragEvent {

	private final int action;
	private final Bundle bundle;

	DragEvent(int action, Bundle bundle) {
		this.action = action;
		this.bundle = bundle;
	}

	public int getAction() {
		return action;
	}

	public Bundle getBundle() {
		return bundle;
	}
}
