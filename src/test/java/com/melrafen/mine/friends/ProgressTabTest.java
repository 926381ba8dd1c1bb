/*
 * Robolectric tests that drive the progress tab's screens against the test server and check both
 * what the screens show and the rows in `server.store`. A test logs in, builds an activity, clicks
 * its views and takes the activity each click started with `next`. It then polls with `waitUntil`
 * or `waitFor` until the asynchronous server replies have reached the screen. The private static
 * helpers below find feed rows through the fragment's list adapter, with load-more footers
 * unwrapped. They also build row views straight from adapters and press buttons on whichever
 * dialog opened last. Croutons are cancelled before every test so that none queued by an earlier
 * test delays the text a later test waits for.
 */
package com.melrafen.mine.friends;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.melrafen.AppTestBase;
import com.melrafen.R;
import com.melrafen.fragment.ProgressFragment;
import com.melrafen.huanxin.ChatActivity;
import com.melrafen.more.MyAccount_ModifyIntroActivity;
import com.melrafen.utils.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import clubserver.Store;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import in.srain.cube.views.ptr.PtrFrameLayout;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The progress tab: hub, photo feeds, adding a photo, SNS profiles and albums, people, privacy. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTabTest extends AppTestBase {

	@Before
	public void forgetCroutonsOfEarlierTests() {
		// The crouton queue outlives a single test, so a crouton still waiting from an earlier
		// test would otherwise be shown first and hold up `waitFor`.
		Crouton.cancelAllCroutons();
	}

	// ---------------- progress hub ----------------

	@Test
	public void hubShowsNewPhotoDotsUntilTheFeedIsOpened() throws Exception {
		logIn("zhangsan", "123456");
		ActivityController<ProgressActivity> hub = Robolectric.buildActivity(ProgressActivity.class).setup();
		final ProgressActivity a = hub.get();
		// Both dots must be visible before the feed is opened, so the later check sees a change
		// and not a dot that was never shown.
		waitUntil(() -> a.findViewById(R.id.friend_dot).getVisibility() == View.VISIBLE
				&& a.findViewById(R.id.mine_dot).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.layout_all_progress).performClick();
		next(a, FriendsProgressActivity.class);
		// Pausing and resuming the hub lets it react to the feed having been opened; the friends'
		// dot should go while the member's own dot stays.
		hub.pause().resume();
		waitUntil(() -> a.findViewById(R.id.friend_dot).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.mine_dot).getVisibility());
	}

	// ---------------- photo feeds ----------------

	@Test
	public void feedsFilterLikeCommentAndOpenPhotoAndAuthor() throws Exception {
		logIn("zhangsan", "123456");
		ProgressActivity hub = Robolectric.buildActivity(ProgressActivity.class).setup().get();
		hub.findViewById(R.id.layout_all_progress).performClick();
		final FriendsProgressActivity feed = next(hub, FriendsProgressActivity.class);
		// Polls until the first load has filled the adapter; `row` returns -1 while the fragment
		// or its list is not ready yet.
		waitUntil(() -> row(feed, "COMMENT", "教练示范动作") >= 0);
		assertTrue(row(feed, "COMMENT", "开始记录") >= 0);
		// A photo that the logged-in member must not see in the friends' feed has to be absent
		// from it.
		assertEquals(-1, row(feed, "COMMENT", "西城店打卡"));

		feed.findViewById(R.id.filter_like).performClick();
		// The like filter replaces the adapter, so the adapter is read again on every poll and the
		// new list is expected to hold exactly two rows.
		waitUntil(() -> feedAdapter(feed) != null && feedAdapter(feed).getCount() == 2);
		assertTrue(row(feed, "COMMENT", "第一周打卡") >= 0);

		// `rowView` inflates a fresh view for that row from the adapter, so its buttons carry the
		// listeners the adapter binds for that photo.
		View photo = rowView(feed, row(feed, "COMMENT", "练了一个月"));
		photo.findViewById(R.id.layout_good).performClick();
		// Liking shows a confirmation crouton and then opens the likers' screen, which should list
		// only the logged-in member.
		waitFor(feed, "已赞!");
		MineSNSFriendsPraiseActivity praise = next(feed, MineSNSFriendsPraiseActivity.class);
		AdapterView<?> likers = (AdapterView<?>) praise.findViewById(R.id.friends_list);
		waitUntil(() -> list(likers) != null && list(likers).getCount() == 1);
		assertEquals("M0001", item(list(likers), 0).get("MEMBER_GUID"));

		photo.findViewById(R.id.layout_comment).performClick();
		final MinePhotoMessageActivity comments = next(feed, MinePhotoMessageActivity.class);
		((EditText) comments.findViewById(R.id.et_message)).setText("很棒，继续加油");
		comments.findViewById(R.id.btn_send).performClick();
		final AdapterView<?> msgs = (AdapterView<?>) comments.findViewById(R.id.msg_list);
		waitUntil(() -> list(msgs) != null && list(msgs).getCount() == 1);
		assertEquals("很棒，继续加油", item(list(msgs), 0).get("COMMENT"));
		// deleting the only comment takes its row off the screen
		waitFor(comments, "很棒，继续加油");
		// The long-click listener is called directly, since the test list is not laid out with
		// real child views; position 0 is the only comment.
		msgs.getOnItemLongClickListener().onItemLongClick(msgs, null, 0, 0);
		confirm();
		// The store must lose the comment row first, and the screen must then drop its row as
		// well.
		waitUntil(() -> server.store.find("snscomment", "COMMENT", "很棒，继续加油") == null);
		waitUntil(() -> !shows(comments, "很棒，继续加油"));

		photo.findViewById(R.id.img_content).performClick();
		MineSNSPhotoActivity big = next(feed, MineSNSPhotoActivity.class);
		assertTrue(shows(big, "练了一个月"));
		assertTrue(shows(big, "手臂"));

		photo.findViewById(R.id.img_header).performClick();
		final MineSNSFriendAccount author = next(feed, MineSNSFriendAccount.class);
		waitUntil(() -> shows(author, "李四") && shows(author, "喜欢瑜伽和普拉提"));
		assertTrue(shows(author, "已标注喜欢"));

		// another filter replaces the list while a like is on its way: no likers' screen opens
		Shadows.shadowOf(feed).clearNextStartedActivities();
		rowView(feed, row(feed, "COMMENT", "练了一个月")).findViewById(R.id.layout_good).performClick();
		feed.findViewById(R.id.filter_all).performClick();
		// The pending like reply arrives only after the filter has replaced the list, so no
		// likers' screen may open from the stale row.
		finishServerCalls();
		assertNull(Shadows.shadowOf(feed).getNextStartedActivity());
	}

	/** Scrolling the feed while a pull reloads it. */
	@Test
	public void feedScrollsWhileAPullReloadsIt() throws Exception {
		logIn("zhangsan", "123456");
		final FriendsProgressActivity feed = Robolectric.buildActivity(FriendsProgressActivity.class).setup().get();
		waitUntil(() -> row(feed, "COMMENT", "教练示范动作") >= 0);
		ProgressFragment fragment = (ProgressFragment) feed.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
		ListView list = (ListView) fragment.getView().findViewById(R.id.progressList);
		// The reload is started by calling the fragment's refresh callback directly instead of
		// simulating a pull gesture.
		fragment.onRefreshBegin((PtrFrameLayout) fragment.getView().findViewById(R.id.progress_ptr_frame));
		// Scrolling by a whole list height while the reload is in flight; the test passes once the
		// rows come back, with no assertion in between.
		list.scrollListBy(list.getHeight());
		waitUntil(() -> row(feed, "COMMENT", "教练示范动作") >= 0);
	}

	// ---------------- adding a photo ----------------

	@Test
	public void addedPhotoShowsInFeedAndAlbum() throws Exception {
		logIn("zhangsan", "123456");
		FriendsProgressActivity feed = Robolectric.buildActivity(FriendsProgressActivity.class).setup().get();
		feed.findViewById(R.id.btn_add).performClick();
		final MineSNSAddPhotoActivity add = next(feed, MineSNSAddPhotoActivity.class);
		add.findViewById(R.id.btn_photo_upload).performClick();
		// Uploading with no photo picked is refused with a crouton before any picker opens.
		waitFor(add, "请先选择照片!");

		add.findViewById(R.id.img_sns_photo).performClick();
		// The click should have started the image selector; its reply is faked below with a real
		// 16 by 16 PNG so the upload has a readable file.
		Intent pick = Shadows.shadowOf(add).getNextStartedActivity();
		assertEquals(MultiImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
		File picture = File.createTempFile("pick", ".png");
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", picture);
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(picture.getPath());
		// The picked paths go back under the "select_result" key, the extra the add screen reads
		// when the picker returns.
		Shadows.shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
		((EditText) add.findViewById(R.id.et_photo_describe)).setText("腹肌第一次出现");
		((EditText) add.findViewById(R.id.et_photo_part)).setText("腹部");
		add.findViewById(R.id.btn_photo_upload).performClick();
		waitUntil(() -> add.isFinishing());
		// The add screen ends itself with result code 1002 once the upload has succeeded.
		assertEquals(1002, Shadows.shadowOf(add).getResultCode());

		final FriendsProgressActivity again = Robolectric.buildActivity(FriendsProgressActivity.class).setup().get();
		// A fresh feed must show the new photo at index 0, i.e. newest first.
		waitUntil(() -> row(again, "COMMENT", "腹肌第一次出现") == 0);

		// The album is opened at thumbnail 0, which should now be the new photo, dated "今天".
		final MinePhotoAlbumActivity album = openOwnAlbum(0);
		assertTrue(shows(album, "腹肌第一次出现"));
		assertTrue(shows(album, "今天"));
	}

	// ---------------- a member's profile and own photos ----------------

	@Test
	public void memberProfileLikeUnlockTimelineBlockAndChat() throws Exception {
		logIn("zhangsan", "123456");
		final MineSNSFriendAccount coach = profile("T0001");
		waitUntil(() -> shows(coach, "王教练") && shows(coach, "国家认证私人教练"));
		coach.findViewById(R.id.tv_like).performClick();
		waitFor(coach, "标记为喜欢成功!");
		assertTrue(shows(coach, "已标注喜欢"));

		coach.findViewById(R.id.look_more).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.img_unlock).performClick();
		waitFor(coach, "解锁成功");
		// The unlock charges beans from the logged-in member M0001; the store is checked for the
		// balance left, 98.
		assertEquals(98, server.store.find("member", "GUID", "M0001").i("BEAN"));
		// A second tap after unlocking opens the timeline instead of the unlock dialog.
		coach.findViewById(R.id.look_more).performClick();
		final FriendProgressActivity timeline = next(coach, FriendProgressActivity.class);
		final AdapterView<?> rows = (AdapterView<?>) timeline.findViewById(R.id.progressList);
		waitUntil(() -> list(rows) != null && list(rows).getCount() == 1);
		assertEquals("教练示范动作", item(list(rows), 0).get("COMMENT"));

		coach.findViewById(R.id.btn_option).performClick();
		confirm();
		waitFor(coach, "屏蔽成功!");
		// Blocking writes an `snsrelation` row with TYPE "1" for the target.
		assertEquals("1", server.store.find("snsrelation", "TARGET", "T0001").s("TYPE"));
		// a page opened again knows of the block and lifts it
		final MineSNSFriendAccount again = profile("T0001");
		waitUntil(() -> shows(again, "王教练"));
		again.findViewById(R.id.btn_option).performClick();
		waitFor(again, "取消屏蔽成功!");
		assertEquals(null, server.store.find("snsrelation", "TARGET", "T0001"));
		// The first page still holds its own blocked state, so its button also unblocks; the store
		// must again have no relation row rather than gaining one.
		coach.findViewById(R.id.btn_option).performClick();
		waitFor(coach, "取消屏蔽成功!");
		assertEquals(null, server.store.find("snsrelation", "TARGET", "T0001"));

		coach.findViewById(R.id.tv_chat).performClick();
		Intent chat = Shadows.shadowOf(coach).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat screen is addressed by the member GUID passed as "userId".
		assertEquals("T0001", chat.getStringExtra("userId"));
	}

	@Test
	public void ownAlbumHidesShowsAndDeletesAndListsComments() throws Exception {
		logIn("zhangsan", "123456");
		final MinePhotoAlbumActivity album = openOwnAlbum(0);
		final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) album.findViewById(R.id.img_ViewPager);
		// Pages forward through the album until the photo with that comment is shown, at most 9
		// steps so a missing photo cannot loop forever.
		for (int i = 0; i < 9 && !shows(album, "旧照片"); i++) {
			pager.setCurrentItem(pager.getCurrentItem() + 1);
		}
		// The page count is kept so that deleting can be checked as exactly one page fewer.
		int count = pager.getAdapter().getCount();
		album.findViewById(R.id.btn_lock).performClick();
		waitFor(album, "隐藏成功!");
		// Hiding and showing toggle IS_HIDE between "1" and "0" on photo SP0006, the one paged to
		// above.
		assertEquals("1", server.store.find("snsphoto", "GUID", "SP0006").s("IS_HIDE"));
		album.findViewById(R.id.btn_lock).performClick();
		waitFor(album, "公开成功!");
		assertEquals("0", server.store.find("snsphoto", "GUID", "SP0006").s("IS_HIDE"));

		album.findViewById(R.id.btn_option).performClick();
		confirm();
		// Deleting goes through a confirm dialog, and both the pager and the store must lose the
		// photo.
		waitUntil(() -> pager.getAdapter().getCount() == count - 1);
		assertFalse(shows(album, "旧照片"));
		assertEquals(null, server.store.find("snsphoto", "GUID", "SP0006"));

		MineSNSFriendAccount mine = profile("M0001");
		mine.findViewById(R.id.tv_comment).performClick();
		final MineSNSPhotoCommentActivity comments = next(mine, MineSNSPhotoCommentActivity.class);
		final AdapterView<?> msgs = (AdapterView<?>) comments.findViewById(R.id.comment_list);
		waitUntil(() -> list(msgs) != null && list(msgs).getCount() == 1);
		assertEquals("加油！", item(list(msgs), 0).get("DETAIL"));
		// the commented photo is the member's own: it opens with hide and delete, not report
		Shadows.shadowOf(comments).clearNextStartedActivities();
		// The row view is built straight from the adapter so its header image has the listener
		// bound for comment 0.
		list(msgs).getView(0, null, msgs).findViewById(R.id.img_header2).performClick();
		waitUntil(() -> Shadows.shadowOf(comments).peekNextStartedActivity() != null);
		// Only the member's own photo shows the hide button; this is how the test tells it opened
		// with hide and delete.
		assertEquals(View.VISIBLE, next(comments, MineSNSPhotoActivity.class).findViewById(R.id.btn_lock).getVisibility());
	}

	// ---------------- finding people ----------------

	@Test
	public void findPeopleBySavedFilterAndListLikedAndBlocked() throws Exception {
		logIn("zhangsan", "123456");
		ProgressActivity hub = Robolectric.buildActivity(ProgressActivity.class).setup().get();
		hub.findViewById(R.id.layout_friends).performClick();
		final MineSNSFriendsActivity people = next(hub, MineSNSFriendsActivity.class);
		final AdapterView<?> grid = (AdapterView<?>) people.findViewById(R.id.friends_list);
		waitUntil(() -> list(grid) != null && list(grid).getCount() >= 2);

		people.findViewById(R.id.btn_about).performClick();
		// The filter intent is peeked, not taken, so the same intent can be passed to
		// `receiveResult` once the filter screen has finished.
		Intent filterIntent = Shadows.shadowOf(people).peekNextStartedActivity();
		final MineSNSFriendsFilterActivity filter = next(people, MineSNSFriendsFilterActivity.class);
		// The saved filter has loaded once the lower age field shows "0"; clicks made before that
		// could be overwritten by the load.
		waitUntil(() -> "0".equals(((TextView) filter.findViewById(R.id.et_filter_age1)).getText().toString()));
		filter.findViewById(R.id.cb_is_online).performClick();
		filter.findViewById(R.id.btn_filter).performClick();
		waitUntil(() -> filter.isFinishing());
		// The people screen gets the filter screen's own result code, as the framework would
		// deliver it when the filter closes.
		Shadows.shadowOf(people).receiveResult(filterIntent, Shadows.shadowOf(filter).getResultCode(), null);
		waitUntil(() -> list(grid).getCount() == 1);
		assertEquals("李四", item(list(grid), 0).get("MEMBER_NAME"));
		// A filter screen built anew must load the saved online switch, which shows that the
		// filter was stored and not just passed back.
		final MineSNSFriendsFilterActivity reopened = Robolectric.buildActivity(MineSNSFriendsFilterActivity.class).setup().get();
		waitUntil(() -> "0".equals(((TextView) reopened.findViewById(R.id.et_filter_age1)).getText().toString()));
		assertEquals(R.drawable.btn_switch_on, background(reopened.findViewById(R.id.cb_is_online)));

		// The liked and blocked lists are opened from the same hub and should each list exactly
		// one member.
		hub.findViewById(R.id.layout_like_people).performClick();
		MineSNSFriendsLikeActivity liked = next(hub, MineSNSFriendsLikeActivity.class);
		final AdapterView<?> likedGrid = (AdapterView<?>) liked.findViewById(R.id.friends_list);
		waitUntil(() -> list(likedGrid) != null && list(likedGrid).getCount() == 1);
		assertEquals("M0002", item(list(likedGrid), 0).get("MEMBER_GUID"));

		hub.findViewById(R.id.layout_sheild_people).performClick();
		MineSNSFriendsBlackActivity blocked = next(hub, MineSNSFriendsBlackActivity.class);
		final AdapterView<?> blockedGrid = (AdapterView<?>) blocked.findViewById(R.id.friends_list);
		waitUntil(() -> list(blockedGrid) != null && list(blockedGrid).getCount() == 1);
		assertEquals("M0003", item(list(blockedGrid), 0).get("MEMBER_GUID"));
	}

	// ---------------- privacy ----------------

	@Test
	public void privacySwitchesAndFieldsAreSavedAndReadBack() throws Exception {
		logIn("coach02", "123456");
		final SocialPrivacyActivity privacy = Robolectric.buildActivity(SocialPrivacyActivity.class).setup().get();
		// The birth date arrives with the member's own data; the social switches arrive by a
		// separate call, so both are waited for.
		waitFor(privacy, "1989/07/07");
		// the social settings arrive by their own call: social is off, so the avatar row is hidden
		waitUntil(() -> privacy.findViewById(R.id.layout_head).getVisibility() == View.GONE);
		privacy.findViewById(R.id.cb_social).performClick();
		waitFor(privacy, "更新成功!");
		assertEquals(View.VISIBLE, privacy.findViewById(R.id.layout_head).getVisibility());
		privacy.findViewById(R.id.cb_head).performClick();
		confirm();
		// Each switch's state is read from its background drawable resource, since that is the
		// only state these views show.
		waitUntil(() -> background(privacy.findViewById(R.id.cb_head)) == R.drawable.btn_switch_off);
		privacy.findViewById(R.id.cb_dynamic).performClick();
		confirm();
		waitUntil(() -> background(privacy.findViewById(R.id.cb_dynamic)) == R.drawable.btn_switch_off);

		privacy.findViewById(R.id.layout_birth).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// `DatePickerDialog` months count from zero, so 1991, 9, 20 is 20 October 1991 and the
		// label should read "1991/10/20".
		picker.updateDate(1991, 9, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(privacy, "1991/10/20");

		privacy.findViewById(R.id.layout_name).performClick();
		type("赵老师");
		waitFor(privacy, "昵称更新成功!");
		privacy.findViewById(R.id.layout_address).performClick();
		type("北京海淀");
		waitFor(privacy, "所在地更新成功!");
		privacy.findViewById(R.id.layout_interest).performClick();
		// The interest and intro rows both open the same edit screen; each edit is saved when that
		// screen finishes.
		final MyAccount_ModifyIntroActivity hobby = next(privacy, MyAccount_ModifyIntroActivity.class);
		((EditText) hobby.findViewById(R.id.et_intro)).setText("普拉提");
		hobby.findViewById(R.id.btn_ok).performClick();
		waitUntil(() -> hobby.isFinishing());
		privacy.findViewById(R.id.layout_intro).performClick();
		final MyAccount_ModifyIntroActivity intro = next(privacy, MyAccount_ModifyIntroActivity.class);
		((EditText) intro.findViewById(R.id.et_intro)).setText("十年教龄");
		intro.findViewById(R.id.btn_ok).performClick();
		waitUntil(() -> intro.isFinishing());

		// A second privacy screen reads every value back from the server, switches included.
		final SocialPrivacyActivity again = Robolectric.buildActivity(SocialPrivacyActivity.class).setup().get();
		waitFor(again, "普拉提");
		assertTrue(shows(again, "赵老师"));
		assertTrue(shows(again, "北京海淀"));
		assertTrue(shows(again, "十年教龄"));
		waitFor(again, "1991/10/20");
		assertEquals(R.drawable.btn_switch_on, background(again.findViewById(R.id.cb_social)));
		assertEquals(R.drawable.btn_switch_off, background(again.findViewById(R.id.cb_head)));
		assertEquals(R.drawable.btn_switch_off, background(again.findViewById(R.id.cb_dynamic)));
	}

	@Test
	public void privacyLabelsShowTheirOwnValuesAndACancelledSwitchOffAsksAgain() throws Exception {
		logIn("wangwu", "123456");
		final SocialPrivacyActivity privacy = Robolectric.buildActivity(SocialPrivacyActivity.class).setup().get();
		// "暂无" is shown once the screen has loaded for a member without those values.
		waitFor(privacy, "暂无");
		privacy.findViewById(R.id.layout_name).performClick();
		type("小王");
		privacy.findViewById(R.id.layout_address).performClick();
		type("上海浦东");
		waitUntil(() -> shows(privacy, "上海浦东"));
		// The name label must keep its own value after the address is edited, not take the newer
		// text.
		assertEquals("小王", ((TextView) privacy.findViewById(R.id.tv_name)).getText().toString());

		privacy.findViewById(R.id.cb_social).performClick();
		waitFor(privacy, "更新成功!");
		privacy.findViewById(R.id.cb_head).performClick();
		// Cancelling the switch-off dialog must leave the switch able to ask again; the next tap
		// has to open a showing dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.lbl_cancel).performClick();
		privacy.findViewById(R.id.cb_head).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		confirm();
		waitUntil(() -> background(privacy.findViewById(R.id.cb_head)) == R.drawable.btn_switch_off);
		// The confirmed switch-off is stored as AVATAR_SHOW_STATE "0" in this member's `snsset`
		// row.
		assertEquals("0", server.store.find("snsset", "MEMBER", "M0011").s("AVATAR_SHOW_STATE"));
	}

	// ---------------- rules ----------------

	@Test
	public void unlockWithoutEnoughBeansOffersBeans() throws Exception {
		logIn("coach01", "123456");
		final MineSNSFriendAccount lisi = profile("M0002");
		waitFor(lisi, "李四");
		lisi.findViewById(R.id.look_more).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.img_unlock).performClick();
		// The dialog message view is read through the latest dialog on each poll, because the
		// refusal replaces the unlock dialog with a message dialog.
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lbl_msg) != null
				&& "您的健身豆不足!".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lbl_msg)).getText().toString()));
		// A refused unlock must not create an unlock row for the logged-in coach.
		assertEquals(null, server.store.find("snsunlock", "MEMBER", "T0001"));
	}

	@Test
	public void othersSeeNoHiddenPhotosNorPhotosOfMembersWithSocialOff() throws Exception {
		logIn("coach01", "123456");
		final FriendsProgressActivity before = Robolectric.buildActivity(FriendsProgressActivity.class).setup().get();
		waitUntil(() -> row(before, "COMMENT", "第一周打卡") >= 0);
		// One photo is never in another member's feed, while "更早的打卡" is visible until its owner
		// hides it.
		assertEquals(-1, row(before, "COMMENT", "西城店打卡"));
		assertTrue(row(before, "COMMENT", "更早的打卡") >= 0);

		// Logging in again as the photo's owner within the same test; the feed is rebuilt for that
		// member.
		logIn("zhangsan", "123456");
		final FriendsProgressActivity mine = Robolectric.buildActivity(FriendsProgressActivity.class).setup().get();
		waitUntil(() -> row(mine, "COMMENT", "更早的打卡") >= 0);
		rowView(mine, row(mine, "COMMENT", "更早的打卡")).findViewById(R.id.img_content).performClick();
		final MineSNSPhotoActivity photo = next(mine, MineSNSPhotoActivity.class);
		photo.findViewById(R.id.btn_lock).performClick();
		waitFor(photo, "隐藏成功!");

		logIn("coach01", "123456");
		final FriendsProgressActivity after = Robolectric.buildActivity(FriendsProgressActivity.class).setup().get();
		waitUntil(() -> row(after, "COMMENT", "第一周打卡") >= 0);
		// After the owner hides the photo, the other member's fresh feed must no longer contain
		// it.
		assertEquals(-1, row(after, "COMMENT", "更早的打卡"));
	}

	@Test
	public void filterWithFractionalAgeIsRefusedAndNotSaved() throws Exception {
		logIn("coach01", "123456");
		final MineSNSFriendsFilterActivity filter = Robolectric.buildActivity(MineSNSFriendsFilterActivity.class).setup().get();
		final TextView age = (TextView) filter.findViewById(R.id.et_filter_age1);
		waitUntil(() -> "0".equals(age.getText().toString()));
		age.performClick();
		Dialog keypad = ShadowDialog.getLatestDialog();
		// Keys 1, 2, dot, 5 and OK type "12.5" into the lower age field through the keypad dialog.
		for (int key : new int[] { R.id.btn_1, R.id.btn_2, R.id.btn_dot, R.id.btn_5, R.id.btn_ok }) {
			keypad.findViewById(key).performClick();
		}
		assertEquals("12.5", age.getText().toString());
		// OK on the other age's keypad with nothing typed leaves that age as it was
		filter.findViewById(R.id.et_filter_age2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertEquals("0", ((TextView) filter.findViewById(R.id.et_filter_age2)).getText().toString());
		filter.findViewById(R.id.btn_filter).performClick();
		// The server refuses the fractional age; the screen shows the error and stays open.
		waitFor(filter, "其他错误!");
		assertFalse(filter.isFinishing());

		// A new filter screen shows the defaults, "全部" and age "0", which proves the refused
		// filter was not stored.
		final MineSNSFriendsFilterActivity reopened = Robolectric.buildActivity(MineSNSFriendsFilterActivity.class).setup().get();
		final TextView sex = (TextView) reopened.findViewById(R.id.fliter_sex);
		waitUntil(() -> "全部".equals(sex.getText().toString()));
		assertEquals("0", ((TextView) reopened.findViewById(R.id.et_filter_age1)).getText().toString());
	}

	@Test
	public void failedRefreshAndLoadMoreOfTheLikersKeepTheRowsAndSkipNoPage() throws Exception {
		// Thirty extra likes on SP0001 fill the first page, so one further liker can only come
		// from a second page.
		for (int i = 0; i < 30; i++) {
			server.store.add("snsgood", new Store.Row().set("PHOTO", "SP0001").set("MEMBER", "M0002").set("TIME", "2016-01-01 10:00:00"));
		}
		logIn("zhangsan", "123456");
		final MineSNSFriendsPraiseActivity praise = Robolectric.buildActivity(MineSNSFriendsPraiseActivity.class,
				new Intent().putExtra("photoGuid", "SP0001")).setup().get();
		final AdapterView<?> likers = (AdapterView<?>) praise.findViewById(R.id.friends_list);
		waitUntil(() -> list(likers) != null && list(likers).getCount() == 30);
		String token = Constant.UTOKEN;
		// With a bad token both the refresh and the load-more fail; the real token is put back
		// before the last load.
		Constant.UTOKEN = "expired";
		praise.onRefreshBegin(null);
		praise.onLoad();
		Constant.UTOKEN = token;
		praise.onLoad();
		// Only a load of the second page yields row 31; had the failed load advanced the page
		// number, the next load would fetch an empty later page and the count would stay at 30.
		waitUntil(() -> list(likers).getCount() == 31);
		// Removes every M0002 like from `snsgood`, the thirty added above included, once the
		// checks are done.
		server.store.all("snsgood").removeIf(g -> "M0002".equals(g.s("MEMBER")));
	}

	// ---------------- helpers ----------------

	private static MineSNSFriendAccount profile(String guid) {
		// The profile screen is addressed by MEMBER_GUID and also expects a DISTANCE extra, given
		// here as "0".
		return Robolectric.buildActivity(MineSNSFriendAccount.class,
				new Intent().putExtra("MEMBER_GUID", guid).putExtra("DISTANCE", "0")).setup().get();
	}

	/** The caller's own SNS page, then its album opened at the tapped thumbnail. */
	private static MinePhotoAlbumActivity openOwnAlbum(int position) throws Exception {
		ProgressActivity hub = Robolectric.buildActivity(ProgressActivity.class).setup().get();
		hub.findViewById(R.id.layout_my_progress).performClick();
		MineSNSFriendAccount mine = next(hub, MineSNSFriendAccount.class);
		final RecyclerView thumbs = (RecyclerView) mine.findViewById(R.id.photo_recycler_view);
		// Waits until the thumbnails include the requested position before binding a holder for
		// it.
		waitUntil(() -> thumbs.getAdapter().getItemCount() > position);
		// A holder of view type 0 is created and bound by hand, so the click reaches the listener
		// the adapter sets for that position without laying out the RecyclerView.
		RecyclerView.ViewHolder holder = thumbs.getAdapter().createViewHolder(thumbs, 0);
		thumbs.getAdapter().bindViewHolder(holder, position);
		holder.itemView.findViewById(R.id.sns_photo).performClick();
		return next(mine, MinePhotoAlbumActivity.class);
	}

	private static Adapter feedAdapter(FriendsProgressActivity feed) {
		ProgressFragment f = (ProgressFragment) feed.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
		// Returns null while the fragment or its view does not exist yet, so polling lambdas can
		// call this before the feed has loaded.
		View list = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.progressList);
		return list == null ? null : list((AdapterView<?>) list);
	}

	/** Index of the feed row whose field holds the value, or -1. */
	private static int row(FriendsProgressActivity feed, String field, String value) {
		Adapter a = feedAdapter(feed);
		// Compares `value.equals(...)`, so a row without the field does not match; the first match
		// wins if values repeat.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (value.equals(item(a, i).get(field))) {
				return i;
			}
		}
		return -1;
	}

	private static View rowView(FriendsProgressActivity feed, int index) {
		ProgressFragment f = (ProgressFragment) feed.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
		// Inflates a new view for the row instead of looking up a laid-out child, so it works for
		// rows that are off screen.
		return feedAdapter(feed).getView(index, null, (AdapterView<?>) f.getView().findViewById(R.id.progressList));
	}

	/** The adapter's rows without load-more footers. */
	private static Adapter list(AdapterView<?> view) {
		Adapter a = view.getAdapter();
		// A ListView with header or footer views wraps its adapter in a `WrapperListAdapter`;
		// unwrapping gives counts and items of the data rows alone.
		return a instanceof WrapperListAdapter ? ((WrapperListAdapter) a).getWrappedAdapter() : a;
	}

	/** Waits until the text shows, letting queued croutons time out meanwhile. */
	private static void waitFor(Activity activity, String text) throws Exception {
		waitUntil(() -> {
			// Each poll moves the main looper's clock on by 300 ms, so a crouton still showing
			// times out and the next one, possibly the awaited text, can appear.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
			return shows(activity, text);
		});
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> item(Adapter adapter, int index) {
		// Feed and list adapters here hand out rows as string maps keyed by server field names
		// such as COMMENT and MEMBER_GUID.
		return (Map<String, String>) adapter.getItem(index);
	}

	private static void confirm() {
		// Presses the confirm label of whichever dialog opened last, so it must be called right
		// after the click that opens the dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.lbl_confirm).performClick();
	}

	/** Types into the open edit dialog and confirms it. */
	private static void type(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_content)).setText(text);
		d.findViewById(R.id.btn_ok).performClick();
	}

	private static int background(View view) {
		// Returns the resource id the view's background drawable was created from, which is how
		// the switches show on or off.
		return Shadows.shadowOf(view.getBackground()).getCreatedFromResId();
	}
}
