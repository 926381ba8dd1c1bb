/*
 * Shows a two-item booking menu and opens a booking screen for the tapped row, tagging the Intent
 * with an origin marker under Constant.ACTIVITY_FROM. On each resume it refreshes the shared
 * server data in Constant. If GUID or UTOKEN is empty, it reloads both from shared preferences so
 * later screens can send them with their requests. The back key asks for confirmation before
 * closing this screen.
 */
package com.melrafen.book;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.base.NormalFunctionAdapter;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.SharedPreferenceUtils;

/**
 * 预约课程的主页
 * 
 */
public class BookActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
	private ListView bookList;
	private NormalFunctionAdapter adapter;
	private Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book);
		changeSkin(findViewById(R.id.title));
		setTitle(getString(R.string.book_title));
		bookList=(ListView)findViewById(R.id.bookList);
		// Label order must match the icon array and the positions in onItemClick: row 0 is the
		// first label with the first icon, and row 1 is the second label with the second icon.
		String[] indexs={getString(R.string.book_info1),getString(R.string.book_info2)};
		adapter=new NormalFunctionAdapter(indexs, new int[]{R.drawable.icon_nav_lessons_pt_m,R.drawable.icon_nav_lessons_group_m}, this);
		bookList.setAdapter(adapter);
		bookList.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {

	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row 0 opens the private-trainer screen and row 1 opens the group screen. Both pass the
		// same ACTIVITY_FROM value, and any other position does nothing.
		switch (position) {
		case 0:
			intent=new Intent(this,BookPTActivity.class);
			intent.putExtra(Constant.ACTIVITY_FROM, Constant.ACTIVITY_BOOKPTACTIVITY);
			startActivity(intent);
			break;
		case 1:
			intent=new Intent(this,BookGroupActivity.class);
			intent.putExtra(Constant.ACTIVITY_FROM, Constant.ACTIVITY_BOOKPTACTIVITY);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	
	  
	 @Override  
	 public boolean onKeyDown(int keyCode, KeyEvent event)  
	 {  
	     if (keyCode == KeyEvent.KEYCODE_BACK )  
	     { 
	     	String msg="确定退出程序？";
	     	// Confirm finishes this activity and cancel leaves it open. The back key is consumed
	     	// here; every other key is passed to the superclass below.
	     	DialogUtils.showCommonDialog(this, "", msg, "", "", new DialogUtils.CommonDialogListener() {
				@Override
				public void onConfirm() {
					finish();
				}
				@Override
				public void onCancel() {
				}
			});
	     	return true;
	     }  
	      return super.onKeyDown(keyCode, event);  
	 }  
	@Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
//        重新初始化接口数据，登录信息为空时从SharedPreferences中读取
        Constant.initServerData(getApplicationContext());
        // Both values are reloaded together when either one is empty. The empty-string defaults
        // mean a missing preference leaves them empty rather than null.
        if(AndroidTools.checkIfNULL(Constant.GUID)||AndroidTools.checkIfNULL(Constant.UTOKEN)){
            Constant.GUID=(String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP,"");
            Constant.UTOKEN=(String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP,"");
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
    }
}
