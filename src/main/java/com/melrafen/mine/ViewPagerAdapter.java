/*
 * Supplies a two-page function menu to a ViewPager from caller-built views and attaches click
 * handlers to its tiles. instantiateItem adds the page to the pager and looks up four tiles on it:
 * layout_func1–4 on page 0 and layout_func5–8 on page 1. It wires them according to type, with 0
 * marked as student and 1 as coach. Each tile either opens an activity directly or first shows
 * DialogUtils.selectorPop, a two-option picker whose chosen index decides which activity opens.
 * Every handler writes the single intent field before starting it, and no pager state is saved or
 * restored.
 */
package com.melrafen.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.melrafen.R;
import com.melrafen.book.BookGroupActivity;
import com.melrafen.book.BookPTActivity;
import com.melrafen.mine.activity.MineMemberManagementTitleActivity;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;

import java.util.List;

/**
 * 功能菜单页滑动的适配器类
 */
public class ViewPagerAdapter extends PagerAdapter {
	/**
	 * Page views in pager order; only positions 0 and 1 get listeners, and any further page is
	 * added without any.
	 */
	private List<View> views;
	private Context context;
	/**
	 * 0 wires the student handlers and 1 the coach handlers; any other value leaves every tile
	 * without a listener.
	 */
	private int type;
	/**
	 * Shared by all handlers; each assigns a new Intent just before starting it, so the field only
	 * ever holds the last one built.
	 */
	private Intent intent;

	/**
	 * context must be an Activity whenever Constant.isDebug is set, since the layout_func2 student
	 * handler casts it for a crouton.
	 */
	public ViewPagerAdapter(List<View> views, Context context, int type) {
		this.views = views;
		this.context = context;
		this.type = type;
	}

	/** 移除一个给定位置的页面。适配器有责任从容器中删除这个视图。 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}

	/** 结束滑动 */
	@Override
	public void finishUpdate(View container) {
	}

	/** 获取当前窗口页数 */
	@Override
	public int getCount() {
		// A null list counts as zero pages.
		if (views != null) {
			return views.size();
		}
		return 0;
	}

