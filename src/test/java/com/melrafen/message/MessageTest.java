/*
 * Drives the message list and the conversation screen under Robolectric, logging in through the
 * inherited logIn helper and checking results both on screen and in the rows the test server keeps
 * in server.store. openMessages builds the list screen and returns only once it has loaded, so
 * each test starts from a settled screen. row flattens one list row into a "sender|read state|last
 * message" string, so a whole row can be compared in one assertion. The first test follows a
 * conversation from the list and back, and checks that the list is re-read on resume. The second
 * covers the empty list, a blank message and a refused token.
 */
package com.melrafen.message;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melrafen.AppTestBase;
import com.melrafen.R;
import com.melrafen.login.LoginActivity;
import com.melrafen.utils.Constant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessageTest extends AppTestBase {

	@After
	public void tearDown() {
		// Crouton.cancelAllCroutons is static and covers all activities, so clearing after each
		// test keeps a message left on screen by one test from being seen by the next.
		Crouton.cancelAllCroutons();
	}

	/** The bell of the home screen (Mine2Activity) opens the message list like this. */
	private static ActivityController<MessageActivity> openMessages() throws Exception {
		final ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)).setup();
		// Both outcomes end the wait: a user with no partners gets the no_message_layout shown,
		// and otherwise the list gets an adapter. Waiting on only one of them would never end for
		// the other test.
		waitUntil(() -> controller.get().findViewById(R.id.no_message_layout).isShown()
				|| ((ListView) controller.get().findViewById(R.id.messageList)).getAdapter() != null);
		return controller;
	}

	/** Sender, whether the unread dot shows, last message, time. */
	private static String row(ListView list, int position) {
		// A null convertView makes the adapter inflate a fresh row each call, so the text reflects
		// the adapter's current data rather than a recycled view.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.message_sender)).getText() + "|"
				+ (row.findViewById(R.id.msgItemIsRead).getVisibility() == View.VISIBLE ? "unread" : "read") + "|"
				+ ((TextView) row.findViewById(R.id.message_info)).getText();
	}

	@Test
	public void partnersWithUnreadDotsAndLastMessageOpenTheConversation() throws Exception {
		logIn("zhangsan", "123456");
		final ActivityController<MessageActivity> controller = openMessages();
		final ListView list = (ListView) controller.get().findViewById(R.id.messageList);
		// The adapter count includes the list's footer view, so it is subtracted: the count is 2
		// partners plus the footers.
		assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("王教练|unread|明天的私教课记得带水", row(list, 0));
		assertEquals("美乐健身中心店|unread|周末早上8点开门", row(list, 1));

		// Scrolled to the end: ListViewWithLoad asks for the next page, which is empty.
		controller.get().onLoad();
		// Position 1 is the club's row, as asserted just above; clicking it starts ChatingActivity
		// for that partner.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		final ChatingActivity chat = next(controller.get(), ChatingActivity.class);
		assertTrue(shows(chat, "美乐健身中心店"));
		waitUntil(() -> shows(chat, "周末早上8点开门"));
		assertTrue(shows(chat, "欢迎加入美乐健身中心店"));
		((EditText) chat.findViewById(R.id.et_message)).setText("周六有瑜伽课吗");
		chat.findViewById(R.id.btn_send).performClick();
		// The input field is emptied only once the send has gone through, so an empty field is the
		// signal that the message left.
		waitUntil(() -> ((EditText) chat.findViewById(R.id.et_message)).getText().length() == 0);
		assertTrue(shows(chat, "周六有瑜伽课吗"));
		chat.findViewById(R.id.btn_back).performClick();

		// Back on the list: it is read again, the club is now first, read, with the message just sent.
		controller.pause().resume();
		waitUntil(() -> row(list, 0).startsWith("美乐健身中心店"));
		assertEquals("美乐健身中心店|read|周六有瑜伽课吗", row(list, 0));
		assertEquals("王教练|unread|明天的私教课记得带水", row(list, 1));
	}

	@Test
	public void noPartnersShowsNoMessagesAndRefusedSendsFail() throws Exception {
		logIn("coach02", "123456");
		MessageActivity messages = openMessages().get();
		assertTrue(shows(messages, "暂无消息"));

		// The club screen's chat button opens the same conversation screen (ClubDetailActivity).
		Intent intent = new Intent(messages, ChatingActivity.class).putExtra("chat_member_guid", "C0002")
				.putExtra("name", "美乐健身西城店").putExtra("real_name", "美乐健身西城店").putExtra("type", "0");
		final ChatingActivity chat = Robolectric.buildActivity(ChatingActivity.class, intent).setup().get();
		// The conversation with C0002 has no history, so the screen shows its no-messages text
		// before any send.
		waitUntil(() -> shows(chat, "暂无最新消息!"));
		// Clears earlier messages so the wait below can only be satisfied by the failure of this
		// send.
		Crouton.cancelAllCroutons();
		((EditText) chat.findViewById(R.id.et_message)).setText("   ");
		chat.findViewById(R.id.btn_send).performClick();
		waitUntil(() -> shows(chat, "发送失败!"));
		// A message of spaces only is reported as a failure, and no chatmsg row with FROM T0002 is
		// stored.
		assertEquals(0, server.store.where("chatmsg", "FROM", "T0002").size());

		// A refused token sends the user to the login screen.
		Constant.UTOKEN = "stale";
		((EditText) chat.findViewById(R.id.et_message)).setText("在吗");
		chat.findViewById(R.id.btn_send).performClick();
		// With the token refused, the conversation finishes itself and starts LoginActivity, and
		// nothing is stored for the message.
		waitUntil(() -> chat.isFinishing());
		assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, server.store.where("chatmsg", "FROM", "T0002").size());
	}
}
