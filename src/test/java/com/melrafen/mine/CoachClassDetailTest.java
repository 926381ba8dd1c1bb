/*
 * Tests a private class as coach01 sees it: locking seats, cancelling a booking, editing remarks
 * and booking a member through the register screen, plus the refusals that screen gives and the
 * one-hour sign-in window. open builds the detail with the extras the day list sends and waits for
 * it to load. listDialog, seats and members give other tests in the package access to the dialog,
 * the seat grid and the member list. Changes are checked both on screen and in server.store rows,
 * such as LOCKED_NUM and the remaining counts on course card K0001.
 */
package com.melrafen.mine;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.melrafen.AppTestBase;
import com.melrafen.R;
import com.melrafen.more.MyAccount_ModifyIntroActivity;
import com.melrafen.utils.Constant;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import clubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A private class in the coach's view: seats, sign-in, cancel, remarks, booking a member. */
@RunWith(RobolectricTestRunner.class)
public class CoachClassDetailTest extends AppTestBase {

	@Before
	public void coach() throws Exception {
		logIn("coach01", "123456");
	}

	/** The detail as the day list opens it. */
	static ActivityController<MineCoachCourseDetailActivity> open(String classGuid) throws Exception {
		// RECYCLE_STATE "0" is the value the day list passes for a class that is still active.
		Intent intent = new Intent().putExtra("classGuid", classGuid).putExtra("RECYCLE_STATE", "0");
		final ActivityController<MineCoachCourseDetailActivity> c =
				Robolectric.buildActivity(MineCoachCourseDetailActivity.class, intent).setup();
		// The "额定：" label appears only after the class detail has loaded.
		waitUntil(() -> shows(c.get(), "额定："));
		return c;
	}

