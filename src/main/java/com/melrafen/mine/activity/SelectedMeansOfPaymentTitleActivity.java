/*
 * Lets the user pay for a bean order with either Alipay or WeChat Pay, using the bean count and
 * price passed in the starting intent. For Alipay, PayBeanOrderAysnTask gets a PAY_URL from the
 * PayBeanOrder SOAP call. A worker thread then runs the blocking PayTask and posts its result to
 * mHandler, which shows it and starts GetMemberInfoAsyncTask to refresh the bean balance. For
 * WeChat, WXPayAsyncTask places an order through UFPay, and its onPostExecute signs and sends a
 * PayReq. The WeChat outcome arrives later as the static error code in WXPayEntryActivity, which
 * onResume reads and resets to -4; isFirst tracks whether a WeChat request is outstanding.
 */
package com.melrafen.mine.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.melrafen.Enum.GoodsType;
import com.melrafen.Enum.PayWay;
import com.melrafen.R;
import com.melrafen.activity.BaseTitleActivity;
import com.melrafen.bean.WXPay;
import com.melrafen.more.BeansActivity;
import com.melrafen.more.alipay.Result;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.JacksonUtils;
import com.melrafen.utils.LogUtils;
import com.melrafen.utils.MD5Util;
import com.melrafen.utils.SoapUtil;
import com.melrafen.utils.StringUtil;
import com.melrafen.utils.SystemUtil;
import com.melrafen.utils.TimeUtils;
import com.melrafen.wxapi.WXPayEntryActivity;

import java.util.HashMap;

/**
 * 选择支付方式Activity
 */
public class SelectedMeansOfPaymentTitleActivity extends BaseTitleActivity {

    @ViewInject(R.id.btn_selectMeansOfPayment_ImmediatePayment)
    private Button btn_selectMeansOfPayment_ImmediatePayment;

    @ViewInject(R.id.rl_selectMeansOfPayment_ZFBPay)
    private RelativeLayout rl_selectMeansOfPayment_ZFBPay;
    /**
     * The two checkboxes behave as a radio pair: onCreate and every row click leave exactly one of
     * them checked, and the pay button reads only the Alipay one.
     */
    @ViewInject(R.id.cb_selectMeansOfPayment_ZFBPayCheck)
    private CheckBox cb_selectMeansOfPayment_ZFBPayCheck;

    @ViewInject(R.id.rl_selectMeansOfPayment_WXPay)
    private RelativeLayout rl_selectMeansOfPayment_WXPay;
    @ViewInject(R.id.cb_selectMeansOfPayment_WXPayCheck)
    private CheckBox cb_selectMeansOfPayment_WXPayCheck;

    @ViewInject(R.id.tv_selectMeansOfPayment_OrderDetails)
    private TextView tv_selectMeansOfPayment_OrderDetails;
    @ViewInject(R.id.tv_selectMeansOfPayment_OrderAmount)
    private TextView tv_selectMeansOfPayment_OrderAmount;


    // put参数
    private String beans_number;
    /**
     * Only displayed in the amount label; the orders are placed with the bean count, not with this
     * amount.
     */
    private String money;

    // 全局参数定义
    private HashMap<String, String> memData;
    /**
     * Both are written in PayBeanOrderAysnTask's background thread and read in its onPostExecute;
     * PAY_URL is also read by the Alipay worker thread.
     */
    private String retCode;
    private String PAY_URL;
    private String errCode;
    /**
     * Set in WXPayAsyncTask.doInBackground from the UFPay JSON and read in onPostExecute; stays
     * unchanged when no IP is found or parsing throws.
     */
    private WXPay wxPay;    //微信支付对象

    // 全局变量
    private boolean isTokenInvalid = false;

    /**
     * Message codes for mHandler; both lead to the same handling.
     */
    private static final int RQF_PAY = 1;
    private static final int RQF_LOGIN = 2;
    /**
     * False only between sending a WeChat PayReq and the next onResume, so a resume with no WeChat
     * result counts as an abandoned payment only after a request was sent.
     */
    private boolean isFirst = true;
    
    /**
     * Captured at construction; cast to Activity for the Crouton calls in WXPayAsyncTask.
     */
    private Context context = SelectedMeansOfPaymentTitleActivity.this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("支付订单");
        View view = View.inflate(this, R.layout.select_meansof_payment, null);
        fillView(view);
        // Must follow fillView so the annotated views exist in the hierarchy, and must precede any
        // use of the injected fields below.
        ViewUtils.inject(this);

        // 获取传参
        beans_number = getIntent().getStringExtra("beans");
        money = getIntent().getStringExtra("money");
        tv_selectMeansOfPayment_OrderDetails.setText("订单详情：" + beans_number + "颗健身豆");
        tv_selectMeansOfPayment_OrderAmount.setText("订单金额：￥"+money);

