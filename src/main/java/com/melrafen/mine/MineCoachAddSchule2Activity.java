/*
 * Turns the time slots picked on the previous screen into private-class entries for one date, lets
 * the coach edit each entry, and uploads them. onCreate reads the "timeData" slot list and the
 * "date" extra. While no rows exist yet, onResume starts a SOAP request for the coach's clubs. On
 * success, initDatas builds one map per slot in mResultList and binds an adapter whose row
 * listeners write edits back into those maps by position. The upload button turns mResultList into
 * a CLASSES XML string and sends it with GUID and UTOKEN through a second task; on success it
 * opens the schedule view for mDate.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.LogUtils;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.utils.TimeUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * @describe:为教练添加私教课程
 *
 */

public class MineCoachAddSchule2Activity extends BaseActivity implements View.OnClickListener {

    /**
     * Kept in a field so cancelTask can cancel the club request if the activity is destroyed while
     * it is still running.
     */
    private GetAllTrainerClubAsyncTask mTrainerClubTask;
    private AddPrivateClassAsyncTask mAddPrivateClassTask;

    private Intent mIntent;
    /**
     * Written on the background thread by the club task. AsyncTask makes it visible to
     * onPostExecute, and initDatas only reads it after a non-empty result.
     */
    private List<HashMap<String, String>> mClubData; // 俱乐部的资料
    /**
     * Shared by every row: each club pick overwrites it and then copies it straight into that
     * row's map, so only the row maps hold per-row choices.
     */
    private String mClubGuid; // 用于更新的课程所属俱乐部的guid
    /**
     * Index-aligned with mClubNameData: entry i is guid + ":" + name for club i, so a picker index
     * can be turned back into a guid by splitting at the first colon.
     */
    private String[] mClubInfoData;// 俱乐部的信息，guid到name
    /**
     * Its order must match mClubInfoData, because the club picker returns an index into this
     * array.
     */
    private String[] mClubNameData; //用于选取更新的课程所属俱乐部的数据

    /**
     * Each entry has the form start "-" end, each side hour ":" minute, matching how initDatas and
     * getView split it. getCount uses this list's size, so it must stay the same length as
     * mResultList.
     */
    private ArrayList<String> mTimeData; // 上个界面的拿到的课程时间
    /**
     * Taken once when the activity is constructed and used as "today" for the day-count label on
     * each row.
     */
    private Calendar mCal = Calendar.getInstance();
    /**
     * Each map holds NAME, START_TIME and END_TIME (the date, a space, then the time), CLUB_GUID,
     * LIMIT_NUM and LOCKED_NUM, all as strings, at the same index as its slot in mTimeData.
     */
    private ArrayList<HashMap<String, String>> mResultList = new ArrayList<>(); // 用于上传的所有课程的data,保存由上个界面拿到，并在界面中修改的各种信息
    /**
     * Split on "-" to get the year, month and day. The date picker replaces it, so rows bound
     * later and the success intent use the most recently picked date.
     */
    private String mDate; // 由上个界面传入的日期
    private ListView mCourseListView;
    /**
     * Used to parse both mDate and today's date string, so both are read as midnight of their day.
     */
    private DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd"); // 表示日期格式的对象，用于统一数据保存的格式

    /**
     * Shared by the name, limit and locked-count dialogs. Each confirm callback writes it and
     * reads it back straight away.
     */
    private String mUpdateName; // 临时变量，用于在修改信息时保存修改到的值

    /**
     * 显示额定人数
     */
    private int mRateNumber = 0;

