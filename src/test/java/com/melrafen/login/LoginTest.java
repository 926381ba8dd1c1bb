/*
 * Drives the login, registration, password-reset and card-login screens under Robolectric against
 * the in-test server. The tests check which screen each flow starts next and the session values
 * left in Constant. Most tests build LoginActivity or OptionActivity directly and follow the
 * started intents with next. cardLogin passes SmartCardBindActivity2's result back to the login
 * screen by hand through receiveResult, because Robolectric does not deliver activity results by
 * itself. Crouton banners are cancelled between steps whenever one screen must show a second
 * message.
 */
package com.melrafen.login;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melrafen.AppTestBase;
import com.melrafen.MainActivity;
import com.melrafen.R;
import com.melrafen.more.SmartCardBindActivity2;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.RandomCodeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

	@Test
	public void launcherLeadsToPasswordLoginAndMainScreen() throws Exception {
		OptionActivity option = Robolectric.buildActivity(OptionActivity.class).setup().get();
		// The launcher's login button starts LoginActivity, and next returns that screen built.
		option.findViewById(R.id.btn_option_login).performClick();
		final LoginActivity login = next(option, LoginActivity.class);
		((EditText) login.findViewById(R.id.etLoginUsername)).setText("zhangsan");
		((EditText) login.findViewById(R.id.etPwd)).setText("123456");
		login.findViewById(R.id.bnLogin).performClick();
		// A successful password login finishes the login screen, starts MainActivity and leaves a
		// non-empty UTOKEN.
		waitUntil(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(),
				Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertFalse(Constant.UTOKEN.isEmpty());
	}

	@Test
	public void emptyFieldsAndWrongPasswordAreToldApart() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etLoginUsername)).setText("zhangsan");
		// A username without a password gives the fill-in message.
		login.findViewById(R.id.bnLogin).performClick();
		waitUntil(() -> shows(login, "请完成用户名和密码的完整填写!"));
		Crouton.cancelAllCroutons(); // the banner has gone

		((EditText) login.findViewById(R.id.etPwd)).setText("654321");
		login.findViewById(R.id.bnLogin).performClick();
		waitUntil(() -> shows(login, "用户名或密码错误"));
		// A wrong password gives the wrong-password message, keeps the screen open and clears the
		// password field.
		assertFalse(login.isFinishing());
		assertEquals("", ((EditText) login.findViewById(R.id.etPwd)).getText().toString());
	}

	@Test
	public void severalAccountsOfOneLoginLetTheUserChoose() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etLoginUsername)).setText("lisi");
		((EditText) login.findViewById(R.id.etPwd)).setText("654321");
		// This login owns several member accounts, so it starts the account-choice screen rather
		// than MainActivity.
		login.findViewById(R.id.bnLogin).performClick();
		waitUntil(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
		LoginMoreOptionActivity choice = next(login, LoginMoreOptionActivity.class);
		assertTrue(shows(choice, "李四(西城店)"));
		ListView list = (ListView) choice.findViewById(R.id.more_user_list);
		// getChildAt(1) is the second laid-out row. Choosing it and confirming logs in as M0003.
		list.performItemClick(list.getChildAt(1), 1, 1);
		choice.findViewById(R.id.more_user_login).performClick();
		next(choice, MainActivity.class);
		assertEquals("M0003", Constant.GUID);
	}

	@Test
	public void icCardLoginAcceptsABoundCardAndRefusesAnUnknownOne() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An unknown card number starts no screen and shows the unbound-card message. A bound
		// number starts MainActivity as M0001.
		assertNull(cardLogin(login, "9999999999"));
		waitUntil(() -> shows(login, "该卡片没有绑定，请换卡或者输入用户名和密码登录！"));
		Crouton.cancelAllCroutons();

		Intent started = cardLogin(login, "0012345678");
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("M0001", Constant.GUID);
	}

	/** Card button, card number typed on SmartCardBindActivity2, its result back to login; the screen login starts then, or null. */
	private static Intent cardLogin(final LoginActivity login, String cardNo) throws Exception {
		login.findViewById(R.id.layout_card).performClick();
		ShadowActivity shadow = Shadows.shadowOf(login);
		// The request is only peeked, so it stays queued for next. It is kept here so it can be
		// answered later.
		Intent request = shadow.peekNextStartedActivityForResult().intent;
		SmartCardBindActivity2 card = next(login, SmartCardBindActivity2.class);
		((EditText) card.findViewById(R.id.et_card_no)).setText(cardNo);
		card.findViewById(R.id.btn_read_ok).performClick();
		ShadowActivity cardShadow = Shadows.shadowOf(card);
		// The card screen's result code and intent go back to the login screen as the answer to
		// that request.
		shadow.receiveResult(request, cardShadow.getResultCode(), cardShadow.getResultIntent());
		// Either outcome ends the wait: the screen finishes on success, or the unbound message
		// appears on failure. The failure path starts nothing, so null is returned.
		waitUntil(() -> login.isFinishing() || shows(login, "该卡片没有绑定"));
		return shadow.getNextStartedActivity();
	}

	@Test
	public void registerFromTheLauncherReachesTheMainScreen() throws Exception {
		OptionActivity option = Robolectric.buildActivity(OptionActivity.class).setup().get();
		option.findViewById(R.id.btn_option_register).performClick();
		final RegisterActivity register = next(option, RegisterActivity.class);
		fillRegister(register, "newmember01", "zhangsan@example.com");
		// The first email already belongs to a member, so registration is refused.
		waitUntil(() -> shows(register, "邮箱已存在"));
		Crouton.cancelAllCroutons();

		fillRegister(register, "newmember01", "newmember01@example.com");
		// With a new email the register screen finishes into MainActivity. The session GUID
		// matches the new member row, and the main screen shows the new email.
		waitUntil(() -> register.isFinishing());
		MainActivity main = next(register, MainActivity.class);
		assertEquals(server.store.find("member", "NAME", "newmember01").s("GUID"), Constant.GUID);
		waitUntil(() -> shows(main, "newmember01@example.com"));
	}

	/** Back asks "确定退出程序？" over a screen that stays open until the user answers. */
	@Test
	public void backAsksBeforeLoginOrRegisterCloses() throws Exception {
		OptionActivity option = Robolectric.buildActivity(OptionActivity.class).setup().get();
		option.findViewById(R.id.btn_option_register).performClick();
		RegisterActivity register = next(option, RegisterActivity.class);
		option.findViewById(R.id.btn_option_login).performClick();
		LoginActivity login = next(option, LoginActivity.class);
		// Back on each screen raises the exit dialog. The latest dialog is the one over login, so
		// confirming it at the end finishes only that screen.
		for (Activity screen : new Activity[] { register, login }) {
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertFalse(screen.isFinishing());
			assertEquals("确定退出程序？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lbl_msg)).getText().toString());
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.lbl_confirm).performClick();
		assertTrue(login.isFinishing());
	}

	private static void fillRegister(Activity register, String name, String email) {
		((EditText) register.findViewById(R.id.et_register_name)).setText(name);
		((EditText) register.findViewById(R.id.et_register_email)).setText(email);
		((EditText) register.findViewById(R.id.et_register_mobile)).setText("13800000009");
		((EditText) register.findViewById(R.id.et_register_password)).setText("secret1");
		((EditText) register.findViewById(R.id.et_register_passwordagain)).setText("secret1");
		((CheckBox) register.findViewById(R.id.cb_register_agree)).setChecked(true);
		register.findViewById(R.id.btn_register_register).performClick();
	}

	@Test
	public void passwordResetNeedsThePictureCodeAndAKnownEmail() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.bnForget).performClick();
		final FindPassWordActivity find = next(login, FindPassWordActivity.class);
		((EditText) find.findViewById(R.id.et_email)).setText("zhangsan@example.com");
		((EditText) find.findViewById(R.id.et_random_code)).setText("0000");
		find.findViewById(R.id.btn_commit).performClick();
		// A code that does not match the picture is refused first.
		waitUntil(() -> shows(find, "验证码输入失败"));
		Crouton.cancelAllCroutons();

		// The code a user reads off the picture.
		String code = ReflectionHelpers.getField(RandomCodeUtil.getInstance(), "mCode");
		((EditText) find.findViewById(R.id.et_random_code)).setText(code.toLowerCase());
		((EditText) find.findViewById(R.id.et_email)).setText("nobody@example.com");
		find.findViewById(R.id.btn_commit).performClick();
		// With the right code, an unknown email gets the not-registered message, and a known email
		// finishes the screen.
		waitUntil(() -> shows(find, "该邮箱未注册"));

		((EditText) find.findViewById(R.id.et_email)).setText("zhangsan@example.com");
		find.findViewById(R.id.btn_commit).performClick();
		waitUntil(() -> find.isFinishing());
	}

	@Test
	public void loginHelpPage() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_about).performClick();
		LoginAboutActivity about = next(login, LoginAboutActivity.class);
		// The help page must show the help_login_content string resource.
		assertTrue(shows(about, about.getString(R.string.help_login_content)));
	}

	@Test
	public void tokenCheckAnswersTrueForABadTokenOnly() throws Exception {
		logIn("zhangsan", "123456");
		String[] keys = { "memberGuid", "token" };
		// With a real login's GUID and token, checkIsTokenValid returns false. A bad token makes
		// it return true.
		assertFalse(AndroidTools.checkIsTokenValid("GetMemberInfo", keys, new String[] { Constant.GUID, Constant.UTOKEN }, 2));
		assertTrue(AndroidTools.checkIsTokenValid("GetMemberInfo", keys, new String[] { Constant.GUID, "bad" }, 2));
	}
}
