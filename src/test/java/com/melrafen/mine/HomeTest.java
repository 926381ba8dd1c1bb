/*
 * Checks the home tab of the main screen for a member and for a coach. It covers header data,
 * class lists, photos, the ad, the function pages and the role switch. home() logs in, builds
 * MainActivity and takes the home activity from its local activity manager; main stays in a field
 * so the role test can read the window's status bar colour. assertOpens checks each function cell
 * by reading the next intent started from the home activity. Two tests set Constant.UTOKEN to a
 * value the server refuses, to see how the screens react.
 */
package com.melrafen.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melrafen.AppTestBase;
import com.melrafen.MainActivity;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.book.BookGroupActivity;
import com.melrafen.book.BookPTActivity;
import com.melrafen.fragment.MemberFunctionFragment;
import com.melrafen.fragment.TrainerFunctionFragment;
import com.melrafen.login.LoginActivity;
import com.melrafen.mine.activity.MineMemberManagementTitleActivity;
import com.melrafen.mine.friends.PhotoAlbumActivity;
import com.melrafen.mine.friends.SocialPrivacyActivity;
import com.melrafen.utils.AD;
import com.melrafen.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {

	/**
	 * Set by home(); the host activity whose window colour the coach test reads.
	 */
	private MainActivity main;

	/** Logs in and opens the main screen; its home tab. */
	private Mine2Activity home(String name) throws Exception {
		logIn(name, "123456");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The home screen is MainActivity's current child activity, reached through its
		// LocalActivityManager.
		return (Mine2Activity) main.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void memberHomeShowsHeaderBookedClassesPhotosUnreadAndAd() throws Exception {
		// The ad is fetched once per start of the app (static flags that outlive a test).
		Constant.isGetAd = false;
		// Resets the static ad state left by an earlier test, so this start fetches the ad again.
		AD.Picture = "";
		final Mine2Activity home = home("zhangsan");
		// Waits until texts from the header, the booked-class list and the other loads have all
		// appeared.
		waitUntil(() -> shows(home, "张三") && shows(home, "有氧操") && shows(home, "俱乐部的历程"));
		assertTrue(shows(home, "100") && shows(home, "zhangsan@example.com"));
		assertTrue(shows(home, "私教课") && shows(home, "美乐健身中心店") && shows(home, "已预约的课程"));
		// The role-switch icon is hidden for a member; the coach test taps it.
		assertFalse(home.findViewById(R.id.img_usertype).isShown());
		// the social privacy page first shows the nickname read here, before its own load
		SocialPrivacyActivity privacy = Robolectric.buildActivity(SocialPrivacyActivity.class).create().get();
		assertEquals("张三", ((TextView) privacy.findViewById(R.id.tv_name)).getText().toString());
		// The unread marker appears once the unread state has loaded.
		waitUntil(() -> home.findViewById(R.id.img_bell_status).isShown());
		// The fetched ad's picture name lands in shared preferences under AD_Picture, and its club
		// name in AD.Name.
		waitUntil(() -> "c0001_ad.jpg".equals(MyApplication.getGoalSharedPreferences().getString("AD_Picture", "")));
		assertEquals("美乐健身中心店", AD.Name);

		GridView photos = (GridView) home.findViewById(R.id.progress_list);
		// At least two photos, so the album has more than one page.
		assertTrue(photos.getAdapter().getCount() >= 2);
		// Clicks the first cell's view itself, which opens the album.
		photos.getChildAt(0).performClick();
		PhotoAlbumActivity album = next(home, PhotoAlbumActivity.class);
		assertFalse(album.isFinishing());
	}

	@Test
	public void deletingAPhotoInTheAlbumShowsTheNextOne() throws Exception {
		final Mine2Activity home = home("zhangsan");
		final GridView photos = (GridView) home.findViewById(R.id.progress_list);
		waitUntil(() -> photos.getAdapter().getCount() >= 2);
		// newest first: the member's own 背部, 胸部 and 腰部 photos come last
		photos.getAdapter().getView(photos.getAdapter().getCount() - 3, null, photos).performClick();
		// The album opens on 背部, the third cell from the end.
		final PhotoAlbumActivity album = next(home, PhotoAlbumActivity.class);
		assertEquals("背部", ((TextView) album.findViewById(R.id.tv_about)).getText().toString());
		assertEquals("旧照片", ((TextView) album.findViewById(R.id.tv_photo_detail)).getText().toString());
		final ViewPager pager = (ViewPager) album.findViewById(R.id.img_ViewPager);
		final int count = pager.getAdapter().getCount();
		// Delete asks for confirmation first.
		album.findViewById(R.id.btn_option).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.lbl_confirm).performClick();
		// The pager loses one page once the delete is done; SP0006 is the row of the deleted
		// photo.
		waitUntil(() -> pager.getAdapter().getCount() == count - 1);
		assertEquals(null, server.store.find("snsphoto", "GUID", "SP0006"));
		// After the delete the album shows the following photo, 胸部, the next one in newest-first
		// order.
		assertEquals("胸部", ((TextView) album.findViewById(R.id.tv_about)).getText().toString());
	}

	@Test
	public void memberFunctionPagesOpenTheScreensTheyName() throws Exception {
		final Mine2Activity home = home("zhangsan");
		// A member gets the member function fragment.
		assertTrue(fragment(home) instanceof MemberFunctionFragment);
		View pages = home.findViewById(R.id.function_pager);
		// Cell 1 opens a picker whose two sides lead to different screens, as the pairs below
		// record.
		assertOpens(home, pages, R.id.layout_func1, R.id.layout_group, BookPTActivity.class);
		assertOpens(home, pages, R.id.layout_func1, R.id.layout_code, BookGroupActivity.class);
		assertOpens(home, pages, R.id.layout_func2, 0, MineMesureActivity.class);
		assertOpens(home, pages, R.id.layout_func3, R.id.layout_group, MineSubjectBindActivity.class);
		assertOpens(home, pages, R.id.layout_func3, R.id.layout_code, CaptureActivity.class);
		assertOpens(home, pages, R.id.layout_func4, 0, MineStudentCouseCardActivity.class);
		assertOpens(home, pages, R.id.layout_func5, 0, BookGroupActivity.class);
		assertOpens(home, pages, R.id.layout_func6, 0, BookPTActivity.class);
		assertOpens(home, pages, R.id.layout_func7, 0, MineAboutInstanceActivity.class);
		assertOpens(home, pages, R.id.layout_func8, 0, MemberCardActivity.class);
		((ViewPager) pages).setCurrentItem(2);
		// Cell 9 sits on the third page, so the pager moves there and settles before the click.
		waitUntil(() -> true);
		// Cells are found on the pager view, so the cell must be on the current page.
		assertOpens(home, pages, R.id.layout_func9, 0, CourseRecordActivity.class);
	}

	@Test
	public void coachSeesUpcomingClassesAndCoachPagesAndSwitchesRole() throws Exception {
		final Mine2Activity home = home("coach01");
		// The coach's name and an upcoming class he leads.
		waitUntil(() -> shows(home, "王强") && shows(home, "动感单车"));
		assertTrue(shows(home, "即将指导的课程") && fragment(home) instanceof TrainerFunctionFragment);
		// In coach mode the status bar takes the trainer colour; after the switch it takes the
		// member colour.
		assertEquals(home.getResources().getColor(R.color.color_trainer), main.getWindow().getStatusBarColor());
		View pages = home.findViewById(R.id.function_pager);
		assertOpens(home, pages, R.id.layout_func1, R.id.layout_group, MineCoachScheduleActivity1.class);
		assertOpens(home, pages, R.id.layout_func1, R.id.layout_code, MineGroupScheduleActivity1.class);
		assertOpens(home, pages, R.id.layout_func2, 0, MineMemberManagementTitleActivity.class);
		assertOpens(home, pages, R.id.layout_func3, 0, MineCoachWorkFlowActivity.class);
		assertOpens(home, pages, R.id.layout_func4, 0, MinePerformaceActivity.class);
		assertOpens(home, pages, R.id.layout_func5, 0, MineCoachWorkPlaceActivity.class);

		// Tapping the user-type icon switches the coach to member mode, which changes the list
		// heading and the function fragment.
		home.findViewById(R.id.img_usertype).performClick();
		// Both conditions together confirm the switch: the member heading appears and the coach
		// heading is gone.
		waitUntil(() -> shows(home, "已预约的课程") && !shows(home, "即将指导的课程"));
		assertTrue(fragment(home) instanceof MemberFunctionFragment);
		assertEquals(home.getResources().getColor(R.color.color_member), main.getWindow().getStatusBarColor());
	}

	private static Object fragment(FragmentActivity home) throws Exception {
		// Waits once first, so a fragment that was just swapped in is found.
		waitUntil(() -> true);
		return home.getSupportFragmentManager().findFragmentById(R.id.mine_function_content);
	}

	/** Taps a function cell (and, for a two-way cell, the picker's side) and checks the screen it starts. */
	private static void assertOpens(Activity home, View pages, int cell, int pick, Class<? extends Activity> screen) {
		pages.findViewById(cell).performClick();
		// A pick of 0 marks a one-way cell, which starts its screen directly.
		if (pick != 0) {
			// The choices of a two-way cell are in the newest popup window.
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(pick).performClick();
		}
		// getNextStartedActivity removes the intent it returns, so each check sees only the screen
		// its own click started.
		Intent started = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
	}

	@Test
	public void ownQrCode() throws Exception {
		Mine2Activity home = home("zhangsan");
		home.findViewById(R.id.img_usercode).performClick();
		MyCodeActivity code = next(home, MyCodeActivity.class);
		ImageView image = (ImageView) code.findViewById(R.id.img_code);
		waitUntil(() -> image.getDrawable() != null);
		// Reads the shown bitmap back and decodes it with ZXing: the image must be a QR code of
		// the user's GUID between the UFBEGIN and UFEND markers.
		Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// getPixels fills ARGB ints row by row with a stride equal to the width, which is the
		// layout RGBLuminanceSource takes.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		BinaryBitmap scanned = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
		assertEquals("UFBEGIN" + Constant.GUID + "UFEND", new QRCodeReader().decode(scanned).getText());

		// a refused request shows no code, not the one kept from before
		Constant.UTOKEN = "expired";
		// Opens the same screen again, now with the refused token.
		home.findViewById(R.id.img_usercode).performClick();
		MyCodeActivity refused = next(home, MyCodeActivity.class);
		waitUntil(() -> shows(refused, "获取数据为空！"));
		// No drawable at all, so the code from the first visit is not reused.
		assertNull(((ImageView) refused.findViewById(R.id.img_code)).getDrawable());
	}

	@Test
	public void refusedTokenSendsTheUserBackToLogin() throws Exception {
		logIn("zhangsan", "123456");
		Constant.UTOKEN = "expired";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = main.getLocalActivityManager().getCurrentActivity();
		// With the token refused, the home screen finishes itself, shows the login-expired toast
		// and starts LoginActivity.
		waitUntil(() -> home.isFinishing());
		assertEquals("登录已过期，请重新登录!", ShadowToast.getTextOfLatestToast());
		assertNotNull(next(home, LoginActivity.class));
	}
}
