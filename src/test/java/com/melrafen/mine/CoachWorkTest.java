package com.melrafen.mine;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.melrafen.AppTestBase;
import com.melrafen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import clubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Work flow, work places, performance; a coach's profile as members see it. */
@RunWith(RobolectricTestRunner.class)
public class CoachWorkTest extends AppTestBase {

	static ListView list(android.app.Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/** Picks the date n days from today in the date dialog that the button opens. */
	static void pickDate(android.app.Activity a, int button, int n) {
		pickDate(a, a.findViewById(button), n);
	}

	static void pickDate(android.app.Activity a, android.view.View button, int n) {
		button.performClick();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, n);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	@Test
	public void workFlowAndWorkPlaces() throws Exception {
		logIn("coach01", "123456");
		final MineCoachWorkFlowActivity flow = Robolectric.buildActivity(MineCoachWorkFlowActivity.class).setup().get();
		final ListView classes = list(flow, R.id.courseList);
		// upcoming only: the two seed classes of the next days, PC0101 and PH01, not the past PC0102
		waitUntil(() -> classes.getAdapter() != null);
		assertEquals(4, classes.getAdapter().getCount());
		assertTrue(CoachClientsTest.shows(classes.getAdapter().getView(2, null, classes), "增肌私教"));
		CoachScheduleTest.clickListItem(classes, 2);
		Intent detail = Shadows.shadowOf(flow).getNextStartedActivity();
		assertEquals(MineCoachCourseDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("PC0101", detail.getStringExtra("classGuid"));

		final MineCoachWorkPlaceActivity places = Robolectric.buildActivity(MineCoachWorkPlaceActivity.class).setup().get();
		waitUntil(() -> shows(places, "美乐健身中心店"));
		CoachScheduleTest.clickListItem(list(places, R.id.bookGroupList), 0);
		Intent club = Shadows.shadowOf(places).getNextStartedActivity();
		assertEquals(ClubDetailActivity.class.getName(), club.getComponent().getClassName());
		assertEquals("C0001", club.getStringExtra("clubGuId"));
	}

	@Test
	public void performanceByCardTypeAndTheClassesBehindACount() throws Exception {
		logIn("coach01", "123456");
		final MinePerformaceActivity perf = Robolectric.buildActivity(MinePerformaceActivity.class).setup().get();
		waitUntil(() -> shows(perf, "美乐健身中心店"));
		// from the day before PC0102 (the member area's classes of coach01 lie further back)
		pickDate(perf, R.id.btn_start, -4);
		pickDate(perf, R.id.btn_end, 0);
		perf.findViewById(R.id.btn_query_data).performClick();
		final ListView rows = list(perf, R.id.dataPerformanceList);
		waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		// booked / not confirmed / invalid / valid over both card types: the class three days ago
		assertEquals("2", ((android.widget.TextView) perf.findViewById(R.id.tv_number1)).getText().toString());
		assertEquals("1", ((android.widget.TextView) perf.findViewById(R.id.tv_number3)).getText().toString());
		android.view.View monthCard = rows.getAdapter().getView(1, null, rows);
		assertTrue(CoachClientsTest.shows(monthCard, "私教月卡"));
		monthCard.findViewById(R.id.tv_seg3).performClick();
		final MinePerformaceDetailActivity invalid = next(perf, MinePerformaceDetailActivity.class);
		waitUntil(() -> shows(invalid, "减脂私教"));
		assertTrue(shows(invalid, "李四 会员"));

		// from ten days back: the member area's classes, on a card of no type, come first as "其他"
		pickDate(perf, R.id.btn_start, -10);
		perf.findViewById(R.id.btn_query_data).performClick();
		waitUntil(() -> rows.getAdapter().getCount() == 3);
		android.view.View other = rows.getAdapter().getView(0, null, rows);
		assertTrue(CoachClientsTest.shows(other, "其他"));
		other.findViewById(R.id.tv_seg4).performClick();
		final MinePerformaceDetailActivity valid = next(perf, MinePerformaceDetailActivity.class);
		waitUntil(() -> shows(valid, "王五 会员"));

		// a range with no classes: the last query's rows and totals go
		pickDate(perf, R.id.btn_start, 20);
		pickDate(perf, R.id.btn_end, 21);
		perf.findViewById(R.id.btn_query_data).performClick();
		waitUntil(() -> rows.getAdapter().getCount() == 0);
		assertFalse(perf.findViewById(R.id.layout_title2).isShown());
	}

	@Test
	public void aRefusedTokenLeadsBackToLogin() throws Exception {
		logIn("coach01", "123456");
		com.melrafen.utils.Constant.UTOKEN = "expired";
		final MineCoachWorkFlowActivity flow = Robolectric.buildActivity(MineCoachWorkFlowActivity.class).setup().get();
		waitUntil(() -> flow.isFinishing());
		assertEquals(com.melrafen.login.LoginActivity.class.getName(),
				Shadows.shadowOf(flow).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void coachProfileAsAMemberSeesIt() throws Exception {
		logIn("zhangsan", "123456");
		Intent intent = new Intent().putExtra("trainerId", "T0001");
		final MineCoachAccountActivity coach = Robolectric.buildActivity(MineCoachAccountActivity.class, intent).setup().get();
		waitUntil(() -> shows(coach, "王教练/王强"));
		assertTrue(shows(coach, "13900000001"));
		assertTrue(shows(coach, "美乐健身中心店"));
		// every class of coach01 at the club that is not cancelled, and everyone booked on one, counted once
		java.util.List<String> classes = new java.util.ArrayList<String>();
		for (Store.Row c : server.store.where("privateclass", "TRAINER", "T0001")) {
			if ("C0001".equals(c.s("CLUB")) && c.i("RECYCLE_STATE") == 0) {
				classes.add(c.s("GUID"));
			}
		}
		java.util.Set<String> members = new java.util.HashSet<String>();
		int bookings = 0;
		for (Store.Row o : server.store.all("order")) {
			if (classes.contains(o.s("CLASS"))) {
				members.add(o.s("MEMBER"));
				bookings++;
			}
		}
		assertTrue(bookings > members.size()); // zhangsan is on two of them
		assertTrue(shows(coach, "学员：" + members.size() + "人 | 累计授课：" + classes.size() + "节"));
	}
}
