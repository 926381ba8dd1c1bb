package com.melrafen.mine;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrafen.AppTestBase;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Helpers of the member-screen tests: list rows and messages that show after a delay (Crouton queues). */
abstract class MemberScreens extends AppTestBase {

	/** Crouton's queue outlives a test, but the looper messages that would empty it do not. */
	@Before
	public void clearCroutons() {
		Crouton.cancelAllCroutons();
	}

	/** Clicks a row of a list once it has rows: the row's own click listener, else the list's item listener. */
	static void clickRow(ListView list, int position) throws Exception {
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		View row = list.getAdapter().getView(position, null, list);
		if (!row.performClick()) {
			list.performItemClick(row, position, position);
		}
	}

	static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** The latest dialog, once one holding a view of this id shows (progress dialogs come and go between). */
	static Dialog dialogWith(int id) throws Exception {
		waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(id) != null;
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Waits, letting the clock run, until a visible TextView of the activity holds the text. */
	static void waitShows(Activity activity, String text) throws Exception {
		waitUntil(() -> {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			return shows(activity, text);
		});
	}
}
