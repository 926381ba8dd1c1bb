/*
 * Shows a course rating form with four star bars and a text box, and sends the rating to the
 * server through one of three background tasks. The path depends on the intent extras: with no
 * memberGuid the member rates their own group or private course, and with one a coach submits for
 * that member together with a verification code. Every submission first checks the network and
 * asks for confirmation in a dialog. Each task shows a progress dialog, finishes the screen when
 * the call returns "0", and otherwise shows a message chosen from the returned code. Each task
 * also passes a token-invalid flag to AndroidTools.tokenInvaidToOtherAct.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.HashMap;

public class MineCourseRankActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mBtnBack;// 返回
    private RatingBar mRbServiceAttitude;// 服务态度星级指示
    private RatingBar mRbServiceRate;// 课堂评价星级指示
    private RatingBar mRbDegree;
    private RatingBar mRbRecomment;
    private EditText mEtRate;
    private TextView mTvCount;
    private Button mBtUpload;
    /**
     * Ratings of the four bars, indexed 0 to 3 in the order rb_info1 to rb_info4 by the shared
     * rating listener. Only index 1 feeds the submitted score, and onCreate seeds it with 5, so a
     * screen left untouched submits 100.
     */
    private double[] mRateArray = new double[4];
    private String mClassGuid;// 课程实例guid
    private Intent mIntent;
    /**
     * Written by the background step of the two private-course tasks and read in their
     * onPostExecute. Each run resets it to null before parsing, so a call that returns no data
     * falls through to the generic failure message.
     */
    private String mRetCode;// 接口返回码
    private EditText mEtCode;// 上课验证码
    private RelativeLayout mLayoutUserCode;// 教练模式扫码签到
    private Button mBtnCode;
    private String mMemberGuid;// 会员guid
    private String mCourseType;// 课程类型
    /**
     * Set in onCreate, so getInstance returns the last created screen, and null before the first
     * onCreate or after that screen is destroyed.
     */
    private static MineCourseRankActivity instance;

    public static MineCourseRankActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_course_rank);
        changeSkin(findViewById(R.id.title));
        mRateArray[1] = 5;// 默认5星
        // These three extras decide the submit path. If memberGuid is absent the member is rating
        // their own course, and course_type then chooses the group or the private task.
        mClassGuid = getIntent().getStringExtra("classGuid");
        mCourseType = getIntent().getStringExtra("course_type");
        mMemberGuid = getIntent().getStringExtra("memberGuid");
        findViews();
        setOnClickListeners();
        MyApplication.getInstance().addActivity(this);
        // Assigned after the views and listeners are ready, so a caller going through getInstance
        // gets a fully set-up screen.
        instance = this;

    }

    /**
     * 绑定监听事件
     */
    private void setOnClickListeners() {
        mBtnBack.setOnClickListener(this);
        mEtRate.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Recomputed after every edit from the text length against 500. For example, 120
                // typed characters show 还可以输入380个字.
                mTvCount.setText("还可以输入" + (500 - arg0.length()) + "个字");
            }
        });
        // All four bars share one listener, which uses the view id to pick the slot in mRateArray.
        mRbServiceAttitude.setOnRatingBarChangeListener(onRatingBarChangeListener);
        mRbServiceRate.setOnRatingBarChangeListener(onRatingBarChangeListener);
        mRbDegree.setOnRatingBarChangeListener(onRatingBarChangeListener);
        mRbRecomment.setOnRatingBarChangeListener(onRatingBarChangeListener);
    }

    /**
     * findViews
     */
    private void findViews() {
        mRbServiceAttitude = (RatingBar) findViewById(R.id.rb_info1);
        mRbServiceRate = (RatingBar) findViewById(R.id.rb_info2);
        mRbDegree = (RatingBar) findViewById(R.id.rb_info3);
        mRbRecomment = (RatingBar) findViewById(R.id.rb_info4);
        mBtnBack = (ImageButton) findViewById(R.id.btn_back);
        mEtRate = (EditText) findViewById(R.id.et_pingjia);
        mEtCode = (EditText) findViewById(R.id.etCode);
        mTvCount = (TextView) findViewById(R.id.tv_count);
        mLayoutUserCode = (RelativeLayout) findViewById(R.id.layout_userCode);
        mBtnCode = (Button) findViewById(R.id.btn_code);
        mBtUpload = (Button) findViewById(R.id.btn_upload);
        mBtUpload.setOnClickListener(this);
        mBtnCode.setOnClickListener(this);
        // Coach mode is signalled only by a member guid in the intent. Without one, the whole
        // code-entry row stays hidden.
        if (AndroidTools.checkIfNULL(mMemberGuid)) {
            mLayoutUserCode.setVisibility(View.GONE);
        } else {
            mLayoutUserCode.setVisibility(View.VISIBLE);
            mBtnCode.setVisibility(View.VISIBLE);
        }
    }


    /**
     * OnRatingBarChangeListener ratingbar值改变
     */
    private RatingBar.OnRatingBarChangeListener onRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {

        @Override
        public void onRatingChanged(RatingBar RatingBar, float rating,
                                    boolean fromUser) {
            // Bars are matched by view id rather than by field, so the layout ids must stay
            // rb_info1 to rb_info4 for the ratings to land in the right slots.
            switch (RatingBar.getId()) {
                case R.id.rb_info1:
                    mRateArray[0] = rating;
                    break;
                case R.id.rb_info2:
                    mRateArray[1] = rating;
                    break;
                case R.id.rb_info3:
                    mRateArray[2] = rating;
                    break;
                case R.id.rb_info4:
                    mRateArray[3] = rating;
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // 按钮点击事件
        switch (v.getId()) {
            case R.id.btn_back:// 返回
                finish();
                break;
            case R.id.btn_upload:
                // The confirmation dialog opens only when there is a network connection. Otherwise
                // only the error crouton appears and nothing is sent.
                if (AndroidTools.chenckNetworkState(this)) {
                    String str = "确定已上完该课程？";
                    DialogUtils.showCommonDialog(MineCourseRankActivity.this, "", str, "", "", new DialogUtils.CommonDialogListener() {

                        @Override
                        public void onConfirm() {
                            String strEva = mEtRate.getText().toString();
                            // This check treats both null and "" as member mode. It is separate
                            // from the checkIfNULL test in findViews that hides the code row.
                            if (mMemberGuid == null || "".equals(mMemberGuid)) {// 尚课模式
                                if (Constant.COURSE_TYPE_G.equals(mCourseType)) {// 团课
                                    // The score is the second bar's rating times 20, truncated to
                                    // an int: 3.5 stars gives 70 and 5 gives 100. Constant.GUID
                                    // goes in the memberGuid slot and is read at click time, after
                                    // onResume has had the chance to restore it.
                                    new UpdateGroupServiceScoreAysnTask().execute(mClassGuid, String.valueOf((int) (mRateArray[1] * 20)), strEva, Constant.GUID, Constant.UTOKEN);
                                } else {// 私教课
                                    new UpdatePrivateServiceScoreAysnTask().execute(mClassGuid, String.valueOf((int) (mRateArray[1] * 20)), strEva, Constant.GUID, Constant.UTOKEN);
                                }

                            } else {// 教练模式
                                String code = mEtCode.getText().toString();
                                // An empty code stops the submission here with a prompt. No task
                                // is started and the dialog's work ends.
                                if (code == null || "".equals(code)) {
                                    CroutonUtil.showCrouton(MineCourseRankActivity.this, "请输入验证码!", 1);
                                } else {
                                    // Any code of six or more characters is accepted: "12345" is
                                    // rejected and "123456" is sent. Only the length is checked
                                    // here.
                                    if (code != null && code.length() < 6) {
                                        CroutonUtil.showCrouton(MineCourseRankActivity.this, "验证码过短，请重新输入!", 2);
                                    } else {
                                        // The intent's member guid fills memberGuid, the typed
                                        // code fills payCode, and Constant.GUID fills the
                                        // trainerGuid slot.
                                        new TrainerUpdatePrivateServiceScoreAysnTask().execute(mClassGuid, String.valueOf((int) (mRateArray[1] * 20)), strEva, mMemberGuid, code, Constant.GUID, Constant.UTOKEN);
                                    }
                                }

                            }

                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                } else {
                    CroutonUtil.showCrouton(MineCourseRankActivity.this, "网络连接错误,请检查网络连接状态", 2);
                }
                break;
            case R.id.btn_code:
                // Instead of typing a code, the coach can open the scan screen. It receives the
                // class guid, the same computed score, the current evaluation text and this
                // screen's name as activityFrom.
                mIntent = new Intent(MineCourseRankActivity.this, CaptureActivity.class);
                mIntent.putExtra("activityFrom", "MineCourseRankActivity");
                mIntent.putExtra("classGuid", mClassGuid);
                mIntent.putExtra("score", (int) (mRateArray[1] * 20));
                mIntent.putExtra("evaluation", mEtRate.getText().toString());
                startActivity(mIntent);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Reloads server settings on every resume. If either the guid or the token is missing,
        // both are read back from shared preferences, where "" is the fallback when no value is
        // stored.
        Constant.initServerData(getApplicationContext());
        if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
            Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static reference is cleared only if it still points here, so destroying an older
        // screen does not wipe the reference to a newer one.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Written on background threads by the tasks' failure paths and read in onPostExecute, where
     * it is passed to tokenInvaidToOtherAct.
     */
    private boolean mIsTokenInvalid = false;

    // 团课评价
    private class UpdateGroupServiceScoreAysnTask extends AsyncTask<String, Void, Boolean> {

        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opened here is cancelled at the end of onPostExecute on both the
            // success and the failure branch.
            AndroidTools.showProgressDialog(MineCourseRankActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String methodName = "UpdateGroupServiceScore";
            String[] names = {"classGuid", "score", "evaluation", "memberGuid", "token"};
            String[] values = {params[0], params[1], params[2], params[3], params[4]};
            String[] proerties = {"VALUE"};
            HashMap<String, String> dataMap = AndroidTools.getSoapResult(
                    methodName, names, values, proerties, 1);
            // Success requires a response whose VALUE is exactly "0". A null map or any other
            // value counts as failure.
            if (dataMap != null && "0".equals(dataMap.get(proerties[0]))) {
                return true;
            }
            // Unlike the two private-course tasks, this one runs the token check on every failure,
            // including when VALUE is non-zero.
            mIsTokenInvalid = AndroidTools.checkIsTokenValid(methodName, names, values, 1);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                CroutonUtil.showCrouton(MineCourseRankActivity.this, "评价成功!", 1);
                // The crouton is shown before finish, so it is attached to a screen that is
                // closing.
                finish();
            } else {
                CroutonUtil.showCrouton(MineCourseRankActivity.this, "评价失败，请重试!", 2);
                AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MineCourseRankActivity.this);
            }
            AndroidTools.cancleProgressDialog(MineCourseRankActivity.this);
        }

    }

    // 教练上传服务评分以及教练私课
    private class TrainerUpdatePrivateServiceScoreAysnTask extends AsyncTask<String, Void, Boolean> {

        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineCourseRankActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String methodName = "TrainerUpdatePrivateServiceScore";
            String[] names = {"classGuid", "score", "evaluation", "memberGuid", "payCode", "trainerGuid", "token"};
            String[] values = {params[0], params[1], params[2], params[3], params[4], params[5], params[6]};
            String[] proerties = {"VALUE"};
            HashMap<String, String> dataMap = AndroidTools.getSoapResult(
                    methodName, names, values, proerties, 1);
            // Cleared so that a code left over from an earlier call cannot pick the message when
            // this call returns nothing.
            mRetCode = null;
            if (dataMap != null && dataMap.size() > 0) {
                mRetCode = dataMap.get(proerties[0]);
                if ("0".equals(mRetCode)) {
                    return true;
                }
            } else {
                // The token check runs only when no data came back. A non-zero code skips it and
                // is explained by the message chain in onPostExecute.
                mIsTokenInvalid = AndroidTools.checkIsTokenValid(methodName, names, values, 1);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                CroutonUtil.showCrouton(MineCourseRankActivity.this, "评价成功!", 1);
                finish();
            } else {
                // Codes 1 to 5 each map to their own message, and anything else, including null,
                // gets the generic retry text.
                if ("1".equals(mRetCode)) {
                    CroutonUtil.showCrouton(MineCourseRankActivity.this, "token过期!", 1);
                } else if ("2".equals(mRetCode)) {
                    CroutonUtil.showCrouton(MineCourseRankActivity.this, "未启用评分验证码!", 1);
                } else if ("3".equals(mRetCode)) {
                    CroutonUtil.showCrouton(MineCourseRankActivity.this, "评分验证码错误!", 2);
                } else if ("4".equals(mRetCode)) {
                    CroutonUtil.showCrouton(MineCourseRankActivity.this, "指定预约记录不存在!", 1);
                } else if ("5".equals(mRetCode)) {
                    CroutonUtil.showCrouton(MineCourseRankActivity.this, "剩余课时不足!", 2);
                } else {
                    CroutonUtil.showCrouton(MineCourseRankActivity.this, "评价失败，请重试!", 2);
                }
                AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MineCourseRankActivity.this);
            }
            AndroidTools.cancleProgressDialog(MineCourseRankActivity.this);
        }

    }

    // 私课评价
    private class UpdatePrivateServiceScoreAysnTask extends AsyncTask<String, Void, Boolean> {

        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineCourseRankActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String methodName = "UpdatePrivateServiceScore";
            String[] names = {"classGuid", "score", "evaluation", "memberGuid", "token"};
            String[] values = {params[0], params[1], params[2], params[3], params[4]};
            String[] proerties = {"VALUE"};
            HashMap<String, String> dataMap = AndroidTools.getSoapResult(
                    methodName, names, values, proerties, 1);
            // Cleared for the same reason as in the trainer task, because both tasks share this
            // field.
            mRetCode = null;
            if (dataMap != null && dataMap.size() > 0) {
                mRetCode = dataMap.get(proerties[0]);
                if ("0".equals(mRetCode)) {
                    return true;
                }
            } else {
                mIsTokenInvalid = AndroidTools.checkIsTokenValid(methodName, names, values, 1);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                CroutonUtil.showCrouton(MineCourseRankActivity.this, "评价成功!", 1);
                finish();
            } else {
                // The codes here mean different things than in the trainer task. Here 1 is a
                // missing booking record and 2 an expired coach token, while 3 is short remaining
                // lessons.
                if ("1".equals(mRetCode)) {
                    CroutonUtil.showCrouton(MineCourseRankActivity.this, "指定预约记录不存在!", 1);
                } else if ("2".equals(mRetCode)) {
                    CroutonUtil.showCrouton(MineCourseRankActivity.this, "教练token过期!", 1);
                } else if ("3".equals(mRetCode)) {
                    CroutonUtil.showCrouton(MineCourseRankActivity.this, "剩余课时不足!", 3);
                } else {
                    CroutonUtil.showCrouton(MineCourseRankActivity.this, "其他错误!", 2);
                }
                AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MineCourseRankActivity.this);
            }
            AndroidTools.cancleProgressDialog(MineCourseRankActivity.this);
        }

    }

}
