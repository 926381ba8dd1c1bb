/*
 * Covers the coach's client search, the client detail, the member profile shown to a coach, and
 * that member's care notes. The tests log in as coach01 and set the static trainer flags
 * Constant.IsTrainer and mTrainerRole, and reset them after each test because they outlive it.
 * form builds the search form and waits until the club list has loaded. results and row reach into
 * the result screen, and shows searches a row's view tree for text. Searches are checked by result
 * counts net of the footer, by filters (sex, card type, name), and by paging in steps of thirty.
 */
package com.melrafen.mine;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.melrafen.AppTestBase;
import com.melrafen.R;
import com.melrafen.mine.activity.MemberDetailTitleActivity;
import com.melrafen.mine.activity.MemberSearchResultTitleActivity;
import com.melrafen.mine.activity.MineMemberManagementTitleActivity;
import com.melrafen.utils.Constant;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Client search, client detail, member profile in the coach's view and its care notes. */
@RunWith(RobolectricTestRunner.class)
public class CoachClientsTest extends AppTestBase {

	@Before
	public void coach() throws Exception {
		logIn("coach01", "123456");
		// as the home screen sets them for a coach (GetMemberInfo, role switch)
		Constant.IsTrainer = 1;
		// These statics stay set across tests, so the After method puts both back to member
		// values.
		Constant.mTrainerRole = true;
	}

	@After
	public void member() {
		Constant.IsTrainer = 0;
		Constant.mTrainerRole = false;
	}

	static MineMemberManagementTitleActivity form() throws Exception {
		final MineMemberManagementTitleActivity form = Robolectric.buildActivity(MineMemberManagementTitleActivity.class).setup().get();
		// The form is ready once the coach's club name has loaded.
		waitUntil(() -> shows(form, "美乐健身中心店"));
		return form;
	}

	static ListView results(MemberSearchResultTitleActivity a) {
		return (ListView) a.findViewById(R.id.autolv_member_search_result);
	}

	static View row(MemberSearchResultTitleActivity a, int i) {
		// A null convertView inflates a fresh row from the adapter's current data.
		return results(a).getAdapter().getView(i, null, results(a));
	}