	/** 初始化position位置的界面 */
	@Override
	public Object instantiateItem(View view, int position) {
		((ViewPager) view).addView(views.get(position), 0);
		// The holder is local and only groups this call's lookups; it is dropped when the method
		// returns.
		ViewHolder holderTop = new ViewHolder();
		switch (position) {
		case 0:
			// The lookup runs on the pager container, so it searches every attached page; tile ids
			// must stay unique across pages or the first match would be wired.
			holderTop.layout_func1 = (RelativeLayout) view.findViewById(R.id.layout_func1);
			holderTop.layout_func2 = (RelativeLayout) view.findViewById(R.id.layout_func2);
			holderTop.layout_func3 = (RelativeLayout) view.findViewById(R.id.layout_func3);
			holderTop.layout_func4 = (RelativeLayout) view.findViewById(R.id.layout_func4);
			switch (type) {
			case 0://学员
				
				holderTop.layout_func1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int[] imgs = new int[] { R.drawable.btn_book_pt, R.drawable.btn_book_group };
						String[] strs = new String[] {"私教课", "团体课"};
						// The picker's images and labels are matched by index, so both arrays must
						// keep the same order.
						DialogUtils.selectorPop(context, imgs, strs, new DialogUtils.DialogListener() {
							@Override
							public void dialogConfirm(Object... object) {
								// Confirmation is expected to carry exactly one Integer, the
								// chosen index; 0 picks the first entry and any other index the
								// second, and other payloads are ignored.
								if (object != null && object.length == 1) {
									int select = (Integer) object[0];
									if (select == 0) {
										intent = new Intent(context, BookPTActivity.class);
										intent.putExtra(Constant.ACTIVITY_FROM, Constant.ACTIVITY_BOOKPTACTIVITY);
										context.startActivity(intent);
									} else {
										intent = new Intent(context, BookGroupActivity.class);
										intent.putExtra(Constant.ACTIVITY_FROM, Constant.ACTIVITY_BOOKPTACTIVITY);
										context.startActivity(intent);
									}
								}
							}
							
							@Override
							public void dialogCancel() {
							}
						});
					}
				});
				holderTop.layout_func2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						intent = new Intent(context, MineMesureActivity.class);
						context.startActivity(intent);
						// Debug builds also show a crouton, which needs context to be an Activity.
						if (Constant.isDebug) {
							CroutonUtil.showCrouton((Activity) context, "体测", 1);
						}
					}
				});
				holderTop.layout_func3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int[] imgs = new int[] { R.drawable.btn_bind_classcard, R.drawable.btn_scan_qr_code };
						String[] strs = new String[] {"填验证码", "扫二维码"};
						DialogUtils.selectorPop(context, imgs, strs, new DialogUtils.DialogListener() {
							@Override
							public void dialogConfirm(Object... object) {
								if (object != null && object.length == 1) {
									int select = (Integer) object[0];
									if (select == 0) {
										intent = new Intent(context, MineSubjectBindActivity.class);
										// Unlike the other handlers, this one passes a literal
										// string as ACTIVITY_FROM instead of a Constant value.
										intent.putExtra(Constant.ACTIVITY_FROM, "MineActivity");
										context.startActivity(intent);
									} else {
										intent = new Intent(context, CaptureActivity.class);
										context.startActivity(intent);
									}
								}
							}
							
							@Override
							public void dialogCancel() {
							}
						});
					}
				});
				holderTop.layout_func4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						intent = new Intent(context, MineStudentCouseCardActivity.class);
						context.startActivity(intent);
					}
				});
				break;
			case 1://教练
				holderTop.layout_func1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same labels as the student picker, but the two choices open schedule
						// screens instead of booking screens.
						int[] imgs = new int[] { R.drawable.btn_book_pt, R.drawable.btn_book_group };
						String[] strs = new String[] {"私教课", "团体课"};
						DialogUtils.selectorPop(context, imgs, strs, new DialogUtils.DialogListener() {
							@Override
							public void dialogConfirm(Object... object) {
								if (object != null && object.length == 1) {
									int select = (Integer) object[0];
									if (select == 0) {
										intent = new Intent(context, MineCoachScheduleActivity1.class);
										context.startActivity(intent);
									} else {
										intent = new Intent(context, MineGroupScheduleActivity1.class);
										context.startActivity(intent);
									}
								}
							}
							
							@Override
							public void dialogCancel() {
							}
						});
					}
				});
				holderTop.layout_func2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						intent = new Intent(context, MineMemberManagementTitleActivity.class);
						context.startActivity(intent);
					}
				});
				holderTop.layout_func3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						intent = new Intent(context, MineCoachWorkFlowActivity.class);
						context.startActivity(intent);
					}
				});
				holderTop.layout_func4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						intent = new Intent(context, MinePerformaceActivity.class);
						context.startActivity(intent);
					}
				});
				break;
			}
			break;
		case 1:
			holderTop.layout_func5 = (RelativeLayout) view.findViewById(R.id.layout_func5);
			holderTop.layout_func6 = (RelativeLayout) view.findViewById(R.id.layout_func6);
			holderTop.layout_func7 = (RelativeLayout) view.findViewById(R.id.layout_func7);
			holderTop.layout_func8 = (RelativeLayout) view.findViewById(R.id.layout_func8);
			switch (type) {
			case 0://学员
				
				holderTop.layout_func5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						intent = new Intent(context, BookGroupActivity.class);
						intent.putExtra(Constant.ACTIVITY_FROM, Constant.ACTIVITY_MINEACTIVITY);
						// Only this handler also sends ACTIVITY_FROM_TYPE, marking the caller as a
						// student.
						intent.putExtra(Constant.ACTIVITY_FROM_TYPE, Constant.MEMBER_TYPE_STUDENT);
						context.startActivity(intent);
					}
				});
				holderTop.layout_func6.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						intent = new Intent(context, BookPTActivity.class);
						intent.putExtra(Constant.ACTIVITY_FROM, Constant.ACTIVITY_MINEACTIVITY);
						context.startActivity(intent);
					}
				});
				holderTop.layout_func7.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						intent = new Intent(context, MineAboutInstanceActivity.class);
						context.startActivity(intent);
					}
				});
				holderTop.layout_func8.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						intent = new Intent(context, MemberCardActivity.class);
						context.startActivity(intent);
					}
				});
				break;
			case 1://教练
				// The coach branch wires only layout_func5; this adapter sets no listener on tiles
				// 6 to 8 for coaches.
				holderTop.layout_func5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						intent = new Intent(context, MineCoachWorkPlaceActivity.class);
						context.startActivity(intent);
					}
				});
				break;
			}
			break;
		}
		
		// The page view itself is the key object, which isViewFromObject matches by identity.
		return views.get(position);
	}

	/** 判断是否由对象生成界面 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}

	/** 恢复视图 */
	@Override
	public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
	}

	/** 保存当前的状态 */
	@Override
	public Parcelable saveState() {
		// Nothing is saved, and restoreState ignores what it receives.
		return null;
	}

	/** 开始滑动 */
	@Override
	public void startUpdate(View container) {
	}
	
	/**
	 * Page 0 fills only the first four fields and page 1 only the last four.
	 */
	class ViewHolder {
		RelativeLayout layout_func1;
		RelativeLayout layout_func2;
		RelativeLayout layout_func3;
		RelativeLayout layout_func4;
		RelativeLayout layout_func5;
		RelativeLayout layout_func6;
		RelativeLayout layout_func7;
		RelativeLayout layout_func8;
	}
}
