/*
 * Lists a member's course order records for a date range, one page at a time. onCreate sets the
 * range to the last 30 days and loads page 1. Each pull-down increments mCurrentPage and appends
 * the next page, while finishing a date filter resets to page 1 and clears the list. loadData
 * builds a parameter array that GetMemberOrderRecordsTask reads by position, and in both places
 * mCurrentRole picks the SOAP method and whether a target member GUID is sent, so the two must
 * stay in step. Tapping a record opens FitnessRecordActivity read-only for that order.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.qqtheme.framework.picker.DatePicker;

import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.bean.OrderedRecordBean;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.JacksonUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 会员上课记录页面
 */
public class CourseRecordActivity extends BaseActivity implements PtrHandler, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Intent extra key for the GUID of the member whose records are shown; it is sent as
     * targetGuid only when mCurrentRole is true.
     */
    public static final String RECORD_MEMBER_GUID = "member_guid";

    /**
     * Created once with the activity and used as the current date for the default end date, the
     * picker fallback and the picker's upper year.
     */
    private Calendar mCal = Calendar.getInstance();

    private PtrClassicFrameLayout mPtrFrameLayout;
    private ListView mRecordListView;
    private View mNodataView,mFliterDateView,mFilterView;
    private TextView mTvStartTime,mTvEndTime,mTvFinish;
    private MineCourseRecordAdapter mAdapter;

    private String mStartTime,mEndTime,mMemberGuid;
    /**
     * Page size sent with every request: 30 records per page.
     */
    private int mPageZise = 30;
    /**
     * One-based page number; advanced by pull-down, and stepped back when a later page comes back
     * empty or fails.
     */
    private int mCurrentPage = 1;
    /**
     * True while a pull-down load runs, so the task skips the blocking progress dialog; cleared in
     * onfinish.
     */
    private boolean mIsRefresh = false;


    /**
     * Accumulates records across pages and is handed to the adapter after each load; cleared only
     * when a date filter is applied.
     */
    private ArrayList<OrderedRecordBean.ResultEntity.OrdrerecordsEntity> mRecordList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_record);
        changeSkin(findViewById(R.id.title));
        mMemberGuid = getIntent().getStringExtra(RECORD_MEMBER_GUID);
        initWidget();
        initDateTime();
        loadData();
    }

    private void initWidget() {
        mPtrFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.record_ptr_frame);
        mRecordListView = (ListView) findViewById(R.id.lv_course_record);
        mNodataView = findViewById(R.id.rl_no_data);

        mFliterDateView =  findViewById(R.id.rl_date);
        mFilterView = findViewById(R.id.btn_filter);
        mTvStartTime = (TextView) findViewById(R.id.tv_start_time);
        mTvEndTime = (TextView) findViewById(R.id.tv_end_time);
        mTvFinish = (TextView) findViewById(R.id.tv_finish);

        mAdapter = new MineCourseRecordAdapter(this);
        mRecordListView.setAdapter(mAdapter);
        mPtrFrameLayout.setPtrHandler(this);
        mRecordListView.setOnItemClickListener(this);
        mTvStartTime.setOnClickListener(this);
        mTvEndTime.setOnClickListener(this);
        mTvFinish.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_filter).setOnClickListener(this);
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        mIsRefresh = true;
        // Pulling down requests the next page instead of reloading page 1, and its records are
        // appended to mRecordList.
        mCurrentPage ++;
        loadData();
    }

    private void onfinish(){
        mIsRefresh = false;
        mPtrFrameLayout.refreshComplete();
    }

    private void loadData() {
        String[] params;
        // The array order must match the indices read in GetMemberOrderRecordsTask. With
        // mCurrentRole true there are seven values with the target member GUID at index 4;
        // otherwise there are six.
        if (mCurrentRole) {
            params = new String[]{String.valueOf(mCurrentPage), String.valueOf(mPageZise), mStartTime, mEndTime, mMemberGuid, Constant.GUID, Constant.UTOKEN};
        } else {
            params = new String[]{String.valueOf(mCurrentPage), String.valueOf(mPageZise), mStartTime, mEndTime, Constant.GUID, Constant.UTOKEN};
        }
        new GetMemberOrderRecordsTask().execute(params);
    }

    private void initDateTime(){
        Calendar c = Calendar.getInstance();
        // Calendar is lenient, so subtracting 30 from the day of month rolls back into the
        // previous month: day 10 becomes day -20, which normalizes to the date 30 days earlier.
        c.set(Calendar.DATE, c.get(Calendar.DATE) - 30);
        // MONTH is zero-based, hence the +1. Parts are not zero-padded, so month index 0 prints as
        // 1, and selectDate splits this format back on "-".
        mStartTime = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE);
        mEndTime = mCal.get(Calendar.YEAR) + "-" + (mCal.get(Calendar.MONTH) + 1) + "-"+ mCal.get(Calendar.DATE);
        mTvStartTime.setText(mStartTime);
        mTvEndTime.setText(mEndTime);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_filter:
                // The filter button only opens the date row; the query is not rerun until
                // tv_finish is tapped.
                filterData(true);
                break;
            case R.id.tv_finish:
                filterData(false);
                break;
            case R.id.tv_start_time:
                selectDate(true);
                break;
            case R.id.tv_end_time:
                selectDate(false);
                break;
            default:
                break;
        }
    }

    private void filterData(boolean isFilter) {
        // isFilter true shows the date row and the finish button and hides the filter button;
        // false reverses all three.
        mFliterDateView.setVisibility(isFilter ? View.VISIBLE : View.GONE);
        mFilterView.setVisibility(isFilter ? View.GONE : View.VISIBLE);
        mTvFinish.setVisibility(isFilter ? View.VISIBLE : View.GONE);
        // Closing the filter starts over from page 1 with an empty list, using whatever dates the
        // picker last set.
        if (!isFilter){
            mCurrentPage = 1;
            mRecordList.clear();
            loadData();
        }
    }

    private void selectDate(final boolean isStartTime) {
        int year,month,day;
        String[] time;
        if (isStartTime) {
            time = mStartTime.split("-");
        } else {
            time = mEndTime.split("-");
        }
        // A string that splits into exactly three parts is parsed as year, month and day;
        // otherwise the picker starts on day 1 of the current month. A non-numeric part makes
        // Integer.valueOf throw NumberFormatException.
        if (time != null && time.length == 3) {
            year = Integer.valueOf(time[0]);
            month = Integer.valueOf(time[1]);
            day = Integer.valueOf(time[2]);
        } else {
            year = mCal.get(Calendar.YEAR);
            month = mCal.get(Calendar.MONTH) + 1;
            day = 1;
        }
        DatePicker picker = new DatePicker(this);
        // Years offered run from 2005 to the current year.
        picker.setRange(2005, mCal.get(Calendar.YEAR));//年份
        picker.setSelectedItem(year, month, day);
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String year, String month, String day) {
                String time = year + "-" + month + "-" + day;
                // Picking a date only updates the stored string and its label; loading waits for
                // filterData(false).
                if (isStartTime) {
                    mStartTime = time;
                    mTvStartTime.setText(mStartTime);
                }else{
                    mEndTime = time;
                    mTvEndTime.setText(mEndTime);
                }
            }
        });
        picker.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The size check ignores taps on positions the record list does not hold.
        if (mAdapter != null && mRecordList != null && mRecordList.size() > position){
            String orderId = mRecordList.get(position).getOrderid();
            String classType = mRecordList.get(position).getClasstype();
            // Only the class type "PRIVATE" maps to RECORD_PERSON_COURSE; any other value,
            // including null, is sent as RECORD_GROUP_COURSE.
            if("PRIVATE".equals(classType)){
                classType = FitnessRecordActivity.RECORD_PERSON_COURSE;
            }else {
                classType = FitnessRecordActivity.RECORD_GROUP_COURSE;
            }
            Intent intent = new Intent(this, FitnessRecordActivity.class);
            intent.putExtra(FitnessRecordActivity.RECORD_ORDER_GUID,orderId);
            intent.putExtra(FitnessRecordActivity.RECORD_COURSE_TYPE,classType);
            // Records opened from here are read-only, so FitnessRecordActivity hides its edit
            // button on every tab.
            intent.putExtra(FitnessRecordActivity.RECORD_EDIT_ENABLE,false);
            startActivity(intent);
        }
    }

    private class GetMemberOrderRecordsTask extends AsyncTask<String, Void, Void>{
        private OrderedRecordBean mOrderRecordBean;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // During a pull-down the pull-to-refresh header already shows progress, so the dialog
            // is only shown for first and filter loads.
            if (!mIsRefresh){
                AndroidTools.showProgressDialog(CourseRecordActivity.this);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            String method;
            if (mCurrentRole) {
                method = "TrainerGetMemberOrderRecords";
            }else{
                method = "GetMemberOrderRecords";
            }
            String[] names,values;
            if (mCurrentRole) {
                // targetGuid gets the member extra, while memberGuid gets the logged-in
                // Constant.GUID.
                names = new String[]{"pageNum", "pageSize", "beginTime", "endTime", "targetGuid", "memberGuid",  "token"};
                values = new String[]{params[0], params[1], params[2], params[3], params[4], params[5], params[6]};
            }else{
                names = new String[]{"pageNum", "pageSize", "beginTime", "endTime", "memberGuid",  "token"};
                values = new String[]{params[0], params[1], params[2], params[3], params[4], params[5]};
            }
            String result = ServerRequestApi.doSoapRequestToJson(method,
                    names,
                    values);
            // An empty response or a JSON parse error leaves mOrderRecordBean null, which
            // onPostExecute treats as no data.
            if (!TextUtils.isEmpty(result)) {
                try {
                    mOrderRecordBean = JacksonUtils.json2pojo(result,
                            OrderedRecordBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onfinish clears mIsRefresh first, so mIsRefresh is already false at the check below
            // and the dialog is cancelled after every load.
            onfinish();
            if (!mIsRefresh){
                AndroidTools.cancleProgressDialog(CourseRecordActivity.this);
            }
            // A response counts as data only when the bean, its result and its record list are all
            // non-null; an empty list still passes.
            if (mOrderRecordBean != null && mOrderRecordBean.getResult() != null && mOrderRecordBean.getResult().getOrdrerecords() != null) {
                if (mCurrentPage == 1){
                    mNodataView.setVisibility(View.GONE);
                    mPtrFrameLayout.setVisibility(View.VISIBLE);
                }
                mRecordList.addAll(mOrderRecordBean.getResult().getOrdrerecords());
                mAdapter.setData(mRecordList);
                // An empty later page undoes the increment, so the next pull asks for the same
                // page again: if page 3 comes back empty the counter returns to 2, and the next
                // pull requests 3.
                if (mOrderRecordBean.getResult().getOrdrerecords().isEmpty() && mCurrentPage > 1){
                    mCurrentPage--;
                }
            }else{
                CroutonUtil.showCrouton(CourseRecordActivity.this, "没有获取到数据", 1);
                // On page 1 a failure swaps the list for the no-data view; on later pages it only
                // rolls the page counter back and keeps the records already shown.
                if (mCurrentPage == 1){
                    mNodataView.setVisibility(View.VISIBLE);
                    mPtrFrameLayout.setVisibility(View.GONE);
                } else {
                    mCurrentPage--;
                }
            }
        }
    }

}
