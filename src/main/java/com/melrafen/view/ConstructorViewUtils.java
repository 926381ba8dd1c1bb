/*
 * Builds tappable function pages for the student and trainer layouts and routes each tap to a
 * screen. Each public get...View method inflates a layout, finds tiles by id and captures the
 * given Context in anonymous click listeners. Handlers either start one Activity at once or first
 * show a two-option DialogUtils.selectorPop and start one of two Activities by the chosen index.
 * Nothing is kept between calls: every View and listener is new, and the Context must stay usable
 * for as long as the returned View can be clicked.
 */
package com.melrafen.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.melrafen.R;
import com.melrafen.book.BookGroupActivity;
import com.melrafen.book.BookPTActivity;
import com.melrafen.mine.CaptureActivity;
import com.melrafen.mine.CourseRecordActivity;
import com.melrafen.mine.MemberCardActivity;
import com.melrafen.mine.MineAboutInstanceActivity;
import com.melrafen.mine.MineCoachScheduleActivity1;
import com.melrafen.mine.MineCoachWorkFlowActivity;
import com.melrafen.mine.MineCoachWorkPlaceActivity;
import com.melrafen.mine.MineGroupScheduleActivity1;
import com.melrafen.mine.MineMesureActivity;
import com.melrafen.mine.MinePerformaceActivity;
import com.melrafen.mine.MineStudentCouseCardActivity;
import com.melrafen.mine.MineSubjectBindActivity;
import com.melrafen.mine.activity.MineMemberManagementTitleActivity;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;

/**
 * Only static methods; nothing is instantiated or cached.
 */
public class ConstructorViewUtils {

