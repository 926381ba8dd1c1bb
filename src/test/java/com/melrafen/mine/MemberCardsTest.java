/*
 * Robolectric tests of the member's card screens: club cards with their use records, advisors and
 * stop applications, course cards with their history, and paying arrears through a QR payment
 * order. Each test logs in as a member and uses a bare activity as home, from which
 * ConstructorViewUtils builds the member function pages whose entries are clicked. Each activity
 * started from there is followed with next. Assertions check the screens through the MemberScreens
 * helpers rowText, dialogWith and waitShows, and the server store's clubcard and payorder rows, so
 * a screen that writes the wrong data fails on either side.
 */
package com.melrafen.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melrafen.R;
import com.melrafen.login.LoginActivity;
import com.melrafen.utils.Constant;
import com.melrafen.view.ConstructorViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import clubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Club member cards, course cards, paying arrears by a QR order. */
@RunWith(RobolectricTestRunner.class)
public class MemberCardsTest extends MemberScreens {

	/**
	 * A plain activity that serves as context and starter for the function pages; screens opened
	 * from it are fetched with next(home, ...).
	 */
	private Activity home;

	@Before
	public void logInAsMember() throws Exception {
		logIn("wangwu", "123456");
		home = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Walks from the function page through the card list to one card. The wait on the card number
	 * ensures the detail request has filled the screen before callers read any field.
	 */
	private CardInfoActivity openClubCard(int position) throws Exception {
		View page = ConstructorViewUtils.getMemberFunctionTwoView(home);
		page.findViewById(R.id.layout_func8).performClick();
		MemberCardActivity cards = next(home, MemberCardActivity.class);
		clickRow((ListView) cards.findViewById(R.id.memberList), position);
		CardInfoActivity info = next(cards, CardInfoActivity.class);
		waitUntil(() -> !((TextView) info.findViewById(R.id.tv_member_card_id)).getText().toString().isEmpty());
		return info;
	}

	@Test
	public void clubCardListDetailUseRecordsAndAdvisors() throws Exception {
		View page = ConstructorViewUtils.getMemberFunctionTwoView(home);
		page.findViewById(R.id.layout_func8).performClick();
		MemberCardActivity cards = next(home, MemberCardActivity.class);
		ListView list = (ListView) cards.findViewById(R.id.memberList);
		waitUntil(() -> list.getAdapter() != null);
		// This member has two club cards; the second is count-based, with 18 of 20 uses left.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("年卡（正常）", rowText(list, 0, R.id.tv_card_title));
		assertEquals("剩余次数：18/20", rowText(list, 1, R.id.tv_detail));

		CardInfoActivity info = openClubCard(0);
		assertEquals("500011", ((TextView) info.findViewById(R.id.tv_member_card_id)).getText().toString());
		assertEquals("已批准", ((TextView) info.findViewById(R.id.tv_discount_status)).getText().toString());
		// The first card offers no online payment, unlike the second card, whose arrears are paid
		// in payingArrearsCreatesAnOrderThatStaysUnpaid.
		assertEquals(View.GONE, info.findViewById(R.id.tv_pay_online).getVisibility());

		info.findViewById(R.id.layout_func2).performClick();
		MemberCardUseRecordActivity uses = next(info, MemberCardUseRecordActivity.class);
		ListView useList = (ListView) uses.findViewById(R.id.useList);
		waitUntil(() -> useList.getAdapter() != null);
		// A use record with no leave time shows the "not yet signed out" wording instead of an
		// empty time.
		assertEquals("离场时间：尚未退签", rowText(useList, 0, R.id.tv_detail3));
		assertEquals("使用单位：美乐健身中心店", rowText(useList, 0, R.id.tv_detail5));

		info.findViewById(R.id.layout_func3).performClick();
		AdvisorActivity advisors = next(info, AdvisorActivity.class);
		ListView advisorList = (ListView) advisors.findViewById(R.id.memberList);
		waitUntil(() -> advisorList.getAdapter() != null);
		assertEquals("会籍一组", ((TextView) advisors.findViewById(R.id.tv_title1)).getText().toString());
		assertEquals("刘会籍（工号：H001）", rowText(advisorList, 0, R.id.tv_detail));
	}

	@Test
	public void aMemberWithoutClubCardsSeesNoneOfTheLastOnes() throws Exception {
		View page = ConstructorViewUtils.getMemberFunctionTwoView(home);
		page.findViewById(R.id.layout_func8).performClick();
		ListView list = (ListView) next(home, MemberCardActivity.class).findViewById(R.id.memberList);
		waitUntil(() -> list.getAdapter() != null);
		// Switches the session to a user with no club cards while reusing the same page and home.
		// The new list must show the empty-state layout and set no adapter, so none of the
		// previous user's rows remain.
		logIn("coach02", "123456");
		page.findViewById(R.id.layout_func8).performClick();
		MemberCardActivity none = next(home, MemberCardActivity.class);
		waitUntil(() -> none.findViewById(R.id.rl_nomembercard_layout).getVisibility() == View.VISIBLE);
		assertNull(((ListView) none.findViewById(R.id.memberList)).getAdapter());
	}

	@Test
	public void applyForAStopThenCancelIt() throws Exception {
		CardInfoActivity info = openClubCard(0);
		// The first card has two stop times left before the application.
		assertEquals("2", ((TextView) info.findViewById(R.id.tv_card_stop_time)).getText().toString());
		info.findViewById(R.id.layout_func4).performClick();
		StopCardRecordActivity stops = next(info, StopCardRecordActivity.class);
		ListView list = (ListView) stops.findViewById(R.id.useList);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		// The existing stop record is shown as not revoked and not allowed to be revoked.
		assertEquals("未撤销（不允许撤销）", rowText(list, 0, R.id.tv_detail5));

		stops.findViewById(R.id.btn_stop).performClick();
		ApplyStopCardActivity apply = next(stops, ApplyStopCardActivity.class);
		((EditText) apply.findViewById(R.id.et_remarks)).setText("出差");
		apply.findViewById(R.id.btnUpload).performClick();
		waitUntil(() -> apply.isFinishing());
		assertEquals("申请成功！", ShadowToast.getTextOfLatestToast());

		Store.Row card = server.store.find("clubcard", "CLUBCARD_GUID", "CM01");
		// Applying uses one stop time and one stop day: times go 2 to 1 and days 30 to 29, and the
		// cancel below restores both.
		assertEquals("1", card.s("CLUBCARD_STOPTIMES"));
		assertEquals("29", card.s("CLUBCARD_STOPDAYS"));
		// Calls the lifecycle methods directly so that the record list fetches again, as it would
		// when returning to the screen.
		stops.onPause();
		stops.onResume();
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("未撤销(允许撤销)", rowText(list, 1, R.id.tv_detail5));
		// The new application is row 1 and is the one allowed to be revoked; its own cancel button
		// is clicked on a freshly built row view.
		list.getAdapter().getView(1, null, list).findViewById(R.id.btnCancel).performClick();
		waitUntil(() -> !rowText(list, 1, R.id.tv_detail5).startsWith("未撤销"));
		assertEquals("2", card.s("CLUBCARD_STOPTIMES"));
		assertEquals("30", card.s("CLUBCARD_STOPDAYS"));
	}

	@Test
	public void aStopIsRefusedWithoutStopTimesLeft() throws Exception {
		CardInfoActivity info = openClubCard(1);
		info.findViewById(R.id.layout_func4).performClick();
		StopCardRecordActivity stops = next(info, StopCardRecordActivity.class);
		// The visible bingclub_layout shows the record screen has finished loading before the
		// application is tried.
		waitUntil(() -> stops.findViewById(R.id.bingclub_layout).getVisibility() == View.VISIBLE);
		stops.findViewById(R.id.btn_stop).performClick();
		ApplyStopCardActivity apply = next(stops, ApplyStopCardActivity.class);
		apply.findViewById(R.id.btnUpload).performClick();
		waitShows(apply, "停卡次数已用完");
		// The refusal keeps the apply screen open instead of finishing it.
		assertFalse(apply.isFinishing());
	}

	@Test
	public void courseCardListDetailAndHistory() throws Exception {
		View page = ConstructorViewUtils.getMemberFunctionOneView(home);
		page.findViewById(R.id.layout_func4).performClick();
		MineStudentCouseCardActivity cards = next(home, MineStudentCouseCardActivity.class);
		ListView list = (ListView) cards.findViewById(R.id.courseList);
		clickRow(list, 0);
		CourseCardDetailActivity detail = next(cards, CourseCardDetailActivity.class);
		TextView hours = (TextView) detail.findViewById(R.id.tv_card_numbder1);
		waitUntil(() -> !hours.getText().toString().isEmpty());
		// The hours text is the remaining classes over the total, 8 of 10; 600 is the card's
		// arrears.
		assertEquals("8节/10节", hours.getText().toString());
		assertEquals("美乐健身中心店", ((TextView) detail.findViewById(R.id.tv_card_club)).getText().toString());
		assertEquals("600", ((TextView) detail.findViewById(R.id.tv_arrearage_money)).getText().toString());

		detail.findViewById(R.id.btnLook).performClick();
		CourseCardUserHistoryActivity history = next(detail, CourseCardUserHistoryActivity.class);
		ListView used = (ListView) history.findViewById(R.id.useList);
		waitUntil(() -> used.getAdapter() != null && used.getAdapter().getCount() == 2);
		assertEquals("待评分", rowText(used, 1, R.id.tv_state));
		clickRow(used, 1);
		MineCourseDetailActivity classDetail = next(history, MineCourseDetailActivity.class);
		// A history row opens the class detail and passes that class's guid on.
		assertEquals("PM02", classDetail.getIntent().getStringExtra("classGuid"));
	}

	/** The amount dialog, the order, its QR code and the query; nobody pays, so the screen says so. */
	@Test
	public void payingArrearsCreatesAnOrderThatStaysUnpaid() throws Exception {
		CardInfoActivity info = openClubCard(1);
		TextView pay = (TextView) info.findViewById(R.id.tv_pay_online);
		assertEquals(View.VISIBLE, pay.getVisibility());
		pay.performClick();
		Dialog amount = dialogWith(R.id.et_pay_number);
		// The amount dialog is prefilled with what the card owes, 200.
		assertEquals("200", ((TextView) amount.findViewById(R.id.tv_payment)).getText().toString());
		((EditText) amount.findViewById(R.id.et_pay_number)).setText("0");
		amount.findViewById(R.id.tv_payment_commit).performClick();
		// Zero is rejected with a message, and the same dialog takes the next amount.
		waitShows(info, "请输入正确的金额");
		((EditText) amount.findViewById(R.id.et_pay_number)).setText("150");
		amount.findViewById(R.id.tv_payment_commit).performClick();

		Dialog select = dialogWith(R.id.rl_alipay);
		// The selection dialog shows the amount with two decimals and the trade number of the
		// order just written, whose object is this card, CM02.
		assertEquals("150.00", ((TextView) select.findViewById(R.id.tv_payment)).getText().toString());
		String tradeNo = ((TextView) select.findViewById(R.id.tv_payment_id)).getText().toString();
		assertEquals("CM02", server.store.find("payorder", "OUTTRADENO", tradeNo).s("OBJECT"));
		select.findViewById(R.id.rl_alipay).performClick();

		Dialog code = dialogWith(R.id.iv_pay_code);
		// Confirming the code dialog queries the order. Since nobody has paid, the result reports
		// the code as unscanned and the card still owes 200.
		code.findViewById(R.id.lbl_confirm).performClick();
		Dialog result = dialogWith(R.id.tv_result);
		assertEquals("买家尚未扫描二维码", ((TextView) result.findViewById(R.id.tv_result)).getText().toString());
		assertEquals("200", server.store.find("clubcard", "CLUBCARD_GUID", "CM02").s("CLUBCARD_AMOUNT"));
	}

	/** The result dialog's "query again" asks about the same course-card order, which stays unpaid. */
	@Test
	public void courseCardArrearsOrderIsQueriedAgain() throws Exception {
		// Opens the course-card detail directly with the club and card guids instead of going
		// through the lists.
		Intent intent = new Intent(home, CourseCardDetailActivity.class).putExtra("clubGuid", "C0001").putExtra("cardGuid", "KM01");
		CourseCardDetailActivity detail = Robolectric.buildActivity(CourseCardDetailActivity.class, intent).setup().get();
		waitUntil(() -> detail.findViewById(R.id.tv_pay_online).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.tv_pay_online).performClick();
		Dialog amount = dialogWith(R.id.et_pay_number);
		assertEquals("600", ((TextView) amount.findViewById(R.id.tv_payment)).getText().toString());
		amount.findViewById(R.id.tv_payment_commit).performClick();
		// Committing before an amount is typed leaves the amount dialog showing.
		assertTrue(amount.isShowing());
		((EditText) amount.findViewById(R.id.et_pay_number)).setText("600");
		amount.findViewById(R.id.tv_payment_commit).performClick();
		dialogWith(R.id.rl_alipay).findViewById(R.id.rl_alipay).performClick();
		dialogWith(R.id.iv_pay_code).findViewById(R.id.lbl_confirm).performClick();
		Dialog first = dialogWith(R.id.tv_result);
		first.findViewById(R.id.lbl_confirm).performClick();
		// The result dialog's confirm button queries the same order again. The test waits until a
		// new result dialog replaces the first, then expects the same unpaid answer.
		waitUntil(() -> dialogWith(R.id.tv_result) != first);
		assertEquals("买家尚未扫描二维码", ((TextView) dialogWith(R.id.tv_result).findViewById(R.id.tv_result)).getText().toString());
	}

	@Test
	public void anExpiredTokenLeadsBackToLogin() throws Exception {
		// With the token refused, the course-card list must finish and start LoginActivity.
		Constant.UTOKEN = "expired";
		ConstructorViewUtils.getMemberFunctionOneView(home).findViewById(R.id.layout_func4).performClick();
		MineStudentCouseCardActivity cards = next(home, MineStudentCouseCardActivity.class);
		waitUntil(() -> cards.isFinishing());
		assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(cards).getNextStartedActivity().getComponent().getClassName());
	}
}
