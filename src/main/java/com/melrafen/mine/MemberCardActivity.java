/*
 * Lists the signed-in member's club cards, reloading them from the SOAP service each time the
 * screen resumes. onResume starts a new GetClubCardListForMemberAsyncTask, whose background step
 * calls the static getSoapResult; that method leaves its outcome in the static fields mRetCode,
 * mErrorMessage and mLoadedDatas. onPostExecute, on the UI thread, moves mLoadedDatas into mDatas
 * and either shows the empty layout or creates or refreshes MemberCardAdapter. The adapter renders
 * each card map with its usage counts, expiry, time since last use and a state-coloured title, and
 * a tapped row opens CardInfoActivity. The add button opens MineSubjectBindActivity, and onDestroy
 * cancels the current task.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * @Package com.melrafen.mine
 * @Description: 会员卡管理
 */
public class MemberCardActivity extends BaseActivity implements View.OnClickListener {

    // 显示的数据集合
    private static  ArrayList<HashMap<String, String>> mDatas;
    private static String mRetCode;// 接口返回的状态码
    private static String mErrorMessage;// 接口返回的错误信息
    // Rows parsed on the worker thread; onPostExecute moves them into mDatas on the UI thread.
    private static ArrayList<HashMap<String, String>> mLoadedDatas;