	/**
	 * Inflates student page one and binds tiles func1 to func4 to four handlers. Because the
	 * parent is null, the root's layout_ attributes are ignored and the caller must attach the
	 * returned View itself.
	 */
	public static View getMemberFunctionOneView(final Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.mine_student_function_page1, null);
		view.findViewById(R.id.layout_func1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				courseFunction(context);
			}
		});
		view.findViewById(R.id.layout_func2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bodySideFunction(context);
			}
		});
		view.findViewById(R.id.layout_func3).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bindSubjectFunction(context);
			}
		});
		view.findViewById(R.id.layout_func4).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				courseCardFunction(context);
			}
		});
		return view;
	}

	/**
	 * Shows a two-item picker where images and labels are paired by array index, so index 0 is the
	 * first image with the first label.
	 */
	private static void courseFunction(final Context mContext) {
		int[] bindImgs = new int[]{R.drawable.btn_book_pt, R.drawable.btn_book_group};
		String[] bindStrs = new String[]{"私教课", "团体课"};
		DialogUtils.selectorPop(mContext, bindImgs, bindStrs, new DialogUtils.DialogListener() {

			@Override
			public void dialogConfirm(Object... object) {
				// The listener expects exactly one argument holding an Integer index. A null or
				// multi-argument callback does nothing here, and a non-Integer would fail the
				// cast.
				if (object != null && object.length == 1) {
					int select = (Integer) object[0];
					// Index 0 opens BookPTActivity, and every other index, e.g. 1, opens
					// BookGroupActivity. Both branches carry the same ACTIVITY_FROM value, so that
					// extra alone does not reveal which option was picked.
					if (select == 0) {
						Intent intent = new Intent(mContext, BookPTActivity.class);
						intent.putExtra(Constant.ACTIVITY_FROM, Constant.ACTIVITY_BOOKPTACTIVITY);
						mContext.startActivity(intent);
					} else {
						Intent intent = new Intent(mContext, BookGroupActivity.class);
						intent.putExtra(Constant.ACTIVITY_FROM, Constant.ACTIVITY_BOOKPTACTIVITY);
						mContext.startActivity(intent);
					}
				}
			}

			// Cancelling needs no action.
			@Override
			public void dialogCancel() {
			}
		});
	}

	/**
	 * Starts MineMesureActivity directly, with no picker or extras.
	 */
	private static void bodySideFunction(Context mContext) {
		Intent intent = new Intent(mContext, MineMesureActivity.class);
		mContext.startActivity(intent);
		// When Constant.isDebug is true, the Context is cast to Activity to show the crouton.
		// Callers must then pass an Activity, or the cast throws ClassCastException after the
		// screen has already been started.
		if (Constant.isDebug) {
			CroutonUtil.showCrouton((Activity) mContext, "体测", 1);
		}
	}

	/**
	 * Same picker pattern as courseFunction. Index 0 opens MineSubjectBindActivity with
	 * ACTIVITY_FROM set to the literal "MineActivity", and any other index opens CaptureActivity
	 * with no extras.
	 */
	private static void bindSubjectFunction(final Context mContext) {
		int[] bindImgs = new int[]{R.drawable.btn_bind_classcard, R.drawable.btn_scan_qr_code};
		String[] bindStrs = new String[]{"填验证码", "扫二维码"};
		DialogUtils.selectorPop(mContext, bindImgs, bindStrs, new DialogUtils.DialogListener() {

			@Override
			public void dialogConfirm(Object... object) {
				if (object != null && object.length == 1) {
					int select = (Integer) object[0];
					if (select == 0) {
						Intent intent = new Intent(mContext, MineSubjectBindActivity.class);
						intent.putExtra(Constant.ACTIVITY_FROM, "MineActivity");
						mContext.startActivity(intent);
					} else {
						Intent intent = new Intent(mContext, CaptureActivity.class);
						mContext.startActivity(intent);
					}
				}
			}

			@Override
			public void dialogCancel() {
			}
		});
	}

	private static void courseCardFunction(Context mContext) {
		Intent intent = new Intent(mContext, MineStudentCouseCardActivity.class);
		mContext.startActivity(intent);
	}

	/**
	 * Inflates student page two. Its ids func5 to func8 differ from page one's, so this layout
	 * must define them itself.
	 */
	public static View getMemberFunctionTwoView(final Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.mine_student_function_page2, null);
		view.findViewById(R.id.layout_func5).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clubFunction(context);
			}
		});
		view.findViewById(R.id.layout_func6).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				trainerFunction(context);
			}
		});
		view.findViewById(R.id.layout_func7).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bindedSubjectFunction(context);
			}
		});
		view.findViewById(R.id.layout_func8).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				memberCardFunction(context);
			}
		});
		return view;
	}

	/**
	 * Reuses BookGroupActivity but sends ACTIVITY_MINEACTIVITY plus the student member type. These
	 * extras differ from the ones sent on the picker route in courseFunction, so the target
	 * receives different input depending on the entry point.
	 */
	private static void clubFunction(Context mContext) {
		Intent intent = new Intent(mContext, BookGroupActivity.class);
		intent.putExtra(Constant.ACTIVITY_FROM, Constant.ACTIVITY_MINEACTIVITY);
		intent.putExtra(Constant.ACTIVITY_FROM_TYPE, Constant.MEMBER_TYPE_STUDENT);
		mContext.startActivity(intent);
	}

	/**
	 * Sends only ACTIVITY_FROM; unlike clubFunction, no ACTIVITY_FROM_TYPE is added.
	 */
	private static void trainerFunction(Context mContext) {
		Intent intent = new Intent(mContext, BookPTActivity.class);
		intent.putExtra(Constant.ACTIVITY_FROM, Constant.ACTIVITY_MINEACTIVITY);
		mContext.startActivity(intent);
	}

	private static void bindedSubjectFunction(Context mContext) {
		Intent intent = new Intent(mContext, MineAboutInstanceActivity.class);
		mContext.startActivity(intent);
	}

	private static void memberCardFunction(Context mContext) {
		Intent intent = new Intent(mContext, MemberCardActivity.class);
		mContext.startActivity(intent);
	}

	/**
	 * Student page three binds a single tile, func9.
	 */
	public static View getMemberFunctionThreeView(final Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.mine_student_function_page3, null);
		view.findViewById(R.id.layout_func9).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				orderRecordFunction(context);
			}
		});
		return view;
	}

	/**
	 * Public, unlike the other handlers, so other classes can open CourseRecordActivity without
	 * inflating a page.
	 */
	public static void orderRecordFunction(Context mContext) {
		Intent intent = new Intent(mContext, CourseRecordActivity.class);
		mContext.startActivity(intent);
	}

	/**
	 * Trainer page one reuses the ids func1 to func4 inside its own layout and maps them to
	 * scheduleFunction, ptAccountFunction, workDailyFunction and performanceFunction.
	 */
	public static View getTrainerFunctionOneView(final Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.mine_trainer_function_page1, null);
		view.findViewById(R.id.layout_func1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scheduleFunction(context);
			}
		});
		view.findViewById(R.id.layout_func2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ptAccountFunction(context);
			}
		});
		view.findViewById(R.id.layout_func3).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				workDailyFunction(context);
			}
		});
		view.findViewById(R.id.layout_func4).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				performanceFunction(context);
			}
		});
		return view;
	}

	/**
	 * Uses the same two labels as courseFunction but adds no extras. Index 0 starts
	 * MineCoachScheduleActivity1, and any other index starts MineGroupScheduleActivity1.
	 */
	private static void scheduleFunction(final Context mContext) {
		int[] bindImgs = new int[]{R.drawable.btn_book_pt, R.drawable.btn_book_group};
		String[] bindStrs = new String[]{"私教课", "团体课"};
		DialogUtils.selectorPop(mContext, bindImgs, bindStrs, new DialogUtils.DialogListener() {

			@Override
			public void dialogConfirm(Object... object) {
				if (object != null && object.length == 1) {
					int select = (Integer) object[0];
					if (select == 0) {
						Intent intent = new Intent(mContext, MineCoachScheduleActivity1.class);
						mContext.startActivity(intent);
					} else {
						Intent intent = new Intent(mContext, MineGroupScheduleActivity1.class);
						mContext.startActivity(intent);
					}
				}
			}

			@Override
			public void dialogCancel() {

			}
		});
	}

	private static void ptAccountFunction(Context mContext) {
		Intent intent = new Intent(mContext, MineMemberManagementTitleActivity.class);
		mContext.startActivity(intent);
	}

	private static void workDailyFunction(Context mContext) {
		Intent intent = new Intent(mContext, MineCoachWorkFlowActivity.class);
		mContext.startActivity(intent);
	}

	private static void performanceFunction(Context mContext) {
		Intent intent = new Intent(mContext, MinePerformaceActivity.class);
		mContext.startActivity(intent);
	}

	/**
	 * Trainer page two binds only func5.
	 */
	public static View getTrainerFunctionTwoView(final Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.mine_trainer_function_page2, null);
		view.findViewById(R.id.layout_func5).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				workPlaceFunction(context);
			}
		});
		return view;
	}

	private static void workPlaceFunction(Context mContext) {
		Intent intent = new Intent(mContext, MineCoachWorkPlaceActivity.class);
		mContext.startActivity(intent);
	}
}
