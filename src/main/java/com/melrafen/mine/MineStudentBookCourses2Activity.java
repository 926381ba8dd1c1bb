/*
 * Lists the classes for one date and chooses its data source by the caller named in the
 * Constant.ACTIVITY_FROM extra. A booking calendar caller loads group classes for a place, and a
 * coach schedule caller loads the trainer's private classes. On each resume the server constants
 * and the stored GUID and token are refreshed, and the matching AsyncTask runs. On success
 * showClassDetails binds mDatas to the list through MineStudentBookCoursesAdapter. The two header
 * buttons are toggled so only one is visible per source, and a row tap opens the course detail
 * screen for that row's GUID.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MainActivity;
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
 * @Title MineStudentBookCourses2Activity.java
 * <BR>我的 学生预约体课程列表展示
 * @ClassesList
 *              <BR>MineStudentBookCourses2Activity
 */
public class MineStudentBookCourses2Activity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    private Intent mIntent;
    private ListView mCourseList;
    private ArrayList<HashMap<String, String>> mDatas;
    /**
     * After showClassDetails this points at the same list object as mDatas; the item click handler
     * indexes into it.
     */
    private ArrayList<HashMap<String, String>> mShownDatas;// 当前列表所显示的课程数据
    /**
     * The date extra, used both as the title text and as a request parameter for either source.
     */
    private String mDate;
    private String mPlaceGuid;
    private RelativeLayout mNoCourseLayout;
    private String mActivityFrom;// 用于区分来源页面
    private MineStudentBookCoursesAdapter mAdapter;

    private ImageButton mBtnPt;
    private TextView mTvTitle;
    private ImageButton mBtnGroup;
    /**
     * Set on the worker thread only when a load returns no rows, then read in onPostExecute of
     * whichever task ran.
     */
    private boolean mIsTokenInvalid = false;//标示是否token不一致

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_mine_student_book_course);
        mDate = getIntent().getStringExtra("date");
        mPlaceGuid = getIntent().getStringExtra("placeGuid");
        initWidget();
    }

    private void initWidget() {
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText(mDate);
        mBtnPt = (ImageButton) findViewById(R.id.btn_pt);
        mBtnGroup = (ImageButton) findViewById(R.id.btn_group);
        mNoCourseLayout = (RelativeLayout) findViewById(R.id.no_course_layout);
        findViewById(R.id.btn_back).setOnClickListener(this);
        mBtnPt.setOnClickListener(this);
        mBtnGroup.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        Constant.initServerData(getApplicationContext());
        if (AndroidTools.checkIfNULL(Constant.GUID)
                || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            Constant.GUID = (String) SharedPreferenceUtils.get(
                    MyApplication.getGoalSharedPreferences(),
                    Constant.GUID_SP, "");
            Constant.UTOKEN = (String) SharedPreferenceUtils.get(
                    MyApplication.getGoalSharedPreferences(),
                    Constant.UTOKEN_SP, "");
        }

        // Read on every resume. If it matches neither caller name, no task starts and both buttons
        // keep their layout visibility, so no list is bound.
        mActivityFrom = getIntent().getStringExtra(Constant.ACTIVITY_FROM);
        if ("BookCoachCalendarActivity"
                .equals(mActivityFrom)) {
            // 启动异步加载数据的任务
            GetGroupClassAsyncTask getGroupClassAsyncTask = new GetGroupClassAsyncTask();
            // values must follow the key order placeGuid, date, memberGuid, token; the stored GUID
            // is sent here as memberGuid.
            getGroupClassAsyncTask.execute(new String[]{mPlaceGuid, mDate,
                    Constant.GUID, Constant.UTOKEN});
            mBtnGroup.setVisibility(View.GONE);
            mBtnPt.setVisibility(View.VISIBLE);
        } else if ("MineCoachScheduleActivity"
                .equals(mActivityFrom)) {
            mBtnPt.setVisibility(View.GONE);
            mBtnGroup.setVisibility(View.VISIBLE);
            GetTrainerPrivateClassAsyncTask trainerPrivateClassAsyncTask = new GetTrainerPrivateClassAsyncTask();
            // Order matches date, trainerGuid, token; here the same stored GUID is sent as
            // trainerGuid.
            trainerPrivateClassAsyncTask.execute(new String[]{mDate,
                    Constant.GUID, Constant.UTOKEN});
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void showClassDetails() {
        // The ListView is looked up again on each success and given a new adapter, so a reload
        // replaces the whole list rather than updating it.
        mCourseList = (ListView) findViewById(R.id.courseList);
        mCourseList.setDividerHeight(15);
        // No copy is made, so mShownDatas and mDatas refer to the same list.
        mShownDatas = mDatas;
        mAdapter = new MineStudentBookCoursesAdapter(
                MineStudentBookCourses2Activity.this, mShownDatas);
        mCourseList.setAdapter(mAdapter);
        mCourseList.setOnItemClickListener(this);
    }

    class GetTrainerPrivateClassAsyncTask extends
            AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                showClassDetails();
            } else {
                // This source shows no message on failure; only the token flag is passed on.
                AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid,MineStudentBookCourses2Activity.this);
            }
            AndroidTools.cancleProgressDialog(MineStudentBookCourses2Activity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineStudentBookCourses2Activity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String[] keys = new String[]{"date", "trainerGuid",
                    "token"};
            String[] values = new String[]{params[0],
                    params[1], params[2]};
            // Nine columns per row. CLUB and LOCKED_NUM appear only in this request, while the
            // group request asks for CLUB_NAME and HASVIDEO instead.
            String[] properties = new String[]{"GUID", "NAME",
                    "START_TIME", "END_TIME", "CLUB", "LIMIT_NUM",
                    "ORDERED_NUM", "LOCKED_NUM", "RECYCLE_STATE"};
            // Assigned straight from the worker thread; showClassDetails reads it on the UI thread
            // after onPostExecute reports success.
            mDatas = AndroidTools
                    .getSoapResultLists(
                            "GetTrainerPrivateClass", keys, values,
                            properties, 2);
            // An empty list counts as failure just like null. Either case triggers a second call
            // with the same keys and values to set the token flag.
            if (mDatas == null || mDatas.size() <= 0) {
                mIsTokenInvalid = AndroidTools.checkIsTokenValid("GetTrainerPrivateClass", keys, values, 2);
                return false;
            }
            return true;
        }
    }

    class GetGroupClassAsyncTask extends
            AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                showClassDetails();
            } else {
                // The message appears only when Constant.isDebug is true; the token flag is passed
                // on either way.
                if (Constant.isDebug) {
                    CroutonUtil.showCrouton(MineStudentBookCourses2Activity.this,
                            "未获取到最近的教练的课程数据，可能是没有最近课程或连接出现错误，请重试!", 2);
                }

                AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid,MineStudentBookCourses2Activity.this);
            }
            // Runs on both paths, so the dialog opened in onPreExecute is always closed.
            AndroidTools.cancleProgressDialog(MineStudentBookCourses2Activity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineStudentBookCourses2Activity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Four keys paired by index with the four params passed in onResume.
            String[] keys = new String[]{"placeGuid", "date",
                    "memberGuid", "token"};
            String[] values = new String[]{params[0],
                    params[1], params[2], params[3]};
            String[] properties = new String[]{"GUID", "NAME",
                    "START_TIME", "END_TIME", "CLUB_NAME", "LIMIT_NUM",
                    "ORDERED_NUM", "RECYCLE_STATE","HASVIDEO"};
            mDatas = AndroidTools
                    .getSoapResultLists(
                            "GetGroupClassNew", keys, values,
                            properties, 2);
            if (mDatas == null || mDatas.size() <= 0) {
                mIsTokenInvalid = AndroidTools.checkIsTokenValid("GetGroupClassNew", keys, values, 2);
                return false;
            }
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_pt:
                // The pt button opens MainActivity from the application context, while the group
                // button opens MineCoachAddSchuleActivity from this activity.
                mIntent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(mIntent);
                break;
            case R.id.btn_group:
                mIntent = new Intent(MineStudentBookCourses2Activity.this, MineCoachAddSchuleActivity.class);
                startActivity(mIntent);
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // 点击每一项的时候跳到 课程详情页面
        mIntent = new Intent(MineStudentBookCourses2Activity.this,
                MineCourseDetailActivity.class);
        // position indexes mShownDatas, the list the adapter shows. Both sources request GUID,
        // which is passed on as classGuid.
        mIntent.putExtra("classGuid", mShownDatas.get(position).get("GUID"));
        startActivity(mIntent);

    }

}
