/*
 * Checks the feedback screen: history loaded from the server and saved locally, sending a message,
 * paging older messages by pulling down, and refusing empty input. Each test logs in as a
 * different user so that it sees its own messages, then opens the screen the way the more tab
 * does. Results are checked in the list, the local message database and the server's chatmsg rows.
 * Croutons are cancelled after each test and between checks, so one message cannot hide or stand
 * in for the next.
 */
package com.melrafen.more;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.melrafen.AppTestBase;
import com.melrafen.R;
import com.melrafen.message.MessageDbOption;
import com.melrafen.utils.Constant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

import clubserver.Store;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import in.srain.cube.views.ptr.PtrFrameLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedBackTest extends AppTestBase {
	/**
	 * The id the feedback messages are filed under. Seeded rows use it as FROM, and the local
	 * database is queried by it.
	 */
	private static final String FEEDBACK = "00000000-0000-0000-0000-000000000000";

	@After
	public void tearDown() {
		// Croutons queue and stay up for seconds, so pending ones are cancelled before the next
		// test starts.
		Crouton.cancelAllCroutons();
	}

	/** MoreActivity's feedback row opens the screen like this. */
	private static FeedBackActivity openFeedBack() throws Exception {
		final FeedBackActivity feedBack = Robolectric.buildActivity(FeedBackActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FeedBackActivity.class)).setup().get();
		// The screen either fills its list or, with no history, shows "暂无最新消息!". Waiting for
		// either lets one opener serve every test.
		waitUntil(() -> ((ListView) feedBack.findViewById(R.id.msg_list)).getAdapter() != null
				|| shows(feedBack, "暂无最新消息!"));
		return feedBack;
	}

	private static int rows(FeedBackActivity feedBack) {
		ListView list = (ListView) feedBack.findViewById(R.id.msg_list);
		// The footer is subtracted so the count covers only the messages.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static Object content(FeedBackActivity feedBack, int position) {
		ListView list = (ListView) feedBack.findViewById(R.id.msg_list);
		return ((HashMap<?, ?>) list.getAdapter().getItem(position)).get("CONTENT");
	}

	@Test
	public void historyFromTheServerIsStoredAndShownThenAMessageIsSent() throws Exception {
		logIn("zhangsan", "123456");
		final FeedBackActivity feedBack = openFeedBack();
		assertTrue(shows(feedBack, "意见反馈"));
		assertTrue(shows(feedBack, "预约页面能否显示教练照片？"));
		assertTrue(shows(feedBack, "感谢反馈，我们会尽快改进"));
		// The two history messages shown were also saved to the local database: page 0 of 30 holds
		// both.
		assertEquals(2, new MessageDbOption(feedBack).getMessagesByPage(FEEDBACK, Constant.GUID, 0, 30, "9999").size());

		((EditText) feedBack.findViewById(R.id.et_message)).setText("希望增加夜间课程");
		feedBack.findViewById(R.id.btn_send).performClick();
		// A sent message clears the input (the text typed is in it until then).
		waitUntil(() -> ((EditText) feedBack.findViewById(R.id.et_message)).getText().length() == 0);
		assertTrue(shows(feedBack, "希望增加夜间课程"));
		assertEquals(3, rows(feedBack));
		assertEquals(1, server.store.where("chatmsg", "CONTENT", "希望增加夜间课程").size());
	}

	@Test
	public void pullingLoadsTheOlderPage() throws Exception {
		// Thirty-five replies, FB10 to FB44, with the seconds matching the number, so send time
		// and number sort the same way.
		for (int i = 10; i < 45; i++) {
			server.store.add("chatmsg", new Store.Row().set("GUID", "FB" + i).set("FROM", FEEDBACK).set("TO", "T0001")
					.set("CONTENT", "回复" + i).set("SEND_TIME", "2016-01-01 10:00:" + i).set("IS_READ", 1));
		}
		logIn("coach01", "123456");
		final FeedBackActivity feedBack = openFeedBack();
		// The first page holds the newest 30 replies, 15 to 44, with the oldest at the top.
		assertEquals(30, rows(feedBack));
		assertEquals("回复15", content(feedBack, 0));
		assertEquals("回复44", content(feedBack, 29));
		feedBack.onRefreshBegin((PtrFrameLayout) feedBack.findViewById(R.id.chat_ptr_frame));
		// Pulling down adds the 5 older replies, 10 to 14, above the others: 30 + 5 = 35 rows,
		// with 10 first and 44 last.
		waitUntil(() -> rows(feedBack) == 35);
		assertEquals("回复10", content(feedBack, 0));
		assertEquals("回复44", content(feedBack, 34));
	}

	@Test
	public void emptyFeedbackSaysSoAndBlankTextIsNotSent() throws Exception {
		logIn("coach02", "123456");
		final FeedBackActivity feedBack = openFeedBack();
		assertTrue(shows(feedBack, "暂无最新消息!"));
		Crouton.cancelAllCroutons();
		feedBack.findViewById(R.id.btn_send).performClick();
		// Empty input is refused on the device with "输入不要为空!".
		waitUntil(() -> shows(feedBack, "输入不要为空!"));
		Crouton.cancelAllCroutons();
		((EditText) feedBack.findViewById(R.id.et_message)).setText("  ");
		feedBack.findViewById(R.id.btn_send).performClick();
		// Two spaces pass the empty check but the send fails. No chatmsg row from T0002 reaches
		// the server.
		waitUntil(() -> shows(feedBack, "发送失败!"));
		List<Store.Row> sent = server.store.where("chatmsg", "FROM", "T0002");
		assertEquals(0, sent.size());
	}
}
