/*
 * Shows a paged list of body-measurement records for the signed-in user, or for another member
 * when the intent carries a non-empty "memberGuid". onResume, pull-to-refresh and load-more all go
 * through loadDataByDifference, which picks one of two SOAP background tasks by whether
 * mMemberGuid is set. Each task's onPostExecute merges its rows into the shared mDatas list, which
 * the inner adapter reads directly. mCurrentPage decides whether a result replaces the list (page
 * 0) or is appended. A long press on a record the current user entered starts a
 * confirm-then-delete task that removes that row by position.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.view.ListViewWithLoad;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 体测记录列表
 */
public class MineMesureActivity extends BaseActivity implements View.OnClickListener,  PtrHandler, ListViewWithLoad.OnLoadMoreListener , AdapterView.OnItemClickListener ,AdapterView.OnItemLongClickListener {

    /**
     * The list view that also fires onLoad when more rows are wanted, driving the paging in this
     * class.
     */
    private ListViewWithLoad mMeasureList;
    /**
     * Created lazily by showWidgetsDatas on its first call; stays null until a load succeeds or
     * the trainer task finishes.
     */
    private MineMeasureAdapter mAdapter = null;
    /**
     * One map per record, keyed by the returnValue field names that the fetch tasks request; the
     * adapter, click handlers and delete task all index into this list by position.
     */
    private ArrayList<HashMap<String, String>> mDatas = new ArrayList<HashMap<String, String>>();
    private GetMemberBodyRecordAsyncTask mMemberBodyRecordTask;
    private GetTrainerMemberBodyRecordAsyncTask mTrainerBodyRecordTask;
    private DeleteBodyRecordAysnTask mDeleteBodyRecordTask;
    /**
     * Set in a task's doInBackground from AndroidTools.checkIsTokenValid after an empty or failed
     * call, then handed to AndroidTools.tokenInvaidToOtherAct in onPostExecute.
     */
    private boolean mIsTokenInvalid = false;
    /**
     * Read once in onCreate; null or "" means the user's own records, any other value selects the
     * trainer endpoint for that member.
     */
    private String mMemberGuid;
    /**
     * Zero-based page sent as pageNum; 0 makes a successful result replace mDatas instead of
     * appending.
     */
    private int mCurrentPage = 0;
    private int mPageSize = 30;
    private Intent mIntent;
    private RelativeLayout mNoDataLayout;
    private PtrClassicFrameLayout mPtrFrameLayout;
    /**
     * When true the fetch tasks skip the progress dialog because the pull header or list footer
     * already shows progress; this class never sets it back to false, so after the first refresh
     * or load-more every later fetch, including those from onResume, also runs without the dialog.
     */
    private boolean mIsRefreshOrLoadMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_measure);
        changeSkin(findViewById(R.id.title));
        // Null when the caller passes no extra, which loadDataByDifference treats the same as "".
        mMemberGuid = this.getIntent().getStringExtra("memberGuid");
        initWidget();
    }

    private void initWidget() {
        mPtrFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.measure_ptr_frame);
        mMeasureList = (ListViewWithLoad) findViewById(R.id.measureList);
        mNoDataLayout = (RelativeLayout) findViewById(R.id.no_data_layout);
        mMeasureList.setDividerHeight(0);
        mMeasureList.setOnItemLongClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);
        findViewById(R.id.btn_analysis).setOnClickListener(this);
        mPtrFrameLayout.setPtrHandler(this);
        mMeasureList.setOnItemClickListener(this);
        mMeasureList.setOnLoadMoreListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
		MobclickAgent.onResume(this);
        // Credentials are refreshed before every load because the fetch below passes Constant.GUID
        // and Constant.UTOKEN as request parameters.
        Constant.initServerData(getApplicationContext());
        if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            // Falls back to the stored values with "" as default, so the request still runs (with
            // empty credentials) when nothing is stored.
            Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
            Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
        }
        // Reloading from page 0 on every resume makes edits or additions made in
        // MineMeasureDataAddActivity show up on return, and discards any pages loaded earlier.
        mCurrentPage = 0;
        loadDataByDifference(mMemberGuid);
    }

    @Override
    protected void onPause() {
        super.onPause();
		MobclickAgent.onPause(this);
    }

    /**
     * The trainer endpoint takes five parameters (page, size, member, trainer GUID, token) and the
     * member endpoint four; the argument order must match the memParmValue arrays in the matching
     * task.
     */
    private void loadDataByDifference(String memberGuid) {
        // "".equals(null) is false, so the explicit null check is what keeps a missing extra on
        // the member branch.
        if (!"".equals(memberGuid) && memberGuid != null) {
            mTrainerBodyRecordTask = new GetTrainerMemberBodyRecordAsyncTask();
            mTrainerBodyRecordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(mCurrentPage), String.valueOf(mPageSize), memberGuid, Constant.GUID, Constant.UTOKEN);
        } else {
            mMemberBodyRecordTask = new GetMemberBodyRecordAsyncTask();
            mMemberBodyRecordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(mCurrentPage), String.valueOf(mPageSize), Constant.GUID, Constant.UTOKEN);
        }
    }

    /**
     * Ends both progress indicators; each fetch task calls it whatever the outcome so the header
     * and footer never stay spinning.
     */
    private void onLoadFinish(){
        mMeasureList.completeLoad();
        mPtrFrameLayout.refreshComplete();
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Refresh is only allowed when the list is scrolled to its top, as judged by the library
        // default.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        mIsRefreshOrLoadMore = true;
        mCurrentPage = 0;
        loadDataByDifference(mMemberGuid);
    }

    @Override
    public void onLoad() {
        mIsRefreshOrLoadMore = true;
        // The page is advanced before the request; an empty result on that page leaves
        // mCurrentPage advanced and mDatas unchanged.
        mCurrentPage++;
        loadDataByDifference(mMemberGuid);
    }

    private void showWidgetsDatas() {
        // Toggles between the list and the no-data layout from the current contents of mDatas,
        // then either attaches the adapter or tells it the list changed.
        boolean isData = (mDatas != null && mDatas.size() > 0);
        mPtrFrameLayout.setVisibility(isData ? View.VISIBLE : View.GONE);
        mNoDataLayout.setVisibility(isData ? View.GONE : View.VISIBLE);
        if (mAdapter == null) {
            mAdapter = new MineMeasureAdapter();
            mMeasureList.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * 打开体测记录修改页面
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or beyond mDatas.size() are ignored, so only rows backed by a record open
        // the editor.
        if(position < mDatas.size()){
            mIntent = new Intent(this, MineMeasureDataAddActivity.class);
            mIntent.putExtra("type", "modify");
            mIntent.putExtra("memberGuid", mMemberGuid);
            mIntent.putExtra("bodyRecordGuid", mDatas.get(position).get("GUID"));
            // "is_self" is only added as "0" for records whose RECORDER_GUID differs from the
            // current user; for the user's own records the extra is absent.
            if(!Constant.GUID.equals(mDatas.get(position).get("RECORDER_GUID"))){
                mIntent.putExtra("is_self","0");//非本人添加的记录
            }
            startActivity(mIntent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_add:
                mIntent = new Intent(this, MineMeasureDataAddActivity.class);
                mIntent.putExtra("memberGuid", mMemberGuid);
                startActivity(mIntent);
                break;
            case R.id.btn_analysis:
                mIntent = new Intent(MineMesureActivity.this, MineMeasureAnalysisActivity.class);
                // Guarantees the analysis screen always receives a non-null "memberGuid", ""
                // meaning the current user.
                if (mMemberGuid != null && !"".equals(mMemberGuid)) {
                    mIntent.putExtra("memberGuid", mMemberGuid);
                } else {
                    mIntent.putExtra("memberGuid", "");
                }
                startActivity(mIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Fetches one page of the current user's own records; params must be page, page size, user
     * GUID and token in that order.
     */
    class GetMemberBodyRecordAsyncTask extends AsyncTask<String, Void, Boolean> {
        ArrayList<HashMap<String, String>> mTempDatas;

        @Override
        protected Boolean doInBackground(String... params) {
            String[] memParmName = {"pageNum", "rowNum", "memberGuid", "token"};
            String[] memParmValue = {params[0], params[1], params[2], params[3]};
            // These names become the keys of every row map in mDatas and are the keys the adapter
            // reads.
            String[] returnValue = {"GUID", "MEMBER_GUID", "RECORDER_GUID", "RECORD_DATE", "ADD_TIME", "CHEST", "WAIST", "BUTTOCKS", "UPPER_ARM_LEFT", "UPPER_ARM_RIGHT", "THIGH", "HEART_LUNG", "UPPER_LIMB", "ABDOMEN", "FLEXIBILITY", "WEIGHT" ,"FAT","BMI"};
            mTempDatas = AndroidTools.getSoapResultLists("GetMemberBodyRecordNew", memParmName, memParmValue, returnValue, 2);
            // An empty page and a failed call are treated alike: both return false and trigger the
            // token check.
            if (mTempDatas == null || mTempDatas.size() <= 0) {
                mIsTokenInvalid = AndroidTools.checkIsTokenValid("GetMemberBodyRecordNew", memParmName, memParmValue, 2);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if(mNoDataLayout.getVisibility() == View.VISIBLE){
                    mNoDataLayout.setVisibility(View.GONE);
                }
                // Page 0 replaces the list so a refresh or resume does not duplicate rows; later
                // pages append.
                if (mCurrentPage == 0) {
                    mDatas.clear();
                }
                mDatas.addAll(mTempDatas);
                showWidgetsDatas();
            } else {
                // On failure only page 0 shows the no-data layout, and showWidgetsDatas is not
                // called here, so on a later page the rows already shown stay as they are.
                if(mCurrentPage == 0){
                    mNoDataLayout.setVisibility(View.VISIBLE);
                }
                AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MineMesureActivity.this);
            }
            onLoadFinish();
            if(!mIsRefreshOrLoadMore){
                AndroidTools.cancleProgressDialog(MineMesureActivity.this);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(!mIsRefreshOrLoadMore){
                AndroidTools.showProgressDialog(MineMesureActivity.this);
            }
        }
    }

    /**
     * Same flow as the member task but fetches the records of member params[2] as seen by trainer
     * params[3].
     */
    class GetTrainerMemberBodyRecordAsyncTask extends AsyncTask<String, Void, Boolean> {
        ArrayList<HashMap<String, String>> mTempDatas;

        @Override
        protected Boolean doInBackground(String... params) {
            String[] memParmName = {"pageNum", "rowNum", "memberGuid", "trainerGuid", "token"};
            String[] memParmValue = {params[0], params[1], params[2], params[3], params[4]};
            String[] returnValue = {"GUID", "MEMBER_GUID", "RECORDER_GUID", "RECORD_DATE", "ADD_TIME", "CHEST", "WAIST", "BUTTOCKS", "UPPER_ARM_LEFT", "UPPER_ARM_RIGHT", "THIGH", "HEART_LUNG", "UPPER_LIMB", "ABDOMEN", "FLEXIBILITY", "WEIGHT" ,"FAT","BMI"};
            mTempDatas = AndroidTools.getSoapResultLists("GetTrainerMemberBodyRecordNew", memParmName, memParmValue, returnValue, 2);
            if (mTempDatas == null || mTempDatas.size() <= 0) {
                mIsTokenInvalid = AndroidTools.checkIsTokenValid("GetTrainerMemberBodyRecordNew", memParmName, memParmValue, 2);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if(mNoDataLayout.getVisibility() == View.VISIBLE){
                    mNoDataLayout.setVisibility(View.GONE);
                }
                if (mCurrentPage == 0) {
                    mDatas.clear();
                }
                mDatas.addAll(mTempDatas);
            } else {
                AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MineMesureActivity.this);
            }
            onLoadFinish();
            // Unlike the member task, the visibility of the list and no-data layout is always
            // recomputed from mDatas here, on success and failure alike.
            showWidgetsDatas();
            if(!mIsRefreshOrLoadMore){
                AndroidTools.cancleProgressDialog(MineMesureActivity.this);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(!mIsRefreshOrLoadMore){
                AndroidTools.showProgressDialog(MineMesureActivity.this);
            }
        }
    }


    /**
     * Turns exact "0", "0.0" or "0.00" into "--"; other strings, such as "0.000" or null, pass
     * through unchanged.
     */
    public String transferZero2Line(String tmpData) {
        if ("0".equals(tmpData)||"0.0".equals(tmpData)||"0.00".equals(tmpData)) {
            tmpData = "--";
        }
        return tmpData;
    }

    public class MineMeasureAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int i) {
            return mDatas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are recycled: a new view is inflated and its TextViews cached in a ViewHolder
            // tag only when the list gives none to reuse.
            ViewHolder viewHolder = null;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(MineMesureActivity.this).inflate(R.layout.mine_measure_data_template, null);
                viewHolder.tv_date = (TextView) view.findViewById(R.id.tv_date);
                viewHolder.tv_day = (TextView) view.findViewById(R.id.tv_day);
                viewHolder.tv_weight = (TextView) view.findViewById(R.id.tv_weight);
                viewHolder.tv_fat2 = (TextView) view.findViewById(R.id.tv_fat2);
                viewHolder.tv_seg2 = (TextView) view.findViewById(R.id.tv_seg2);
                viewHolder.tv_seg3 = (TextView) view.findViewById(R.id.tv_seg3);
                viewHolder.tv_seg5 = (TextView) view.findViewById(R.id.tv_seg5);
                viewHolder.tv_seg6 = (TextView) view.findViewById(R.id.tv_seg6);
                viewHolder.tv_seg7 = (TextView) view.findViewById(R.id.tv_seg7);
                viewHolder.tv_seg8 = (TextView) view.findViewById(R.id.tv_seg8);
                viewHolder.tv_seg9 = (TextView) view.findViewById(R.id.tv_seg9);
                viewHolder.tv_seg10 = (TextView) view.findViewById(R.id.tv_seg10);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            HashMap<String, String> data = mDatas.get(i);
            String date = data.get("RECORD_DATE");
            // RECORD_DATE is split on "-" and its second and third parts joined with 月, so a
            // yyyy-MM-dd value shows as MM月dd; a value with fewer than three parts would throw
            // here.
            viewHolder.tv_date.setText(date.split("-")[1] + "月" + date.split("-")[2]);
            viewHolder.tv_weight.setText(data.get("WEIGHT"));
            viewHolder.tv_seg2.setText(transferZero2Line(data.get("WAIST")));
            viewHolder.tv_seg3.setText(transferZero2Line(data.get("BUTTOCKS")));
            String tmp = data.get("FAT");
            if(tmp == null||"NULL".equals(tmp)){
                tmp = "--";
            }else {
                // FAT is stored as a fraction and shown as a percentage, e.g. "0.25" becomes 25.0
                // and then "25.0"; a "0" becomes "0.0", which transferZero2Line turns into "--",
                // giving "--%".
                tmp = (Float.valueOf(tmp) * 100) + "";
            }
            viewHolder.tv_fat2.setText(transferZero2Line(tmp)+"%");
            tmp = data.get("UPPER_ARM_RIGHT");
            if(tmp != null && !"NULL".equals(tmp)&&"null".equals(tmp)){

            }
            tmp = data.get("UPPER_ARM_LEFT");
            if(tmp != null && !"NULL".equals(tmp)&&"null".equals(tmp)){

            }
            viewHolder.tv_seg5.setText(transferZero2Line(data.get("THIGH")));
            tmp = data.get("BMI");
            // A "NULL" BMI becomes "--", which has no dot and so passes through the truncation
            // below unchanged.
            if("NULL".equals(tmp)){
                tmp = "--";
            }
            // 保留两位小数
            if(tmp.contains(".")&&tmp.length() - tmp.indexOf(".") > 2){
                // Truncates rather than rounds: "21.4567" has its dot at index 2 and length 7, 7 -
                // 2 = 5 > 2, so it becomes substring(0, 5) = "21.45"; "21.4" gives 4 - 2 = 2 and
                // is left as is.
                tmp = tmp.substring(0, tmp.indexOf(".") + 3);
            }
            viewHolder.tv_seg6.setText(transferZero2Line(tmp));
            viewHolder.tv_seg7.setText(transferZero2Line(data.get("HEART_LUNG")));
            viewHolder.tv_seg8.setText(transferZero2Line(data.get("UPPER_LIMB")));
            viewHolder.tv_seg9.setText(transferZero2Line(data.get("ABDOMEN")));
            viewHolder.tv_seg10.setText(transferZero2Line(data.get("FLEXIBILITY")));
            return view;
        }
        class ViewHolder {
            TextView tv_date;
            TextView tv_day;
            TextView tv_weight;
            TextView tv_fat2;
            TextView tv_seg2;
            TextView tv_seg3;
            TextView tv_seg5;
            TextView tv_seg6;
            TextView tv_seg7;
            TextView tv_seg8;
            TextView tv_seg9;
            TextView tv_seg10;
        }
    }



    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
        final int shouldPostion = position;
       // Only records whose RECORDER_GUID matches the signed-in user can be deleted; long presses
       // on other rows do nothing but are still consumed.
       if(shouldPostion < mDatas.size() && Constant.GUID.equals(mDatas.get(shouldPostion).get("RECORDER_GUID"))){
           String tipsContent = "确定要删除该体测记录吗？";
           DialogUtils.showCommonDialog(this, "", tipsContent, "", "", new DialogUtils.CommonDialogListener() {
               @Override
               public void onConfirm() {
                   mDeleteBodyRecordTask = new DeleteBodyRecordAysnTask();
                   // The row position travels as the fourth string argument so onPostExecute can
                   // remove the same index; the record and user GUIDs and token fill the first
                   // three.
                   mDeleteBodyRecordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDatas.get(shouldPostion).get("GUID"), Constant.GUID, Constant.UTOKEN, String.valueOf(shouldPostion));
               }

               @Override
               public void onCancel() {
               }
           });
       }
        // Returning true consumes the long press so onItemClick does not also open the editor.
        return true;
    }

    private void cancelTask(){
        // Gathers all three task fields for CommonUtil.cancelTask, some of which may still be null
        // if that task never started.
        AsyncTask[] asyncTasks = {mMemberBodyRecordTask, mTrainerBodyRecordTask, mDeleteBodyRecordTask};
        CommonUtil.cancelTask(asyncTasks);
    }

    class DeleteBodyRecordAysnTask extends AsyncTask<String,Void,Boolean>{

        /**
         * Parsed in doInBackground from the fourth argument and used in onPostExecute to drop the
         * deleted row.
         */
        private int mPosition;

        @Override
        protected Boolean doInBackground(String... strings) {
            String[] memParmName = {"bodyRecordGuid", "memberGuid", "token"};
            String[] memParmValue = {strings[0], strings[1], strings[2]};
            String[] returnValue = {"VALUE"};
            mPosition = Integer.parseInt(strings[3]);
            // The call counts as successful only when the returned VALUE is exactly "0"; any other
            // value falls through to the token check and a failure message.
            if("0".equals(AndroidTools.getSoapResult("DeleteBodyRecord", memParmName, memParmValue, returnValue, 1).get("VALUE"))){
                return true;
            }
            mIsTokenInvalid = AndroidTools.checkIsTokenValid("DeleteBodyRecord", memParmName, memParmValue, 1);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if(aBoolean){
                CroutonUtil.showCrouton(MineMesureActivity.this, "删除成功!", 1);
                // The size check keeps remove from throwing if mDatas has shrunk since the long
                // press.
                if (mDatas != null && mDatas.size() > mPosition) {
                    mDatas.remove(mPosition);
                    showWidgetsDatas();
                }
            }else{
                CroutonUtil.showCrouton(MineMesureActivity.this, "删除失败，请重试!", 2);
                AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MineMesureActivity.this);
            }
            AndroidTools.cancleProgressDialog(MineMesureActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineMesureActivity.this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running fetch or delete so their onPostExecute does not touch views of a
        // destroyed activity.
        cancelTask();
    }
}
