/*
 * Exercises the member-side class detail, rating, sign-in code, class record and club detail
 * screens, logged in as wangwu, whose member row M0011 the tests read and change directly in
 * server.store. Each test opens a screen with the intent the app itself would send, or by clicking
 * the home function view. It then waits for the asynchronous load before asserting on view text
 * and on store rows. Two tests restore the rows they change in finally blocks. The class records
 * test also depends on today's date, since it counts records in the last thirty days.
 */
package com.melrafen.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrafen.R;
import com.melrafen.book.BookPTActivity;
import com.melrafen.message.ChatingActivity;
import com.melrafen.utils.Constant;
import com.melrafen.view.ConstructorViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import clubserver.Store;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Class detail (book, cancel, rate, sign-in code, record, club), class records, club detail. */
@RunWith(RobolectricTestRunner.class)
public class ClassesAndClubTest extends MemberScreens {

	/**
	 * A bare Activity serves as the context that starts the detail screens and hosts the home
	 * function view, so next(home, ...) and getNextStartedActivity can pick up what it launched.
	 */
	private Activity home;

	@Before
	public void logInAsMember() throws Exception {
		logIn("wangwu", "123456");
		home = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The class detail as a home course row opens it. */
	private MineCourseDetailActivity detail(String classGuid, String type) throws Exception {
		Intent intent = new Intent(home, MineCourseDetailActivity.class).putExtra(Constant.COURSE_TYPE, type)
				.putExtra("classGuid", classGuid);
		MineCourseDetailActivity detail = Robolectric.buildActivity(MineCourseDetailActivity.class, intent).setup().get();
		// tv_type_2 is filled only once the class detail has come back from the server, so waiting
		// on it means every label asserted afterwards is loaded.
		waitUntil(() -> !((TextView) detail.findViewById(R.id.tv_type_2)).getText().toString().isEmpty());
		return detail;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void bookAGroupClassThenCancelIt() throws Exception {
		Store.Row me = server.store.find("member", "GUID", "M0011");
		MineCourseDetailActivity detail = detail("GM02", Constant.COURSE_TYPE_G);
		assertEquals("尊巴", text(detail, R.id.tv_type_2));
		assertEquals("未预约", text(detail, R.id.tv_status_yuyue));
		// The group class is open, with none of its 20 places taken.
		assertEquals("剩余可预约：20人", text(detail, R.id.tv_eding));
		detail.findViewById(R.id.btnCancelCourse).performClick();
		waitShows(detail, "预约成功！");
		assertEquals("已预约", text(detail, R.id.btnCancelCourse));
		// Booking costs beans: the balance drops from 100 to 90, and the cancel below brings it
		// back to 100.
		assertEquals("90", me.s("BEAN"));

		// A second detail screen reads the class again, now showing 1 booked, and the same button
		// turns into the cancel button.
		MineCourseDetailActivity again = detail("GM02", Constant.COURSE_TYPE_G);
		assertEquals("已预约：1人", text(again, R.id.tv_yibao));
		assertEquals("取消预约", text(again, R.id.btnCancelCourse));
		again.findViewById(R.id.btnCancelCourse).performClick();
		// Cancelling asks for confirmation in a dialog holding lbl_msg. Confirming finishes the
		// detail screen.
		dialogWith(R.id.lbl_msg).findViewById(R.id.lbl_confirm).performClick();
		waitUntil(() -> again.isFinishing());
		assertEquals("100", me.s("BEAN"));
		// The cancel deletes the order row rather than marking it.
		assertNull(server.store.find("order", "CLASS", "GM02"));
	}

	@Test
	public void bookingIsRefusedWithoutEnoughBeans() throws Exception {
		Store.Row me = server.store.find("member", "GUID", "M0011");
		// 5 beans is less than the 10 the booking above took, so the server refuses it. The
		// finally block puts back 100 so other tests see the seeded balance.
		me.set("BEAN", 5);
		try {
			MineCourseDetailActivity detail = detail("GM02", Constant.COURSE_TYPE_G);
			detail.findViewById(R.id.btnCancelCourse).performClick();
			waitShows(detail, "预约失败，健身豆不足!");
			assertNull(server.store.find("order", "CLASS", "GM02"));
		} finally {
			me.set("BEAN", 100);
		}
	}

	@Test
	public void rateASignedClassOnce() throws Exception {
		// GM01 is a class wangwu has already signed in to but not yet rated.
		MineCourseDetailActivity detail = detail("GM01", Constant.COURSE_TYPE_G);
		assertEquals("已签到", text(detail, R.id.tv_status_qiandao));
		assertEquals("未评分", text(detail, R.id.tv_status_pingjia));
		detail.findViewById(R.id.layout_record).performClick();
		// The record link passes the guid of this class's order, OM01, to FitnessRecordActivity.
		assertEquals("OM01", Shadows.shadowOf(detail).getNextStartedActivity().getStringExtra(FitnessRecordActivity.RECORD_ORDER_GUID));
		detail.findViewById(R.id.btn_mark).performClick();
		MineCourseRankActivity rank = next(detail, MineCourseRankActivity.class);
		rank.findViewById(R.id.btn_upload).performClick();
		dialogWith(R.id.lbl_msg).findViewById(R.id.lbl_confirm).performClick();
		waitUntil(() -> rank.isFinishing());
		Store.Row order = server.store.find("order", "GUID", "OM01");
		// A successful rating sets SCORE_STATE to 1 and stores a score of 100.
		assertEquals("1", order.s("SCORE_STATE"));
		assertEquals("100", order.s("SCORE"));
		assertEquals("已评分", text(detail("GM01", Constant.COURSE_TYPE_G), R.id.tv_status_pingjia));

		// Drops the messages of the first rating before the second attempt is made.
		clearCroutons();
		// A rating screen built directly with the same class guid and type. The server refuses a
		// second rating of the same order.
		MineCourseRankActivity twice = Robolectric.buildActivity(MineCourseRankActivity.class,
				new Intent().putExtra("classGuid", "GM01").putExtra("course_type", Constant.COURSE_TYPE_G)).setup().get();
		twice.findViewById(R.id.btn_upload).performClick();
		dialogWith(R.id.lbl_msg).findViewById(R.id.lbl_confirm).performClick();
		waitShows(twice, "评价失败，请重试!");
	}

	/** Rating a private class not yet signed in signs it in with one class of its card, if the card has one left. */
	@Test
	public void rateAPrivateClassWithTheClassesLeftOnItsCard() throws Exception {
		Store.Row card = server.store.find("coursecard", "GUID", "KM01");
		// Marking OM03 unsigned makes the rating also sign the class in, which needs a class left
		// on card KM01. With 0 left, the first upload is refused.
		server.store.find("order", "GUID", "OM03").set("SIGN_STATE", "0");
		card.set("CLASS_REMAIN_NUM", 0);
		MineCourseDetailActivity detail = detail("PM02", Constant.COURSE_TYPE_P);
		detail.findViewById(R.id.btn_mark).performClick();
		MineCourseRankActivity rank = next(detail, MineCourseRankActivity.class);
		rank.findViewById(R.id.btn_upload).performClick();
		dialogWith(R.id.lbl_msg).findViewById(R.id.lbl_confirm).performClick();
		waitShows(rank, "剩余课时不足!");

		card.set("CLASS_REMAIN_NUM", 8);
		rank.findViewById(R.id.btn_upload).performClick();
		dialogWith(R.id.lbl_msg).findViewById(R.id.lbl_confirm).performClick();
		waitUntil(() -> rank.isFinishing());
		// With 8 left, the upload signs the class in with one of them: 8 becomes 7.
		assertEquals("7", card.s("CLASS_REMAIN_NUM"));
		MineCourseDetailActivity rated = detail("PM02", Constant.COURSE_TYPE_P);
		assertEquals("已签到", text(rated, R.id.tv_status_qiandao));
		assertEquals("已评分", text(rated, R.id.tv_status_pingjia));

		clearCroutons();
		// A second rating of the already rated private class fails, and the screen reports a
		// generic error.
		MineCourseRankActivity twice = Robolectric.buildActivity(MineCourseRankActivity.class,
				new Intent().putExtra("classGuid", "PM02").putExtra("course_type", Constant.COURSE_TYPE_P)).setup().get();
		twice.findViewById(R.id.btn_upload).performClick();
		dialogWith(R.id.lbl_msg).findViewById(R.id.lbl_confirm).performClick();
		waitShows(twice, "其他错误!");
	}

	@Test
	public void signInCodeFitnessRecordAndClub() throws Exception {
		MineCourseDetailActivity detail = detail("PM02", Constant.COURSE_TYPE_P);
		assertEquals("王强", text(detail, R.id.tv_couse_coach));
		detail.findViewById(R.id.btn_sign_course).performClick();
		SignQRCodeActivty code = next(detail, SignQRCodeActivty.class);
		ImageView image = (ImageView) code.findViewById(R.id.img_code);
		// The sign-in code image counts as drawn once the ImageView holds a BitmapDrawable.
		waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);

		detail.findViewById(R.id.layout_record).performClick();
		Intent record = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(FitnessRecordActivity.class.getName(), record.getComponent().getClassName());
		assertEquals("OM03", record.getStringExtra(FitnessRecordActivity.RECORD_ORDER_GUID));

		detail.findViewById(R.id.layout_card).performClick();
		// The card row of a private class passes the class's card guid, KM01.
		assertEquals("KM01", next(detail, CourseCardDetailActivity.class).getIntent().getStringExtra("cardGuid"));

		detail.findViewById(R.id.layout_club).performClick();
		ClubDetailActivity club = next(detail, ClubDetailActivity.class);
		// tv_id is filled only after the club detail has loaded.
		waitUntil(() -> !text(club, R.id.tv_id).isEmpty());
		assertEquals("美乐健身中心店", text(club, R.id.tv_club_title));
		assertEquals("场内人数：1", text(club, R.id.tv_changnei));
		assertEquals("还可容纳人数：199", text(club, R.id.tv_eding));
		// The club's pager holds two pages.
		assertEquals(2, ((ViewPager) club.findViewById(R.id.viewpager)).getAdapter().getCount());
		club.findViewById(R.id.layout_phone).performClick();
		// The phone row starts an intent whose data is a tel: URI built from the club's number.
		assertEquals("tel:010-80000001", Shadows.shadowOf(club).getNextStartedActivity().getDataString());
		club.findViewById(R.id.btn_chating).performClick();
		assertEquals(ChatingActivity.class.getName(), Shadows.shadowOf(club).getNextStartedActivity().getComponent().getClassName());
		club.findViewById(R.id.btnLook).performClick();
		Intent trainers = Shadows.shadowOf(club).getNextStartedActivity();
		assertEquals(BookPTActivity.class.getName(), trainers.getComponent().getClassName());
		// The look button opens the trainer list for the club, passing its guid C0001.
		assertEquals("C0001", trainers.getStringExtra("clubGuid"));
	}

	/** A detail shows nothing of the class viewed before it. */
	@Test
	public void aDetailKeepsNothingOfTheClassViewedBefore() throws Exception {
		// Opening GM01 first means any value left over from it would show on the PM02 screen. The
		// group class is then opened again after PM02, which has card KM01, to check that no card
		// guid carries over.
		detail("GM01", Constant.COURSE_TYPE_G);
		assertEquals("", text(detail("PM02", Constant.COURSE_TYPE_P), R.id.bean_yuyue));
		MineCourseDetailActivity group = detail("GM01", Constant.COURSE_TYPE_G);
		group.findViewById(R.id.layout_card).performClick();
		assertNull(Shadows.shadowOf(group).getNextStartedActivity().getStringExtra("cardGuid"));
	}

	@Test
	public void classRecordsOfTheLastThirtyDays() throws Exception {
		// layout_func9 of the member function view built on home opens the class records screen.
		ConstructorViewUtils.getMemberFunctionThreeView(home).findViewById(R.id.layout_func9).performClick();
		CourseRecordActivity records = next(home, CourseRecordActivity.class);
		ListView list = (ListView) records.findViewById(R.id.lv_course_record);
		// Three of the seeded classes fall within the default range of the last thirty days.
		waitUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals("搏击操", rowText(list, 0, R.id.tv_detailclass));
		assertEquals("私教课", rowText(list, 2, R.id.tv_detailclass));
		clickRow(list, 0);
		Intent record = Shadows.shadowOf(records).getNextStartedActivity();
		assertEquals("OM01", record.getStringExtra(FitnessRecordActivity.RECORD_ORDER_GUID));
		// A group-class record opens the fitness record with the group course type and the order
		// guid OM01.
		assertEquals(FitnessRecordActivity.RECORD_GROUP_COURSE, record.getStringExtra(FitnessRecordActivity.RECORD_COURSE_TYPE));

		// a range without classes shows the message instead of an empty list
		records.findViewById(R.id.btn_filter).performClick();
		// Start and end dates are picked with CoachWorkTest's helper. The range chosen holds none
		// of the seeded classes.
		CoachWorkTest.pickDate(records, R.id.tv_start_time, -60);
		CoachWorkTest.pickDate(records, R.id.tv_end_time, -40);
		records.findViewById(R.id.tv_finish).performClick();
		waitUntil(() -> records.findViewById(R.id.rl_no_data).isShown());
		assertTrue(shows(records, "暂无上课记录"));
	}

	/** Thirty records a page; pulling the list appends the next page. */
	@Test
	public void recordsComeThirtyAPageAndPullingAppendsTheNext() throws Exception {
		// 86400000 ms is one day, so every added class falls on yesterday, inside the default
		// thirty-day range.
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
		List<Store.Row> added = new ArrayList<Store.Row>();
		// i runs from 10 to 39, giving 30 classes. Starting at 10 keeps the minute two digits
		// long, so times run from "08:10:00" to "08:39:00".
		for (int i = 10; i < 40; i++) {
			added.add(server.store.add("groupclass", new Store.Row().set("GUID", "GX" + i).set("CLUB", "C0001").set("NAME", "加练" + i)
					.set("START_TIME", yesterday + " 08:" + i + ":00").set("END_TIME", yesterday + " 09:" + i + ":00").set("LIMIT_NUM", 5)));
			// Each added class gets an order for M0011, which is what makes it one of wangwu's
			// records.
			added.add(server.store.add("order", new Store.Row().set("GUID", "OX" + i).set("CLASS", "GX" + i).set("MEMBER", "M0011")));
		}
		try {
			ConstructorViewUtils.getMemberFunctionThreeView(home).findViewById(R.id.layout_func9).performClick();
			CourseRecordActivity records = next(home, CourseRecordActivity.class);
			ListView list = (ListView) records.findViewById(R.id.lv_course_record);
			// 30 added plus 3 seeded makes 33 records, but the first page stops at 30.
			waitUntil(() -> list.getAdapter().getCount() == 30);
			// The newest class comes first: 加练39 starts last, at 08:39.
			assertEquals("加练39", rowText(list, 0, R.id.tv_detailclass));
			// Calls the pull-to-refresh callback directly. It appends the next page, bringing the
			// count to 33, with the newest seeded class at position 30.
			records.onRefreshBegin((PtrFrameLayout) records.findViewById(R.id.record_ptr_frame));
			waitUntil(() -> list.getAdapter().getCount() == 33);
			assertEquals("搏击操", rowText(list, 30, R.id.tv_detailclass));
		} finally {
			for (Store.Row row : added) {
				// Only order rows carry a CLASS key, so each added row is removed from the table
				// it went into.
				server.store.all(row.containsKey("CLASS") ? "order" : "groupclass").remove(row);
			}
		}
	}
}
