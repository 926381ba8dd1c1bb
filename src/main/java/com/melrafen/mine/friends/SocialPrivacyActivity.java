/*
 * Shows and edits a member's social privacy switches and profile fields. Each onResume starts two
 * background fetches in parallel: one fills memSelfData for the birthday label, and the other
 * fills memData for the three switches and the text rows. Their onPostExecute callbacks render the
 * results on the main thread. Clicks open edit dialogs, a date picker or another screen. Each
 * change runs its own update task, whose onPostExecute refreshes the matching view only when the
 * server reply reports success. All tasks share isTokenInvalid, which a failing call sets before
 * the failure branch hands it to AndroidTools.tokenInvaidToOtherAct.
 */
package com.melrafen.mine.friends;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qqtheme.framework.picker.DatePicker;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.login.LoginAboutActivity;
import com.melrafen.more.MyAccount_ModifyIntroActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 社交隐私设置
 */
public class SocialPrivacyActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Created once in the constructor and never reset, so every age shown is the calendar year at
	 * creation minus the birth year.
	 */
	private Calendar mCal;

	/**
	 * Reused across onClick branches; each branch assigns a fresh Intent before starting an
	 * activity, so no extras carry over between launches.
	 */
	private Intent mIntent;

	/**
	 * The on or off look of a switch comes from its background drawable, not from a checked state.
	 * Every place that sets a drawable also sets the matching mIsVisible entry, and the two must
	 * be kept in step.
	 */
	private Button mBtnCbSocial, mBtnCbHead, mBtnCbDynamic;

	/**
	 * Rows holding the avatar and dynamic switches; they are visible only while friend visibility
	 * is on, both after the initial load and after a successful friend-visibility update.
	 */
	private RelativeLayout mLayoutHead, mLayoutDynamic;

	private TextView mTvName, mTvAddress, mTvIntro, mTvInterest, mTvBirth;

	/**
	 * memData holds the social-settings reply and memSelfData the member-info reply. Each is
	 * written on a background thread and read later on the main thread. memData stays null until
	 * its first fetch returns, which is why the intro and hobby click branches check it for null.
	 */
	private HashMap<String, String> memData, memSelfData;

	/**
	 * The three birth fields hold the picked year, month and day until UpdateMemberBirthAysnTask
	 * succeeds and formats the label from them. mUpdateName holds the last text confirmed in any
	 * edit dialog.
	 */
	private String mBirthYear, mBirthMonth, mBirthDay, mUpdateName;

	/**
	 * This field and the two task fields below are kept only so cancelTask can cancel them. Each
	 * new launch replaces the reference, so only the latest instance of each task is reachable
	 * from here.
	 */
	private UpdateMemberBirthAysnTask mMemberBirthTask;

	private GetMemberInfoAysnTask mMemberInfoTask;

	private GetMemberSocialSetAsyncTask mMemberSocialTask;

	/**
	 * Set by whichever task most recently failed. The failure branch of each onPostExecute passes
	 * it on to decide what happens after a failed call.
	 */
	private boolean isTokenInvalid = false;

	/**
	 * Local switch states, indexed 0 for friend visibility, 1 for avatar display and 2 for dynamic
	 * display; all three are loaded from the server.
	 */
	private boolean[] mIsVisible = new boolean[3];

	/**
	 * Captures the current time when the instance is built, before onCreate runs.
	 */
	public SocialPrivacyActivity() {
		mCal = Calendar.getInstance();
	}

	/**
	 * Views are looked up and listeners bound here, before onResume starts the fetches whose
	 * callbacks write into these view fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_privacy);
		changeSkin(findViewById(R.id.title));
		findViews();
		Constant.activityName = "";
	}

	/**
	 * Runs on every return to the screen, so coming back from MyAccount_ModifyIntroActivity
	 * reloads intro and hobby from the server and redraws all switches.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		// When AndroidTools.checkIfNULL reports the static id or token in Constant as missing,
		// both are read back from shared preferences, with an empty default if nothing is stored.
		if (AndroidTools.checkIfNULL(Constant.GUID)
				|| AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}
		// Both fetches run in parallel on the thread pool rather than the serial executor, and
		// they finish in no fixed order. Each shows the progress dialog in onPreExecute and
		// dismisses it in onPostExecute.
		mMemberInfoTask = new GetMemberInfoAysnTask();
		mMemberInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				Constant.GUID, Constant.UTOKEN);
		mMemberSocialTask = new GetMemberSocialSetAsyncTask();
		mMemberSocialTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				Constant.GUID, Constant.UTOKEN);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Renders memData into the switches and text rows. It runs only from the success branch of
	 * GetMemberSocialSetAsyncTask, because memData is dereferenced here without a null check. Any
	 * state value other than the string "1", including a missing key, counts as off.
	 */
	private void showWidgetsDatas() {
		// Turning friend visibility off also hides the avatar and dynamic rows.
		// UpdateMemberFriendVisibleStateAysnTask applies the same rule after a change.
		if ("1".equals(memData.get("FRIEND_VISIBLE_STATE"))) {
			mIsVisible[0] = true;
			mBtnCbSocial.setBackgroundResource(R.drawable.btn_switch_on);
			mLayoutHead.setVisibility(View.VISIBLE);
			mLayoutDynamic.setVisibility(View.VISIBLE);
		} else {
			mIsVisible[0] = false;
			mBtnCbSocial.setBackgroundResource(R.drawable.btn_switch_off);
			mLayoutHead.setVisibility(View.GONE);
			mLayoutDynamic.setVisibility(View.GONE);
		}
		mIsVisible[1] = "1".equals(memData.get("AVATAR_SHOW_STATE"));
		mBtnCbHead.setBackgroundResource(mIsVisible[1] ? R.drawable.btn_switch_on : R.drawable.btn_switch_off);
		mIsVisible[2] = "1".equals(memData.get("CHANGE_VISIBLE_STATE"));
		mBtnCbDynamic.setBackgroundResource(mIsVisible[2] ? R.drawable.btn_switch_on : R.drawable.btn_switch_off);

		// Values that AndroidTools.checkIfNULL rejects are replaced by fixed placeholder text.
		// This placeholder can later be prefilled into the edit dialogs as if it were real
		// content.
		String nickName = memData.get("NICK_NAME");
		if (AndroidTools.checkIfNULL(nickName)) {
			nickName = "佚名";
		}
		mTvName.setText(nickName);

		String address = memData.get("LOCATION");
		if (AndroidTools.checkIfNULL(address)) {
			mTvAddress.setText("暂无");
		} else {
			mTvAddress.setText(address);
		}

		String intro = memData.get("SELF_INTRO");
		if (AndroidTools.checkIfNULL(intro)) {
			mTvIntro.setText("暂无");
		} else {
			mTvIntro.setText(intro);
		}

		String hobby = memData.get("HOBBY");
		if (AndroidTools.checkIfNULL(hobby)) {
			mTvInterest.setText("暂无");
		} else {
			mTvInterest.setText(hobby);
		}
	}

	/**
	 * Formats the birthday as year/month/day, then age, then the value from
	 * Constant.getXingzuoByDate, joined with " · ". The stored BIRTHDAY must have at least three
	 * dash-separated whole-number parts, in year, month and day order. modifyBirth later parses
	 * this same layout back out of the label text.
	 */
	private void setSelfData() {
		String birthday = memSelfData.get("BIRTHDAY");
		if (!AndroidTools.checkIfNULL(birthday)) {
			String[] birthdayData = birthday.split("-");
			StringBuilder builder = new StringBuilder();
			builder.append(birthdayData[0]);
			builder.append("/");
			builder.append(birthdayData[1]);
			builder.append("/");
			builder.append(birthdayData[2]);
			builder.append(" · ");
			// Only the calendar years are compared, month and day ignored. For example, if mCal's
			// year is 30 greater than the first part, the label shows 30 whatever the birth month.
			builder.append(mCal.get(Calendar.YEAR)
					- Integer.valueOf(birthdayData[0]));
			builder.append("岁 · ");
			builder.append(Constant.getXingzuoByDate(
					Integer.valueOf(birthdayData[1]),
					Integer.valueOf(birthdayData[2])));
			mTvBirth.setText(builder.toString());
		}
	}

	/**
	 * Must run before any task callback fires, because every callback writes into these fields
	 * without null checks.
	 */
	private void findViews() {
		mBtnCbSocial = (Button) findViewById(R.id.cb_social);
		mBtnCbHead = (Button) findViewById(R.id.cb_head);
		mBtnCbDynamic = (Button) findViewById(R.id.cb_dynamic);

		mLayoutHead = (RelativeLayout) findViewById(R.id.layout_head);
		mLayoutDynamic = (RelativeLayout) findViewById(R.id.layout_dynamic);

		mTvName = (TextView) findViewById(R.id.tv_name);
		mTvAddress = (TextView) findViewById(R.id.tv_address);
		mTvIntro = (TextView) findViewById(R.id.tv_intro);
		mTvInterest = (TextView) findViewById(R.id.tv_interest);
		mTvBirth = (TextView) findViewById(R.id.tv_birth);

		findViewById(R.id.layout_name).setOnClickListener(this);
		findViewById(R.id.layout_birth).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_about).setOnClickListener(this);
		findViewById(R.id.layout_intro).setOnClickListener(this);
		findViewById(R.id.layout_interest).setOnClickListener(this);
		findViewById(R.id.layout_address).setOnClickListener(this);

		mBtnCbSocial.setOnClickListener(this);
		mBtnCbHead.setOnClickListener(this);
		mBtnCbDynamic.setOnClickListener(this);

		// Shows the cached nickname from Constant until the social-settings fetch replaces it in
		// showWidgetsDatas.
		mTvName.setText(AndroidTools.checkIfNULL(Constant.MEM_NICK_NAME) ? "佚名"
				: Constant.MEM_NICK_NAME);
	}

	/**
	 * Dispatches on view id. The three switch cases share one pattern: turning a switch off asks
	 * for confirmation first, while turning it on sends at once. In both cases the task gets the
	 * new server state as the first argument and its inverse as the fourth, and uses the fourth to
	 * set the switch after success.
	 */
	@Override
	public void onClick(View v) {
		String str;
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_about:
			mIntent = new Intent(this, LoginAboutActivity.class);
			mIntent.putExtra(Constant.ACTIVITY_FROM, "SocialPrivacyActivity");
			startActivity(mIntent);
			break;
		// The dialog opens prefilled with the label's current text, which may be the placeholder
		// rather than a stored nickname.
		case R.id.layout_name:
			str = mTvName.getText().toString();
			DialogUtils.accountModifyPopwindow(SocialPrivacyActivity.this,
					"修改名字", str, new DialogUtils.DialogListener() {
						@Override
						public void dialogConfirm(Object... object) {
							// Any reply other than exactly one value sends an empty name to the
							// server.
							if (null != object && object.length == 1) {
								// The task keeps its own copy of the submitted value to refresh
								// the label when it finishes. The address and intro dialogs share
								// the same field.
								mUpdateName = (String) object[0];
							} else {
								mUpdateName = "";
							}
							new UpdateMemberNickNameAysnTask().execute(
									mUpdateName, Constant.GUID,
									Constant.UTOKEN);
						}

						@Override
						public void dialogCancel() {

						}
					});
			break;
		case R.id.layout_birth:
			modifyBirth();
			break;
		// With the switch on, confirming sends state "0" with type "1"; with it off, the handler
		// sends "1" with type "0" without asking. The task then sets mIsVisible[2] to type == 0,
		// so type "0" leaves the switch on, and type "1" leaves it off.
		case R.id.cb_dynamic:
			if (mIsVisible[2]) {
				String msg = "确认关闭动态显示吗？";
				DialogUtils.showCommonDialog(SocialPrivacyActivity.this, "",
						msg, "", "", new DialogUtils.CommonDialogListener() {

							@Override
							public void onConfirm() {
								new UpdateMemberChangeVisibleStateAysnTask()
										.execute("0", Constant.GUID,
												Constant.UTOKEN, "1");
							}

							@Override
							public void onCancel() {

							}
						});
			} else {
				new UpdateMemberChangeVisibleStateAysnTask().execute("1",
						Constant.GUID, Constant.UTOKEN, "0");
			}
			break;
		case R.id.layout_intro:
			// memData is null until the first social-settings fetch returns, so the content extra
			// is null before then.
			mIntent = new Intent(this, MyAccount_ModifyIntroActivity.class);
			mIntent.putExtra("content", memData == null ? null : memData.get("SELF_INTRO"));
			mIntent.putExtra(Constant.ACTIVITY_FROM,
					"SocialPrivacyActivity");
			startActivity(mIntent);
			break;
		// Same pattern as the dynamic switch, applied to mIsVisible[1] and the avatar show state.
		case R.id.cb_head:
			if (mIsVisible[1]) {
				String msg = "确认关闭头像显示吗？";
				DialogUtils.showCommonDialog(SocialPrivacyActivity.this, "",
						msg, "", "", new DialogUtils.CommonDialogListener() {
							@Override
							public void onConfirm() {
								new UpdateMemberAvatarShowStateAysnTask()
										.execute("0", Constant.GUID,
												Constant.UTOKEN, "1");
							}

							@Override
							public void onCancel() {

							}
						});
			} else {
				new UpdateMemberAvatarShowStateAysnTask().execute("1",
						Constant.GUID, Constant.UTOKEN, "0");
			}
			break;
		// Same pattern for mIsVisible[0]. A successful change here also shows or hides the avatar
		// and dynamic rows.
		case R.id.cb_social:
			if (mIsVisible[0]) {
				String msg = "确认关闭交友吗？";
				DialogUtils.showCommonDialog(SocialPrivacyActivity.this, "",
						msg, "", "", new DialogUtils.CommonDialogListener() {
							@Override
							public void onConfirm() {
								new UpdateMemberFriendVisibleStateAysnTask()
										.execute("0", Constant.GUID,
												Constant.UTOKEN, "1");
							}

							@Override
							public void onCancel() {

							}
						});
			} else {
				new UpdateMemberFriendVisibleStateAysnTask().execute("1",
						Constant.GUID, Constant.UTOKEN, "0");
			}
			// The flag changes only when the server confirms the update.
			break;
		// The dialog is prefilled with the current label, which may be the placeholder text rather
		// than a stored location. Confirming sends whatever single value the dialog returns, or an
		// empty string.
		case R.id.layout_address:
			String addressStr = mTvAddress.getText().toString();
			DialogUtils.accountModifyPopwindow(SocialPrivacyActivity.this,
					"地址信息", addressStr, new DialogUtils.DialogListener() {
						@Override
						public void dialogConfirm(Object... object) {
							if (null != object && object.length == 1) {
								mUpdateName = (String) object[0];
							} else {
								mUpdateName = "";
							}
							new UpdateMemberLocationAysnTask().execute(
									mUpdateName, Constant.GUID,
									Constant.UTOKEN);
						}

						@Override
						public void dialogCancel() {

						}
					});
			break;
		case R.id.layout_sport:
			DialogUtils.accountModifyPopwindow(SocialPrivacyActivity.this,
					"喜欢的运动", "", new DialogUtils.DialogListener() {
						@Override
						public void dialogConfirm(Object... object) {
							if (null != object && object.length == 1) {
								mUpdateName = (String) object[0];
							} else {
								mUpdateName = "";
							}
						}

						@Override
						public void dialogCancel() {

						}
					});
			break;
		case R.id.layout_person:
			DialogUtils.accountModifyPopwindow(SocialPrivacyActivity.this,
					"喜欢的人", "", new DialogUtils.DialogListener() {
						@Override
						public void dialogConfirm(Object... object) {
							if (null != object && object.length == 1) {
								mUpdateName = (String) object[0];
							} else {
								mUpdateName = "";
							}
							new UpdateMemberSelfIntroAysnTask().execute(
									mUpdateName, Constant.GUID,
									Constant.UTOKEN);
						}

						@Override
						public void dialogCancel() {

						}
					});
			break;
		// The intro and hobby rows open the same screen. They differ only in the ACTIVITY_FROM
		// value and in which memData field goes into content. The next onResume reloads whatever
		// that screen saved.
		case R.id.layout_interest:
			mIntent = new Intent(this, MyAccount_ModifyIntroActivity.class);
			mIntent
					.putExtra(Constant.ACTIVITY_FROM,
							"SocialPrivacyActivityHobby");
			mIntent.putExtra("content", memData == null ? null : memData.get("HOBBY"));
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Seeds the date picker from the birthday label. The text before the first "·" is trimmed and
	 * split on "/", which reverses the layout written by setSelfData and the birth task. An empty
	 * label starts the picker at the first year of its range. The label must hold that layout or
	 * be empty; any other text makes parseInt throw.
	 */
	private void modifyBirth() {
		String birthday = mTvBirth.getText().toString();
		String[] dayArray;
		if (AndroidTools.checkIfNULL(birthday)) {
			dayArray = new String[] { "1970", "01", "01" };
		} else {
			String str = birthday.split("·")[0];
			dayArray = str.trim().split("/");
		}
		DatePicker picker = new DatePicker(SocialPrivacyActivity.this);
		picker.setRange(1970, 2050);
		picker.setSelectedItem(Integer.parseInt(dayArray[0]),
				Integer.parseInt(dayArray[1]), Integer.parseInt(dayArray[2]));
		picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
			@Override
			public void onDatePicked(String year, String month, String day) {
				SocialPrivacyActivity.this.mBirthYear = year;
				SocialPrivacyActivity.this.mBirthMonth = month;
				SocialPrivacyActivity.this.mBirthDay = day;
				String birth = year + "-" + month + "-" + day;
				mMemberBirthTask = new UpdateMemberBirthAysnTask();
				mMemberBirthTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, birth, Constant.GUID,
						Constant.UTOKEN);
			}
		});
		picker.show();
	}

	/**
	 * Fetches member info with the GUID and token in params[0] and params[1], and stores the map
	 * in memSelfData. A null or empty result counts as failure; a second call through
	 * AndroidTools.checkIsTokenValid then records whether the token is the cause. Of the columns
	 * requested, only BIRTHDAY is used on this screen.
	 */
	class GetMemberInfoAysnTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(SocialPrivacyActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isSuccess;
			String parameterNames[] = { "memberGuid", "token" };
			String parameterValues[] = { params[0], params[1] };
			String columnNames[] = { "UNIQUE_ID", "NICK_NAME", "REAL_NAME",
					"BIRTHDAY", "EMAIL", "MOBILE", "SEX", "HIGH", "AVATAR",
					"AVATAR_VERSION", "BEAN", "IS_TRAINER", "INTRO" };
			memSelfData = AndroidTools.getSoapResult("GetMemberInfo",
					parameterNames, parameterValues, columnNames, 2);
			if (null == memSelfData || memSelfData.size() <= 0) {
				isTokenInvalid = AndroidTools.checkIsTokenValid(
						"GetMemberInfo", parameterNames, parameterValues, 2);
				isSuccess = false;
			} else {
				isSuccess = true;
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				setSelfData();
			} else {
				CroutonUtil.showCrouton(SocialPrivacyActivity.this, "数据读取失败，请重试!",
						2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,
						SocialPrivacyActivity.this);
			}
			// The progress dialog is dismissed on both outcomes, so a failed fetch does not leave
			// it showing.
			AndroidTools.cancleProgressDialog(SocialPrivacyActivity.this);
		}
	}

	/**
	 * Same flow as GetMemberInfoAysnTask, but fills memData. On success showWidgetsDatas renders
	 * it, and the intro and hobby click branches read memData afterwards.
	 */
	class GetMemberSocialSetAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(SocialPrivacyActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isSuccess;
			String parameterNames[] = { "memberGuid", "token" };
			String parameterValues[] = { params[0], params[1] };
			String columnNames[] = { "FRIEND_VISIBLE_STATE", "NICK_NAME",
					"AVATAR_SHOW_STATE", "CHANGE_VISIBLE_STATE", "SELF_INTRO",
					"HOBBY", "LOCATION" };
			memData = AndroidTools.getSoapResult("GetMemberSocialSet",
					parameterNames, parameterValues, columnNames, 1);
			if (null == memData || memData.size() <= 0) {
				isTokenInvalid = AndroidTools.checkIsTokenValid(
						"GetMemberSocialSet", parameterNames, parameterValues,
						1);
				isSuccess = false;
			} else {
				isSuccess = true;
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				showWidgetsDatas();
			} else {
				CroutonUtil.showCrouton(SocialPrivacyActivity.this, "数据读取失败，请重试!",
						2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,
						SocialPrivacyActivity.this);
			}
			AndroidTools.cancleProgressDialog(SocialPrivacyActivity.this);
		}
	}

	/**
	 * params are the dash-joined birthday, the GUID and the token. Success means the VALUE column
	 * equals "0"; any other value, including a missing one, is a failure and triggers the token
	 * check. On success the label is rebuilt from the picked fields in the layout modifyBirth
	 * parses.
	 */
	private class UpdateMemberBirthAysnTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(SocialPrivacyActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isSuccess;
			String parameterNames[] = { "birthday", "memberGuid", "token" };
			String parameterValues[] = { params[0], params[1], params[2] };
			String columnNames[] = { "VALUE" };
			HashMap<String, String> resultMap = AndroidTools.getSoapResult(
					"UpdateMemberBirthday", parameterNames, parameterValues,
					columnNames, 1);
			if ("0".equals(resultMap.get("VALUE"))) {
				isSuccess = true;
			} else {
				isTokenInvalid = AndroidTools.checkIsTokenValid(
						"UpdateMemberBirthday", parameterNames, parameterValues,
						1);
				isSuccess = false;
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				StringBuilder builder = new StringBuilder();
				builder.append(SocialPrivacyActivity.this.mBirthYear);
				builder.append("/");
				builder.append(SocialPrivacyActivity.this.mBirthMonth);
				builder.append("/");
				builder.append(SocialPrivacyActivity.this.mBirthDay);
				builder.append(" · ");
				// Computed exactly as in setSelfData, from mCal's calendar year minus the picked
				// year, so both paths show the same age for the same birthday.
				builder.append(SocialPrivacyActivity.this.mCal
						.get(Calendar.YEAR)
						- Integer
								.valueOf(SocialPrivacyActivity.this.mBirthYear));
				builder.append("岁 · ");
				builder.append(Constant.getXingzuoByDate(Integer.valueOf(
						SocialPrivacyActivity.this.mBirthMonth).intValue(),
						Integer.valueOf(SocialPrivacyActivity.this.mBirthDay)
								.intValue()));
				mTvBirth.setText(builder.toString());
			} else {
				CroutonUtil.showCrouton(SocialPrivacyActivity.this,
						"生日更新失败，请重试!", 2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,
						SocialPrivacyActivity.this);
			}
			AndroidTools.cancleProgressDialog(SocialPrivacyActivity.this);
		}
	}

	/**
	 * Sends the new nickname; on success the label shows the sent name. It shows no progress dialog.
	 */
	private class UpdateMemberNickNameAysnTask extends
			AsyncTask<String, Void, Boolean> {
		/**
		 * Set from params[0] in doInBackground and read in onPostExecute, which AsyncTask runs
		 * afterwards on the main thread.
		 */
		String updateName;

		@Override
		protected Boolean doInBackground(String... params) {
			// Starts false because only the success branch assigns it.
			boolean isSuccess = false;
			String parameterNames[] = { "nickName", "memberGuid", "token" };
			String parameterValues[] = { params[0], params[1], params[2] };
			String columnNames[] = { "VALUE" };
			HashMap<String, String> resultMap = AndroidTools.getSoapResult(
					"UpdateMemberNickName", parameterNames, parameterValues,
					columnNames, 1);
			updateName = params[0];
			if ("0".equals(resultMap.get("VALUE"))) {
				isSuccess = true;
			} else {
				isTokenInvalid = AndroidTools.checkIsTokenValid(
						"UpdateMemberNickName", parameterNames,
						parameterValues, 1);
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(SocialPrivacyActivity.this, "昵称更新成功!", 1);
				mTvName.setText(updateName);
			} else {
				CroutonUtil.showCrouton(SocialPrivacyActivity.this, "昵称更新失败，请重试!",
						2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,
						SocialPrivacyActivity.this);
			}
		}
	}

	/**
	 * params[0] is the new state sent to the server, params[1] and params[2] are the GUID and
	 * token, and params[3] is the type applied after success. Type 0 leaves the switch on and any
	 * other number leaves it off, so callers pass the inverse of the sent state. A non-numeric
	 * fourth argument makes Integer.valueOf throw.
	 */
	class UpdateMemberAvatarShowStateAysnTask extends
			AsyncTask<String, Void, Boolean> {
		int type;

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isSuccess;
			String parameterNames[] = { "avatarShowState", "memberGuid",
					"token" };
			String parameterValues[] = { params[0], params[1], params[2] };
			type = Integer.valueOf(params[3]);
			String columnNames[] = { "VALUE" };
			HashMap<String, String> resultMap = AndroidTools.getSoapResult(
					"UpdateMemberAvatarShowState", parameterNames,
					parameterValues, columnNames, 1);
			if ("0".equals(resultMap.get("VALUE"))) {
				isSuccess = true;
			} else {
				isTokenInvalid = AndroidTools.checkIsTokenValid(
						"UpdateMemberAvatarShowState", parameterNames,
						parameterValues, 1);
				isSuccess = false;
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(SocialPrivacyActivity.this, "更新成功!", 1);
				mIsVisible[1] = type == 0;
				if (type == 0) {
					mBtnCbHead.setBackgroundResource(R.drawable.btn_switch_on);
				} else {
					mBtnCbHead.setBackgroundResource(R.drawable.btn_switch_off);
				}
			} else {
				CroutonUtil.showCrouton(SocialPrivacyActivity.this, "更新失败，请重试!",
						2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,
						SocialPrivacyActivity.this);
			}
		}
	}

	/**
	 * Same parameter layout and type rule as the avatar task. On success it also shows or hides
	 * the avatar and dynamic rows, matching showWidgetsDatas.
	 */
	class UpdateMemberFriendVisibleStateAysnTask extends
			AsyncTask<String, Void, Boolean> {
		int type;

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isSuccess;
			String parameterNames[] = { "friendVisibleState", "memberGuid",
					"token" };
			String parameterValues[] = { params[0], params[1], params[2] };
			type = Integer.valueOf(params[3]);
			String columnNames[] = { "VALUE" };
			HashMap<String, String> resultMap = AndroidTools.getSoapResult(
					"UpdateMemberFriendVisibleState", parameterNames,
					parameterValues, columnNames, 1);
			if ("0".equals(resultMap.get("VALUE"))) {
				isSuccess = true;
			} else {
				isTokenInvalid = AndroidTools.checkIsTokenValid(
						"UpdateMemberFriendVisibleState", parameterNames,
						parameterValues, 1);
				isSuccess = false;
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(SocialPrivacyActivity.this, "更新成功!", 1);
				mIsVisible[0] = type == 0;
				if (type == 0) {
					mBtnCbSocial.setBackgroundResource(R.drawable.btn_switch_on);
					mLayoutHead.setVisibility(View.VISIBLE);
					mLayoutDynamic.setVisibility(View.VISIBLE);
				} else {
					mBtnCbSocial
							.setBackgroundResource(R.drawable.btn_switch_off);
					mLayoutHead.setVisibility(View.GONE);
					mLayoutDynamic.setVisibility(View.GONE);
				}
			} else {
				CroutonUtil.showCrouton(SocialPrivacyActivity.this, "更新失败，请重试!",
						2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,
						SocialPrivacyActivity.this);
			}
		}
	}

	/**
	 * Sends the new location; on success the label shows the sent location.
	 */
	class UpdateMemberLocationAysnTask extends AsyncTask<String, Void, Boolean> {
		String updateName;

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isSuccess;
			String parameterNames[] = { "location", "memberGuid", "token" };
			String parameterValues[] = { params[0], params[1], params[2] };
			String columnNames[] = { "VALUE" };
			HashMap<String, String> resultMap = AndroidTools.getSoapResult(
					"UpdateMemberLocation", parameterNames, parameterValues,
					columnNames, 1);
			// Captured before the result check, so on success the label shows the sent text; the
			// value is not read back from the server.
			updateName = params[0];
			if ("0".equals(resultMap.get("VALUE"))) {
				isSuccess = true;
			} else {
				isTokenInvalid = AndroidTools.checkIsTokenValid(
						"UpdateMemberLocation", parameterNames, parameterValues,
						1);
				isSuccess = false;
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(SocialPrivacyActivity.this, "所在地更新成功!",
						1);
				mTvAddress.setText(updateName);
			} else {
				CroutonUtil.showCrouton(SocialPrivacyActivity.this, "所在地更新失败，请重试!",
						2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,
						SocialPrivacyActivity.this);
			}
		}
	}

	/**
	 * Same flow as the avatar task, applied to mIsVisible[2] and the dynamic switch.
	 */
	class UpdateMemberChangeVisibleStateAysnTask extends
			AsyncTask<String, Void, Boolean> {
		int type;

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isSuccess;
			String parameterNames[] = { "changeVisibleState", "memberGuid",
					"token" };
			String parameterValues[] = { params[0], params[1], params[2] };
			type = Integer.valueOf(params[3]);
			String columnNames[] = { "VALUE" };
			HashMap<String, String> resultMap = AndroidTools.getSoapResult(
					"UpdateMemberChangeVisibleState", parameterNames,
					parameterValues, columnNames, 1);
			if ("0".equals(resultMap.get("VALUE"))) {
				isSuccess = true;
			} else {
				isTokenInvalid = AndroidTools.checkIsTokenValid(
						"UpdateMemberChangeVisibleState", parameterNames,
						parameterValues, 1);
				isSuccess = false;
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(SocialPrivacyActivity.this, "更新成功!", 1);
				mIsVisible[2] = type == 0;
				if (type == 0) {
					mBtnCbDynamic.setBackgroundResource(R.drawable.btn_switch_on);
				} else {
					mBtnCbDynamic
							.setBackgroundResource(R.drawable.btn_switch_off);
				}
			} else {
				CroutonUtil.showCrouton(SocialPrivacyActivity.this, "更新失败，请重试!",
						2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,
						SocialPrivacyActivity.this);
			}
		}
	}

	/**
	 * Sends params[0] as the new self introduction. On success the intro label shows the sent text
	 * until the next onResume reload replaces it with the value from memData.
	 */
	class UpdateMemberSelfIntroAysnTask extends AsyncTask<String, Void, Boolean> {
		String updateName;

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isSuccess;
			String parameterNames[] = { "selfIntro", "memberGuid", "token" };
			String parameterValues[] = { params[0], params[1], params[2] };
			String columnNames[] = { "VALUE" };
			HashMap<String, String> resultMap = AndroidTools.getSoapResult(
					"UpdateMemberSelfIntro", parameterNames, parameterValues,
					columnNames, 1);
			updateName = params[0];
			if ("0".equals(resultMap.get("VALUE"))) {
				isSuccess = true;
			} else {
				isTokenInvalid = AndroidTools.checkIsTokenValid(
						"UpdateMemberSelfIntro", parameterNames,
						parameterValues, 1);
				isSuccess = false;
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(SocialPrivacyActivity.this, "简介更新成功!",
						1);
				mTvIntro.setText(updateName);
			} else {
				CroutonUtil.showCrouton(SocialPrivacyActivity.this, "简介更新失败，请重试!",
						2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,
						SocialPrivacyActivity.this);
			}
		}
	}

	/**
	 * Cancels only the fetch and birthday tasks whose references are kept; the update tasks
	 * started inline are not cancelled here. mMemberBirthTask is still null if no date was picked,
	 * and is passed to CommonUtil.cancelTask as it is.
	 */
	private void cancelTask() {
		AsyncTask<?, ?, ?>[] tasks = { mMemberInfoTask, mMemberSocialTask,
				mMemberBirthTask };
		CommonUtil.cancelTask(tasks);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelTask();
	}
}
