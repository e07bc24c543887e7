/*
 * Stand-in for the Vitamio player library (a native video renderer that no registry serves).
 * Initializing it only records that it was done.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

	private static boolean initialized;

	public static boolean isInitialized(Context context) {
		return initialized;
	}

	public static boolean initialize(Context context, int rawId) {
		initialized = true;
		return true;
	}
}
