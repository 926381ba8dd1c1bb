/*
 * Shows a member's paged balance-change history in a pull-to-refresh list and lets the member top
 * up the balance by paying through a QR code. Record pages come from the
 * GetBalanceRecordForMemberNew SOAP call through getSoapResultLists, are merged into datasAll and
 * then copied into ChangeAdapter. Pull-down resets to page 1 and load-more advances pageNum. The
 * recharge button starts a chain in which each step opens the next from a UI callback: amount
 * dialog, CreatePayment, payment-way dialog, GetPayCodeTask, QR dialog, QueryPayTask. Every
 * request sends Constant.GUID and Constant.UTOKEN, and the tasks share the activity's fields,
 * chiefly pageNum and mPayment.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.bean.CreateOrderForObject;
import com.melrafen.bean.GetOrderQRCode;
import com.melrafen.bean.OrderQuery;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.EncodingHandler;
import com.melrafen.utils.JacksonUtils;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.view.ListViewWithLoad;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * Acts as its own click listener, pull-to-refresh handler and load-more listener, so the list
 * gestures and buttons all lead back into the methods below.
 */
public class MineAmountChangeActivity extends BaseActivity implements View.OnClickListener, PtrHandler,
        ListViewWithLoad.OnLoadMoreListener {

    /**
     * Holds its own copy of the rows; datasAll is copied into it on each successful load, so later
     * changes to datasAll only show after another setData call.
     */
    private ChangeAdapter mAdapter;

    /**
     * Every row loaded so far, page by page. It stays null until the first successful load creates
     * it.
     */
    private ArrayList<HashMap<String, String>> datasAll;

    /**
     * Club id from the launching intent, passed to CreateOrderForObject as clubGuid.
     */
    private String mClubGuid;

    /**
     * One-based page index sent as pageNum. It is reset to 1 on refresh, raised on load-more and
     * lowered again when a later page fails.
     */
    private int pageNum = 1;

    /**
     * Rows per page, sent as rowNum. It is kept as a string because every request argument is a
     * string.
     */
    private String pageCount = "30";

    /**
     * Id from the intent's SUB_GUID extra, sent as subGuid for the records and as objectGuid when
     * an order is created.
     */
    private String mSubGuid;

    /**
     * Written by the record task's background thread when a load fails and read in its
     * onPostExecute to decide whether to leave for another screen.
     */
    private boolean isTokenInvalid;// token过期标记

    /**
     * True while a pull-down or load-more request is running. In that case the blocking progress
     * dialog is skipped, because the list shows its own indicator.
     */
    private boolean mIsRefreshOrLoad = false;//是否是下拉刷新或者上拉添加

    private PtrClassicFrameLayout mPtrFrameLayout;

    private ListViewWithLoad mChangeList;

    private RelativeLayout mNoDataLayout;

    /**
     * The last order parsed from CreateOrderForObject. The QR dialog and the result dialog read
     * its trade number to query the payment.
     */
    private CreateOrderForObject mPayment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amount_change);
        changeSkin(findViewById(R.id.title));
        // Both extras are read before the first request, because that request already sends
        // mSubGuid.
        mSubGuid = getIntent().getStringExtra("SUB_GUID");
        mClubGuid = getIntent().getStringExtra("CLUB_ID");
        findViews();
        // The first page loads at once with mIsRefreshOrLoad still false, so a progress dialog
        // covers the screen until it returns.
        new GetBalanceRecordForMemberAsyncTask().execute(pageNum + "", pageCount, mSubGuid,
                Constant.GUID, Constant.UTOKEN);
    }

    /**
     * Binds the views and wires the adapter and listeners. It must run before any task, because
     * onPostExecute uses mNoDataLayout, mAdapter and the pull frame.
     */
    private void findViews() {
        mPtrFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.change_ptr_frame);
        mChangeList = (ListViewWithLoad) findViewById(R.id.changeList);
        mNoDataLayout = (RelativeLayout) findViewById(R.id.bingclub_layout);

        mAdapter = new ChangeAdapter();
        mChangeList.setAdapter(mAdapter);
        mPtrFrameLayout.setPtrHandler(this);
        mChangeList.setOnLoadMoreListener(this);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_recharge).setOnClickListener(this);

    }
    
    /**
     * 加载完成，回收刷新
     * .
     */
    private void onLoadFinish() {
        // Both list indicators are stopped whatever the result, and the flag is cleared so the
        // next plain load shows the dialog again.
        mPtrFrameLayout.refreshComplete();
        mChangeList.completeLoad();
        mIsRefreshOrLoad = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(MineAmountChangeActivity.this);
        Constant.initServerData(getApplicationContext());
        // When either credential is empty, both are read back from shared preferences, with an
        // empty string as the default. The first request in onCreate runs before this method, so
        // it uses whatever Constant held at that moment.
        if (AndroidTools.checkIfNULL(Constant.GUID)
                || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            Constant.GUID = (String) SharedPreferenceUtils.get(
                    MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
            Constant.UTOKEN = (String) SharedPreferenceUtils.get(
                    MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(MineAmountChangeActivity.this);
    }

	@Override
    protected void onNewIntent(Intent intent) {
		// Only the title skin is applied again; the intent extras are not read a second time, so
		// mSubGuid and mClubGuid stay as they were set in onCreate.
		super.onNewIntent(intent);
		changeSkin(findViewById(R.id.title));
    }

	@Override
    public void onClick(View v) {
        // Back closes the screen and recharge opens the amount dialog; clicks from any other view
        // are ignored.
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            break;

        case R.id.btn_recharge:
            payOnlineDialog();
            break;
        }
    }

    /**
     * 显示支付类型dialog，手动输入充值金额
     * .
     */
    private void payOnlineDialog() {
        // The dialog takes the amount the user types and returns it as its only result argument.
        DialogUtils.showPaymentDialog(MineAmountChangeActivity.this, false, "", true,
                new DialogUtils.DialogListener() {

                    @Override
                    public void dialogConfirm(Object... object) {
                        // The order is created only when the dialog hands back exactly one value,
                        // which is cast to String and used as the amount.
                        if (object != null && object.length == 1) {
                            String payNum = (String) object[0];
                            // The arguments map in order onto CreatePayment's keys: objectGuid,
                            // orderType 3, orderValue as the typed amount, undiscountAmount 0,
                            // then the club, member and token.
                            new CreatePayment().execute(mSubGuid, 3 + "", payNum, "0", mClubGuid,
                                    Constant.GUID, Constant.UTOKEN);
                        }
                    }

                    @Override
                    public void dialogCancel() {
                    }
                });
    }

    //====================================list刷新，加载===============================
    
    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // A pull starts only when the list is scrolled to its top, as the library's default check
        // decides.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        mIsRefreshOrLoad = true;
        // A refresh always reloads from page 1. Rows are cleared before the request, so while it
        // runs datasAll is empty, although the adapter keeps its own copy on screen.
        pageNum = 1;
        if (datasAll != null) {
            datasAll.clear();
        }
        new GetBalanceRecordForMemberAsyncTask().execute(pageNum + "", pageCount, mSubGuid,
                Constant.GUID, Constant.UTOKEN);
    }

    @Override
    public void onLoad() {
        // Setting the flag here keeps the blocking dialog away during load-more.
        mIsRefreshOrLoad = true;
        // The page is raised before the request. On failure onPostExecute lowers it again, so
        // after page 2 fails the next load-more asks for page 2 once more.
        pageNum++;
        new GetBalanceRecordForMemberAsyncTask().execute(pageNum + "", pageCount, mSubGuid,
                Constant.GUID, Constant.UTOKEN);
    }

    /**
     * 请求类
     */
    class GetBalanceRecordForMemberAsyncTask extends
            AsyncTask<String, Void, Boolean> {

        /**
         * Rows of this one request. They are filled on the background thread and merged into
         * datasAll on the UI thread.
         */
        private ArrayList<HashMap<String, String>> datas;

        @Override
        protected Boolean doInBackground(String... params) {

            // The keys and values are paired by index, so the caller's execute arguments must come
            // in this order: page, rows, sub id, member id, token.
            String[] keys = { "pageNum", "rowNum", "subGuid",
                    "memberGuid", "token" };
            String[] values = { params[0], params[1], params[2],
                    params[3], params[4] };
            // Field names read from each returned record. Each becomes a key in the row map that
            // getView reads.
            String[] properties = { "MONEY", "CURRENTBALANCE", "DEALTIME",
                    "COMMENT", "TYPENAME", "TYPEID" };
            // Layer 2 makes each child of the result container count as one record.
            datas = getSoapResultLists(
                    "GetBalanceRecordForMemberNew", keys, values,
                    properties, 2);
            // An empty list counts as a failure in the same way as a failed request, so a page
            // with no rows triggers the token check below.
            if (datas != null && datas.size() > 0) {
                return true;
            } else {
                // The same call is sent again to decide whether the token is the cause; this
                // second request also runs off the UI thread.
                isTokenInvalid = AndroidTools.checkIsTokenValid(
                        "GetBalanceRecordForMemberNew", keys, values, 2);
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The progress dialog was only shown for a plain load, so it is only dismissed in that
            // case.
            if (!mIsRefreshOrLoad) {
                AndroidTools.cancleProgressDialog(MineAmountChangeActivity.this);
            }
            onLoadFinish();
            if (result) {
                // The no-data view is hidden again once any page loads.
                if (mNoDataLayout.getVisibility() == View.VISIBLE) {
                    mNoDataLayout.setVisibility(View.GONE);
                }
                // Page 1 replaces everything and later pages append. For example, page 1 gives 30
                // rows, then page 2 adds its rows after them.
                if (datasAll == null) {
                    datasAll = new ArrayList<HashMap<String, String>>();
                } else if (pageNum == 1) {
                    // later pages are appended to the rows already shown
                    datasAll.clear();
                }
                datasAll.addAll(datas);
                // The adapter copies the merged list, so mDatas and datasAll remain separate
                // lists.
                mAdapter.setData(datasAll);
            } else {
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,
                        MineAmountChangeActivity.this);
                // A failed first page shows the no-data view. A failed later page undoes the raise
                // from onLoad and leaves the rows already shown.
                if (pageNum == 1) {
                    mNoDataLayout.setVisibility(View.VISIBLE);
                } else {
                    pageNum--;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Refresh and load-more show their own list indicators, so the dialog is only for
            // plain loads.
            if (!mIsRefreshOrLoad) {
                AndroidTools.showProgressDialog(MineAmountChangeActivity.this);
            }

        }
    }

    // ===========================adapter===========================

    public class ChangeAdapter extends BaseAdapter {

        /**
         * Backing rows for the list, replaced as a whole by setData.
         */
        ArrayList<HashMap<String, String>> mDatas = new ArrayList<HashMap<String, String>>();

        /**
         * Copies the given rows instead of keeping the reference; null leaves the list empty. The
         * view is redrawn after the copy.
         */
        public void setData(ArrayList<HashMap<String, String>> datas) {
            mDatas.clear();
            if (datas != null) {
                mDatas.addAll(datas);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled: the holder stored as the tag saves the findViewById calls
            // when a view is reused.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(MineAmountChangeActivity.this).inflate(
                        R.layout.amount_change_template, null);
                holder.tv_data1 = (TextView) convertView.findViewById(R.id.tv_data1);
                holder.tv_data2 = (TextView) convertView.findViewById(R.id.tv_data2);
                holder.tv_data3 = (TextView) convertView.findViewById(R.id.tv_data3);
                holder.tv_data4 = (TextView) convertView.findViewById(R.id.tv_data4);
                holder.tv_data5 = (TextView) convertView.findViewById(R.id.tv_data5);
                holder.tv_data6 = (TextView) convertView.findViewById(R.id.tv_data6);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, String> data = mDatas.get(position);

            String dateTime = data.get("DEALTIME");
            // DEALTIME is split on whitespace: the first part goes to tv_data1 and the second to
            // tv_data4, so "A B" shows "A" and "B".
            holder.tv_data1.setText(dateTime.split("\\s+")[0]);
            holder.tv_data4.setText(dateTime.split("\\s+")[1]);

            String change = data.get("MONEY");
            // A zero or negative amount is shown as it is, in a fixed color. Any other amount gets
            // a plus sign in red, so "15.00" becomes "+15.00".
            if ("0.00".equals(change) || change.startsWith("-")) {
                holder.tv_data3.setText(change);
                holder.tv_data3.setTextColor(0xff166fb4);
            } else {
                holder.tv_data3.setText("+" + change);
                holder.tv_data3.setTextColor(Color.RED);
            }

            holder.tv_data6.setText(data.get("CURRENTBALANCE"));

            // TYPEID picks the label and color: types 1 to 3 are shown in red, and types 4 and 5
            // in another fixed color.
            int typeId = Integer.valueOf(data.get("TYPEID"));
            switch (typeId) {
                case 1:
                    holder.tv_data2.setText("充值");
                    holder.tv_data2.setTextColor(Color.RED);
                    break;
                case 2:
                    holder.tv_data2.setText("赠送");
                    holder.tv_data2.setTextColor(Color.RED);
                    break;
                case 3:
                    holder.tv_data2.setText("退货");
                    holder.tv_data2.setTextColor(Color.RED);
                    break;
                case 4:
                    holder.tv_data2.setText("消费");
                    holder.tv_data2.setTextColor(0xff0068b7);
                    break;
                case 5:
                    holder.tv_data2.setText("退款");
                    holder.tv_data2.setTextColor(0xff0068b7);
                    break;

                // Any other type leaves tv_data2 as it was.
                default:
                    break;
            }

            return convertView;
        }

        class ViewHolder {
            TextView tv_data1;

            TextView tv_data2;

            TextView tv_data3;

            TextView tv_data4;

            TextView tv_data5;

            TextView tv_data6;
        }

    }

    /**
     * Turns a SOAP reply into one map per record. The record container is the third property of
     * the reply's first property, and every name in properties is read as a string. Any exception
     * during parsing is printed, and the rows built up to that point are returned.
     */
    public static ArrayList<HashMap<String, String>> getSoapResultLists(String method,
            String[] keys, String[] values, String[] properties, int layer) {
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        // The request returns null on failure, which gives an empty list.
        SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
        if (detail != null) {
            try {
                if (detail.getProperty(0) != null) {
                    SoapObject soapChilds1 = (SoapObject) ((SoapObject) detail.getProperty(0))
                            .getProperty(2);
                    for (int k = 0; k < soapChilds1.getPropertyCount(); k++) {
                        SoapObject sopSoapObject = null;
                        // Layer 1 reads the fields from the container itself on every pass; any
                        // other layer reads them from the k-th child.
                        if (layer == 1) {
                            sopSoapObject = soapChilds1;
                        } else {
                            sopSoapObject = (SoapObject) soapChilds1.getProperty(k);
                        }
                        HashMap<String, String> map = new HashMap<String, String>();
                        for (int j = 0; j < properties.length; j++) {
                            String property = properties[j];
                            map.put(property, sopSoapObject.getProperty(property).toString());
                        }
                        result.add(map);
                    }
                }
            } catch (Exception e) {
                // A failed cast or a missing property ends the parse here, and the caller treats
                // an empty result as a failure.
                e.printStackTrace();
            }
        }
        // The result is never null, only possibly empty.
        return result;
    }

    //===========================创建订单===========================
    private class CreatePayment extends AsyncTask<String, Void, Void> {

        /**
         * The dialog covers the screen until the order reply is handled.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineAmountChangeActivity.this);
        }

        @Override
        protected Void doInBackground(String... params) {

            // Keys are paired with params by index, in the order payOnlineDialog passes them.
            String[] keys = { "objectGuid",
                    "orderType",
                    "orderValue",
                    "undiscountAmount",
                    "clubGuid",
                    "memberGuid",
                    "token"
            };
            String[] values = { params[0], params[1], params[2], params[3], params[4], params[5],
                    params[6] };
            String result = ServerRequestApi.doSoapRequestToJson("CreateOrderForObject", keys,
                    values);
            // An empty reply or a parse error leaves mPayment as it was.
            if (!TextUtils.isEmpty(result)) {
                try {
                    mPayment = JacksonUtils.json2pojo(result, CreateOrderForObject.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AndroidTools.cancleProgressDialog(MineAmountChangeActivity.this);
            // Only a parsed order with a result opens the payment-way dialog. Otherwise the flow
            // stops with no message.
            if (mPayment != null && mPayment.getResult() != null) {
                final CreateOrderForObject.Result result = mPayment.getResult();
                DialogUtils.showSelectPayDialog(MineAmountChangeActivity.this,
                        result.getOuttradeno(), result.getOrdervalue(), true,
                        new DialogUtils.DialogItemClickLister() {
                            @Override
                            public void onItemClick(int position) {
                                // The chosen row sets tradeWay: position 0 gives "7", position 1
                                // gives "6", and any other position keeps "7".
                                String pay = "7";
                                if (position == 0) {
                                    pay = "7";
                                } else if (position == 1) {
                                    pay = "6";
                                }
                                // The arguments are the order's trade number, order type "3", the
                                // chosen trade way, then the member and token.
                                new GetPayCodeTask().execute(result.getOuttradeno(),
                                        "3", pay, Constant.GUID, Constant.UTOKEN
                                );
                            }
                        }
                );
            }
        }
    }

    /**
     * 查询二维码
     */
    private class GetPayCodeTask extends AsyncTask<String, Void, Void> {
        /**
         * Parsed reply of GetOrderQRCode; null when the request or the parse fails.
         */
        private GetOrderQRCode mOrderQRCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineAmountChangeActivity.this);
        }

        @Override
        protected Void doInBackground(String... params) {
            // The key order must match the arguments given in the payment-way callback.
            String[] keys = {"outTradeNo", "orderType", "tradeWay", "memberGuid", "token"};
            String[] values = {params[0], params[1],params[2],params[3], params[4]};
            String result = ServerRequestApi.doSoapRequestToJson("GetOrderQRCode", keys, values);
            if (!TextUtils.isEmpty(result)) {
                try {
                    mOrderQRCode = JacksonUtils.json2pojo(result, GetOrderQRCode.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AndroidTools.cancleProgressDialog(MineAmountChangeActivity.this);
            // A reply without a result and an empty QR string both show a message instead of the
            // code dialog.
            if (mOrderQRCode != null && mOrderQRCode.getResult() != null) {
                String result = mOrderQRCode.getResult().getQrcode();
                Bitmap qrCodeBitmap = null;
                // An empty QR string means no code was returned, so the code dialog is not shown.
                if (TextUtils.isEmpty(result)) {
                    CroutonUtil.showCrouton(MineAmountChangeActivity.this,
                            "获取二维码失败", 1);
                } else {
                    try {
                        // The QR string is turned into a square bitmap with a side of 500.
                        qrCodeBitmap = EncodingHandler.createQRCode(result, 500);
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                    if (qrCodeBitmap == null) {
                        CroutonUtil.showCrouton(MineAmountChangeActivity.this,
                                "二维码生成失败", 1);
                    }
                    // Confirming starts an order query, and cancelling reopens the amount dialog
                    // so another payment can be started.
                    DialogUtils.showAliPayCodeDialog(MineAmountChangeActivity.this,
                            qrCodeBitmap, false, new DialogUtils.DialogListener() {
                                @Override
                                public void dialogConfirm(Object... object) {
                                    // The query uses the trade number stored in mPayment, not this
                                    // task's reply.
                                    if (mPayment != null && mPayment.getResult() != null) {
                                        new QueryPayTask().execute(mPayment
                                                .getResult().getOuttradeno(), "3", Constant.GUID, Constant.UTOKEN
                                        );
                                    }
                                }

                                @Override
                                public void dialogCancel() {
                                    // Cancelling starts over from the amount input.
                                    payOnlineDialog();
                                }
                            }
                    );
                }
            } else {
                CroutonUtil.showCrouton(MineAmountChangeActivity.this,
                        "二维码生成失败", 1);
            }
        }
    }

    //===========================扫描支付查询订单===========================

    /**
     * 扫码后支付查询
     */
    private class QueryPayTask extends AsyncTask<String, Void, Void> {
        /**
         * Parsed reply of OrderQuery; null when the request or the parse fails.
         */
        private OrderQuery mOrderQuery;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineAmountChangeActivity.this);
        }

        @Override
        protected Void doInBackground(String... params) {
            String[] keys = {"outTradeNo", "orderType", "memberGuid", "token"};
            String[] values = {params[0], params[1], params[2], params[3]};
            String result = ServerRequestApi.doSoapRequestToJson("OrderQuery", keys, values);
            if (!TextUtils.isEmpty(result)) {
                try {
                    mOrderQuery = JacksonUtils.json2pojo(result, OrderQuery.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AndroidTools.cancleProgressDialog(MineAmountChangeActivity.this);
 
            boolean isSuccess = false;
            // A missing reply gives an empty status, which matches no case below and keeps the
            // default "not received yet" tip.
            String status = (mOrderQuery == null || mOrderQuery.getResult() == null)
                    ? "":mOrderQuery.getResult().getTradeStatus();
            // Default tip: the system has not received the payment yet and the user should query
            // again if they have paid.
            String statusTip = "系统暂未收到相关款项\n" +
                    "若已支付成功，请重新查询";
            // Only TRADE_SUCCESS and TRADE_FINISHED count as success; the other known statuses
            // only change the tip.
            if ("TRADE_SUCCESS".equals(status)) {
                statusTip = "交易成功";
                isSuccess = true;
            } else if ("TRADE_FINISHED".equals(status)) {
                statusTip = "交易结束，不可退款";
                isSuccess = true;
            } else if ("WAIT_BUYER_PAY".equals(status)) {
                statusTip = "交易已创建，等待买家付款";
            } else if ("TRADE_CLOSED".equals(status)) {
                statusTip = "未付款交易超时关闭，或支付完成后全额退款";
            } else if ("WAIT_SCAN".equals(status)) {
                statusTip = "买家尚未扫描二维码";
            }
            // The result dialog shows the tip and the success flag. Confirming queries again, and
            // cancelling reloads the records.
            DialogUtils.showAliPayResultDialog(MineAmountChangeActivity.this,
                    statusTip, isSuccess, false,
                    new DialogUtils.CommonDialogListener() {
                        @Override
                        public void onConfirm() {
                            // A second query reuses the trade number of the current order.
                            if (mPayment != null && mPayment.getResult() != null) {
                                new QueryPayTask().execute(mPayment
                                        .getResult().getOuttradeno(), "3", Constant.GUID, Constant.UTOKEN
                                );
                            }
                        }

                        @Override
                        public void onCancel() {
                            // The flag stays false here, so the reload shows the progress dialog.
                            // Because pageNum is 1, a successful reply replaces all rows, which
                            // then show the new balance.
                            pageNum = 1;
                            new GetBalanceRecordForMemberAsyncTask().execute(pageNum + "",
                                    pageCount, mSubGuid, Constant.GUID, Constant.UTOKEN);
                        }
                    }
            );
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
