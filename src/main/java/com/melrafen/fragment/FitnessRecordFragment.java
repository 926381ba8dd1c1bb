/*
 * Shows and edits one fitness record of a class order: the member's message or diary, or the
 * trainer's message or note, as chosen by the record type in the arguments. onActivityCreated
 * fetches all records through GetClassCommentDiaries, and bindDataToView shows the matching field.
 * Edit mode is switched from outside by a record_edit_fliter broadcast, which also sets the tab
 * position. The finish button then sends the text through MemberAddClassComment or
 * TrainerAddClassComment, depending on that position, while cancel just leaves edit mode. mIsEdit
 * and mTabPosition are state shared by the receiver, the buttons and the tasks.
 */
package com.melrafen.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrafen.R;
import com.melrafen.bean.FitnessRecordBean;
import com.melrafen.bean.NoDataBean;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.mine.FitnessRecordActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.JacksonUtils;
import com.melrafen.utils.SystemUtil;

public class FitnessRecordFragment extends Fragment implements View.OnClickListener {
    private String mOrderGuid;
    private String mCourseType;
    /**
     * Parsed server reply. It stays null until a fetch parses, and an empty reply leaves it
     * unchanged.
     */
    private FitnessRecordBean mRecordData;
    /**
     * Chooses which field of the reply bindDataToView shows.
     */
    private FitnessRecordActivity.RecordType mRecordType;
    /**
     * Kept from onAttach for the progress dialogs that the update tasks open and close.
     */
    private Context mContext;