    /**
     * Reused for both navigation targets: the bind screen and the card detail screen.
     */
    private Intent mIntent;
    private ListView mMemberList;
    private RelativeLayout mNoDataLayout;
    /**
     * Each onResume replaces this reference with a new task, so cancelTask can only reach the most
     * recently started one.
     */
    private GetClubCardListForMemberAsyncTask mClubCardListTask;
    /**
     * Created on the first successful, non-empty load and then kept; later loads only notify it.
     */
    private MemberCardAdapter mAdapter;// 会员卡列表适配器
    /**
     * Parses LAST_USE_TIME, which must be in the slash-separated year/month/day hour:minute:second
     * form; any other shape throws and the row falls back to "暂无".
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_card);
        changeSkin(findViewById(R.id.title));
        // Loading is not started here; onResume does it, so the list is also fetched on first
        // display.
        findViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When an existing instance receives a new intent, the title skin is applied again.
        changeSkin(findViewById(R.id.title));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Runs before Constant.GUID and Constant.UTOKEN are read on the next lines.
        Constant.initServerData(this);
        // A new task is built on every resume because an AsyncTask instance can execute only once;
        // coming back from the bind or detail screen therefore reloads the list.
        mClubCardListTask = new GetClubCardListForMemberAsyncTask();
        mClubCardListTask.execute(Constant.GUID, Constant.UTOKEN);
    };

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 初始化界面视图
     */
    private void findViews() {
        mMemberList = (ListView) findViewById(R.id.memberList);
        mNoDataLayout = (RelativeLayout) findViewById(R.id.rl_nomembercard_layout);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            break;
        case R.id.btn_add:
            // 跳转添加会员卡
            mIntent = new Intent(this, MineSubjectBindActivity.class);
            startActivity(mIntent);
            break;
        default:
            break;
        }
    }

    /**
     * 公共方法：用于请求WebService，并对返回的数据解析，结果存入mLoadedDatas、mRetCode、mErrorMessage
     *
     * @param methodName 方法名
     * @param properties string数组方法中的入参名
     * @param values string数组对应入参名的值
     * @return 空的HashMap
     */
    public static HashMap<String, String> getSoapResult(final String methodName, String[] properties, String[] values) {
        // This map is never filled and always comes back empty; callers read mRetCode,
        // mErrorMessage and mLoadedDatas instead.
        HashMap<String, String> result = new HashMap<String, String>();
        // Reset first so that a null response leaves mRetCode null (the task reports failure) and
        // mLoadedDatas null (onPostExecute keeps the previous mDatas). mErrorMessage is not
        // cleared and keeps the last parsed message.
        mRetCode = null;
        mLoadedDatas = null;
        // 发起请求
        final SoapObject detail = ServerRequestApi.doSoapRequest(methodName, properties, values);

        if (null != detail) {
            try {
                // The first property of the response holds VALUE and ERRORMESSAGE by name. The
                // loop below treats every property from index 2 onward as one card.
                SoapObject soapChilds = (SoapObject) detail.getProperty(0);
                mRetCode = soapChilds.getProperty("VALUE").toString();
                mErrorMessage = soapChilds.getProperty("ERRORMESSAGE").toString();
                // Every answer fills a new list; the UI thread swaps it into mDatas and notifies the
                // adapter.
                mLoadedDatas = new ArrayList<HashMap<String, String>>();
                // Example: 5 properties give count 3, and cards are read from indices 2, 3 and 4.
                // With count 0 or less, an empty but non-null list is kept, which later shows the
                // empty layout.
                int count = soapChilds.getPropertyCount() - 2;
                if (count > 0) {// CHECKSTYLE:OFF
                    SoapObject soapChild = null;
                    HashMap<String, String> idata = null;
                    for (int i = 2; i < soapChilds.getPropertyCount(); i++) {
                        soapChild = (SoapObject) soapChilds.getProperty(i);
                        idata = new HashMap<String, String>();
                        idata.put("CARDKIND_NAME", soapChild.getPropertyAsString("CARDKIND_NAME"));
                        idata.put("CLUBCARD_DAYS", soapChild.getPropertyAsString("CLUBCARD_DAYS"));
                        idata.put("CLUBCARD_TIMES", soapChild.getPropertyAsString("CLUBCARD_TIMES"));
                        idata.put("TOTAL_CLUBCARD_TIMES", soapChild.getPropertyAsString("TOTAL_CLUBCARD_TIMES"));
                        idata.put("LAST_USE_TIME", soapChild.getPropertyAsString("LAST_USE_TIME"));
                        idata.put("CLUBCARD_STATE", soapChild.getPropertyAsString("CLUBCARD_STATE"));
                        idata.put("STARTDATE", soapChild.getPropertyAsString("STARTDATE"));
                        idata.put("EXPIRATION_TIME", soapChild.getPropertyAsString("EXPIRATION_TIME"));
                        idata.put("CLUB_ID", soapChild.getPropertyAsString("CLUB_ID"));
                        idata.put("CLUB_NAME", soapChild.getPropertyAsString("CLUB_NAME"));
                        idata.put("CLUBCARD_GUID", soapChild.getPropertyAsString("CLUBCARD_GUID"));
                        mLoadedDatas.add(idata);
                    }
                }// CHECKSTYLE:ON
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 获取会员卡列表【异步任务】
     */
    class GetClubCardListForMemberAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Closed at the end of onPostExecute on both the success and the failure path.
            AndroidTools.showProgressDialog(MemberCardActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Only a newly parsed list replaces mDatas; clearing mLoadedDatas keeps the same list
            // from being swapped in twice.
            if (mLoadedDatas != null) {
                mDatas = mLoadedDatas;
                mLoadedDatas = null;
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
            // True only when the service returned VALUE "0", as decided in doInBackground.
            if (result) {
                // 根据数据源创建视图
                if (mDatas == null || mDatas.size() == 0) {
                    mNoDataLayout.setVisibility(View.VISIBLE);
                } else {
                    mNoDataLayout.setVisibility(View.GONE);
                    // The adapter is created only once mDatas is non-empty, so its getCount never
                    // runs while mDatas is still null.
                    if (mAdapter == null) {
                        mAdapter = new MemberCardAdapter();
                        mMemberList.setAdapter(mAdapter);
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                // Shows the server's message with style 2. If no list was parsed, mDatas still
                // holds the earlier entries behind the empty layout.
                CroutonUtil.showCrouton(MemberCardActivity.this, mErrorMessage, 2);
                mNoDataLayout.setVisibility(View.VISIBLE);
            }
            AndroidTools.cancleProgressDialog(MemberCardActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // params are member GUID then token, in the order onResume passes them; the return
            // value is ignored because the results go into the static fields.
            getSoapResult("GetClubCardListForMember", new String[] {"memberGuid", "token"}, new String[] {params[0], params[1]});
            return "0".equals(mRetCode) ? true : false;
        }
    }

    /**
     * 会员卡数据适配器
     */
    private class MemberCardAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the shared static list, which onPostExecute may replace before notifying.
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated without a parent, so each new row is built from the template alone.
            convertView = LayoutInflater.from(MemberCardActivity.this).inflate(R.layout.member_card_template, null);
            viewHolder.tv_card_title = (TextView) convertView.findViewById(R.id.tv_card_title);
            viewHolder.tv_detail = (TextView) convertView.findViewById(R.id.tv_detail);
            viewHolder.tv_detail1 = (TextView) convertView.findViewById(R.id.tv_detail1);
            viewHolder.tv_detail2= (TextView) convertView.findViewById(R.id.tv_detail2);
            viewHolder.tv_detail3= (TextView) convertView.findViewById(R.id.tv_detail3);
            convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final HashMap<String, String> data = mDatas.get(position);

            // The row background is cast to GradientDrawable and recoloured below according to the
            // card state.
            GradientDrawable shape = (GradientDrawable) convertView.getBackground();
            StringBuilder content = new StringBuilder();
            viewHolder.tv_detail3.setText(data.get("CLUB_NAME"));
            viewHolder.tv_card_title.setText(data.get("CARDKIND_NAME"));

            // Example: CLUBCARD_TIMES "3" and TOTAL_CLUBCARD_TIMES "10" give "剩余次数：3/10".
            content.append("剩余次数：").append(data.get("CLUBCARD_TIMES")).append("/")
                    .append(data.get("TOTAL_CLUBCARD_TIMES"));
            viewHolder.tv_detail.setText(content.toString());
            content = new StringBuilder();
            content.append("有效期：").append(data.get("EXPIRATION_TIME"));
            viewHolder.tv_detail1.setText(content.toString());
            // 最后使用时间
            String last_use_time = data.get("LAST_USE_TIME");
            // An empty or missing value means no usage yet, so no date is parsed.
            if (AndroidTools.checkIfNULL(last_use_time)) {
                viewHolder.tv_detail2.setText("最近使用：暂无");
            } else {
                try {
                    // Absolute difference in milliseconds between now and the last use, so a
                    // timestamp in the future still gives a positive span; for example, a use
                    // 90,000 ms ago passes 90000 to transferTime.
                    long last_use = Math.abs(new Date().getTime() - mDateFormat.parse(last_use_time).getTime());
                    viewHolder.tv_detail2.setText("最近使用：" + Constant.transferTime(last_use));
                } catch (Exception e) {
                    e.printStackTrace();
                    viewHolder.tv_detail2.setText("最近使用：暂无");
                }
            }

            // 状态处理（0：正常；1：已过期；2：已停卡；3：已销卡）
            StringBuilder card_type = new StringBuilder(data.get("CARDKIND_NAME"));
            // States 1 and 3 share a colour. A value outside 0–3 keeps the plain kind name and
            // whatever colour the recycled background already had.
            int cardstate = Integer.valueOf(data.get("CLUBCARD_STATE"));
            if (cardstate == 0) {
                viewHolder.tv_card_title.setText(card_type.append("（正常）").toString());
                shape.setColor(0xff0A9B8B);
            } else if (cardstate == 1) {
                viewHolder.tv_card_title.setText(card_type.append("（已过期）").toString());
                shape.setColor(0xffDD5E80);
            } else if (cardstate == 2) {
                viewHolder.tv_card_title.setText(card_type.append("（已停卡）").toString());
                shape.setColor(0xffEEC74A);
            } else if (cardstate == 3) {
                viewHolder.tv_card_title.setText(card_type.append("（已销卡）").toString());
                shape.setColor(0xffDD5E80);
            }

            // The listener is replaced on every bind and captures this row's map, so a recycled
            // view always opens the card it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIntent = new Intent(MemberCardActivity.this, CardInfoActivity.class);
                    mIntent.putExtra("CLUBCARD_GUID", data.get("CLUBCARD_GUID"));
                    mIntent.putExtra("CARDKIND_NAME", data.get("CARDKIND_NAME"));
                    mIntent.putExtra("CLUB_ID", data.get("CLUB_ID"));
                    startActivity(mIntent);
                }
            });

            return convertView;
        }
    }

    /**
     * Cached on each row view through setTag, so the five text views are looked up only when a row
     * is first inflated.
     */
    class ViewHolder {
        TextView tv_card_title;
        TextView tv_detail;
        TextView tv_detail1;
        TextView tv_detail2;
        TextView tv_detail3;
    }

    /**
     * 取消异步任务
     */
    private void cancelTask() {
        // Only the task from the latest onResume is passed.
        CommonUtil.cancelTask(new AsyncTask[] { mClubCardListTask });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the loading task, so it stops along with the activity.
        cancelTask();
    }
}
