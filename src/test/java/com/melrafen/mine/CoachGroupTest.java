/*
 * Drives the coach's group-class screens against the seeded server. The month calendar hands a
 * chosen day to the day list, whose rows open the class detail, whose member rows open sign-in.
 * Every test first logs in as coach01 through the @Before method, then waits for text to appear,
 * because the screens fill in only after their requests answer. The detail helper rebuilds the
 * detail screen from an intent carrying the day list's extras, so a test can reopen a class after
 * server rows change. Assertions read server.store directly to confirm that bookings and sign-ins
 * reached the server.
 */
package com.melrafen.mine;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.melrafen.AppTestBase;
import com.melrafen.R;
import com.melrafen.utils.Constant;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CalendarHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import clubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The coach's group-class schedule, class detail with members, sign-in, booking and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class CoachGroupTest extends AppTestBase {

	/**
	 * Runs before each test, so every test starts logged in as coach01.
	 */
	@Before
	public void coach() throws Exception {
		logIn("coach01", "123456");
	}

	/**
	 * Member rows are rendered through this list's adapter with getView, which gives a row view
	 * whether or not it has been laid out.
	 */
	static ListView members(CoachGroupCourseDetailActivity a) {
		return (ListView) a.findViewById(R.id.lv_member);
	}

	/** The detail as the day list opens it. */
	static CoachGroupCourseDetailActivity detail(String classGuid) throws Exception {
		// The extras match what the day list passes: the class id, the logged-in user's GUID as
		// memberGuid, and the group course type.
		Intent intent = new Intent().putExtra("classGuid", classGuid).putExtra("memberGuid", Constant.GUID)
				.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_G);
		final CoachGroupCourseDetailActivity d = Robolectric.buildActivity(CoachGroupCourseDetailActivity.class, intent).setup().get();
		// Returns only after the booked-count label is on screen, so callers can assert on loaded
		// data straight away.
		waitUntil(() -> shows(d, "已预约："));
		return d;
	}

	@Test
	public void scheduleDetailMembersSignInBookAndCancel() throws Exception {
		final MineGroupScheduleActivity1 sched = Robolectric.buildActivity(MineGroupScheduleActivity1.class).setup().get();
		// Tomorrow at midnight; inDays drops the time, so the date matches the calendar's date
		// keys.
		final Date day = CoachScheduleTest.inDays(1);
		// The calendar fragment is attached after setup, so wait until findFragmentById finds it.
		waitUntil(() -> calendar(sched) != null);
		// the first fetch marks this month's days; tomorrow may already be in the next one
		if (new SimpleDateFormat("yyyy-MM").format(day).equals(new SimpleDateFormat("yyyy-MM").format(new Date()))) {
			// Waits only when tomorrow falls in the current month, since the first fetch marks
			// this month's days alone. On the last day of a month the wait is skipped and the day
			// is selected unmarked, where waiting would time out.
			waitUntil(() -> calendar(sched).getBackgroundForDateTimeMap().containsKey(CalendarHelper.convertDateToDateTime(day)));
		}
		// Calls the Caldroid listener directly, as a tap on the cell would; this starts the day
		// list.
		calendar(sched).getCaldroidListener().onSelectDate(day, null);
		final MineGroupScheduleLookActivity look = next(sched, MineGroupScheduleLookActivity.class);
		final ListView classes = (ListView) look.findViewById(R.id.courseList);
		waitUntil(() -> shows(look, "普拉提"));
		// Opens the day's last row; the checks below expect it to be the class with two bookings.
		CoachScheduleTest.clickListItem(classes, classes.getAdapter().getCount() - 1);
		final CoachGroupCourseDetailActivity detail = next(look, CoachGroupCourseDetailActivity.class);
		waitUntil(() -> shows(detail, "已预约：2人"));
		assertTrue(shows(detail, "核心力量训练"));
		// the service sends no photos: the pager shows the default banner
		assertEquals(1, ((ViewPager) detail.findViewById(R.id.viewpager)).getAdapter().getCount());
		// Row 0 has seat number 12, and row 1 has none, so it shows N/A.
		assertTrue(CoachClientsTest.shows(members(detail).getAdapter().getView(0, null, members(detail)), "位置号：12"));
		assertTrue(CoachClientsTest.shows(members(detail).getAdapter().getView(1, null, members(detail)), "位置号：N/A"));

		// marking zhangsan signed in a day ahead is refused
		members(detail).getAdapter().getView(0, null, members(detail)).findViewById(R.id.bt_sign).performClick();
		// The sign-in screen still opens and reports the refusal itself, because the class starts
		// tomorrow.
		final SignGroupCourseActivity sign = next(detail, SignGroupCourseActivity.class);
		waitUntil(() -> shows(sign, "不在签到时间内"));

		// the coach books the class for himself, then cancels
		detail.findViewById(R.id.btnCancelCourse).performClick();
		// The same button books when the coach holds no booking. The order row with MEMBER T0001
		// shows that the booking reached the server.
		waitUntil(() -> shows(detail, "预约成功！"));
		assertNotNull(server.store.find("order", "MEMBER", "T0001"));
		// Reopened so the count is fetched again: the 2 earlier bookings plus the coach's make 3.
		final CoachGroupCourseDetailActivity again = detail("G0101");
		assertTrue(shows(again, "已预约：3人"));
		again.findViewById(R.id.btnCancelCourse).performClick();
		// Cancelling asks for confirmation first; confirming finishes the detail screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.lbl_confirm).performClick();
		waitUntil(() -> again.isFinishing());
		// No order for the coach remains on the server after the cancel.
		assertNull(server.store.find("order", "MEMBER", "T0001"));
	}

	@Test
	public void signInWithinTheHourFromTheListAndByScan() throws Exception {
		// Server timestamps are written as yyyy-MM-dd HH:mm:ss text.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		// The class started 10 minutes ago (600000 ms) and ends in 50 (3000000 ms), so now falls
		// within the hour the test name speaks of.
		server.store.add("groupclass", new Store.Row().set("GUID", "GNOW").set("CLUB", "C0001").set("PLACE", "P0002")
				.set("TRAINER", "T0001").set("NAME", "动感单车").set("START_TIME", f.format(new Date(now - 600000)))
				.set("END_TIME", f.format(new Date(now + 3000000))).set("LIMIT_NUM", 5).set("RECYCLE_STATE", 0));
		// Both members booked a day earlier (86400000 ms) and start unsigned, with SIGN_STATE 0.
		for (String m : new String[] { "M0001", "M0002" }) {
			server.store.add("order", new Store.Row().set("GUID", "ON" + m).set("CLASS", "GNOW").set("MEMBER", m)
					.set("ORDER_TIME", f.format(new Date(now - 86400000))).set("SIGN_STATE", 0).set("SCORE_STATE", 0));
		}
		final CoachGroupCourseDetailActivity detail = detail("GNOW");
		// Row 0 is zhangsan's booking, ONM0001; its sign button leads straight to sign-in.
		members(detail).getAdapter().getView(0, null, members(detail)).findViewById(R.id.bt_sign).performClick();
		final SignGroupCourseActivity sign = next(detail, SignGroupCourseActivity.class);
		waitUntil(() -> sign.findViewById(R.id.success_result).isShown());
		assertTrue(shows(sign, "张三"));
		// The sign-in changes SIGN_STATE on the server from 0 to 1.
		assertEquals("1", server.store.find("order", "GUID", "ONM0001").s("SIGN_STATE"));

		// lisi shows her member code; the scanner hands it on as CaptureActivity does
		Intent scanned = new Intent().putExtra("groupClassGuid", "GNOW").putExtra("trainerGuid", Constant.GUID)
				.putExtra("token", Constant.UTOKEN).putExtra("scanResult", "M0002").putExtra("activityFrom", "CaptureActivity");
		// Built straight from the intent that the scanner would send, so no camera is involved.
		final SignGroupCourseActivity scan = Robolectric.buildActivity(SignGroupCourseActivity.class, scanned).setup().get();
		waitUntil(() -> scan.findViewById(R.id.success_result).isShown());
		assertTrue(shows(scan, "李四"));
		// The same scan a second time is refused with the already-signed-in message.
		final SignGroupCourseActivity twice = Robolectric.buildActivity(SignGroupCourseActivity.class, scanned).setup().get();
		waitUntil(() -> shows(twice, "该会员已签到"));
	}

	@Test
	public void aClassThatFailsToLoadShowsNoOtherClass() throws Exception {
		// Opens a class that loads first, so the checks below show that its title and count do not
		// reach the next screen.
		detail("G0101");
		// a class withdrawn since the day list was loaded: its detail comes back empty
		Intent intent = new Intent().putExtra("classGuid", "G0999").putExtra("memberGuid", Constant.GUID)
				.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_G);
		final CoachGroupCourseDetailActivity gone = Robolectric.buildActivity(CoachGroupCourseDetailActivity.class, intent).setup().get();
		// Right after setup the latest dialog is the loading one. Because no text appears to wait
		// for, its closing marks the end of the failed load.
		final Dialog loading = ShadowDialog.getLatestDialog();
		waitUntil(() -> !loading.isShowing());
		assertFalse(shows(gone, "核心力量训练"));
		assertFalse(shows(gone, "已预约："));
	}

	/**
	 * The Caldroid month view inside the schedule screen; null until the fragment is attached.
	 */
	static CaldroidFragment calendar(MineGroupScheduleActivity1 a) {
		return (CaldroidFragment) a.getSupportFragmentManager().findFragmentById(R.id.calendar1);
	}
}
