/*
 * Lists the subjects carried by a scanned code that are not yet bound. The list of maps arrives as
 * the serializable "datas" extra and is shown by an adapter, or replaced by a warning message when
 * it is null or empty. Tapping a row opens the club detail screen for that row's club.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;

import java.util.ArrayList;
import java.util.HashMap;

public class BindCodeActivity extends BaseActivity implements View.OnClickListener{
	private ImageButton btn_back;
	private ListView signList;
	private TextView tv_sign_title;
	private Drawable img;
	private ArrayList<HashMap<String, String>> subjectArrayList;
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_sign);
		changeSkin(findViewById(R.id.title));
		subjectArrayList = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("datas");
		findViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	void findViews(){
		tv_sign_title = (TextView) findViewById(R.id.tv_sign_title);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		signList = (ListView)findViewById(R.id.signList);
		btn_back.setOnClickListener(this);
		
		// The adapter is only attached when there are rows, so getCount never sees a null list.
		if(subjectArrayList != null && subjectArrayList.size() > 0){
			BindAdaper adapter = new BindAdaper();
			signList.setAdapter(adapter);
		}else{
			img = getResources().getDrawable(R.drawable.icon_warning);
			// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
			// from its minimum size first.
			img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
			tv_sign_title.setCompoundDrawables(img, null, null, null);
			tv_sign_title.setText("该二维码没有尚未绑定的主体");
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class BindAdaper extends BaseAdapter{
		@Override
		public int getCount() {
			return subjectArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return subjectArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(BindCodeActivity.this).inflate(R.layout.bind_code_template,
					null);
			ImageView ivItemPortrait = (ImageView) view.findViewById(R.id.ivItemPortrait);
			TextView clubName = (TextView) view.findViewById(R.id.clubName);
			TextView clubAddr = (TextView) view.findViewById(R.id.clubAddr);
			RelativeLayout layout_bg = (RelativeLayout) view.findViewById(R.id.layout_bg);
			HashMap<String, String> subjectInfo = subjectArrayList.get(position);
			// Every one of the six keys is trimmed, so each row map must hold all of them, or trim
			// throws a NullPointerException. The three results that are not stored are discarded.
			subjectInfo.get("CLUB_LOGOURL").trim();
			String subjectName = subjectInfo.get("SUB_NAME").trim();
			subjectInfo.get("SUB_GUID").trim();
			String subjectIcon = subjectInfo.get("SUB_AVATARURL").trim();
			String clubs_name = subjectInfo.get("CLUB_NAME").trim();
			subjectInfo.get("CLUB_GUID").trim();
			// An empty avatar path shows the placeholder. Otherwise the image URL is the
			// SUB_IMG_URL prefix plus the path, loaded through a new BitmapUtils.
			if (AndroidTools.checkIfNULL(subjectIcon)) {
				ivItemPortrait.setBackgroundResource(R.drawable.avatar_class_no_photo);
			} else {
				BitmapUtils bitmapUtils = new BitmapUtils(BindCodeActivity.this);
				bitmapUtils.display(ivItemPortrait, Constant.SUB_IMG_URL + subjectIcon);
			}
			if (AndroidTools.checkIfNULL(subjectName)) {
				clubName.setText("暂无");
			} else {
				clubName.setText(subjectName);
			}
			if (AndroidTools.checkIfNULL(clubs_name)) {
				clubAddr.setText("暂无");
			} else {
				clubAddr.setText(clubs_name);
			}
			// When tapped, the listener reads the map at this row's position and passes its
			// trimmed CLUB_GUID as the "clubGuId" extra; the shared intent field is overwritten on
			// each tap.
			layout_bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					intent = new Intent(BindCodeActivity.this,ClubDetailActivity.class);
					intent.putExtra("clubGuId", subjectArrayList.get(position).get("CLUB_GUID").trim());
					startActivity(intent);
				}
			});
			return view;
		}
	}
	
}
