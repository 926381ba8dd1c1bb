/*
 * Shows one page at a time of a trainer's clients that match a search, with pull-to-refresh and
 * load-more on the list. The nine search conditions arrive as a string array in the launching
 * intent. Each page is fetched on a background thread through a SOAP call by
 * GetSubjectsOfTrainerAsyncTask. On the UI thread, its result either replaces the list (page 1) or
 * is appended to it (later pages). The field mTrainerSubjectsTask always holds the newest task,
 * and only that task's result is applied.
 */
package com.melrafen.mine.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyAdapterMemberSearchResult;
import com.melrafen.R;
import com.melrafen.activity.BaseTitleActivity;
import com.melrafen.bean.SubjectSoapResult;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.SoapUtil;
import com.melrafen.view.ListViewWithLoad;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

/**搜索客户的结果页面
 */
public class MemberSearchResultTitleActivity extends BaseTitleActivity implements PtrHandler, ListViewWithLoad.OnLoadMoreListener, AdapterView.OnItemClickListener {
    @ViewInject(R.id.search_result_ptr_frame)
    private PtrClassicFrameLayout mPtrFrameLayout;
    @ViewInject(R.id.autolv_member_search_result)
    private ListViewWithLoad autolv_member_search_result;//存放搜索结果的listview

    @ViewInject(R.id.tv_member_search_result_noresult_prompt)
    private TextView tv_member_search_result_noresult_prompt;

    /**
     * Newest task started. onPostExecute compares itself against this field so results from
     * superseded tasks are dropped, and onDestroy cancels only this one.
     */
    private GetSubjectsOfTrainerAsyncTask mTrainerSubjectsTask;
    private SubjectSoapResult subjectSoapResult;

    /**
     * Page index starting at 1. onRefreshBegin resets it to 1 and onLoad increments it, before a
     * new task captures it.
     */
    private int pageNum = 1;
    /**
     * Page size sent as rowNum on every request.
     */
    private final int rowNum = 30;

    private ArrayList<SubjectSoapResult.SUBJECT> datas = new ArrayList<>();
    private ArrayList<SubjectSoapResult.SUBJECT> data_more = new ArrayList<>();//后续刷新获得的data

    private MyAdapterMemberSearchResult adapterMemberSearchResult;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("搜索结果");
        // Fixed-order array of nine values: index 6 is the club GUID and index 8 the token; the
        // whole order must match valuesArray in the task.
        conditions = getIntent().getStringArrayExtra("conditions");
        for(int i=0;i<conditions.length;i++){
            // 第8项是token，不写入日志
            Log.e("conditions"+i,"条件值："+(i == 8 ? "***" : conditions[i]));
        }
        // The fill layout is handed to fillView before ViewUtils.inject so that the injected view
        // ids can be found in the inflated content.
        fl_member_search_result_fill = View.inflate(this, R.layout.activity_member_search_result_fill, null);
        fillView(fl_member_search_result_fill);
        ViewUtils.inject(this);
        mPtrFrameLayout.setPtrHandler(this);
        autolv_member_search_result.setOnLoadMoreListener(this);
        // The adapter receives the club GUID from conditions[6].
        adapterMemberSearchResult = new MyAdapterMemberSearchResult(this, datas, conditions[6]);
        autolv_member_search_result.setAdapter(adapterMemberSearchResult);
        mTrainerSubjectsTask = new GetSubjectsOfTrainerAsyncTask();
        mTrainerSubjectsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 按搜索条件分页获得此教练的客户列表
     *
     */
    private class GetSubjectsOfTrainerAsyncTask extends AsyncTask<String, Void, Void> {
        /**
         * Initialised when the task object is constructed, so the page requested is the value
         * pageNum had at creation and later changes to pageNum do not affect this request.
         */
        private final int taskPageNum = pageNum;
        private SubjectSoapResult taskResult;

        @Override
        protected Void doInBackground(String... params) {
            String[] keysArray = {"pageNum", "rowNum", "name", "mobile", "sex", "cardTypeId", "minDays", "maxDays", "clubGuid", "memberGuid", "token"};
            // Values line up one-to-one with keysArray: page and row count first, then
            // conditions[0] to conditions[8] in order.
            String[] valuesArray = {taskPageNum + "", rowNum + "", conditions[0], conditions[1], conditions[2], conditions[3], conditions[4], conditions[5], conditions[6], conditions[7], conditions[8]};
            taskResult = SoapUtil.getSoapResult_order_three("GetSubjectsOfTrainer", keysArray, valuesArray);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A superseded task is ignored; for example, if a refresh starts while page 3 is
            // loading, page 3's late result is not appended to the refreshed list.
            if (this != mTrainerSubjectsTask) {
                return;
            }
            subjectSoapResult = taskResult;
            // Both indicators are stopped before the result is examined, so they also end when the
            // page comes back empty.
            onLoadFinish();
            data_more = subjectSoapResult.getSubjectArrayList();
            // A page-1 result replaces the list; for example, with rowNum 30, page 2 appends rows
            // 31–60 after the first 30.
            if (taskPageNum == 1) {
                datas.clear();
                datas.addAll(data_more);
                // An empty first page hides the whole pull-to-refresh list and shows the no-result
                // prompt instead.
                if (datas != null && datas.size() > 0) {//父布局显示，提示为空的textview隐藏
                    mPtrFrameLayout.setVisibility(View.VISIBLE);
                    tv_member_search_result_noresult_prompt.setVisibility(View.GONE);
                    adapterMemberSearchResult.notifyDataSetChanged();
                } else {//父布局隐藏，提示为空的textview显示
                    mPtrFrameLayout.setVisibility(View.GONE);
                    tv_member_search_result_noresult_prompt.setVisibility(View.VISIBLE);
                }
            } else {
                datas.addAll(data_more);
                adapterMemberSearchResult.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Pull-to-refresh is allowed only when the content cannot scroll further up, using the
        // library's default check.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // Resetting to 1 makes the new task's result replace the list instead of appending to it.
        pageNum = 1;
        mTrainerSubjectsTask = new GetSubjectsOfTrainerAsyncTask();
        mTrainerSubjectsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onLoad() {//上拉加载更多
        // The page is advanced before the task starts. The task takes pageNum when it is created,
        // so the request uses the new value.
        pageNum++;
        mTrainerSubjectsTask = new GetSubjectsOfTrainerAsyncTask();
        mTrainerSubjectsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void onLoadFinish() {
        // Both the pull-to-refresh header and the load-more footer are stopped, whichever of them
        // started the request.
        mPtrFrameLayout.refreshComplete();
        autolv_member_search_result.completeLoad();
    }

    /**
     * 以下是搜索用到的属性
     */
    private View fl_member_search_result_fill;
    private String[] conditions;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the most recent task is passed for cancellation; earlier tasks are already ignored
        // by the check in onPostExecute.
        AsyncTask[] taskArray_oftrainer_three = {mTrainerSubjectsTask};
        CommonUtil.cancelTask(taskArray_oftrainer_three);
    }
}
