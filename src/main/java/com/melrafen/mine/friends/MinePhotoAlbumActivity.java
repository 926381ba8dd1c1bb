/*
 * Shows a swipeable full-screen gallery of one member's photos, passed in through the launching
 * Intent, with a title bar and a footer that describe the photo on screen. The pager's page-change
 * callback updates mCurrentPosition, initCurrentPageData copies that entry's map values into the
 * per-photo fields, and initData renders them and decides whether the viewer owns the album.
 * Buttons start AsyncTasks that call AndroidTools.getSoapResult with method names DeleteSnsPhoto,
 * GoodSnsPhoto, BadSnsPhoto, HideSnsPhoto and NoHideSnsPhoto. Each task sends the current photo's
 * GUID with the stored member GUID and token, then updates the screen on the main thread from its
 * result. Tapping a photo shows or hides the title and footer with animations.
 */
package com.melrafen.mine.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.base.AnimateFirstDisplayListener;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.view.HackyViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Handles its own clicks for the back, option, lock, comment and praise views that findView
 * registers.
 */
public class MinePhotoAlbumActivity extends Activity implements View.OnClickListener {
    /**
     * One map per photo, read from the photo_list extra, with keys ADD_TIME, DESCRIBE, GOOD_NUM,
     * NAME, GUID, SHOT_PART, COMMENT_NUM and IS_HIDE; deletions remove entries, and the adapter's
     * page count follows its size.
     */
    private ArrayList<HashMap<String, String>> mAllData;
    /**
     * Owner of the album; compared with Constant.GUID to choose between delete and report and to
     * decide whether the lock button is shown.
     */
    private String mMemberGuid;
    /**
     * Copies of the current photo's values, refreshed by initCurrentPageData; they keep the
     * previous photo's values when the position is out of range.
     */
    private String mAddTime;
    private String mName;
    private String mGuid;
    private String mGoodNum;
    private String mCommentNum;
    private String mDescribe;
    private String mShotPart;
    private String mIsHidePhoto;

    private View mTittleLayout,mFooterLayout;
    private HackyViewPager mViewPager;
    private ImageButton mBtnBack ,mBtnOption , mBtnLock;
    private TextView mTvAbout, mTvTime, mTvPhotoDetail, mTvGoodNum, mTvCommentNum;
    private ImageViewPagerAdapter mAdapter;
    /**
     * Index into mAllData of the photo on screen; starts at the photo_position extra and then
     * follows the pager.
     */
    private int mCurrentPosition = 0;

    /**
     * Reassigned before each startActivity call.
     */
    private Intent mIntent;

