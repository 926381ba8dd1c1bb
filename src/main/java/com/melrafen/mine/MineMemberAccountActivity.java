/*
 * Shows one member's profile, filling its views from the static map mDatas and, for trainers, from
 * the course card list mDataLists. onCreate builds the pull-to-zoom layout and reads the target
 * member GUID from the intent. onResume empties both collections and starts one of two AsyncTasks,
 * chosen by Constant.IsTrainer; the task fills the collections on a background thread and calls
 * showClassDetails on the UI thread when it succeeds. Clicks open dial, chat, record, test, care
 * and card-detail screens keyed by mMemberGuid, and the invite button sends a message and then
 * reloads the trainer details. Because both collections are static, every instance of this
 * activity shares them.
 */
package com.melrafen.mine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.huanxin.ChatActivity;
import com.melrafen.pulltozoomview.PullToZoomScrollViewEx;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.ScreenUtils;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.view.NoSlideListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * Implements three listener interfaces so that this activity handles its own button clicks, list
 * item clicks and the long press on the ID row.
 */
public class MineMemberAccountActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,View.OnLongClickListener {

    private TextView mTvClubTitle, mTvName, mTvId, mTvBeans, mTvSex, mTvBirth,
            mTvPhone, mTvCourseCard, mTvCourseCard2, mTvTime, mTvIntro,
            mTvSocial, mTvPhoneTitle, mTvWeiboInfo;
    private LinearLayout mBasicPhone, mSocialInfo, mLayoutInfos, mLayoutCard;
    private RelativeLayout mLayoutDynamic;
    private ImageView mImgHeader;
    private Button mBtnInvite;
    private ImageButton mBtn_tests, mBtnCares;
    /**
     * Field name to string value for the member being shown. onResume swaps in an empty map,
     * getSoapResultDif adds entries to it, and GetViewMemberInfoAsyncTask replaces it with the map
     * that AndroidTools.getSoapResult returns. Both load tasks treat a non-empty map as success.
     */
    private static HashMap<String, String> mDatas = new HashMap<String, String>();
    /**
     * Course card rows, each a map with GUID, NAME, CLASS_REMAIN_NUM and ORDER_REMAIN_NUM. Only
     * getSoapResultDif fills it. onResume and a sent invite clear it. CardAdapter keeps a
     * reference to this same list, so clearing it also empties the adapter's data.
     */
    private static ArrayList<HashMap<String, String>> mDataLists = new ArrayList<HashMap<String, String>>();
    private ListView courseCardList;
    /**
     * Reused by every navigation click; it holds whichever intent was started last.
     */
    private Intent mIntent;
    /**
     * mActivityFrom is the value "ChatingActivity" when contact and invite controls must be
     * hidden. mAvatarUrl is set only when an avatar is present, so the header click passes null
     * until an avatar has been loaded.
     */
    private String mActivityFrom, mMemberGuid, mAvatarUrl;
    private View mVerticalDivider;// 分割线
    /**
     * Written on a background thread, and only on a failed request; read in onPostExecute to
     * decide whether tokenInvaidToOtherAct acts. A value set by an earlier failure stays until the
     * next failure overwrites it.
     */
    private boolean mIsTokenInvalid = false;

