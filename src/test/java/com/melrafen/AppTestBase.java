package com.melrafen;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.melrafen.utils.Constant;
import com.melrafen.utils.SharedPreferenceUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import clubserver.ClubServer;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import static org.junit.Assert.fail;

/** Starts the club server stand-in once per test class and points the app at it through its own preference keys. */
public abstract class AppTestBase {
	protected static ClubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ClubServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAppAtServer() {
		String base = "http://127.0.0.1:" + server.getPort();
		SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), Constant.SERVER_API, base + "/api");
		SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), Constant.SERVER_IMG, base + "/img");
		Constant.GUID = "";
		Constant.UTOKEN = "";
		Constant.initServerData(RuntimeEnvironment.getApplication());
		// Crouton's queue is static: a banner left from an earlier test would hold back every later one.
		Crouton.cancelAllCroutons();
	}

	/** Lets the server calls still running finish inside this test, so that none answers into the next one. */
	@After
	public void finishServerCalls() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 250 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		// Croutons queue one after another on the looper clock, which tests do not advance
		de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
	}

	/** The chat stand-in keeps every user's conversations in static memory: start logged out of a chat without any. */
	protected static void clearChats() {
		EMChatManager.getInstance().logout();
		((java.util.Map<?, ?>) ReflectionHelpers.getField(EMChatManager.getInstance(), "userConversations")).clear();
	}

	/** Logs in through the login screen as a user would; leaves Constant.GUID and UTOKEN set. */
	protected static void logIn(String name, String password) throws Exception {
		final com.melrafen.login.LoginActivity login = Robolectric.buildActivity(com.melrafen.login.LoginActivity.class).setup().get();
		((android.widget.EditText) login.findViewById(R.id.etLoginUsername)).setText(name);
		((android.widget.EditText) login.findViewById(R.id.etPwd)).setText(password);
		login.findViewById(R.id.bnLogin).performClick();
		waitUntil(() -> login.isFinishing());
	}

	/** Runs the main looper until the condition holds (server calls run on background threads). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not reached");
	}

	/** The activity that the given one started last, created and resumed. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			fail("expected " + type.getSimpleName() + " but got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static boolean shows(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	private static boolean find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown()) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (find(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
