/*
 * Robolectric tests of binding subjects to the logged-in member by id and password or by a scanned
 * QR code, of the stored-value balance screens with top-up and paging, and of the capture screen
 * passing a scan on according to its activityFrom extra. Binding starts from member page one's
 * bind entry, which opens a popup picker read back through popup(). Scans are simulated by scan,
 * which draws a QR code into a fake camera preview frame and calls the activity's preview callback
 * directly. Results are checked on screen through the MemberScreens helpers and in the server
 * store's rows.
 */
package com.melrafen.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melrafen.R;
import com.melrafen.utils.Constant;
import com.melrafen.view.ConstructorViewUtils;
import com.melrafen.view.ListViewWithLoad;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import clubserver.Store;

import static org.junit.Assert.assertEquals;

/** Binding subjects, stored value, scanning. */
@RunWith(RobolectricTestRunner.class)
public class SubjectsAndScanTest extends MemberScreens {

	/**
	 * A plain activity used as context and starter for the function pages built by
	 * ConstructorViewUtils.
	 */
	private Activity home;

	@Before
	public void logInAsMember() throws Exception {
		logIn("wangwu", "123456");
		home = Robolectric.buildActivity(Activity.class).setup().get();
	}

	static PopupWindow popup() {
		// Robolectric records the most recently shown popup window of the application. This is the
		// bind picker, or after a scan the result popup.
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Member page one, "bind": the picker's first (id and password) or second (scan) choice. */
	private void bindPicker(int choice) {
		ConstructorViewUtils.getMemberFunctionOneView(home).findViewById(R.id.layout_func3).performClick();
		// Any choice other than 0 takes the scan entry.
		popup().getContentView().findViewById(choice == 0 ? R.id.layout_group : R.id.layout_code).performClick();
	}

	private MineSubjectBindResultActivity bind(String id, String pwd) throws Exception {
		bindPicker(0);
		MineSubjectBindActivity form = next(home, MineSubjectBindActivity.class);
		((EditText) form.findViewById(R.id.etLoginUsername)).setText(id);
		((EditText) form.findViewById(R.id.etPwd)).setText(pwd);
		form.findViewById(R.id.bnLogin).performClick();
		// Returns the result screen started by the form; its messages show later, so callers wait
		// for them with waitShows.
		return next(form, MineSubjectBindResultActivity.class);
	}

	@Test
	public void bindASubjectByIdAndPassword() throws Exception {
		MineSubjectBindResultActivity result = bind("700012", "888888");
		waitShows(result, "绑定成功");
		ListView list = (ListView) result.findViewById(R.id.bookGroupList);
		// After binding, the result list shows the bound subject's name and club.
		assertEquals("王五(西城)", rowText(list, 0, R.id.clubName));
		assertEquals("美乐健身西城店", rowText(list, 0, R.id.clubAddr));
		// The bind writes the member into the subject's row in the store.
		assertEquals("M0011", server.store.find("subject", "GUID", "SM02").s("MEMBER"));
		clickRow(list, 0);
		assertEquals("C0002", next(result, ClubDetailActivity.class).getIntent().getStringExtra("clubGuId"));

		ConstructorViewUtils.getMemberFunctionTwoView(home).findViewById(R.id.layout_func8).performClick();
		ListView cards = (ListView) next(home, MemberCardActivity.class).findViewById(R.id.memberList);
		// The newly bound subject adds a third club card to the member's list, at the end.
		waitUntil(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 3);
		assertEquals("季卡（正常）", rowText(cards, 2, R.id.tv_card_title));

		// a bind refused for an expired session is told as failed, not as the bind before it
		Constant.UTOKEN = "expired";
		waitShows(bind("700011", "123456"), "绑定失败");
	}

	@Test
	public void bindingRefusals() throws Exception {
		bindPicker(0);
		MineSubjectBindActivity form = next(home, MineSubjectBindActivity.class);
		form.findViewById(R.id.bnLogin).performClick();
		// Empty fields are refused on the form with a message.
		waitShows(form, "请将资料填写完整!");

		waitShows(bind("700012", "000000"), "主体密码错误");
		waitShows(bind("799999", "888888"), "主体不存在；请检查输入是否有误");
		MineSubjectBindResultActivity other = bind("700013", "654321");
		waitShows(other, "该主体已经绑定其他用户");
		waitShows(other, "绑定失败");
		// The refused bind leaves the subject's row pointing at the member it was already bound
		// to.
		assertEquals("M0002", server.store.find("subject", "GUID", "SM03").s("MEMBER"));
	}

	@Test
	public void storedValueSubjectsBalanceChangesAndTopUp() throws Exception {
		ConstructorViewUtils.getMemberFunctionTwoView(home).findViewById(R.id.layout_func7).performClick();
		MineAboutInstanceActivity subjects = next(home, MineAboutInstanceActivity.class);
		ListView list = (ListView) subjects.findViewById(R.id.aboutList);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals("储值余额：320.00元", rowText(list, 0, R.id.tv_data4));
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_look).performClick();
		MineAmountChangeActivity changes = next(subjects, MineAmountChangeActivity.class);
		ListView rows = (ListView) changes.findViewById(R.id.changeList);
		// The load-more footer is counted by the adapter, so it is subtracted to count only the
		// balance changes.
		waitUntil(() -> rows.getAdapter().getCount() - rows.getFooterViewsCount() == 2);
		assertEquals("-180.00", rowText(rows, 0, R.id.tv_data3));
		assertEquals("消费", rowText(rows, 0, R.id.tv_data2));
		// The two changes, +500.00 and -180.00, add up to the 320.00 balance shown on the subject
		// list.
		assertEquals("+500.00", rowText(rows, 1, R.id.tv_data3));

		changes.findViewById(R.id.btn_recharge).performClick();
		Dialog amount = dialogWith(R.id.et_pay_number);
		((EditText) amount.findViewById(R.id.et_pay_number)).setText("50");
		amount.findViewById(R.id.tv_payment_commit).performClick();
		assertEquals("50.00", ((TextView) dialogWith(R.id.rl_alipay).findViewById(R.id.tv_payment)).getText().toString());
		// Committing the amount already writes a payorder row for the subject, with the type
		// stored as "3".
		assertEquals("3", server.store.find("payorder", "OBJECT", "SM01").s("TYPE"));
		// WeChat asks for the order's QR code as Alipay does
		dialogWith(R.id.rl_weixin).findViewById(R.id.rl_weixin).performClick();
		dialogWith(R.id.iv_pay_code);
		// Asking for the WeChat code moves the order to WAIT_SCAN, as the Alipay path does.
		assertEquals("WAIT_SCAN", server.store.find("payorder", "OBJECT", "SM01").s("STATUS"));
	}