    /**
     * Built in onCreate; instantiateItem reads it for every page, so it must be set before the
     * pager lays out pages.
     */
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * True when the current photo is hidden; set by initData only for the owner and by the hide
     * and show tasks, and read by the lock button to pick which task to run.
     */
    private boolean mIsHide=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery);
        // Extras are read without checks, so photo_list must hold a serializable list of maps and
        // photo_position should index into it.
        Bundle b = this.getIntent().getExtras();
        mAllData = (ArrayList<HashMap<String, String>>) b.getSerializable("photo_list");
        mCurrentPosition = b.getInt("photo_position");
        mMemberGuid = b.getString("member_guid");
        // Runs after setContentView because it looks up views in that layout; it also binds the
        // first photo's data and installs the adapter.
        findView();
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.icon_no_photo) // 设置图片下载期间显示的图片
        .showImageForEmptyUri(R.drawable.icon_no_photo) // 设置图片Uri为空或是错误的时候显示的图片
        .showImageOnFail(R.drawable.icon_no_photo) // 设置图片加载或解码过程中发生错误显示的图片
        .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
        .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
        .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
        .build(); // 构建完成
    }

    /**
     * Copies the map at mCurrentPosition into the per-photo fields. A null list or an index at or
     * past its size leaves the fields untouched, so the screen keeps the earlier values; a missing
     * key yields null.
     */
    private void initCurrentPageData() {
        if (mAllData!=null&&mCurrentPosition < mAllData.size()) {
            HashMap<String, String> data = mAllData.get(mCurrentPosition);
            mAddTime = data.get("ADD_TIME");
            mDescribe = data.get("DESCRIBE");
            mGoodNum = data.get("GOOD_NUM");
            mName = data.get("NAME");
            mGuid = data.get("GUID");
            mShotPart = data.get("SHOT_PART");
            mCommentNum = data.get("COMMENT_NUM");
            mIsHidePhoto=data.get("IS_HIDE");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);// 初始化统计
        Constant.initServerData(this.getApplicationContext());
        // Refills the member GUID and token from shared preferences whenever checkIfNULL flags
        // either one, with an empty string as the fallback default.
        if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),
                    Constant.GUID_SP, "");
            Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),
                    Constant.UTOKEN_SP, "");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the onResume call on the same agent.
        MobclickAgent.onPause(this);
    }

    /**
     * Looks up views and wires click listeners, fills the bars for the starting photo, then
     * installs the adapter and jumps to mCurrentPosition.
     */
    private void findView() {
        mTittleLayout = findViewById(R.id.title);
        mFooterLayout = findViewById(R.id.layout_footer);
        mViewPager = (HackyViewPager) findViewById(R.id.img_ViewPager);
        mTvPhotoDetail = (TextView) findViewById(R.id.tv_photo_detail);
        mTvTime = (TextView) findViewById(R.id.tv_time);
        mTvAbout = (TextView) findViewById(R.id.tv_about);
        mTvCommentNum = (TextView) findViewById(R.id.btn_comment);
        mTvGoodNum = (TextView) findViewById(R.id.btn_good);
        mBtnOption = (ImageButton) findViewById(R.id.btn_option);
        mBtnBack=(ImageButton) findViewById(R.id.btn_back);
        mBtnLock= (ImageButton) findViewById(R.id.btn_lock);
        // Lets a long description scroll inside its TextView instead of being cut off.
        mTvPhotoDetail.setMovementMethod(ScrollingMovementMethod.getInstance());
        mBtnBack.setOnClickListener(this);
        mBtnOption.setOnClickListener(this);
        mTvGoodNum.setOnClickListener(this);
        mTvCommentNum.setOnClickListener(this);
        mBtnLock.setOnClickListener(this);
        // Filled before the adapter is set so the bars show the starting photo even when no
        // page-selected callback fires for the initial setCurrentItem.
        initCurrentPageData();
        initData();
        mAdapter = new ImageViewPagerAdapter();
        mViewPager.setAdapter(mAdapter);
        // Starts on the photo the caller chose; for example, a photo_position of 3 opens the
        // fourth photo.
        mViewPager.setCurrentItem(mCurrentPosition);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPosition = position;
                initCurrentPageData();
                initData();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Renders the cached fields into the bar views and sets up the owner-only controls.
     */
    private void initData() {
        if (AndroidTools.checkIfNULL(mAddTime)) {
            mTvTime.setText("");
        } else {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                // Date(String) parses the raw ADD_TIME text; text it cannot parse throws and lands
                // in the catch below, which blanks the time.
                Date d = new Date(mAddTime);
                // Elapsed milliseconds divided by 86,400,000 and truncated: 30 hours ago gives 1
                // and shows "1天前" (1 day ago), 10 hours ago gives 0 and shows "今天" (today). Six or
                // more days, or a time at least a day in the future, which gives a negative count,
                // falls through to the yyyy-MM-dd date.
                int time = (int) ((new Date().getTime() - d.getTime()) / (1000 * 60 * 60 * 24));
                String dataStr = "";
                if (time < 6 && time > 0) {
                    dataStr = time + "天前";
                } else if (time == 0) {
                    dataStr = "今天";
                } else {
                    dataStr = sdf.format(d);
                }
                mTvTime.setText(dataStr);
            } catch (Exception e) {
                e.printStackTrace();
                mTvTime.setText("");
            }
        }
        mTvPhotoDetail.setText(AndroidTools.checkIfNULL(mDescribe)?"":mDescribe);
        mTvAbout.setText(AndroidTools.checkIfNULL(mShotPart)?"":mShotPart);
        if (AndroidTools.checkIfNULL(mShotPart)) {
            mTvAbout.setText("");
        } else {
            mTvAbout.setText(mShotPart);
        }
        // Counts are written only when present; otherwise the view keeps the previous photo's
        // count or the layout's text.
        if (!AndroidTools.checkIfNULL(mCommentNum)) {
            mTvCommentNum.setText(mCommentNum);
        }
        if (!AndroidTools.checkIfNULL(mGoodNum)) {
            mTvGoodNum.setText(mGoodNum);
        }
       // Only the album owner gets the delete icon and the lock button; for other viewers these
       // views are left as they are and mIsHide does not change.
       if(Constant.GUID.equals(mMemberGuid))
       {
           mBtnOption.setBackgroundResource(R.drawable.top_delete);
           mBtnLock.setVisibility(View.VISIBLE);
           // IS_HIDE of "1" means hidden; any other value, including null, shows the unlock icon.
           if(!"1".equals(mIsHidePhoto))
           {
               mIsHide=false;
               mBtnLock.setBackgroundResource(R.drawable.top_unlock);
           }else
           {
               mIsHide=true;
               mBtnLock.setBackgroundResource(R.drawable.top_lock);
           }
       }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // Every task here takes the current photo's GUID, the viewer's GUID and the token as
            // its three parameters, in that order, matching the keys each doInBackground sends.
            case R.id.btn_option:
                //本人删除，他人举报
                if (Constant.GUID.equals(mMemberGuid)) {
                    // Deleting asks for confirmation first, while reporting in the else branch
                    // starts at once with no dialog.
                    String title = "您确定要删除这张照片吗？";
                    DialogUtils.showCommonDialog(MinePhotoAlbumActivity.this, "", title, "", "",
                            new DialogUtils.CommonDialogListener() {
                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onConfirm() {
                                    // 删除照片
                                    new DeleteSnsPhotoAsyncTask().execute(mGuid, Constant.GUID, Constant.UTOKEN);

                                }
                            });
                } else {
                    // 举报
                    new BadSnsPhotoAsyncTask().execute(mGuid, Constant.GUID, Constant.UTOKEN);
                }
                break;
            case R.id.btn_lock:
                // Flips the photo's state, making a hidden photo public and a public one hidden;
                // mIsHide changes only when the task reports success.
                if(mIsHide)
                {
                    //公开
                    new NoHideSnsPhotoAsyncTask().execute(mGuid, Constant.GUID, Constant.UTOKEN);
                }else
                {
                    //隐藏
                    new HideSnsPhotoAsyncTask().execute(mGuid, Constant.GUID, Constant.UTOKEN);
                }
                break;
            case R.id.btn_comment:
                // 评论
                mIntent = new Intent(MinePhotoAlbumActivity.this, MinePhotoMessageActivity.class);
                // The comment screen is keyed by the photo GUID alone.
                mIntent.putExtra("photoGuid", mGuid);
                startActivity(mIntent);
                break;
            // On success, or on an already-praised reply, the praise task also opens the praise
            // list.
            case R.id.btn_good:
                // 点赞
                new GoodSnsPhotoAsyncTask().execute(mGuid, Constant.GUID, Constant.UTOKEN);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Deletes the current photo on the server and, on success, also removes it from the local
     * list.
     */
    class DeleteSnsPhotoAsyncTask extends AsyncTask<String, Void, Boolean> {
        // Each task keeps its own results, from doInBackground to onPostExecute.
        private String strResult;
        private HashMap<String, String> datas, datas2;
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Removing from the shared list changes getCount, so the adapter must be notified
                // before the pager's position is read again.
                mAllData.remove(mCurrentPosition);
                if(mAllData.isEmpty())
                {
                    CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "删除成功!", 1);
                    // Returns result code 10002 to the caller and closes, since no photo is left
                    // to show.
                    setResult(10002);
                    MinePhotoAlbumActivity.this.finish();
                }else
                {
                    // Because getItemPosition returns POSITION_NONE, this rebuilds every page and
                    // the pager keeps its index within the new count. Deleting the last of three
                    // photos at index 2 leaves index 1; deleting index 0 shows the former second
                    // photo at index 0.
                    mAdapter.notifyDataSetChanged();
                    mCurrentPosition = mViewPager.getCurrentItem();
                    initCurrentPageData();
                    initData();
                }
            } else {
                // Failure codes come from the VALUE or RETURN field: "1" means an expired token
                // and "NULL" a generic error; any other code shows nothing and only closes the
                // progress dialog.
                if ("1".equals(strResult)) {
                    CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "TOKEN过期!", 2);
                } else if ("NULL".equals(strResult)) {
                    CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "其他错误!", 2);
                }
            }
            // Runs on every outcome, pairing with the dialog opened in onPreExecute.
            AndroidTools.cancleProgressDialog(MinePhotoAlbumActivity.this);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MinePhotoAlbumActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String[] keys = { "photoGuid", "memberGuid", "token" };
            String[] values = { params[0], params[1], params[2] };
            String[] properties = { "VALUE" };
            // The first call asks for the VALUE property, where "0" means success and any other
            // value is kept as the failure code. If that call returns nothing, a second call asks
            // for RETURN and stores it as the code, and this path always reports failure.
            datas = AndroidTools.getSoapResult("DeleteSnsPhoto", keys, values, properties, 1);
            if (datas != null && datas.size() > 0) {
                strResult = datas.get("VALUE");
                if ("0".equals(strResult)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                String[] properties2 = { "RETURN" };
                datas2 = AndroidTools.getSoapResult("DeleteSnsPhoto", keys, values, properties2, 0);
                strResult = datas2.get("RETURN");
                return false;
            }
        }
    }

    /**
     * Adds a praise to the current photo and opens the praise list when it succeeds or the praise
     * was already given.
     */
    class GoodSnsPhotoAsyncTask extends AsyncTask<String, Void, Boolean> {
        private String strResult;
        private HashMap<String, String> datas, datas2;
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "已赞!", 1);
                // Bumps the shown count locally instead of refetching, so "12" becomes "13"; the
                // view's text must be a whole number to parse.
                mTvGoodNum.setText((Integer.valueOf(mTvGoodNum.getText().toString()) + 1) + "");
                mIntent = new Intent(MinePhotoAlbumActivity.this, MineSNSFriendsPraiseActivity.class);
                mIntent.putExtra("photoGuid", mGuid);
                startActivity(mIntent);
            } else {
                // "2" means already praised; here the expired-token code is "TOKEN_INVALID", not
                // the "1" the delete and hide tasks check.
                if ("2".equals(strResult)) {
                    CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "已赞过!", 1);
                    mIntent = new Intent(MinePhotoAlbumActivity.this, MineSNSFriendsPraiseActivity.class);
                    mIntent.putExtra("photoGuid", mGuid);
                    startActivity(mIntent);
                } else if ("TOKEN_INVALID".equals(strResult)) {
                    CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "TOKEN过期!", 2);
                } else if ("NULL".equals(strResult)) {
                    CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "其他错误!", 2);
                }
            }
            AndroidTools.cancleProgressDialog(MinePhotoAlbumActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MinePhotoAlbumActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String[] keys = { "photoGuid", "memberGuid", "token" };
            String[] values = { params[0], params[1], params[2] };
            String[] properties = { "VALUE" };
            datas = AndroidTools.getSoapResult("GoodSnsPhoto", keys, values, properties, 1);
            if (datas != null && datas.size() > 0) {
                strResult = datas.get("VALUE");
                if ("0".equals(strResult)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                String[] properties2 = { "RETURN" };
                datas2 = AndroidTools.getSoapResult("GoodSnsPhoto", keys, values, properties2, 0);
                strResult = datas2.get("RETURN");
                return false;
            }
        }
    }

    /**
     * Reports the current photo; success means only that the first call returned a non-empty map,
     * whatever its VALUE holds.
     */
    class BadSnsPhotoAsyncTask extends AsyncTask<String, Void, Boolean> {
        private String strResult;
        private HashMap<String, String> datas, datas2;
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {

                CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "已举报!", 1);
            } else {

                // The RETURN code is read here rather than in doInBackground. "2" means already
                // reported, and a null second result falls to the generic error.
                if (datas2 != null) {
                    strResult = datas2.get("RETURN");
                    if ("2".equals(strResult)) {

                        CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "已举报过!", 1);
                    } else if ("TOKEN_INVALID".equals(strResult)) {
                        CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "TOKEN过期!", 2);
                    } else if ("NULL".equals(strResult)) {
                        CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "其他错误!", 2);
                    }
                } else {
                    CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "其他错误!", 2);
                }
            }
            AndroidTools.cancleProgressDialog(MinePhotoAlbumActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MinePhotoAlbumActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String[] keys = { "photoGuid", "memberGuid", "token" };
            String[] values = { params[0], params[1], params[2] };
            String[] properties = { "VALUE" };
            // Passes 2 as the last argument, where the other tasks pass 1.
            datas = AndroidTools.getSoapResult("BadSnsPhoto", keys, values, properties, 2);
            if (datas != null && datas.size() > 0) {
                return true;
            } else {
                String[] properties2 = { "RETURN" };
                datas2 = AndroidTools.getSoapResult("BadSnsPhoto", keys, values, properties2, 0);
                return false;
            }
        }
    }
    
    
    /**
     * Hides the current photo; on success it switches the lock icon and sets mIsHide, so the next
     * lock tap runs the reverse task.
     */
    class HideSnsPhotoAsyncTask extends AsyncTask<String, Void, Boolean> {
        private String strResult;
        private HashMap<String, String> datas, datas2;
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "隐藏成功!", 1);
                mBtnLock.setBackgroundResource(R.drawable.top_lock);
                mIsHide=true;
            } else {
                // Codes: "1" means an expired token, "2" no permission, and "NULL" or any other
                // value a generic error.
                if ("1".equals(strResult)) {
                    CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "TOKEN过期!", 2);
                } else if ("NULL".equals(strResult)) {
                    CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "其他错误!", 2);
                }else if ("2".equals(strResult)) {
                    CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "没有权限!", 2);
                }else
                {
                    CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "其他错误!", 2);
                }
               
            }
            AndroidTools.cancleProgressDialog(MinePhotoAlbumActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MinePhotoAlbumActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String[] keys = { "photoGuid", "memberGuid", "token" };
            String[] values = { params[0], params[1], params[2] };
            String[] properties = { "VALUE" };
            datas = AndroidTools.getSoapResult("HideSnsPhoto", keys, values, properties, 1);
            if (datas != null && datas.size() > 0) {
                strResult = datas.get("VALUE");
                if ("0".equals(strResult)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                String[] properties2 = { "RETURN" };
                datas2 = AndroidTools.getSoapResult("HideSnsPhoto", keys, values, properties2, 0);
                strResult = datas2.get("RETURN");
                return false;
            }
        }
    }
    
    
    /**
     * Makes a hidden photo public again, mirroring HideSnsPhotoAsyncTask with one extra failure
     * code.
     */
    class NoHideSnsPhotoAsyncTask extends AsyncTask<String, Void, Boolean> {
        private String strResult;
        private HashMap<String, String> datas, datas2;
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "公开成功!", 1);
                mBtnLock.setBackgroundResource(R.drawable.top_unlock);
                 mIsHide = false;
            } else {
                if ("1".equals(strResult)) {
                    CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "TOKEN过期!", 2);
                } else if ("NULL".equals(strResult)) {
                    CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "其他错误!", 2);
                }else if ("2".equals(strResult)) {
                    CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "没有权限!", 2);
                }
                else if ("3".equals(strResult)) {
                    CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "举报数量过多无法公开!", 2);
                }else
                {
                    CroutonUtil.showCrouton(MinePhotoAlbumActivity.this, "其他错误!", 2);
                }
               
            }
            AndroidTools.cancleProgressDialog(MinePhotoAlbumActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MinePhotoAlbumActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String[] keys = { "photoGuid", "memberGuid", "token" };
            String[] values = { params[0], params[1], params[2] };
            String[] properties = { "VALUE" };
            datas = AndroidTools.getSoapResult("NoHideSnsPhoto", keys, values, properties, 1);
            if (datas != null && datas.size() > 0) {
                strResult = datas.get("VALUE");
                if ("0".equals(strResult)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                String[] properties2 = { "RETURN" };
                datas2 = AndroidTools.getSoapResult("NoHideSnsPhoto", keys, values, properties2, 0);
                strResult = datas2.get("RETURN");
                return false;
            }
        }
    }

    /**
     * Serves mAllData as full-screen zoomable pages, built when the pager asks for them.
     */
    private class ImageViewPagerAdapter extends PagerAdapter {
        FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        PhotoViewAttacher mAttacher;
        PhotoTapListener mPhotoTapListener = new PhotoTapListener();
        @Override
        public int getCount() {
            return mAllData.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and recreate every page, so a deleted
            // photo's view cannot stay at a shifted index.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is the PhotoView itself, as instantiateItem returns it.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
           
            // The image address is the resource namespace plus /sns_photo/ plus the photo's NAME;
            // for example, NAME a.jpg gives NAMESPACE_RES/sns_photo/a.jpg.
            String imgUrl = Constant.NAMESPACE_RES + "/sns_photo/"
                    + mAllData.get(position).get("NAME");
            PhotoView imageView = new PhotoView(container.getContext());
            // Loading is asynchronous; the placeholder set in options shows until the image
            // arrives or fails.
            imageLoader.displayImage(imgUrl, imageView, options, animateFirstListener);
            
            // The attacher adds zoom handling and the tap listener that toggles the bars;
            // mAttacher holds only the latest page's attacher.
            mAttacher = new PhotoViewAttacher(imageView);
            mAttacher.setOnPhotoTapListener(new PhotoTapListener());
  
            // The page is added to the container before it is returned, as the PagerAdapter
            // contract requires.
            container.addView(imageView, mParams);
            return imageView;
        }

        
       
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pairs with addView in instantiateItem.
            container.removeView((View) object);
        }
    }
    

    /**
     * Toggles the title and footer together; the title's visibility decides the direction, so the
     * two bars stay in step.
     */
    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {
        @Override
        public void onPhotoTap(View view, float x, float y) {
            final boolean show = mTittleLayout.getVisibility() != View.VISIBLE;
            mTittleLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            mFooterLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            // Clearing first stops any half-played animation from the previous tap before the new
            // one starts.
            mTittleLayout.clearAnimation();
            mFooterLayout.clearAnimation();
            int topMenuAnim = 0;
            int bottomMenuAnim = 0;
            // If the title is visible, show is false, so both bars become GONE and play the hide
            // animations; the next tap shows them again.
            if (show) {
                topMenuAnim = R.anim.top_menu_show;
                bottomMenuAnim = R.anim.bottom_menu_show;
            } else {
                topMenuAnim = R.anim.top_menu_hide;
                bottomMenuAnim = R.anim.bottom_menu_hide;
            }
            mTittleLayout.startAnimation(AnimationUtils.loadAnimation(view.getContext(), topMenuAnim));
            mFooterLayout.setAnimation(AnimationUtils.loadAnimation(view.getContext(), bottomMenuAnim));
        }
    }
}
