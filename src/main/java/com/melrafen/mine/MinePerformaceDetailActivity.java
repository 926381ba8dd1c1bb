/*
 * Shows a coach's performance detail as a list of classes for one time range, club, card type and
 * performance type, all passed in through the launching Intent. Each onResume refreshes the server
 * constants and restores the stored GUID and token when either is empty. It then starts
 * GetTrainerPerformanceDetailAsyncTask with seven strings, whose order must match the keys built
 * in its doInBackground. On success the task hands its rows to mClassData on the UI thread, and
 * showClassDetails binds them through the inner adapter; on failure it shows a message and passes
 * the token flag on. Tapping a row opens the course detail screen with that row's class GUID.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @Title MinePerformaceDetailActivity.java <BR> 我的 教练的绩效详情
 * @ClassesList <BR>
 *              <p>
 *              <li>MinePerformaceDetailActivity</li>.
 *              </p>
 */
public class MinePerformaceDetailActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Filter values read once in onCreate from Intent extras of the same names; a missing extra
     * stays null and is still sent to the server. performType also chooses the badge drawn on
     * every row.
     */
    private String mStartTime, mEndTime, mClubGuid, cardTypeId, performType;
    private Intent mIntent;
    /**
     * Rows from the last successful load, one map per class, keyed by the property names requested
     * in doInBackground. It is null until the first success, and both the adapter and the click
     * listener read it directly.
     */
    private ArrayList<HashMap<String, String>> mClassData;
    private ListView mDataPerformanceList;
    /**
     * Set on the worker thread only when a load returns no rows, then read in onPostExecute; it
     * keeps its last value across reloads.
     */
    private boolean mIsTokenInvalid = false;//标示是否token不一致

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_coach_performance_detail);
        changeSkin(findViewById(R.id.title));
        mStartTime = getIntent().getStringExtra("startTime");
        mEndTime = getIntent().getStringExtra("endTime");
        mClubGuid = getIntent().getStringExtra("clubGuid");
        cardTypeId = getIntent().getStringExtra("cardTypeId");
        performType = getIntent().getStringExtra("performType");
        findViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Runs on every resume, not only the first, so server settings are reloaded before each
        // request.
        Constant.initServerData(getApplicationContext());
        // Only when the in-memory GUID or token is empty are both restored from shared
        // preferences, with an empty string as the default; both are overwritten together even if
        // just one was empty.
        if (AndroidTools.checkIfNULL(Constant.GUID)
                || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            Constant.GUID = (String) SharedPreferenceUtils.get(
                    MyApplication.getGoalSharedPreferences(),
                    Constant.GUID_SP, "");
            Constant.UTOKEN = (String) SharedPreferenceUtils.get(
                    MyApplication.getGoalSharedPreferences(),
                    Constant.UTOKEN_SP, "");
        }
        // 启动异步加载数据的任务
        GetTrainerPerformanceDetailAsyncTask getTrainerPerformanceDetailAsyncTask = new GetTrainerPerformanceDetailAsyncTask();
        // A new task is created on each resume, so returning to this screen reloads the list. The
        // array order matches the keys array in doInBackground, and the stored GUID is sent as
        // trainerGuid.
        getTrainerPerformanceDetailAsyncTask
                .execute(new String[]{mStartTime, mEndTime, mClubGuid,
                        cardTypeId, performType, Constant.GUID, Constant.UTOKEN});
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void findViews() {
        mDataPerformanceList = (ListView) findViewById(R.id.dataPerformanceList);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    /**
     * Creates a fresh adapter on each successful load rather than notifying an old one, so it must
     * run after mClassData has been assigned.
     */
    void showClassDetails() {

        MineCoachPerformanceDetailAdapter adapter = new MineCoachPerformanceDetailAdapter();
        mDataPerformanceList.setAdapter(adapter);
        mDataPerformanceList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        mIntent = new Intent(
                                MinePerformaceDetailActivity.this,
                                MineCoachCourseDetailActivity.class);
                        // position maps straight into mClassData because the adapter's getItem and
                        // getItemId use the same index.
                        mIntent.putExtra("classGuid", mClassData.get(position)
                                .get("CLASS_GUID"));
                        mIntent.putExtra(Constant.ACTIVITY_FROM,
                                "MinePerformaceDetailActivity");
                        startActivity(mIntent);
                    }
                });
    }

    class MineCoachPerformanceDetailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Only reached after showClassDetails, which runs only once mClassData holds at least
            // one row.
            return mClassData.size();
        }

        @Override
        public Object getItem(int position) {
            return mClassData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Standard holder reuse: a new row inflates the template once and caches its three
            // TextViews in the view's tag, and a recycled row reads them back from that tag.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(
                        MinePerformaceDetailActivity.this).inflate(
                        R.layout.mine_coach_performance_detail_template,
                        null);
                holder = new ViewHolder();

                holder.tv_name = (TextView) convertView
                        .findViewById(R.id.tv_name);
                holder.tv_detail = (TextView) convertView
                        .findViewById(R.id.tv_detail);

                holder.tv_type = (TextView) convertView
                        .findViewById(R.id.tv_type);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HashMap<String, String> data = mClassData.get(position);

            holder.tv_name.setText(data.get("CLASS_NAME"));

            // Shows the start time as returned, then only the second whitespace-separated token of
            // the end time, then the member name. For example, an end value of "day 10:00"
            // contributes only "10:00". The end time must therefore contain whitespace.
            holder.tv_detail.setText(data.get("CLASS_START_TIME")
                    + "-" + data.get("CLASS_END_TIME").split("\\s+")[1]+"|"+data.get("MEMBER_NAME")+" 会员");
            // The same performType applies to every row. Types 0 and 1 set both a label and a
            // background; 3 and 2 set only a background and leave the layout's text; any other
            // value changes neither.
            if ("0".equals(performType)) {
                holder.tv_type
                        .setText(getString(R.string.coach_member_add18));
                holder.tv_type
                        .setBackgroundResource(R.drawable.bg_icon_notify_already);
            } else if ("1".equals(performType)) {
                holder.tv_type
                        .setText(getString(R.string.coach_member_add17));
                holder.tv_type
                        .setBackgroundResource(R.drawable.bg_icon_notify_todo);
            } else if ("3".equals(performType)) {
                holder.tv_type
                        .setBackgroundResource(R.drawable.icon_notify_ok);
            } else if ("2".equals(performType)) {
                holder.tv_type
                        .setBackgroundResource(R.drawable.icon_notify_wrong);
            }

            return convertView;
        }

    }

    class ViewHolder {
        TextView tv_name, tv_detail, tv_type;
    }

    class GetTrainerPerformanceDetailAsyncTask extends
            AsyncTask<String, Void, Boolean> {
        /**
         * Written by doInBackground and published to mClassData only on success, so a failed
         * reload leaves the previously shown rows in place.
         */
        private ArrayList<HashMap<String, String>> mLoadedData;

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                mClassData = mLoadedData;
                showClassDetails();
            } else {
                CroutonUtil.showCrouton(MinePerformaceDetailActivity.this,"未获取到教练绩效详情的数据!",1);
                // The flag computed in doInBackground is handed on whatever its value, after the
                // failure crouton has been shown.
                AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid,MinePerformaceDetailActivity.this);
            }
            // Runs on both paths, so the dialog opened in onPreExecute is always closed.
            AndroidTools.cancleProgressDialog(MinePerformaceDetailActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MinePerformaceDetailActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // keys and values are paired by index; values copies the seven params in the order
            // onResume passed them.
            String[] keys = new String[]{"startTime", "endTime",
                    "clubGuid", "cardTypeId", "performType", "trainerGuid",
                    "token"};
            String[] values = new String[]{params[0],
                    params[1], params[2], params[3], params[4], params[5],
                    params[6]};
            // Each returned row becomes a map holding these five keys, which getView and the row
            // click handler read.
            String[] properties = new String[]{"CLASS_GUID", "CLASS_NAME",
                    "CLASS_START_TIME", "CLASS_END_TIME","MEMBER_NAME"};
            // The result is kept in the task here on the worker thread. onPostExecute copies it
            // into mClassData on the UI thread once it reports success.
            mLoadedData = AndroidTools.getSoapResultLists(
                    "GetTrainerPerformanceDetail", keys, values, properties, 2);
            // An empty list counts as failure just like null. Either case triggers a second call
            // with the same keys and values to set the token flag.
            if (mLoadedData == null || mLoadedData.size() <= 0) {
                mIsTokenInvalid = AndroidTools.checkIsTokenValid("GetTrainerPerformanceDetail", keys, values, 2);
                return false;
            }

            return true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back only finishes the activity; every other click falls through to the empty
            // default.
            case R.id.btn_back:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
