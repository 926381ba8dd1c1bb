package com.melrafen.login;

import android.widget.EditText;

import com.melrafen.AppTestBase;
import com.melrafen.MainActivity;
import com.melrafen.R;
import com.melrafen.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

	@Test
	public void launcherLeadsToPasswordLoginAndMainScreen() throws Exception {
		OptionActivity option = Robolectric.buildActivity(OptionActivity.class).setup().get();
		option.findViewById(R.id.btn_option_login).performClick();
		final LoginActivity login = next(option, LoginActivity.class);
		((EditText) login.findViewById(R.id.etLoginUsername)).setText("zhangsan");
		((EditText) login.findViewById(R.id.etPwd)).setText("123456");
		login.findViewById(R.id.bnLogin).performClick();
		waitUntil(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(),
				Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertFalse(Constant.UTOKEN.isEmpty());
	}
}
