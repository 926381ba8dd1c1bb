/*
 * Robolectric tests of the body-measurement screens, run against the test server whose store they
 * read back, using logIn, next, shows and waitUntil from AppTestBase. Each test logs in and opens
 * the measurement list through openList. It then drives the add/edit screen, entering numbers
 * through the keypad helper enter and dates through pick. It checks both what the screens show and
 * the bodyrecord rows in the store. The coach test sets the static trainer flags in Constant, so
 * memberRole clears them after every test to keep later tests in the member role.
 */
package com.melrafen.mine;

import android.app.Activity;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.melrafen.AppTestBase;
import com.melrafen.R;
import com.melrafen.login.LoginActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Body tests — list, add, edit, delete, trend chart; and a member's list in the coach's view. */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest extends AppTestBase {

	/**
	 * Runs after every test, failing ones too, because the role flags are static and would
	 * otherwise carry over into the next test in the same JVM.
	 */
	@After
	public void memberRole() {
		com.melrafen.utils.Constant.IsTrainer = 0;
		com.melrafen.utils.Constant.mTrainerRole = false;
	}

	/** The list as the member page's "measure" button starts it (ViewPagerAdapter: no extras). */
	private static ActivityController<MineMesureActivity> openList(String memberGuid) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MineMesureActivity.class);
		// Only the coach path passes a member guid; the member path leaves the extra out entirely
		// rather than storing a null.
		if (memberGuid != null) {
			intent.putExtra("memberGuid", memberGuid);
		}
		ActivityController<MineMesureActivity> c = Robolectric.buildActivity(MineMesureActivity.class, intent).setup();
		ListView list = (ListView) c.get().findViewById(R.id.measureList);
		// The records arrive asynchronously, so callers must not inspect or click rows until more
		// than one child view has been laid out.
		waitUntil(() -> list.getChildCount() > 1);
		return c;
	}

	/** Taps a value on the add screen and enters it on the keypad dialog. */
	private static void enter(Activity add, int field, String number) {
		add.findViewById(field).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		for (char ch : number.toCharArray()) {
			// Digit buttons are found by resource name, so '7' resolves the id named btn_7; the
			// dot needs its own constant because '.' cannot appear in an id name.
			int id = ch == '.' ? R.id.btn_dot : add.getResources().getIdentifier("btn_" + ch, "id", add.getPackageName());
			d.findViewById(id).performClick();
		}
		// The dialog is taken as the latest one shown, so it must be the keypad opened by the
		// click above; OK writes the typed number into the tapped field.
		d.findViewById(R.id.btn_ok).performClick();
	}

	/** Taps a date and picks the day offset days from today. */
	private static void pick(Activity a, int field, int offset) {
		a.findViewById(field).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		// Calendar months are zero-based and updateDate takes them the same way, so the three
		// values pass through unchanged.
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued main-looper messages so the chosen date reaches the field before the
		// caller reads it.
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Formats today shifted by offset days in the default locale; for example, offset -1 with
	 * "yyyy-MM-dd" gives yesterday, which is the date the add screen is expected to show.
	 */
	private static String day(int offset, String pattern) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat(pattern).format(c.getTime());
	}

	@Test
	public void memberAddsEditsAndDeletesARecord() throws Exception {
		logIn("zhangsan", "123456");
		ActivityController<MineMesureActivity> c = openList(null);
		MineMesureActivity list = c.get();
		// 82 comes from a record that already exists, so its presence shows the list has loaded
		// before anything is added.
		assertTrue(shows(list, "82"));

		list.findViewById(R.id.btn_add).performClick();
		MineMeasureDataAddActivity add = next(list, MineMeasureDataAddActivity.class);
		pick(add, R.id.tv_seg1, -1);
		assertEquals(day(-1, "yyyy-MM-dd"), text(add, R.id.tv_seg1));
		enter(add, R.id.tv_seg2, "72");
		enter(add, R.id.tv_seg3, "18");
		enter(add, R.id.tv_height, "180");
		// The derived percentage is the 18 entered in the third field over the 72 weight: 18 / 72
		// = 0.25, shown with one decimal as "25.0%".
		assertEquals("25.0%", text(add, R.id.tv_seg7));
		add.findViewById(R.id.btn_save).performClick();
		waitUntil(() -> add.isFinishing());
		// remarks left untouched are saved empty, not as the field's prompt
		assertEquals("", server.store.where("bodyrecord", "RECORD_DATE", day(-1, "yyyy-MM-dd")).get(0).s("REMARKS"));

		// Pausing and resuming makes the list fetch again, so the saved record appears without
		// reopening the activity.
		c.pause().resume();
		waitUntil(() -> shows(list, "72"));
		assertTrue(shows(list, "25.0%"));
		// The height of 180 cm gives 72 / (1.80 × 1.80) = 72 / 3.24 = 22.22, the second derived
		// value shown in the row.
		assertTrue(shows(list, "22.22"));
		assertTrue(shows(list, day(-1, "MM月dd")));

		ListView rows = (ListView) list.findViewById(R.id.measureList);
		// Position 0 is the top row, which the next assertions show to be the record just added.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		MineMeasureDataAddActivity edit = next(list, MineMeasureDataAddActivity.class);
		// The edit screen loads the record asynchronously, so the fields are read only after the
		// stored weight has arrived.
		waitUntil(() -> "72".equals(text(edit, R.id.tv_seg2)));
		assertEquals("180", text(edit, R.id.tv_height));
		enter(edit, R.id.tv_seg2, "75");
		edit.findViewById(R.id.btn_save).performClick();
		waitUntil(() -> edit.isFinishing());
		// Editing must also keep the untouched remarks empty.
		assertEquals("", server.store.where("bodyrecord", "RECORD_DATE", day(-1, "yyyy-MM-dd")).get(0).s("REMARKS"));

		c.pause().resume();
		waitUntil(() -> shows(list, "75"));
		assertFalse(shows(list, "72"));

		Crouton.cancelAllCroutons(); // the ones still queued from the add and edit screens
		// Calls the long-click listener as a long press would; confirming its dialog deletes the
		// top record.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.lbl_confirm).performClick();
		waitUntil(() -> shows(list, "删除成功!"));
		assertFalse(shows(list, "75"));
		c.pause().resume();
		// After a fresh fetch the deleted record stays gone, while the record holding 82 remains.
		waitUntil(() -> shows(list, "82"));
		assertFalse(shows(list, "75"));
	}

	@Test
	public void trendOfOneMeasureBetweenTwoPickedDates() throws Exception {
		logIn("zhangsan", "123456");
		MineMesureActivity list = openList(null).get();
		list.findViewById(R.id.btn_analysis).performClick();
		MineMeasureAnalysisActivity analysis = next(list, MineMeasureAnalysisActivity.class);

		// a start date in this year: the picker's range must reach today
		pick(analysis, R.id.btn_start, -60);
		assertEquals(day(-60, "yyyy-MM-dd"), text(analysis, R.id.btn_start));

		((Spinner) analysis.findViewById(R.id.spinner_content)).setSelection(11); // 腰围 B4
		analysis.findViewById(R.id.btn_query_data).performClick();
		LineChart chart = (LineChart) analysis.findViewById(R.id.measure_chart);
		waitUntil(() -> chart.getData() != null);
		LineData data = chart.getData();
		// The x labels are the "MM/dd" dates of the two waist records in range, taken 40 and 20
		// days ago, in date order; each point's x index is its place in that list, so the second
		// point has index 1.
		assertEquals(Arrays.asList(day(-40, "MM/dd"), day(-20, "MM/dd")), data.getXVals());
		assertEquals(88f, data.getDataSet().getYVals().get(0).getVal(), 0.001);
		assertEquals(86f, data.getDataSet().getYVals().get(1).getVal(), 0.001);
		assertEquals(1, data.getDataSet().getYVals().get(1).getXIndex());
		assertEquals("腰围", data.getDataSet().getLabel());

		// weight: the record without a weight is left out
		((Spinner) analysis.findViewById(R.id.spinner_content)).setSelection(0);
		analysis.findViewById(R.id.btn_query_data).performClick();
		// Waits for a new LineData object, because the chart keeps the earlier one until the
		// second query answers.
		waitUntil(() -> chart.getData() != data);
		// Only the two records that have a weight give points, 82 then 80.
		assertEquals(Arrays.asList(82f, 80f), Arrays.asList(chart.getData().getDataSet().getYVals().get(0).getVal(),
				chart.getData().getDataSet().getYVals().get(1).getVal()));

		// no weight since three days ago: the last line goes, and the no-data message shows
		pick(analysis, R.id.btn_start, -3);
		analysis.findViewById(R.id.btn_query_data).performClick();
		waitUntil(() -> shows(analysis, "暂无体测数据记录，请添加!"));
		// With no matching records the chart's data is cleared to null instead of keeping the
		// weight line.
		assertNull(chart.getData());
	}

	@Test
	public void coachSeesAMembersListAndChangesOnlyWhatHeEntered() throws Exception {
		logIn("coach01", "123456");
		// These static flags put the screens into the trainer role; memberRole resets them
		// afterwards.
		com.melrafen.utils.Constant.IsTrainer = 1;
		com.melrafen.utils.Constant.mTrainerRole = true;
		// as MineMemberAccountActivity's "tests" button starts it
		MineMesureActivity list = openList("M0001").get();
		ListView rows = (ListView) list.findViewById(R.id.measureList);
		assertTrue(shows(list, "80"));
		assertTrue(shows(list, "82"));

		// newest first: BR0003 (member, fat only), BR0002 (coach), BR0001 (member)
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		MineMeasureDataAddActivity memberEntered = next(list, MineMeasureDataAddActivity.class);
		waitUntil(() -> "12".equals(text(memberEntered, R.id.tv_seg3)));
		// A record the member entered opens read-only for the coach, with the save button hidden.
		assertFalse(memberEntered.findViewById(R.id.btn_save).isShown());

		rows.performItemClick(rows.getChildAt(1), 1, 1);
		MineMeasureDataAddActivity coachEntered = next(list, MineMeasureDataAddActivity.class);
		waitUntil(() -> "80".equals(text(coachEntered, R.id.tv_seg2)));
		// A record the coach entered keeps its save button, so the coach can change it.
		assertTrue(coachEntered.findViewById(R.id.btn_save).isShown());

		// Clearing the recorded dialogs first means the null below proves that the long press on
		// the member's record opened no dialog at all.
		ShadowDialog.reset();
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(2), 2, 2);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void refusedTokenSendsTheUserToLogin() throws Exception {
		// Sets the session fields directly, without logIn, so the list's first request is refused;
		// the list must then finish and start LoginActivity.
		com.melrafen.utils.Constant.GUID = "M0001";
		com.melrafen.utils.Constant.UTOKEN = "expired";
		MineMesureActivity list = Robolectric.buildActivity(MineMesureActivity.class).setup().get();
		waitUntil(() -> list.isFinishing());
		assertEquals(LoginActivity.class.getName(),
				Shadows.shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}
}
