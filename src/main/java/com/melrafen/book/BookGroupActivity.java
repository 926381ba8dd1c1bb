/*
 * Lists the member's clubs and sends a tapped club either to the next booking step or to a club
 * detail screen, depending on which screen opened this one. onCreate wires the views and opens a
 * progress dialog. Each onResume reloads the guid and token, cancels any running fetch and, for
 * the booking or student origins, starts GetMyClubsAsyncTask. The task's onPostExecute stores the
 * clubs in datas, then either fills the list or shows the bind-club layout, and closes the dialog.
 */
package com.melrafen.book;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.mine.ClubDetailActivity;
import com.melrafen.mine.MineSubjectBindActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class BookGroupActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private String activity_from;// 从哪个activity跳转过来
    /**
     * Member type from the intent. It is only read when the origin is the personal centre, where
     * it sets the title and decides whether clubs are fetched.
     */
    private String member_type;

    /**
     * Clubs from the last finished fetch, each a map keyed by the property names requested in
     * doInBackground. onItemClick reads the GUID entry from it.
     */
    private ArrayList<HashMap<String, String>> datas;
    private ListView groupList;
    private BookGroupAdapter adapter = null;
    private boolean isTokenInvalid = false;

    private ImageButton btn_back;
    private ImageButton btn_add;
    private TextView tv_title;
    private Intent intent;

    private RelativeLayout layout_bindclub;// 绑定部

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_book_group);
        changeSkin(findViewById(R.id.title));

        activity_from = getIntent().getStringExtra(Constant.ACTIVITY_FROM);
        member_type = getIntent().getStringExtra(Constant.ACTIVITY_FROM_TYPE);

        // Opened before any fetch exists. Either a fetch's onPostExecute or the null check at the
        // end of onResume closes it.
        AndroidTools.showProgressDialog(BookGroupActivity.this);
        groupList = (ListView)findViewById(R.id.bookGroupList);
        layout_bindclub = (RelativeLayout)findViewById(R.id.bingclub_layout);
        btn_back = (ImageButton)findViewById(R.id.btn_back);
        btn_add = (ImageButton)findViewById(R.id.btn_add);
        btn_back.setOnClickListener(this);
        btn_add.setOnClickListener(this);
        tv_title = (TextView)findViewById(R.id.tv_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        
        Constant.initServerData(getApplicationContext());
        // 如果token、guid为空，就从SharedPreferences中读取
        if (AndroidTools.checkIfNULL(Constant.GUID)
                || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            Constant.GUID = (String)SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
            Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
        }
        // Cancels a fetch left over from an earlier resume before a new one may start, so two runs
        // do not both write datas.
        cancelTask();
        if (Constant.ACTIVITY_BOOKPTACTIVITY.equals(activity_from)) {// PT预约
            tv_title.setText("选择俱乐部");
            // executeOnExecutor with the thread pool runs this task in parallel with other
            // AsyncTasks instead of queuing it on the default serial executor.
            mGetMyClubTask = (GetMyClubsAsyncTask)new GetMyClubsAsyncTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Constant.GUID, Constant.UTOKEN });
        } else if (Constant.ACTIVITY_MINEACTIVITY.equals(activity_from)) {// 个人中心
            // A coach only gets a title here; no club fetch is started for this member type.
            if (Constant.MEMBER_TYPE_COACH.equals(member_type)) {// 教练
                tv_title.setText("工作单位");
            } else if (Constant.MEMBER_TYPE_STUDENT.equals(member_type)) {// 学员
                tv_title.setText("我的俱乐部");
                mGetMyClubTask = (GetMyClubsAsyncTask)new GetMyClubsAsyncTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Constant.GUID, Constant.UTOKEN });
            }
        }
        // While no fetch has been assigned, nothing else closes the dialog opened in onCreate, so
        // it is closed here.
        if (mGetMyClubTask == null) {
            AndroidTools.cancleProgressDialog(BookGroupActivity.this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Builds a new adapter over datas for each successful fetch, then attaches the item listener.
     */
    private void showWidgetsDatas() {
        adapter = new BookGroupAdapter(BookGroupActivity.this, datas);
        groupList.setAdapter(adapter);
        groupList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The size check ignores a tap at a position the current datas list does not hold.
        if (datas != null && datas.size() > position) {
            HashMap<String, String> data = datas.get(position);
            if (Constant.ACTIVITY_BOOKPTACTIVITY.equals(activity_from)) {// PT预约
                // From the PT booking origin, the club's GUID goes to the next booking step
                // together with the group course type.
                intent = new Intent(BookGroupActivity.this, BookGroupActivity2.class);
                intent.putExtra("clubGuId", data.get("GUID"));
                intent.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_G);
                startActivity(intent);
            } else if (Constant.ACTIVITY_MINEACTIVITY.equals(activity_from)) {// 个人中心
                intent = new Intent(BookGroupActivity.this, ClubDetailActivity.class);
                intent.putExtra("clubGuId", data.get("GUID"));
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_add://添加
                intent = new Intent(BookGroupActivity.this,MineSubjectBindActivity.class);
                startActivity(intent);
                break;
                
            default:
                break;
        }
    }

    /**
     * The latest club fetch, kept so cancelTask can stop it on the next resume and in onDestroy.
     */
    private GetMyClubsAsyncTask mGetMyClubTask;

    class GetMyClubsAsyncTask extends AsyncTask<String, Void, Boolean> {
        private ArrayList<HashMap<String, String>> clubs;

        @Override
        protected Boolean doInBackground(String... params) {
            // { "memberGuid", "token"}
            String[] keys = new String[] { "memberGuid", "token" };
            String[] values = new String[] { params[0], params[1] };
            String[] properties = new String[] { "GUID", "NAME", "LOGO", "LOGO_VERSION", "PROVINCE", "CITY" };

            clubs = AndroidTools.getSoapResultLists("GetMyClubs", keys, values, properties, 2);

            // Any non-empty list counts as success. Otherwise the token check result is stored for
            // onPostExecute.
            if (clubs != null && clubs.size() > 0) {
                return true;
            } else {
                isTokenInvalid = AndroidTools.checkIsTokenValid("GetMyClubs", keys, values, 2);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // datas is replaced even on failure, so a later tap reads the new result, which may be
            // empty.
            datas = clubs;
            if (result) {
                showWidgetsDatas();
                layout_bindclub.setVisibility(View.GONE);
            } else {
                // The message is shown only when the debug flag is on.
                if (Constant.isDebug)
                    CroutonUtil.showCrouton(BookGroupActivity.this, "没有俱乐部数据或服务器连接错误，请重试!", 2);
                // On failure, the bind-club layout is shown and the stored token result decides
                // whether to leave for another screen.
                layout_bindclub.setVisibility(View.VISIBLE);
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, BookGroupActivity.this);
            }
            // Closed in both branches, matching the dialog opened in onPreExecute.
            AndroidTools.cancleProgressDialog(BookGroupActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown for every fetch, since each resume may start a new one.
            AndroidTools.showProgressDialog(BookGroupActivity.this);
        }
    }

    private void cancelTask() {
        // The field is passed as it stands, which is null before the first fetch is assigned.
        CommonUtil.cancelTask(new AsyncTask[] { mGetMyClubTask });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelTask();
    }
}
