package com.cms.vsaas.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: starts a tab's activity as a device does (Robolectric starts none), with the
 * tab host's activity as its parent, and carries the group's life cycle to the tabs it started.
 * A shown tab's surfaces are created, as on a device.
 */
@Implements(LocalActivityManager.class)
public class HostLocalActivityManager {

	private static final int RESUMED = 0, PAUSED = 1, STOPPED = 2, DESTROYED = 3;

	@RealObject
	private LocalActivityManager realObject;
	private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
	private final Map<String, Integer> states = new LinkedHashMap<>();
	private String current;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		if (current != null && !current.equals(id)) {
			moveTo(current, PAUSED);
		}
		ActivityController<? extends Activity> controller = started.get(id);
		if (controller == null) {
			controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			Activity parent = ReflectionHelpers.getField(realObject, "mParent");
			shadowOf(controller.get()).setParent(parent);
			controller.create().start().postCreate(null).resume();
			started.put(id, controller);
			states.put(id, RESUMED);
		}
		current = id;
		moveTo(id, RESUMED);
		createSurfaces(controller.get().getWindow().getDecorView());
		return controller.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : started.get(current).get();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> controller = started.get(id);
		return controller == null ? null : controller.get();
	}

	@Implementation
	protected void dispatchResume() {
		if (current != null) {
			moveTo(current, RESUMED);
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (current != null) {
			moveTo(current, PAUSED);
		}
	}

	@Implementation
	protected void dispatchStop() {
		for (String id : started.keySet()) {
			moveTo(id, STOPPED);
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (String id : started.keySet()) {
			moveTo(id, DESTROYED);
		}
	}

	private void moveTo(String id, int state) {
		ActivityController<? extends Activity> controller = started.get(id);
		int now = states.get(id);
		if (now == DESTROYED || now == state) {
			return;
		}
		if (state == RESUMED) {
			if (now == STOPPED) {
				controller.restart().start();
			}
			controller.resume();
		} else {
			if (now == RESUMED) {
				controller.pause();
			}
			if (state >= STOPPED && now < STOPPED) {
				controller.stop();
			}
			if (state == DESTROYED) {
				controller.destroy();
			}
		}
		states.put(id, state);
	}

	private static void createSurfaces(View view) {
		if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
