/*
 * Shows a member's bean balance, a paged history of bean records fetched from a SOAP service, a
 * once-a-day sign-in reward and a recharge picker. onResume calls initData, which restores
 * credentials and starts the page-0 history fetch and the signed-today check side by side on the
 * thread pool. Pull-to-refresh and load-more reuse the history task, and all of these share the
 * mCurrentPage and mIsRefreshOrLoadMOre fields. A successful sign-in adds the reward to the shown
 * balance, rechecks the signed state and refreshes the history. History rows build up in datas,
 * which the inner adapter renders, and onDestroy hands the tasks kept in fields to
 * CommonUtil.cancelTask.
 */
package com.melrafen.more;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.mine.activity.SelectedMeansOfPaymentTitleActivity;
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
 * Serves as its own click listener, pull-to-refresh handler and load-more listener, so every
 * trigger lands in this class and goes through the shared paging fields.
 */
public class BeansActivity extends BaseActivity implements View.OnClickListener,
        PtrHandler, ListViewWithLoad.OnLoadMoreListener {

    private TextView mTvBeans, mTvSign;
    private Intent mIntent;
    private ListViewWithLoad mBeansList;
    private LinearLayout mSignLayout;
    private RelativeLayout mNobeanLayout;
    private View mInfoView;
    private PtrClassicFrameLayout mPtrFrameLayout;
    /**
     * Rows of bean history, each map keyed TIP, VALUE, TIME and CURRENTBEAN; a page-0 result
     * replaces the contents, later pages append, and the adapter reads this list directly.
     */
    private ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
    private BeansHistoryAdapter mAdapter;
    /**
     * Labels for the recharge dialog; index i must match beans[i] and money[i], so all three
     * arrays keep the same seven entries in the same order.
     */
    private String[] spinnerObsData = {"50颗 5元", "300颗 30元 ", "500颗  47.5元 （优惠5%）",
            "1000颗 90元（优惠10%）", "2500颗  200元（优惠20%）", "5000颗  300元（优惠40%）",
            "20000颗 1000元（优惠50%）"};
    private int beans[] = new int[]{50, 300, 500, 1000, 2500, 5000, 20000};
    private Double money[] = new Double[]{5.0, 30.0, 47.5, 90.0, 200.0, 300.0,
            1000.0};
    /**
     * Only these task references reach cancelTask; the tasks started by refresh, load-more and
     * signFunction are not stored.
     */
    private GetMemberBeanRecordAysnvTask mBeanRecordTask;
    private IsSignedTask mIsSignedTask;
    private SignTask mSignTask;
    //当前页数
    private int mCurrentPage = 0;
    //每页获取数量
    private int mPageSize = 30;
    //当前是刷新或者加载更多动作
    private boolean mIsRefreshOrLoadMOre = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beans);
        // Widgets must be looked up before switchSkin, which uses mInfoView.
        initWidgets();
        switchSkin();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        switchSkin();
        // Reloads the balance, history and sign-in state for the new intent.
        initData();
    }

    private void switchSkin() {
        changeSkin(findViewById(R.id.title));
        // mCurrentRole picks the trainer or member background colour for the info block.
        mInfoView.setBackgroundResource(mCurrentRole ? R.color.color_trainer : R.color.color_member);
    }

    @SuppressWarnings("unchecked")
    private void initData() {
        // Shows the cached balance at once; a page-0 history result later replaces it with the
        // first row's CURRENTBEAN.
        mTvBeans.setText(Constant.MEM_BEAN + "");
        Constant.initServerData(getApplicationContext());
        // When either credential is empty in Constant, both are reloaded from shared preferences
        // so the requests below carry them.
        if (AndroidTools.checkIfNULL(Constant.GUID)
                || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            Constant.GUID = (String) SharedPreferenceUtils.get(
                    MyApplication.getGoalSharedPreferences(),
                    Constant.GUID_SP, "");
            Constant.UTOKEN = (String) SharedPreferenceUtils.get(
                    MyApplication.getGoalSharedPreferences(),
                    Constant.UTOKEN_SP, "");

        }
        // Resetting to page 0 makes the history result clear datas rather than append to it.
        mCurrentPage = 0;
        mBeanRecordTask = new GetMemberBeanRecordAysnvTask();
        mIsSignedTask = new IsSignedTask();
        // THREAD_POOL_EXECUTOR lets the history and signed-check requests run at the same time
        // instead of queuing on AsyncTask's serial executor.
        mBeanRecordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(mCurrentPage), String.valueOf(mPageSize), Constant.GUID, Constant.UTOKEN);
        mIsSignedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constant.GUID, Constant.UTOKEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // umeng统计分析
        MobclickAgent.onResume(this);
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // umeng统计分析
        MobclickAgent.onPause(this);
    }

    private void showDetails() {
        // The adapter is created and attached on the first call; later calls only notify it.
        if (mAdapter == null) {
            mAdapter = new BeansHistoryAdapter();
            mBeansList.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initWidgets() {
        mPtrFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.beans_ptr_frame);
        mTvBeans = (TextView) findViewById(R.id.tv_beans);
        mBeansList = (ListViewWithLoad) findViewById(R.id.listBeans);
        mTvSign = (TextView) findViewById(R.id.tv_sign);
        mInfoView = findViewById(R.id.layout_infos);
        mNobeanLayout = (RelativeLayout) findViewById(R.id.nobean_layout);
        // Stays hidden until a page-0 history fetch returns nothing.
        mNobeanLayout.setVisibility(View.GONE);
        mSignLayout = (LinearLayout) findViewById(R.id.sign_layout);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_about).setOnClickListener(this);
        findViewById(R.id.btn_recharge).setOnClickListener(this);
        mSignLayout.setOnClickListener(this);
        mBeansList.setOnLoadMoreListener(this);
        mPtrFrameLayout.setPtrHandler(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_recharge:
                DialogUtils.showDialogList(this, "请选择要购买的健身豆数量",
                        spinnerObsData, null, true, new DialogUtils.DialogItemClickLister() {

                            @Override
                            public void onItemClick(int position) {
                                // position indexes the parallel arrays; for example position 2
                                // sends beans "500" and money "47.5", while position 0 sends money
                                // "5.0" because the Double is turned into a string.
                                mIntent = new Intent(
                                        BeansActivity.this,
                                        SelectedMeansOfPaymentTitleActivity.class);
                                mIntent.putExtra("beans", beans[position] + "");
                                mIntent.putExtra("money", money[position] + "");
                                startActivity(mIntent);
                            }
                        });
                break;
            case R.id.btn_about:
                mIntent = new Intent(getApplicationContext(),
                        BeansAboutActivity.class);
                startActivity(mIntent);
                break;
            case R.id.sign_layout:
                // A new task per tap; the field keeps the latest one so onDestroy can cancel it.
                mSignTask = new SignTask();
                mSignTask.execute(Constant.GUID, Constant.UTOKEN);
                break;

            default:
                break;
        }
    }

    /**
     * Adds the reward to the balance as shown, so the text must hold a plain integer: 120 shown
     * and a reward of 5 gives 125. The refresh that follows then overwrites the balance with the
     * server's CURRENTBEAN when it succeeds.
     */
    private void signFunction(int result) {
        int oldResult = Integer.parseInt(mTvBeans.getText().toString());
        mTvBeans.setText(String.valueOf(oldResult + result));
        mTvSign.setText("已签到");
        new IsSignedTask().execute(Constant.GUID, Constant.UTOKEN);
        //刷新历史数据
        onRefreshBegin(mPtrFrameLayout);
    }

    /*-----------------------下拉刷新相关-------------------------------------*/
    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Refresh is allowed only when the list is scrolled to its top.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // The flag keeps the progress dialog away, since the pull header already shows progress;
        // page 0 makes the result replace the list.
        mIsRefreshOrLoadMOre = true;
        mCurrentPage = 0;
        new GetMemberBeanRecordAysnvTask().execute(String.valueOf(mCurrentPage),
                String.valueOf(mPageSize), Constant.GUID, Constant.UTOKEN);
    }

    @Override
    public void onLoad() {
        mIsRefreshOrLoadMOre = true;
        // The page is increased before the request; if the fetch fails, onPostExecute steps it
        // back so the next load-more asks for the same page again.
        mCurrentPage++;
        //加载更多也使用这个执行
        new GetMemberBeanRecordAysnvTask().execute(String.valueOf(mCurrentPage),
                String.valueOf(mPageSize), Constant.GUID, Constant.UTOKEN);
    }

    /**
     * Runs after every history result, whatever started it, so both the load-more footer and the
     * pull header are closed and the flag is cleared.
     */
    private void onLoadFinish() {
        mIsRefreshOrLoadMOre = false;
        mBeansList.completeLoad();
        mPtrFrameLayout.refreshComplete();
    }

    private void cancelTask() {
        AsyncTask[] task = {mBeanRecordTask, mIsSignedTask, mSignTask};
        CommonUtil.cancelTask(task);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelTask();
    }

    /**
     * Asks IsSignToday whether the member has signed today and enables the sign-in row only when
     * the answer is not "TRUE".
     */
    private class IsSignedTask extends AsyncTask<String, Void, Boolean> {
        private HashMap<String, String> data;
        private boolean mIsSigned = true;

        @Override
        protected Boolean doInBackground(String... params) {
            String keys[] = new String[]{"memberGuid", "token"};
            String values[] = new String[]{params[0], params[1]};
            String properties[] = new String[]{"VALUE", "ERRORMESSAGE",
                    "RESULT"};
            data = AndroidTools.getSoapResult("IsSignToday", keys, values,
                    properties, 1);
            // Success means a non-null, non-empty result map.
            return (data != null && !data.isEmpty()) ? true : false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                String code = data.get("RESULT");
                if (!AndroidTools.checkIfNULL(code) && "TRUE".equals(code)) {
                    mIsSigned = true;
                } else {
                    mIsSigned = false;
                }
            } else {
                // A failed or empty response counts as signed, so the row stays disabled while the
                // state is unknown.
                mIsSigned = true;
            }
            mTvSign.setText(mIsSigned ? "已签到" : "签到奖励");
            // Tapping the row starts SignTask, so it is clickable only while not signed.
            mSignLayout.setClickable(mIsSigned ? false : true);
        }
    }

    /**
     * Calls SignDaily and reads RESULT as the number of beans earned, which signFunction then
     * applies.
     */
    private class SignTask extends AsyncTask<String, Void, Boolean> {
        HashMap<String, String> data;

        @Override
        protected Boolean doInBackground(String... params) {
            String keys[] = new String[]{"memberGuid", "token"};
            String values[] = new String[]{params[0], params[1]};
            String properties[] = new String[]{"VALUE", "ERRORMESSAGE",
                    "RESULT"};
            data = AndroidTools.getSoapResult("SignDaily", keys, values,
                    properties, 1);
            return (data != null && !data.isEmpty()) ? true : false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // A missing RESULT counts as a reward of 0, which still marks the member as
                // signed.
                String s = (AndroidTools.checkIfNULL(data.get("RESULT")) ? "0"
                        : data.get("RESULT"));
                signFunction(Integer.parseInt(s));
            } else {
                // ERRORMESSAGE is shown when a map came back; with a null map the crouton gets
                // null text.
                CroutonUtil.showCrouton(BeansActivity.this,
                        data != null ? data.get("ERRORMESSAGE") : null, 3);
            }
        }
    }

    /**
     * Caches a row's four text views in its tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView tv_bean, tv_balance, tv_type, tv_time;
    }

    /**
     * Row ids are simply positions, and every row is read from datas at bind time.
     */
    private class BeansHistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and looks up views only when no recycled row is handed in.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(BeansActivity.this).inflate(
                        R.layout.bean_history_template, null);
                holder.tv_bean = (TextView) convertView
                        .findViewById(R.id.tv_bean);
                holder.tv_balance = (TextView) convertView
                        .findViewById(R.id.tv_balance);
                holder.tv_type = (TextView) convertView
                        .findViewById(R.id.tv_type);
                holder.tv_time = (TextView) convertView
                        .findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HashMap<String, String> data = datas.get(position);
            // VALUE must parse as an integer. Negative amounts keep their own minus sign and show
            // in green; zero or positive amounts get a "+" and show in yellow, so "-20" shows -20
            // and "5" shows +5.
            int beanNumber = Integer.valueOf(data.get("VALUE"));
            holder.tv_type.setText(data.get("TIP"));
            if (beanNumber < 0) {
                holder.tv_bean.setText(beanNumber + "");
                holder.tv_bean.setTextColor(getResources().getColor(
                        R.color.color_lgreen));
            } else {
                holder.tv_bean.setText("+" + beanNumber);
                holder.tv_bean.setTextColor(getResources().getColor(
                        R.color.color_lyellow));
            }
            holder.tv_time.setText(data.get("TIME"));
            // The balance after this record goes into the bean_balance string resource.
            holder.tv_balance.setText(getResources().getString(
                    R.string.bean_balance, data.get("CURRENTBEAN")));
            return convertView;
        }
    }

    /**
     * Takes its parameters in this order: page number, rows per page, member guid and token.
     */
    private class GetMemberBeanRecordAysnvTask extends
            AsyncTask<String, Void, Boolean> {
        ArrayList<HashMap<String, String>> mTempDatas;


        @Override
        protected void onPreExecute() {
            // The blocking dialog appears only for loads from initData, when neither refresh nor
            // load-more set the flag.
            if (!mIsRefreshOrLoadMOre)
                AndroidTools.showProgressDialog(BeansActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String keys[] = new String[]{"pageNum", "rowNum", "memberGuid",
                    "token"};
            String values[] = new String[]{params[0], params[1], params[2],
                    params[3]};
            String properties[] = new String[]{"TIP", "VALUE", "TIME",
                    "CURRENTBEAN"};
            // Requests the four listed properties for every history record on the given page.
            mTempDatas = AndroidTools.getSoapResultLists("GetMemberBeanRecordNew", keys, values,
                    properties, 2);
            return (mTempDatas != null && !mTempDatas.isEmpty()) ? true : false;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Boolean result) {
            // Checks the same flag as onPreExecute, so the dialog is closed in the cases where it
            // was opened, provided the flag has not changed in between.
            if (!mIsRefreshOrLoadMOre)
                AndroidTools.cancleProgressDialog(BeansActivity.this);
            // Closes the indicators before the result is handled, whether the fetch succeeded or
            // failed.
            onLoadFinish();
            if (result) {
                if (mNobeanLayout.getVisibility() == View.VISIBLE) {
                    mNobeanLayout.setVisibility(View.GONE);
                }
                // mCurrentPage is read now, not when the task started, so a page-0 result clears
                // datas before the new rows are added.
                if (mCurrentPage == 0) {
                    datas.clear();
                }
                datas.addAll(mTempDatas);
                //在历史数据最上方显示全部结余
                if (mCurrentPage == 0)
                    mTvBeans.setText(datas.get(0).get("CURRENTBEAN"));
                // The adapter is set once and refreshed on every successful fetch, so the list rebuilds from datas.
                showDetails();

            } else {
                // An empty page 0 shows the no-bean layout. A failed later page undoes the
                // increment from onLoad: if page 2 fails, the page goes back to 1 and the next
                // load-more asks for page 2 again.
                if (mCurrentPage == 0)
                    mNobeanLayout.setVisibility(View.VISIBLE);
                else
                    mCurrentPage--;
                // The failure notice appears only when Constant.isDebug is set.
                if (Constant.isDebug)
                    CroutonUtil.showCrouton(BeansActivity.this, "获取健身豆历史信息失败，可能是网络错误，或没有健身豆历史!", 2);
            }
        }
    }
}