    // 用于判断当前的token是否过时,true是过时，false是没过时
    private boolean isTokenInvalid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_coach_add_schedule2);
        changeSkin(findViewById(R.id.title));

        // Both extras are read only here. initDatas and the adapter read them later without
        // checking them again.
        mTimeData = getIntent().getStringArrayListExtra("timeData");
        mDate = getIntent().getStringExtra("date");

        // The list view must be looked up before the club task finishes, because initDatas sets
        // the adapter on it.
        findViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the analytics onPause call so that session timing covers only the time this
        // screen is in the foreground.
        MobclickAgent.onResume(this);

        Constant.initServerData(getApplicationContext());
        /**
         * GUID或UTOKEN为空时从SharedPreferences中恢复
         */
        if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            // Both values are restored together, with "" as the default, so the request that
            // follows sends a GUID and token that belong to the same saved session.
            Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
            Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
        }

        /********************网络请求********************/

        //请求所有俱乐部的task
        // The club request starts on resume only while the rows have not been built yet. On
        // success, initDatas builds mResultList from mTimeData, and later edits are kept.
        if (mResultList.isEmpty()) {
            // Passes GUID as params[0] and UTOKEN as params[1]. The thread-pool executor lets it
            // run in parallel with other AsyncTasks instead of waiting in the serial queue.
            mTrainerClubTask = new GetAllTrainerClubAsyncTask();
            mTrainerClubTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{Constant.GUID, Constant.UTOKEN});
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Must match the onResume analytics call, or the session stays open.
        MobclickAgent.onPause(this);
    }

    // 设置ListView的高度，并设置上下左右的边距
    private void setLvHeight(ListView courseList) {
        // 获取listview对应的Adapter
        ListAdapter listAdapter = courseList.getAdapter();

        // Makes the list tall enough to show every row at once, so that it does not scroll inside
        // its parent.
        if (listAdapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
                // Passing null forces a fresh row to be inflated and bound for each position.
                // Those measuring rows are thrown away after measuring.
                View listItem = listAdapter.getView(i, null, courseList);
                // A measure spec of 0 means UNSPECIFIED with no size, so each row reports its
                // natural height.
                listItem.measure(0, 0); // 计算子项view的宽高
                totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
            }

            ViewGroup.LayoutParams params = courseList.getLayoutParams();
            // Dividers sit only between rows. For example, three rows of 120 px with a 2 px
            // divider give 360 + 2 × 2 = 364 px.
            params.height = totalHeight + (courseList.getDividerHeight() * (listAdapter.getCount() - 1));
            // listView.getDividerHeight()获取子项间分隔符占用的高度
            // params.height最后得到整个ListView完整显示需要的高度
            //设置ListView上下左右边距
            ((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);

            // Applies both the new height and the margins, which are in raw pixels, not dp.
            courseList.setLayoutParams(params);
        }
    }

    private void findViews() {
        // Must run before initDatas, which uses this field when the club request completes.
        mCourseListView = (ListView) findViewById(R.id.courseList);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btnUpload).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btnUpload: // 添加课程过程判断
                // There is nothing to send before the club list has loaded and the rows have been
                // built.
                if (mResultList == null || mResultList.size() == 0) {
                    break;
                }
                StringBuilder sbUpload = new StringBuilder();
                sbUpload.append("<CLASSES>");
                // Checks all rows before sending anything: the first row without a club stops the
                // upload with a message, so a partial set is never sent.
                for (int i = 0; i < mResultList.size(); i++) {
                    HashMap<String, String> dataTmp = mResultList.get(i);
                    if (AndroidTools.checkIfNULL(dataTmp.get("CLUB_GUID"))) {
                        CroutonUtil.showCrouton(this, "请选择俱乐部", 1);
                        return;
                    }
                    // 课程名称由用户输入，需转义后放入xml
                    String name = dataTmp.get("NAME");
                    sbUpload.append("<CLASS>");
                    // Only the user-entered name is escaped. A null name is appended as the
                    // literal text "null". The times, guid and counts are appended exactly as
                    // stored.
                    sbUpload.append("<NAME>" + (name == null ? null : TextUtils.htmlEncode(name)) + "</NAME>");
                    sbUpload.append("<START_TIME>" + dataTmp.get("START_TIME") + "</START_TIME>");
                    sbUpload.append("<END_TIME>" + dataTmp.get("END_TIME") + "</END_TIME>");
                    sbUpload.append("<CLUB_GUID>" + dataTmp.get("CLUB_GUID") + "</CLUB_GUID>");
                    sbUpload.append("<LIMIT_NUM>" + dataTmp.get("LIMIT_NUM") + "</LIMIT_NUM>");
                    sbUpload.append("<LOCKED_NUM>" + dataTmp.get("LOCKED_NUM") + "</LOCKED_NUM>");
                    sbUpload.append("</CLASS>");
                }
                sbUpload.append("</CLASSES>");

                // The parameter order here (xml, trainer guid, token) must match the keys array in
                // AddPrivateClassAsyncTask.
                mAddPrivateClassTask = new AddPrivateClassAsyncTask();
                mAddPrivateClassTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{sbUpload.toString(), Constant.GUID, Constant.UTOKEN});
                break;
            default:
                break;
        }
    }

    // 将数据转存到上传的list中，初始化结果list,并加载适配器显示
    private void initDatas() {
        // 将数据从mTimeData转存到上传的集合：mResultList
        if (mResultList != null) {
            // Clearing the list stops the rows from being added twice if the club task completes
            // again.
            mResultList.clear();
        }
        mClubInfoData = new String[mClubData.size()];
        mClubNameData = new String[mClubData.size()];
        // 用于之后的选择俱乐部
        for (int i = 0; i < mClubData.size(); i++) {
            // For example, a club with GUID "abc" and NAME "Gym" gives "abc:Gym" here and "Gym" in
            // mClubNameData.
            mClubInfoData[i] = mClubData.get(i).get("GUID") + ":" + mClubData.get(i).get("NAME");
            mClubNameData[i] = mClubData.get(i).get("NAME");
        }
        for (int j = 0; j < mTimeData.size(); j++) {
            HashMap<String, String> data = new HashMap<>();
            data.put("NAME", "私教课");
            // The start time is the slot text before "-", placed after mDate and a space.
            data.put("START_TIME", mDate + " " + mTimeData.get(j).split("-")[0]);
            String endTime = mTimeData.get(j).split("-")[1];
            // An end minute written as "60" is carried into the next hour. For example,
            // "9:00-9:60" gives endTime "9:60", and 9 + 1 is added before ":00" is appended,
            // giving "10:00". The slot in mTimeData is rewritten to "9:00-10:00" so the row shows
            // the same value.
            if (endTime.contains("60")) {
                endTime = Integer.valueOf(endTime.split(":")[0]) + 1 + ":00";
                mTimeData.set(j, mTimeData.get(j).split("-")[0]+"-"+endTime);
            }

            data.put("END_TIME", mDate + " " + endTime);
            // An empty guid marks the row as not yet assigned. The upload check rejects such rows
            // until a club is picked.
            data.put("CLUB_GUID", "");
            // Each new row starts with a limit of one person and no locked places.
            data.put("LIMIT_NUM", "1");
            data.put("LOCKED_NUM", "0");
            mResultList.add(data);
        }

        //初始化adapter
        SchduleAddAdapter adapter = new SchduleAddAdapter();
        // The adapter must be set before setLvHeight, which measures rows through it.
        mCourseListView.setAdapter(adapter);
        // 动态设置ListView高度并设置上下左右边距
        setLvHeight(mCourseListView);
    }

    /**
     * 取消未完成的任务
     */
    private void cancelTask() {
        // Either field may still be null if that request never started.
        AsyncTask[] tasks = {mTrainerClubTask, mAddPrivateClassTask};
        CommonUtil.cancelTask(tasks);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending requests so their callbacks don't touch a finished activity.
        cancelTask();
    }

    /**
     * 提交课程到服务器
     *
     */
    class AddPrivateClassAsyncTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // Keys and values are paired by index when the SOAP call is built.
            String[] keys = new String[]{"xmlPrivateClasses", "trainerGuid", "token",};
            String[] values = new String[]{params[0], params[1], params[2],};
            // 回调函数返回值
            String[] properties = new String[]{"VALUE",};
            HashMap<String, String> data = AndroidTools.getSoapResult("AddPrivateClass", keys, values, properties,
                    1);
            if (data != null && data.size() > 0) {
                // Success means VALUE is exactly "0". Any other VALUE returns false before the
                // token check, so isTokenInvalid keeps whatever value it had before.
                return "0".equals(data.get("VALUE")) ? true : false; // 服务器返回的VALUE为0则判定成功
            }
            // 通过当前返回的数据，判断token有没有效
            isTokenInvalid = AndroidTools.checkIsTokenValid("AddPrivateClass", keys, values, 1);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                CroutonUtil.showCrouton(MineCoachAddSchule2Activity.this, "私教课程添加成功!", 1);
                // 回到教练的排课界面
                mIntent = new Intent(MineCoachAddSchule2Activity.this, MineCoachScheduleLookActivity.class);
                mIntent.putExtra(Constant.ACTIVITY_FROM, "MineCoachScheduleActivity");
                mIntent.putExtra("date", mDate);
                startActivity(mIntent);
                finish();
            } else {
                // The same message is shown for every failure, whether the server rejected the
                // classes or nothing came back.
                CroutonUtil.showCrouton(MineCoachAddSchule2Activity.this, "操作失败，档期时间不得早于当前时间!", 2);
                // 判断弹出退出框
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachAddSchule2Activity.this);
            }

            // Runs on both branches, so the dialog opened in onPreExecute is always dismissed.
            AndroidTools.cancleProgressDialog(MineCoachAddSchule2Activity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineCoachAddSchule2Activity.this);
        }

    }

    /**
     * 请求当前教练所有俱乐部的数据
     *
     */
    class GetAllTrainerClubAsyncTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            String[] keys = new String[]{"trainerGuid", "token"};
            String[] values = new String[]{params[0], params[1]};
            String[] properties = new String[]{"GUID", "NAME", "LOGO", "LOGO_VERSION",
                    "TRAINER_VIP_ID"};
            // An empty list counts as failure, so initDatas only ever runs when at least one club
            // exists.
            mClubData = AndroidTools.getSoapResultLists("GetAllTrainerClub", keys, values, properties,2);
            if (mClubData != null && mClubData.size() > 0) {
                return true;
            }
            // 当没有得到俱乐部的数据时，判断token是否过时
            isTokenInvalid = AndroidTools.checkIsTokenValid("GetAllTrainerClub", keys, values, 2);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Builds the rows and binds the adapter only after the club arrays can be filled.
                initDatas(); // 初始化数据
                AndroidTools.cancleProgressDialog(MineCoachAddSchule2Activity.this);
                ToastUtils.show(MineCoachAddSchule2Activity.this, "可以更改课程所属的俱乐部");
            } else {
                CroutonUtil.showCrouton(MineCoachAddSchule2Activity.this, "没有获取到俱乐部的列表，请重试!", 1);
                // 判断弹出退出框
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachAddSchule2Activity.this);
            }

            // Runs on both branches, so the dialog is also dismissed on failure.
            AndroidTools.cancleProgressDialog(MineCoachAddSchule2Activity.this);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineCoachAddSchule2Activity.this);
        }

    }

    /**************************************/

    /**
     * 显示待添加的新课程的list的适配器
     *
     */

    class SchduleAddAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Rows are counted from mTimeData, and each position also indexes mResultList.
            return mTimeData.size();
        }

        @Override
        public Object getItem(int position) {
            return mTimeData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the row id, so ids stay stable only while the lists are not
            // reordered.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflating with a null parent drops the root's layout params from XML. measure(0,
                // 0) in setLvHeight does not depend on them.
                convertView = LayoutInflater.from(MineCoachAddSchule2Activity.this).inflate(
                        R.layout.mine_coach_schudle_add_template, null);
                holder = new ViewHolder();

                holder.tv_time1 = (TextView) convertView.findViewById(R.id.tv_time1);
                holder.tv_time2 = (TextView) convertView.findViewById(R.id.tv_time2);
                holder.tv_time3 = (TextView) convertView.findViewById(R.id.tv_time3);
                holder.btn_start = (Button) convertView.findViewById(R.id.btn_start);
                holder.btn_end = (Button) convertView.findViewById(R.id.btn_end);
                holder.tv_dangqiming = (TextView) convertView.findViewById(R.id.tv_dangqiming);
                holder.tv_julebu = (TextView) convertView.findViewById(R.id.tv_julebu);
                holder.tv_eding = (TextView) convertView.findViewById(R.id.tv_eding);
                holder.tv_suoding = (TextView) convertView.findViewById(R.id.tv_suoding);
                holder.about_layout_score = (RelativeLayout) convertView.findViewById(R.id.about_layout_score);
                holder.about_layout_protocol = (RelativeLayout) convertView.findViewById(R.id.about_layout_protocol);
                holder.layout_eding = (RelativeLayout) convertView.findViewById(R.id.layout_eding);

                holder.layout_time = (RelativeLayout) convertView.findViewById(R.id.layout_time);

                holder.about_layout_care = (RelativeLayout) convertView.findViewById(R.id.about_layout_care);
                // The holder is stored on the view so that recycled rows skip the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String time = mTimeData.get(position);
            // Pads a short hour to two digits, for example "9:00" to "09:00", while "10:00" stays
            // the same. The time pickers later read these labels back by splitting on ":".
            holder.btn_start.setText(time.split("-")[0].length() > 4 ? time.split("-")[0] : ("0"+time.split("-")[0]));
            holder.btn_end.setText(time.split("-")[1].length() > 4 ? time.split("-")[1] : ("0"+time.split("-")[1]));
            holder.tv_time2.setText("" + mDate.split("-")[2]);
            holder.tv_time3.setText(mDate.split("-")[1] + "月");
            try {
                // The day gap is computed in milliseconds and rounded half up to whole days. For
                // example, a 23-hour gap across a clock change gives 0.958, which rounds to 1. The
                // rounding also absorbs the float's coarse precision at these magnitudes.
                float dateTmp = (float) mDateFormat.parse(mDate).getTime();
                // Month and day are not zero-padded here. SimpleDateFormat still parses
                // single-digit numbers for MM and dd.
                String todayStr = "" + mCal.get(Calendar.YEAR) +
                        "-" + (mCal.get(Calendar.MONTH) + 1) + "-" + mCal.get(Calendar.DATE);
                float intervalFloat =(float) (dateTmp - mDateFormat.parse(todayStr).getTime()) /
                        (1000 * 60 *60 * 24);
                int interval = new BigDecimal(intervalFloat).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

                // 0, 1 and 2 days get their own words, and larger gaps show the count. A past date
                // shows a warning instead and leaves tv_time1 as it was.
                if (interval >= 0) {
                    switch (interval) {
                        case 0:
                            holder.tv_time1.setText("今天");
                            break;
                        case 1:
                            holder.tv_time1.setText("明天");
                            break;
                        case 2:
                            holder.tv_time1.setText("后天");
                            break;
                        default:
                            holder.tv_time1.setText(interval + "天后");
                            break;
                    }
                } else {
                    CroutonUtil.showCrouton(MineCoachAddSchule2Activity.this, "请注意，您添加的是之前日期的档期，请重新选择!", 2);
                }
            } catch (Exception e) {
                // If parsing fails, the day label is left unset for this bind.
                e.printStackTrace();
            }

            // Each bind shows a prompt, not the club already stored in the row's map.
            if (mClubNameData.length >= 1) { // 俱乐部
                holder.tv_julebu.setText("请选择俱乐部");
            } else {
                holder.tv_julebu.setText("没有可选的俱乐部");
            }

            // Final copy so the anonymous listeners below can update this row's views.
            final ViewHolder finalHolder = holder;
            holder.layout_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePicker picker = new DatePicker(MineCoachAddSchule2Activity.this);
                    Calendar cal = Calendar.getInstance();

                    // The year range starts at the current year and ends at 2025, or at next year
                    // once that is later.
                    picker.setRange(cal.get(Calendar.YEAR), Math.max(cal.get(Calendar.YEAR) + 1, 2025));
                    // Starts from mDate, so a date picked in any row becomes the starting point
                    // for the next picker.
                    picker.setSelectedItem(Integer.valueOf(mDate.split("-")[0]), Integer.valueOf(mDate.split("-")[1]), Integer.valueOf(mDate.split("-")[2]));

                    picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
                        @Override
                        public void onDatePicked(String year, String month, String day) {
                            finalHolder.tv_time2.setText(day);// 日期
                            finalHolder.tv_time3.setText(month + "月"); // 月份
                            // mDate is shared by all rows. Other rows keep their stored dates, but
                            // rows bound later display this new date.
                            mDate = year + "-" + month + "-" + day;
                            // 更改到相应的结束、开始时间中
                            mResultList.get(position).put("START_TIME",
                                    mDate + " " + mResultList.get(position).get("START_TIME").split("\\s+")[1]);
                            mResultList.get(position).put("END_TIME",
                                    mDate + " " + mResultList.get(position).get("END_TIME").split("\\s+")[1]);

                            try {
                                String date_interval = year + "-" + month + "-" + day;
                                LogUtils.i("date_interval:" + date_interval);
                                // The gap here is measured from the current time, not from mCal. A
                                // negative gap is shown as a count of days ago.
                                int interval = TimeUtils.getGapCount(new Date(), mDateFormat.parse(date_interval));

                                if (interval >= 0) {
                                    switch (interval) {
                                        case 0:
                                            finalHolder.tv_time1.setText("今天");
                                            break;
                                        case 1:
                                            finalHolder.tv_time1.setText("明天");
                                            break;
                                        case 2:
                                            finalHolder.tv_time1.setText("后天");
                                            break;
                                        default:
                                            finalHolder.tv_time1.setText(interval + "天后");
                                            break;
                                    }
                                } else {
                                    finalHolder.tv_time1.setText(-interval + "天前");
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    picker.show();
                }
            });

            holder.btn_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String init_StartTime = finalHolder.btn_start.getText().toString();
                    TimePicker picker = new TimePicker(MineCoachAddSchule2Activity.this);

                    // Starts the picker at the time parsed from the button label, which getView
                    // padded to "HH:mm".
                    picker.setSelectedItem(Integer.parseInt(init_StartTime.split(":")[0]),
                            Integer.parseInt(init_StartTime.split(":")[1]));
                    picker.setOnTimePickListener(new TimePicker.OnTimePickListener() {
                        @Override
                        public void onTimePicked(String hour, String minute) {
                            finalHolder.btn_start.setText(hour + ":" + minute);
                            // Keeps the date before the space and replaces only the time.
                            mResultList.get(position).put("START_TIME",
                                    mResultList.get(position).get("START_TIME").split("\\s+")[0] + " " + hour + ":" + minute);
                        }
                    });
                    picker.show();
                }
            });

            holder.btn_end.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String init_endTime = finalHolder.btn_end.getText().toString();
                    TimePicker picker = new TimePicker(MineCoachAddSchule2Activity.this);
                    picker.setSelectedItem(Integer.parseInt(init_endTime.split(":")[0]),
                            Integer.parseInt(init_endTime.split(":")[1]));
                    picker.setOnTimePickListener(new TimePicker.OnTimePickListener() {
                        @Override
                        public void onTimePicked(String hour, String minute) {
                            finalHolder.btn_end.setText(hour + ":" + minute);
                            // The end time takes its date from START_TIME, so both stay on the
                            // same day. For example, START_TIME "<date> 09:00" and a pick of 11:30
                            // give END_TIME "<date> 11:30".
                            mResultList.get(position).put("END_TIME",
                                    mResultList.get(position).get("START_TIME").split("\\s+")[0] + " " + hour + ":" + minute);
                        }
                    });
                    picker.show();
                }
            });

            // 点击档期名称
            holder.about_layout_score.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog starts from the name currently shown in this row.
                    String defaultStr = finalHolder.tv_dangqiming.getText().toString();
                    DialogUtils.accountModifyPopwindow(MineCoachAddSchule2Activity.this, "修改档期名称", defaultStr,
                            new DialogUtils.DialogListener() {
                                @Override
                                public void dialogConfirm(Object... object) {
                                    // Any result other than exactly one value stores an empty
                                    // name, which the upload then sends as an empty NAME element.
                                    if (object != null && object.length == 1) { // 如果编辑为空，放入空字符串
                                        mUpdateName = (String) object[0];
                                    } else {
                                        mUpdateName = "";
                                    }
                                    mResultList.get(position).put("NAME", mUpdateName);
                                    finalHolder.tv_dangqiming.setText(mUpdateName);
                                }

                                @Override
                                public void dialogCancel() {

                                }
                            });
                }
            });

            // 点击额定人数
            holder.layout_eding.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the "人" suffix so the dialog gets just the number.
                    String defStr = finalHolder.tv_eding.getText().toString().replace("人", "");
                    DialogUtils.modifyNumberPop(MineCoachAddSchule2Activity.this, defStr, -1, 0, new DialogUtils.DialogListener() {
                        @Override
                        public void dialogConfirm(Object... object) {
                            if (object != null && object.length == 1) { // 如果编辑为空，放入"0"
                                mUpdateName = (String) object[0];
                            } else {
                                mUpdateName = "0";
                            }
                            // Stored in the row map first, so the upload uses the confirmed value
                            // whatever the label shows.
                            mResultList.get(position).put("LIMIT_NUM", mUpdateName);
                            finalHolder.tv_eding.setText(mUpdateName + "人");

                            // Updated by whichever row last confirmed a limit. The locked-count
                            // dialog of every row then receives this value.
                            mRateNumber = Integer.valueOf(mUpdateName);
                        }

                        @Override
                        public void dialogCancel() {

                        }
                    });
                }
            });

            // 点击锁定人数
            holder.about_layout_care.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String defStr = finalHolder.tv_suoding.getText().toString().replace("人", "");
                    // Receives mRateNumber, the most recently confirmed limit from any row, which
                    // may not be this row's limit.
                    DialogUtils.modifyNumberPop(MineCoachAddSchule2Activity.this, defStr, mRateNumber, 0, new DialogUtils.DialogListener() {
                        @Override
                        public void dialogConfirm(Object... object) {
                            if (object != null && object.length == 1) { // 如果编辑为空，放入"0"
                                mUpdateName = (String) object[0];
                            } else {
                                mUpdateName = "0";
                            }
                            // Saved as a string exactly as returned, or "0" when nothing came
                            // back.
                            mResultList.get(position).put("LOCKED_NUM", mUpdateName);
                            finalHolder.tv_suoding.setText(mUpdateName + "人");
                        }

                        @Override
                        public void dialogCancel() {

                        }
                    });
                }
            });

            // 点击俱乐部
            holder.about_layout_protocol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list passed here sets the index order that onItemClick uses to look up
                    // mClubInfoData.
                    DialogUtils.showDialogList(MineCoachAddSchule2Activity.this,
                            "修改俱乐部", mClubNameData, null, true, new DialogUtils.DialogItemClickLister() {

                                @Override
                                public void onItemClick(int index) {
                                    finalHolder.tv_julebu.setText(mClubNameData[index]);
                                    // The text before the first ":" is the guid. For example,
                                    // "abc:Gym" gives "abc".
                                    mClubGuid = mClubInfoData[index].split(":")[0]; // 拿到guid
                                    // Filling CLUB_GUID lets this row pass the check in the upload
                                    // handler.
                                    mResultList.get(position).put("CLUB_GUID", mClubGuid);
                                }
                            });
                }
            });

            // The same view is returned for reuse, with fresh listeners bound to this position.
            return convertView;
        }

    }

    /**
     * Caches one row's child views so recycled rows skip repeated lookups.
     */
    class ViewHolder {
        TextView tv_time1; // 今天
        TextView tv_time2; // 日期
        TextView tv_time3; // xx月
        /**
         * Their labels hold "HH:mm" text, which the time pickers parse back into hour and minute.
         */
        Button btn_start, btn_end;
        TextView tv_dangqiming, tv_julebu, tv_eding, tv_suoding;

        /**
         * Tap targets for the row: about_layout_score edits the name, about_layout_protocol the
         * club, layout_eding the limit, layout_time the date, and about_layout_care the locked
         * count.
         */
        RelativeLayout about_layout_score, about_layout_protocol, layout_eding, layout_time, about_layout_care;
    }
}
