/*
 * Shows a pull-to-refresh, load-more list of photo posts fetched over SOAP, and lets the user like
 * a post or open its related screens. onActivityCreated reads the "type" argument and requests
 * page 1. onRefreshBegin starts again at page 1 with an empty list, and onLoad asks for the next
 * page. Each GetSnsAllPhotoListAsyncTask parses its response through getSoapResultLists into
 * string maps, appends them to mDatasAll on the UI thread and then ends the spinners.
 * MineProgressAdapter binds those maps to rows, and a tap on a row's like area runs
 * GoodSnsPhotoAsyncTask, which reads the photo id from mPhotoGuid.
 */
package com.melrafen.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.mine.friends.MinePhotoMessageActivity;
import com.melrafen.mine.friends.MineSNSFriendAccount;
import com.melrafen.mine.friends.MineSNSFriendsPraiseActivity;
import com.melrafen.mine.friends.MineSNSPhotoActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.view.ListViewWithLoad;
import com.melrafen.view.SquareImageView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class ProgressFragment extends Fragment implements PtrHandler,ListViewWithLoad.OnLoadMoreListener {
    private Context mContext;
    private RelativeLayout mNoProgressLayout;
    private PtrClassicFrameLayout mPtrFrameLayout;
    private ListViewWithLoad mProgressList;
    private MineProgressAdapter mAdapter;
    private GetSnsAllPhotoListAsyncTask mAllPhotoListTask;
    /**
     * Starts false so that only the first request shows a blocking progress dialog. Both list
     * tasks and like tasks check it. It is set true on the first pull or load-more and never set
     * back to false in this class, so every later request runs without the dialog.
     */
    private boolean mIsRefreshOrLoadMore;
    /**
     * 1-based page number sent as "pageNum". It is reset to 1 by a refresh and raised by one for
     * each load-more.
     */
    private int mPpageNum=1;
    /**
     * Rows per page, kept as a string because it is passed straight into the request's "rowNum"
     * value.
     */
    private String mPageCount="30";
    /**
     * The one list the adapter holds by reference. Pages are appended here and a refresh clears
     * it, so the adapter sees each change once it is notified.
     */
    private ArrayList<HashMap<String, String>> mDatasAll=new ArrayList<HashMap<String, String>>();
    /**
     * Picks the SOAP list method in doInBackground: 1, 2 and 3 each map to a method. It comes from
     * the "type" argument with a default of 2.
     */
    private int mProgressType;
    /**
     * Id of the photo whose like area was tapped last. The like task reads it after its request,
     * so a second tap before the first finishes replaces it.
     */
    private String mPhotoGuid;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for inflating rows, building intents and showing dialogs and croutons. It is set
        // here, before onCreateView runs.
        this.mContext=context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_progress, container, false);
        initWidget(view);
        return view;
    }
    /**
     * Registers this fragment as the handler for both the pull-down gesture and the list's
     * load-more callback.
     */
    private void initWidget(View v){
        mNoProgressLayout=(RelativeLayout)v.findViewById(R.id.no_progress_layout);
        mPtrFrameLayout=(PtrClassicFrameLayout)v.findViewById(R.id.progress_ptr_frame);
        mProgressList=(ListViewWithLoad)v.findViewById(R.id.progressList);
        mProgressList.setOnLoadMoreListener(this);
        mPtrFrameLayout.setPtrHandler(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the static member id or token is empty, both are reloaded from shared preferences
        // (default "") before the first request reads them.
        if (AndroidTools.checkIfNULL(Constant.GUID)||AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            Constant.GUID= (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),Constant.GUID_SP,"");
            Constant.UTOKEN=(String)SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),Constant.UTOKEN_SP,"");
        }
        // getArguments() must not be null here. A missing "type" key gives 2.
        this.mProgressType=getArguments().getInt("type", 2);
        //获取图片列表
        mAllPhotoListTask=new GetSnsAllPhotoListAsyncTask();
        // The array order must match the keys in doInBackground: parts "1", page number, row
        // count, member id, token.
        mAllPhotoListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{"1",mPpageNum+"",mPageCount,Constant.GUID, Constant.UTOKEN});
    }
    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Uses the library's default check, so a pull starts a refresh only when the list content
        // can be pulled down.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        mIsRefreshOrLoadMore=true;
        // A refresh starts again from page 1 and empties the list before the request. The adapter
        // is told at once, so the list shows no row that is gone.
        mPpageNum = 1;
        if (mDatasAll!=null) {
            mDatasAll.clear();
            if (mAdapter!=null) mAdapter.notifyDataSetChanged();
        }
        mAllPhotoListTask=new GetSnsAllPhotoListAsyncTask();
        mAllPhotoListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{"1",mPpageNum+"",mPageCount,Constant.GUID, Constant.UTOKEN});
    }

    @Override
    public void onLoad() {
        mIsRefreshOrLoadMore=true;
        // For example, after page 1 has loaded, this sends pageNum "2" with rowNum "30", and the
        // rows returned are appended after the existing ones.
        mPpageNum ++;
        mAllPhotoListTask=new GetSnsAllPhotoListAsyncTask();
        mAllPhotoListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{"1",mPpageNum+"",mPageCount,Constant.GUID, Constant.UTOKEN});
    }
    /**
     * 刷新框架加载完数据
     */
    private void onLoadFinish(){
        // Both widgets are told to stop, because one task class serves both pull-to-refresh and
        // load-more.
        mPtrFrameLayout.refreshComplete();
        mProgressList.completeLoad();
    }
    private void showWidgetsDatas(){
        // With no rows, the empty-state layout is shown and the whole refresh frame is hidden.
        boolean hasDatasFlag=mDatasAll!=null&&mDatasAll.size()>0;
        mNoProgressLayout.setVisibility(hasDatasFlag?View.GONE:View.VISIBLE);
        mPtrFrameLayout.setVisibility(hasDatasFlag?View.VISIBLE:View.GONE);
        // The adapter is made on the first result and wraps mDatasAll. Later results only call
        // notify, because the adapter already holds that list.
        if(mAdapter==null){
            mAdapter=new MineProgressAdapter(mDatasAll);
            mProgressList.setAdapter(mAdapter);
        }else{
            mAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Runs one page request off the UI thread and merges the result into mDatasAll on the UI
     * thread.
     */
    class GetSnsAllPhotoListAsyncTask extends AsyncTask<String,Void,Boolean>{
        private ArrayList<HashMap<String, String>> datas;
        @Override
        protected Boolean doInBackground(String... params) {
            String[] keys = {"parts","pageNum", "rowNum", "memberGuid", "token"};
            String[] values = {params[0], params[1], params[2], params[3], params[4]};
            String[] properties={"GUID","NAME","IS_HIDE","ADD_TIME","SHOT_PART","COMMENT_NUM","GOOD_NUM","MEMBER_GUID","MEMBER_NAME","MEMBER_PHOTO_URL","MEMBER_PHOTO_VERSION","COMMENT"};
            if (datas!=null) {
                datas.clear();
            }
            // A type other than 1, 2 or 3 leaves datas unassigned and no request is sent, so the
            // task reports false.
            if(mProgressType==1){
                datas=getSoapResultLists("GetSnsLikePhotoList", keys, values, properties, 2);
            }else if(mProgressType==2){
                datas=getSoapResultLists("GetSnsTogetherPhotoList", keys, values, properties, 2);
            }else if(mProgressType==3) {
                datas=getSoapResultLists("GetSnsAllPhotoList", keys, values, properties, 2);
            }
            // Null and empty results both give false. An empty page therefore adds nothing, but
            // onPostExecute still ends the spinners and updates the views.
            boolean hasDatasFlag=datas!=null&& datas.size()>0;
            return hasDatasFlag?Boolean.valueOf(true):Boolean.valueOf(false);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog opened here is closed in onPostExecute under the same flag check.
            if(!mIsRefreshOrLoadMore){
                AndroidTools.showProgressDialog(mContext);
            }
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result){
                // Adds the page to the shared list. A refresh has already cleared that list in
                // onRefreshBegin, so page 1 replaces the old rows.
                mDatasAll.addAll(datas);
            }
            onLoadFinish();
            showWidgetsDatas();
            if(!mIsRefreshOrLoadMore){
                AndroidTools.cancleProgressDialog(mContext);
            }
        }
    }
    /**
     * Sends a SOAP request and turns the PHOTO_LIST child of the first response property into one
     * map per record, keyed by the requested property names. The result is never null: a null
     * response gives an empty list. Any exception while parsing is caught, and the rows added
     * before it are returned.
     */
    public static ArrayList<HashMap<String, String>> getSoapResultLists(String method, String[] keys, String[] values, String[] properties, int layer){
        ArrayList<HashMap<String, String>>result=new ArrayList<>();
        SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
        if (detail != null) {
            try {
                if (detail.getProperty(0)!=null) {
                    SoapObject soapChilds1 = (SoapObject) ((SoapObject) detail.getProperty(0)).getProperty("PHOTO_LIST");
                    for (int k = 0; k < soapChilds1.getPropertyCount(); k++) {
                        SoapObject sopSoapObject;
                        // With layer 1, PHOTO_LIST itself is read as the record. With any other
                        // layer, each child k of PHOTO_LIST is one record.
                        if (layer == 1) {
                            sopSoapObject = soapChilds1;
                        } else {
                            sopSoapObject = (SoapObject) soapChilds1.getProperty(k);
                        }
                        HashMap<String, String> map = new HashMap<String, String>();
                        for (int j = 0; j < properties.length; j++) {
                            String property=properties[j];
                            // If this lookup or toString throws, the catch below ends the whole
                            // loop. Rows already added to result are kept.
                            map.put(property, sopSoapObject.getProperty(property).toString());
                        }
                        result.add(map);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    /**
     * Binds each post map to a row layout and opens the detail, profile or message screens from
     * taps.
     */
    public class MineProgressAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, String>> mDataList;
        private DisplayImageOptions mImageOption;
        private Intent mIntent;


        public MineProgressAdapter(ArrayList<HashMap<String, String>> datas) {
            // Holds the fragment's list itself rather than a copy, so changes made there appear
            // after notifyDataSetChanged.
            this.mDataList = datas;
            // The same placeholder drawable is used while loading, for an empty URI and on
            // failure. Images are cached in memory and on disk and rotated by EXIF data.
            this.mImageOption = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.icon_no_photo)
                    .showImageForEmptyUri(R.drawable.icon_no_photo)
                    .showImageOnFail(R.drawable.icon_no_photo)
                    .cacheInMemory(true).cacheOnDisk(true)
                    .considerExifParams(true).build();
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, so ids are not stable across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates a row and caches its views in a ViewHolder tag only when no recycled view
            // is given. Recycled rows reuse the cached lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.friend_progress_template, null);
                holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tv_user = (TextView) convertView.findViewById(R.id.tv_user);
                holder.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
                holder.tv_good = (TextView) convertView.findViewById(R.id.tv_good);
                holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                holder.img_header = (ImageView) convertView.findViewById(R.id.img_header);
                holder.img_content = (SquareImageView) convertView.findViewById(R.id.img_content);
                holder.sns_photo_lock = (ImageView) convertView.findViewById(R.id.sns_photo_lock);
                holder.tv_shot_part = (TextView) convertView.findViewById(R.id.tv_shot_part);
                holder.layout_comment = convertView.findViewById(R.id.layout_comment);
                holder.layout_good = convertView.findViewById(R.id.layout_good);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Captured as final so that the click listeners below read this row's data even after
            // the view is recycled.
            final HashMap<String, String> data = mDataList.get(position);
            String memberName=data.get("MEMBER_NAME");
            // An empty member name is shown as a fixed anonymous label.
            if (AndroidTools.checkIfNULL(memberName)) {
                holder.tv_user.setText("佚名");
            }else {
                holder.tv_user.setText(memberName);
            }
            String comment=data.get("COMMENT");
            // The comment text view is hidden when there is no comment, so no empty line is left
            // in the row.
            if (!AndroidTools.checkIfNULL(comment)) {
                holder.tv_content.setVisibility(View.VISIBLE);
                holder.tv_content.setText(comment);
            }else {
                holder.tv_content.setVisibility(View.GONE);
            }
            String goodNum=data.get("GOOD_NUM");
            holder.tv_good.setText(goodNum);
            String commentNum=data.get("COMMENT_NUM");
            holder.tv_comment.setText(commentNum);
            String is_hide=data.get("IS_HIDE");
            // The lock icon shows only when IS_HIDE is exactly "1". Any other value, including
            // null, hides it.
            if ("1".equals(is_hide)) {
                holder.sns_photo_lock.setVisibility(View.VISIBLE);
            }else {
                holder.sns_photo_lock.setVisibility(View.GONE);
            }
            holder.tv_shot_part.setText(data.get("SHOT_PART"));
            holder.tv_date.setText(data.get("ADD_TIME"));
            // Listeners are set again on every bind, so a recycled row acts on its current post
            // and not the one it showed before.
            holder.layout_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIntent = new Intent(mContext, MinePhotoMessageActivity.class);
                    mIntent.putExtra("photoGuid",data.get("GUID"));
                    mIntent.putExtra("MEMBER_GUID", data.get("MEMBER_GUID"));
                    startActivity(mIntent);
                }
            });
            final ViewHolder holder1=holder;
            holder.layout_good.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Updates the count on screen right away without changing the map. For
                    // example, a GOOD_NUM of "5" shows "6", but binding the row again shows "5"
                    // until new data arrives. A value that is not an integer throws
                    // NumberFormatException.
                    int good_num=Integer.valueOf(data.get("GOOD_NUM"));
                    holder1.tv_good.setText(""+(good_num+1));
                    // Saved on the fragment so the like task can open the praise list for this
                    // photo when it finishes.
                    mPhotoGuid=data.get("GUID");
                    new GoodSnsPhotoAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{mPhotoGuid,Constant.GUID, Constant.UTOKEN});
                }
            });
            if (!AndroidTools.checkIfNULL(data.get("NAME"))) {
                // The full image URL is IMAGEURL2 followed by the NAME value.
                ImageLoader.getInstance().displayImage(Constant.IMAGEURL2+data.get("NAME"),
                        holder.img_content, mImageOption, MyApplication.getLoadingListener());
            }
            String avatar=data.get("MEMBER_PHOTO_URL");
            if (!AndroidTools.checkIfNULL(avatar)) {
                // Every "." in the path is replaced, not just the last one: "a/b.jpg" becomes
                // "a/b_l.jpg", and "x.y.jpg" becomes "x_l.y_l.jpg".
                avatar=avatar.replace(".","_l.");
                ImageLoader.getInstance().displayImage(Constant.IMAGEURL + avatar, holder.img_header, MyApplication.getDefImageOptions(),MyApplication.getLoadingListener());
            }
            // Opens the poster's account screen, passing a distance of "0".
            holder.img_header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIntent = new Intent(mContext, MineSNSFriendAccount.class);
                    mIntent.putExtra("MEMBER_GUID",data.get("MEMBER_GUID"));
                    mIntent.putExtra("DISTANCE","0");
                    startActivity(mIntent);
                }
            });
            // Opens the photo screen, passing the row's fields as separate string extras.
            holder.img_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIntent = new Intent(mContext, MineSNSPhotoActivity.class);
                    mIntent.putExtra("ADD_TIME",data.get("ADD_TIME"));
                    mIntent.putExtra("DESCRIBE",data.get("COMMENT"));
                    mIntent.putExtra("GOOD_NUM",data.get("GOOD_NUM"));
                    mIntent.putExtra("BAD_NUM",data.get("BAD_NUM"));
                    mIntent.putExtra("NAME",data.get("NAME"));
                    mIntent.putExtra("GUID",data.get("GUID"));
                    mIntent.putExtra("SHOT_PART",data.get("SHOT_PART"));
                    mIntent.putExtra("COMMENT_NUM",data.get("COMMENT_NUM"));
                    mIntent.putExtra("MEMBER_GUID",data.get("MEMBER_GUID"));
                    mIntent.putExtra("IS_HIDE",data.get("IS_HIDE"));
                    startActivity(mIntent);
                }
            });
            return convertView;
        }
        /**
         * Caches the row's child views so getView calls findViewById only when it inflates a new
         * row.
         */
        class ViewHolder {
            TextView tv_user, tv_comment, tv_good, tv_content,tv_shot_part,tv_date;
            SquareImageView img_content;
            ImageView img_header,sns_photo_lock;
            View layout_good;
            View layout_comment;
        }
    }
    /**
     * Sends one like request for a photo and reports the server's VALUE code to the user.
     */
    class GoodSnsPhotoAsyncTask extends AsyncTask<String,Void,Boolean>{
        private HashMap<String, String> mData;
        private String mStrResult;
        private Intent mIntent;
        @Override
        protected Boolean doInBackground(String... params) {
            String[] keys = {"photoGuid","memberGuid","token"};
            String[] values = {params[0],params[1],params[2]};
            String[] properties = {"VALUE"};
            // Parses a single record at layer 1. Only VALUE is read, and "0" is counted as
            // success.
            mData = AndroidTools.getSoapResult("GoodSnsPhoto", keys, values, properties, 1);
            if (mData!=null&&mData.size()>0) {
                mStrResult = mData.get("VALUE");
                return "0".equals(mStrResult)?Boolean.valueOf(true):Boolean.valueOf(false);
            }
            // A null or empty reply leaves mStrResult unset, so onPostExecute shows no message for
            // it.
            return Boolean.valueOf(false);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(!mIsRefreshOrLoadMore){
                AndroidTools.showProgressDialog(mContext);
            }
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Both "0" (liked now) and "2" (already liked) show a message and open the praise list
            // for mPhotoGuid. TOKEN_INVALID and NULL only show an error. Any other code shows
            // nothing.
            if (result) {
                // The cast relies on the fragment being attached to an Activity, because mContext
                // comes from onAttach.
                CroutonUtil.showCrouton((Activity) mContext, "已赞!", 1);
                mIntent = new Intent(mContext, MineSNSFriendsPraiseActivity.class);
                mIntent.putExtra("photoGuid",mPhotoGuid);
                // Fragment.startActivity throws when the fragment is not attached, so the reply is
                // shown but no screen is opened once the fragment is gone.
                if (isAdded()) {
                    startActivity(mIntent);
                }
            }else if("2".equals(mStrResult)){
                CroutonUtil.showCrouton((Activity) mContext, "已赞过!", 1);
                mIntent = new Intent(mContext, MineSNSFriendsPraiseActivity.class);
                mIntent.putExtra("photoGuid",mPhotoGuid);
                if (isAdded()) {
                    startActivity(mIntent);
                }
            }else if("TOKEN_INVALID".equals(mStrResult)){
                CroutonUtil.showCrouton((Activity) mContext, "TOKEN过期!", 2);
            }else if("NULL".equals(mStrResult)){
                CroutonUtil.showCrouton((Activity) mContext, "其他错误!", 2);
            }
            // Closes the dialog only when onPreExecute opened it; both use the same flag test.
            if(!mIsRefreshOrLoadMore){
                AndroidTools.cancleProgressDialog(mContext);
            }
        }
    }
}