    private EditText mEtRecord;
    private TextView mTvRecord;
    private LinearLayout mEditLayout;
    /**
     * True while the editor is shown; each broadcast is compared with it so repeats are ignored.
     */
    private boolean mIsEdit;
    /**
     * Set only by the broadcast and 0 until one arrives. 0 and 1 are member content and diary; 2
     * and 3 are trainer message and note.
     */
    private int mTabPosition;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the host activity. onDestroy must keep the matching unregister, or the
        // receiver outlives the fragment.
        getActivity().registerReceiver(mEditReceiver,new IntentFilter("record_edit_fliter"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_fitness_record, container, false);
        mEtRecord = (EditText) mView.findViewById(R.id.et_fitness_record);
        mTvRecord = (TextView) mView.findViewById(R.id.tv_fitness_record);
        mEditLayout = (LinearLayout) mView.findViewById(R.id.layout_edit);

        (mView.findViewById(R.id.tv_finish)).setOnClickListener(this);
        (mView.findViewById(R.id.tv_cancel)).setOnClickListener(this);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            mOrderGuid = mBundle.getString("record_order_guid");
            mCourseType = mBundle.getString("record_course_type");
            mRecordType = (FitnessRecordActivity.RecordType) mBundle.getSerializable("record_type");
            // Arguments in the order FitnessRecordTask maps them: order GUID, order type, member
            // GUID, token. Without arguments nothing is fetched.
            new FitnessRecordTask().execute(mOrderGuid, mCourseType, Constant.GUID, Constant.UTOKEN);
        }
    }

    //是否进入编辑模式
    private void editMode(boolean isEdit) {
        mEtRecord.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        mTvRecord.setVisibility(isEdit ? View.GONE : View.VISIBLE);
        mEditLayout.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        mIsEdit = isEdit;

        // Leaving edit mode copies the edited text into the read-only view and empties the editor.
        // An empty editor leaves the shown text as it was.
        if(!isEdit){
            String content = mEtRecord.getText().toString();
            if(!TextUtils.isEmpty(content)){
                mTvRecord.setText(content);
                mEtRecord.setText("");
            }
        }else{
            // Entering edit mode preloads the editor with the shown text and puts the cursor at
            // its end.
            String content = mTvRecord.getText().toString();
            if(!TextUtils.isEmpty(content)){
                mEtRecord.setText(content);
                mEtRecord.setSelection(content.length());
            }
        }
    }

    private BroadcastReceiver mEditReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String mAction = intent.getAction();
            if("record_edit_fliter".equals(mAction)){
                boolean isEdit = intent.getBooleanExtra("record_edit_status",false);
                // The tab position is taken from every matching broadcast, even one that doesn't
                // change the mode.
                mTabPosition  = intent.getIntExtra("record_tab_position", 0);
                // Only a real change reruns editMode, so a repeated broadcast doesn't copy the
                // text again.
                if(isEdit != mIsEdit){
                    mIsEdit = isEdit;
                    editMode(mIsEdit);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mEditReceiver);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.tv_finish:
                updateRecord();
                break;
            case R.id.tv_cancel:
                cancelRecord();
                break;
        }
    }

    //提交编辑过的内容
    private void updateRecord() {
        // The button row hides at once, but the editor is swapped back only when the update task
        // finishes.
        mEditLayout.setVisibility(View.GONE);
        String content = "";
        String diary = "";
        // Tabs 0 and 2 send the text as content, and tabs 1 and 3 send it as diary; the other
        // field goes as an empty string. For example, tab 3 sends empty content and the text as
        // diary to the trainer call.
        if(mTabPosition == 2 || mTabPosition == 0){
            content = mEtRecord.getText().toString();
        }else if(mTabPosition == 3 || mTabPosition == 1 ){
            diary = mEtRecord.getText().toString();
        }

        //更新的是教练的信息
        if(mTabPosition == 2 || mTabPosition == 3){
            new UpdateTrainerRecordTask().execute(
                    mOrderGuid,
                    mCourseType,
                    content,
                    diary,
                    Constant.GUID,
                    Constant.UTOKEN);
        }
        //更新的是学员的信息
        if(mTabPosition == 0 || mTabPosition == 1){
            new UpdateMemberRecordTask().execute(
                    mOrderGuid,
                    mCourseType,
                    content,
                    diary,
                    Constant.GUID,
                    Constant.UTOKEN);
        }

    }

    //取消编辑
    private void cancelRecord() {
        // Unlike editMode(false), nothing is copied back: the shown text stays, and the editor
        // keeps what was typed.
        mIsEdit = false;
        mEtRecord.setVisibility(View.GONE);
        mTvRecord.setVisibility(View.VISIBLE);
        mEditLayout.setVisibility(View.GONE);
        SystemUtil.hideSoftKeyBroad(getActivity(),mEtRecord);
    }


    //获取记录
    private class FitnessRecordTask extends AsyncTask<String, Void, Void> {
        /**
         * Set only when a non-empty reply fails to parse. An empty reply isn't flagged and simply
         * shows nothing.
         */
        private boolean mParseFailed;

        @Override
        protected Void doInBackground(String... params) {
            String nameSpaceMethod[] = {"orderGuid", "orderType", "memberGuid", "token"};
            String nameSpaceMethodValue[] = {params[0], params[1], params[2], params[3]};
            // Names and values pair by index.
            String result = ServerRequestApi.doSoapRequestToJson("GetClassCommentDiaries", nameSpaceMethod, nameSpaceMethodValue);

            Log.e("bindDataToView","result:" + result);
            if(!TextUtils.isEmpty(result)){
                try {
                    mRecordData = JacksonUtils.json2pojo(result, FitnessRecordBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    mParseFailed = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // On failure the message shows, yet bindDataToView still runs with whatever
            // mRecordData already holds.
            if(mParseFailed){
                CroutonUtil.showCrouton(getActivity(),"获取记录失败",1);
            }
            bindDataToView();
        }

    }

    //更新编辑的记录
    private class UpdateMemberRecordTask extends AsyncTask<String, Void, Void>{
        private NoDataBean mNodataBean;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(mContext);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Six slots in the order updateRecord passes them: order, type, content, diary, member
            // GUID, token.
            String nameSpaceMethod[] = {"orderGuid", "orderType", "content", "diary", "memberGuid","token"};
            String nameSpaceMethodValue[] = {params[0], params[1],params[2],params[3],params[4],params[5]};
            String result = ServerRequestApi.doSoapRequestToJson("MemberAddClassComment", nameSpaceMethod, nameSpaceMethodValue);

            Log.e("bindDataToView","更新result:" + result);
            if(!TextUtils.isEmpty(result)){
                try {
                    // A parse failure leaves mNodataBean null, which onPostExecute reports as a
                    // failed update.
                    mNodataBean = JacksonUtils.json2pojo(result, NoDataBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AndroidTools.cancleProgressDialog(mContext);
            // Returns to read mode before reporting, so the edited text shows even if the update
            // failed.
            editMode(false);
            // Counts as success only when the reply parsed and its value is 0; an empty or
            // unreadable reply counts as failure.
            if(mNodataBean != null && mNodataBean.getValue() == 0){
                //更新成功
                CroutonUtil.showCrouton(getActivity(),"更新成功",1);
            }else{
                //更新失败
                CroutonUtil.showCrouton(getActivity(),"更新失败",1);
            }
        }
    }

    //更新编辑的记录
    private class UpdateTrainerRecordTask extends AsyncTask<String, Void, Void>{
        private NoDataBean mNodataBean;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(mContext);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Same slots as the member call, but here the two text fields are named message and
            // note.
            String nameSpaceMethod[] = {"orderGuid", "orderType", "message", "note", "memberGuid","token"};
            String nameSpaceMethodValue[] = {params[0], params[1],params[2],params[3],params[4],params[5]};
            String result = ServerRequestApi.doSoapRequestToJson("TrainerAddClassComment", nameSpaceMethod, nameSpaceMethodValue);

            if(!TextUtils.isEmpty(result)){
                try {
                    mNodataBean = JacksonUtils.json2pojo(result, NoDataBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AndroidTools.cancleProgressDialog(mContext);
            editMode(false);
            // Same rule as the member update: a parsed reply with value 0 means success.
            if(mNodataBean != null && mNodataBean.getValue() == 0){
                //更新成功
                CroutonUtil.showCrouton(getActivity(),"更新成功",1);
            }else{
                //更新失败
                CroutonUtil.showCrouton(getActivity(),"更新失败",1);
            }
        }
    }
//把服务器获取到的记录显示在页面上
    private void bindDataToView() {
        // Nothing is drawn when the fetch gave no record or no result body.
        if(mRecordData != null && mRecordData.getResult() != null){
            String modifyText = "";
            // Each record type maps to one field of the result, and the other three fields are
            // ignored.
            switch(mRecordType){
                case memberMsg:
                    modifyText = mRecordData.getResult().getMembermessage();
                    Log.e("bindDataToView","memberMsg====");
                    break;
                case memberDairy:
                    modifyText = mRecordData.getResult().getDiary();
                    Log.e("bindDataToView","memberDairy====");
                    break;
                case trainerMsg:
                    modifyText = mRecordData.getResult().getTrainer_message();
                    Log.e("bindDataToView","trainerMsg====");
                    break;
                case trainerNote:
                    modifyText = mRecordData.getResult().getNote();
                    Log.e("bindDataToView","trainerNote====");
                    break;

            }
            Log.e("bindDataToView","text==" + modifyText);
            // Both views get the text so that a later edit starts from it. An empty field keeps
            // whatever the views already held.
            if(!TextUtils.isEmpty(modifyText)){
                mTvRecord.setText(modifyText);
                mEtRecord.setText(modifyText);

            }
        }
    }
}
