/*
 * Collects a full agent registration form (name, ID number, phone, bank type, account name, card
 * number and invitation code) and submits it with the member's credentials in a background call.
 * Validation runs in field order and stops at the first empty field with a message, so no request
 * is sent until every field is filled. The bank spinner maps its selected position onto a parallel
 * resource array of bank codes. On a "0" reply the fragment broadcasts RECOMMAND_BROADCAST so a
 * registered RecommandActivity reloads its data; any other reply shows a failure message.
 */
package com.melrafen.more;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

public class RecommandRegisterFragment extends Fragment implements
		View.OnClickListener {

	private EditText mRegisterNmae;
	private EditText mIdentityNumber;
	private EditText mRegisterPhone;
	private Spinner mSpBankType;
	private ArrayAdapter mAdapter;
	private EditText mAccountName;
	private EditText mBankNumber;
	private EditText mInvitationCode;
	private TextView mRewardRule;

	/**
	 * Bank codes from R.array.bank_number, indexed the same way as the spinner's
	 * R.array.bank_types entries; loaded in onActivityCreated, after the spinner has already been
	 * set up.
	 */
	private String[] mBankTypeNumber;
	/**
	 * Code for the chosen bank; it stays null until the spinner reports a selection, and while
	 * null, validation stops at the bank step.
	 */
	private String mBankTypeStr;
	private String mRewardRuleStr;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_recommand_register,
				container, false);

		initWidgets(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The "data" argument is the reward rule text, formatted into the recommand_reward_rule
		// string.
		mRewardRuleStr = getArguments().getString("data");
		mRewardRule.setText(getString(R.string.recommand_reward_rule,
				mRewardRuleStr));
		mBankTypeNumber = getResources().getStringArray(R.array.bank_number);
	}

	private void initWidgets(View v) {
		mRegisterNmae = (EditText) v.findViewById(R.id.dt_rigester_name);
		mIdentityNumber = (EditText) v.findViewById(R.id.et_rigester_identity);
		mRegisterPhone = (EditText) v.findViewById(R.id.et_rigester_phone);
		mAccountName = (EditText) v.findViewById(R.id.et_bank_username);
		mBankNumber = (EditText) v.findViewById(R.id.et_bank_number);
		mInvitationCode = (EditText) v.findViewById(R.id.et_invitation_code);
		mRewardRule = (TextView) v.findViewById(R.id.tv_reward_rule);
		mSpBankType = (Spinner) v.findViewById(R.id.sp_bank_type);

		v.findViewById(R.id.tv_rigester_confirm).setOnClickListener(this);

		mAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.bank_types, android.R.layout.simple_spinner_item);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpBankType.setAdapter(mAdapter);
		mSpBankType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Skips the assignment when the code array is not loaded yet or is shorter than
				// the spinner list. For example, position 5 with only five codes leaves
				// mBankTypeStr unchanged.
				if (mBankTypeNumber != null
						&& mBankTypeNumber.length > position)
					mBankTypeStr = mBankTypeNumber[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	private String[] getVaildParams() {
		// Slots 0 to 6 hold the form fields in the order they are checked; slots 7 and 8 hold the
		// member id and token.
		String[] params = new String[9];
		String value = mRegisterNmae.getText().toString();
		if (TextUtils.isEmpty(value)) {
			CroutonUtil.showCrouton(getActivity(), "请填写姓名", 1);
			return null;
		} else {
			params[0] = value;
		}

		value = mIdentityNumber.getText().toString();
		if (TextUtils.isEmpty(value)) {
			CroutonUtil.showCrouton(getActivity(), "请填写身份证号",
					1);
			return null;
		} else {
			params[1] = value;
		}

		value = mRegisterPhone.getText().toString();
		if (TextUtils.isEmpty(value)) {
			CroutonUtil.showCrouton(getActivity(), "请填写电话号码",
					1);
			return null;
		} else {
			params[2] = value;
		}

		// Unlike the text fields, this checks the code set by the spinner listener rather than a
		// widget's text.
		if (TextUtils.isEmpty(mBankTypeStr)) {
			CroutonUtil.showCrouton(getActivity(), "请选择银行类型", 1);
			return null;
		} else {
			params[3] = mBankTypeStr;
		}

		value = mAccountName.getText().toString();
		if (TextUtils.isEmpty(value)) {
			CroutonUtil.showCrouton(getActivity(), "请填写银行户名",
					1);
			return null;
		} else {
			params[4] = value;
		}

		value = mBankNumber.getText().toString();
		if (TextUtils.isEmpty(value)) {
			CroutonUtil.showCrouton(getActivity(), "请填写银行卡号",
					1);
			return null;
		} else {
			params[5] = value;
		}

		value = mInvitationCode.getText().toString();
		if (TextUtils.isEmpty(value)) {
			CroutonUtil.showCrouton(getActivity(), "请填写邀请码",
					1);
			return null;
		} else {
			params[6] = value;
		}

		// Missing credentials are reloaded from shared preferences. Empty strings are used if
		// nothing was stored, and the request still goes out.
		if (AndroidTools.checkIfNULL(Constant.GUID)
				|| AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}
		params[7] = Constant.GUID;
		params[8] = Constant.UTOKEN;
		return params;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_rigester_confirm:
			String[] params = getVaildParams();
			// A null result means a validation message was already shown. Example: if every field
			// except the card number is filled, the check at that field returns null, so no task
			// starts.
			if (params != null && params.length == 9) {
				new RegisterAgentTask().execute(new String[] { params[0],
						params[1], params[2], params[3], params[4], params[5],
						params[6], params[7], params[8] });
			}
			break;
		default:
			break;
		}
	}

	private class RegisterAgentTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// Keys line up by index with the nine values built by getVaildParams.
			String[] keys = { "name", "IDCard", "mobile", "bankName",
					"accountName", "bankAccountNum", "inviteCode",
					"memberGuid", "token" };
			String[] values = { params[0], params[1], params[2], params[3],
					params[4], params[5], params[6], params[7], params[8] };
			String value = AndroidTools.getRegisterAgent("RegisterAgent", keys,
					values);
			Log.e("doInBackground", "返回的值：" + value);
			// Only the exact reply "0" counts as success; null or any other text is treated as
			// failure.
			if ("0".equals(value)) {
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The fragment may have been detached while the request ran, leaving no activity to
			// broadcast from or show a message on.
			if (getActivity() == null) {
				return;
			}
			if (result) {
				getActivity().sendBroadcast(
						new Intent(RecommandActivity.RECOMMAND_BROADCAST));
			} else {
				CroutonUtil.showCrouton(getActivity(), "注册不成功！",
						2);
			}
		}
	}
}
