package com.melrafen.book;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melrafen.AppTestBase;
import com.melrafen.R;
import com.melrafen.login.LoginActivity;
import com.melrafen.mine.MineCourseDetailActivity;
import com.melrafen.utils.Constant;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CalendarHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import clubserver.Store;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import hirondelle.date4j.DateTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Group classes by club and day, by place and date, and sharing a booking. */
@RunWith(RobolectricTestRunner.class)
public class GroupBookingTest extends AppTestBase {

	@Before
	public void logInAsMember() throws Exception {
		Crouton.cancelAllCroutons();
		// Every test books as the seeded member, whose store GUID is M0001, with 100 beans.
		logIn("zhangsan", "123456");
	}

	@Test
	public void bookAndCancelAGroupClassFromTheClubsDayList() throws Exception {
		BookGroupActivity clubs = clubsScreen();
		waitUntil(() -> shows(clubs, "美乐健身中心店"));
		ListView clubList = (ListView) clubs.findViewById(R.id.bookGroupList);
		// Tapping the first club opens its day screen, which starts on today, a day without
		// classes.
		clubList.performItemClick(row(clubList, 0), 0, 0);
		BookGroupActivity2 day = next(clubs, BookGroupActivity2.class);
		waitUntil(() -> day.findViewById(R.id.coursecard_layout).isShown());

		pickDay(day, 1);
		ListView list = (ListView) day.findViewById(R.id.bookGroupList);
		waitUntil(() -> shows(day, "有氧操") && shows(day, "已预约 0/额定 20") && shows(day, "王教练"));
		// Booking and cancelling use the same button; the confirm question shows which action it
		// performs.
		row(list, 0).findViewById(R.id.tv_course_order).performClick();
		confirm("您确定要预约这节课程吗？");
		waitUntil(() -> shows(day, "已预约 1/额定 20"));
		Store.Row order = server.store.find("order", "CLASS", "G0001");
		assertEquals("M0001", order.s("MEMBER"));
		assertEquals("1", order.s("CLASS_TYPE"));
		// Booking this class costs 10 beans: 100 before, 90 after.
		assertEquals("90", server.store.find("member", "GUID", "M0001").s("BEAN"));
		// After a booking, a share dialog stays open over the list; dismiss it before tapping
		// again.
		ShadowDialog.getLatestDialog().dismiss();

		row(list, 0).findViewById(R.id.tv_course_order).performClick();
		confirm("您确定要取消预约这节课程吗？");
		waitUntil(() -> shows(day, "取消成功!") && shows(day, "已预约 0/额定 20"));
		assertNull(server.store.find("order", "CLASS", "G0001"));
		// Cancelling removes the order and refunds all 10 beans.
		assertEquals("100", server.store.find("member", "GUID", "M0001").s("BEAN"));

		// the class detail shows the beans that signing in earns
		row(list, 0).findViewById(R.id.layout_order).performClick();
		MineCourseDetailActivity detail = next(day, MineCourseDetailActivity.class);
		waitUntil(() -> ((TextView) detail.findViewById(R.id.bean_qiandao)).getText().toString().equals("+5"));
	}

	@Test
	public void aDayWithoutClassesShowsNoneOfTheDayBefore() throws Exception {
		BookGroupActivity2 day = dayScreen("C0001");
		pickDay(day, 1);
		// Tomorrow's list has classes, so the empty-day card is hidden.
		waitUntil(() -> shows(day, "有氧操") && !day.findViewById(R.id.coursecard_layout).isShown());
		pickDay(day, 0);
		waitUntil(() -> day.findViewById(R.id.coursecard_layout).isShown());
		// Today's empty card must not leave tomorrow's rows visible.
		assertTrue(!shows(day, "有氧操"));
	}