	/** The list dialog on screen (DialogUtils.showDialogList), or null. */
	static ListView listDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// getLatestDialog may return a dialog that has already been dismissed, so only a dialog
		// still showing counts. Returning null lets callers poll with waitUntil until one opens.
		return d != null && d.isShowing() ? (ListView) d.findViewById(R.id.listview) : null;
	}

	static GridView seats(MineCoachCourseDetailActivity a) {
		return (GridView) a.findViewById(R.id.grid_member);
	}

	static ListView members(MineCoachCourseDetailActivity a) {
		return (ListView) a.findViewById(R.id.userList);
	}

	@Test
	public void lockCancelRemarkAndBook() throws Exception {
		ActivityController<MineCoachCourseDetailActivity> c = open("PC0101");
		final MineCoachCourseDetailActivity detail = c.get();
		assertTrue(shows(detail, "带好护腕"));
		assertTrue(shows(detail, "已报：1"));
		// With one member booked, the grid holds 2 seat cells. After the cancel below it holds 3.
		assertEquals(2, seats(detail).getAdapter().getCount());

		// lock one of the two free seats
		seats(detail).getAdapter().getView(0, null, seats(detail)).findViewById(R.id.layout_bg).performClick();
		waitUntil(() -> shows(detail, "更新锁定数目成功!"));
		assertEquals("1", server.store.find("privateclass", "GUID", "PC0101").s("LOCKED_NUM"));

		// cancel zhangsan's booking: the row goes, and the seat grid is rebuilt once
		members(detail).getAdapter().getView(0, null, members(detail)).findViewById(R.id.tv_status_yuyue).performClick();
		// The cancel asks for confirmation, and lbl_confirm accepts it.
		ShadowDialog.getLatestDialog().findViewById(R.id.lbl_confirm).performClick();
		waitUntil(() -> shows(detail, "已报：0"));
		assertEquals(0, members(detail).getAdapter().getCount());
		assertEquals(3, seats(detail).getAdapter().getCount());
		// the edit screen gets the locked count (1), not the booked one (0)
		detail.findViewById(R.id.btn_edit).performClick();
		MineEditCoursesActivity edit = next(detail, MineEditCoursesActivity.class);
		assertEquals("1人", ((android.widget.TextView) edit.findViewById(R.id.tv_suoding)).getText().toString());

		// remarks
		detail.findViewById(R.id.layout_instruction).performClick();
		final MyAccount_ModifyIntroActivity intro = next(detail, MyAccount_ModifyIntroActivity.class);
		((EditText) intro.findViewById(R.id.et_intro)).setText("自备毛巾");
		intro.findViewById(R.id.btn_ok).performClick();
		waitUntil(() -> intro.isFinishing());
		// Pausing and resuming makes the detail fetch the class again, so the new remark appears.
		c.pause().resume();
		waitUntil(() -> shows(detail, "自备毛巾"));

		// book zhangsan again with his course card
		detail.findViewById(R.id.option_register).performClick();
		final MineCoachRegisterMemActivity reg = next(detail, MineCoachRegisterMemActivity.class);
		((EditText) reg.findViewById(R.id.et_memberid)).setText("100001");
		reg.findViewById(R.id.btn_ok).performClick();
		waitUntil(() -> listDialog() != null);
		int left = server.store.find("coursecard", "GUID", "K0001").i("ORDER_REMAIN_NUM");
		// Each card in the dialog is listed as its name, then its remaining bookings and a slash.
		// The remaining count is read from the store so the prefix can be matched exactly.
		assertTrue(((String) listDialog().getAdapter().getItem(0)).startsWith("私教10次卡 " + left + "/"));
		CoachScheduleTest.pickFromDialog(0);
		waitUntil(() -> reg.isFinishing());
		// Booking a member uses up one of the card's remaining bookings.
		assertEquals(left - 1, server.store.find("coursecard", "GUID", "K0001").i("ORDER_REMAIN_NUM"));
		c.pause().resume();
		waitUntil(() -> shows(detail, "已报：1"));
		assertTrue(shows(detail, "张三"));
	}

	@Test
	public void bookingIsRefusedForUnknownIdsAndUsedUpCards() throws Exception {
		// the coach's own class (seats free, lisi not on it)
		Intent intent = new Intent().putExtra("classGuid", "PC0101").putExtra("clubGuid", "C0001");
		// The register screen is opened directly with the class and club extras it reads.
		final MineCoachRegisterMemActivity reg = Robolectric.buildActivity(MineCoachRegisterMemActivity.class, intent).setup().get();
		((EditText) reg.findViewById(R.id.et_memberid)).setText("999999");
		reg.findViewById(R.id.btn_ok).performClick();
		waitUntil(() -> shows(reg, "没有查询到该用户!"));
		Crouton.cancelAllCroutons();

		// found by name in the coach's clients; lisi's only card has no bookings left
		((EditText) reg.findViewById(R.id.et_member_name)).setText("李四");
		reg.findViewById(R.id.tv_search).performClick();
		final ListView list = (ListView) reg.findViewById(R.id.lv_subject_list);
		// The footer is subtracted from the count, leaving exactly one matching client.
		waitUntil(() -> list.getCount() - list.getFooterViewsCount() == 1);
		// Clicking the row with a null view is enough to copy the client's id, 100002, into the id
		// field.
		list.performItemClick(null, 0, 0);
		assertEquals("100002", ((EditText) reg.findViewById(R.id.et_memberid)).getText().toString());
		reg.findViewById(R.id.btn_ok).performClick();
		waitUntil(() -> listDialog() != null);
		CoachScheduleTest.pickFromDialog(0);
		waitUntil(() -> shows(reg, "剩余课时或剩余预约数不足"));
		// A refused booking leaves the register screen open.
		assertFalse(reg.isFinishing());

		// a search that fails (the login has run out) shows none of the rows found before
		Constant.UTOKEN = "expired";
		((EditText) reg.findViewById(R.id.et_member_name)).setText("张三");
		reg.findViewById(R.id.tv_search).performClick();
		// The empty layout is shown once the failed search has cleared the list.
		waitUntil(() -> reg.findViewById(R.id.no_member_layout).isShown());
		assertEquals(0, list.getCount() - list.getFooterViewsCount());
	}

	@Test
	public void signInOnlyWithinAnHourOfTheClass() throws Exception {
		// a past class: zhangsan signed, lisi (female) not, and too late to sign her in
		final MineCoachCourseDetailActivity past = open("PC0102").get();
		// Waits until the sign-in states of the members have loaded.
		waitUntil(() -> shows(past, "已签到"));
		assertTrue(shows(past, "女 | "));
		// Row 1 is lisi, the member who has not signed in.
		View lisi = members(past).getAdapter().getView(1, null, members(past));
		lisi.findViewById(R.id.tv_status_qiandao).performClick();
		waitUntil(() -> shows(past, "请在开课前后1小时内为其签到"));

		// a class that started ten minutes ago
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		// The class started 10 minutes ago (600000 ms) and ends in 50 minutes (3000000 ms), so now
		// falls inside the sign-in window.
		server.store.add("privateclass", new Store.Row().set("GUID", "PCNOW").set("CLUB", "C0001").set("TRAINER", "T0001")
				.set("NAME", "私教课").set("START_TIME", f.format(new Date(now - 600000))).set("END_TIME", f.format(new Date(now + 3000000)))
				.set("LIMIT_NUM", 1).set("RECYCLE_STATE", 0));
		server.store.add("order", new Store.Row().set("GUID", "ONOW").set("CLASS", "PCNOW").set("MEMBER", "M0001").set("CARD", "K0001")
				.set("ORDER_TIME", f.format(new Date(now - 86400000))).set("SIGN_STATE", 0).set("SCORE_STATE", 0));
		Crouton.cancelAllCroutons();
		// Remaining classes are read before the sign-in, which uses up one of them.
		final int left = server.store.find("coursecard", "GUID", "K0001").i("CLASS_REMAIN_NUM");
		final MineCoachCourseDetailActivity detail = open("PCNOW").get();
		members(detail).getAdapter().getView(0, null, members(detail)).findViewById(R.id.tv_status_qiandao).performClick();
		waitUntil(() -> shows(detail, "教练代签到成功!"));
		waitUntil(() -> shows(detail, "已签到"));
		assertEquals(left - 1, server.store.find("coursecard", "GUID", "K0001").i("CLASS_REMAIN_NUM"));
	}
}
