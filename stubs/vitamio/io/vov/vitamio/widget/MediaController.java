/*
 * Stand-in for the Vitamio player library: the controller a VideoView is given.
 */
package io.vov.vitamio.widget;

import android.content.Context;

public class MediaController {

	public MediaController(Context context) {
	}
}
