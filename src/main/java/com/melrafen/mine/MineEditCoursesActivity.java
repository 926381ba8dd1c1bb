/*
 * Edits one scheduled class (档期) whose name, counts, times and club name arrive in the
 * "courseEditList" intent extra. onCreate reads the extras and fills the screen; dialogs and
 * pickers in onClick change only the on-screen values and a few fields; the upload button builds
 * an XML body from those values and sends it with background SOAP tasks. Each resume fetches the
 * trainer's clubs, which fills the arrays the club dialog shows. When RECYCLE_STATE is "1" the
 * edit callbacks leave most values unchanged, delete is hidden and upload sends nothing.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qqtheme.framework.picker.DatePicker;
import cn.qqtheme.framework.picker.TimePicker;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.huanxin.ToastUtils;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.utils.TimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 功    能:编辑档期
 */
public class MineEditCoursesActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton mBtnBack;// 后退
    private ImageButton mBtnDelete;// 移动到回收站
    private TextView mTvScheduleName;// 当期名称
    private TextView mTvExpirationTime;// 有效日期*时间
    private TextView mTvAvailableNum;// 可定人数
    private TextView mTvClubName;// 健乐部
    private TextView mTvLockedNum;// 锁定人数
    private RelativeLayout mLayoutAvailable, mLayoutTime, mLayoutProtocol, mLayoutCare, mLayoutScore;// 可定人数、时间、健身俱乐部布局
    private TextView mTvMonthTime, mTvDayTime;// 月、日时间
    private Button mBtnStart;// 开始时间
    private Button mBtnEnd;// 结束时间
    private Button mBtnUpload;// 上传修改
    /**
     * Captured once when the activity is created; initWidgetsData reads today's year, month and
     * day from it to count days to the class start.
     */
    private Calendar mCal = Calendar.getInstance();
    /**
     * Format of the start and end strings in the extras, a date and an hour:minute part separated
     * by whitespace.
     */
    private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Date-only format used for midnight of a day: today's date in initWidgetsData and the picked
     * date in the date picker callback.
     */
    private DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
    private String mClassGuid;
    /**
     * Compared with "1" throughout; any other value, including null when the extra is absent,
     * counts as a normal editable class.
     */
    private String mRecycleState;
    /**
     * Single-row SOAP result, overwritten by whichever request task last ran its background step.
     */
    private HashMap<String, String> mData;// 数据
    /**
     * Club rows from GetAllTrainerClub, each a map with GUID, NAME, LOGO, LOGO_VERSION and
     * TRAINER_VIP_ID keys.
     */
    private ArrayList<HashMap<String, String>> mDatas;// 数据
    /**
     * Parallel arrays built by initDatas: the first holds "GUID:NAME" entries, and the second
     * holds only names for the club dialog, so a dialog position indexes both.
     */
    private String[] mSpinnerObsData, mSpinnerObsData2;// 保存、显示
    /**
     * date is the class day as "year-month-day" and is sent with both times; the two time fields
     * keep the raw strings from the extras.
     */
    private String date, mStartTime, mEndTime;
    /**
     * mUpdateName holds the last value confirmed in the name, bookable or locked-count dialog, not
     * only a name.
     */
    private String mClubGuid, mUpdateName;
    private ArrayList<String> mCourseEditList;
    private boolean isClicked = false;// 是否修改了俱乐部信息
    private int intNumberEding = 0;// 存储定期人数的int 方便使用
    /**
     * Shared by every request task: set in a background step when a request returns nothing, then
     * passed to tokenInvaidToOtherAct on failure.
     */
    private boolean isTokenInvalid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Expected extras: "classGuid", "RECYCLE_STATE", "courseEditList" and, read later at
        // upload, "CLUB_GUID".
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_coach_edit_course);
        changeSkin(findViewById(R.id.title));
        this.mClassGuid = getIntent().getStringExtra("classGuid");
        this.mRecycleState = getIntent().getStringExtra("RECYCLE_STATE");
        this.mCourseEditList = getIntent().getStringArrayListExtra("courseEditList");
        // The list is positional: 0 name, 1 bookable count, 2 locked count, 3 start time, 4 end
        // time, 5 club name. initWidgetsData and generateDataUpload read it by these indexes, so
        // it needs at least six entries.
        if (null != mCourseEditList) {
            this.mStartTime = mCourseEditList.get(3);
            this.mEndTime = mCourseEditList.get(4);
        }
        // Views must be found before initWidgetsData writes to them and before listeners are
        // attached.
        findViews();
        initWidgetsData();
        setOnClickListeners();
    }

    /**
     * 组件初始化
     */
    private void findViews() {
        this.mTvExpirationTime = (TextView) findViewById(R.id.tv_time1);
        this.mTvDayTime = (TextView) findViewById(R.id.tv_time2);
        this.mTvMonthTime = (TextView) findViewById(R.id.tv_time3);
        this.mTvScheduleName = (TextView) findViewById(R.id.tv_dangqiming);
        this.mTvClubName = (TextView) findViewById(R.id.tv_julebu);
        this.mTvAvailableNum = (TextView) findViewById(R.id.tv_eding);
        this.mTvLockedNum = (TextView) findViewById(R.id.tv_suoding);
        this.mBtnStart = (Button) findViewById(R.id.btn_start);
        this.mBtnEnd = (Button) findViewById(R.id.btn_end);
        this.mBtnUpload = (Button) findViewById(R.id.btn_upload);
        this.mBtnDelete = (ImageButton) findViewById(R.id.btn_delete);
        this.mBtnBack = (ImageButton) findViewById(R.id.btn_back);
        this.mLayoutScore = (RelativeLayout) findViewById(R.id.about_layout_score);
        this.mLayoutProtocol = (RelativeLayout) findViewById(R.id.about_layout_protocol);
        this.mLayoutAvailable = (RelativeLayout) findViewById(R.id.layout_eding);
        this.mLayoutCare = (RelativeLayout) findViewById(R.id.about_layout_care);
        this.mLayoutTime = (RelativeLayout) findViewById(R.id.layout_time);
    }

    /**
     * 组件初始数据
     */
    private void initWidgetsData() {
        // Splitting the start string on whitespace gives the date part at index 0 and the time at
        // index 1; splitting the date on "-" gives year, month and day at indexes 0, 1 and 2.
        mTvDayTime.setText(mStartTime.split("\\s+")[0].split("-")[2]);
        mTvMonthTime.setText(mStartTime.split("\\s+")[0].split("-")[1] + "月");
        mBtnStart.setText(mStartTime.split("\\s+")[1]);
        mBtnEnd.setText(mEndTime.split("\\s+")[1]);
        // Seeds the upload date from the start time; both START_TIME and END_TIME are later built
        // from this one date, so the end time is always sent on the start's day.
        date = mStartTime.split("\\s+")[0];
        try {
            // Whole days from today's midnight to the class start, rounded down: a start 82 hours
            // after midnight gives 82/24 = 3.4, floor 3, shown as "3天后"; a start 10 hours before
            // midnight gives -0.42, floor -1, shown as "1天之前".
            long dateTmp = this.df.parse(mStartTime).getTime();
            // The double cast makes the division by one day's milliseconds fractional, so
            // Math.floor rounds toward negative infinity rather than toward zero.
            int inteval = (int) Math.floor((double) (dateTmp - this.df2.parse(mCal.get(java.util.Calendar.YEAR) + "-" + (mCal.get(Calendar.MONTH) + 1) + "-"
                    + mCal.get(Calendar.DAY_OF_MONTH)).getTime()) / (3600 * 24 * 1000));
            // 0, 1 and 2 days get the words for today, tomorrow and the day after; larger gaps
            // show the count followed by "天后".
            if (inteval >= 0) {
                switch (inteval) {
                    case 0:
                        mTvExpirationTime.setText("今天");
                        break;
                    case 1:
                        mTvExpirationTime.setText("明天");
                        break;
                    case 2:
                        mTvExpirationTime.setText("后天");
                        break;
                    default:
                        mTvExpirationTime.setText(inteval + "天后");
                        break;
                }
            } else {
                mTvExpirationTime.setText(-inteval + "天之前");
            }
        } catch (Exception e) {
            // A parse failure only leaves the expiration label as laid out; the remaining fields
            // are still filled.
            e.printStackTrace();
        }
        mTvScheduleName.setText(mCourseEditList.get(0));
        mTvClubName.setText(mCourseEditList.get(5));
        mTvAvailableNum.setText(mCourseEditList.get(1) + "人");
        mTvLockedNum.setText(mCourseEditList.get(2) + "人");
        // intNumberEding starts as the bookable count at index 1. The locked-count dialog receives
        // it, and editing the bookable count replaces it. Integer.valueOf throws
        // NumberFormatException on a non-integer entry, and here that would end onCreate.
        intNumberEding = Integer.valueOf(mCourseEditList.get(1));
        // In recycle state the delete button is hidden, so the recycle branch in the btn_delete
        // case of onClick is not reached through this screen.
        if ("1".equals(mRecycleState)) {
            this.mBtnDelete.setVisibility(View.GONE);
        }
    }

    /**
     * 上传数据
     */
    private void generateDataUpload() {
        // The body is hand-built XML with tags in a fixed order; only the name is HTML-encoded,
        // and the times, club GUID and number go in as they are.
        StringBuilder sb = new StringBuilder();
        sb.append("<CLASS>");
        sb.append("<NAME>").append(TextUtils.htmlEncode(mTvScheduleName.getText().toString())).append("</NAME>");
        // The button labels hold "HH:mm" from the extras or from the time pickers, so each value
        // becomes date plus space plus time.
        sb.append("<START_TIME>").append(date + " " + mBtnStart.getText().toString()).append("</START_TIME>");
        sb.append("<END_TIME>").append(date + " " + mBtnEnd.getText().toString()).append("</END_TIME>");
        // initDatas puts the first club's GUID in mClubGuid until a club is picked. Without the isClicked check,
        // that default would replace the class's real club, so mClubGuid is used only after the
        // user picks a club from the list.
        sb.append("<CLUB_GUID>").append(isClicked ? mClubGuid : getIntent().getStringExtra("CLUB_GUID")).append("</CLUB_GUID>");
        // The label always ends in the one-character "人" suffix, so cutting the last character
        // leaves the number: "12人" becomes "12".
        String strEding = mTvAvailableNum.getText().toString();
        sb.append("<LIMIT_NUM>").append(strEding.substring(0, strEding.length() - 1)).append("</LIMIT_NUM>");
        // REMARKS is always sent as a single space.
        sb.append("<REMARKS>").append(" ").append("</REMARKS>");
        sb.append("</CLASS>");
        String result = sb.toString();
        // Parameters are positional: class GUID, XML body, trainer GUID and token, matching the
        // key order in UpdatePrivateClassAsyncTask.
        new UpdatePrivateClassAsyncTask().execute(new String[]{mClassGuid, result, Constant.GUID, Constant.UTOKEN});
        // The locked count is not part of the XML body: a changed one is sent after it.
        String strLocked = mTvLockedNum.getText().toString().replace("人", "");
        // Compared as strings with index 2 of the extras, so "5" against "5" sends nothing, but
        // any textual difference sends the new count.
        if (!strLocked.equals(mCourseEditList.get(2))) {
            new UpdatePrivateClassLockedNumAsyncTask().execute(new String[]{mClassGuid, strLocked, Constant.GUID, Constant.UTOKEN});
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Server settings are reloaded on each resume; if the GUID or token is still missing, both
        // are read from shared preferences with "" as the default.
        Constant.initServerData(this.getApplicationContext());
        if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),
                    Constant.GUID_SP, "");
            Constant.UTOKEN = (String) SharedPreferenceUtils.get(
                    MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
        }
        // The club list is fetched again on every resume, so initDatas resets both arrays each
        // time, and mClubGuid too while no club has been picked.
        new GetAllTrainerClubAsyncTask().execute(new String[]{Constant.GUID, Constant.UTOKEN});
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 初始俱乐部数据
     */
    private void initDatas() {
        // Both arrays are reallocated from the current list size, so a later fetch with fewer
        // clubs leaves no stale entries. The background task returns true only for a non-empty
        // list, so index 0 exists here.
        mSpinnerObsData = new String[mDatas.size()];
        mSpinnerObsData2 = new String[mDatas.size()];
        // Once the user has picked a club, a refetch keeps that choice instead of resetting it to
        // the first club.
        if (!isClicked) {
            mClubGuid = mDatas.get(0).get("GUID");// 第一个俱乐部的GUID
        }
        for (int i = 0; i < mDatas.size(); i++) {
            // Entries join GUID and name with ":"; the club dialog splits on ":" and takes index
            // 0, which is the part before the first colon.
            mSpinnerObsData[i] = mDatas.get(i).get("GUID") + ":" + mDatas.get(i).get("NAME");
            mSpinnerObsData2[i] = mDatas.get(i).get("NAME");
        }
    }

    /**
     * 添加事件
     */
    private void setOnClickListeners() {
        mBtnStart.setOnClickListener(this);
        mBtnEnd.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);
        mBtnBack.setOnClickListener(this);
        mBtnUpload.setOnClickListener(this);
        mLayoutScore.setOnClickListener(this);
        mLayoutProtocol.setOnClickListener(this);
        mLayoutAvailable.setOnClickListener(this);
        mLayoutCare.setOnClickListener(this);
        mLayoutTime.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back and the upload button both open the detail screen for the same class and finish
            // this one, rather than only closing.
            case R.id.btn_back:// 后退
                Intent intent = new Intent(this, MineCoachCourseDetailActivity.class);
                intent.putExtra("classGuid", mClassGuid);
                startActivity(intent);
                this.finish();
                break;
            case R.id.about_layout_score:// 当期名称
                // Opens a text dialog prefilled with the current name; the confirmed text only
                // changes the label, and generateDataUpload reads it from there.
                final String title = this.getResources().getString(R.string.coach_member_add8);
                final String scoreStr = mTvScheduleName.getText().toString();
                DialogUtils.accountModifyPopwindow(this, title, scoreStr,
                        new DialogUtils.DialogListener() {
                            @Override
                            public void dialogConfirm(Object... object) {
                                // A confirm carrying exactly one value uses it; any other shape
                                // keeps the previous name, so a bare confirm changes nothing.
                                if (null != object && object.length == 1) {
                                    mUpdateName = (String) object[0];
                                } else {
                                    mUpdateName = scoreStr;
                                }
                                // An empty name is rejected with a warning, and the label keeps
                                // its old text.
                                if (!AndroidTools.checkIfNULL(mUpdateName)) {
                                    // In recycle state the confirmed name is stored in mUpdateName
                                    // but not shown, so it never reaches an upload.
                                    if (!"1".equals(mRecycleState)) {
                                        mTvScheduleName.setText(mUpdateName);
                                    }
                                } else {
                                    CroutonUtil.showCrouton(MineEditCoursesActivity.this, "档期名称不要为空!", 1);
                                }
                            }

                            @Override
                            public void dialogCancel() {
                            }
                        });
                break;
            case R.id.about_layout_protocol:// 健乐部
                // The list comes from the last club fetch; if that fetch has not yet succeeded,
                // mSpinnerObsData2 is still null when the dialog opens.
                DialogUtils.showDialogList(this, "修改俱乐部", mSpinnerObsData2, null, true, new DialogUtils.DialogItemClickLister() {
                    @Override
                    public void onItemClick(int position) {
                        // Setting isClicked makes generateDataUpload send this club instead of the
                        // CLUB_GUID extra, and stops initDatas from replacing the choice on later
                        // resumes.
                        isClicked = true;
                        mClubGuid = mSpinnerObsData[position].split(":")[0];
                        mTvClubName.setText(mSpinnerObsData2[position]);
                    }
                });
                break;
            case R.id.about_layout_care:// 锁定人数
                // The suffix is stripped so the dialog starts from the bare number; on confirm the
                // suffix is added back.
                final String lockStr = mTvLockedNum.getText().toString().replace("人", "");
                DialogUtils.modifyNumberPop(this, lockStr, intNumberEding, 0, new DialogUtils.DialogListener() {
                    @Override
                    public void dialogConfirm(Object... object) {
                        if (null != object && object.length == 1) {
                            mUpdateName = (String) object[0];
                        } else {
                            mUpdateName = lockStr;
                        }
                        // As with the name, recycle state keeps the label unchanged, so
                        // generateDataUpload sees no change in the locked count.
                        if (!"1".equals(mRecycleState)) {
                            mTvLockedNum.setText(mUpdateName + "人");
                        }
                    }

                    @Override
                    public void dialogCancel() {
                    }
                });
                break;
            case R.id.btn_delete:// 移动到回收站
                // Shows a message only; no request is sent for a recycled class.
                if ("1".equals(mRecycleState)) {
                    CroutonUtil.showCrouton(this, "还原档期", 1);
                } else {
                    String msg = "确定删除档期吗？";
                    // Deletion runs only after the user confirms; the task then navigates away on
                    // success.
                    DialogUtils.showCommonDialog(MineEditCoursesActivity.this, "", msg, "", "", new DialogUtils.CommonDialogListener() {
                        @Override
                        public void onConfirm() {
                            new DeletePrivateClassAsyncTask().execute(new String[]{mClassGuid,
                                    Constant.GUID, Constant.UTOKEN});
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
                break;
            case R.id.layout_time:// 时间
                DatePicker picker_date = new DatePicker(this);
                // Years run from the current year to the later of next year and a fixed floor
                // year.
                picker_date.setRange(Calendar.getInstance().get(Calendar.YEAR), Math.max(Calendar.getInstance().get(Calendar.YEAR) + 1, 2025));
                // The picker opens on the date from the original start string, not on a date
                // picked earlier in this session.
                picker_date.setSelectedItem(Integer.valueOf(mStartTime.split("\\s+")[0].split("-")[0]), Integer.valueOf(mStartTime.split("\\s+")[0].split("-")[1]), Integer.valueOf(mStartTime.split("\\s+")[0].split("-")[2]));
                picker_date.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
                    @Override
                    public void onDatePicked(String year, String month, String day) {
                        mTvDayTime.setText(day);
                        mTvMonthTime.setText(month + "月");
                        // The day and month labels change even in recycle state, but date does
                        // not, so the day count below and any later use still see the old date.
                        if (!"1".equals(mRecycleState)) {
                            date = year + "-" + month + "-" + day;
                        }
                        try {
                            // The gap from now to midnight of the date is shown with the same
                            // wording as initWidgetsData, except that past dates end in "天前".
                            int inteval = TimeUtils.getGapCount(new Date(), df2.parse(date));
                            if (inteval >= 0) {
                                switch (inteval) {
                                    case 0:
                                        mTvExpirationTime.setText("今天");
                                        break;
                                    case 1:
                                        mTvExpirationTime.setText("明天");
                                        break;
                                    case 2:
                                        mTvExpirationTime.setText("后天");
                                        break;
                                    default:
                                        mTvExpirationTime.setText(inteval + "天后");
                                        break;
                                }
                            } else {
                                mTvExpirationTime.setText(-inteval + "天前");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                picker_date.show();
                break;
            case R.id.btn_start:// 开始时间
                // The label must hold "HH:mm" for the parse below; the picked hour and minute
                // replace it and are read again at upload.
                String startTime = mBtnStart.getText().toString();
                TimePicker picker = new TimePicker(MineEditCoursesActivity.this);
                picker.setSelectedItem(Integer.parseInt(startTime.split(":")[0]), Integer.parseInt(startTime.split(":")[1]));
                picker.setOnTimePickListener(new TimePicker.OnTimePickListener() {
                    @Override
                    public void onTimePicked(String hour, String minute) {
                        mBtnStart.setText(hour + ":" + minute);
                    }
                });
                picker.show();
                break;
            case R.id.btn_end:// 结束时间
                // Same as the start picker, for the end time; no check keeps the end after the
                // start.
                String endTime = mBtnEnd.getText().toString();
                TimePicker picker_end = new TimePicker(MineEditCoursesActivity.this);
                picker_end.setSelectedItem(Integer.parseInt(endTime.split(":")[0]), Integer.parseInt(endTime.split(":")[1]));
                picker_end.setOnTimePickListener(new TimePicker.OnTimePickListener() {
                    @Override
                    public void onTimePicked(String hour, String minute) {
                        mBtnEnd.setText(hour + ":" + minute);
                    }
                });
                picker_end.show();
                break;
            case R.id.layout_eding:// 可定 人数
                // Passes -1 where the locked-count dialog passes intNumberEding.
                final String defStr = mTvAvailableNum.getText().toString().replace("人", "");
                DialogUtils.modifyNumberPop(this, defStr, -1, 0, new DialogUtils.DialogListener() {
                    @Override
                    public void dialogConfirm(Object... object) {
                        if (null != object && object.length == 1) {
                            mUpdateName = (String) object[0];
                        } else {
                            mUpdateName = defStr;
                        }
                        // Recycle state again leaves the label and intNumberEding unchanged.
                        if (!"1".equals(mRecycleState)) {
                            mTvAvailableNum.setText(mUpdateName + "人");
                            // Updating intNumberEding here means the next locked-count dialog
                            // receives the new bookable count.
                            intNumberEding = Integer.valueOf(mUpdateName);
                        }
                    }

                    @Override
                    public void dialogCancel() {
                    }
                });
                break;
            case R.id.btn_upload:// 上传修改
                // In recycle state nothing is sent, but the screen still returns to the detail
                // view. The detail screen opens right after the tasks are queued, without waiting
                // for their results.
                if (!"1".equals(mRecycleState)) {
                    this.generateDataUpload();
                }
                Intent backintent = new Intent(this, MineCoachCourseDetailActivity.class);
                backintent.putExtra("classGuid", mClassGuid);
                startActivity(backintent);
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always opens the detail screen for this class and finishes; the event is then still
        // passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, MineCoachCourseDetailActivity.class);
            intent.putExtra("classGuid", mClassGuid);
            startActivity(intent);
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 更新档期
     */
    private class UpdatePrivateClassAsyncTask extends
            AsyncTask<String, Void, Boolean> {
        /**
         * On success shows a message and finishes; on failure shows a message, lets
         * tokenInvaidToOtherAct act on isTokenInvalid, and finishes nothing. The progress dialog
         * is closed in both cases.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                CroutonUtil.showCrouton(MineEditCoursesActivity.this, "修改成功!", 1);
                MineEditCoursesActivity.this.finish();
            } else {
                // In debug builds a second, longer failure message is shown before the general
                // one.
                if (Constant.isDebug) {
                    CroutonUtil.showCrouton(MineEditCoursesActivity.this,
                            "更新失败，可能是没有上传或连接出现错误，请重试!", 2);
                }
                CroutonUtil.showCrouton(MineEditCoursesActivity.this, "操作失败，档期时间过早或不得编辑!", 2);
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineEditCoursesActivity.this);
            }
            AndroidTools.cancleProgressDialog(MineEditCoursesActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineEditCoursesActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Keys and values are matched by position, so params must come in the order class
            // GUID, XML body, trainer GUID, token.
            String[] keys = new String[]{"classGuid", "xmlPrivateClass",
                    "trainerGuid", "token"};
            String[] values = new String[]{params[0], params[1], params[2],
                    params[3]};
            String[] properties = new String[]{"VALUE"};
            mData = AndroidTools.getSoapResult("UpdatePrivateClass",
                    keys, values, properties, 1);
            if (null != mData && mData.size() > 0) {
                // Success means the returned VALUE is exactly "0"; any other value, or a missing
                // one, counts as failure without a token check.
                return "0".equals(mData.get("VALUE")) ? true : false;
            } else {
                // Only an empty or null result triggers the token check, which sends the same
                // request again to decide whether the token is the cause.
                isTokenInvalid = AndroidTools.checkIsTokenValid(
                        "UpdatePrivateClass", keys, values, 1);
                return false;
            }
        }
    }

    /**
     * 更改档期时间
     */
    private class UpdatePrivateClassTimeAsyncTask extends
            AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Same handling as UpdatePrivateClassAsyncTask: finish on success, message and token
            // redirect on failure.
            if (result) {
                CroutonUtil.showCrouton(MineEditCoursesActivity.this, "更新成功!", 1);
                MineEditCoursesActivity.this.finish();
            } else {
                if (Constant.isDebug) {
                    CroutonUtil.showCrouton(MineEditCoursesActivity.this,
                            "更新失败，可能是没有上传或连接出现错误，请重试!", 2);
                }
                CroutonUtil.showCrouton(MineEditCoursesActivity.this, "更新失败!", 2);
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineEditCoursesActivity.this);
            }
            AndroidTools.cancleProgressDialog(MineEditCoursesActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineEditCoursesActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Takes five parameters: class GUID, start time, end time, trainer GUID and token, in
            // that order.
            String[] keys = new String[]{"classGuid", "startTime", "endTime",
                    "trainerGuid", "token"};
            String[] values = new String[]{params[0], params[1], params[2],
                    params[3], params[4]};
            String[] properties = new String[]{"VALUE"};
            mData = AndroidTools.getSoapResult("UpdatePrivateClassTime",
                    keys, values, properties, 1);
            if (null != mData && mData.size() > 0) {
                return "0".equals(mData.get("VALUE")) ? true : false;
            } else {
                isTokenInvalid = AndroidTools.checkIsTokenValid(
                        "UpdatePrivateClassTime", keys, values, 1);
                return false;
            }
        }
    }

    /**
     * 更改档期名称
     */
    private class UpdatePrivateClassNameAsyncTask extends
            AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success the label is set from mUpdateName, so that field must still hold the sent
            // name when this runs on the main thread.
            if (result) {
                CroutonUtil.showCrouton(MineEditCoursesActivity.this, "档期名称更新成功!", 1);
                mTvScheduleName.setText(mUpdateName);
            } else {
                if (Constant.isDebug) {
                    CroutonUtil.showCrouton(MineEditCoursesActivity.this,
                            "档期名称更新失败，可能是没有上传或连接出现错误，请重试!", 2);
                }
                CroutonUtil.showCrouton(MineEditCoursesActivity.this, "更新失败!", 2);
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineEditCoursesActivity.this);
            }
            AndroidTools.cancleProgressDialog(MineEditCoursesActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineEditCoursesActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Parameters in order: class GUID, new name, trainer GUID, token.
            String[] keys = new String[]{"classGuid", "className",
                    "trainerGuid", "token"};
            String[] values = new String[]{params[0], params[1], params[2],
                    params[3]};
            String[] properties = new String[]{"VALUE"};
            mData = AndroidTools.getSoapResult("UpdatePrivateClassName",
                    keys, values, properties, 1);
            if (null != mData && mData.size() > 0) {
                return "0".equals(mData.get("VALUE")) ? true : false;
            } else {
                isTokenInvalid = AndroidTools.checkIsTokenValid(
                        "UpdatePrivateClassName", keys, values, 1);
                return false;
            }
        }
    }

    /**
     * 更改档期名额
     */
    private class UpdatePrivateClassLimitNumAsyncTask extends
            AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                CroutonUtil.showCrouton(MineEditCoursesActivity.this, "额定人数更新成功!", 1);
                // The label and intNumberEding are both taken from mUpdateName; a non-integer
                // value there would make Integer.valueOf throw on the main thread.
                mTvAvailableNum.setText(mUpdateName + "人");
                intNumberEding = Integer.valueOf(mUpdateName);
            } else {
                if (Constant.isDebug) {
                    CroutonUtil.showCrouton(MineEditCoursesActivity.this,
                            "额定人数更新失败，可能是没有上传或连接出现错误，请重试!", 2);
                }
                CroutonUtil.showCrouton(MineEditCoursesActivity.this, "额定人数更新失败!", 2);
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineEditCoursesActivity.this);
            }
            AndroidTools.cancleProgressDialog(MineEditCoursesActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineEditCoursesActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Parameters in order: class GUID, new bookable count, trainer GUID, token.
            String[] keys = new String[]{"classGuid", "limitNum",
                    "trainerGuid", "token"};
            String[] values = new String[]{params[0], params[1], params[2],
                    params[3]};
            String[] properties = new String[]{"VALUE"};
            mData = AndroidTools.getSoapResult("UpdatePrivateClassLimitNum",
                    keys, values, properties, 1);
            if (null != mData && mData.size() > 0) {
                return "0".equals(mData.get("VALUE")) ? true : false;
            } else {
                isTokenInvalid = AndroidTools.checkIsTokenValid(
                        "UpdatePrivateClassLimitNum", keys, values, 1);
                return false;
            }
        }
    }

    /**
     * 更改锁定人数
     */
    private class UpdatePrivateClassLockedNumAsyncTask extends
            AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                CroutonUtil.showCrouton(MineEditCoursesActivity.this, "锁定人数更新成功!", 1);
                // The label is rebuilt from mUpdateName, which holds the last locked count
                // confirmed in the dialog.
                mTvLockedNum.setText(mUpdateName + "人");
            } else {
                CroutonUtil.showCrouton(MineEditCoursesActivity.this, "锁定人数更新失败!", 2);
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineEditCoursesActivity.this);
            }
            AndroidTools.cancleProgressDialog(MineEditCoursesActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineEditCoursesActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Parameters in order: class GUID, locked count without the suffix, trainer GUID,
            // token.
            String[] keys = new String[]{"classGuid", "lockedNum",
                    "trainerGuid", "token"};
            String[] values = new String[]{params[0], params[1], params[2],
                    params[3]};
            String[] properties = new String[]{"VALUE"};
            mData = AndroidTools.getSoapResult(
                    "UpdatePrivateClassLockedNum", keys, values, properties, 1);
            if (null != mData && mData.size() > 0) {
                return "0".equals(mData.get("VALUE")) ? true : false;
            } else {
                isTokenInvalid = AndroidTools.checkIsTokenValid(
                        "UpdatePrivateClassLockedNum", keys, values, 1);
                return false;
            }
        }
    }

    /**
     * 修改档期所在的俱乐部
     */
    private class UpdatePrivateClassClubAsyncTask extends
            AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                CroutonUtil.showCrouton(MineEditCoursesActivity.this, "修改课程所属俱乐部更新成功!", 1);
                // On success the club label is cleared rather than set to a new club name.
                mTvClubName.setText("");
            } else {
                CroutonUtil.showCrouton(MineEditCoursesActivity.this, "修改课程所属俱乐部更新失败!", 2);
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineEditCoursesActivity.this);
            }
            AndroidTools.cancleProgressDialog(MineEditCoursesActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineEditCoursesActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Parameters in order: class GUID, club GUID, trainer GUID, token.
            String[] keys = new String[]{"classGuid", "clubGuid",
                    "trainerGuid", "token"};
            String[] values = new String[]{params[0], params[1], params[2],
                    params[3]};
            String[] properties = new String[]{"VALUE"};
            mData = AndroidTools.getSoapResult(
                    "UpdatePrivateClassClub", keys, values, properties, 1);
            if (null != mData && mData.size() > 0) {
                return "0".equals(mData.get("VALUE")) ? true : false;
            } else {
                isTokenInvalid = AndroidTools.checkIsTokenValid(
                        "UpdatePrivateClassClub", keys, values, 1);
                return false;
            }
        }
    }

    /**
     * 获取所有俱乐部列表
     */
    private class GetAllTrainerClubAsyncTask extends
            AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // Only the trainer GUID and token are sent; each returned row is read with the five
            // property names below.
            String[] keys = new String[]{"trainerGuid", "token"};
            String[] values = new String[]{params[0], params[1]};
            String[] properties = new String[]{"GUID", "NAME", "LOGO",
                    "LOGO_VERSION", "TRAINER_VIP_ID"};
            // The list result replaces mDatas even when empty or null; initDatas is only reached
            // when it has at least one row.
            mDatas = AndroidTools.getSoapResultLists("GetAllTrainerClub", keys,
                    values, properties, 2);
            if (null != mDatas && mDatas.size() > 0) {
                return true;
            } else {
                isTokenInvalid = AndroidTools.checkIsTokenValid(
                        "GetAllTrainerClub", keys, values, 2);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Rebuilds the dialog arrays; the hint that the club can be changed is shown only
                // outside recycle state.
                initDatas();
                if (!"1".equals(mRecycleState)) {
                    ToastUtils.show(MineEditCoursesActivity.this, "可以更改课程所属的俱乐部");
                }
            } else {
                // Without a list the club arrays keep their previous contents, or stay null if no
                // fetch has succeeded yet.
                CroutonUtil.showCrouton(MineEditCoursesActivity.this, "没有获取到俱乐部的列表，请重试!", 2);
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineEditCoursesActivity.this);
            }
            AndroidTools.cancleProgressDialog(MineEditCoursesActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineEditCoursesActivity.this);
        }
    }

    /**
     * 删除档期 类
     */
    private class DeletePrivateClassAsyncTask extends
            AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success opens the schedule view for the class's day, passing date and a source
            // tag, and finishes this screen.
            if (result) {
                CroutonUtil.showCrouton(MineEditCoursesActivity.this, "档期删除成功!", 1);
                Intent intent = new Intent(MineEditCoursesActivity.this, MineCoachScheduleLookActivity.class);
                intent.putExtra("classGuid", mClassGuid);
                intent.putExtra(Constant.ACTIVITY_FROM, "MineCoachScheduleActivity");
                intent.putExtra("date", date);
                startActivity(intent);
                MineEditCoursesActivity.this.finish();
            } else {
                CroutonUtil.showCrouton(MineEditCoursesActivity.this, "档期删除失败，请重试!", 2);
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineEditCoursesActivity.this);
            }
            AndroidTools.cancleProgressDialog(MineEditCoursesActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineEditCoursesActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Parameters in order: class GUID, trainer GUID, token.
            String[] keys = new String[]{"classGuid", "trainerGuid", "token"};
            String[] values = new String[]{params[0], params[1], params[2]};
            String[] properties = new String[]{"VALUE"};
            mData = AndroidTools.getSoapResult("DeletePrivateClass", keys, values,
                    properties, 1);
            if (null != mData && mData.size() > 0) {
                // Same success rule as the other tasks: the deletion counts only when VALUE equals
                // "0".
                return "0".equals(mData.get("VALUE")) ? true : false;
            } else {
                isTokenInvalid = AndroidTools.checkIsTokenValid("DeletePrivateClass",
                        keys, values, 1);
                return false;
            }
        }
    }
}