	@Test
	public void bookAGroupClassThroughThePlacesCalendar() throws Exception {
		BookGroupActivity2 day = dayScreen("C0001");
		day.findViewById(R.id.btn_query).performClick();
		BookGroupPlaceActivity places = next(day, BookGroupPlaceActivity.class);
		// The place row shows its next class, two days ahead at 18:30.
		waitUntil(() -> shows(places, "单车房") && shows(places, "最近课程：" + date(2) + " 18:30:00"));
		ListView placeList = (ListView) places.findViewById(R.id.bookGroupPlaceList);
		placeList.performItemClick(row(placeList, 1), 1, 1);

		BookCoachCalendarActivity1 calendar = next(places, BookCoachCalendarActivity1.class);
		CaldroidFragment cal = calendarOf(calendar);
		assertTrue(cal.getBackgroundForDateTimeMap().containsKey(dateTime(2)));
		// Exactly one date is marked on the calendar: the class day, today + 2.
		assertEquals(1, cal.getBackgroundForDateTimeMap().size());
		clickDate(cal, 2);

		BookOrderCourseActivity courses = next(calendar, BookOrderCourseActivity.class);
		waitUntil(() -> shows(courses, "动感单车") && shows(courses, "已预约 0/额定 2"));
		ListView list = (ListView) courses.findViewById(R.id.courseList);
		row(list, 0).findViewById(R.id.tv_course_order).performClick();
		confirm("您确定要预约这节课程吗?");
		// Waits both for the order row and for the share dialog that follows a booking.
		waitUntil(() -> server.store.find("order", "CLASS", "G0002") != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.img_weixin) != null);
		// The day screen is paused and resumed, as when the member returns to it; its list for the
		// class day must then show 1 of 2 booked.
		dayScreen.pause().resume();
		pickDay(day, 2);
		waitUntil(() -> shows(day, "动感单车") && shows(day, "已预约 1/额定 2"));
	}

	@Test
	public void shareABookedClassAndDrawThePrizeKey() throws Exception {
		BookGroupActivity2 day = dayScreen("C0002");
		pickDay(day, 1);
		ListView list = (ListView) day.findViewById(R.id.bookGroupList);
		waitUntil(() -> shows(day, "瑜伽") && shows(day, "已预约 0/额定 15"));
		row(list, 0).findViewById(R.id.tv_course_order).performClick();
		confirm("您确定要预约这节课程吗？");
		waitUntil(() -> shows(day, "已预约 1/额定 15"));
		// Each booked order carries a PRIZE_KEY, and sharing is what registers that key in the
		// prizekey table.
		String prizeKey = server.store.find("order", "CLASS", "G0003").s("PRIZE_KEY");

		Dialog share = ShadowDialog.getLatestDialog();
		assertNull(server.store.find("prizekey", "PRIZE_KEY", prizeKey));
		share.findViewById(R.id.img_weixin).performClick();
		waitUntil(() -> server.store.find("prizekey", "PRIZE_KEY", prizeKey) != null);
		waitUntil(() -> {
			// idleFor moves the looper clock on by 200 ms per try, so delayed posts can run;
			// idleMainLooper alone runs only what is already due.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return shows(day, "抽奖请求已发送到服务器，请等待抽奖!");
		});
		// The registered key points back to the booked class.
		assertEquals("G0003", server.store.find("prizekey", "PRIZE_KEY", prizeKey).s("CLASS"));
	}

	@Test
	public void refusedGroupBookingsAndAnExpiredToken() throws Exception {
		BookGroupActivity2 day = dayScreen("C0001");
		pickDay(day, 3);
		ListView list = (ListView) day.findViewById(R.id.bookGroupList);
		waitUntil(() -> shows(day, "普拉提"));
		row(list, 0).findViewById(R.id.tv_course_order).performClick();
		confirm("您确定要预约这节课程吗？");
		// The server refuses this booking with a not-enough-beans message and stores no order.
		waitUntil(() -> shows(day, "预约失败，健身豆不足!"));
		assertNull(server.store.find("order", "CLASS", "G0004"));

		// AppTestBase resets Constant.UTOKEN before the next test.
		Constant.UTOKEN = "expired";
		BookGroupActivity clubs = clubsScreen();
		// A rejected token closes the screen and sends the member to the login screen.
		waitUntil(() -> clubs.isFinishing());
		Intent login = Shadows.shadowOf(clubs).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}

	/** The clubs screen as the member page's "book" button opens it. */
	private static BookGroupActivity clubsScreen() {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), BookGroupActivity.class);
		intent.putExtra(Constant.ACTIVITY_FROM, Constant.ACTIVITY_BOOKPTACTIVITY);
		return Robolectric.buildActivity(BookGroupActivity.class, intent).setup().get();
	}

	/**
	 * Controller of the most recent day screen opened, kept so that a test can pause and resume
	 * it.
	 */
	private ActivityController<BookGroupActivity2> dayScreen;

	/** A club's day screen as BookGroupActivity opens it. */
	private BookGroupActivity2 dayScreen(String club) throws Exception {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), BookGroupActivity2.class);
		intent.putExtra("clubGuId", club);
		intent.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_G);
		// setup creates, starts, resumes and shows the activity; the wait below then holds until
		// today's empty card appears.
		dayScreen = Robolectric.buildActivity(BookGroupActivity2.class, intent).setup();
		BookGroupActivity2 day = dayScreen.get();
		waitUntil(() -> day.findViewById(R.id.coursecard_layout).isShown());
		return day;
	}

	static void pickDay(Activity screen, int daysFromToday) {
		// The strip is the horizontal scroller's first child; its child at index n is the day n
		// days after today, with 0 being today.
		ViewGroup strip = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.horizon_listview)).getChildAt(0);
		strip.getChildAt(daysFromToday).performClick();
	}

	/** The list's row once it is laid out. */
	static View row(ListView list, int i) throws Exception {
		// getChildAt counts only the rows on screen, so i is counted from the first visible row.
		waitUntil(() -> list.getChildCount() > i);
		return list.getChildAt(i);
	}

	/** Checks the question of the open confirm dialog and confirms it. */
	static void confirm(String question) {
		// Uses the newest dialog, so call this right after the tap that opens the confirm dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(question, ((TextView) dialog.findViewById(R.id.lbl_msg)).getText().toString());
		dialog.findViewById(R.id.lbl_confirm).performClick();
	}

	static CaldroidFragment calendarOf(BookCoachCalendarActivity1 calendar) throws Exception {
		// Waits until the fragment is attached and has created its month pager.
		waitUntil(() -> calendar.getSupportFragmentManager().findFragmentById(R.id.calendar1) != null
				&& ((CaldroidFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.calendar1))
						.getDateViewPager() != null);
		return (CaldroidFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.calendar1);
	}

	/** Taps the cell of today + days on the month page shown. */
	static void clickDate(CaldroidFragment cal, int days) {
		// The pager's current item is taken modulo NUMBER_OF_PAGES to index the fragment list.
		int page = cal.getDateViewPager().getCurrentItem() % CaldroidFragment.NUMBER_OF_PAGES;
		android.widget.GridView grid = cal.getFragments().get(page).getGridView();
		int cell = ((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList().indexOf(dateTime(days));
		// -1 means the date is not in the grid of the page shown.
		assertTrue(cell >= 0);
		// A null view is passed, so only the position and id reach the listener.
		grid.performItemClick(null, cell, cell);
	}

	static String date(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		// Formatted in the default time zone, to match the yyyy-MM-dd text that the places screen
		// shows.
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	static DateTime dateTime(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		// Returns a date4j DateTime, the key type of the calendar's background map and of its date
		// list.
		return CalendarHelper.convertDateToDateTime(c.getTime());
	}
}