	@Test
	public void searchClientsOpenDetailProfileAndCareNotes() throws Exception {
		MineMemberManagementTitleActivity form = form();
		((CheckBox) form.findViewById(R.id.cb_mine_member_management_man)).setChecked(true);
		form.findViewById(R.id.btn_mine_management_query).performClick();
		final MemberSearchResultTitleActivity found = next(form, MemberSearchResultTitleActivity.class);
		waitUntil(() -> results(found).getCount() - results(found).getFooterViewsCount() == 1);
		// Filtering on men leaves one client, whose subject id is 700001.
		assertTrue(shows(row(found, 0), "客户主体ID:700001"));

		// The first part of a row opens the client (subject) detail. The second part, clicked
		// below, opens the member's account.
		row(found, 0).findViewById(R.id.rl_autolv_item1).performClick();
		final MemberDetailTitleActivity subject = next(found, MemberDetailTitleActivity.class);
		waitUntil(() -> shows(subject, "膝盖旧伤"));
		assertTrue(shows(subject, "110101199005010011"));

		row(found, 0).findViewById(R.id.rl_autolv_item2).performClick();
		final MineMemberAccountActivity member = next(found, MineMemberAccountActivity.class);
		waitUntil(() -> shows(member, "张三/张三"));
		assertTrue(shows(member, "私教10次卡"));
		member.findViewById(R.id.btnInvite).performClick();
		// After the invite, the member screen shows an unread marker.
		waitUntil(() -> shows(member, "[未读]"));
		assertEquals(1, ((ListView) member.findViewById(R.id.course_card_listview)).getAdapter().getCount());

		member.findViewById(R.id.btn_cares).performClick();
		ActivityController<MineCareActivity> cares = Robolectric.buildActivity(MineCareActivity.class,
				org.robolectric.Shadows.shadowOf(member).getNextStartedActivity()).setup();
		final MineCareActivity care = cares.get();
		waitUntil(() -> shows(care, "提醒拉伸放松") && shows(care, "饮食记录已收到"));

		care.findViewById(R.id.btn_add).performClick();
		final MineCareDataAddActivity add = next(care, MineCareDataAddActivity.class);
		waitUntil(() -> shows(add, "美乐健身中心店"));
		((EditText) add.findViewById(R.id.et_remarks)).setText("周末加练腿部");
		add.findViewById(R.id.btn_save).performClick();
		waitUntil(() -> add.isFinishing());
		// Pausing and resuming the care screen fetches the notes again, including the new one.
		cares.pause().resume();
		final ListView list = (ListView) care.findViewById(R.id.careList);
		waitUntil(() -> shows(care, "周末加练腿部"));

		// the newest note is first; the coach deletes it, but not coach02's note
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.lbl_confirm).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertFalse(shows(care, "周末加练腿部"));
		Crouton.cancelAllCroutons();
		// Position 0 is now coach02's note. Deleting it is refused, and the count stays at 2.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.lbl_confirm).performClick();
		waitUntil(() -> shows(care, "无权删除!"));
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void searchFiltersByCardTypeAndTellsWhenNothingMatches() throws Exception {
		MineMemberManagementTitleActivity form = form();
		form.findViewById(R.id.tv_mine_management_courseCardKind).performClick();
		waitUntil(() -> CoachClassDetailTest.listDialog() != null);
		// Item 1 of the card type dialog is the monthly private card, and picking it narrows the
		// search to lisi.
		assertEquals("私教月卡", CoachClassDetailTest.listDialog().getAdapter().getItem(1));
		CoachScheduleTest.pickFromDialog(1);
		form.findViewById(R.id.btn_mine_management_query).performClick();
		final MemberSearchResultTitleActivity found = next(form, MemberSearchResultTitleActivity.class);
		waitUntil(() -> results(found).getCount() - results(found).getFooterViewsCount() == 1);
		assertTrue(shows(row(found, 0), "李四"));
		assertFalse(row(found, 0).findViewById(R.id.rl_autolv_item2).getVisibility() == View.GONE);

		((EditText) form.findViewById(R.id.et_mine_member_management_name)).setText("赵六");
		form.findViewById(R.id.btn_mine_management_query).performClick();
		final MemberSearchResultTitleActivity none = next(form, MemberSearchResultTitleActivity.class);
		// A name that matches no one shows the no-result prompt on the result screen.
		waitUntil(() -> none.findViewById(R.id.tv_member_search_result_noresult_prompt).isShown());
	}

	@Test
	public void resultsComeInPagesOfThirty() throws Exception {
		// Adds 32 subjects in club C0001 that belong to trainer T0001, with ids 710001 to 710032
		// and names that all contain "团购".
		for (int i = 1; i <= 32; i++) {
			server.store.add("subject", new clubserver.Store.Row().set("GUID", "SP" + i).set("UNIQUEID", 710000 + i)
					.set("NAME", "团购会员" + i).set("MOBILE", "1360000" + (1000 + i)).set("SEX", 0).set("CLUB", "C0001")
					.set("BELONGTO_PT", "T0001"));
		}
		MineMemberManagementTitleActivity form = form();
		((EditText) form.findViewById(R.id.et_mine_member_management_name)).setText("团购");
		form.findViewById(R.id.btn_mine_management_query).performClick();
		final MemberSearchResultTitleActivity found = next(form, MemberSearchResultTitleActivity.class);
		// The first page holds 30. onLoad fetches the remaining 2, bringing the total to 32.
		waitUntil(() -> results(found).getCount() - results(found).getFooterViewsCount() == 30);
		found.onLoad();
		waitUntil(() -> results(found).getCount() - results(found).getFooterViewsCount() == 32);
		assertTrue(shows(row(found, 31), "团购会员32"));
		// These added subjects' rows have the second part hidden, unlike lisi's row in the test
		// above.
		assertTrue(row(found, 31).findViewById(R.id.rl_autolv_item2).getVisibility() == View.GONE);
	}

	/**
	 * Walks the view tree depth-first and stops at the first TextView whose text contains the
	 * string. Button is a TextView subclass, so button labels count as well.
	 */
	static boolean shows(View view, String text) {
		if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
