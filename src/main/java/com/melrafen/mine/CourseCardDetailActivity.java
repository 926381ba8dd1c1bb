/*
 * Shows one course card's details from the server and lets the member pay an owed balance by QR
 * code. Each onResume restores the login values if needed and runs GetCardDetailAsyncTask, whose
 * result map mData fills the views in showWidgets. When the owed amount is above zero, the
 * pay-online link appears. Tapping it opens an amount dialog, then CreatePayment creates an order
 * into mPayment, GetPayCodeTask fetches a QR code for the chosen pay method, and QueryPayTask
 * checks the trade status. These tasks are chained through dialog callbacks, and the later ones
 * read the order number from the shared mPayment field, so they depend on CreatePayment having
 * filled it.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.bean.CreateOrderForObject;
import com.melrafen.bean.GetOrderQRCode;
import com.melrafen.bean.OrderQuery;
import com.melrafen.book.BookPTActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.EncodingHandler;
import com.melrafen.utils.JacksonUtils;
import com.melrafen.utils.LogUtils;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.HashMap;

/**
 * 我的 - 课程卡卡详情
 */
public class CourseCardDetailActivity extends BaseActivity implements OnClickListener {

    /**
     * Starts false and is set only when a detail fetch fails, in the background step;
     * onPostExecute passes it to tokenInvaidToOtherAct.
     */
    private boolean isTokenInvalid = false;

    /**
     * The three ids are read once from intent extras in onCreate and are null when the caller
     * leaves an extra out.
     */
    private String mCardGuid;
    private String mClubGuid;
    private String mMemberGuid;
    /**
     * Assigned only in showWidgets, when CLASSCARD_AMOUNT parses above zero; it is the preset
     * amount in the payment dialog.
     */
    private String mArrearageMoeny;     // 欠账金额
    /**
     * Kept so that each reload can first undo the red highlight before deciding on it again.
     */
    private ColorStateList mArrearageDefaultColor;
    private Intent intent;

    /**
     * Keys are the names in mPropertyArray of GetCardDetailAsyncTask. The map is written on the
     * background thread and read in showWidgets on the UI thread after onPostExecute.
     */
    private HashMap<String, String> mData;
    /**
     * Holds the latest created order; GetPayCodeTask's and QueryPayTask's dialogs read its trade
     * number for status queries.
     */
    private CreateOrderForObject mPayment;  //线上刷卡生成订单bean