    private PullToZoomScrollViewEx mScrollView;
    private NoSlideListView mCourseCardListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_pull_zoom);
        // initWidget must run before clearWidgetsDatas, which writes to the views it finds.
        // Loading is left to onResume, so the data is fetched again each time the user comes back
        // from a screen this activity opened.
        changeSkin(findViewById(R.id.title));
        initWidget();
        clearWidgetsDatas();
        mActivityFrom = getIntent().getStringExtra(Constant.ACTIVITY_FROM);
        mMemberGuid=getIntent().getStringExtra("memberGuid");
    }

    private void initWidget() {
        // Header and zoom image are both half the screen width tall; for example, a 1080 px wide
        // screen gives a 540 px header.
        int screenWidth = ScreenUtils.getScreenWidth(this);

        mScrollView = (PullToZoomScrollViewEx) findViewById(R.id.pull_zoom_layout);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth,
                screenWidth/2);
        mScrollView.setHeaderLayoutParams(layoutParams);

        // Content and header are inflated without a parent. Their child views are looked up
        // through these inflated roots below, while the title bar views come from the activity
        // layout.
        View content = LayoutInflater.from(this).inflate(
                R.layout.activity_member_content, null, false);

        mScrollView.setScrollContentView(content);

        ImageView contentZoom = new ImageView(this);
        contentZoom.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, screenWidth / 2));
        contentZoom.setBackgroundResource(R.drawable.bg_glass);
        contentZoom.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mScrollView.setZoomView(contentZoom);

        View header = LayoutInflater.from(this).inflate(
                R.layout.activity_member_header, null, false);
        mScrollView.setHeaderView(header);

        mTvClubTitle = (TextView) findViewById(R.id.tv_club_title);
        mBtn_tests = (ImageButton) findViewById(R.id.btn_tests);
        mBtnCares = (ImageButton) findViewById(R.id.btn_cares);
        // For IsTrainer 0, the test and care buttons are hidden from the start. showClassDetails
        // hides them again when the screen was opened from a chat.
        if (Constant.IsTrainer == 0) {// 普通会员
            mBtn_tests.setVisibility(View.GONE);
            mBtnCares.setVisibility(View.GONE);
        }

        mCourseCardListView = (NoSlideListView) content.findViewById(R.id.course_card_listview);
        mTvPhoneTitle = (TextView) content.findViewById(R.id.tv_phone_title);
        mTvWeiboInfo = (TextView) content.findViewById(R.id.tv_weibo_info);
        mTvId = (TextView) content.findViewById(R.id.tv_id);
        mTvBeans = (TextView) content.findViewById(R.id.tv_beans);
        mTvName = (TextView) content.findViewById(R.id.tv_name);
        mTvSex = (TextView) content.findViewById(R.id.tv_sex);
        mTvBirth = (TextView) content.findViewById(R.id.tv_birth);
        mTvPhone = (TextView) content.findViewById(R.id.tv_phone);
        mTvIntro = (TextView) content.findViewById(R.id.tv_intro);
        mTvSocial = (TextView) content.findViewById(R.id.tv_social);
        mTvCourseCard = (TextView) content.findViewById(R.id.tv_course_card);
        mTvCourseCard2 = (TextView) content.findViewById(R.id.tv_course_card2);
        mTvTime = (TextView) content.findViewById(R.id.tv_time);
        courseCardList = (ListView) content.findViewById(R.id.courseCardList);
        mLayoutDynamic = (RelativeLayout) content.findViewById(R.id.layout_dynamic);
        mLayoutInfos = (LinearLayout) content.findViewById(R.id.layout_infos);
        mBasicPhone = (LinearLayout) content.findViewById(R.id.basic_phone);
        mLayoutCard = (LinearLayout) content.findViewById(R.id.layout_card);
        mSocialInfo = (LinearLayout) content.findViewById(R.id.social_info);
        mImgHeader = (ImageView) header.findViewById(R.id.img_header);
        mBtnInvite = (Button) header.findViewById(R.id.btnInvite);
        mVerticalDivider = header.findViewById(R.id.vertical_divider);

        // Click wiring. The ID row uses a long press instead, which opens the copy dialog in
        // onLongClick.
        findViewById(R.id.btn_back).setOnClickListener(this);
        content.findViewById(R.id.layout_phone).setOnClickListener(this);
        content.findViewById(R.id.layout_id).setOnLongClickListener(this);
        header.findViewById(R.id.btnSend).setOnClickListener(this);
        header.findViewById(R.id.btn_record).setOnClickListener(this);
        mBtnInvite.setOnClickListener(this);
        mBtn_tests.setOnClickListener(this);
        mBtnCares.setOnClickListener(this);
        mImgHeader.setOnClickListener(this);
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Server settings are reloaded on every resume. If either the GUID or the token is
        // missing, both are read back from the shared preferences, with an empty default.
        Constant.initServerData(getApplicationContext());
        if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            Constant.GUID=(String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),Constant.GUID_SP,"");
            Constant.UTOKEN=(String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),Constant.UTOKEN_SP, "");
        }
        // The adapter is detached and both collections are emptied before the reload. Without
        // this, cards from the previous load would remain and the new ones would be appended after
        // them.
        mCourseCardListView.setAdapter(null);
        if (mDataLists != null) {
            mDataLists.clear();
        }
        mDatas = new HashMap<String, String>();
        // For IsTrainer 1, the trainer request runs, which also fills the card list. Any other
        // value runs the view-member request, which fills mDatas only.
        if (Constant.IsTrainer == 1) {
            new GetTrainerMemberDetailAsyncTask().execute(mMemberGuid,
                    Constant.GUID, Constant.UTOKEN);
        } else {
            new GetViewMemberInfoAsyncTask().execute(mMemberGuid,
                    Constant.GUID, Constant.UTOKEN);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Runs on the UI thread after a successful load. The title uses REAL_NAME, falling back to a
     * placeholder name when checkIfNULL reports it empty.
     */
    private void showClassDetails() {
        String REAL_NAME2=mDatas.get("REAL_NAME");
        if (AndroidTools.checkIfNULL(REAL_NAME2)) {
            REAL_NAME2="佚名";
        }
        mTvClubTitle.setText(REAL_NAME2);
        mTvId.setText(mDatas.get("UNIQUE_ID"));
        mTvBeans.setText(mDatas.get("BEAN"));
        // SEX "1" gives the male label; any other value, null included, gives the female label.
        mTvSex.setText("1".equals(mDatas.get("SEX")) ? "男" : "女");
        String date = mDatas.get("BIRTHDAY");
        // BIRTHDAY must be "yyyy-MM-dd" with at least three parts. For "1990-05-20" it shows
        // "1990/05/20 · <age> · <sign for month 5, day 20>"; Integer.valueOf reads "05" as 5. A
        // null or shorter value leaves the field blank.
        if (date != null && date.split("-").length > 2) {
            mTvBirth.setText(date.replace("-", "/") + " · "
                    + Constant.getAge(date)
                    + " · "
                    + Constant.getXingzuoByDate(
                    Integer.valueOf(date.split("-")[1]),
                    Integer.valueOf(date.split("-")[2])));
        } else {
            mTvBirth.setText("");
        }
        mTvPhone.setText(mDatas.get("MOBILE"));
        String intro = mDatas.get("INTRO");
        // The literal string "NULL" is replaced by the "none yet" text. A real null is passed to
        // setText unchanged.
        mTvIntro.setText("NULL".equals(intro) ? "暂无" : intro);
        // A missing or "NULL" SINA_TOKEN shows the not-bound text; otherwise the social row is
        // shown. On the trainer path, getSoapResultDif only stores the names in properties1, which
        // do not include SINA_TOKEN, so this shows not-bound. For non-trainers the row is hidden
        // again just below.
        if ("NULL".equals(mDatas.get("SINA_TOKEN"))
                || mDatas.get("SINA_TOKEN") == null) {
            mTvSocial.setText("未绑定");
        } else {
            mSocialInfo.setVisibility(View.VISIBLE);
        }
        // Non-trainer branch: the trainer-only rows are hidden. The name is shown as nick/real
        // with a placeholder for each empty part; for example, nick "Tom" with no real name shows
        // "Tom/" followed by the placeholder.
        if (Constant.IsTrainer != 1) {// 普通会员
            mTvPhoneTitle.setVisibility(View.GONE);
            mBasicPhone.setVisibility(View.GONE);
            mTvTime.setVisibility(View.GONE);
            mBtnInvite.setVisibility(View.GONE);
            mVerticalDivider.setVisibility(View.GONE);
            mTvCourseCard2.setVisibility(View.GONE);
            mSocialInfo.setVisibility(View.GONE);
            mTvWeiboInfo.setVisibility(View.GONE);
            courseCardList.setVisibility(View.GONE);
            String NICK_NAME=mDatas.get("NICK_NAME");
            if (AndroidTools.checkIfNULL(NICK_NAME)) {
                NICK_NAME="佚名";
            }
            String REAL_NAME=mDatas.get("REAL_NAME");
            if (AndroidTools.checkIfNULL(REAL_NAME)) {
                REAL_NAME="佚名";
            }
            mTvName.setText(NICK_NAME + "/" + REAL_NAME);
        } else {// 教练
            String NICK_NAME=mDatas.get("NICK_NAME");
            if (AndroidTools.checkIfNULL(NICK_NAME)) {
                NICK_NAME="佚名";
            }
            String REAL_NAME=mDatas.get("REAL_NAME");
            if (AndroidTools.checkIfNULL(REAL_NAME)) {
                REAL_NAME="佚名";
            }
            mTvName.setText(NICK_NAME + "/" + REAL_NAME);

            // Trainer branch: an empty card list shows the not-bound text. Otherwise focus is
            // taken off the list and a CardAdapter over mDataLists is bound to the
            // NoSlideListView.
            mTvCourseCard2.setVisibility(View.VISIBLE);
            if (mDataLists == null || mDataLists.size() <= 0) {
                mTvCourseCard.setVisibility(View.VISIBLE);
                mTvCourseCard2.setVisibility(View.VISIBLE);
                mTvCourseCard.setText("未绑定");
            } else {
                mTvCourseCard.setVisibility(View.GONE);
                if (mDataLists != null && mDataLists.size() > 0) {
                	mCourseCardListView.setFocusable(false);//防止listview获得焦点
                    CardAdapter adapter = new CardAdapter(this, mDataLists);
                    mCourseCardListView.setAdapter(adapter);
                }
            }
        }
        // Applied after both role branches, so it overrides their visibility for trainers and
        // members alike and also hides the test and care buttons.
        if ("ChatingActivity".equals(mActivityFrom)) {// 如果是从会话列表进来的隐藏以下几个控件
            mTvPhoneTitle.setVisibility(View.GONE);
            mBasicPhone.setVisibility(View.GONE);
            mTvTime.setVisibility(View.GONE);
            mBtnInvite.setVisibility(View.GONE);
            mVerticalDivider.setVisibility(View.GONE);
            mBtn_tests.setVisibility(View.GONE);
            mBtnCares.setVisibility(View.GONE);
            String NICK_NAME=mDatas.get("NICK_NAME");
            if (AndroidTools.checkIfNULL(NICK_NAME)) {
                NICK_NAME="佚名";
            }
            String REAL_NAME=mDatas.get("REAL_NAME");
            if (AndroidTools.checkIfNULL(REAL_NAME)) {
                REAL_NAME="佚名";
            }
            mTvName.setText(NICK_NAME
                    + "/" + REAL_NAME);
        }
        // A MESSAGE_READ_STATE of "0" always shows the time with the unread tag, even when the
        // time is empty. Any other state shows the "not invited yet" text when the time is empty,
        // and otherwise the time with the read tag.
        String inviteTime = mDatas.get("MESSAGE_SEND_TIME");
        if ("0".equals(mDatas.get("MESSAGE_READ_STATE"))) {
            mTvTime.setText("最近邀请时间："
                    + inviteTime + "[未读]");
        } else {
            if (AndroidTools.checkIfNULL(inviteTime)) {// 判断inviteTime的字符串是否为null
                mTvTime.setText("尚未邀请其预约课程");
            } else {
                mTvTime.setText("最近邀请时间："
                        + inviteTime + "[已读]");

            }
        }
        String avatar = mDatas.get("AVATAR");
        // 加载头像
        if (!AndroidTools.checkIfNULL(avatar)) {
            // The full URL is Constant.IMAGEURL followed by whatever getHighLightAvatar derives
            // from the stored avatar path. It is kept in mAvatarUrl for the enlarged image dialog.
            mAvatarUrl = Constant.IMAGEURL
                    + AndroidTools.getHighLightAvatar(avatar);
            ImageLoader.getInstance().displayImage(mAvatarUrl, mImgHeader,
                    MyApplication.getDefImageOptions(),
                    MyApplication.getLoadingListener());
        } else {
            // With no avatar, an empty URI is still handed to ImageLoader, so the default image
            // options decide what the header shows.
            ImageLoader.getInstance().displayImage("", mImgHeader,
                    MyApplication.getDefImageOptions(),
                    MyApplication.getLoadingListener());
        }
    }

    /**
     * Blanks only the eight text fields. Visibility and the card list are left as they were.
     * Called on creation and after a failed load.
     */
    private void clearWidgetsDatas() {
        mTvClubTitle.setText("");
        mTvName.setText("");
        mTvId.setText("");
        mTvBeans.setText("");
        mTvSex.setText("");
        mTvBirth.setText("");
        mTvPhone.setText("");
        mTvIntro.setText("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.layout_phone:
                // The number is read back from the text view, so it dials exactly what
                // showClassDetails displayed. An empty text shows a "no phone" crouton instead.
                String phone = mTvPhone.getText().toString();
                if (!"".equals(phone)) {
                    Uri uri = Uri.parse("tel:" + phone);
                    mIntent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(mIntent);
                } else {
                    CroutonUtil.showCrouton(this, "暂无该人电话!", 1);
                }
                break;
            case R.id.img_header:
                // mAvatarUrl is null here when no avatar has been loaded yet.
                DialogUtils.showImageDialog(this,mAvatarUrl,null,true);
                break;
            case R.id.btnSend:// 发送消息
                mIntent = new Intent(this, ChatActivity.class);
                mIntent.putExtra("userId", mMemberGuid);
                mIntent.putExtra("userName", mDatas.get("NICK_NAME"));
                startActivity(mIntent);
                break;
            case R.id.btnInvite:
                // The invite is sent with the current GUID and token. On success, the task itself
                // reloads the trainer details.
                new SendInvitedMessageAysnTask().execute(mMemberGuid,
                        Constant.GUID, Constant.UTOKEN);
                break;
            case R.id.btn_record:
                mIntent = new Intent(this, CourseRecordActivity.class);
                mIntent.putExtra("member_guid", mMemberGuid);
                startActivity(mIntent);
                break;
            case R.id.btn_tests:
                mIntent = new Intent(this, MineMesureActivity.class);
                mIntent.putExtra("memberGuid",mMemberGuid);
                startActivity(mIntent);
                break;
            case R.id.btn_cares:
                mIntent = new Intent(this, MineCareActivity.class);
                mIntent.putExtra("memberGuid",mMemberGuid);
                startActivity(mIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Static helper that runs a SOAP request through ServerRequestApi.doSoapRequest and writes
     * into the static mDatas and mDataLists instead of returning a value. A null response leaves
     * both untouched. properties2 is used only for its length.
     */
    public static void getSoapResultDif(String method, String[] keys,
                                        String[] values, String[] properties1, String[] properties2,
                                        ArrayList<String[]> properties2Values) {

        SoapObject soapParent = null;
        SoapObject soapChilds1;
        SoapObject sopSoapObject;
        SoapObject sopSoapObject2;
        SoapObject sopSoapObject3;

        soapParent = ServerRequestApi.doSoapRequest(method, keys, values);
        if (soapParent != null) {
            try {
                soapChilds1 = (SoapObject) soapParent.getProperty(0);
                // Property 0 of the response holds the records. For each record, the first
                // (propertyCount minus properties2.length) names from properties1 are looked up by
                // name. For example, a trainer record with 14 properties and one CARDS entry
                // copies 13 names, which is exactly properties1. A record with more properties
                // would index past properties1 and end parsing in the catch block.
                for (int k = 0; k < soapChilds1.getPropertyCount(); k++) {
                    sopSoapObject = (SoapObject) soapChilds1
                            .getProperty(k);
                    for (int n = 0; n < sopSoapObject.getPropertyCount()
                            - properties2.length; n++) {
                        mDatas.put(properties1[n], sopSoapObject.getProperty(
                                properties1[n]).toString());
                    }
                }
                // 第二层：课程卡列表取自第一条记录
                sopSoapObject2 = (SoapObject) ((SoapObject) soapChilds1
                        .getProperty(0)).getProperty("CARDS");
                for (int n = 0; n < sopSoapObject2.getPropertyCount(); n++) {
                    HashMap<String, String> item = new HashMap<String, String>();
                    sopSoapObject3 = (SoapObject) sopSoapObject2
                            .getProperty(n);
                    for (int j = 0; j < properties2Values.get(0).length; j++) {
                        item.put(properties2Values.get(0)[j],
                                sopSoapObject3.getProperty(j).toString());
                    }
                    mDataLists.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads a member's details for a trainer. The parameters are, in order, the member GUID, the
     * trainer GUID and the token.
     */
    class GetTrainerMemberDetailAsyncTask extends
            AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineMemberAccountActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean isSuccess = false;
            String[] keys = {"memberGuid", "trainerGuid", "token"};
            String[] values = {params[0], params[1], params[2]};
            String[] properties1 = {"UNIQUE_ID", "NICK_NAME", "REAL_NAME",
                    "BIRTHDAY", "EMAIL", "MOBILE", "SEX", "AVATAR",
                    "AVATAR_VERSION", "BEAN", "INTRO", "MESSAGE_SEND_TIME",
                    "MESSAGE_READ_STATE"};
            String[] properties2 = {"CARDS"};
            ArrayList<String[]> secProperties = new ArrayList<String[]>();
            String[] secProperties1 = {"GUID", "NAME", "CLASS_REMAIN_NUM",
                    "ORDER_REMAIN_NUM"};
            secProperties.add(secProperties1);
            getSoapResultDif("GetTrainerMemberDetail", keys, values,
                    properties1, properties2, secProperties);

            // Success means at least one entry reached mDatas. Otherwise the same request is
            // passed to checkIsTokenValid, with last argument 0, to set mIsTokenInvalid for
            // onPostExecute.
            if (mDatas != null && mDatas.size() > 0) {
                isSuccess = true;
            } else {
                mIsTokenInvalid = AndroidTools.checkIsTokenValid(
                        "GetTrainerMemberDetail", keys, values, 0);
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success the views are filled. On failure a crouton appears (debug builds only),
            // the fields are blanked and a token redirect may follow. The progress dialog is
            // cancelled in both cases.
            if (result) {
                showClassDetails();
            } else {// exception
                if (Constant.isDebug) {
                    CroutonUtil.showCrouton(
                            MineMemberAccountActivity.this,
                            "未获取到该会员的数据，可能是没有上传或连接出现错误，请重试!",
                            2);
                }
                clearWidgetsDatas();
                AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid,
                        MineMemberAccountActivity.this);
            }
            AndroidTools.cancleProgressDialog(MineMemberAccountActivity.this);
        }

    }

    /**
     * Loads another member's profile as seen by the current user. viewMemberGuid is the member
     * being viewed and memberGuid is the viewer.
     */
    class GetViewMemberInfoAsyncTask extends
            AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineMemberAccountActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean isSuccess = false;
            String[] keys = {"viewMemberGuid", "memberGuid", "token"};
            String[] values = {params[0], params[1], params[2]};
            String[] properties1 = {"UNIQUE_ID", "NICK_NAME", "REAL_NAME",
                    "BIRTHDAY", "SEX", "AVATAR", "AVATAR_VERSION", "BEAN",
                    "INTRO",};
            // mDatas is replaced by the returned map rather than filled, so this path never adds
            // cards. The null check below covers a null return.
            mDatas = AndroidTools.getSoapResult("GetViewMemberInfo", keys,
                    values, properties1, 2);

            if (mDatas != null && mDatas.size() > 0) {
                isSuccess = true;
            } else {
                mIsTokenInvalid = AndroidTools.checkIsTokenValid(
                        "GetViewMemberInfo", keys, values, 2);
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                showClassDetails();
                AndroidTools.cancleProgressDialog(MineMemberAccountActivity.this);
            } else {// exception
                if (Constant.isDebug) {
                    CroutonUtil.showCrouton(
                            MineMemberAccountActivity.this,
                            "未获取到该会员的数据，可能是没有上传或连接出现错误，请重试!",
                            2);
                }
                clearWidgetsDatas();
                AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid,
                        MineMemberAccountActivity.this);
            }
            AndroidTools.cancleProgressDialog(MineMemberAccountActivity.this);
        }

    }

    /**
     * Sends a course-booking invite to the member. Success requires the VALUE field to equal "0"
     * exactly.
     */
    class SendInvitedMessageAysnTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineMemberAccountActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String, String> result;
            boolean isSuccess = false;
            String[] keys = {"memberGuid", "trainerGuid", "token"};
            String[] values = {params[0], params[1], params[2]};
            String[] properties = {"VALUE"};
            result = AndroidTools.getSoapResult("SendInvitedMessage", keys,
                    values, properties, 1);
            if ("0".equals(result.get("VALUE"))) {
                isSuccess = true;
            } else {
                // Any other VALUE asks checkIsTokenValid, with last argument 1, whether the
                // failure came from the token.
                mIsTokenInvalid = AndroidTools
                        .checkIsTokenValid("SendInvitedMessage", keys, values,
                                1);
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                CroutonUtil.showCrouton(MineMemberAccountActivity.this,
                        "邀请约课发送成功!", 1);
                // The list and adapter are cleared before starting the trainer detail task. The
                // reload then refreshes the invite time and read state without repeating cards.
                mCourseCardListView.setAdapter(null);
                mDataLists.clear();
                new GetTrainerMemberDetailAsyncTask()
                        .execute(mMemberGuid, Constant.GUID,
                                Constant.UTOKEN);
            } else {
                CroutonUtil.showCrouton(MineMemberAccountActivity.this,
                        "邀请约课发送失败!", 2);
                AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid,
                        MineMemberAccountActivity.this);
            }
            AndroidTools.cancleProgressDialog(MineMemberAccountActivity.this);
        }
    }

    /**
     * List adapter for the course cards. It keeps the list it is given rather than a copy and
     * recycles rows through ViewHolder.
     */
    private class CardAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<HashMap<String, String>> mData;
        private Context mContext;

        public CardAdapter(Context context,
                           ArrayList<HashMap<String, String>> listA) {
            mContext = context;
            this.mInflater = LayoutInflater.from(context);
            mData = listA;
        }

        @Override
        public int getCount() {
            // Row count follows the shared list's current size, so clearing mDataLists empties the
            // list view on its next layout.
            return mData.size();
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when there is no recycled view to reuse; the two text views
            // are cached in the tag so that findViewById runs once per row view.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.mine_coach_card_template, parent, false);
                holder.cardName = (TextView) convertView
                        .findViewById(R.id.tv_card_name);
                holder.cardDetail = (TextView) convertView
                        .findViewById(R.id.tv_card_detail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HashMap<String, String> item = getItem(position);
            holder.cardName.setText(item.get("NAME"));
            // Shows remaining classes and remaining bookings from the row's map; for example,
            // values 5 and 2 read as 5 classes and 2 bookings remaining.
            holder.cardDetail
                    .setText("剩余课时："
                            + item.get("CLASS_REMAIN_NUM")
                            + "节 | "
                            + "剩余预约："
                            + item.get("ORDER_REMAIN_NUM") + "次");
            // A new listener is set on every bind, so a recycled row opens the card at its current
            // position, passing the card GUID and the member GUID.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIntent = new Intent(mContext,
                            CourseCardDetailActivity.class);
                    mIntent.putExtra("cardGuid",
                            mData.get(position).get("GUID"));
                    mIntent.putExtra("memberGuid", mMemberGuid);
                    startActivity(mIntent);
                }
            });
            return convertView;
        }

        /**
         * Holds the two text views of one card row between binds.
         */
        class ViewHolder {
            TextView cardName;
            TextView cardDetail;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // Handles only the view with id courseCardList and reads the card by position from
        // mDataLists.
        switch (parent.getId()) {
            case R.id.courseCardList:
                mIntent = new Intent(this, CourseCardDetailActivity.class);
                mIntent.putExtra("cardGuid", mDataLists.get(position).get("GUID"));
                mIntent.putExtra("memberGuid", mMemberGuid);
                startActivity(mIntent);
                break;

            default:
                break;
        }
    }
    
    @Override
    public boolean onLongClick(View v) {
        // A one-item choice list; picking the item copies UNIQUE_ID through
        // android.text.ClipboardManager. Returning true consumes the long press, so no click
        // follows it.
        String[] spinnerObsData={"复制账户ID到剪切板"};
        DialogUtils.showDialogList(this,"请选择操作",spinnerObsData,null,true,new DialogUtils.DialogItemClickLister() {

            @Override
            public void onItemClick(int index) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
                cmb.setText(mDatas.get("UNIQUE_ID"));
                CroutonUtil.showCrouton(MineMemberAccountActivity.this,"账户ID已复制到剪切板",1);
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        // The static collections are not cleared here, so they keep the last member's data until
        // the next onResume resets them.
        super.onDestroy();
    }
    
}
