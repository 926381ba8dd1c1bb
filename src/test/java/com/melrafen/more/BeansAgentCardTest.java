/*
 * Drives the more tab's beans, agent-programme and IC-card screens under Robolectric, logging in
 * first and then walking from screen to screen as a user would. Each step waits for the screen to
 * change and then checks both the views and the server's store rows, so a check passes only when
 * the client's request reached the server and changed its data. The row helper reads one history
 * item of the beans list as a map. The scan helper plays the card-reading screen and hands its
 * result back to the bind screen.
 */
package com.melrafen.more;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrafen.R;
import com.melrafen.mine.activity.SelectedMeansOfPaymentTitleActivity;
import com.melrafen.utils.Constant;
import com.melrafen.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.HashMap;

import clubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Beans, agent programme and IC card. */
@RunWith(RobolectricTestRunner.class)
public class BeansAgentCardTest extends MoreTestBase {

	/**
	 * The cast is unchecked because getItem returns Object. Callers read column values such as TIP
	 * and CURRENTBEAN straight out of the map.
	 */
	@SuppressWarnings("unchecked")
	static HashMap<String, String> row(ListView list, int i) {
		return (HashMap<String, String>) list.getAdapter().getItem(i);
	}

	@Test
	public void beansBalancePagedHistorySignInOnceAndAnUnpaidPack() throws Exception {
		logIn("zhangsan", "123456");
		MoreActivity more = moreTab();
		more.findViewById(R.id.more_layout_account).performClick();
		MyAccountActivity account = next(more, MyAccountActivity.class);
		account.findViewById(R.id.layout_beans).performClick();
		final BeansActivity beans = next(account, BeansActivity.class);
		final ListView list = (ListView) beans.findViewById(R.id.listBeans);
		// The count of 31 is 30 history rows plus the list footer. The label still reads "签到奖励"
		// because the user has not signed in yet. Both must hold before the balance of 100 is
		// read.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 31 && text(beans, R.id.tv_sign).equals("签到奖励"));
		assertEquals("100", text(beans, R.id.tv_beans));

		// Scrolled to the end of the 30 rows (plus the footer): the next page comes.
		((AbsListView.OnScrollListener) list).onScroll(list, 0, 31, 31);
		((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The scroll calls above report the last item as visible and the list as idle, which asks
		// for the next page. The count grows from 31 to 33 once that page is in.
		waitUntil(() -> list.getAdapter().getCount() == 33);
		assertEquals("注册赠送", row(list, 31).get("TIP"));
		assertEquals("50", row(list, 31).get("CURRENTBEAN"));

		beans.findViewById(R.id.sign_layout).performClick();
		// Signing in reloads the history from its first page, so the count falls back to 31 with
		// the sign-in reward at index 0. The balance goes from 100 to 105.
		waitUntil(() -> text(beans, R.id.tv_sign).equals("已签到") && "签到奖励".equals(row(list, 0).get("TIP")) && list.getAdapter().getCount() == 31);
		assertEquals("105", text(beans, R.id.tv_beans));
		assertEquals("105", row(list, 0).get("CURRENTBEAN"));
		// A freshly built screen has only what the server reports. Seeing the signed label and 105
		// here shows the sign-in was kept by the server.
		final BeansActivity later = Robolectric.buildActivity(BeansActivity.class).setup().get();
		waitUntil(() -> text(later, R.id.tv_sign).equals("已签到") && text(later, R.id.tv_beans).equals("105"));
		// Once signed, the sign row no longer takes taps, so a second sign-in cannot be sent.
		assertFalse(later.findViewById(R.id.sign_layout).isClickable());

		beans.findViewById(R.id.btn_about).performClick();
		BeansAboutActivity about = next(beans, BeansAboutActivity.class);
		assertEquals(about.getString(R.string.help_beans_title), text(about, R.id.tv_help_title));

		// Recharge opens a list dialog. Row 1 is a pack of 300 beans for 30.0, and the pay screen
		// is built from the intent the beans screen started.
		beans.findViewById(R.id.btn_recharge).performClick();
		pickFromList(1);
		ActivityController<SelectedMeansOfPaymentTitleActivity> payScreen = Robolectric.buildActivity(
				SelectedMeansOfPaymentTitleActivity.class, Shadows.shadowOf(beans).getNextStartedActivity()).setup();
		final SelectedMeansOfPaymentTitleActivity pay = payScreen.get();
		assertEquals("订单详情：300颗健身豆", text(pay, R.id.tv_selectMeansOfPayment_OrderDetails));
		assertEquals("订单金额：￥30.0", text(pay, R.id.tv_selectMeansOfPayment_OrderAmount));
		// The balance is zeroed so the wait below sees it refreshed to the server's 105. If it
		// still held 105, the wait would prove nothing.
		Constant.MEM_BEAN = 0;
		pay.findViewById(R.id.btn_selectMeansOfPayment_ImmediatePayment).performClick();
		see(pay, "支付已取消");
		waitUntil(() -> Constant.MEM_BEAN == 105);
		// The cancelled payment still leaves an order row for M0001, which stays in
		// WAIT_BUYER_PAY.
		Store.Row order = server.store.find("beanorder", "MEMBER", "M0001");
		assertEquals("300", order.s("BEANS"));
		assertEquals("WAIT_BUYER_PAY", order.s("STATE"));

		// WeChat: the order is placed from the phone's address; WeChat answers that the user cancelled.
		WifiManager wifi = (WifiManager) pay.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The shadow Wi-Fi connection is given an address so the WeChat order has an address to be
		// placed from.
		WifiInfo info = ShadowWifiInfo.newInstance();
		Shadows.shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		Shadows.shadowOf(wifi).setConnectionInfo(info);
		pay.findViewById(R.id.rl_selectMeansOfPayment_WXPay).performClick();
		// Earlier started activities are cleared so the wait below sees only the one this tap
		// starts.
		Shadows.shadowOf(pay).clearNextStartedActivities();
		pay.findViewById(R.id.btn_selectMeansOfPayment_ImmediatePayment).performClick();
		waitUntil(() -> Shadows.shadowOf(pay).peekNextStartedActivity() != null);
		// The WeChat entry screen is already finishing once WeChat's answer comes back.
		assertTrue(next(pay, WXPayEntryActivity.class).isFinishing());
		// Pausing and resuming the pay screen lets it act on the returned answer. It then shows
		// the "用户取消！" dialog checked next.
		payScreen.pause().resume();
		assertEquals("用户取消！", ((TextView) dialog().findViewById(R.id.lbl_msg)).getText().toString());
		// After the cancel, the weixin order still waits for payment and the balance is still 105,
		// so nothing was credited.
		assertEquals("WAIT_BUYER_PAY", server.store.find("beanorder", "PAY_WAY", "weixin").s("STATE"));
		assertEquals("105", server.store.find("member", "GUID", "M0001").s("BEAN"));
	}

	@Test
	public void backOnBeansAfterLoadingMoreShowsTheFirstPageOnce() throws Exception {
		logIn("zhangsan", "123456");
		ActivityController<BeansActivity> screen = Robolectric.buildActivity(BeansActivity.class).setup();
		final ListView list = (ListView) screen.get().findViewById(R.id.listBeans);
		// The first page is 30 rows plus the footer. The scroll below then loads more.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 31);
		((AbsListView.OnScrollListener) list).onScroll(list, 0, 31, 31);
		((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil(() -> list.getAdapter().getCount() > 31);
		// The count after loading more is kept so the wait below can tell when the list has been
		// rebuilt.
		final int more = list.getAdapter().getCount();
		// the help page and back: the history is read again from its first page
		screen.get().findViewById(R.id.btn_about).performClick();
		// Pause and resume stand in for going to the help page and coming back.
		screen.pause().resume();
		waitUntil(() -> list.getAdapter().getCount() != more);
		// After the return the list holds exactly one first page (31). It is not the first page
		// added to the rows already loaded.
		assertEquals(31, list.getAdapter().getCount());
	}

	@Test
	public void joinTheAgentProgrammeWithAnInviteCodeThenShare() throws Exception {
		logIn("zhangsan", "123456");
		final MoreActivity more = moreTab();
		// The agent row becomes visible only after the screen has loaded, so the test waits for it
		// before reading its text.
		waitUntil(() -> more.findViewById(R.id.more_layout_recommand).getVisibility() == View.VISIBLE);
		assertEquals("推介联盟/推荐好友赢健身豆", text(more, R.id.tv_recommand));
		more.findViewById(R.id.more_layout_recommand).performClick();
		final RecommandActivity agent = next(more, RecommandActivity.class);
		// The invite-code field exists only while the user has not joined, so the test waits for
		// it to appear.
		waitUntil(() -> agent.findViewById(R.id.et_invitation_code) != null);
		assertEquals("奖励规则：推荐好友赢健身豆", text(agent, R.id.tv_reward_rule));

		type(agent, R.id.et_invitation_code, "NOSUCH");
		agent.findViewById(R.id.tv_rigester_confirm).performClick();
		// An unknown code is turned down with a toast, and the join form stays on screen.
		waitUntil(() -> "注册不成功！".equals(ShadowToast.getTextOfLatestToast()));

		type(agent, R.id.et_invitation_code, "AG2001");
		agent.findViewById(R.id.tv_rigester_confirm).performClick();
		// Joining replaces the form with the agent card, so the test waits for tv_invitation_code
		// to exist. The card then shows code A100001, a one-star level and a 20-yuan reward.
		waitUntil(() -> agent.findViewById(R.id.tv_invitation_code) != null);
		assertEquals("A100001", text(agent, R.id.tv_invitation_code));
		assertEquals("一星经纪人", text(agent, R.id.tv_star));
		assertEquals("推荐奖励：20元", text(agent, R.id.tv_cpa));

		// Tapping the agent code copies it to the system clipboard and shows a confirmation.
		agent.findViewById(R.id.tv_invitation_code).performClick();
		see(agent, "已复制到剪贴板");
		ClipboardManager clip = (ClipboardManager) agent.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("A100001", clip.getText().toString());
		agent.findViewById(R.id.share_sms).performClick();
		Intent sms = Shadows.shadowOf(agent).getNextStartedActivity();
		// The SMS share carries the agent code in its body as code=A100001.
		assertTrue(sms.getStringExtra("sms_body").contains("code=A100001"));
		// WeChat shares (friend, timeline) run through to WeChat with the downloaded picture; nothing comes back
		agent.findViewById(R.id.share_weixin_single_friend).performClick();
		agent.findViewById(R.id.share_weixin_friends).performClick();
	}

	@Test
	public void icCardShownUnboundReadCheckedAndBound() throws Exception {
		logIn("zhangsan", "123456");
		MoreActivity more = moreTab();
		more.findViewById(R.id.more_layout_smart_card).performClick();
		final SmartCardBindActivity card = next(more, SmartCardBindActivity.class);
		// The member already has a bound card, shown with its generation time.
		waitUntil(() -> text(card, R.id.tv_card1).equals("您已拥有以下智能卡钥"));
		assertEquals("生成时间：2016-01-05 10:00:00", text(card, R.id.tv_account_number));

		// With a card bound, the update button unbinds after the confirm dialog. The usage tip
		// then becomes visible.
		card.findViewById(R.id.btn_update).performClick();
		confirmDialog();
		see(card, "卡片解绑定成功!");
		assertEquals(View.VISIBLE, card.findViewById(R.id.layout_card_use_tip).getVisibility());

		// A blank card read through the scan helper is reported usable, and its status replaces
		// the generation time.
		scan(card, "0012345678");
		see(card, "卡片可以使用!");
		assertEquals("卡片状态：空白卡，可以使用", text(card, R.id.tv_account_number));
		// Pressing the same button now binds the scanned card. The member row's IC_CARD then holds
		// the number.
		card.findViewById(R.id.btn_update).performClick();
		confirmDialog();
		see(card, "卡片绑定成功!");
		waitUntil(() -> text(card, R.id.tv_card1).equals("您已拥有以下智能卡钥"));
		assertEquals("0012345678", server.store.find("member", "GUID", "M0001").s("IC_CARD"));

		card.findViewById(R.id.btn_about).performClick();
		next(card, SmartCardAboutActivity.class);
	}

	@Test
	public void aCardBoundToSomeoneElseIsNotOffered() throws Exception {
		logIn("coach01", "123456");
		final SmartCardBindActivity card = Robolectric.buildActivity(SmartCardBindActivity.class).setup().get();
		// coach01 starts with no card bound.
		see(card, "没有绑定卡片，可以绑定!");
		scan(card, "0012345678");
		// The scanned number is already taken, so the server refuses it and the bind button stays
		// hidden.
		see(card, "卡片已经被占用!");
		assertEquals(View.GONE, card.findViewById(R.id.btn_update).getVisibility());
	}

	/** Taps the card picture, reads the number on SmartCardBindActivity2 and hands it back. */
	static void scan(SmartCardBindActivity card, String number) throws Exception {
		card.findViewById(R.id.img_smart_card).performClick();
		ShadowActivity shadow = Shadows.shadowOf(card);
		// The card screen starts the reader for a result. Its intent is taken here and used to
		// build the reader.
		Intent read = shadow.getNextStartedActivityForResult().intent;
		SmartCardBindActivity2 reader = Robolectric.buildActivity(SmartCardBindActivity2.class, read).setup().get();
		type(reader, R.id.et_card_no, number);
		reader.findViewById(R.id.btn_read_ok).performClick();
		// Robolectric does not pass results between activities built apart. Without this call, the
		// bind screen would never see the number the reader returned.
		shadow.receiveResult(read, Activity.RESULT_OK, Shadows.shadowOf(reader).getResultIntent());
	}
}