        // 默认显示
        cb_selectMeansOfPayment_ZFBPayCheck.setChecked(true);
        // Alipay is the default choice, so pressing pay without touching the rows takes the Alipay
        // path.
        cb_selectMeansOfPayment_WXPayCheck.setChecked(false);

        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the code stored by WXPayEntryActivity; -4 is the value this screen writes back
        // after handling a result, so it marks "nothing new to report".
        errCode = ""+WXPayEntryActivity.getErrCode();
        LogUtils.e(errCode);
        // 判断微信是否有返回值
        if (!errCode.equals("-4")){
            String msg = "";
            String okText = "";
            // For example "0" shows a success dialog, "-2" a user-cancel dialog, and any other
            // code such as "-1" a failure dialog whose button reads "reorder".
            if (errCode.equals("0")){
                msg = "购买成功！";
                okText = "确定";
            }else if (errCode.equals("-2")){
                msg = "用户取消！";
                okText = "确定";
            }else {
                msg = "购买失败！";
                okText = "重新下单!";
            }

            String title = "支付结果";
            DialogUtils.showCommonDialog(SelectedMeansOfPaymentTitleActivity.this, title, msg, okText, "", true, false, new DialogUtils.CommonDialogListener() {
                @Override
                public void onConfirm() {
                    // Every outcome's confirm button leaves for BeansActivity and closes this
                    // screen.
                    Intent intent = new Intent(SelectedMeansOfPaymentTitleActivity.this, BeansActivity.class);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onCancel() {

                }
            });

            // Resetting the shared code prevents the same result from showing a second dialog on a
            // later resume.
            WXPayEntryActivity.setErrCode(-4);
            isFirst = true;
        }else {
            // Reached when returning from WeChat without a result code, but only after a request
            // was sent; isFirst is set back so the notice appears once.
            if (!isFirst){
                CroutonUtil.showCrouton(SelectedMeansOfPaymentTitleActivity.this,"用户中途取消支付！",3);
                isFirst = true;
            }
        }

    }

