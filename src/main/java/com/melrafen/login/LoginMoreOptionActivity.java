/*
 * Lets a user whose login matched several accounts pick one before entering the main screen. The
 * list arrives from LoginActivity as the "all_users" extra and is shown through UserAdapter, which
 * tracks one selected row and draws a radio button on each row. Tapping a row moves the selection.
 * The login button calls saveDate, which copies the selected account's GUID, token and trainer
 * flag into Constant and shared preferences, then opens MainActivity and closes this screen.
 */
package com.melrafen.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melrafen.MainActivity;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.bean.LoginBean;
import com.melrafen.utils.Constant;
import com.melrafen.utils.SharedPreferenceUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LoginMoreOptionActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView mListView;
	private List<LoginBean.ResultEntity> mDataList;
	private UserAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_option);

		Serializable extra = getIntent().getSerializableExtra("all_users");
		// Unchecked cast. A missing extra leaves mDataList null, which the adapter reports as zero
		// rows.
		mDataList = (List<LoginBean.ResultEntity>) extra;

		initWidget();
	}

	private void initWidget() {
		mListView = (ListView) findViewById(R.id.more_user_list);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.more_user_login).setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		mAdapter = new UserAdapter(this);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.more_user_login:
			// saveDate runs before MainActivity starts so the session values are already in place.
			// If nothing is saved, for example with an empty list, the main screen still opens.
			saveDate();
			intent = new Intent(LoginMoreOptionActivity.this,
					MainActivity.class);
			LoginMoreOptionActivity.this.startActivity(intent);
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mAdapter != null)
			mAdapter.setSelected(position);
	}

	/**
	 * 数据处理
	 */
	private void saveDate() {
		if(mAdapter==null||mDataList==null)
			return;
		// Selection starts at 0, so pressing login without tapping a row picks the first account.
		// The bounds check skips storing when the index is past the list's end.
		int po = mAdapter.getSelected();
		if (po < mDataList.size()) {
			LoginBean.ResultEntity resultEntity = mDataList.get(po);
			Constant.GUID = resultEntity.getGuid();
			Constant.UTOKEN = resultEntity.getToken();
			SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), Constant.GUID_SP, Constant.GUID);
			SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), Constant.UTOKEN_SP, Constant.UTOKEN);
			// Integer.parseInt throws on a non-numeric istrainer value.
			int IS_TRAINER = Integer.parseInt(resultEntity.getIstrainer());
			SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), "istrainer", IS_TRAINER);
		}
	}

	private class UserAdapter extends BaseAdapter {

		class ViewHolder {
			ImageView mUserAvatar;
			TextView mUserName;
			TextView mUserId;
			TextView mUserEmail;
			TextView mUserDate;
			RadioButton mRadio;
		}

		/**
		 * Row index of the chosen account, defaulting to the first row.
		 */
		private int mSelected = 0;
		private SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		private Context mContext;
		private LayoutInflater mInflater;

		public UserAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public void setSelected(int position) {
			this.mSelected = position;
			// notifyDataSetChanged rebinds the visible rows, so the old radio is unchecked and the
			// new one checked.
			this.notifyDataSetChanged();
		}

		public int getSelected() {
			return mSelected;
		}

		@Override
		public int getCount() {
			return mDataList == null ? 0 : mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList == null ? null : mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The row is inflated, and its views are cached in a ViewHolder tag, only when there
			// is no recycled view; a recycled row reuses its holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_more_user_option,
						parent, false);
				holder.mUserAvatar = (ImageView) convertView
						.findViewById(R.id.iv_user_avater);
				holder.mUserName = (TextView) convertView
						.findViewById(R.id.tv_user_name);
				holder.mUserId = (TextView) convertView
						.findViewById(R.id.tv_user_id);
				holder.mUserEmail = (TextView) convertView
						.findViewById(R.id.tv_user_email);
				holder.mUserDate = (TextView) convertView
						.findViewById(R.id.tv_user_date);
				holder.mRadio = (RadioButton) convertView
						.findViewById(R.id.rb_select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The radio is set on every bind because a recycled row may still carry the previous
			// check state.
			if (mSelected == position) {
				holder.mRadio.setChecked(true);
			} else {
				holder.mRadio.setChecked(false);
			}
			LoginBean.ResultEntity item = (LoginBean.ResultEntity) this
					.getItem(position);
			if (item != null) {
				// An empty avatar URL still passes null to the loader with the default options, so
				// the loader handles the empty address instead of leaving the image from a
				// recycled row.
				if (!TextUtils.isEmpty(item.getAvatarurl())) {
					ImageLoader.getInstance().displayImage(item.getAvatarurl(),
							holder.mUserAvatar,
							MyApplication.getDefImageOptions(),
							MyApplication.getLoadingListener());
				} else {
					ImageLoader.getInstance().displayImage(null,
							holder.mUserAvatar,
							MyApplication.getDefImageOptions());
				}
				holder.mUserName.setText(item.getNickname());
				holder.mUserId
						.setText(mContext.getString(R.string.more_user_id,
								item.getUniqueid()));
				holder.mUserEmail.setText(mContext.getString(
						R.string.more_user_email, item.getEmail()));
				// The registration time string is parsed with the Date(String) constructor and
				// reformatted with sdf's year-month-day hour:minute:second pattern. A null or
				// unparsable value throws, and the catch blanks the date field.
				String date = item.getRegistertime();
				Date time;
				try {
					time = new Date(date);
					holder.mUserDate.setText(mContext.getString(
							R.string.more_user_date, sdf.format(time)));
				} catch (Exception e) {
					holder.mUserDate.setText("");
					e.printStackTrace();
				}
			}
			return convertView;
		}
	}
}
