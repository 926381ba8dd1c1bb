/*
 * Hub screen for the social feeds: each entry row opens a screen, and red dots mark the member's
 * own feed and the friends' feeds when they have newer photos. On every resume it starts
 * IsSnsPhotoUpdateAsyncTask, whose getSoapResult stores the server's reply in static fields. When
 * VALUE is "0", showDot compares the server timestamps with the last-seen times kept in shared
 * preferences. Opening the my-progress or all-progress screen saves the server time as seen, so
 * that dot clears on the next check. onPause cancels a running check.
 */
package com.melrafen.mine.friends;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseNoTitleActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.mine.CaptureActivity;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class ProgressActivity extends BaseNoTitleActivity implements View.OnClickListener {
	private Intent mIntent;
	/**
	 * Parses the server timestamps and also the 1900-01-01 default used when no last-seen time is
	 * stored.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Last-seen and newest server times in epoch milliseconds. showDot fills them and onClick
	 * compares them, so before showDot runs they are all 0 and clicks store nothing.
	 */
	private long mineDotTime;
	private long mineDotTimeServer;
	private long friendDotTime;
	private long friendDotTimeServer;
	private ImageView mMineDot;
	private ImageView mFriendDot;
	/**
	 * Kept so onPause can cancel it.
	 */
	private IsSnsPhotoUpdateAsyncTask mSnsPhotoUpdateTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_progress);
		findViews();

	}

	@Override
	protected void onResume() {
		super.onResume();
		changeSkin(findViewById(R.id.title));
		// Called before the task starts, and the task then reads Constant.GUID and
		// Constant.UTOKEN.
		Constant.initServerData(ProgressActivity.this);
		// A new task is built on each resume because an AsyncTask instance can run only once.
		mSnsPhotoUpdateTask = new IsSnsPhotoUpdateAsyncTask();
		mSnsPhotoUpdateTask.execute(Constant.GUID, Constant.UTOKEN);
	}

	/** 初始化所有的控件 */
	private void findViews() {
		mMineDot = (ImageView) findViewById(R.id.mine_dot);
		mFriendDot = (ImageView) findViewById(R.id.friend_dot);
		findViewById(R.id.layout_my_progress).setOnClickListener(this);
		findViewById(R.id.layout_all_progress).setOnClickListener(this);
		findViewById(R.id.layout_friends).setOnClickListener(this);
		findViewById(R.id.layout_like_people).setOnClickListener(this);
		findViewById(R.id.layout_add_people).setOnClickListener(this);
		findViewById(R.id.layout_sheild_people).setOnClickListener(this);
		findViewById(R.id.layout_privacy).setOnClickListener(this);
	}

	/** 有新照片的红点背景 */
	private void showDot() {
		try {
			// A missing key falls back to 1900-01-01, so any valid server time shows the dot the
			// first time.
			mineDotTime = ((Long) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), "minedot",df.parse("1900-01-01 00:00:00").getTime())).longValue();
			friendDotTime = ((Long) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), "frienddot",df.parse("1900-01-01 00:00:00").getTime())).longValue();
			// If MINE or a later value is null or malformed, parse throws and the catch ends the
			// method, so that dot and every dot after it keep their earlier visibility.
			mineDotTimeServer = df.parse(MINE).getTime();
			if (mineDotTimeServer > mineDotTime) {
				mMineDot.setVisibility(View.VISIBLE);
			} else {
				mMineDot.setVisibility(View.GONE);
			}
			long likeDotTimeServer = df.parse(LIKE).getTime();
			long nearDotTimeServer = df.parse(NEARBY).getTime();
			long allDotTimeServer = df.parse(ALL).getTime();
			// The friend dot follows the newest of the three feeds: LIKE at 10:00, NEARBY at 12:00
			// and ALL at 11:00 give 12:00, which is then compared with the stored frienddot time.
			friendDotTimeServer = getBiggerServerTime(likeDotTimeServer, nearDotTimeServer, allDotTimeServer);
			if (friendDotTimeServer > friendDotTime) {
				mFriendDot.setVisibility(View.VISIBLE);
			} else {
				mFriendDot.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取到三者里最新的数据
	 */
	static long getBiggerServerTime(long a1, long a2, long a3) {
		// Nested comparisons pick the largest of the three values. For (5, 9, 7): 5>9 fails, then
		// 9>7 gives 9. On ties a later argument of equal value is returned.
		return (a1 > a2 ? (a1 > a3 ? a1 : a3) : (a2 > a3 ? a2 : a3));
	}

	/** 点击事件 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_all_progress:
			// Saving the server time as seen makes server and stored times equal on the next
			// showDot, so the dot stays hidden until newer data arrives.
			if (friendDotTimeServer > friendDotTime) {
				SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), "frienddot", friendDotTimeServer);
			}
			mIntent = new Intent(ProgressActivity.this, FriendsProgressActivity.class);
			startActivity(mIntent);
			break;
		case R.id.layout_my_progress:
			if (mineDotTimeServer > mineDotTime) {
				SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), "minedot", mineDotTimeServer);
			}
			mIntent = new Intent(ProgressActivity.this, MineSNSFriendAccount.class);
			mIntent.putExtra("MEMBER_GUID", Constant.GUID);
			mIntent.putExtra("DISTANCE", "0.00");
			startActivity(mIntent);
			break;
		case R.id.layout_friends:
			mIntent = new Intent(ProgressActivity.this, MineSNSFriendsActivity.class);
			startActivity(mIntent);
			break;
		case R.id.layout_like_people:
			mIntent = new Intent(ProgressActivity.this, MineSNSFriendsLikeActivity.class);
			startActivity(mIntent);
			break;
		case R.id.layout_add_people:
			mIntent = new Intent(ProgressActivity.this, CaptureActivity.class);
			mIntent.putExtra("activityFrom", "ProgressActivity");
			startActivity(mIntent);
			break;
		case R.id.layout_sheild_people:
			mIntent = new Intent(ProgressActivity.this, MineSNSFriendsBlackActivity.class);
			startActivity(mIntent);
			break;
		case R.id.layout_privacy:
			mIntent = new Intent(ProgressActivity.this, SocialPrivacyActivity.class);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}

	/** 检测是否有好友的照片更新 */
	class IsSnsPhotoUpdateAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Success means VALUE was "0" in the shared static fields.
			if (result) {
				showDot();
			} else {
				// Error text is shown only when the server sent some.
				if (!TextUtils.isEmpty(ERRORMESSAGE)) {
					CroutonUtil.showCrouton(ProgressActivity.this, ERRORMESSAGE, 2);
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = { "memberGuid", "token" };
			String[] values = { params[0], params[1] };
			String[] properties = {"GUID", "TOKEN", "IS_TRAINER" };
			// The returned map is ignored; results come back through the static fields that
			// getSoapResult sets.
			getSoapResult("IsSnsPhotoUpdate", keys, values, properties, 2);
			return "0".equals(VALUE) ? true : false;
		}
	}

	/** JAVA解析XML通用的方法 */
	private static String VALUE;
	private static String NEARBY;
	private static String ERRORMESSAGE;
	private static String MINE;
	private static String ALL;
	private static String LIKE;

	public static HashMap<String, String> getSoapResult(String method,String[] keys, String[] values, String[] properties, int layer) {
		HashMap<String, String> result = new HashMap<String, String>();
		// Cleared first, so a null response leaves VALUE null and the task reports failure instead
		// of reusing an earlier reply. MINE, ALL, NEARBY and LIKE are not cleared and keep their
		// last values.
		VALUE = null;
		ERRORMESSAGE = null;
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		if (detail != null) {
			try {
				SoapObject soapChilds = (SoapObject) detail.getProperty(0);
				VALUE = soapChilds.getPropertyAsString("VALUE");
				ERRORMESSAGE = soapChilds.getPropertyAsString("ERRORMESSAGE");
				MINE = soapChilds.getPropertyAsString("MINE");
				ALL = soapChilds.getPropertyAsString("ALL");
				NEARBY = soapChilds.getPropertyAsString("NEARBY");
				LIKE = soapChilds.getPropertyAsString("LIKE");
			} catch (Exception e) {
				// A parse failure forces the result to failure even if VALUE was read before the
				// exception.
				VALUE = null;
				e.printStackTrace();
			}
		}
		// Always returns the empty map created above.
		return result;
	}

	@Override
	public void onExistApp() {isFinishing();}

	private void cancelTask() {
		if (mSnsPhotoUpdateTask != null
				&& mSnsPhotoUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
			mSnsPhotoUpdateTask.cancel(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelled on pause because onResume starts a fresh check each time.
		cancelTask();
	}
}
