/*
 * Drives the personal-training booking screens under Robolectric against the in-test server, then
 * checks rows in the server's store. Each test logs in first. trainerDay opens the trainers list
 * and taps a trainer to reach BookPersonalActivity2, and pickDay picks a day. book and cancel then
 * tap the first class row's order button and answer either the card dialog or the confirm dialog.
 * Assertions read the order table by class id and the coursecard table by card GUID, so the card's
 * ORDER_REMAIN_NUM shows each booking using one class and each cancel returning it.
 */
package com.melrafen.book;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.melrafen.AppTestBase;
import com.melrafen.R;
import com.melrafen.utils.Constant;
import com.roomorama.caldroid.CaldroidFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import clubserver.Store;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import static com.melrafen.book.GroupBookingTest.clickDate;
import static com.melrafen.book.GroupBookingTest.calendarOf;
import static com.melrafen.book.GroupBookingTest.confirm;
import static com.melrafen.book.GroupBookingTest.dateTime;
import static com.melrafen.book.GroupBookingTest.pickDay;
import static com.melrafen.book.GroupBookingTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Personal training with a trainer, booked with a card chosen from the member's payable cards. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTrainingTest extends AppTestBase {

	@Before
	public void logInAsMember() throws Exception {
		// Cancels any Crouton banners still queued, then logs in as the member whose cards these
		// tests book with.
		Crouton.cancelAllCroutons();
		logIn("zhangsan", "123456");
	}

	@Test
	public void bookAndCancelPersonalTrainingWithACard() throws Exception {
		// Trainer 0 on day 1 has class PC0001 with capacity 1 and nothing booked. Card K0001
		// starts with 7 remaining, which is the 7 in the offered label "私教10次卡 7/9".
		BookPersonalActivity2 day = trainerDay(0);
		pickDay(day, 1);
		waitUntil(() -> shows(day, "私教课") && shows(day, "已预约 0/额定 1"));
		book(day, "私教10次卡 7/9");
		// After one booking, the order row points at K0001 with CLASS_TYPE 0, and the card's
		// remaining count drops from 7 to 6.
		Store.Row order = server.store.find("order", "CLASS", "PC0001");
		assertEquals("K0001", order.s("CARD"));
		assertEquals("0", order.s("CLASS_TYPE"));
		assertEquals("6", server.store.find("coursecard", "GUID", "K0001").s("ORDER_REMAIN_NUM"));

		// back later: the booking shows, is cancelled, made again and cancelled again
		BookPersonalActivity2 later = trainerDay(0);
		pickDay(later, 1);
		// A newly opened day screen must show the earlier booking as 1 of 1, so the state comes
		// back from the server.
		waitUntil(() -> shows(later, "已预约 1/额定 1"));
		cancel(later);
		waitUntil(() -> shows(later, "取消成功!"));
		book(later, "私教10次卡 7/9");
		cancel(later);
		// After book, cancel, book, cancel, the order row is gone and the count is back at 7: each
		// cancel returns exactly the one class its booking used.
		assertNull(server.store.find("order", "CLASS", "PC0001"));
		assertEquals("7", server.store.find("coursecard", "GUID", "K0001").s("ORDER_REMAIN_NUM"));
	}

	@Test
	public void aBookingIsCancelledAfterItsCardExpired() throws Exception {
		BookPersonalActivity2 day = trainerDay(0);
		pickDay(day, 1);
		waitUntil(() -> shows(day, "已预约 0/额定 1"));
		book(day, "私教10次卡 7/9");
		Store.Row card = server.store.find("coursecard", "GUID", "K0001");
		String expiry = card.s("EXPIRATION_TIME");
		// The store row's expiry is moved into the past only after the booking exists. The finally
		// block puts the old value back even when cancel throws.
		card.set("EXPIRATION_TIME", "2000-01-01");
		try {
			cancel(day);
		} finally {
			card.set("EXPIRATION_TIME", expiry);
		}
		// Cancelling still succeeds and removes the order even though the card has expired.
		assertNull(server.store.find("order", "CLASS", "PC0001"));
	}

	/** Books the day's first class with the first card offered, which must be the given one. */
	private static void book(BookPersonalActivity2 day, String card) throws Exception {
		row((ListView) day.findViewById(R.id.bookPrivateList), 0).findViewById(R.id.tv_course_order).performClick();
		// The order button on an unbooked row opens the card dialog, and pickCard fails unless the
		// given label is the first card offered.
		pickCard(card);
		// The wait needs both the 1/1 label and a dialog holding img_weixin, the one shown after
		// booking. That dialog is dismissed before the screen is used again.
		waitUntil(() -> shows(day, "已预约 1/额定 1") && ShadowDialog.getLatestDialog().findViewById(R.id.img_weixin) != null);
		ShadowDialog.getLatestDialog().dismiss();
	}

	private static void cancel(BookPersonalActivity2 day) throws Exception {
		// On a booked row the same order button opens a confirm dialog (the one with lbl_msg)
		// instead of the card list. confirm answers it by its message, and the label must fall
		// back to 0/1.
		row((ListView) day.findViewById(R.id.bookPrivateList), 0).findViewById(R.id.tv_course_order).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lbl_msg) != null);
		confirm("您确定要取消预约这节课程吗?");
		waitUntil(() -> shows(day, "已预约 0/额定 1"));
	}

	@Test
	public void aFullClassFromTheCalendarAndATrainerWithoutCard() throws Exception {
		BookPersonalActivity2 day = trainerDay(0);
		day.findViewById(R.id.btn_query).performClick();
		BookCoachCalendarActivity1 calendar = next(day, BookCoachCalendarActivity1.class);
		CaldroidFragment cal = calendarOf(calendar);
		// Trainer 0's calendar marks days 1 and 2. Day 2's class PC0002 is already full at 1/1.
		assertTrue(cal.getBackgroundForDateTimeMap().containsKey(dateTime(1)));
		assertTrue(cal.getBackgroundForDateTimeMap().containsKey(dateTime(2)));
		clickDate(cal, 2);
		BookOrderCourseActivity courses = next(calendar, BookOrderCourseActivity.class);
		waitUntil(() -> shows(courses, "私教课") && shows(courses, "已预约 1/额定 1"));
		row((ListView) courses.findViewById(R.id.courseList), 0).findViewById(R.id.tv_course_order).performClick();
		pickCard("私教10次卡 7/9");
		// Booking the full class with the card shows the class-full message, and the store still
		// holds only the one existing order for PC0002.
		waitUntil(() -> shows(courses, "预约失败，该私教课已约满!"));
		assertEquals(1, server.store.where("order", "CLASS", "PC0002").size());
		// Runs the main-looper tasks due within the next 5 seconds before the second trainer is
		// opened.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		BookPersonalActivity2 other = trainerDay(1);
		pickDay(other, 1);
		waitUntil(() -> shows(other, "已预约 0/额定 1"));
		row((ListView) other.findViewById(R.id.bookPrivateList), 0).findViewById(R.id.tv_course_order).performClick();
		// Trainer 1 has a free class, but the member holds no card usable for it. Tapping order
		// shows the no-usable-card message, and no order for PC0003 is written.
		waitUntil(() -> shows(other, "您没有可用于结算的课程卡!"));
		assertNull(server.store.find("order", "CLASS", "PC0003"));
	}

	@Test
	public void trainersOfAClubAndOfACard() throws Exception {
		// Opened from the club page with a club GUID, the trainers screen lists that club's staff.
		// Opened from the card page with a card GUID, it lists the card's allowed trainers. Each
		// list must leave out the other trainer.
		BookPTActivity club = trainers("ClubDetailActivity", "clubGuid", "C0002");
		waitUntil(() -> shows(club, "在职教练") && shows(club, "赵教练") && shows(club, "员工编号：200002"));
		assertTrue(!shows(club, "王教练"));

		BookPTActivity card = trainers("CourseCardDetailActivity", "cardGuid", "K0001");
		waitUntil(() -> shows(card, "可选私人教练") && shows(card, "王教练") && shows(card, "档期排至："));
		assertTrue(!shows(card, "赵教练"));
	}

	/** The trainers list as the member page opens it, then the trainer's day screen. */
	private BookPersonalActivity2 trainerDay(int trainer) throws Exception {
		BookPTActivity trainers = trainers(Constant.ACTIVITY_BOOKPTACTIVITY, null, null);
		// Both trainers must be loaded before the row is tapped. The index is passed as both
		// position and id.
		waitUntil(() -> shows(trainers, "选择私人教练") && shows(trainers, "王教练") && shows(trainers, "赵教练"));
		ListView list = (ListView) trainers.findViewById(R.id.bookPtList);
		list.performItemClick(row(list, trainer), trainer, trainer);
		BookPersonalActivity2 day = next(trainers, BookPersonalActivity2.class);
		// The day screen counts as ready once its card layout is shown.
		waitUntil(() -> day.findViewById(R.id.coursecard_layout).isShown());
		return day;
	}

	private static BookPTActivity trainers(String from, String key, String value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookPTActivity.class);
		intent.putExtra(Constant.ACTIVITY_FROM, from);
		// key is optional: with null, only ACTIVITY_FROM goes into the intent.
		if (key != null) {
			intent.putExtra(key, value);
		}
		return Robolectric.buildActivity(BookPTActivity.class, intent).setup().get();
	}

	/** Waits for the payable cards list, checks its first card and picks it. */
	private static void pickCard(String card) throws Exception {
		waitUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.listview) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView cards = (ListView) dialog.findViewById(R.id.listview);
		// Item 0 of the adapter is compared as the label string, so a different first card fails
		// here before anything is chosen.
		assertEquals(card, cards.getAdapter().getItem(0));
		cards.performItemClick(row(cards, 0), 0, 0);
	}
}
