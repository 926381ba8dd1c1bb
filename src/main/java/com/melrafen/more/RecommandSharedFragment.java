/*
 * Shows a referral screen filled from a string map passed in the fragment arguments under "data",
 * and lets the user share a referral link. onCreateView builds the views and the WeChat API
 * handle, then onActivityCreated reads the map into mData and fills the text views, so the click
 * handlers depend on that order. A WeChat share first downloads the SHARE_PHOTO image on a
 * background task; on success that task hands the bitmap to shareToWeiXin on the UI thread. SMS
 * sharing and the cash link open other apps through intents.
 */
package com.melrafen.more;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.melrafen.R;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class RecommandSharedFragment extends Fragment implements View.OnClickListener {
	private TextView mRewardRule, mInvitationCode, mStar, mTvCPA, mTvCPS, mTvCulbCount,mTvTotalCash;
	/**
	 * Argument map keyed by upper-case names such as SHARE_URL and INVITECODE; it stays null until
	 * onActivityCreated runs.
	 */
	private HashMap<String, String> mData;
	/**
	 * Created once per view in onCreateView, using the app id from Constant.
	 */
	private IWXAPI mWXApi;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recommand_shared,
				container, false);
        initWidgets(view);
        mWXApi = WXAPIFactory.createWXAPI(getActivity(),Constant.WX_APP_ID);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Unchecked cast: the "data" extra must be a HashMap of strings, and getArguments() must
		// not return null.
		mData = (HashMap<String, String>) getArguments().getSerializable("data");
        if (mData != null) {
        	setData2View(mData);
		}
	}

	private void initWidgets(View v) {
		mRewardRule = (TextView) v.findViewById(R.id.tv_reward_rule);
		mInvitationCode = (TextView) v.findViewById(R.id.tv_invitation_code);
		mStar = (TextView) v.findViewById(R.id.tv_star);
		mTvCPA = (TextView) v.findViewById(R.id.tv_cpa);
		mTvCPS = (TextView) v.findViewById(R.id.tv_cps);
		mTvCulbCount = (TextView) v.findViewById(R.id.tv_club_count);
		mTvTotalCash = (TextView) v.findViewById(R.id.tv_total_cash);
		v.findViewById(R.id.share_weixin_friends).setOnClickListener(this);
		v.findViewById(R.id.share_weixin_single_friend).setOnClickListener(this);
		v.findViewById(R.id.share_sms).setOnClickListener(this);
		v.findViewById(R.id.tv_fetch_cash).setOnClickListener(this);
		mInvitationCode.setOnClickListener(this);
	}

	/**
	 * A key missing from the map gives null, which is formatted into the string resources as is.
	 */
	private void setData2View(HashMap<String, String> data) {
		mRewardRule
				.setText(getString(R.string.recommand_reward_tip, data.get("CPA")));
		mInvitationCode.setText(data.get("INVITECODE"));
		mStar.setText(data.get("LEVEL_NAME"));
		mTvCPA.setText(getString(R.string.recommand_reward_cpa,
				data.get("CPA")));
		mTvCPS.setText(getString(R.string.recommand_reward_cps,
				data.get("CPS")));
		mTvTotalCash.setText(getString(R.string.recommand_reward_total,
				data.get("TOBEPAIDINCOME")));
		String recommandClub=getResources().getString(R.string.recommand_reward_club, data.get("CUSTOMERNUM"));
		//数字改变颜色
		if (!TextUtils.isEmpty(recommandClub)) {
			// Example: for text like "…请12家…", start is the index just after 请 and end is the
			// index of 家, so only "12" gets the color. If 请 is absent, indexOf gives -1 and start
			// becomes 0.
			int start = recommandClub.indexOf("请") + 1;
			int end = recommandClub.indexOf("家");
			// The span is applied only when both markers are found in order; otherwise the plain
			// string is shown.
			if (!(start == -1 || end == -1) && start < end
					&& end < recommandClub.length()) {
				SpannableStringBuilder ssb = new SpannableStringBuilder(
						recommandClub);
				ssb.setSpan(new ForegroundColorSpan(0xffEB6100), start, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				mTvCulbCount.setText(ssb);
			}else {
				mTvCulbCount.setText(recommandClub);
			}
		}else {
			mTvCulbCount.setText(recommandClub);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_weixin_friends:
			// The second argument is the scene flag: "FALSE" becomes 1 in onPostExecute, which
			// selects the timeline, while "TRUE" becomes 0, the chat session.
			new DownLoadBitmapTask().execute(mData.get("SHARE_PHOTO"),"FALSE");
			break;
		case R.id.share_weixin_single_friend:
			new DownLoadBitmapTask().execute(mData.get("SHARE_PHOTO"),"TRUE");
			break;
		case R.id.share_sms:
			shareToSMS();
			break;
		case R.id.tv_fetch_cash:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens VIEWURL in whichever app handles ACTION_VIEW for that URI.
			intent.setData(Uri.parse(mData.get("VIEWURL")));
			startActivity(intent);
			break;
		case R.id.tv_invitation_code:
			if (!TextUtils.isEmpty(mInvitationCode.getText())) {
				ClipboardManager cmb = (ClipboardManager) getActivity()
		                .getSystemService(Context.CLIPBOARD_SERVICE);
		        // Copies the trimmed code through the android.text ClipboardManager, then shows a
		        // crouton with style value 1.
		        cmb.setText(mInvitationCode.getText().toString().trim());
		        cmb.getText();
		        CroutonUtil.showCrouton(getActivity(), "已复制到剪贴板", 1);
			}
	        
			break;
		default:
			break;
		}
	}

	private void shareToSMS() {
		// The three values are joined with no separator, and a missing key shows up as "null".
		String smsBody= mData.get("SHARE_TITLE")
				+ mData.get("SHARE_DESCRIPTION")
				+mData.get("SHARE_URL");
		Uri smsToUri = Uri.parse("smsto:");
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
		sendIntent.putExtra("sms_body", smsBody);
		// The mms-sms type together with the sms_body extra asks the messaging app to prefill the
		// message text.
		sendIntent.setType("vnd.android-dir/mms-sms");
		startActivity(sendIntent);
	}

	private void shareToWeiXin(int type, Bitmap bitmap) {
		// When WeChat is not installed, nothing is sent and no message is shown.
		if (mWXApi.isWXAppInstalled()) {
			WXWebpageObject textObj = new WXWebpageObject();
			textObj.webpageUrl = mData.get("SHARE_URL");
			WXMediaMessage msg = new WXMediaMessage(textObj);
			msg.title = mData.get("SHARE_TITLE");
			msg.description = mData.get("SHARE_DESCRIPTION");
			msg.thumbData =CommonUtil.bitmapToBytes(bitmap);
			msg.setThumbImage(bitmap);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds serves as the request's transaction id.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			// Type 0 selects the chat session scene; any other value selects the timeline.
			req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
			mWXApi.sendReq(req);
		}
	}

	private class DownLoadBitmapTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Set in doInBackground from the second parameter and read in onPostExecute, so execute
         * must receive two parameters.
         */
        private boolean mIsWeixinFriend;
		@Override
		protected Bitmap doInBackground(String... params) {
			String imgUrl=params[0];
			mIsWeixinFriend=params[1].equals("TRUE");
			Bitmap bitmap=null;
			try {
				byte[] data = getImage(imgUrl);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null bitmap means no share happens, and the user gets no feedback.
			if (result!=null) {
				shareToWeiXin(mIsWeixinFriend?0:1, result);
			}
		}
	}

	/**
	 * 通过图片路径获取图片
	 */
	public byte[] getImage(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Connecting gives up after 5 seconds and throws, which the calling task catches.
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		InputStream inStream = conn.getInputStream();// 通过输入流获取图片数据
		// Any status other than 200 yields null instead of bytes.
		if (conn.getResponseCode() == 200) {
			return readStream(inStream);
		} else {
			return null;
		}
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams and
	 * returns the collected bytes.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}
}