	/** Thirty balance changes a page; scrolling to the end of the list loads the next page. */
	@Test
	public void balanceChangesComeThirtyAPage() throws Exception {
		// Seeds a subject with 32 balance changes whose current balances run from 1.00 to 32.00,
		// all with the same deal time.
		server.store.add("subject", new Store.Row().set("GUID", "SM09").set("UNIQUEID", "700019").set("MEMBER", "M0011")
				.set("CLUB", "C0001").set("BALANCE", "32.00"));
		for (int i = 1; i <= 32; i++) {
			server.store.add("balance", new Store.Row().set("SUB", "SM09").set("MONEY", "1.00").set("CURRENTBALANCE", i + ".00")
					.set("DEALTIME", "2016-03-01 10:00:00").set("TYPENAME", "赠送").set("TYPEID", "2"));
		}
		Intent intent = new Intent(home, MineAmountChangeActivity.class).putExtra("SUB_GUID", "SM09").putExtra("CLUB_ID", "C0001");
		MineAmountChangeActivity changes = Robolectric.buildActivity(MineAmountChangeActivity.class, intent).setup().get();
		ListViewWithLoad rows = (ListViewWithLoad) changes.findViewById(R.id.changeList);
		waitUntil(() -> rows.getAdapter().getCount() - rows.getFooterViewsCount() == 30);
		// The first page holds 30 rows, starting with the change whose current balance is 32.00.
		assertEquals("32.00", rowText(rows, 0, R.id.tv_data6));
		int total = rows.getAdapter().getCount();
		// Reports the list scrolled so that every item is visible, then idle; together these make
		// the list request its next page.
		rows.onScroll(rows, 0, total, total);
		rows.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil(() -> rows.getAdapter().getCount() - rows.getFooterViewsCount() == 32);
		// The second page adds the last two rows, ending with the 1.00 change.
		assertEquals("1.00", rowText(rows, 31, R.id.tv_data6));
	}

