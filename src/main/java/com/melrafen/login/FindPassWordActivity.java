/*
 * Lets a user request a password reset by email, guarded by an image captcha. onCreate builds the
 * widgets and draws the first captcha image. Tapping that image redraws it. The commit button
 * checks the captcha, then the email, and only then starts CommitTask. CommitTask sends the email
 * to the "MemberPasswordReset" SOAP method off the main thread and parses the JSON reply into
 * mResultBean; back on the main thread it shows the reply's message and closes the screen when the
 * reply's value is 0. Both input rows switch their border background as their field gains or loses
 * focus.
 */
package com.melrafen.login;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.bean.NoDataBean;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.JacksonUtils;
import com.melrafen.utils.RandomCodeUtil;
import com.melrafen.utils.StringUtil;

public class FindPassWordActivity extends BaseActivity implements
		View.OnClickListener, View.OnFocusChangeListener {
	private EditText mEtEmail;
	private EditText mEtRandomCode;
	private ImageButton mBtnRandomCode;
	private View mRlEmailView;
	private View mRlRandomCodeView;
	/**
	 * Shared instance from getInstance. The code drawn by showRandomCode is the one Verification
	 * later checks, so each redraw replaces the expected answer.
	 */
	private RandomCodeUtil mRandomCode = RandomCodeUtil.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);
		initWidget();
		showRandomCode();
	}

	private void initWidget() {
		mEtEmail = (EditText) findViewById(R.id.et_email);
		mEtRandomCode = (EditText) findViewById(R.id.et_random_code);
		mBtnRandomCode = (ImageButton) findViewById(R.id.btn_random_code);
		mRlEmailView = findViewById(R.id.rl_user_email);
		mRlRandomCodeView = findViewById(R.id.rl_random_code);
		mBtnRandomCode.setOnClickListener(this);
		findViewById(R.id.btn_commit).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		mEtEmail.setOnFocusChangeListener(this);
		mEtRandomCode.setOnFocusChangeListener(this);
	}

	private void showRandomCode() {
		Bitmap bitmap = mRandomCode.createBitmap(this, 80, 30, 16);
		// If createBitmap returns null, the button keeps whatever image it already shows.
		if (bitmap != null && mBtnRandomCode != null)
			mBtnRandomCode.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_random_code:
			showRandomCode();
			break;
		case R.id.btn_commit:
			commit();
			break;
		default:
			break;
		}
	}

	/**
	 * 提交
	 */
	private void commit() {

		// The captcha is checked first, so a wrong code stops here before the email is read. The
		// email is then trimmed, must be non-empty, and must pass StringUtil.isEmail before the
		// network task starts.
		if (!mRandomCode.Verification(mEtRandomCode.getText().toString())) {
			CroutonUtil.showCrouton(this, "验证码输入失败", 1);
		} else {
			String email = mEtEmail.getText().toString().trim();
			if (TextUtils.isEmpty(email)) {
				CroutonUtil.showCrouton(this, "邮箱不能为空", 1);
			} else if (!StringUtil.isEmail(email)) {
				CroutonUtil.showCrouton(this, "邮箱格式不正确", 1);
			} else {
				new CommitTask().execute(email);
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Starts from the normal border and switches to the pressed border on focus; the change is
		// applied to the row layout that wraps the field, not to the field itself.
		int resId = R.drawable.bg_input_normal_border;
		if (hasFocus) {
			resId = R.drawable.bg_input_press_border;
		}
		if (v == mEtEmail) {
			mRlEmailView.setBackgroundResource(resId);
		} else if (v == mEtRandomCode) {
			mRlRandomCodeView.setBackgroundResource(resId);
		}
	}

	private class CommitTask extends AsyncTask<String, Void, Void> {
		/**
		 * Written in doInBackground and read in onPostExecute. It stays null when the reply is
		 * empty or when Jackson parsing throws.
		 */
		private NoDataBean mResultBean;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(FindPassWordActivity.this);
		}

		@Override
		protected Void doInBackground(String... params) {
			// params[0] is the trimmed, validated email passed in from commit.
			String methodName = "MemberPasswordReset";
			String[] keyArr = new String[] { "email" };
			String[] valueArr = new String[] { params[0] };
			String result = ServerRequestApi.doSoapRequestToJson(methodName,
					keyArr, valueArr);
			Log.e("doInBackground", "result:" + result);
			if (!TextUtils.isEmpty(result)) {
				try {
					mResultBean = JacksonUtils.json2pojo(result,
							NoDataBean.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			AndroidTools.cancleProgressDialog(FindPassWordActivity.this);
			// A value of 0 counts as success: the server's message is shown and the screen closes.
			// Any other value shows the message and keeps the screen open. A null bean, from an
			// empty or unparsable reply, shows a fixed failure message.
			if (mResultBean != null) {
				if (mResultBean.getValue() == 0) {
					CroutonUtil.showCrouton(FindPassWordActivity.this,
							mResultBean.getErrormessage(),
							1);
					FindPassWordActivity.this.finish();
				} else {
					CroutonUtil.showCrouton(FindPassWordActivity.this,
							mResultBean.getErrormessage(),
							1);
				}
			} else {
				CroutonUtil.showCrouton(FindPassWordActivity.this,
						"提交失败",
						1);
			}
		}

	}
}
