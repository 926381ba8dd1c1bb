package com.melrafen.more;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import com.melrafen.AppTestBase;
import com.melrafen.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/** Steps shared by the more tab's tests. */
public abstract class MoreTestBase extends AppTestBase {

	/** The more tab as MainActivity starts it (new Intent(this, MoreActivity.class)). */
	static MoreActivity moreTab() {
		return Robolectric.buildActivity(MoreActivity.class).setup().get();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Taps a row of the open DialogUtils.showDialogList dialog. */
	static void pickFromList(int position) {
		((ListView) dialog().findViewById(R.id.listview)).performItemClick(null, position, position);
	}

	static void confirmDialog() {
		dialog().findViewById(R.id.lbl_confirm).performClick();
	}

	/** Waits until the screen shows the text (e.g. a Crouton). */
	static void see(final Activity a, final String text) throws Exception {
		// Croutons show one after another, each for seconds: let the clock run while waiting.
		waitUntil(() -> {
			if (shows(a, text)) {
				return true;
			}
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			return false;
		});
	}

	@Before
	public void dropCroutonsOfEarlierTests() {
		Crouton.cancelAllCroutons();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
