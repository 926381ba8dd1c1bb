/*
 * Shows a trainer's members and lets the trainer browse, search and regroup them through SOAP
 * calls run in AsyncTask subclasses. Each of the three member loaders fills the static mDatas rows
 * and the mDataLists sub-lists through getSoapResultMembers, and showClassDetails then builds the
 * member adapter from them. A tap on the group title fetches groups with choose type "0" and opens
 * the group panel. A long press on a member fetches them with type "1" and offers a dialog that
 * moves that member. Rename, delete and add run their own tasks, and each task shows a progress
 * dialog before its request, closes it afterwards, and passes a failed call's token check to
 * tokenInvaidToOtherAct.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.DialogUtils.DialogItemClickLister;
import com.melrafen.utils.DialogUtils.DialogListener;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * Acts as the click, item click and long press listener for the title buttons and the member list,
 * while the group list in the panel gets anonymous listeners instead.
 */
public class MineCoachMemberActivity extends BaseActivity implements OnClickListener,
        OnItemClickListener, OnItemLongClickListener {
    /**
     * Member rows, one map per member keyed by the listPropertyNames fields such as GUID and NAME.
     * The field is static, so the rows outlive any one instance, and getSoapResultMembers appends
     * to what is already here, which is why every loader path clears it first.
     */
    private static ArrayList<HashMap<String, String>> mDatas = new ArrayList<HashMap<String, String>>();
    /**
     * Groups from GetTrainerMemberGroup, each with GUID, NAME and MEMBER_COUNT; that task's
     * doInBackground replaces the whole list, and both the panel and the move dialog read it by
     * position.
     */
    private static ArrayList<HashMap<String, String>> mGroupData = new ArrayList<HashMap<String, String>>();
    /**
     * Nested lists keyed by sub-property name; every caller passes only INVITE_MESSAGE, so after a
     * load this holds at most that one key, whose maps carry TIME and READ_STATE.
     */
    private static HashMap<String, ArrayList<HashMap<String, String>>> mDataLists = new HashMap<String, ArrayList<HashMap<String, String>>>();

    private Intent mIntent;
    private TextView mTvGroup, mTvAddGroup;
    private EditText mEtSearch, mEtContent;
    private ListView mCoachMemList, mMemberGroupList;
    private RelativeLayout mLayoutGroup;
    private Button mBtnClear, mBtnOk, mBtnCancel, mBtnDelete;
    private Drawable img;
    /**
     * Rename or delete popup, created on a group long press; the rename and delete tasks dismiss
     * it on success, and those tasks only start from buttons inside it.
     */
    private PopupWindow mPopupWindow = null;
    /**
     * Raw reply of the add-group and move-member calls, written and checked for VALUE on the
     * background thread.
     */
    private HashMap<String, String> mNewGroupData;
    /**
     * GUID of the group picked in the move dialog, taken as the first colon-separated field of
     * mMemberInfoData.
     */
    private String mGroupGuid;
    /**
     * Index-aligned with mGroupData after its first entry is removed, holding GUID:NAME:COUNT so a
     * dialog position can be turned back into a group GUID.
     */
    private String[] mMemberInfoData;
    /**
     * Labels shown in the move dialog, same order and length as mMemberInfoData.
     */
    private String[] mMemberNameData;
    private MineCoachMemberAdapter mAdapter = null;
    /**
     * Read by the group title tap to choose between fetching groups and simply hiding the panel.
     */
    private boolean isGroupShow = false;
    /**
     * Set from the third argument of GetTrainerMemberGroupAsyncTask: "0" opens the group panel,
     * and any other value, "1" from the long press, opens the move dialog.
     */
    private String mChooseType = "0";
    /**
     * Row of the long-pressed member in mDatas, read later by the move dialog to get that member's
     * GUID.
     */
    private int position_onClick = 0;
    /**
     * Token check result from the last empty or failed reply; set in doInBackground and read in
     * the same task's onPostExecute.
     */
    private boolean isTokenInvalid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_coach_member);
        changeSkin(findViewById(R.id.title));

        findViews();

        // Loads every member at once; the rows appear only when the task finishes and
        // showClassDetails installs the adapter. onResume runs after this, so this first request
        // uses the id and token as they were before onResume restores them.
        new GetAllTrainerMembersAsyncTask().execute(Constant.GUID, Constant.UTOKEN);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pairs with the onPause call so the analytics agent records this screen's session.
        MobclickAgent.onResume(this);

        Constant.initServerData(getApplicationContext());

        // Restores the trainer id and token from shared preferences, defaulting to the empty
        // string, when either is reported empty, so requests started later from this screen carry
        // them.
        if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            Constant.GUID = (String) SharedPreferenceUtils.get(
                    MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
            Constant.UTOKEN = (String) SharedPreferenceUtils.get(
                    MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Looks up the views and routes back, group title, add group, clear and search taps to
     * onClick; the member list gets its listeners later in showClassDetails.
     */
    private void findViews() {
        mTvGroup = (TextView) findViewById(R.id.tv_group);
        mTvGroup.setOnClickListener(this);

        mCoachMemList = (ListView) findViewById(R.id.coachMemList);
        mCoachMemList.setDividerHeight(1);

        findViewById(R.id.btn_back).setOnClickListener(this);

        mMemberGroupList = (ListView) findViewById(R.id.member_group_list);

        mTvAddGroup = (TextView) findViewById(R.id.tv_add_group);
        mTvAddGroup.setOnClickListener(this);

        mLayoutGroup = (RelativeLayout) findViewById(R.id.layout_group);

        mBtnClear = (Button) findViewById(R.id.btn_clear);
        mBtnClear.setOnClickListener(this);

        mEtSearch = (EditText) findViewById(R.id.et_search);

        findViewById(R.id.btn_search).setOnClickListener(this);
    }

    /**
     * Builds a fresh adapter over mDatas plus the INVITE_MESSAGE list when mDataLists has any
     * entry, then installs it with the row tap and long press listeners. It reads the static lists
     * directly, so it must run after a loader has filled them, which is why each loader calls it
     * from onPostExecute.
     */
    private void showClassDetails(int type) {

        if (mDataLists != null && mDataLists.size() > 0) {
            // get yields null when INVITE_MESSAGE is absent, the same value the else branch
            // passes.
            mAdapter = new MineCoachMemberAdapter(this, mDatas, mDataLists.get("INVITE_MESSAGE"));
        }
        else {
            mAdapter = new MineCoachMemberAdapter(this, mDatas, null);
        }

        if (mAdapter != null) {
            mCoachMemList.setAdapter(mAdapter);
        }

        mCoachMemList.setOnItemClickListener(this);

        mCoachMemList.setOnItemLongClickListener(this);
    }

    /**
     * 根据当前显示或者隐藏选择性的显示图片
     */
    void setGroupLayoutVisGone(int type) {
        // Type 0 opens the panel with the up arrow and type 1 closes it with the down arrow; any
        // other type changes nothing.
        if (type == 0) {
            mLayoutGroup.setVisibility(View.VISIBLE);
            img = getResources().getDrawable(R.drawable.btn_top_up);
            // setCompoundDrawables draws with the bounds already set on the drawable, so without
            // setBounds the arrow would have zero size.
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            mTvGroup.setCompoundDrawables(null, null, img, null);
            // Flips the flag, so the next group title tap takes the opposite branch of onClick.
            isGroupShow = !isGroupShow ? true : false;
        }
        else if (type == 1) {
            mLayoutGroup.setVisibility(View.GONE);
            img = getResources().getDrawable(R.drawable.btn_top_down);
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            mTvGroup.setCompoundDrawables(null, null, img, null);
            isGroupShow = !isGroupShow ? true : false;
        }
    }

    /**
     * 显示会员分组详细信息
     */
    private void showMemberGroupDetails() {
        // Opens the panel in every case; the adapter and listeners are attached only when
        // mGroupData has rows.
        mLayoutGroup.setVisibility(View.VISIBLE);
        img = getResources().getDrawable(R.drawable.btn_top_up);
        img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
        mTvGroup.setCompoundDrawables(null, null, img, null);
        isGroupShow = !isGroupShow;

        if (mGroupData != null && mGroupData.size() > 0) {
            GroupMemberAdapter groupAdapter = new GroupMemberAdapter();
            mMemberGroupList.setAdapter(groupAdapter);

            mMemberGroupList.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mGroupData != null && mGroupData.size() > 0) {
                        // An entry whose GUID is "ALL" stands for all members and reloads the full
                        // list; any other GUID loads only that group's members.
                        String GUID = mGroupData.get(position).get("GUID");

                        // Clears the shared rows here because getSoapResultMembers appends and
                        // GetAllGroupMembersAsyncTask does not clear them itself; the adapter is
                        // notified so stale rows vanish while loading.
                        mDatas.clear();
                        mDataLists.clear();

                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }

                        if ("ALL".equals(GUID)) {
                            new GetAllTrainerMembersAsyncTask().execute(Constant.GUID,
                                    Constant.UTOKEN);

                            // Only the all-members branch hides the panel here; for a single
                            // group, GetAllGroupMembersAsyncTask hides it when it finishes, on
                            // success and on failure.
                            setGroupLayoutVisGone(1);
                        }
                        else {
                            new GetAllGroupMembersAsyncTask().execute(GUID, Constant.GUID,
                                    Constant.UTOKEN);
                        }
                    }
                }
            });

            mMemberGroupList.setOnItemLongClickListener(new OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                        final int position, long id) {
                    // Shows a hint that the popup edits or deletes the group.
                    CroutonUtil.showCrouton(MineCoachMemberActivity.this,
                            "删除或者修改会员分组", 1);

                    View contentView = LayoutInflater.from(MineCoachMemberActivity.this).inflate(
                            R.layout.mine_coach_pop_modifygroup, null);

                    // The last argument makes the popup focusable so its EditText can take
                    // keyboard input; it spans the screen width and wraps its height.
                    mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, true);

                    mPopupWindow.setAnimationStyle(R.style.popupAnimation);

                    mBtnOk = (Button) contentView.findViewById(R.id.btn_ok);
                    mBtnCancel = (Button) contentView.findViewById(R.id.btn_cancel);
                    mBtnDelete = (Button) contentView.findViewById(R.id.btn_delete);
                    mEtContent = (EditText) contentView.findViewById(R.id.et_content);
                    // Prefills the current name; position is final so every button below acts on
                    // the pressed group.
                    mEtContent.setText(mGroupData.get(position).get("NAME"));

                    mBtnOk.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String name = mEtContent.getText().toString();

                            // An empty name shows a message and sends nothing; otherwise group
                            // GUID, new name, trainer id and token go in the order
                            // RenameTrainerMemberGroupAsyncTask reads them.
                            if ("".equals(name) || name == null) {
                                CroutonUtil
                                        .showCrouton(MineCoachMemberActivity.this,
                                                "会员分组的名称不能为空!", 2);
                            }
                            else {
                                new RenameTrainerMemberGroupAsyncTask().execute(mGroupData
                                        .get(position).get("GUID"), mEtContent.getText().toString(),
                                        Constant.GUID, Constant.UTOKEN);
                            }
                        }
                    });

                    mBtnCancel.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mPopupWindow.dismiss();
                        }
                    });

                    mBtnDelete.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Deletes as soon as the button is tapped, passing group GUID, trainer
                            // id and token.
                            new DeleteTrainerMemberGroupAsyncTask().execute(mGroupData
                                    .get(position).get("GUID"), Constant.GUID, Constant.UTOKEN);

                        }
                    });

                    mPopupWindow.showAtLocation(mEtContent, Gravity.CENTER, 0, 0);

                    // Returning true consumes the long press so no item click follows.
                    return true;
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the account screen for the tapped member with its GUID and the type "coach";
        // position indexes mDatas directly, matching the adapter built over that list.
        mIntent = new Intent(this, MineMemberAccountActivity.class);
        mIntent.putExtra("memberGuid", mDatas.get(position).get("GUID"));
        mIntent.putExtra("type", "coach");
        startActivity(mIntent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.tv_group:
                // With the panel closed, fetches groups with choose type "0", and the panel opens
                // when they arrive; with it open, closes it here without a request.
                if (!isGroupShow) {
                    new GetTrainerMemberGroupAsyncTask().execute(Constant.GUID, Constant.UTOKEN, "0");
                }
                else {
                    img = getResources().getDrawable(R.drawable.btn_top_down);
                    img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
                    mTvGroup.setCompoundDrawables(null, null, img, null);
                    mLayoutGroup.setVisibility(View.GONE);
                    isGroupShow = !isGroupShow ? true : false;
                }
                break;
            case R.id.btn_clear:
                mEtSearch.setText("");
                break;
            case R.id.btn_search:
                String content = mEtSearch.getText().toString();
                // An empty keyword shows a message and starts no search.
                if ("".equals(content) || content == null) {
                    CroutonUtil.showCrouton(this, "请输入搜索的关键字!", 1);
                }
                else {
                    new SearchMemberAsyncTask().execute(content, Constant.GUID, Constant.UTOKEN);
                }
                break;
            case R.id.tv_add_group:
                String title = getResources().getString(R.string.coach_member_add1);
                // Opens a name dialog with an empty starting value; its confirm callback creates
                // the group.
                DialogUtils.accountModifyPopwindow(MineCoachMemberActivity.this, title, "",
                        new DialogListener() {

                            @Override
                            public void dialogConfirm(Object... object) {
                                String name = "";
                                // The name stays the empty string unless the dialog returns
                                // exactly one value, and the add request is sent in both cases.
                                if (object != null && object.length == 1) {
                                    name = (String) object[0];
                                }
                                new AddTrainerMemberGroupAsyncTask().execute(name, Constant.GUID,
                                        Constant.UTOKEN);
                            }

                            @Override
                            public void dialogCancel() {

                            }
                        });

                break;
        }
    }

    /**
     * 获取数据
     * 
     * @param methodName WS调用服务器方法名称
     * @param properties 满足WS调用服务器方法所需要参数名称
     * @param values 满足WS调用服务器方法所需要参数数值
     */
    static public void getSoapResultMembers(String methodName, String[] properties,
            String[] values, String[] listPropertyNames, String[] sListPropertyNames,
            String[] props) {
        // Called from doInBackground of the three member loaders; a null reply leaves mDatas and
        // mDataLists as they were.
        SoapObject detail = ServerRequestApi.doSoapRequest(methodName, properties, values);
        if (detail != null) {
            HashMap<String, String> data = null;
            ArrayList<HashMap<String, String>> data2 = new ArrayList<HashMap<String, String>>();
            try {
                // The reply's first property holds one child object per member.
                SoapObject soapChilds1 = (SoapObject) detail.getProperty(0);

                for (int i = 0; i < soapChilds1.getPropertyCount(); i++) {
                    SoapObject sopSoapObject = (SoapObject) soapChilds1.getProperty(i);

                    data = new HashMap<String, String>();
                    // Reads the first listPropertyNames.length - sListPropertyNames.length + 1
                    // names; with the 9 fields and 1 sub-list name every caller passes, that is 9
                    // - 1 + 1 = 9, so all nine are read. A missing field throws, the outer catch
                    // logs it, rows added before it stay in mDatas, and mDataLists is not rebuilt.
                    for (int j = 0; j < listPropertyNames.length - sListPropertyNames.length + 1; j++) {
                        String property = listPropertyNames[j];
                        data.put(property, sopSoapObject.getProperty(property).toString());
                    }
                    // Appends rather than replacing, so callers clear mDatas before a load.
                    mDatas.add(data);
                }

                if (mDataLists != null) {
                    // Drops the previous sub-lists before rebuilding them for this reply.
                    mDataLists.clear();
                }

                // For each sub-list name, walks all members again, gathers their nested objects
                // into data2, and stores data2 under that name.
                for (int l = 0; l < sListPropertyNames.length; l++) {
                    data2.clear();
                    for (int k = 0; k < soapChilds1.getPropertyCount(); k++) {
                        SoapObject sopSoapObjectDetail2 = (SoapObject) soapChilds1.getProperty(k);
                        data = new HashMap<String, String>();
                        try {
                            SoapObject sopSoapObjectDetail3 = (SoapObject) sopSoapObjectDetail2
                                    .getProperty(sListPropertyNames[l]);
                            // A member whose nested object has no properties adds no entry, so
                            // this list can be shorter than mDatas and its positions need not line
                            // up with member rows.
                            if (sopSoapObjectDetail3.getPropertyCount() > 0) {
                                for (int m = 0; m < props.length; m++) {
                                    data.put(props[m], sopSoapObjectDetail3.getProperty(props[m])
                                            .toString());
                                }

                                data2.add(data);
                            }
                        }
                        catch (Exception e) {
                            // When the nested object is missing or cannot be read, the member
                            // still gets an entry with N/A for each of props, e.g. TIME=N/A and
                            // READ_STATE=N/A.
                            for (int m = 0; m < props.length; m++) {
                                data.put(props[m], "N/A");
                            }

                            data2.add(data);
                        }
                    }
                    mDataLists.put(sListPropertyNames[l], data2);
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Caches a group row's views in the row's tag so recycled rows skip the lookups.
     */
    class ViewHolder {
        TextView tv_name;
        TextView tv_guid;
        TextView tv_number;
    }

    /**
     * Reads the static mGroupData on every call, so it always shows whichever list that field
     * holds at the time.
     */
    class GroupMemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mGroupData.size();
        }

        @Override
        public Object getItem(int position) {
            return mGroupData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, since group rows carry no numeric key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (null == convertView) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(MineCoachMemberActivity.this).inflate(
                        R.layout.mine_coach_member_group_template, null);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_guid = (TextView) convertView.findViewById(R.id.tv_guid);
                holder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, String> data = mGroupData.get(position);
            holder.tv_name.setText(data.get("NAME"));
            // Shows the count in parentheses, so a MEMBER_COUNT of 12 appears as (12).
            holder.tv_number.setText("(" + data.get("MEMBER_COUNT") + ")");

            return convertView;
        }

    }

    /**
     * 更新会员分组的名字
     */
    class RenameTrainerMemberGroupAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // On success closes the popup and collapses the panel; on failure the popup stays open
            // so the name can be edited and sent again.
            if (result) {
                CroutonUtil.showCrouton(MineCoachMemberActivity.this,
                        "更名会员分组成功!", 1);
                mPopupWindow.dismiss();

                setGroupLayoutVisGone(1);
            }
            else {
                // The detailed message appears only in debug builds; the short failure message
                // appears every time.
                if (Constant.isDebug) {
                    CroutonUtil.showCrouton(MineCoachMemberActivity.this,
                            "更名会员分组失败，可能是没有上传或连接出现错误，请重试!", 2);
                }

                CroutonUtil.showCrouton(MineCoachMemberActivity.this,
                        "更名会员分组失败!", 2);
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachMemberActivity.this);
            }

            AndroidTools.cancleProgressDialog(MineCoachMemberActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AndroidTools.showProgressDialog(MineCoachMemberActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Positional parameters: group GUID, new name, trainer id, token, as the popup's OK
            // button passes them.
            String[] properties = new String[] {
                    "groupGuid", "newGroupName", "trainerGuid", "token"
            };
            String[] values = new String[] {
                    params[0], params[1], params[2], params[3]
            };
            String[] props = new String[] {
                "VALUE"
            };
            HashMap<String, String> updateGroup = AndroidTools.getSoapResult(
                    "RenameTrainerMemberGroup", properties, values, props, 1);

            Boolean flag = false;

            // Success needs a VALUE of "0"; any other value fails with no token check, while a
            // null or empty reply runs the check and stores it for onPostExecute.
            if (updateGroup != null && updateGroup.size() > 0) {
                if ("0".equals(updateGroup.get("VALUE"))) {
                    flag = true;
                }
                else {
                    flag = false;
                }
            }
            else {
                isTokenInvalid = AndroidTools.checkIsTokenValid("RenameTrainerMemberGroup",
                        properties, values, 1);
                flag = false;
            }

            return flag;
        }

    }

    /**
     * 删除会员分组
     */
    class DeleteTrainerMemberGroupAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // On success closes the popup and collapses the panel; on failure only debug builds
            // show a message.
            if (result) {
                CroutonUtil.showCrouton(MineCoachMemberActivity.this,
                        "删除会员分组成功!", 1);
                mPopupWindow.dismiss();

                setGroupLayoutVisGone(1);
            }
            else {
                if (Constant.isDebug) {
                    CroutonUtil.showCrouton(MineCoachMemberActivity.this,
                            "删除会员分组失败，可能是没有上传或连接出现错误，请重试!", 2);
                }
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachMemberActivity.this);
            }

            AndroidTools.cancleProgressDialog(MineCoachMemberActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AndroidTools.showProgressDialog(MineCoachMemberActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Positional parameters: group GUID, trainer id, token, as the delete button passes
            // them.
            String[] properties = new String[] {
                    "groupGuid", "trainerGuid", "token"
            };
            String[] values = new String[] {
                    params[0], params[1], params[2]
            };
            String[] props = new String[] {
                "VALUE"
            };
            HashMap<String, String> deleteGroup = AndroidTools.getSoapResult(
                    "DeleteTrainerMemberGroup", properties, values, props, 1);

            Boolean flag = false;

            // Same rule as rename: VALUE "0" is success, and only an empty or null reply runs the
            // token check.
            if (deleteGroup != null && deleteGroup.size() > 0) {
                if ("0".equals(deleteGroup.get("VALUE"))) {
                    flag = true;
                }
                else {
                    flag = false;
                }
            }
            else {
                isTokenInvalid = AndroidTools.checkIsTokenValid("DeleteTrainerMemberGroup",
                        properties, values, 1);
                flag = false;
            }

            return flag;
        }

    }

    /**
     * 新建分组
     */
    class AddTrainerMemberGroupAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Collapses the panel on success; the add dialog was closed by DialogUtils before this
            // task ran.
            if (result) {
                CroutonUtil.showCrouton(MineCoachMemberActivity.this,
                        "新建会员分组成功!", 1);

                setGroupLayoutVisGone(1);
            }
            else {
                if (Constant.isDebug) {
                    CroutonUtil.showCrouton(MineCoachMemberActivity.this,
                            "新建会员分组失败，可能是没有上传或连接出现错误，请重试!", 2);

                }
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachMemberActivity.this);
            }

            AndroidTools.cancleProgressDialog(MineCoachMemberActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AndroidTools.showProgressDialog(MineCoachMemberActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Positional parameters: group name, trainer id, token, as the dialog confirm passes
            // them.
            String[] properties = new String[] {
                    "groupName", "trainerGuid", "token"
            };
            String[] values = new String[] {
                    params[0], params[1], params[2]
            };

            String[] props = new String[] {
                "VALUE"
            };
            // Stores the reply in mNewGroupData, the field the move task also writes.
            mNewGroupData = AndroidTools.getSoapResult("AddTrainerMemberGroup", properties,
                    values, props, 1);

            Boolean flag = false;

            if (mNewGroupData != null && mNewGroupData.size() > 0) {
                if ("0".equals(mNewGroupData.get("VALUE"))) {
                    flag = true;
                }
                else {
                    flag = false;
                }
            }
            else {
                isTokenInvalid = AndroidTools.checkIsTokenValid("AddTrainerMemberGroup",
                        properties, values, 1);
                flag = false;
            }

            return flag;
        }

    }

    /**
     * 获取教练会员分组信息
     */
    class GetTrainerMemberGroupAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                // Mode "0" came from the group title tap and opens the panel; anything else came
                // from a member long press and builds the move dialog.
                if ("0".equals(mChooseType)) {
                    showMemberGroupDetails();
                }
                else {
                    // 去除“所有会员”选项
                    mGroupData.remove(0);

                    // Sized after the removal above, so a dialog position maps to the same index
                    // in mGroupData and both arrays.
                    mMemberInfoData = new String[mGroupData.size()];
                    mMemberNameData = new String[mGroupData.size()];

                    for (int i = 0; i < mGroupData.size(); i++) {
                        HashMap<String, String> tmp = mGroupData.get(i);
                        // Packs GUID, name and count, e.g. g1:Morning:5, so splitting on colons
                        // recovers the GUID; the dialog shows Morning(5).
                        mMemberInfoData[i] = tmp.get("GUID") + ":" + tmp.get("NAME") + ":"
                                + tmp.get("MEMBER_COUNT");
                        mMemberNameData[i] = tmp.get("NAME") + "(" + tmp.get("MEMBER_COUNT") + ")";
                    }

                    String title = "修改会员所属分组";
                    DialogUtils.showDialogList(MineCoachMemberActivity.this, title,
                            mMemberNameData, null, true, new DialogItemClickLister() {

                                @Override
                                public void onItemClick(int position) {
                                    // position is the dialog row and picks the group, while
                                    // position_onClick is the long-pressed row in mDatas and picks
                                    // the member to move.
                                    mGroupGuid = mMemberInfoData[position].split(":")[0];
                                    new SetTrainerMemberGroupAsyncTask().execute(mGroupGuid,
                                            mDatas.get(position_onClick).get("GUID"),
                                            Constant.GUID, Constant.UTOKEN);
                                }
                            });
                }

            }
            else {
                // Only debug builds show a message when no groups came back.
                if (Constant.isDebug) {
                    CroutonUtil.showCrouton(MineCoachMemberActivity.this,
                            "未获取到您的会员分组的的数据，可能是没有上传或连接出现错误，请重试!", 2);
                }
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachMemberActivity.this);
            }

            AndroidTools.cancleProgressDialog(MineCoachMemberActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AndroidTools.showProgressDialog(MineCoachMemberActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String[] properties = new String[] {
                    "trainerGuid", "token"
            };
            String[] values = new String[] {
                    params[0], params[1]
            };
            // Stores the mode on the background thread; the same task's onPostExecute reads it
            // afterwards.
            mChooseType = params[2];
            String[] props = new String[] {
                    "GUID", "NAME", "MEMBER_COUNT"
            };

            // Replaces mGroupData outright; success means at least one group came back.
            mGroupData = AndroidTools.getSoapResultLists("GetTrainerMemberGroup", properties,
                    values, props, 2);

            Boolean flag = false;

            if (mGroupData != null && mGroupData.size() > 0) {
                flag = true;
            }
            else {
                isTokenInvalid = AndroidTools.checkIsTokenValid("GetTrainerMemberGroup",
                        properties, values, 2);
                flag = false;
            }

            return flag;
        }

    }

    /**
     * 检索分组下的会员列表
     */
    class GetAllGroupMembersAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                // Shows the loaded group members and collapses the panel.
                showClassDetails(1);

                setGroupLayoutVisGone(1);
            }
            else {
                CroutonUtil
                        .showCrouton(MineCoachMemberActivity.this,
                                "未获取到该分组下的会员列表，请重试!", 2);

                // Collapses the panel on failure as well, after the message.
                setGroupLayoutVisGone(1);

                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachMemberActivity.this);
            }

            AndroidTools.cancleProgressDialog(MineCoachMemberActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Detaches the adapter so the list shows nothing while loading; mDatas was already
            // cleared by the panel's click handler.
            mCoachMemList.setAdapter(null);
            AndroidTools.showProgressDialog(MineCoachMemberActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String[] properties = new String[] {
                    "groupGuid", "trainerGuid", "token"
            };
            String[] values = new String[] {
                    params[0], params[1], params[2]
            };
            String[] listPropertyNames = new String[] {
                    "GUID", "NAME", "AVATAR", "AVATAR_VERSION", "AVATAR_SHOW_STATE",
                    "LAST_CLASS_TIME", "GROUP_GUID", "GROUP_NAME", "LAST_CARE_TIME"
            };
            String[] sListPropertyNames = new String[] {
                "INVITE_MESSAGE"
            };
            String[] props = new String[] {
                    "TIME", "READ_STATE"
            };

            // Fills mDatas and mDataLists as a side effect; success is judged from mDatas alone,
            // so a group with no members counts as a failed load.
            getSoapResultMembers("GetAllGroupMembers", properties, values, listPropertyNames,
                    sListPropertyNames, props);

            Boolean flag = false;

            if (mDatas != null && mDatas.size() > 0) {
                flag = true;
            }
            else {
                isTokenInvalid = AndroidTools.checkIsTokenValid("GetAllGroupMembers", properties,
                        values, 0);
                flag = false;
            }

            return flag;
        }

    }

    /**
     * 检索会员
     */
    class SearchMemberAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                // Installs a fresh adapter over the search results.
                showClassDetails(1);
            }
            else {
                CroutonUtil
                        .showCrouton(MineCoachMemberActivity.this,
                                "未获取到您的会员的的数据，换个关键字试试?", 2);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }

                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachMemberActivity.this);
            }

            AndroidTools.cancleProgressDialog(MineCoachMemberActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clears the shared rows first because getSoapResultMembers appends to them.
            mDatas.clear();
            mDataLists.clear();
            mCoachMemList.setAdapter(null);
            AndroidTools.showProgressDialog(MineCoachMemberActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Positional parameters: keyword, trainer id, token, as the search button passes them.
            String[] properties = new String[] {
                    "keyWord", "trainerGuid", "token"
            };
            String[] values = new String[] {
                    params[0], params[1], params[2]
            };
            String[] listPropertyNames = new String[] {
                    "GUID", "NAME", "AVATAR", "AVATAR_VERSION", "AVATAR_SHOW_STATE",
                    "LAST_CLASS_TIME", "GROUP_GUID", "GROUP_NAME", "LAST_CARE_TIME"
            };
            String[] sListPropertyNames = new String[] {
                "INVITE_MESSAGE"
            };
            String[] props = new String[] {
                    "TIME", "READ_STATE"
            };

            getSoapResultMembers("SearchMember", properties, values, listPropertyNames,
                    sListPropertyNames, props);

            Boolean flag = false;

            // Success means the search returned at least one member; an empty result also runs the
            // token check.
            if (mDatas != null && mDatas.size() > 0) {
                flag = true;
            }
            else {
                isTokenInvalid = AndroidTools.checkIsTokenValid("SearchMember", properties, values,
                        0);
                flag = false;
            }

            return flag;
        }

    }

    /**
     * 获取所有的会员
     */
    class GetAllTrainerMembersAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                // Installs a fresh adapter over all members.
                showClassDetails(0);
            }
            else {
                // Only debug builds show a message when no members came back.
                if (Constant.isDebug) {
                    CroutonUtil.showCrouton(MineCoachMemberActivity.this,
                            "未获取到您的会员的的数据，可能是没有上传或连接出现错误，请重试!", 2);
                }
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachMemberActivity.this);
            }

            AndroidTools.cancleProgressDialog(MineCoachMemberActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clears the shared rows first because getSoapResultMembers appends to them.
            mDatas.clear();
            mDataLists.clear();
            mCoachMemList.setAdapter(null);
            AndroidTools.showProgressDialog(MineCoachMemberActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String[] properties = new String[] {
                    "trainerGuid", "token"
            };
            String[] values = new String[] {
                    params[0], params[1]
            };
            String[] listPropertyNames = new String[] {
                    "GUID", "NAME", "AVATAR", "AVATAR_VERSION", "AVATAR_SHOW_STATE",
                    "LAST_CLASS_TIME", "GROUP_GUID", "GROUP_NAME", "LAST_CARE_TIME"
            };
            String[] sListPropertyNames = new String[] {
                "INVITE_MESSAGE"
            };
            String[] props = new String[] {
                    "TIME", "READ_STATE"
            };

            getSoapResultMembers("GetAllTrainerMembers", properties, values, listPropertyNames,
                    sListPropertyNames, props);

            Boolean flag = false;

            // An empty member list is treated as failure and runs the token check.
            if (mDatas != null && mDatas.size() > 0) {
                flag = true;
            }
            else {
                isTokenInvalid = AndroidTools.checkIsTokenValid("GetAllTrainerMembers", properties,
                        values, 0);
                flag = false;
            }

            return flag;
        }

    }

    /**
     * 会员移动分组
     */
    class SetTrainerMemberGroupAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Success only shows a message; mDatas is not reloaded here.
            if (result) {
                CroutonUtil.showCrouton(MineCoachMemberActivity.this,
                        "移动会员分组成功!", 1);
            }
            else {
                if (Constant.isDebug) {
                    CroutonUtil.showCrouton(MineCoachMemberActivity.this,
                            "移动会员分组失败，可能是没有上传或连接出现错误，请重试!", 2);
                }
                // The short failure message appears every time, after the debug-only detailed one.
                CroutonUtil.showCrouton(MineCoachMemberActivity.this,
                        "移动会员分组失败!", 2);
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachMemberActivity.this);
            }

            AndroidTools.cancleProgressDialog(MineCoachMemberActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AndroidTools.showProgressDialog(MineCoachMemberActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Positional parameters: group GUID, member GUID, trainer id, token, as the move
            // dialog passes them.
            String[] properties = new String[] {
                    "groupGuid", "memberGuid", "trainerGuid", "token"
            };
            String[] values = new String[] {
                    params[0], params[1], params[2], params[3]
            };
            String[] props = new String[] {
                "VALUE"
            };

            mNewGroupData = AndroidTools.getSoapResult("SetTrainerMemberGroup", properties, values,
                    props, 1);

            Boolean flag = false;

            // VALUE "0" is success; an empty or null reply runs the token check and stores it for
            // onPostExecute.
            if (mNewGroupData != null && mNewGroupData.size() > 0) {
                if ("0".equals(mNewGroupData.get("VALUE"))) {
                    flag = true;
                }
                else {
                    flag = false;
                }
            }
            else {
                isTokenInvalid = AndroidTools.checkIsTokenValid("SetTrainerMemberGroup",
                        properties, values, 1);
                flag = false;
            }

            return flag;
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Records which member was pressed, then fetches groups with choose type "1" so
        // onPostExecute opens the move dialog instead of the panel; returning true keeps the press
        // from also opening the account screen.
        position_onClick = position;
        new GetTrainerMemberGroupAsyncTask().execute(Constant.GUID, Constant.UTOKEN, "1");
        return true;
    }

    @Override
    protected void onDestroy() {
        // Only defers to the base class; the static lists keep their contents after the activity
        // goes away, and the next all-members load clears them in onPreExecute.
        super.onDestroy();
    }

}
