/*
 * A lighter registration form that sends only an invitation code, plus the member's stored id and
 * token, to the "RegisterAgentNew" call in the background. RecommandActivity shows it to members
 * not marked as agents and passes the reward rule text as the "data" argument. A "0" reply
 * broadcasts RECOMMAND_BROADCAST so the activity refetches and can switch to the share view; any
 * other reply shows a short toast.
 */
package com.melrafen.more;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.SharedPreferenceUtils;

public class RecommandRegisterSimpleFragment extends Fragment implements
		View.OnClickListener {

	private EditText mInvitationCode;
	private TextView mRewardRule;
	private String mRewardRuleStr;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recommand_register_simple, container, false);
		initWidgets(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mRewardRuleStr = getArguments().getString("data");
		mRewardRule.setText(getString(R.string.recommand_reward_rule,mRewardRuleStr));
	}

	private void initWidgets(View v) {
		mInvitationCode = (EditText) v.findViewById(R.id.et_invitation_code);
		mRewardRule = (TextView) v.findViewById(R.id.tv_reward_rule);

		v.findViewById(R.id.tv_rigester_confirm).setOnClickListener(this);
	}

	private String[] getVaildParams() {
		String[] params = new String[3];

		String value = mInvitationCode.getText().toString();
		// The code is passed as typed, so an empty field still produces a request with an empty
		// inviteCode.
		params[0] = value;

		// Same credential reload as in RecommandActivity: if either value is missing, both are
		// reloaded from shared preferences, defaulting to empty strings.
		if (AndroidTools.checkIfNULL(Constant.GUID)
				|| AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}
		params[1] = Constant.GUID;
		params[2] = Constant.UTOKEN;

		return params;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_rigester_confirm:
			String[] params = getVaildParams();
			// getVaildParams always returns three entries here, so each tap of the confirm button
			// starts a new task.
			if (params != null && params.length == 3) {
				new RegisterAgentTask().execute(new String[] { params[0],
						params[1], params[2] });
			}
			break;
		default:
			break;
		}
	}

	private class RegisterAgentTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// Keys pair with values by index: inviteCode, then memberGuid, then token.
			String[] keys = { "inviteCode", "memberGuid","token" };
			String[] values = { params[0], params[1],params[2] };
			String value = AndroidTools.getRegisterAgent("RegisterAgentNew", keys,
					values);
			if ("0".equals(value)) {
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Checked because the fragment may have been detached before the reply arrived.
				if (getActivity() != null) {
					getActivity().sendBroadcast(
							new Intent(RecommandActivity.RECOMMAND_BROADCAST));
				}
			} else {
				if (getActivity() != null && !getActivity().isFinishing()) {
					// A duration of 0 equals Toast.LENGTH_SHORT; the toast is skipped while the
					// activity is finishing.
					Toast.makeText(getActivity(), "注册不成功！", 0).show();
				}
			}
		}
	}
}
