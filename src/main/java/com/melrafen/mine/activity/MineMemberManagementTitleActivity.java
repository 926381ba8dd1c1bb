/*
 * Builds a client-search form for a trainer and opens the result screen with the packed
 * conditions. On creation a background SOAP call loads the trainer's clubs; a previously saved
 * club GUID is restored if it is still in the list, and a single club is selected automatically.
 * Card types are loaded per selected club on demand and chosen from a dialog. Both the card-type
 * and query actions require a selected club and otherwise prompt for one. The query button writes
 * the nine conditions in a fixed order and starts MemberSearchResultTitleActivity with them.
 */
package com.melrafen.mine.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.R;
import com.melrafen.activity.BaseTitleActivity;
import com.melrafen.bean.SoapResult;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.NetUtils;
import com.melrafen.utils.SPUtils;
import com.melrafen.utils.SoapUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 会员管理部分的搜索界面
 */
public class MineMemberManagementTitleActivity extends BaseTitleActivity implements View.OnFocusChangeListener {//会员管理部分搜索界面
    private View ll_mine_member_management_fill;//主体填充布局
    private String[] clubs_name;//俱乐部名称列表

    @ViewInject(R.id.tv_mine_management_club)
    private TextView tv_mine_management_club; //显示所选俱乐部
    @ViewInject(R.id.tv_mine_management_courseCardKind)
    private TextView tv_mine_management_courseCardKind; //选择课程卡卡种

    @ViewInject(R.id.rl_subject_name)
    private View mSubjectNameLayout;//姓名的父布局
    @ViewInject(R.id.rl_subject_phone)
    private View mSubjectPhoneLayout;//手机号的父布局


    @ViewInject(R.id.et_mine_member_management_name)
    private EditText et_mine_member_management_name;
    @ViewInject(R.id.et_mine_member_management_phonenumber)
    private EditText et_mine_member_management_phonenumber;

    //会员性别
    @ViewInject(R.id.cb_mine_member_management_man)
    private CheckBox cb_mine_member_management_man; //男性 1号
    @ViewInject(R.id.cb_mine_member_management_woman)
    private CheckBox cb_mine_member_management_woman; //女性 2号
    @ViewInject(R.id.cb_mine_member_management_secrecy)
    private CheckBox cb_mine_member_management_secrecy; //保密 0号

    //课程卡种的类型
    private String cardTypeId = ""; //课程卡种的类型
    private GetCardTypesOfTrainerAsyncTask mCardTypeOfTrainerTask;
    private ArrayList<HashMap<String, String>> datas_card;
    private SoapResult soapResult_card; //获得该教练可选的卡类型
    //课程卡类型的有效期限
    @ViewInject(R.id.tv_mine_management_day_first)
    private EditText et_mine_management_day_first;
    @ViewInject(R.id.tv_mine_management_day_second)
    private EditText et_mine_management_day_second;

    @ViewInject(R.id.btn_mine_management_query)
    private Button btn_mine_management_query;//查询的button
    private String select_clubGuid;//选择的俱乐部GUID

    /**
     * Index order is fixed by generateConditions and read back by index in the result screen, so
     * positions must not be reordered independently.
     */
    private String[] conditions = new String[9];//将所有搜索条件打包好，传递给下一个界面

