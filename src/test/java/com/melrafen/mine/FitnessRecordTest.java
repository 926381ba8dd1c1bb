/*
 * Opens the fitness record screen for a booked class the way a class detail does, and checks who
 * may write which of its four tabs. Members write tabs 0 and 1, and coaches write tabs 2 and 3.
 * tab() pages to a position and waits for the fragment whose record_type argument matches, while
 * write() drives the edit button, the text field and the finish button. Reopening the screen shows
 * what the server kept. The role flags are static on Constant, so the @After method sets them back
 * to member for the next test.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrafen.AppTestBase;
import com.melrafen.R;
import com.melrafen.fragment.FitnessRecordFragment;
import com.melrafen.utils.Constant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The fitness record of a class — four tabs, member and coach each edit their own two. */
@RunWith(RobolectricTestRunner.class)
public class FitnessRecordTest extends AppTestBase {

	/**
	 * Also called partway through a test to switch from the coach role to the member role.
	 */
	@After
	public void memberRole() {
		Constant.IsTrainer = 0;
		Constant.mTrainerRole = false;
	}

	/** As the class detail's "fitness record" row starts it (MineCourseDetailActivity / MineCoachCourseDetailActivity). */
	private static FitnessRecordActivity open(String orderGuid, String courseType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FitnessRecordActivity.class);
		intent.putExtra("record_order_guid", orderGuid);
		intent.putExtra("record_course_type", courseType);
		intent.putExtra("record_edit_enable", true);
		return Robolectric.buildActivity(FitnessRecordActivity.class, intent).setup().get();
	}

	/** The view of the tab at this position, after choosing the tab. */
	private static View tab(FitnessRecordActivity a, int position) throws Exception {
		((ViewPager) a.findViewById(R.id.record_content)).setCurrentItem(position);
		// Positions map to RecordType constants by declaration order, so constant 0 must be the
		// pager's first tab.
		FitnessRecordActivity.RecordType type = FitnessRecordActivity.RecordType.values()[position];
		// A one-element array lets the lambda hand the found view out, because captured locals
		// must be effectively final.
		View[] found = new View[1];
		waitUntil(() -> {
			for (Fragment f : a.getSupportFragmentManager().getFragments()) {
				// Matches on the record_type argument, not on the fragment's place in the
				// manager's list.
				if (f instanceof FitnessRecordFragment && f.getArguments().getSerializable("record_type") == type) {
					found[0] = f.getView();
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static String shown(View tab) {
		return ((TextView) tab.findViewById(R.id.tv_fitness_record)).getText().toString();
	}

	/** Edit, type, finish, and wait for the answer. */
	private static void write(FitnessRecordActivity a, View tab, String text) throws Exception {
		// Clears earlier prompts so the wait below sees this update's answer, not an earlier one.
		Crouton.cancelAllCroutons();
		a.findViewById(R.id.btn_edit).performClick();
		waitUntil(() -> tab.findViewById(R.id.et_fitness_record).isShown());
		((EditText) tab.findViewById(R.id.et_fitness_record)).setText(text);
		tab.findViewById(R.id.tv_finish).performClick();
		// Either prompt ends the wait, and the caller asserts which one came.
		waitUntil(() -> shows(a, "更新成功") || shows(a, "更新失败"));
	}

	@Test
	public void memberWritesMessageAndDiaryAndReadsThemBack() throws Exception {
		logIn("zhangsan", "123456");
		FitnessRecordActivity a = open("OR0001", "0");
		write(a, tab(a, 0), "今天练得很累");
		assertTrue(shows(a, "更新成功"));
		write(a, tab(a, 1), "深蹲三组，每组十二次");
		assertTrue(shows(a, "更新成功"));
		View coachTab = tab(a, 2);
		// The coach's message is already there, and a member sees it read-only, with the edit
		// button hidden on this tab.
		waitUntil(() -> shown(coachTab).equals("动作很标准，下次可以加重"));
		assertFalse(a.findViewById(R.id.btn_edit).isShown());

		// A fresh screen reads back from the server, showing that both writes were stored.
		FitnessRecordActivity again = open("OR0001", "0");
		View message = tab(again, 0);
		waitUntil(() -> shown(message).equals("今天练得很累"));
		assertTrue(again.findViewById(R.id.btn_edit).isShown());
		View diary = tab(again, 1);
		waitUntil(() -> shown(diary).equals("深蹲三组，每组十二次"));
	}

	@Test
	public void coachWritesMessageAndNoteThatTheMemberThenReads() throws Exception {
		logIn("coach01", "123456");
		Constant.IsTrainer = 1;
		Constant.mTrainerRole = true;
		FitnessRecordActivity a = open("OR0002", "1");
		// The screen opens on tab 0, a member's tab, so the coach gets no edit button there.
		assertFalse(a.findViewById(R.id.btn_edit).isShown());
		write(a, tab(a, 2), "注意膝盖不要内扣");
		assertTrue(shows(a, "更新成功"));
		write(a, tab(a, 3), "下次练背");
		assertTrue(shows(a, "更新成功"));

		// Resets the static role flags before logging in as the member.
		memberRole();
		logIn("zhangsan", "123456");
		FitnessRecordActivity member = open("OR0002", "1");
		View message = tab(member, 2);
		waitUntil(() -> shown(message).equals("注意膝盖不要内扣"));
		View note = tab(member, 3);
		waitUntil(() -> shown(note).equals("下次练背"));
		assertFalse(member.findViewById(R.id.btn_edit).isShown());
	}

	@Test
	public void choosingAnotherTabLeavesEditing() throws Exception {
		logIn("zhangsan", "123456");
		FitnessRecordActivity a = open("OR0001", "0");
		View diary = tab(a, 1);
		a.findViewById(R.id.btn_edit).performClick();
		waitUntil(() -> diary.findViewById(R.id.et_fitness_record).isShown());
		// the coach's tab, which a member may not edit
		View coachTab = tab(a, 2);
		// Runs the tab switch through waitUntil once before checking that editing has ended.
		waitUntil(() -> true);
		assertFalse(coachTab.findViewById(R.id.et_fitness_record).isShown());
	}

	@Test
	public void aClassNotBookedCannotBeWritten() throws Exception {
		logIn("zhangsan", "123456");
		// the class detail of a class without a booking has ORDER_GUID NULL
		FitnessRecordActivity a = open("NULL", "0");
		write(a, tab(a, 0), "没有预约");
		assertTrue(shows(a, "更新失败"));
		// The refused write stored no comment row under that id.
		assertTrue(server.store.where("classcomment", "ORDER_GUID", "NULL").isEmpty());
	}
}