    /**
     * The activity itself is the listener, so these clicks arrive in onClick below.
     */
    private void setListener()
    {
        rl_selectMeansOfPayment_ZFBPay.setOnClickListener(this);
        rl_selectMeansOfPayment_WXPay.setOnClickListener(this);

        btn_selectMeansOfPayment_ImmediatePayment.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // BaseTitleActivity gets the click first; the switch only acts on this screen's ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_selectMeansOfPayment_ZFBPay:
                cb_selectMeansOfPayment_ZFBPayCheck.setChecked(true);
                cb_selectMeansOfPayment_WXPayCheck.setChecked(false);
                break;
            case R.id.rl_selectMeansOfPayment_WXPay:
                cb_selectMeansOfPayment_ZFBPayCheck.setChecked(false);
                cb_selectMeansOfPayment_WXPayCheck.setChecked(true);
                break;

            case R.id.btn_selectMeansOfPayment_ImmediatePayment:

                // 按所选支付方式下单
                if (cb_selectMeansOfPayment_ZFBPayCheck.isChecked()){
                    // Arguments follow the key order in doInBackground: beanNum, clubGuid (sent as
                    // null), memberGuid, token.
                    new PayBeanOrderAysnTask().execute(new String[]{beans_number, null, Constant.GUID, Constant.UTOKEN});
                }else {
                    // Any state other than Alipay checked means WeChat, since the checkboxes are
                    // kept mutually exclusive.
                    new WXPayAsyncTask().execute();
                }

                break;
            default:
                break;
        }
    }

    /**
     *	功能：PayBeanOrderAysnTask <br>
     *	描述：购买健身豆订单提交异步任务 参数列表：beanNum、clubGuid、memberGuid、token <br>
     */
    private class PayBeanOrderAysnTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            AndroidTools.showProgressDialog(SelectedMeansOfPaymentTitleActivity.this);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // key and value are matched by index, so their orders must stay aligned.
            String[] key = {"beanNum", "clubGuid", "memberGuid", "token"};
            String[] value = {params[0], params[1], params[2], params[3]};
            String[] properties = {"VALUE","PAY_URL"};

            HashMap<String, String> responseDetail = AndroidTools.getSoapResult
                    ("PayBeanOrder", key, value, properties, 1);
            // 判断返回数据结构是否为空
            if (responseDetail != null && responseDetail.size() > 0) {
                retCode = responseDetail.get("VALUE");
                // Only a VALUE of "0" counts as success; a missing VALUE or any other code returns
                // false and leaves PAY_URL as it was.
                if ("0".equals(retCode)){
                    PAY_URL = responseDetail.get("PAY_URL");
                    return true;
                }else {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            AndroidTools.cancleProgressDialog(SelectedMeansOfPaymentTitleActivity.this);
            super.onPostExecute(result);
            // Also rejects a success response that carries no PAY_URL.
            if (result && !AndroidTools.checkIfNULL(PAY_URL)) {
                // 请求参数正常，调起支付宝支付
                new Thread(){
                    @Override
                    public void run() {
                        // PayTask.pay blocks until the Alipay flow finishes, which is why it runs
                        // on its own thread and hands its result to mHandler rather than touching
                        // views.
                        PayTask alipay = new PayTask(SelectedMeansOfPaymentTitleActivity.this);
                        String result = alipay.pay(PAY_URL);
                        Log.i(Constant.DEBUG, "result = " + result);
                        Message msg = new Message();
                        msg.what = RQF_PAY;
                        msg.obj = result;
                        // Sends the raw result string; mHandler runs on the main thread and can
                        // show it.
                        mHandler.sendMessage(msg);
                    }
                }.start();

            } else {
                // 返回Boolean 为false时，请求参数非正常
                CroutonUtil.showCrouton(SelectedMeansOfPaymentTitleActivity.this,
                        "获取秘钥失败，请重试!", 2);
            }
        }
    }

    /**
     * Created during field initialisation on the main thread, so handleMessage runs on the UI
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Parsed before the switch, so every message is expected to carry a String in obj.
            Result resultObj = new Result((String) msg.obj);
            switch (msg.what) {
                case RQF_PAY:
                case RQF_LOGIN: {

                    CroutonUtil.showCrouton(SelectedMeansOfPaymentTitleActivity.this,
                            resultObj.getResult(), 3);
                    // Refreshes the bean balance whatever the pay result text says.
                    new GetMemberInfoAsyncTask().execute(Constant.GUID, Constant.UTOKEN);

                }
                break;
                default:
                    break;
            }
        }
    };


    /**
     *	功能：GetMemberInfoAsyncTask <br>
     *	描述：获取并更新会员信息，只更新余额参数列表：memberGuid、token <br>
     */
    private class GetMemberInfoAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            AndroidTools.cancleProgressDialog(SelectedMeansOfPaymentTitleActivity.this);
            super.onPostExecute(result);
            // On success, BEAN must be present as a decimal integer string, because
            // Integer.parseInt throws a NumberFormatException for null or non-numeric text.
            if (result) {
                // 获取成功
                Constant.MEM_BEAN = Integer.parseInt(memData.get("BEAN"));
            } else {
                // 获取用户信息失败
                if (Constant.isDebug) {
                    CroutonUtil.showCrouton(SelectedMeansOfPaymentTitleActivity.this,
                            "数据读取错误，请重试!", 2);
                }
                // Uses the isTokenInvalid flag computed in doInBackground to decide whether to
                // move to another screen.
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, SelectedMeansOfPaymentTitleActivity.this);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(SelectedMeansOfPaymentTitleActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String[] key = {"memberGuid", "token"};
            String[] value = {params[0], params[1]};
            String[] properties = {"UNIQUE_ID",
                    "NICK_NAME", "REAL_NAME", "BIRTHDAY", "EMAIL",
                    "MOBILE", "SEX", "HIGH", "AVATAR", "AVATAR_VERSION",
                    "BEAN", "SINA_TOKEN", "IS_TRAINER"
            };
            // Stored in the field so onPostExecute can read BEAN after this background step
            // returns.
            memData = AndroidTools.getSoapResult
                    ("GetMemberInfo", key, value, properties, 2);
            // 判断返回数据结构是否为空
            if (memData != null && memData.size() > 0) {
                return true;
            } else {
                // Only an empty or null response triggers the extra call that checks the token;
                // the result feeds tokenInvaidToOtherAct.
                isTokenInvalid = AndroidTools.checkIsTokenValid("GetMemberInfo",
                        key, value, 2);
                return false;
            }
        }
    }

    /**
     * 微信支付异步任务 <br>
     */
    private class WXPayAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Looked up when the task is constructed in onClick, on the main thread.
         */
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(SelectedMeansOfPaymentTitleActivity.this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // 发送服务器请求
            String[] key = {"payWay", "goodsName", "goodsNum", "goodsType",
                    "goodsGuid", "buyerGuid", "ip",
                    "clubGuid", "memberGuid", "token"};

            String ip = "";
            // With WiFi on, the WiFi address is used; otherwise the mobile-network address is
            // used.
            if (wifiManager.isWifiEnabled()){
                ip = SystemUtil.getLocalIPAddressByWIFI(SelectedMeansOfPaymentTitleActivity.this);
            }else {
                ip = SystemUtil.getLocalAddressByGPRS();
            }

            // 未取得有效IP时不下单
            if (!TextUtils.isEmpty(ip) && !ip.equals("0.0.0.0")) {
                // Ten values positionally matching key: pay way, goods name, bean count, goods
                // type, empty goods GUID, buyer GUID, IP, club GUID, member GUID, token.
                String[] value = {PayWay.Weixin.getWay() + "", "健身豆", beans_number + "", GoodsType.Bean.getType() + "",
                        "", Constant.GUID, ip, "00000000-0000-0000-0000-000000000000",
                        Constant.GUID, Constant.UTOKEN};

                for (int i = 0; i < value.length; i++) {
                    Log.e("doInBackground", "value:" + value[i]);
                }

                // Any failure in the call or the JSON mapping is only logged, so onPostExecute
                // then sees whatever wxPay already held.
                try {
                    //使用Jackson将JSON字符串转Object对象
                    wxPay = JacksonUtils.json2pojo(SoapUtil.UFPay("UFPay", key, value), WXPay.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("doInBackground", "UFPay异常：" + e.toString());
                }
            }
            // Success or failure is signalled only through the wxPay field, not the return value.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The progress dialog is closed before any branch, so it is dismissed on failure too.
            AndroidTools.cancleProgressDialog(SelectedMeansOfPaymentTitleActivity.this);
            // 请求服务器订单成功，调起微信SDK
            if (wxPay != null && !StringUtil.isEmpty(wxPay.getReturn_code())) {

                // 创建IWXAPI
                IWXAPI msgApi = WXAPIFactory.createWXAPI(SelectedMeansOfPaymentTitleActivity.this, wxPay.getAppid());
                // 向微信注册
                msgApi.registerApp(wxPay.getAppid());

                // The checks run in order: app not installed, then supported API level too low,
                // then registration failing; a request is sent only when all three pass.
                if (!msgApi.isWXAppInstalled()){
                    CroutonUtil.showCrouton((Activity)context, "没有安装微信！", 3);
                }else if (msgApi.getWXAppSupportAPI() < 570425345) {
                    // 低于支持支付的微信SDK版本
                    CroutonUtil.showCrouton((Activity)context, "微信版本过低！", 3);
                }else if (!msgApi.registerApp(wxPay.getAppid())) {
                    CroutonUtil.showCrouton((Activity)context, "注册到微信失败，请稍后重试!", 3);
                }else {

                    // SDK请求对象
                    PayReq request = new PayReq();
                    // 应用编号appId
                    request.appId = wxPay.getAppid();
                    LogUtils.i("appId=" + request.appId);
                    // 商户号
                    request.partnerId = wxPay.getMch_id();
                    LogUtils.i("partnerId=" + request.partnerId);
                    // 预支付订单号
                    request.prepayId = wxPay.getPrepay_id();
                    LogUtils.i("prepayId=" + request.prepayId);
                    // 微信固定值
                    request.packageValue = "Sign=WXPay";
                    LogUtils.i("packageValue=" + request.packageValue);
                    // 随机串，防重发
                    request.nonceStr = wxPay.getNonce_str();
                    LogUtils.i("nonceStr=" + request.nonceStr);
                    // 时间戳，防重发
                    request.timeStamp = TimeUtils.getCurrentTimeFor10();
                    LogUtils.i("timeStamp=" + request.timeStamp);
                    // 生成签名
                    String stringA = "appid=" + request.appId + "&noncestr=" + request.nonceStr + "&package="
                            + request.packageValue + "&partnerid=" + request.partnerId + "&prepayid="
                            + request.prepayId + "&timestamp=" + request.timeStamp;
                    // The six parameters are joined in ascending key-name order: appid, noncestr,
                    // package, partnerid, prepayid, timestamp.
                    LogUtils.i("stringA=" + stringA);
                    // The sign is the upper-cased MD5 of the joined string with the key parameter
                    // appended last.
                    String stringSignTemp = stringA + "&key=YOUR_WXPAY_API_KEY";
                    request.sign = MD5Util.GetMD5Code(stringSignTemp).toUpperCase();
                    LogUtils.i(request.sign);
                    LogUtils.i("request:"+request.toString());

                    msgApi.sendReq(request);
                    // Marks a pending WeChat request, so the next onResume without a result code
                    // shows the "cancelled midway" notice.
                    isFirst = false;
                }
            } else {
                // Shown when wxPay is null or its return_code is empty, for example when no usable
                // IP was found and no order was placed.
                CroutonUtil.showCrouton(SelectedMeansOfPaymentTitleActivity.this, "服务器请求错误！", 3);
            }
        }
    }
}
