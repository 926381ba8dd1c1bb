/*
 * Loads one membership card's details over SOAP and shows them, then lets the member pay any
 * outstanding balance through a three-step chain of background tasks: create an order, fetch a
 * payment QR code for it, and query its trade status. onCreate starts the detail load, whose
 * parsing helper fills the static mData, mRetCode and mErrorMessage; the result callback and the
 * click handlers read those fields afterwards. The created order is kept in mPayment so that the
 * later QR and status steps can reuse its order number. Cancelling the status dialog reloads the
 * card details, which refreshes the arrears and the pay button.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.umeng.analytics.MobclickAgent;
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

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class CardInfoActivity extends BaseActivity implements View.OnClickListener {

    private String mClubCardGuid;
    private String mCardKindName;
    private TextView mTvCardId;
    private TextView mTvCardType;
    private TextView mTvContractId;
    private TextView mTvAvailableDay;
    private TextView mTvAvailableTime;
    private TextView mTvBindObjNum;
    private TextView mTvCardStopDay;
    private TextView mTvCardStopTime;
    private TextView mTvOpenCardDate;
    private TextView mTvStandMoney;
    private TextView mTvDiscountMoney;
    private TextView mTvPrivilegeMoney;
    private TextView mTvFinalMoney;
    private TextView mTvArrearageMmoney;
    private TextView mTvPayOnline;
    private ColorStateList mArrearageDefaultColors;
    /**
     * Static, so it is shared by every instance of this activity and survives across loads. It is
     * filled on the background thread by getSoapResult and read on the UI thread by
     * showClassDetails and onClick. It stays null until a reply has been parsed.
     */
    private static HashMap<String, String> mData;
    /**
     * Holds the VALUE node of the last detail reply. Only "0" counts as success in
     * GetClubCardDetailAsyncTask, and any failure leaves it null.
     */
    private static String mRetCode;
    private static String mErrorMessage;
    private TextView mTvDiscountStatus;
    /**
     * Reused by every navigation click and overwritten each time, so it only ever holds the most
     * recently built intent.
     */
    private Intent mIntent;
    private String mClubId;
    /**
     * Set only when the parsed arrears are above zero, and passed to the payment dialog as the
     * pre-filled amount.
     */
    private String mArrearageMoeny;
    /**
     * Written by CreatePayment and read by the QR dialog and the status dialog to find the
     * outstanding order number.
     */
    private CreateOrderForObject mPayment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_info);
        changeSkin(findViewById(R.id.title));
        Intent intent = getIntent();
        mClubCardGuid = intent.getStringExtra("CLUBCARD_GUID");
        mCardKindName = intent.getStringExtra("CARDKIND_NAME");
        mClubId = intent.getStringExtra("CLUB_ID");
        findViews();

        // The arguments map in order to clubcardGuid, clubGuid (sent empty), consultantGuid and
        // token in GetClubCardDetailAsyncTask.doInBackground.
        new GetClubCardDetailAsyncTask().execute(mClubCardGuid, "", Constant.GUID, Constant.UTOKEN);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the skin is re-applied here. The new intent's extras are not read, so the activity
        // keeps showing the card it was created with.
        super.onNewIntent(intent);
        changeSkin(findViewById(R.id.title));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the record screens, so the analytics
        // session and Constant's server data are refreshed each time the screen comes back.
        MobclickAgent.onResume(this);
        Constant.initServerData(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void findViews() {
        mTvCardId = (TextView) findViewById(R.id.tv_member_card_id);
        mTvCardType = (TextView) findViewById(R.id.tv_card_type);
        mTvContractId = (TextView) findViewById(R.id.tv_contract_id);
        mTvAvailableDay = (TextView) findViewById(R.id.tv_available_day);
        mTvAvailableTime = (TextView) findViewById(R.id.tv_available_time);
        mTvBindObjNum = (TextView) findViewById(R.id.tv_bind_obj_num);
        mTvCardStopDay = (TextView) findViewById(R.id.tv_card_stop_day);
        mTvCardStopTime = (TextView) findViewById(R.id.tv_card_stop_time);
        mTvOpenCardDate = (TextView) findViewById(R.id.tv_open_card_date);
        mTvStandMoney = (TextView) findViewById(R.id.tv_stand_money);
        mTvDiscountMoney = (TextView) findViewById(R.id.tv_discount_money);
        mTvDiscountStatus = (TextView) findViewById(R.id.tv_discount_status);
        mTvPrivilegeMoney = (TextView) findViewById(R.id.tv_privilege_money);
        mTvFinalMoney = (TextView) findViewById(R.id.tv_final_money);
        mTvArrearageMmoney = (TextView) findViewById(R.id.tv_arrearage_money);
        // The starting colours are saved before any red highlight is applied. showClassDetails
        // restores them on every load, so a card whose arrears fall to zero after a refresh does
        // not stay red.
        mArrearageDefaultColors = mTvArrearageMmoney.getTextColors();
        mTvPayOnline = (TextView) findViewById(R.id.tv_pay_online);

        findViewById(R.id.layout_func1).setOnClickListener(this);
        findViewById(R.id.layout_func2).setOnClickListener(this);
        findViewById(R.id.layout_func3).setOnClickListener(this);
        findViewById(R.id.layout_func4).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        // The pay button starts with its layout visibility, and showClassDetails shows or hides it
        // once the arrears are known.
        mTvPayOnline.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.layout_func2:
                mIntent = new Intent(this, MemberCardUseRecordActivity.class);
                mIntent.putExtra("CLUBCARD_GUID", mClubCardGuid);
                mIntent.putExtra("CLUB_ID", mClubId);
                startActivity(mIntent);
                break;
            case R.id.layout_func3:
                mIntent = new Intent(this, AdvisorActivity.class);
                mIntent.putExtra("CLUBCARD_GUID", mClubCardGuid);
                mIntent.putExtra("CLUB_ID", mClubId);
                startActivity(mIntent);
                break;
            case R.id.layout_func4:
                mIntent = new Intent(this, StopCardRecordActivity.class);
                mIntent.putExtra("CLUBCARD_GUID", mClubCardGuid);
                // The stop counts come from the static mData. If no detail reply has been parsed
                // yet, both extras are sent as null.
                mIntent.putExtra("CLUBCARD_STOPDAYS", mData != null ? mData.get("CLUBCARD_STOPDAYS") : null);
                mIntent.putExtra("CLUBCARD_STOPTIMES", mData != null ? mData.get("CLUBCARD_STOPTIMES") : null);
                startActivity(mIntent);
                break;
            case R.id.tv_pay_online:
                payOnlineDialog();
                break;
            default:
                break;
        }
    }

    // 立即支付弹出输入支付金额的对话框
    private void payOnlineDialog() {
        // The current arrears are offered as the default amount. The entered amount comes back
        // through dialogConfirm.
        DialogUtils.showPaymentDialog(this, true, mArrearageMoeny, true, new DialogUtils.DialogListener() {
            @Override
            public void dialogConfirm(Object... object) {
                // Only a reply of exactly one value is accepted. Any other shape is ignored and no
                // order is created.
                if (object != null && object.length == 1) {
                    // The amount is sent as orderValue. The other CreatePayment arguments, in
                    // order, are the card guid as objectGuid, orderType "1", undiscountAmount "0",
                    // the club id, Constant.GUID as memberGuid, and the token.
                    String amount = (String) object[0];
                    // 创建订单
                    new CreatePayment().execute(mClubCardGuid, "1", amount, "0", mClubId, Constant.GUID,
                            Constant.UTOKEN);
                }
            }

            @Override
            public void dialogCancel() {
            }
        });
    }

    // 显示会员卡的详细信息
    private void showClassDetails() {
        // A null map means no reply has ever been parsed, and an empty one means nothing was
        // stored. Both show the "empty data" crouton and leave the views unchanged.
        if (mData != null && mData.size() > 0) {
            String cardId = mData.get("CLUBCARD_UNIQUEID");
            // Each field follows the same pattern: a value that AndroidTools.checkIfNULL flags is
            // shown as an empty string, and any other value is shown as is.
            mTvCardId.setText(AndroidTools.checkIfNULL(cardId) ? "" : cardId);
            String cardType = mData.get("CARDKIND_NAME");
            mTvCardType.setText(AndroidTools.checkIfNULL(cardType) ? "" : cardType);
            String searchId = mData.get("CLUBCARD_SEARCHID");
            mTvContractId.setText(AndroidTools.checkIfNULL(searchId) ? "" : searchId);
            String availableDay = mData.get("CLUBCARD_REMAININGDAYS");
            mTvAvailableDay.setText(AndroidTools.checkIfNULL(availableDay) ? "" : availableDay);
            String availableTime = mData.get("CLUBCARD_REMAININGTIMES");
            mTvAvailableTime.setText(AndroidTools.checkIfNULL(availableTime) ? "" : availableTime);
            String bindObj = mData.get("CLUBCARD_SUBJECTNUM");
            mTvBindObjNum.setText(AndroidTools.checkIfNULL(bindObj) ? "" : bindObj);
            String stopDay = mData.get("CLUBCARD_STOPDAYS");
            mTvCardStopDay.setText(AndroidTools.checkIfNULL(stopDay) ? "" : stopDay);
            String stopTime = mData.get("CLUBCARD_STOPTIMES");
            mTvCardStopTime.setText(AndroidTools.checkIfNULL(stopTime) ? "" : stopTime);
            String openDat = mData.get("CLUBCARD_STARTDATE");
            mTvOpenCardDate.setText(AndroidTools.checkIfNULL(openDat) ? "" : openDat);
            String standMoney = mData.get("CLUBCARD_MONEY");
            mTvStandMoney.setText(AndroidTools.checkIfNULL(standMoney) ? "" : standMoney);
            String discount = mData.get("CLUBCARD_DISCNT");
            mTvDiscountMoney.setText(AndroidTools.checkIfNULL(discount) ? "" : discount);
            String privilige = mData.get("CLUBCARD_BALANCE");
            mTvPrivilegeMoney.setText(AndroidTools.checkIfNULL(privilige) ? "" : privilige);
            String finalMoney = mData.get("CLUBCARD_FINALMONEY");
            mTvFinalMoney.setText(AndroidTools.checkIfNULL(finalMoney) ? "" : finalMoney);

            String arrearageMoeny = mData.get("CLUBCARD_AMOUNT");// 欠款

            // The colour is reset first, so the red set below only lasts while the current reply
            // still shows an amount above zero.
            mTvArrearageMmoney.setTextColor(mArrearageDefaultColors);
            // A flagged arrears value is shown as "0.00" and the pay button is hidden.
            if (AndroidTools.checkIfNULL(arrearageMoeny)) {
                mTvArrearageMmoney.setText("0.00");
                mTvPayOnline.setVisibility(View.GONE);// 立即支付
            } else {
                // For example, "12.50" parses to 12.5, which is above zero, so it becomes the
                // default payment amount, turns red and shows the pay button. "0" or "-3" hides
                // the button, and the text is still shown.
                if (Float.parseFloat(arrearageMoeny) > 0) {
                    mArrearageMoeny = arrearageMoeny;
                    mTvArrearageMmoney.setTextColor(0xffff0000);
                    mTvPayOnline.setVisibility(View.VISIBLE);// 立即支付
                } else {
                    mTvPayOnline.setVisibility(View.GONE);// 立即支付
                }
                mTvArrearageMmoney.setText(arrearageMoeny);
            }

            // The approval status gets its own label and background colour for the three known
            // values. Any other non-empty value is shown as is on the default colour, and a
            // flagged value hides the badge.
            String status = mData.get("CLUBCARD_APPROVESTATUS");// 优惠审批状态
            if (AndroidTools.checkIfNULL(status)) {
                mTvDiscountStatus.setVisibility(View.GONE);
            } else {
                int color = 0xff000000;
                String commStatus = status;
                if ("Accept".equals(status)) {
                    color = 0xff1AB394;
                    commStatus = "已批准";
                } else if ("Refuse".equals(status)) {
                    color = 0xffED5565;
                    commStatus = "已拒绝";
                } else if ("Waiting".equals(status)) {
                    color = 0xfff8ac59;
                    commStatus = "待批准";
                }
                mTvDiscountStatus.setVisibility(View.VISIBLE);
                mTvDiscountStatus.setBackgroundColor(color);
                mTvDiscountStatus.setText(commStatus);
            }
        } else {
            CroutonUtil.showCrouton(this, "获取数据为空！", 1);
        }
    }

    /**
     * Parses the GetClubCardDetail reply into the static mData and sets mRetCode and
     * mErrorMessage. The returned map is always a new empty one, so callers read mData instead.
     * When the reply is null, mData and mErrorMessage keep their values from the previous call,
     * and mRetCode is cleared.
     */
    public static HashMap<String, String> getSoapResult(String methodName, String nameSpace[], String values[]) {
        HashMap<String, String> result = new HashMap<String, String>();
        mRetCode = null;
        // This call is made from GetClubCardDetailAsyncTask.doInBackground, so the request runs
        // off the UI thread. Because mRetCode was cleared just before it, a null reply also
        // reports failure.
        SoapObject detail = ServerRequestApi.doSoapRequest(methodName, nameSpace, values);
        if (detail != null) {
            try {
                // The reply must hold a first child with VALUE, ERRORMESSAGE and CLUBCARD. A
                // missing node or failed cast goes to the catch below, which clears mRetCode and
                // keeps whatever else was assigned before it.
                SoapObject soapChilds = (SoapObject) detail.getProperty(0);
                mRetCode = soapChilds.getProperty("VALUE").toString();
                mErrorMessage = soapChilds.getProperty("ERRORMESSAGE").toString();
                SoapObject item = (SoapObject) soapChilds.getProperty("CLUBCARD");
                // The existing map is cleared rather than replaced, so references to mData keep
                // seeing the latest card.
                if (mData != null)
                    mData.clear();
                else
                    mData = new HashMap<String, String>();
                mData.put("CLUBCARD_GUID", item.getPropertyAsString("CLUBCARD_GUID"));
                mData.put("CARDKIND_NAME", item.getPropertyAsString("CARDKIND_NAME"));
                mData.put("CLUBCARD_UNIQUEID", item.getPropertyAsString("CLUBCARD_UNIQUEID"));
                mData.put("CLUBCARD_REMAININGDAYS", item.getPropertyAsString("CLUBCARD_REMAININGDAYS"));
                mData.put("CLUBCARD_REMAININGTIMES", item.getPropertyAsString("CLUBCARD_REMAININGTIMES"));
                mData.put("CLUBCARD_SUBJECTNUM", item.getPropertyAsString("CLUBCARD_SUBJECTNUM"));
                mData.put("CLUBCARD_STOPDAYS", item.getPropertyAsString("CLUBCARD_STOPDAYS"));
                mData.put("CLUBCARD_STOPTIMES", item.getPropertyAsString("CLUBCARD_STOPTIMES"));
                mData.put("CLUBCARD_STARTDATE", item.getPropertyAsString("CLUBCARD_STARTDATE"));
                mData.put("CLUBCARD_INTROID", item.getPropertyAsString("CLUBCARD_INTROID"));
                mData.put("CLUBCARD_DISCOUNT", item.getPropertyAsString("CLUBCARD_DISCOUNT"));
                mData.put("CLUBCARD_MONEY", item.getPropertyAsString("CLUBCARD_MONEY"));
                mData.put("CLUBCARD_FINALMONEY", item.getPropertyAsString("CLUBCARD_FINALMONEY"));
                mData.put("CLUBCARD_STATE", item.getPropertyAsString("CLUBCARD_STATE"));
                mData.put("LAST_USE_TIME", item.getPropertyAsString("LAST_USE_TIME"));
                mData.put("CLUBCARD_COMMENT", item.getPropertyAsString("CLUBCARD_COMMENT"));
                mData.put("CLUBCARD_SEARCHID", item.getPropertyAsString("CLUBCARD_SEARCHID"));
                mData.put("CLUBCARD_DISCNT", item.getPropertyAsString("CLUBCARD_DISCNT"));
                mData.put("CLUBCARD_APPROVESTATUS", item.getPropertyAsString("CLUBCARD_APPROVESTATUS"));
                mData.put("CLUBCARD_AMOUNT", item.getPropertyAsString("CLUBCARD_AMOUNT"));
                mData.put("CLUBCARD_BALANCE", item.getPropertyAsString("CLUBCARD_BALANCE"));

            } catch (Exception e) {
                mRetCode = null;
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Takes four string parameters in the order card guid, club guid, consultant guid and token.
     * It returns true only when the reply's VALUE is "0".
     */
    private class GetClubCardDetailAsyncTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            AndroidTools.showProgressDialog(CardInfoActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                showClassDetails();
            } else {
                // On failure the crouton shows mErrorMessage. After a null reply this still holds
                // the message from an earlier call, or null if no reply has been parsed yet.
                CroutonUtil.showCrouton(CardInfoActivity.this, mErrorMessage, 2);
            }
            // The progress dialog shown in onPreExecute is dismissed on both the success and the
            // failure path.
            AndroidTools.cancleProgressDialog(CardInfoActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String nameSpace[] = { "clubcardGuid", "clubGuid", "consultantGuid", "token" };
            String values[] = { params[0], params[1], params[2], params[3] };
            getSoapResult("GetClubCardDetail", nameSpace, values);

            return ("0".equals(mRetCode)) ? true : false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 1. 创建订单
    private class CreatePayment extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(CardInfoActivity.this);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Cleared first so that a failed request cannot leave an earlier order in place for
            // the QR and status steps.
            mPayment = null;
            String nameSpace[] = { "objectGuid", "orderType", "orderValue", "undiscountAmount", "clubGuid",
                    "memberGuid", "token" };
            String values[] = { params[0], params[1], params[2], params[3], params[4], params[5], params[6] };
            String result = ServerRequestApi.doSoapRequestToJson("CreateOrderForObject", nameSpace, values);
            Log.e("doInBackground", "请求的结果:" + result);
            if (!TextUtils.isEmpty(result)) {
                try {
                    // mPayment belongs to the activity and outlives this task. The QR and query
                    // steps read the order number from it. A blank or unparsable reply leaves
                    // mPayment null.
                    mPayment = JacksonUtils.json2pojo(result, CreateOrderForObject.class);
                    Log.e("doInBackground", "创建订单");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AndroidTools.cancleProgressDialog(CardInfoActivity.this);
            // When the order could not be created or parsed, the progress dialog is closed and
            // nothing else happens: no message is shown.
            if (mPayment != null && mPayment.getResult() != null) {
                final CreateOrderForObject.Result result = mPayment.getResult();
                DialogUtils.showSelectPayDialog(CardInfoActivity.this, result.getOuttradeno(), result.getOrdervalue(), true,
                        new DialogUtils.DialogItemClickLister() {
                            @Override
                            public void onItemClick(int position) {
                                // List position 0 sends trade way "7" and position 1 sends "6".
                                // Any other position keeps the "7" default.
                                String pay = "7";
                                if (position == 0) {
                                    pay = "7";
                                } else if (position == 1) {
                                    pay = "6";
                                }
                                // The arguments map to outTradeNo, orderType "1", tradeWay,
                                // memberGuid and token, in the order built in
                                // GetPayCodeTask.doInBackground.
                                new GetPayCodeTask().execute(result.getOuttradeno(), "1", pay, Constant.GUID, Constant.UTOKEN);
                            }
                        });
            }
        }
    }

    // 2. 获取订单的二维码
    private class GetPayCodeTask extends AsyncTask<String, Void, Void> {
        /**
         * A field of the task instance, and each selection starts a new task, so it is null unless
         * this run parsed a reply.
         */
        private GetOrderQRCode mOrderQRCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(CardInfoActivity.this);
        }

        @Override
        protected Void doInBackground(String... params) {
            String nameSpace[] = { "outTradeNo", "orderType", "tradeWay", "memberGuid", "token" };
            String values[] = { params[0], params[1], params[2], params[3], params[4] };
            String result = ServerRequestApi.doSoapRequestToJson("GetOrderQRCode", nameSpace, values);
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
            AndroidTools.cancleProgressDialog(CardInfoActivity.this);
            if (mOrderQRCode != null && mOrderQRCode.getResult() != null) {
                String result = mOrderQRCode.getResult().getQrcode();

                Bitmap qrCodeBitmap = null;
                try {
                    // The QR payload is encoded with a size argument of 500. If encoding throws
                    // WriterException, the bitmap stays null.
                    qrCodeBitmap = EncodingHandler.createQRCode(result, 500);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
                // A null bitmap still reaches the code dialog below after the failure crouton, so
                // the member can confirm or cancel either way.
                if (qrCodeBitmap == null) {
                    CroutonUtil.showCrouton(CardInfoActivity.this, "二维码生成失败", 1);
                }
                // 显示二维码
                DialogUtils.showAliPayCodeDialog(CardInfoActivity.this, qrCodeBitmap, false, new DialogUtils.DialogListener() {
                    @Override
                    public void dialogConfirm(Object... object) {
                        // 查询微信或支付宝里面有没有成功支付
                        if (mPayment != null && mPayment.getResult() != null) {
                            // The order number is read from mPayment rather than from this task,
                            // so the query targets the order most recently created by
                            // CreatePayment.
                            new QueryPayTask().execute(mPayment.getResult().getOuttradeno(), "1", Constant.GUID, Constant.UTOKEN);
                        }
                    }

                    @Override
                    public void dialogCancel() {
                        // Cancelling the code dialog reopens the amount dialog, which lets the
                        // member start a new order.
                        payOnlineDialog();
                    }
                });
            } else {
                CroutonUtil.showCrouton(CardInfoActivity.this, "二维码生成失败", 1);
            }
        }
    }
    // 3. 查询订单是否支付成功
    private class QueryPayTask extends AsyncTask<String, Void, Void> {
        /**
         * Like the QR result, this is per task instance, so every re-query starts from null.
         */
        private OrderQuery mOrderQuery;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(CardInfoActivity.this);
        }

        @Override
        protected Void doInBackground(String... params) {
            String nameSpace[] = { "outTradeNo", "orderType", "memberGuid", "token" };
            String values[] = { params[0], params[1], params[2], params[3] };
            String result = ServerRequestApi.doSoapRequestToJson("OrderQuery", nameSpace, values);
            Log.e("doInBackground", "result:" + result);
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
            AndroidTools.cancleProgressDialog(CardInfoActivity.this);
            // With no parsed result the status stays empty, matches none of the branches, and
            // keeps the default "not received yet" tip.
            String status = "";
            if (mOrderQuery != null && mOrderQuery.getResult() != null) {
                status = mOrderQuery.getResult().getTradeStatus();
            }
            String statusTip = "系统暂未收到相关款项\n若已支付成功，请重新查询";
            boolean isSuccess = false;
            // Only TRADE_SUCCESS and TRADE_FINISHED set isSuccess. The other known statuses just
            // change the tip, and unknown statuses keep the default one.
            if ("TRADE_SUCCESS".equals(status)) {// 订单交易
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

            DialogUtils.showAliPayResultDialog(CardInfoActivity.this, statusTip, isSuccess, true, new DialogUtils.CommonDialogListener() {
                @Override
                public void onConfirm() {
                    if (mPayment != null && mPayment.getResult() != null) {
                        // Confirming runs another query on the same order, so the member can keep
                        // checking until they cancel.
                        new QueryPayTask().execute(mPayment.getResult().getOuttradeno(), "1", Constant.GUID, Constant.UTOKEN);
                    }
                }

                // Cancelling reloads the card from the server, so arrears paid in the meantime
                // clear the red highlight and hide the pay button.
                @Override
                public void onCancel() {
                    // 刷新数据
                    new GetClubCardDetailAsyncTask().execute(mClubCardGuid, "", Constant.GUID, Constant.UTOKEN);
                }
            });
        }
    }
}