    private TextView mTvCardName, mTvCardTime, mTvCardClub, mTvCardId, mTvCourseHour, mTvCourseTiwce, mTvCardStateTitle,
            mTvPayOnline, mTvContractNum, mTvPerPrice, mTvStandPrice, mTvDiscountMoney, mTvDiscountStatus,
            mTvPrivilegeMoney, mTvFinalMoney, mTvArrearageMmoney;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_card_detail);
        changeSkin(findViewById(R.id.title));

        // clubGuid goes only into order creation and memberGuid only to the history screen; the
        // detail request uses Constant.GUID instead.
        mClubGuid = getIntent().getStringExtra("clubGuid");
        mCardGuid = getIntent().getStringExtra("cardGuid");
        mMemberGuid = getIntent().getStringExtra("memberGuid");

        // initWidget must run first, since clearWidgetsData writes to the fields it assigns.
        initWidget();
        clearWidgetsData();
    }

    private void initWidget() {
        mTvCardName = (TextView) findViewById(R.id.tv_card_name);
        mTvCardTime = (TextView) findViewById(R.id.tv_card_time);
        mTvCardId = (TextView) findViewById(R.id.tv_card_id);
        mTvCardClub = (TextView) findViewById(R.id.tv_card_club);

        mTvCourseHour = (TextView) findViewById(R.id.tv_card_numbder1);
        mTvCourseTiwce = (TextView) findViewById(R.id.tv_card_numbder2);
        mTvCardStateTitle = (TextView) findViewById(R.id.tv_card_state_title);

        mTvPayOnline = (TextView) findViewById(R.id.tv_pay_online);

        mTvContractNum = (TextView) findViewById(R.id.tv_contract_num);
        mTvPerPrice = (TextView) findViewById(R.id.tv_per_course_price);
        mTvStandPrice = (TextView) findViewById(R.id.tv_stand_money);
        mTvDiscountMoney = (TextView) findViewById(R.id.tv_discount_money);
        mTvDiscountStatus = (TextView) findViewById(R.id.tv_discount_status);
        mTvPrivilegeMoney = (TextView) findViewById(R.id.tv_privilege_money);
        mTvFinalMoney = (TextView) findViewById(R.id.tv_final_money);
        mTvArrearageMmoney = (TextView) findViewById(R.id.tv_arrearage_money);
        // Captured after the view is found and before any red color is applied, so it holds the
        // layout's own colors.
        mArrearageDefaultColor = mTvArrearageMmoney.getTextColors();

        findViewById(R.id.layout_private).setOnClickListener(this);
        findViewById(R.id.btnLook).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        mTvPayOnline.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // If the shared GUID or UTOKEN is still empty after initServerData, both are reloaded from
        // saved preferences before the request uses them.
        Constant.initServerData(getApplicationContext());
        if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
            Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
        }
        // Runs on every resume, so returning from the history, booking or payment screens reloads
        // the card.
        new GetCardDetailAsyncTask().execute(mCardGuid, Constant.GUID, Constant.UTOKEN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 初始化显示
     */
    private void clearWidgetsData() {
        // Only these six views are blanked; the club and money views keep their layout text until
        // showWidgets runs.
        mTvCardName.setText("");
        mTvCardTime.setText("");
        mTvCardId.setText("");
        mTvCourseHour.setText("");
        mTvCourseTiwce.setText("");
        mTvCardStateTitle.setText("");
    }

    /**
     * 显示组件信息
     */
    private void showWidgets() {

        // 课程卡名称
        String str = mData.get("NAME");
        mTvCardName.setText(AndroidTools.checkIfNULL(str) ? "" : str);
        // 有效期
        str = mData.get("EXPIRATION_TIME");
        // A missing date leaves an empty string; a present one gets the prefix, so the check on
        // the next line only passes text through.
        str = AndroidTools.checkIfNULL(str) ? "" : "有效期至:" + mData.get("EXPIRATION_TIME");
        mTvCardTime.setText(AndroidTools.checkIfNULL(str) ? "" : str);
        // 卡号
        str = mData.get("UNIQUE_ID");
        mTvCardId.setText(AndroidTools.checkIfNULL(str) ? "" : str);
        // 所属俱乐部
        str = mData.get("MADE_CLUB_NAME");
        mTvCardClub.setText(AndroidTools.checkIfNULL(str) ? "" : str);

        //课时
        String remain = mData.get("CLASS_REMAIN_NUM");
        String total = mData.get("CLASS_NUM");
        // Missing counts fall back to "0"; for example remain "3" and total "10" show "3节/10节".
        remain = AndroidTools.checkIfNULL(remain) ? "0" : remain;
        total = AndroidTools.checkIfNULL(total) ? "0" : total;
        str = remain + "节/" + total + "节";
        mTvCourseHour.setText(str);
        //次数
        remain = mData.get("ORDER_REMAIN_NUM");
        total = mData.get("ORDER_NUM");
        remain = AndroidTools.checkIfNULL(remain) ? "0" : remain;
        total = AndroidTools.checkIfNULL(total) ? "0" : total;
        str = remain + "次/" + total + "次";
        mTvCourseTiwce.setText(str);
        //状态
        str = mData.get("STATE");
        // Only the exact code "0" shows as valid; null or any other value shows as invalid.
        mTvCardStateTitle.setText("0".equals(str) ? "有效" : "无效");

        // 合同号
        str = mData.get("CLASSCARD_SEARCHID");
        mTvContractNum.setText(AndroidTools.checkIfNULL(str) ? "" : str);

        // 每课时单价
        str = mData.get("PRICE");
        // The per-hour unit is appended only when a price is present.
        mTvPerPrice.setText(AndroidTools.checkIfNULL(str) ? "" : str + "元/课时");

        // 标准金额
        str = mData.get("MONEY");
        mTvStandPrice.setText(AndroidTools.checkIfNULL(str) ? "" : str);

        // 优惠金额
        str = mData.get("CLASSCARD_DISCNT");
        mTvDiscountMoney.setText(AndroidTools.checkIfNULL(str) ? "" : str);

        // 特权抵扣金额
        str = mData.get("CLASSCARD_BALANCE");
        mTvPrivilegeMoney.setText(AndroidTools.checkIfNULL(str) ? "" : str);

        // 最终金额
        str = mData.get("FINALMONEY");
        mTvFinalMoney.setText(AndroidTools.checkIfNULL(str) ? "" : str);

        //欠款

        str = mData.get("CLASSCARD_AMOUNT");
        // Reset first because showWidgets runs again on each resume; a card that was owed earlier
        // would otherwise stay red.
        mTvArrearageMmoney.setTextColor(mArrearageDefaultColor);
        // Missing amount shows "0.00" and hides the link; a value above zero, such as "120.50", is
        // stored, turns red and shows the link; zero or below shows as is with the link hidden.
        if (AndroidTools.checkIfNULL(str)) {
            str = "0.00";
            mTvPayOnline.setVisibility(View.GONE);
        } else if (Float.parseFloat(str) > 0) {
            mArrearageMoeny = str;
            mTvArrearageMmoney.setTextColor(Color.RED);
            mTvPayOnline.setVisibility(View.VISIBLE);
        } else {
            mTvPayOnline.setVisibility(View.GONE);
        }
        mTvArrearageMmoney.setText(str);

        str = mData.get("CLASSCARD_APPROVESTATUS");

        // Black stays as the background for any status other than the three below, which shows the
        // raw server text.
        int color = Color.BLACK;
        if (AndroidTools.checkIfNULL(str)) {
            mTvDiscountStatus.setVisibility(View.GONE);
        } else {
            mTvDiscountStatus.setVisibility(View.VISIBLE);
            // The colors are ARGB ints with full alpha.
            if ("Accept".equals(str)) {
                color = 0xff1ab394;
                str = "已批准";
            } else if ("Refuse".equals(str)) {
                color = 0xffed5565;
                str = "已拒绝";
            } else if ("Waiting".equals(str)) {
                color = 0xfff8ac59;
                str = "待批准";
            }
            mTvDiscountStatus.setBackgroundColor(color);
            mTvDiscountStatus.setText(str);
        }

    }

    @Override
    public void onClick(View v) {
        // Each case below matches a view whose listener was set in initWidget.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_pay_online:
                payOnlineDialog();
                break;
            case R.id.btnLook:
                // The history screen gets both the card id and the member id from the launching
                // intent.
                intent = new Intent(CourseCardDetailActivity.this, CourseCardUserHistoryActivity.class);
                intent.putExtra("cardGuid", mCardGuid);
                intent.putExtra("memberGuid", mMemberGuid);
                LogUtils.i("memberGuid:2" + mMemberGuid);
                startActivity(intent);
                break;
            case R.id.layout_private:
                // The booking screen is told through ACTIVITY_FROM which screen opened it, along
                // with the card id.
                intent = new Intent(CourseCardDetailActivity.this, BookPTActivity.class);
                intent.putExtra(Constant.ACTIVITY_FROM, "CourseCardDetailActivity");
                intent.putExtra("cardGuid", mCardGuid);
                startActivity(intent);
                break;
        }
    }

    /**
     * 在线付款
     */
    private void payOnlineDialog() {
        // Opens the amount dialog prefilled with mArrearageMoeny; it is also reopened when the QR
        // dialog is cancelled, which leads to a new order.
        DialogUtils.showPaymentDialog(CourseCardDetailActivity.this, true, mArrearageMoeny, true, new DialogUtils.DialogListener() {

            @Override
            public void dialogConfirm(Object... parm) {
                // Acts only when the dialog returns exactly one value, which is cast to the amount
                // string.
                if (parm != null && parm.length == 1) {
                    // Arguments are positional and must match the propertys order in
                    // CreatePayment: card id as object, type "2", amount, "0", club, member,
                    // token.
                    String amount = (String) parm[0];
                    // 生成付款订单
                    new CreatePayment().execute(mCardGuid, "2", amount, "0", mClubGuid,
                            Constant.GUID, Constant.UTOKEN);
                }
            }

            @Override
            public void dialogCancel() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 在服务器获取课程卡信息
     */
    class GetCardDetailAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // The params order is the one passed to execute: card id, member id, token.
            String[] propertyArray = new String[]{"cardGuid", "memberGuid", "token"};
            String[] valueArray = new String[]{params[0], params[1], params[2]};
            // Each name here becomes a key in mData if the response holds it.
            String[] mPropertyArray = new String[]{"NAME", "UNIQUE_ID", "CLASS_NUM", "CLASS_REMAIN_NUM", "ORDER_NUM",
                    "ORDER_REMAIN_NUM", "MADE_CLUB_NAME", "EXPIRATION_TIME", "STATE", "MONEY", "FINALMONEY",
                    "PRICE", "CLASSCARD_DISCNT", "CLASSCARD_APPROVESTATUS", "CLASSCARD_AMOUNT", "CLASSCARD_BALANCE", "CLASSCARD_SEARCHID"};
            mData = AndroidTools.getSoapResult("GetCardDetail", propertyArray,
                    valueArray, mPropertyArray, 2);
            // A null or empty map counts as failure; the same request is then passed to
            // checkIsTokenValid and its answer is kept for onPostExecute.
            if (mData != null && mData.size() > 0) {
                return true;
            } else {
                isTokenInvalid = AndroidTools.checkIsTokenValid("GetCardDetail", propertyArray, valueArray, 2);
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success the views are filled. On failure a message shows only when
            // Constant.isDebug is set, and then the token check may move to another screen. The
            // progress dialog is closed in both cases.
            if (result) {
                showWidgets();
            } else {
                if (Constant.isDebug) {
                    CroutonUtil.showCrouton(CourseCardDetailActivity.this, "暂无该课程卡数据，请返回上页重试!", 2);
                }
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, CourseCardDetailActivity.this);

            }
            AndroidTools.cancleProgressDialog(CourseCardDetailActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opened here is closed at the end of onPostExecute.
            AndroidTools.showProgressDialog(CourseCardDetailActivity.this);
        }

    }

    /**
     * 生成产品的付款订单
     */
    private class CreatePayment extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(CourseCardDetailActivity.this);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Seven names matched by position with the seven values below.
            String[] propertys = new String[]{"objectGuid", "orderType", "orderValue", "undiscountAmount", "clubGuid", "memberGuid", "token"};
            String[] values = new String[]{params[0], params[1], params[2], params[3], params[4], params[5], params[6]};
            // Cleared before the request so an empty response or a parse failure leaves null
            // rather than an older order.
            mPayment = null;
            String jsonStr = ServerRequestApi.doSoapRequestToJson("CreateOrderForObject", propertys, values);
            // An empty response or a parsing exception leaves mPayment null.
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    mPayment = JacksonUtils.json2pojo(jsonStr, CreateOrderForObject.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            AndroidTools.cancleProgressDialog(CourseCardDetailActivity.this);
            // When there is no order result, only the progress dialog is closed and nothing else
            // is shown.
            if (mPayment != null && mPayment.getResult() != null) {

                final CreateOrderForObject.Result result1 = mPayment.getResult();
                // The pay-method dialog shows the order's trade number and value from result1.
                DialogUtils.showSelectPayDialog(CourseCardDetailActivity.this, result1.getOuttradeno()
                        , result1.getOrdervalue(), true, new DialogUtils.DialogItemClickLister() {

                            @Override
                            public void onItemClick(int position) {
                                // Position 0 gives "7" and position 1 gives "6"; any other
                                // position keeps the default "7".
                                String type = "7";
                                switch (position) {

                                    case 0:
                                        type = "7";
                                        break;

                                    case 1:
                                        type = "6";
                                        break;

                                    default:
                                        break;
                                }
                                // Uses the same order type "2" as the created order, with the
                                // member and token from Constant.
                                new GetPayCodeTask().execute(result1.getOuttradeno(), "2", type, Constant.GUID, Constant.UTOKEN);
                            }
                        });
            }
        }
    }

    /**
     * 获取刷卡的二维码地址
     */
    private class GetPayCodeTask extends AsyncTask<String, Void, Void> {

        /**
         * Per-task result; stays null when the response is empty or fails to parse.
         */
        private GetOrderQRCode mOrderQRCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(CourseCardDetailActivity.this);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Five names matched by position with the five values below.
            String[] propertys = new String[]{"outTradeNo", "orderType", "tradeWay", "memberGuid", "token"};
            String[] values = new String[]{params[0], params[1], params[2], params[3], params[4]};
            String jsonStr = ServerRequestApi.doSoapRequestToJson("GetOrderQRCode", propertys, values);
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    mOrderQRCode = JacksonUtils.json2pojo(jsonStr, GetOrderQRCode.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            AndroidTools.cancleProgressDialog(CourseCardDetailActivity.this);
            // The QR text from the server is encoded into a 500-pixel bitmap.
            if (mOrderQRCode != null && mOrderQRCode.getResult() != null) {
                String content = mOrderQRCode.getResult().getQrcode();
                Bitmap qrCode = null;
                try {
                    qrCode = EncodingHandler.createQRCode(content, 500);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
                // A failed encode shows a message, and the dialog below still opens with the null
                // bitmap.
                if (qrCode == null) {
                    CroutonUtil.showCrouton(CourseCardDetailActivity.this, "二维码生成失败", 1);
                }
                DialogUtils.showAliPayCodeDialog(CourseCardDetailActivity.this, qrCode, false, new DialogUtils.DialogListener() {

                    @Override
                    public void dialogConfirm(Object... param) {
                        // Confirm queries the status with mPayment's trade number, which is the
                        // same order the QR code was made for; cancel returns to the amount
                        // dialog.
                        if (mPayment != null && mPayment.getResult() != null) {
                            new QueryPayTask().execute(mPayment.getResult().getOuttradeno(), "2", Constant.GUID, Constant.UTOKEN);
                        }
                    }

                    @Override
                    public void dialogCancel() {
                        payOnlineDialog();
                    }
                });

            } else {
                // Shown when the response was empty, failed to parse or held no result.
                CroutonUtil.showCrouton(CourseCardDetailActivity.this, "二维码生成失败", 1);
            }
        }

    }

    /**
     * 查询支付结果
     */
    private class QueryPayTask extends AsyncTask<String, Void, Void> {

        /**
         * Per-task result; null when the response is empty or fails to parse.
         */
        private OrderQuery mOrderQuery;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(CourseCardDetailActivity.this);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Four names matched by position with the four values below.
            String[] propertys = new String[]{"outTradeNo", "orderType", "memberGuid", "token"};
            String[] values = new String[]{params[0], params[1], params[2], params[3]};
            String jsonStr = ServerRequestApi.doSoapRequestToJson("OrderQuery", propertys, values);
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    mOrderQuery = JacksonUtils.json2pojo(jsonStr, OrderQuery.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            AndroidTools.cancleProgressDialog(CourseCardDetailActivity.this);
            // Stays empty when there is no result, which falls through to the default message
            // below.
            String status = "";
            if (mOrderQuery != null && mOrderQuery.getResult() != null) {
                status = mOrderQuery.getResult().getTradeStatus();
            }
            // Covers the empty status and any status not named below.
            String msg = "系统暂未收到相关款项\n若已支付成功，请重新查询";
            boolean isSuccess = false;
            // Only TRADE_SUCCESS and TRADE_FINISHED set isSuccess; the other known statuses just
            // change the message.
            if ("TRADE_SUCCESS".equals(status)) {
                msg = "交易成功";
                isSuccess = true;
            } else if ("TRADE_FINISHED".equals(status)) {
                msg = "交易结束，不可退款";
                isSuccess = true;
            } else if ("WAIT_BUYER_PAY".equals(status)) {
                msg = "交易已创建，等待买家付款";
            } else if ("TRADE_CLOSED".equals(status)) {
                msg = "未付款交易超时关闭，或支付完成后全额退款";
            } else if ("WAIT_SCAN".equals(status)) {
                msg = "买家尚未扫描二维码";
            }
            // Confirm runs a new QueryPayTask for the same order, so the user can keep checking.
            // Cancel reloads the card details so the owed amount and the pay link are shown again.
            DialogUtils.showAliPayResultDialog(CourseCardDetailActivity.this, msg, isSuccess, true, new DialogUtils.CommonDialogListener() {

                @Override
                public void onConfirm() {
                    if (mPayment != null && mPayment.getResult() != null) {
                        new QueryPayTask().execute(mPayment.getResult().getOuttradeno(), "2", Constant.GUID, Constant.UTOKEN);
                    }
                }

                @Override
                public void onCancel() {
                    new GetCardDetailAsyncTask().execute(mCardGuid, Constant.GUID, Constant.UTOKEN);
                }
            });
        }

    }

}
