/*
 * Exercises the chat screens against the EMChatManager session that opens at login. Incoming
 * messages are injected with receiveTextMessage under the coach's and the club's chat names. The
 * tests then read chat-list rows, the unread badge on MainActivity's bottom bar, open chats and
 * posted notifications. Every screen a test builds goes through build, which records its
 * controller in screens. tearDown pauses, stops and destroys those screens after each test, and
 * also when logOut switches the user. setUp clears chats and logs in, so each test begins with a
 * connected session.
 */
package com.melrafen.huanxin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.melrafen.AppTestBase;
import com.melrafen.MainActivity;
import com.melrafen.R;
import com.melrafen.utils.AndroidTools;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestBase {
	/** Chat user names: MD5 of the GUID, as the app logs in. */
	private static final String COACH = AndroidTools.getMD5("T0001".getBytes());
	private static final String CLUB = AndroidTools.getMD5("C0001".getBytes());

	/**
	 * The main screen of the current login. logInToMain replaces it, so badge and the tab helpers
	 * always read the latest one.
	 */
	private MainActivity main;
	/** Screens built here, destroyed after each test so that their receivers go too. */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		clearChats();
		logInToMain("zhangsan");
	}

	/** Logs in; the main screen's home tab (Mine2Activity) logs in to the chat. */
	private void logInToMain(String name) throws Exception {
		logIn(name, "123456");
		main = build(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		// Tests inject or send messages only after this wait, once the chat manager reports it is
		// connected.
		waitUntil(() -> EMChatManager.getInstance().isConnected());
	}

	/** 更多 → 退出登录 → 确定; then the screens go. Log out clears the preferences, the server's address too. */
	private void logOut() {
		main.findViewById(R.id.radio_button3).performClick();
		// The 更多 tab's activity comes from the LocalActivityManager rather than from build, so it
		// is not in screens.
		Activity more = main.getLocalActivityManager().getCurrentActivity();
		more.findViewById(R.id.btn_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.lbl_confirm).performClick();
		assertTrue(more.isFinishing());
		// The previous user's screens are destroyed before the next login. pointAppAtServer then
		// sets the address again so the next logIn can reach the server.
		tearDown();
		pointAppAtServer();
	}

	@After
	public void tearDown() {
		// Controllers are torn down in the order they were built. Clearing the list keeps the
		// @After run from destroying them a second time when logOut has already called tearDown.
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		screens.clear();
		Crouton.cancelAllCroutons();
	}

	private <T extends Activity> T build(Class<T> type, Intent intent) {
		// setup() drives the activity through to resumed and visible before it is recorded.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	private void receive(String from, String text) throws Exception {
		EMChatManager.getInstance().receiveTextMessage(main, from, text);
		// Later messages get later times; the broadcast is delivered on the main looper.
		Thread.sleep(5);
		waitUntil(() -> true);
	}

	/** The unread badge MainActivity adds to its bottom bar ("" when hidden). */
	private String badge() {
		ViewGroup nav = (ViewGroup) main.findViewById(R.id.bottom_navigation);
		// The badge is the navigation bar's last child. Three unread messages read as "3", and a
		// hidden badge reads as "", which the tests use for zero.
		TextView label = (TextView) nav.getChildAt(nav.getChildCount() - 1);
		return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
	}

	/** The chats tab as MainActivity starts it (Robolectric runs no tab content, so it is built here). */
	private ChatAllHistoryActivity chatsTab() throws Exception {
		main.findViewById(R.id.radio_button2).performClick();
		// The tab host does not run its content here, so the chats activity is built with main as
		// its context. It is returned only once its list has an adapter.
		final ChatAllHistoryActivity chats = build(ChatAllHistoryActivity.class, new Intent(main, ChatAllHistoryActivity.class));
		waitUntil(() -> ((ListView) chats.findViewById(R.id.list)).getAdapter() != null);
		return chats;
	}

	private static void send(final ChatActivity chat, final String text) throws Exception {
		((EditText) chat.findViewById(R.id.et_chat_content)).setText(text);
		chat.findViewById(R.id.btn_chat_send).performClick();
		// send returns only once the text is shown in the chat, so callers can check the screen or
		// log out straight after.
		waitUntil(() -> shows(chat, text));
	}

	/** Opens the chat of the chat list's first row. */
	private ChatActivity openFirstChat() throws Exception {
		ChatAllHistoryActivity chats = chatsTab();
		ListView list = (ListView) chats.findViewById(R.id.list);
		// getView(0, null, list) builds a fresh row view to pass as the clicked item. The chat the
		// list asked to start is then built from its recorded intent.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return build(ChatActivity.class, Shadows.shadowOf(chats).getNextStartedActivity());
	}

	private static String text(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		// Hidden views read as "", so a hidden unread count compares equal to "".
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void chatListShowsConversationsNewestFirstFiltersDeletesAndOpens() throws Exception {
		receive(COACH, "明天见");
		receive(CLUB, "本周六闭馆");
		receive(CLUB, "周日照常");
		// Three messages from two peers: the badge totals 3, and the list has one row per peer.
		assertEquals("3", badge());
		final ChatAllHistoryActivity chats = chatsTab();
		final ListView list = (ListView) chats.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		// The club's conversation, with the latest message, comes first, showing 2 unread and its
		// newest text. The coach's row follows with 1 unread.
		assertEquals("美乐健身中心店", text(first, R.id.tv_history_name));
		assertEquals("2", text(first, R.id.tv_history_unread));
		assertEquals("周日照常", text(first, R.id.tv_history_message));
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("王教练", text(second, R.id.tv_history_name));
		assertEquals("1", text(second, R.id.tv_history_unread));

		((EditText) chats.findViewById(R.id.query)).setText("王");
		waitUntil(() -> list.getAdapter().getCount() == 1);
		// The filtered row opens the coach's chat, not the club's.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ChatActivity chat = build(ChatActivity.class, Shadows.shadowOf(chats).getNextStartedActivity());
		assertTrue(shows(chat, "王教练"));
		assertTrue(shows(chat, "明天见"));

		chats.findViewById(R.id.search_clear).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// Deleting goes through the context menu, which needs a menu item whose getMenuInfo names
		// row 0. So RoboMenuItem is subclassed to supply AdapterContextMenuInfo for position 0,
		// the club's row.
		chats.onContextItemSelected(new RoboMenuItem(R.id.delete_message) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
			}
		});
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("王教练", text(list.getAdapter().getView(0, null, list), R.id.tv_history_name));
		// The badge is empty: the club's 2 unread went with the deleted conversation, and the
		// coach's 1 was read when that chat was opened.
		assertEquals("", badge());

		// A message arriving while the chats tab is shown refreshes the list and the badge.
		receive(CLUB, "下周一恢复营业");
		// The club conversation returns as a new top row with 1 unread, which is also the badge
		// total.
		assertEquals(2, list.getAdapter().getCount());
		View club = list.getAdapter().getView(0, null, list);
		assertEquals("美乐健身中心店", text(club, R.id.tv_history_name));
		assertEquals("1", text(club, R.id.tv_history_unread));
		assertEquals("1", badge());
	}

	@Test
	public void chatReadsSendsAndCountsMessagesArrivingElsewhere() throws Exception {
		receive(COACH, "明天见");
		assertEquals("1", badge());
		// As the coach's profile opens the chat (MineCoachAccountActivity).
		Intent intent = new Intent(main, ChatActivity.class).putExtra("userId", "T0001").putExtra("userName", "王教练");
		final ChatActivity chat = build(ChatActivity.class, intent);
		assertTrue(shows(chat, "明天见"));
		send(chat, "好的，七点到");
		// A successful send empties the input. Sending again with it empty shows the empty-input
		// message instead.
		assertEquals("", ((EditText) chat.findViewById(R.id.et_chat_content)).getText().toString());
		chat.findViewById(R.id.btn_chat_send).performClick();
		waitUntil(() -> shows(chat, "输入不要为空!"));

		// The open chat takes its peer's message; another peer's is counted on the badge.
		receive(COACH, "收到");
		waitUntil(() -> shows(chat, "收到"));
		// The coach's chat is open and resumed, so its new message is read at once and unread
		// stays 0. Only the club's message counts toward the badge.
		assertEquals(0, EMChatManager.getInstance().getConversation(COACH).getUnreadMsgCount());
		receive(CLUB, "本周六闭馆");
		assertEquals("1", badge());
		chat.findViewById(R.id.btn_back).performClick();
		assertTrue(chat.isFinishing());
	}

	@Test
	public void aMessageForAChatOutOfSightIsCounted() throws Exception {
		ChatActivity chat = build(ChatActivity.class, new Intent(main, ChatActivity.class).putExtra("userId", "T0001").putExtra("userName", "王教练"));
		// The chat just built is the last controller in screens. Pausing it takes the chat out of
		// sight, so the message counts on the badge, and resuming shows the message in the chat.
		ActivityController<?> screen = screens.get(screens.size() - 1);
		screen.pause();
		receive(COACH, "明天见");
		assertEquals("1", badge());
		screen.resume();
		waitUntil(() -> shows(chat, "明天见"));
	}

	@Test
	public void chatListWithoutConversationsShowsNoMessages() throws Exception {
		// Built directly without clicking the tab and with no conversations, the list shows the
		// empty-state text and the badge stays hidden.
		ChatAllHistoryActivity chats = build(ChatAllHistoryActivity.class, new Intent(main, ChatAllHistoryActivity.class));
		assertTrue(shows(chats, "暂无消息"));
		assertEquals("", badge());
	}

	@Test
	public void aMessageReachesTheOtherMemberWhoAnswersAfterLoggingIn() throws Exception {
		// As the coach's profile opens the chat (MineCoachAccountActivity).
		send(build(ChatActivity.class, new Intent(main, ChatActivity.class).putExtra("userId", "T0001").putExtra("userName", "王教练")), "周三晚上有空吗");
		// The message is held for the peer, so coach01's first login sees one conversation with 1
		// unread and can read it and answer. The member sees that answer after logging back in.
		logOut();
		logInToMain("coach01");
		assertEquals("1", badge());
		ChatAllHistoryActivity chats = chatsTab();
		ListView list = (ListView) chats.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("张三", text(list.getAdapter().getView(0, null, list), R.id.tv_history_name));
		assertEquals("1", text(list.getAdapter().getView(0, null, list), R.id.tv_history_unread));
		ChatActivity chat = openFirstChat();
		assertTrue(shows(chat, "周三晚上有空吗"));
		send(chat, "好的，周三晚上七点见");
		logOut();
		logInToMain("zhangsan");
		assertEquals("1", badge());
		assertTrue(shows(openFirstChat(), "好的，周三晚上七点见"));
	}

	@Test
	public void aRowOfANewPartnerShowsTheNameAndOpensTheChat() throws Exception {
		receive(COACH, "明天见");
		final ChatAllHistoryActivity chats = chatsTab();
		final ListView list = (ListView) chats.findViewById(R.id.list);
		receive(CLUB, "本周六闭馆");
		waitUntil(() -> "美乐健身中心店".equals(text(list.getAdapter().getView(0, null, list), R.id.tv_history_name)));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(shows(build(ChatActivity.class, Shadows.shadowOf(chats).getNextStartedActivity()), "本周六闭馆"));
	}

	/** Keeps what is posted: MainActivity cancels its notification at once. */
	@Implements(NotificationManager.class)
	public static class PostedNotifications extends ShadowNotificationManager {
		/**
		 * An empty cancel keeps every posted notification in the shadow, so the test can read it
		 * by id.
		 */
		@Implementation
		@Override
		protected void cancel(int id) {
		}
	}

	@Test
	@Config(shadows = PostedNotifications.class)
	public void chatMessageSettingsGovernTheNotification() throws Exception {
		main.findViewById(R.id.radio_button3).performClick();
		Activity more = main.getLocalActivityManager().getCurrentActivity();
		more.findViewById(R.id.more_layout_message).performClick();
		// The settings screen is the one the more tab's message row asks to start, built from that
		// intent.
		SettingActivity settings = build(SettingActivity.class, Shadows.shadowOf(more).getNextStartedActivity());
		ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
		// Each click toggles a box. With notify turned off, the next message posts no
		// notification.
		settings.findViewById(R.id.cb_msg_notify).performClick();
		receive(CLUB, "本周六闭馆");
		assertEquals(0, notifications.size());
		settings.findViewById(R.id.cb_msg_notify).performClick();
		// With notify back on and sound off, the notification posted under id 11 has only
		// DEFAULT_VIBRATE in its defaults.
		settings.findViewById(R.id.cb_msg_sound).performClick();
		receive(CLUB, "周日照常");
		assertEquals(Notification.DEFAULT_VIBRATE, notifications.getNotification(11).defaults);
		settings.findViewById(R.id.cb_msg_sound).performClick();
		// With sound on again and vibrate off, only DEFAULT_SOUND remains in the defaults.
		settings.findViewById(R.id.cb_msg_vibrate).performClick();
		receive(CLUB, "下周一恢复营业");
		assertEquals(Notification.DEFAULT_SOUND, notifications.getNotification(11).defaults);
	}
}
