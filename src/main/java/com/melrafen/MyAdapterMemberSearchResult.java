/*
 * Binds a list of SUBJECT search results to list rows. Each row shows the subject's avatar, name,
 * ID and days since its latest sign-in, plus an optional second block for the linked member.
 * getView reuses a recycled row through its ViewHolder tag, copies the row's values into
 * adapter-level fields, then fills the views and sets listeners. Those fields are overwritten for
 * every row bound, so the click and long-click listeners re-read datas by the captured position
 * instead. Tapping the subject block opens MemberDetailTitleActivity, tapping the member block
 * opens MineMemberAccountActivity, and long-pressing the member block copies the member ID.
 */
package com.melrafen;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.melrafen.bean.SubjectSoapResult;
import com.melrafen.mine.MineMemberAccountActivity;
import com.melrafen.mine.activity.MemberDetailTitleActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.LogUtils;
import com.melrafen.utils.TimeUtils;
import com.melrafen.view.RoundedImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyAdapterMemberSearchResult extends BaseAdapter {
	/**
	 * The caller's list is stored, not copied, so rows reflect later changes to it once the
	 * adapter is notified; it must not be null, since getCount reads its size.
	 */
	private ArrayList<SubjectSoapResult.SUBJECT> datas;
	private Context context;
	private LayoutInflater mInflater;
	private String club_guid;
	private Intent intent;
	private BitmapUtils bitmapUtils;
	/**
	 * Scratch state for the row currently being bound in getView; each call overwrites these, so
	 * after binding they hold only the last row's values.
	 */
	private SubjectSoapResult.SUBJECT subject;
	private String GUID;
	private String NAME;
	private String AVATARURL;
	private String UNIQUEID;
	private String LATESTSIGNTIME;
	private String MEMBERNAME;
	private String MEMBERUNIQUEID;
	private String MEMBERAVATAR;
	private String MEMBERGUID;

	public MyAdapterMemberSearchResult(Context context,
			ArrayList<SubjectSoapResult.SUBJECT> datas,String club_guid) {
		super();
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.datas = datas;
		this.club_guid=club_guid;	
	}
	
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			// Inflated against parent so the row gets the parent's layout params, but not
			// attached, since the list view attaches the returned row itself.
			View view = mInflater.inflate(R.layout.autolv_member_search_result_item, parent,false);
			vh = ViewHolder.create(view);
			// The holder stored as the tag lets a recycled row skip every findViewById lookup on
			// later binds.
			view.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// 将数据显示到界面上
		subject = datas.get(position);
		GUID = subject.getGUID();
		NAME = subject.getNAME();
		AVATARURL = subject.getAVATARURL();
		UNIQUEID = subject.getUNIQUEID();
		LATESTSIGNTIME = subject.getLATESTSIGNTIME();
		// getMEMBER() is dereferenced unconditionally, so every subject needs a member object even
		// when it has no member GUID.
		MEMBERNAME = subject.getMEMBER().getMEMBERNAME();
		MEMBERUNIQUEID = subject.getMEMBER().getMEMBERUNIQUEID();
		MEMBERAVATAR = subject.getMEMBER().getMEMBERAVATAR();	
		// 使用bitmapUtils(xUtils框架自带)来加载网络图片
		bitmapUtils = new BitmapUtils(context);
		// The subject avatar is built on Constant.SUB_IMG_URL, while the member avatar below uses
		// Constant.IMAGEURL as its prefix.
		bitmapUtils.display(vh.ivMemberSearchResult, Constant.SUB_IMG_URL + AVATARURL);
		vh.tvMemberSearchResultSubname.setText(NAME);
		vh.tvMemberSearchResultSubid.setText("客户主体ID:" + UNIQUEID);
		if(!AndroidTools.checkIfNULL(LATESTSIGNTIME)) {
		// 使用SimpleDateFormat的parse()方法生成Date
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Stays 0 when parsing fails, so an unparsable time is shown as 0 days ago rather than as
		// none.
		int gapCount = 0;
		try {
			Date date = df.parse(LATESTSIGNTIME);
			gapCount = TimeUtils.getGapCount(date, new Date());
		} catch (ParseException e) {
			LogUtils.i("gapCount", "gapCount");
		}
		vh.tvMemberSearchResultSigntime.setText("最近入场签到:" + gapCount + "天前");
		} else {
			vh.tvMemberSearchResultSigntime.setText("最近入场签到:" + "暂无");
		}
		// Both branches set the visibility of the member block and divider, because a recycled row
		// may still show the state of the row it last held.
		if(!AndroidTools.checkIfNULL(datas.get(position).getMEMBER().getMEMBERGUID())) {
			// MEMBERGUID不为空，显示个人用户基本信息
			vh.rlAutolvItem2.setVisibility(View.VISIBLE);
			vh.viewLine.setVisibility(View.VISIBLE);
			// 如果ImageURL为空即没有用户头像
			if(!AndroidTools.checkIfNULL(MEMBERAVATAR)) {
				// 有用户头像
				bitmapUtils.display(vh.roundivMemberSearchResult, Constant.IMAGEURL + MEMBERAVATAR);
			} else {
				// 没有用户头像，设置为系统默认图片
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_class_no_photo);
				// Clearing the image drawable removes any avatar left from a recycled row, which
				// would otherwise be drawn over the rounded default set as background.
				vh.roundivMemberSearchResult.setImageDrawable(null);
				vh.roundivMemberSearchResult.setBackgroundDrawable(new BitmapDrawable(AndroidTools.toRoundBitmap(bitmap)));
			}
			vh.tvMemberSearchResultUsername.setText(MEMBERNAME);
			vh.tvMemberSearchResultCaretime.setText("个人账号ID:" + MEMBERUNIQUEID + "(长按复制)");
			vh.rlAutolvItem2.setOnLongClickListener(new View.OnLongClickListener() {
				// ClipboardManager.setText(CharSequence) is deprecated in favour of clip data,
				// hence the suppression.
				@SuppressWarnings("deprecation")
				@Override
				public boolean onLongClick(View v) {
					ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(datas.get(position).getMEMBER().getMEMBERUNIQUEID());
					// The cast requires the adapter's context to be an Activity; any other Context
					// throws ClassCastException on a long press.
					CroutonUtil.showCrouton((Activity) context,datas.get(position).getMEMBER().getMEMBERUNIQUEID() + "已复制到剪贴板！", 1);
					// Returning true consumes the long press, so the block's click listener does
					// not also open the member account screen on release.
					return true;
				}
			});
		} else {
			// MEMBERGUID为空，不显示关联个人用户基本信息
			vh.rlAutolvItem2.setVisibility(View.GONE);
			vh.viewLine.setVisibility(View.GONE);
		}
		// 条目点击事件
		vh.rlAutolvItem1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The intent carries the club GUID given at construction and the GUID of the
				// subject at the tapped position.
				intent = new Intent(context,
						MemberDetailTitleActivity.class);
				intent.putExtra("CLUB_GUID", club_guid);
				intent.putExtra("SUB_GUID", datas.get(position).getGUID());
				context.startActivity(intent);
			}
		});	
		// Set on every bind, even when the block is GONE; a GONE view receives no touches, so this
		// only fires for rows with a member GUID.
		vh.rlAutolvItem2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The member GUID is re-read from datas at the captured position rather than from
				// the MEMBERGUID field.
				intent = new Intent(context, MineMemberAccountActivity.class);
				intent.putExtra("memberGuid", datas.get(position).getMEMBER().getMEMBERGUID());
				context.startActivity(intent);
			}
		});
		return vh.rootView;
	}
	
	/**
	 * Caches every child view of one row so that binding becomes field access.
	 */
	private static class ViewHolder {
		public final View rootView;
		public final RelativeLayout rlAutolvItem1;
		public final ImageView ivMemberSearchResult;
		public final TextView tvMemberSearchResultSubname;
		public final TextView tvMemberSearchResultSubid;
		public final TextView tvMemberSearchResultSigntime;
		public final View viewLine;
		public final RelativeLayout rlAutolvItem2;
		public final RoundedImageView roundivMemberSearchResult;
		public final TextView tvMemberSearchResultUsername;
		public final TextView tvMemberSearchResultCaretime;
		public final TextView tvMemberSearchResultClasstime;
		private ViewHolder(View rootView,
				RelativeLayout rlAutolvItem1,
				ImageView ivMemberSearchResult,
				TextView tvMemberSearchResultSubname,
				TextView tvMemberSearchResultSubid,
				TextView tvMemberSearchResultSigntime,
				View viewLine,
				RelativeLayout rlAutolvItem2,
				RoundedImageView roundivMemberSearchResult,
				TextView tvMemberSearchResultUsername,
				TextView tvMemberSearchResultCaretime,
				TextView tvMemberSearchResultClasstime) {
			this.rootView = rootView;
			this.rlAutolvItem1 = rlAutolvItem1;
			this.ivMemberSearchResult = ivMemberSearchResult;
			this.tvMemberSearchResultSubname = tvMemberSearchResultSubname;
			this.tvMemberSearchResultSubid = tvMemberSearchResultSubid;
			this.tvMemberSearchResultSigntime = tvMemberSearchResultSigntime;
			this.viewLine = viewLine;
			this.rlAutolvItem2 = rlAutolvItem2;
			this.roundivMemberSearchResult = roundivMemberSearchResult;
			this.tvMemberSearchResultUsername = tvMemberSearchResultUsername;
			this.tvMemberSearchResultCaretime = tvMemberSearchResultCaretime;
			this.tvMemberSearchResultClasstime = tvMemberSearchResultClasstime;
		}
		/**
		 * Must be given a view inflated from autolv_member_search_result_item; with any other
		 * layout the lookups return null and getView fails on first use.
		 */
		public static ViewHolder create(View rootView) {
			RelativeLayout rlAutolvItem1 = (RelativeLayout) rootView.findViewById(R.id.rl_autolv_item1);
			ImageView ivMemberSearchResult = (ImageView) rootView.findViewById(R.id.iv_member_search_result);
			TextView tvMemberSearchResultSubname = (TextView) rootView.findViewById(R.id.tv_member_search_result_subname);
			TextView tvMemberSearchResultSubid = (TextView) rootView.findViewById(R.id.tv_member_search_result_subid);
			TextView tvMemberSearchResultSigntime = (TextView) rootView.findViewById(R.id.tv_member_search_result_signtime);
			View viewLine = rootView.findViewById(R.id.view_line);
			RelativeLayout rlAutolvItem2 = (RelativeLayout) rootView.findViewById(R.id.rl_autolv_item2);
			RoundedImageView roundivMemberSearchResult = (RoundedImageView) rootView.findViewById(R.id.roundiv_member_search_result);
			TextView tvMemberSearchResultUsername = (TextView) rootView.findViewById(R.id.tv_member_search_result_username);
			TextView tvMemberSearchResultCaretime = (TextView) rootView.findViewById(R.id.tv_member_search_result_caretime);
			TextView tvMemberSearchResultClasstime = (TextView) rootView.findViewById(R.id.tv_member_search_result_classtime);	
			return new ViewHolder(rootView,
					rlAutolvItem1,
					ivMemberSearchResult,
					tvMemberSearchResultSubname,
					tvMemberSearchResultSubid,
					tvMemberSearchResultSigntime,
					viewLine,
					rlAutolvItem2,
					roundivMemberSearchResult,
					tvMemberSearchResultUsername,
					tvMemberSearchResultCaretime, 
					tvMemberSearchResultClasstime);
		}
	}
}
