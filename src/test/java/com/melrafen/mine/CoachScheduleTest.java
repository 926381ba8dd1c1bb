/*
 * Walks the coach's private-class schedule from the month calendar through the two-step add flow,
 * the class detail and the edit screen, checking both the screens and the server rows they change.
 * Step one picks time ranges on a grid of time cells, each by clicking a start cell and then an
 * end cell. Step two lists one row per range, where its date and club are set before upload. The
 * static helpers here truncate dates to midnight, click list rows and pick from the latest list
 * dialog; the group and work tests use them too.
 */
package com.melrafen.mine;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.melrafen.AppTestBase;
import com.melrafen.R;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CalendarHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The coach's private-class schedule; add slots in two steps, edit and cancel a class. */
@RunWith(RobolectricTestRunner.class)
public class CoachScheduleTest extends AppTestBase {

	/**
	 * Midnight of the day n days from today. Formatting to yyyy-MM-dd and parsing back drops the
	 * time, so the result equals dates built from day values; inDays(-3) is three days ago at
	 * 00:00.
	 */
	static Date inDays(int n) throws Exception {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, n);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		return f.parse(f.format(c.getTime()));
	}

	static void clickListItem(ListView list, int position) {
		// Builds the row through the adapter and hands it to performItemClick, so the item
		// listener fires even for rows not yet laid out; the position doubles as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Clicks a row of the list dialog shown last (DialogUtils.showDialogList). */
	static void pickFromDialog(int position) {
		// Takes whichever dialog was shown last, so call it right after the click that opens the
		// list.
		Dialog d = ShadowDialog.getLatestDialog();
		clickListItem((ListView) d.findViewById(R.id.listview), position);
	}

	@Test
	public void scheduleAddEditAndCancel() throws Exception {
		logIn("coach01", "123456");
		final MineCoachScheduleActivity1 sched = Robolectric.buildActivity(MineCoachScheduleActivity1.class).setup().get();
		final Date day = inDays(3);
		// Waits until the first fetch has marked the target day, three days ahead, before
		// selecting it.
		waitUntil(() -> calendar(sched) != null
				&& calendar(sched).getBackgroundForDateTimeMap().containsKey(CalendarHelper.convertDateToDateTime(day)));
		calendar(sched).getCaldroidListener().onSelectDate(day, null);
		final MineCoachScheduleLookActivity look = next(sched, MineCoachScheduleLookActivity.class);
		waitUntil(() -> shows(look, "增肌私教"));

		// step 1: one range, 14:00 to 14:50 (cells 48 to 52)
		look.findViewById(R.id.btn_add).performClick();
		MineCoachAddSchuleActivity add1 = next(look, MineCoachAddSchuleActivity.class);
		GridView grid = (GridView) add1.findViewById(R.id.gridView);
		// A range takes two clicks, first the start cell and then the end cell. At ten minutes a
		// cell, cell 48 starts at 14:00 and cell 52 is the slot ending at 14:50.
		grid.performItemClick(grid.getChildAt(48), 48, 48);
		grid.performItemClick(grid.getChildAt(52), 52, 52);
		add1.findViewById(R.id.btnNext).performClick();
		// step 2: moved to the next day, club chosen, then upload
		final MineCoachAddSchule2Activity add2 = next(add1, MineCoachAddSchule2Activity.class);
		// The adapter is set only once step 2 has built one row per range.
		waitUntil(() -> ((ListView) add2.findViewById(R.id.courseList)).getAdapter() != null);
		ListView rows = (ListView) add2.findViewById(R.id.courseList);
		// Sets the first row's date to four days ahead, moving the slot off the day it was picked
		// on.
		CoachWorkTest.pickDate(add2, rows.getChildAt(0).findViewById(R.id.layout_time), 4);
		rows.getChildAt(0).findViewById(R.id.about_layout_protocol).performClick();
		// Picks the first club in the list dialog that the row opened.
		pickFromDialog(0);
		add2.findViewById(R.id.btnUpload).performClick();
		// The upload finishes step 2 and starts the day list for the slot's new date.
		waitUntil(() -> add2.isFinishing());
		final MineCoachScheduleLookActivity look2 = next(add2, MineCoachScheduleLookActivity.class);
		waitUntil(() -> shows(look2, "14:00 - 14:50"));
		// The day list's title is that day's date as yyyy-MM-dd, here four days ahead.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(inDays(4)), ((android.widget.TextView) look2.findViewById(R.id.tv_title)).getText().toString());

		// edit its name
		clickListItem((ListView) look2.findViewById(R.id.courseList), 0);
		final MineCoachCourseDetailActivity detail = next(look2, MineCoachCourseDetailActivity.class);
		// The rated count of the new class is 1, so locking one seat below reaches the upper
		// bound.
		waitUntil(() -> shows(detail, "额定：1"));
		detail.findViewById(R.id.btn_edit).performClick();
		MineEditCoursesActivity edit = next(detail, MineEditCoursesActivity.class);
		edit.findViewById(R.id.about_layout_score).performClick();
		Dialog nameDialog = ShadowDialog.getLatestDialog();
		((EditText) nameDialog.findViewById(R.id.et_content)).setText("晚间增肌");
		// Confirms the new name; the upload below sends it, and the reopened detail shows it.
		nameDialog.findViewById(R.id.btn_ok).performClick();
		// and lock its one seat: ＋ may go up to the bookable count
		edit.findViewById(R.id.about_layout_care).performClick();
		Dialog lockDialog = ShadowDialog.getLatestDialog();
		// btn_max sets the lock to its upper bound, which the reopened edit screen reports as 1人.
		lockDialog.findViewById(R.id.btn_max).performClick();
		lockDialog.findViewById(R.id.btn_ok).performClick();
		edit.findViewById(R.id.btn_upload).performClick();
		final MineCoachCourseDetailActivity detail2 = next(edit, MineCoachCourseDetailActivity.class);
		waitUntil(() -> shows(detail2, "晚间增肌"));

		// cancel it: it stays on the day's list as cancelled
		detail2.findViewById(R.id.btn_edit).performClick();
		final MineEditCoursesActivity edit2 = next(detail2, MineEditCoursesActivity.class);
		// Reopening the edit screen shows that the upload kept the lock.
		assertEquals("1人", ((android.widget.TextView) edit2.findViewById(R.id.tv_suoding)).getText().toString());
		edit2.findViewById(R.id.btn_delete).performClick();
		// Deleting asks for confirmation; confirming finishes the edit screen and opens the day
		// list.
		ShadowDialog.getLatestDialog().findViewById(R.id.lbl_confirm).performClick();
		waitUntil(() -> edit2.isFinishing());
		final MineCoachScheduleLookActivity look3 = next(edit2, MineCoachScheduleLookActivity.class);
		// The cancelled class stays on the list, marked as cancelled and under its edited name.
		waitUntil(() -> shows(look3, "已取消"));
		assertTrue(shows(look3, "晚间增肌"));
	}

	@Test
	public void addingRefusesNoRangeOverlapsAndPastSlots() throws Exception {
		logIn("coach01", "123456");
		// Three days ago: the grid accepts slots on a past date, and only the server's upload
		// check refuses them.
		String past = new SimpleDateFormat("yyyy-MM-dd").format(inDays(-3));
		final MineCoachAddSchuleActivity add1 = Robolectric.buildActivity(MineCoachAddSchuleActivity.class,
				new android.content.Intent().putExtra("date", past)).setup().get();
		// Next with no range picked is refused with a prompt and stays on step 1.
		add1.findViewById(R.id.btnNext).performClick();
		waitUntil(() -> shows(add1, "请添加时间段!"));
		GridView grid = (GridView) add1.findViewById(R.id.gridView);
		grid.performItemClick(grid.getChildAt(48), 48, 48);
		grid.performItemClick(grid.getChildAt(52), 52, 52);
		// Clears the earlier prompt so the wait below sees only the overlap message.
		de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
		// Cells 40 to 50 (12:40 to 14:30) overlap the 48–52 range just added, so this second range
		// is refused.
		grid.performItemClick(grid.getChildAt(40), 40, 40);
		grid.performItemClick(grid.getChildAt(50), 50, 50);
		waitUntil(() -> shows(add1, "此时间段已有课程，不能重复！"));

		// Only the first range is carried into step 2, as the single row checked below shows.
		add1.findViewById(R.id.btnNext).performClick();
		final MineCoachAddSchule2Activity add2 = next(add1, MineCoachAddSchule2Activity.class);
		waitUntil(() -> ((ListView) add2.findViewById(R.id.courseList)).getAdapter() != null);
		ListView rows = (ListView) add2.findViewById(R.id.courseList);
		assertEquals(1, rows.getAdapter().getCount());
		rows.getChildAt(0).findViewById(R.id.about_layout_protocol).performClick();
		pickFromDialog(0);
		// Clears earlier prompts so the wait below matches the upload's answer.
		de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
		// The class count before upload, to show that a refused upload adds no class.
		int classes = server.store.all("privateclass").size();
		add2.findViewById(R.id.btnUpload).performClick();
		waitUntil(() -> shows(add2, "操作失败，档期时间不得早于当前时间!"));
		assertEquals(classes, server.store.all("privateclass").size());
	}

	@Test
	public void aRangeEndingOnTheHourAndAOneSlotRangeKeepTheirTimes() throws Exception {
		logIn("coach01", "123456");
		String day = new SimpleDateFormat("yyyy-MM-dd").format(inDays(3));
		final MineCoachAddSchuleActivity add1 = Robolectric.buildActivity(MineCoachAddSchuleActivity.class,
				new android.content.Intent().putExtra("date", day)).setup().get();
		GridView grid = (GridView) add1.findViewById(R.id.gridView);
		// 15:00 to 16:00 (cells 54 to 59), then 17:00 to 17:10 (cell 66 twice)
		grid.performItemClick(grid.getChildAt(54), 54, 54);
		// Cell 59 is the hour's last slot, 15:50 to 16:00, so the range must end at 16:00, the
		// next hour, as the label checked below shows.
		grid.performItemClick(grid.getChildAt(59), 59, 59);
		assertTrue(shows(add1, "16:00"));
		// Clicking the same cell twice makes a one-cell range, with start and end in one slot.
		grid.performItemClick(grid.getChildAt(66), 66, 66);
		grid.performItemClick(grid.getChildAt(66), 66, 66);
		add1.findViewById(R.id.btnNext).performClick();
		final MineCoachAddSchule2Activity add2 = next(add1, MineCoachAddSchule2Activity.class);
		waitUntil(() -> ((ListView) add2.findViewById(R.id.courseList)).getAdapter() != null);
		// Row 1 holds the later range, the one at 17:00.
		android.view.View row = ((ListView) add2.findViewById(R.id.courseList)).getChildAt(1);
		// A one-cell range ends ten minutes after its start.
		assertEquals("17:00", ((android.widget.TextView) row.findViewById(R.id.btn_start)).getText().toString());
		assertEquals("17:10", ((android.widget.TextView) row.findViewById(R.id.btn_end)).getText().toString());
	}

	/**
	 * The Caldroid month view inside the schedule screen; null until the fragment is attached.
	 */
	static CaldroidFragment calendar(MineCoachScheduleActivity1 a) {
		return (CaldroidFragment) a.getSupportFragmentManager().findFragmentById(R.id.calendar1);
	}
}
