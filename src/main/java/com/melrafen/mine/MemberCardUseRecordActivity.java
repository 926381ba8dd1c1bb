/*
 * Shows the use records of one club card, identified by the CLUBCARD_GUID extra of the starting
 * intent. onCreate starts GetClubCardUseRecordAsyncTask once, asking for page 1 with 3 rows. In
 * the background, AndroidTools.getSoapResultLists is given the request parameter names and values
 * and the record field names to extract, and the returned ResultInstance is kept in a field.
 * onPostExecute then takes its arrayLists as the list data and shows either the list or the empty
 * layout, or shows an error message. Unlike the card list, this screen loads only on creation, and
 * its data lives in instance fields.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.ResultInstance;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @Package com.melrafen.mine
 */
public class MemberCardUseRecordActivity extends BaseActivity implements View.OnClickListener{
    //数据源
    private ArrayList<HashMap<String, String>> datas;
    /**
     * Sent as strings together with rowNum. Nothing in this class changes them, so only the first
     * page of three records is requested.
     */
    private int pageNum = 1;
    private int rowNum = 3;

    private ImageButton btn_back;
    private ListView memberList;
    private MemberCardAdapter adapter;
    private RelativeLayout bingclub_layout;
    /**
     * Read once in onCreate. Passed as clubcardGuid, it selects which card's records are fetched.
     */
    private String CLUBCARD_GUID;
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread
     * after the task finishes.
     */
    private ResultInstance resultInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_card_use_record);
        changeSkin(findViewById(R.id.title));
        CLUBCARD_GUID = getIntent().getStringExtra("CLUBCARD_GUID");
        findViews();

        //请求数据
        new GetClubCardUseRecordAsyncTask().execute(pageNum + "", rowNum +"", CLUBCARD_GUID, "", Constant.GUID, Constant.UTOKEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Refreshes server data on every resume, but the records are not fetched again here.
        Constant.initServerData(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        changeSkin(findViewById(R.id.title));
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    // 初始化视图
    private void findViews() {
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        memberList = (ListView) findViewById(R.id.useList);
        bingclub_layout = (RelativeLayout) findViewById(R.id.bingclub_layout);

        btn_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }
    }

    // 适配器
    private class MemberCardAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // datas is always assigned before the adapter is created, because the adapter is built
            // only for a non-empty list.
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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(MemberCardUseRecordActivity.this)
                        .inflate(R.layout.use_record_template, null);
                viewHolder.tv_card_title = (TextView) convertView.findViewById(R.id.tv_card_title);
                viewHolder.tv_detail1 = (TextView) convertView.findViewById(R.id.tv_detail1);
                viewHolder.tv_detail2 = (TextView) convertView.findViewById(R.id.tv_detail2);
                viewHolder.tv_detail3 = (TextView) convertView.findViewById(R.id.tv_detail3);
                viewHolder.tv_detail4 = (TextView) convertView.findViewById(R.id.tv_detail4);
                viewHolder.tv_detail5 = (TextView) convertView.findViewById(R.id.tv_detail5);
                viewHolder.img_header = (ImageView) convertView.findViewById(R.id.img_header);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, String> data = datas.get(position);

            // A null entry leaves the row showing text from whichever record used this view
            // before.
            if (data != null) {
                viewHolder.tv_card_title.setText(data.get("SUBNAME"));
                //主体识别号显示判断
                String SUBSEARCHID = data.get("SUBSEARCHID");

                // An empty or missing search id shows the "暂无" placeholder instead of a null
                // value.
                if(AndroidTools.checkIfNULL( SUBSEARCHID )) {
                    viewHolder.tv_detail1.setText("主体识别号：暂无");
                }else {
                    viewHolder.tv_detail1.setText("主体识别号：" + data.get("SUBSEARCHID"));
                }
                viewHolder.tv_detail2.setText("入场时间：" + data.get("ARRIVALTIME"));

                //离场时间显示判断
                String LEAVETIME = data.get("LEAVETIME");
                // A missing leave time means the visit has not been checked out, so "尚未退签" is
                // shown.
                if(AndroidTools.checkIfNULL( LEAVETIME )) {
                    viewHolder.tv_detail3.setText("离场时间：尚未退签");
                }else {
                    viewHolder.tv_detail3.setText("离场时间：" + LEAVETIME);
                }
                viewHolder.tv_detail4.setText("计费次数：" + data.get("COUNT"));
                viewHolder.tv_detail5.setText("使用单位：" + data.get("CLUBNAME"));
            }

            return convertView;
        }
    }

    private class ViewHolder {
        TextView tv_card_title;
        TextView tv_detail1;
        TextView tv_detail2;
        TextView tv_detail3;
        TextView tv_detail4;
        TextView tv_detail5;
        ImageView img_header;
    }

    // 获取数据
    private class GetClubCardUseRecordAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            AndroidTools.showProgressDialog(MemberCardUseRecordActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                //传回数据
                datas = resultInstance.arrayLists;
                // 根据数据源创建视图
                if (null == datas || datas.size() == 0) {
                    bingclub_layout.setVisibility(View.VISIBLE);
                } else {
                    // 根据数据源创建视图
                    if (null == adapter) {
                        adapter = new MemberCardAdapter();
                        memberList.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    bingclub_layout.setVisibility(View.GONE);
                }
            } else {

                // A null result gets a fixed message. Otherwise a message is shown only if the
                // service sent a non-empty ERRORMESSAGE, and the visibility of the empty layout is
                // left unchanged.
                if(resultInstance == null) {
                    CroutonUtil.showCrouton( MemberCardUseRecordActivity.this, "获取数据为空！", 1 );
                }else if(!TextUtils.isEmpty(resultInstance.ERRORMESSAGE)) {
                    CroutonUtil.showCrouton(MemberCardUseRecordActivity.this, resultInstance.ERRORMESSAGE, 1);
                }
            }
            AndroidTools.cancleProgressDialog(MemberCardUseRecordActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String[] sqlProperties = new String[]{"pageNum", "rowNum", "clubcardGuid", "clubGuid", "consultantGuid", "token"};
            String[] sqlValues = new String[]{params[0], params[1], params[2], params[3], params[4], params[5]};
            // Record fields to pull from each returned row; these become the map keys that getView
            // reads.
            String[] properties = new String[]{"SUBGUID", "SUBNAME", "SUBPHOTOURL", "SUBSEARCHID", "ARRIVALTIME", "LEAVETIME",
                    "COUNT", "LOCKERNUM", "CLUBGUID", "CLUBNAME"};
            resultInstance = AndroidTools.getSoapResultLists("GetClubCardUseRecord", sqlProperties,
                    sqlValues, properties);
            // Success requires both a non-null result and VALUE "0".
            if (resultInstance == null) {
                return false;
            } else if ("0".equals(resultInstance.VALUE)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