    private GetAllTrainerClubAsyncTask mAllTrainerClubsTask;
    private SoapResult soapResult_club; //获得所有俱乐部请求后返回的结果
    private ArrayList<HashMap<String, String>> datas_club;//获得所有俱乐部请求后返回的数据

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("私教客户管理");
        ll_mine_member_management_fill = View.inflate(this, R.layout.activity_mine_member_management_fill, null);
        fillView(ll_mine_member_management_fill);
        ViewUtils.inject(this);
        // The club field stays disabled until the club list arrives, so the picker never opens on
        // an empty list.
        tv_mine_management_club.setClickable(false);//设置俱乐部不能被点击,当查询到自己所属俱乐部后才能设置可以被点击
        et_mine_member_management_name.setOnFocusChangeListener(this);
        et_mine_member_management_phonenumber.setOnFocusChangeListener(this);
        mAllTrainerClubsTask = new GetAllTrainerClubAsyncTask();
        mAllTrainerClubsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Listeners are registered on each resume; setListener also re-evaluates whether the club
        // field is clickable.
        setListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // The border drawable of the field's parent layout switches to the pressed style while the
        // field has focus and back to the normal style when it loses it.
        int drawableID = R.drawable.bg_input_normal_border;
        if (b) {
            drawableID = R.drawable.bg_input_press_border;
        }
        if (view == et_mine_member_management_name) {
            mSubjectNameLayout.setBackgroundResource(drawableID);
        } else if (view == et_mine_member_management_phonenumber) {
            mSubjectPhoneLayout.setBackgroundResource(drawableID);
        }
    }

    private void setListener() {
        tv_mine_management_club.setOnClickListener(this);
        // Clickable only when more than one club name exists; a single club is fixed and needs no
        // picker.
        tv_mine_management_club.setClickable(clubs_name != null && clubs_name.length > 1);
        tv_mine_management_courseCardKind.setOnClickListener(this);
        btn_mine_management_query.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_base_back:
                finish();
                break;
            case R.id.tv_mine_management_club: //所属俱乐部选择
                DialogUtils.showDialogList(MineMemberManagementTitleActivity.this, "所属俱乐部", clubs_name, null, true, new DialogUtils.DialogItemClickLister() {
                    @Override
                    public void onItemClick(int position) {
                        // Card types depend on the club, so picking a different club clears the
                        // chosen card type and its label.
                        if (!datas_club.get(position).get("GUID").equals(select_clubGuid)) {
                            cardTypeId = "";
                            tv_mine_management_courseCardKind.setText("");
                        }
                        select_clubGuid = datas_club.get(position).get("GUID");
                        tv_mine_management_club.setText(clubs_name[position]);
                        // The chosen GUID is persisted under the key "GUID" so the club list task
                        // can reselect it next time.
                        SPUtils.put(MineMemberManagementTitleActivity.this, "GUID", select_clubGuid);
                    }
                });
                break;
            case R.id.tv_mine_management_courseCardKind: //课程卡卡种选择
                // Without a selected club the club picker is shown instead, if the club list has
                // loaded, together with a prompt; otherwise the card types are fetched for the
                // selected club.
                if (AndroidTools.checkIfNULL(select_clubGuid)) {
                    if (clubs_name != null)
                    DialogUtils.showDialogList(MineMemberManagementTitleActivity.this, "所属俱乐部", clubs_name, null, true, new DialogUtils.DialogItemClickLister() {
                        @Override
                        public void onItemClick(int position) {
                            select_clubGuid = datas_club.get(position).get("GUID");
                            tv_mine_management_club.setText(clubs_name[position]);
                            SPUtils.put(MineMemberManagementTitleActivity.this, "GUID", select_clubGuid);
                        }
                    });
                    CroutonUtil.showCrouton(MineMemberManagementTitleActivity.this, "请先选择所属俱乐部", 1);
                } else {
                    // A new task is created each time because an AsyncTask can run only once; its
                    // onPostExecute opens the card-type dialog.
                    mCardTypeOfTrainerTask = new GetCardTypesOfTrainerAsyncTask();
                    mCardTypeOfTrainerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case R.id.btn_mine_management_query: //点击查询按钮
                // The same club guard as for card types: no search is launched until a club GUID
                // is chosen.
                if (AndroidTools.checkIfNULL(select_clubGuid)) {
                    if (clubs_name != null)
                    DialogUtils.showDialogList(MineMemberManagementTitleActivity.this, "所属俱乐部", clubs_name, null, true, new DialogUtils.DialogItemClickLister() {
                        @Override
                        public void onItemClick(int position) {
                            select_clubGuid = datas_club.get(position).get("GUID");
                            tv_mine_management_club.setText(clubs_name[position]);
                            SPUtils.put(MineMemberManagementTitleActivity.this, "GUID", select_clubGuid);
                        }
                    });
                    CroutonUtil.showCrouton(MineMemberManagementTitleActivity.this, "请先选择俱乐部", 1);
                } else {
                    // Conditions are rebuilt from the current inputs on every press, so the extra
                    // always reflects the latest form values.
                    generateConditions();
                    Intent intent = new Intent(MineMemberManagementTitleActivity.this, MemberSearchResultTitleActivity.class);
                    intent.putExtra("conditions", conditions);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    private void generateConditions() {
        // Slots 0–5 come from the form, 6 is the selected club, 7 and 8 are the trainer GUID and
        // token from Constant.
        conditions[0] = et_mine_member_management_name.getText().toString().trim();
        conditions[1] = et_mine_member_management_phonenumber.getText().toString().trim();
        StringBuilder sbSex = getSexStr();
        conditions[2] = sbSex.toString();
        conditions[3] = cardTypeId;
        conditions[4] = et_mine_management_day_first.getText().toString().trim();
        conditions[5] = et_mine_management_day_second.getText().toString().trim();
        conditions[6] = select_clubGuid;
        conditions[7] = Constant.GUID;
        conditions[8] = Constant.UTOKEN;
    }

    private StringBuilder getSexStr() {
        // Builds a comma-separated list of sex codes (1 male, 2 female, 0 secrecy). For example,
        // with male and secrecy checked, "1,0," becomes "1,0"; with none checked the result is "".
        StringBuilder sexSb = new StringBuilder("");
        if (cb_mine_member_management_man.isChecked()) {
            sexSb.append("1,");
        }
        if (cb_mine_member_management_woman.isChecked()) {
            sexSb.append("2,");
        }
        if (cb_mine_member_management_secrecy.isChecked()) {
            sexSb.append("0,");
        }
        // Removes the trailing comma left by the last append.
        if (sexSb != null && sexSb.length() > 0) {
            sexSb.deleteCharAt(sexSb.length() - 1);
        }
        return sexSb;
    }

    /**
     * 获得所有的俱乐部列表
     */
    private class GetAllTrainerClubAsyncTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A progress dialog covers the load; it is dismissed in onPostExecute.
            AndroidTools.showProgressDialog(MineMemberManagementTitleActivity.this);
        }

        @Override
        protected Void doInBackground(String... params) {
            String[] keysArray = {"trainerGuid", "token"};
            String[] valuesArray = {Constant.GUID, Constant.UTOKEN};
            String[] propertyArray = {"GUID", "NAME", "LOGO", "LOGO_VERSION", "TRAINER_VIP_ID"};
            soapResult_club = SoapUtil.getSoapResult_no_value("GetAllTrainerClub", keysArray, valuesArray, propertyArray);
            // The club list is stored on the background thread and read only afterwards, in
            // onPostExecute on the UI thread.
            datas_club = soapResult_club.getDatas();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AndroidTools.cancleProgressDialog(MineMemberManagementTitleActivity.this);
            // A null or empty list leads to the else branch below.
            if (datas_club != null && datas_club.size() > 0) {//获取到了俱乐部名称
                // The saved club GUID is restored, and its name is shown, only if that GUID is
                // still in the returned list.
                String savedGuid = (String) SPUtils.get(MineMemberManagementTitleActivity.this, "GUID", "");
                for (int i = 0; i < datas_club.size(); i++) {
                    if (datas_club.get(i).get("GUID").equals(savedGuid)) {
                        select_clubGuid = savedGuid;
                        tv_mine_management_club.setText(datas_club.get(i).get("NAME"));
                        break;
                    }
                }
                // The array is sized to the club count; names are filled in only in the multi-club
                // branch.
                clubs_name = new String[datas_club.size()];
                // With exactly one club, that club is selected regardless of the saved GUID and
                // the field stays locked.
                if (datas_club.size() == 1) {//俱乐部只有一个
                    tv_mine_management_club.setClickable(false);
                    select_clubGuid = datas_club.get(0).get("GUID");
                    tv_mine_management_club.setText(datas_club.get(0).get("NAME"));
                } else {
                    tv_mine_management_club.setClickable(true);
                    for (int i = 0; i < datas_club.size(); i++) {
                        clubs_name[i] = datas_club.get(i).get("NAME");
                    }
                }
            } else {
                // An empty result while the network is available means the trainer has no club, so
                // the stale saved GUID is removed; when offline it is kept and a network prompt is
                // shown.
                if (NetUtils.CheckNetwork(MineMemberManagementTitleActivity.this)) {
                    CroutonUtil.showCrouton(MineMemberManagementTitleActivity.this, "无所属俱乐部", 2);
                    SPUtils.remove(MineMemberManagementTitleActivity.this, "GUID");
                } else {
                    CroutonUtil.showCrouton(MineMemberManagementTitleActivity.this, "请检查网络!", 3);
                }
            }
        }
    }

    private class GetCardTypesOfTrainerAsyncTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AndroidTools.showProgressDialog(MineMemberManagementTitleActivity.this);
        }

        @Override
        protected Void doInBackground(String... params) {
            String[] keysArray = {"clubGuid", "memberGuid", "token"};
            // The request is scoped to the selected club and sends the trainer GUID under the
            // memberGuid key.
            String[] valuesArray = {select_clubGuid, Constant.GUID, Constant.UTOKEN};
            String[] propertyArray = {"GUID", "NAME"};
            soapResult_card = SoapUtil.getSoapResult_order_double("GetCardTypesOfTrainer", keysArray, valuesArray, propertyArray);
            datas_card = soapResult_card.getDatas();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AndroidTools.cancleProgressDialog(MineMemberManagementTitleActivity.this);
            // Names are copied in list order, so a dialog position maps directly back to the same
            // index in datas_card.
            if (datas_card != null && datas_card.size() > 0) {
                String[] cards_name = new String[datas_card.size()];
                for (int i = 0; i < datas_card.size(); i++) {
                    cards_name[i] = datas_card.get(i).get("NAME");
                }
                DialogUtils.showDialogList(MineMemberManagementTitleActivity.this, "课程卡卡种", cards_name, null, true, new DialogUtils.DialogItemClickLister() {
                    @Override
                    public void onItemClick(int position) {
                        // The GUID of the picked card type becomes condition 3 of the search.
                        cardTypeId = datas_card.get(position).get("GUID");
                        tv_mine_management_courseCardKind.setText(cards_name[position]);
                    }
                });
            } else {
                // Return code "0" with no data is shown as "no card types available"; any other
                // code is shown as a fetch failure.
                if ("0".equals(String.valueOf(soapResult_card.getRetCode()).trim())) {
                    CroutonUtil.showCrouton(MineMemberManagementTitleActivity.this, "没有可选的卡种!", 1);
                } else { //获取失败
                    CroutonUtil.showCrouton(MineMemberManagementTitleActivity.this, "获取失败!", 1);
                }
            }
        }
    }

    private void cancelTask() {
        // Both tasks are handed over together; either field may still be null if that task was
        // never started.
        AsyncTask[] taskArray_club = {mAllTrainerClubsTask, mCardTypeOfTrainerTask};
        CommonUtil.cancelTask(taskArray_club);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelTask();
    }
}
