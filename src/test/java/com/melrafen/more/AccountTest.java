/*
 * Robolectric tests of the account screen, opened from the more tab, that edit each field through
 * its dialog or edit screen and then check the values read back. `openAccount` waits until the
 * member id "100001" is shown, i.e. until the first load has filled the screen, before a test
 * edits anything. `edit` then fills the latest dialog's text field and presses OK. Further tests
 * cover an expired token, values the server refuses, and avatar picking with cropping.
 */
package com.melrafen.more;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.melrafen.R;
import com.melrafen.login.LoginActivity;
import com.melrafen.utils.Constant;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** My account: each field edited on the screen and read back from the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends MoreTestBase {

	static MyAccountActivity openAccount() throws Exception {
		MoreActivity more = moreTab();
		more.findViewById(R.id.more_layout_account).performClick();
		final MyAccountActivity account = next(more, MyAccountActivity.class);
		// The id field is used as the readiness signal: edits made before the load has landed
		// could be overwritten by it.
		waitUntil(() -> text(account, R.id.tv_id).equals("100001"));
		return account;
	}

	/** Opens a text dialog of the account screen, types the value and confirms. */
	static void edit(Activity a, int row, String value) {
		// The dialog is looked up after the click, so the row must open its dialog at once and
		// synchronously.
		a.findViewById(row).performClick();
		((EditText) dialog().findViewById(R.id.et_content)).setText(value);
		dialog().findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void editEveryFieldAndReadItBack() throws Exception {
		logIn("zhangsan", "123456");
		MyAccountActivity account = openAccount();
		assertEquals("张三", text(account, R.id.tv_name));
		assertEquals("男", text(account, R.id.tv_sex));
		// The birth label is the date, " · ", and then further text, so only the start is
		// compared.
		assertTrue(text(account, R.id.tv_birth).startsWith("1990/05/01 · "));

		edit(account, R.id.tv_name, "张小三");
		see(account, "姓名更新成功!");
		edit(account, R.id.layout_phone, "13811112222");
		see(account, "电话号码更新成功!");
		edit(account, R.id.layout_mail, "xiaosan@example.org");
		see(account, "邮箱更新成功!");
		edit(account, R.id.layout_height, "178");
		see(account, "身高数据更新成功!");

		account.findViewById(R.id.tv_sex).performClick();
		((RadioButton) dialog().findViewById(R.id.radio_sex_woman)).setChecked(true);
		dialog().findViewById(R.id.btn_ok).performClick();
		see(account, "性别更新成功!");

		account.findViewById(R.id.layout_birth).performClick();
		DatePickerDialog picker = (DatePickerDialog) dialog();
		// Month 2 is March, since `DatePickerDialog` months count from zero, so the label should
		// start "1991/03/03".
		picker.updateDate(1991, 2, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> text(account, R.id.tv_birth).startsWith("1991/03/03 · "));

		account.findViewById(R.id.layout_instruction).performClick();
		final MyAccount_ModifyIntroActivity intro = next(account, MyAccount_ModifyIntroActivity.class);
		// With no intro yet, the edit screen starts with "暂无个人简介" as its text.
		assertEquals("暂无个人简介", text(intro, R.id.et_intro));
		type(intro, R.id.et_intro, "每周练三次");
		intro.findViewById(R.id.btn_ok).performClick();
		waitUntil(() -> intro.isFinishing());

		MyAccountActivity again = openAccount();
		assertEquals("张小三", text(again, R.id.tv_name));
		assertEquals("13811112222", text(again, R.id.tv_phone));
		assertEquals("xiaosan@example.org", text(again, R.id.tv_mail));
		assertEquals("178", text(again, R.id.tv_height));
		assertEquals("女", text(again, R.id.tv_sex));
		assertTrue(text(again, R.id.tv_birth).startsWith("1991/03/03 · "));
		// 3 March falls in the Pisces span, so the birth label must end with "双鱼座".
		assertTrue(text(again, R.id.tv_birth).endsWith("双鱼座"));
		assertEquals("每周练三次", text(again, R.id.tv_intro));
	}

	@Test
	public void anExpiredTokenLeadsToLogin() throws Exception {
		logIn("zhangsan", "123456");
		// The token is replaced before the account screen loads, so its first request fails.
		Constant.UTOKEN = "expired";
		MoreActivity more = moreTab();
		more.findViewById(R.id.more_layout_account).performClick();
		final MyAccountActivity account = next(more, MyAccountActivity.class);
		waitUntil(() -> account.isFinishing());
		// The failed request finishes the account screen and starts the login screen.
		next(account, LoginActivity.class);
	}

	@Test
	public void refusedValuesKeepTheOldOnes() throws Exception {
		logIn("coach01", "123456");
		MoreActivity more = moreTab();
		more.findViewById(R.id.more_layout_account).performClick();
		final MyAccountActivity account = next(more, MyAccountActivity.class);
		// This screen is reached directly and waits for a non-empty phone, because this member's
		// values are not known to the test.
		waitUntil(() -> !text(account, R.id.tv_phone).isEmpty());
		String phone = text(account, R.id.tv_phone);
		edit(account, R.id.layout_phone, "12345");
		// A five-digit phone and an address without "@" are both refused, each with its own
		// failure crouton.
		see(account, "电话号码更新失败，请重试!");
		edit(account, R.id.layout_mail, "no-at-sign");
		see(account, "邮箱更新失败，请重试!");
		assertEquals(phone, text(account, R.id.tv_phone));

		final MyAccountActivity again = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		waitUntil(() -> text(again, R.id.tv_phone).equals(phone));
		// Only the prefix is checked, since the test does not know the full stored address.
		assertTrue(text(again, R.id.tv_mail).startsWith("coach01"));
	}

	@Test
	public void pickedAvatarIsUploadedAndShown() throws Exception {
		logIn("zhangsan", "123456");
		MyAccountActivity account = openAccount();
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// A real JPEG in the public Pictures folder gives the image selector a file to list.
		pictures.mkdirs();
		Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(new File(pictures, "me.jpg"));
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		// as a user would, pick after the current avatar has loaded (a late load would cover the new one)
		final ImageView header = (ImageView) account.findViewById(R.id.img_header);
		// `getLoadingUriForView` returns null once no load is pending for the header view.
		waitUntil(() -> ImageLoader.getInstance().getLoadingUriForView(header) == null);
		account.findViewById(R.id.layout_base_info).performClick();
		ShadowActivity shadow = Shadows.shadowOf(account);
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		MultiImageSelectorActivity selector = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup().get();
		// The selector's list is the first child of its content root; item 0 is expected to be the
		// JPEG written above, as the next assertion checks.
		ViewGroup root = (ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) root.getChildAt(0);
		list.performItemClick(null, 0, 0);
		Intent picked = Shadows.shadowOf(selector).getResultIntent();
		assertTrue(picked.getStringArrayListExtra("select_result").get(0).endsWith("me.jpg"));
		shadow.receiveResult(pick, Activity.RESULT_OK, picked);

		// After the pick, the screen starts a crop for result; the crop reply carries the cropped
		// bitmap under "data".
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		see(account, "头像上传成功");
		// The header must show that exact bitmap object, not a reload of the stored file.
		assertSame(cropped, ((BitmapDrawable) ((ImageView) account.findViewById(R.id.img_header)).getDrawable()).getBitmap());
		// The stored avatar is named after the member id, and AVATAR_VERSION must read "2" after
		// the upload.
		assertEquals("100001.jpg", server.store.find("member", "GUID", "M0001").s("AVATAR"));
		assertEquals("2", server.store.find("member", "GUID", "M0001").s("AVATAR_VERSION"));
	}
}
