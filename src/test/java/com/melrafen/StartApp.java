package com.melrafen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melrafen.login.LoginActivity;
import com.melrafen.login.OptionActivity;
import com.melrafen.utils.Constant;
import com.melrafen.utils.SharedPreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host (Robolectric) against the club server stand-in: the launcher, log in
 * with the seeded member, then prints the texts that the main screen shows. Not part of the test
 * suite (the name matches no test pattern); run it with: mvn -q test -Dtest=StartApp, against a
 * running server with -Dserver=http://127.0.0.1:PORT (else against one of its own).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

	@Before
	public void pointAtRunningServer() {
		String base = System.getProperty("server");
		if (base != null) {
			SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), Constant.SERVER_API, base + "/api");
			SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), Constant.SERVER_IMG, base + "/img");
			Constant.initServerData(RuntimeEnvironment.getApplication());
		}
	}

	@Test
	public void start() throws Exception {
		OptionActivity option = Robolectric.buildActivity(OptionActivity.class).setup().get();
		option.findViewById(R.id.btn_option_login).performClick();
		final LoginActivity login = next(option, LoginActivity.class);
		((EditText) login.findViewById(R.id.etLoginUsername)).setText("zhangsan");
		((EditText) login.findViewById(R.id.etPwd)).setText("123456");
		login.findViewById(R.id.bnLogin).performClick();
		waitUntil(() -> login.isFinishing());
		final MainActivity main = next(login, MainActivity.class);
		waitUntil(() -> shows(main, "张三") && shows(main, "已预约"));
		System.out.println("---- main screen ----");
		print(main.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