	/** Hands the camera a preview frame showing this text as a QR code. */
	static void scan(CaptureActivity capture, String text) throws Exception {
		// The activity's private camera field is read through reflection to get the preview size.
		Camera camera = ReflectionHelpers.getField(capture, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is a square 40 pixels smaller than the preview height, so it fits inside the
		// frame.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height - 40, size.height - 40);
		// A YUV 4:2:0 frame size: width × height luma bytes plus half as many chroma bytes, so a
		// 640×480 preview would take 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Only the luma plane is written: dark modules become 0 and everything else 255,
				// with the code placed in the top-left corner.
				frame[y * size.width + x] = (byte) (x < qr.getWidth() && y < qr.getHeight() && qr.get(x, y) ? 0 : 255);
			}
		}
		// Calls the preview callback directly, as the camera would when delivering a frame.
		capture.previewCb.onPreviewFrame(frame, camera);
	}

	@Test
	public void scanningBindsOrRefusesAForeignCode() throws Exception {
		bindPicker(1);
		CaptureActivity capture = next(home, CaptureActivity.class);
		// A code outside the expected format gives the invalid-code dialog.
		scan(capture, "http://example.com/other");
		Dialog invalid = dialogWith(R.id.lbl_msg);
		assertEquals("该二维码无效，请核实!", ((TextView) invalid.findViewById(R.id.lbl_msg)).getText().toString());
		invalid.findViewById(R.id.lbl_confirm).performClick();

		// A subject already bound to another member gives a popup with that refusal as its title.
		scan(capture, "UFBEGINSUB700013UFEND");
		waitUntil(() -> popup().isShowing()
				&& "该主体已经绑定其他用户".equals(((TextView) popup()
						.getContentView().findViewById(R.id.tv_sign_title)).getText().toString()));

		// A free subject is bound; the capture screen then finishes and opens BindCodeActivity
		// listing the subject.
		scan(capture, "UFBEGINSUB700012UFEND");
		waitUntil(() -> capture.isFinishing());
		BindCodeActivity bound = next(capture, BindCodeActivity.class);
		assertEquals("王五(西城)", rowText((ListView) bound.findViewById(R.id.signList), 0, R.id.clubName));
	}

	@Test
	public void scanningHandsOnByWhereItWasOpenedFrom() throws Exception {
		// Opened from ProgressActivity, a scan adds a relation from this member to the scanned
		// one.
		Intent follow = new Intent(home, CaptureActivity.class).putExtra("activityFrom", "ProgressActivity");
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, follow).setup().get();
		scan(capture, "UFBEGIN100002UFEND");
		assertEquals("添加成功", ((TextView) dialogWith(R.id.lbl_msg).findViewById(R.id.lbl_msg)).getText().toString());
		assertEquals("M0002", server.store.find("snsrelation", "MEMBER", "M0011").s("TARGET"));
		// the next scan, sent after the login has expired, is not reported as added
		Dialog added = dialogWith(R.id.lbl_msg);
		String token = Constant.UTOKEN;
		Constant.UTOKEN = "expired";
		CaptureActivity expired = Robolectric.buildActivity(CaptureActivity.class, follow).setup().get();
		scan(expired, "UFBEGIN100001UFEND");
		waitUntil(() -> ShadowDialog.getLatestDialog() != added && ShadowDialog.getLatestDialog().findViewById(R.id.lbl_msg) != null);
		assertEquals("添加失败，请重试!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lbl_msg)).getText().toString());
		// Restores the token so that the steps after this one run logged in.
		Constant.UTOKEN = token;

		// Opened from CoachGroupCourseDetailActivity, the scan is passed on to
		// SignGroupCourseActivity together with the group class guid.
		Intent sign = new Intent(home, CaptureActivity.class).putExtra("activityFrom", "CoachGroupCourseDetailActivity")
				.putExtra("groupClassGuid", "GM02");
		CaptureActivity signing = Robolectric.buildActivity(CaptureActivity.class, sign).setup().get();
		scan(signing, "UFBEGIN100011UFEND");
		Intent next = Shadows.shadowOf(signing).getNextStartedActivity();
		assertEquals(SignGroupCourseActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("100011", next.getStringExtra("scanResult"));
		assertEquals("GM02", next.getStringExtra("groupClassGuid"));

		// Logs in as a coach and rates the member's class by scanning the member's code.
		logIn("coach01", "123456");
		Intent coachRates = new Intent(home, MineCourseRankActivity.class).putExtra("classGuid", "PM02")
				.putExtra("course_type", "P").putExtra("memberGuid", "M0011");
		MineCourseRankActivity rank = Robolectric.buildActivity(MineCourseRankActivity.class, coachRates).setup().get();
		rank.findViewById(R.id.btn_code).performClick();
		CaptureActivity rating = next(rank, CaptureActivity.class);
		scan(rating, "UFBEGIN100011UFEND");
		waitUntil(() -> rating.isFinishing());
		// A successful rating finishes the capture screen and opens the upload-result screen with
		// isSuccess set.
		assertEquals(true, next(rating, MineCourseUploadResultActivity.class).getIntent().getBooleanExtra("isSuccess", false));
		assertEquals("1", server.store.find("order", "GUID", "OM03").s("SCORE_STATE"));
		// The rating sets the order's SCORE_STATE to "1" and leaves course card KM01 with 7
		// classes remaining.
		assertEquals("7", server.store.find("coursecard", "GUID", "KM01").s("CLASS_REMAIN_NUM"));
	}
}
