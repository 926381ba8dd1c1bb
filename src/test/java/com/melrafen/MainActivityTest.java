package com.melrafen;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChatManager;
import com.melrafen.huanxin.ChatAllHistoryActivity;
import com.melrafen.mine.Mine2Activity;
import com.melrafen.mine.friends.ProgressActivity;
import com.melrafen.more.MoreActivity;
import com.melrafen.utils.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

	private MainActivity main;

	@Before
	public void openMainAsMember() throws Exception {
		// Clearing first keeps messages from earlier tests out of the badge count.
		clearChats();
		logIn("zhangsan", "123456");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void fourTabsOpenAndFollowTheBottomButtons() throws Exception {
		LocalActivityManager tabs = main.getLocalActivityManager();
		// Tab 0 is current when the screen opens, and that page loads the member's name.
		assertCurrent(tabs, Mine2Activity.class);
		waitUntil(() -> shows(main, "张三"));
		Activity home = tabs.getCurrentActivity();

		// Each bottom button switches tabs, and the tab left behind must be paused.
		main.findViewById(R.id.radio_button1).performClick();
		assertCurrent(tabs, ProgressActivity.class);
		assertFalse(home.isResumed());
		main.findViewById(R.id.radio_button2).performClick();
		assertCurrent(tabs, ChatAllHistoryActivity.class);
		main.findViewById(R.id.radio_button3).performClick();
		assertCurrent(tabs, MoreActivity.class);
		main.findViewById(R.id.radio_button0).performClick();
		// Back on tab 0, the same activity object is resumed rather than a new one.
		assertTrue(tabs.getCurrentActivity() == home && home.isResumed());

		// opened again in the same process, it keeps the member's id for push
		String id = Constant.ID;
		// Only onCreate runs here, and Constant.ID must come out of it unchanged.
		Robolectric.buildActivity(MainActivity.class).create();
		assertEquals(id, Constant.ID);
	}

	private static void assertCurrent(LocalActivityManager tabs, Class<? extends Activity> type) {
		Activity current = tabs.getCurrentActivity();
		assertEquals(type, current.getClass());
		// Being resumed is not enough: the tab's decor view must also be attached and showing.
		assertTrue(current.isResumed() && current.getWindow().getDecorView().isShown());
	}

	@Test
	public void unreadChatMessagesShowOnTheBadgeAndTheMemberColourOnTheStatusBar() throws Exception {
		RelativeLayout navigation = (RelativeLayout) main.findViewById(R.id.bottom_navigation);
		// The badge is the bottom navigation's last child, and it stays hidden while nothing is
		// unread.
		TextView badge = (TextView) navigation.getChildAt(navigation.getChildCount() - 1);
		assertFalse(badge.isShown());
		EMChatManager.getInstance().receiveTextMessage(main, "coachpeer", "你好");
		// Each received message raises the count by one: 1 after the first message, 2 after the
		// second.
		waitUntil(() -> badge.isShown() && "1".equals(badge.getText().toString()));
		EMChatManager.getInstance().receiveTextMessage(main, "coachpeer", "明天见");
		waitUntil(() -> "2".equals(badge.getText().toString()));
		// the role colour follows the member info that the home tab loads
		waitUntil(() -> main.getResources().getColor(R.color.color_member) == main.getWindow().getStatusBarColor());
	}

	@Test
	public void loggedInElsewhereIsToldAndLogsInAgain() throws Exception {
		// The test takes the last registered listener to be the main screen's.
		List<EMConnectionListener> listeners = ReflectionHelpers.getField(EMChatManager.getInstance(), "connectionListeners");
		// The chat server drops this connection: the account logged in on another device.
		listeners.get(listeners.size() - 1).onDisconnected(-1014);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog shows the connect_conflict string; confirming it must end in a fresh login,
		// shown by the success banner and a connected chat manager.
		assertEquals(main.getString(R.string.connect_conflict),
				((TextView) dialog.findViewById(R.id.lbl_msg)).getText().toString());
		dialog.findViewById(R.id.lbl_confirm).performClick();
		waitUntil(() -> shows(main, "登录成功！"));
		assertTrue(EMChatManager.getInstance().isConnected());
	}
}
