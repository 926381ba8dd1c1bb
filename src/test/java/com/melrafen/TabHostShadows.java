package com.melrafen;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lets MainActivity's tabs run under Robolectric as on a device (registered in robolectric.properties).
 * Robolectric's own TabActivity and TabHost shadows hand out a new TabHost that is not the layout's
 * and keep tabs as a list that starts nothing, and ActivityThread.startActivityNow, which
 * LocalActivityManager starts the tab activities with, fails there. So TabActivity, TabHost and
 * TabSpec run unshadowed, and LocalActivityManager builds each tab's activity with an
 * ActivityController: created when its tab is first shown, resumed while its tab is current and the
 * host is resumed, paused when the user leaves the tab or the host, destroyed with the host.
 */
public class TabHostShadows {

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(LocalActivityManager.class)
	public static class LocalActivityManagerShadow {
		@RealObject
		private LocalActivityManager real;
		private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<String, ActivityController<? extends Activity>>();
		private String currentId;
		private boolean hostResumed;
		private boolean childResumed;

		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			if (!id.equals(currentId)) {
				pauseCurrent();
			}
			ActivityController<? extends Activity> child = children.get(id);
			if (child == null) {
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				child = Robolectric.buildActivity(type, intent).create().start().postCreate(null);
				ReflectionHelpers.setField(Activity.class, child.get(), "mParent", ReflectionHelpers.getField(real, "mParent"));
				children.put(id, child);
			}
			currentId = id;
			if (hostResumed && !childResumed) {
				child.resume();
				childResumed = true;
			}
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> child = children.get(id);
			return child == null ? null : child.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return currentId == null ? null : getActivity(currentId);
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected void dispatchResume() {
			hostResumed = true;
			if (currentId != null && !childResumed) {
				children.get(currentId).resume();
				childResumed = true;
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			hostResumed = false;
			pauseCurrent();
		}

		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			pauseCurrent();
			for (ActivityController<? extends Activity> child : children.values()) {
				child.stop().destroy();
			}
			children.clear();
			currentId = null;
		}

		private void pauseCurrent() {
			if (childResumed) {
				children.get(currentId).pause();
				childResumed = false;
			}
		}
	}
}
