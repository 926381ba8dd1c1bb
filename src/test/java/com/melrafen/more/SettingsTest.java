/*
 * Covers the more tab's settings screens: log-out, password change, stale tokens, class reminders,
 * the pay code, the about page with its server switch and GPS page, and chat message settings.
 * Most checks rebuild a screen from scratch afterwards, so the value it shows must have been kept
 * by the server or in preferences, not only held in the first screen. Input errors are checked in
 * order: local format rules mark a field or show a Crouton, then the server's refusal is shown,
 * and the test confirms nothing was saved.
 */
package com.melrafen.more;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.login.LoginActivity;
import com.melrafen.message.MessageDbOption;
import com.melrafen.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The more tab's settings: log out, password, class reminders, pay code. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends MoreTestBase {

	@Test
	public void logOutAsksThenClearsTheSessionAndGoesToLogin() throws Exception {
		logIn("zhangsan", "123456");
		MoreActivity more = moreTab();
		more.findViewById(R.id.btn_logout).performClick();
		// Cancelling the log-out question keeps the screen open and the token set.
		dialog().findViewById(R.id.lbl_cancel).performClick();
		assertFalse(more.isFinishing());
		assertFalse(Constant.UTOKEN.isEmpty());

		MessageDbOption messages = new MessageDbOption(more);
		// A stored message is added first so the last check can show that log-out deletes local
		// messages.
		messages.insertMessage("MSG1", "你好", "2016-05-01 10:00:00", 0, "", "0", "C0001", Constant.GUID);
		more.findViewById(R.id.btn_logout).performClick();
		assertEquals("你确定注销吗？", ((TextView) dialog().findViewById(R.id.lbl_msg)).getText().toString());
		confirmDialog();
		// Confirming closes the tab and opens login. It empties the global id, the token and the
		// saved token.
		assertTrue(more.isFinishing());
		next(more, LoginActivity.class);
		assertEquals("", Constant.GUID);
		assertEquals("", Constant.UTOKEN);
		assertEquals("", MyApplication.getGoalSharedPreferences().getString(Constant.UTOKEN_SP, ""));
		assertFalse(messages.isRecordHas("MSG1"));
	}

	@Test
	public void changePasswordThenLogInWithTheNewOne() throws Exception {
		logIn("coach02", "123456");
		MoreActivity more = moreTab();
		more.findViewById(R.id.more_layout_modify_pwd).performClick();
		final ModifyPwdActivity pwd = next(more, ModifyPwdActivity.class);
		type(pwd, R.id.et_oriPwd, "123456");
		type(pwd, R.id.et_nowPwd1, "newpass1");
		type(pwd, R.id.et_nowPwd2, "newpass1");
		pwd.findViewById(R.id.btn_ok).performClick();
		waitUntil(() -> pwd.isFinishing());

		// Logging in with the new password succeeds, so the server stored the change.
		logIn("coach02", "newpass1");
		assertFalse(Constant.UTOKEN.isEmpty());
	}

	@Test
	public void passwordRulesAndAWrongOldPassword() throws Exception {
		logIn("zhangsan", "123456");
		final ModifyPwdActivity pwd = Robolectric.buildActivity(ModifyPwdActivity.class).setup().get();
		type(pwd, R.id.et_oriPwd, "123456");
		type(pwd, R.id.et_nowPwd1, "12345");
		type(pwd, R.id.et_nowPwd2, "12345");
		pwd.findViewById(R.id.btn_ok).performClick();
		// A 5-character new password marks the field with img_error2 before anything is sent.
		assertEquals(View.VISIBLE, pwd.findViewById(R.id.img_error2).getVisibility());

		type(pwd, R.id.et_nowPwd1, "abcdefg");
		type(pwd, R.id.et_nowPwd2, "abcdefh");
		pwd.findViewById(R.id.btn_ok).performClick();
		// Seven characters pass the length rule and clear the mark, but the two entries differ, so
		// the mismatch message shows.
		assertEquals(View.GONE, pwd.findViewById(R.id.img_error2).getVisibility());
		see(pwd, "两次输入的密码不一致!");

		type(pwd, R.id.et_oriPwd, "wrong-old");
		type(pwd, R.id.et_nowPwd2, "abcdefg");
		pwd.findViewById(R.id.btn_ok).performClick();
		// With matching new entries, the server rejects the wrong old password and the screen
		// stays open.
		see(pwd, "新旧密码不符!");
		assertFalse(pwd.isFinishing());
		// Logging in with the old password shows it was not changed.
		logIn("zhangsan", "123456");
	}

	@Test
	public void aStaleTokenSendsTheUserBackToLogin() throws Exception {
		logIn("zhangsan", "123456");
		// Replacing the token makes the next server call fail its check. The pay-code screen then
		// closes and opens login.
		Constant.UTOKEN = "stale";
		final PersonCodeActivity code = Robolectric.buildActivity(PersonCodeActivity.class).setup().get();
		waitUntil(() -> code.isFinishing());
		next(code, LoginActivity.class);
	}

	@Test
	public void classRemindersOffOnAndLeadTimeAreKeptByTheServer() throws Exception {
		logIn("zhangsan", "123456");
		MoreActivity more = moreTab();
		more.findViewById(R.id.more_layout_alarm).performClick();
		final NotificationActivity n = next(more, NotificationActivity.class);
		// Reminders start on with a 30-minute lead time.
		see(n, "课程开始前30分钟");

		// Cancelling the close question leaves reminders on, and the next tap asks again.
		n.findViewById(R.id.cb_notification).performClick();
		// Cancel leaves reminders on, so the next tap asks the same question again.
		dialog().findViewById(R.id.lbl_cancel).performClick();
		n.findViewById(R.id.cb_notification).performClick();
		assertEquals("确认关闭系统通知吗？", ((TextView) dialog().findViewById(R.id.lbl_msg)).getText().toString());
		confirmDialog();
		see(n, "课前提醒已关闭!");
		// Once reminders are off, the lead-time row is hidden.
		assertEquals(View.GONE, n.findViewById(R.id.layout_notification).getVisibility());

		final NotificationActivity again = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		// A new screen also hides the row, so the off state came back from the server.
		waitUntil(() -> again.findViewById(R.id.layout_notification).getVisibility() == View.GONE);
		again.findViewById(R.id.cb_notification).performClick();
		see(again, "课前提醒已打开!");
		again.findViewById(R.id.layout_notification).performClick();
		// Row 15 of the lead-time list is picked. The third screen then reads back 15 minutes.
		pickFromList(15);
		see(again, "课前提醒时间操作成功!");

		NotificationActivity third = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		see(third, "课程开始前15分钟");
	}

	@Test
	public void payCodeIsShownAndSetByTypingItTwice() throws Exception {
		logIn("zhangsan", "123456");
		MoreActivity more = moreTab();
		more.findViewById(R.id.more_layout_code).performClick();
		final PersonCodeActivity code = next(more, PersonCodeActivity.class);
		// The current pay code, 135790, is shown in the old-code field.
		waitUntil(() -> text(code, R.id.et_oriPwd).equals("135790"));

		type(code, R.id.et_nowPwd1, "246810");
		type(code, R.id.et_nowPwd2, "246811");
		code.findViewById(R.id.btn_ok).performClick();
		see(code, "两次输入的验证码不一致!");
		// A 4-digit entry marks img_error3.
		type(code, R.id.et_nowPwd2, "2468");
		code.findViewById(R.id.btn_ok).performClick();
		assertEquals(View.VISIBLE, code.findViewById(R.id.img_error3).getVisibility());

		// Six characters with a non-digit fail the format check.
		type(code, R.id.et_nowPwd1, "24681!");
		type(code, R.id.et_nowPwd2, "24681!");
		code.findViewById(R.id.btn_ok).performClick();
		see(code, "新验证码格式错误!");

		type(code, R.id.et_nowPwd1, "246810");
		type(code, R.id.et_nowPwd2, "246810");
		code.findViewById(R.id.btn_ok).performClick();
		// Matching 6-digit entries are accepted and close the screen. A new screen then shows
		// 246810.
		waitUntil(() -> code.isFinishing());
		final PersonCodeActivity again = Robolectric.buildActivity(PersonCodeActivity.class).setup().get();
		waitUntil(() -> text(again, R.id.et_oriPwd).equals("246810"));
	}

	@Test
	public void aFirstPayCodeIsSetWhenNoneWasSet() throws Exception {
		logIn("coach01", "123456");
		final PersonCodeActivity code = Robolectric.buildActivity(PersonCodeActivity.class).setup().get();
		// coach01 has no pay code, so "暂未设置" is shown and a new one can be set without an old one.
		waitUntil(() -> text(code, R.id.et_oriPwd).equals("暂未设置"));
		type(code, R.id.et_nowPwd1, "112233");
		type(code, R.id.et_nowPwd2, "112233");
		code.findViewById(R.id.btn_ok).performClick();
		waitUntil(() -> code.isFinishing());
		final PersonCodeActivity again = Robolectric.buildActivity(PersonCodeActivity.class).setup().get();
		waitUntil(() -> text(again, R.id.et_oriPwd).equals("112233"));
	}

	@Test
	public void aboutShowsVersionFindsNoUpdateAndSwitchesServerForTheNextStart() throws Exception {
		logIn("zhangsan", "123456");
		MoreActivity more = moreTab();
		more.findViewById(R.id.more_layout_about).performClick();
		AboutActivity about = next(more, AboutActivity.class);
		assertTrue(text(about, R.id.tv_version).startsWith(about.getString(R.string.more_info5)));
		about.findViewById(R.id.about_layout_check).performClick();
		see(about, "您使用的是最新版本，无需更新");

		about.findViewById(R.id.about_layout_switch).performClick();
		// Picking server 1 shows its name at once, and a reopened About screen shows it too, so
		// the choice is stored.
		pickFromList(1);
		assertEquals("(" + Constant.serverDatas.get(1).get("name_cn") + ")", text(about, R.id.tv_switch_name));
		AboutActivity reopened = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("(" + Constant.serverDatas.get(1).get("name_cn") + ")", text(reopened, R.id.tv_switch_name));
		// Reloading the server list rebuilds SERVICEURL from the chosen entry: its api value plus
		// "/interface.asmx".
		Constant.initServerData(about.getApplicationContext());
		assertEquals(Constant.serverDatas.get(1).get("api") + "/interface.asmx", Constant.SERVICEURL);

		LocationManager lm = (LocationManager) about.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		here.setTime(System.currentTimeMillis());
		// A last known GPS fix is set so the GPS page has a latitude to show.
		Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		about.findViewById(R.id.about_layout_gps).performClick();
		MyGPSActivity gps = next(about, MyGPSActivity.class);
		assertTrue(text(gps, R.id.tv_location).contains("纬度：39.9"));
	}

	@Test
	public void chatMessageSettingsAreKept() throws Exception {
		logIn("zhangsan", "123456");
		MoreActivity more = moreTab();
		more.findViewById(R.id.more_layout_message).performClick();
		com.melrafen.huanxin.SettingActivity settings = next(more, com.melrafen.huanxin.SettingActivity.class);
		assertTrue(((CheckBox) settings.findViewById(R.id.cb_msg_sound)).isChecked());
		// Sound starts on. One tap turns it off, and a new screen reads it back as off while
		// vibrate stays on.
		settings.findViewById(R.id.cb_msg_sound).performClick();
		com.melrafen.huanxin.SettingActivity again = Robolectric.buildActivity(com.melrafen.huanxin.SettingActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.cb_msg_sound)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.cb_msg_vibrate)).isChecked());
	}
}
