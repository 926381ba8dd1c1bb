/*
 * Builds and shows modal pickers, prompts and confirmations for profile editing, counters, lists,
 * images and payment, and each call inflates a fresh layout and wires its buttons. Most methods
 * use a Dialog with dialog_confirm_style, set its window width to a share of the screen width, and
 * call show only while the Activity is not finishing. The rest use a PopupWindow shown centered
 * over the window of one of its own views. Most closing handlers dismiss first and then report to
 * one of the four callback interfaces declared at the end, so callers learn the outcome only
 * through those callbacks. No state is kept between calls, since the class has only static methods
 * and no fields.
 */
package com.melrafen.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.view.SquareImageView;

import java.util.List;

/**
 * 弹出框封装类
 *
 */
public class DialogUtils {

    /**
     * 通用修改信息弹出框(点击事件)
     */
    public static void accountModifyPopwindow(final Context context, String tvTitle,
                                              String etDefaultStr, final DialogListener listener) {
        // Shows a text-edit dialog prefilled with etDefaultStr. OK passes the EditText's current
        // text to dialogConfirm as a single String, and Cancel calls dialogCancel. The text is
        // sent as typed: it is not trimmed and may be empty. context must be an Activity, because
        // it is cast to one before show.
        final Dialog diagBuilder = new Dialog(context, R.style.dialog_confirm_style);
        final View commonModificationPopwindow = LayoutInflater.from(context).inflate(R.layout.account_common_pop_modify,
                null);
        TextView mTextTitle = (TextView) commonModificationPopwindow.findViewById(R.id.title);
        final EditText mEtcontent = (EditText) commonModificationPopwindow.findViewById(R.id.et_content);
        mTextTitle.setText(tvTitle);
        mEtcontent.setText(etDefaultStr);
        commonModificationPopwindow.findViewById(R.id.btn_ok).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Dismisses before the callback, so the dialog is already closing when the
                        // listener runs.
                        diagBuilder.dismiss();
                        listener.dialogConfirm(mEtcontent.getText().toString());
                    }
                });
        commonModificationPopwindow.findViewById(R.id.btn_cancel).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        diagBuilder.dismiss();
                        listener.dialogCancel();
                    }
                });
        diagBuilder.setContentView(commonModificationPopwindow);

        int screenWidth = ScreenUtils.getScreenWidth(context);
        Window dialogWindow = diagBuilder.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // The width is 80% of the value from ScreenUtils.getScreenWidth, truncated to int: 1080
        // gives 864, and 1081 also gives 864 because 864.8 is cut.
        p.width = (int) (screenWidth * 0.8);
        dialogWindow.setAttributes(p);

        diagBuilder.setCancelable(true);
        // The cast throws ClassCastException if context is not an Activity. While the activity is
        // finishing, show is skipped because its window can no longer host a new dialog, and the
        // listener is then never called.
        if (!((Activity) context).isFinishing()) {
            diagBuilder.show();
        }
    }

    /**
     * 性别修改弹出框
     */
    public static void accountModifySexPop(final Context context, int defualt,
                                           final DialogListener listener) {
        // In this sex picker, defualt 1 checks the man button and 2 checks the woman button. Any
        // other value, including negatives, checks the secret button, so exactly one button is
        // checked when the dialog is shown.
        final Dialog diagBuilder = new Dialog(context, R.style.dialog_confirm_style);
        final View sexPop = LayoutInflater.from(context).inflate(R.layout.account_pop_modifysex, null);
        final RadioGroup sexGroup = (RadioGroup) sexPop.findViewById(R.id.radio_grop_sex);
        final RadioButton sexSecret = (RadioButton) sexPop.findViewById(R.id.radio_sex_secret);
        final RadioButton sexMan = (RadioButton) sexPop.findViewById(R.id.radio_sex_man);
        final RadioButton sexWoman = (RadioButton) sexPop.findViewById(R.id.radio_sex_woman);
        if (defualt == 1) {
            sexMan.setChecked(true);
        } else if (defualt == 2) {
            sexWoman.setChecked(true);
        } else {
            sexSecret.setChecked(true);
        }
        sexPop.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                diagBuilder.dismiss();
                // Maps the checked view id back to the codes used for defualt: man 1, woman 2,
                // secret 0. That Integer is the only argument to dialogConfirm. Example: with
                // defualt 7 the secret button starts checked, and confirming without a change
                // reports 0.
                int id = sexGroup.getCheckedRadioButtonId();
                if (id == sexMan.getId()) {
                    id = 1;
                } else if (id == sexWoman.getId()) {
                    id = 2;
                } else if (id == sexSecret.getId()) {
                    id = 0;
                }
                listener.dialogConfirm(id);
            }
        });

        sexPop.findViewById(R.id.btn_cancel).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        diagBuilder.dismiss();
                        listener.dialogCancel();
                    }
                });
        diagBuilder.setContentView(sexPop);

        int screenWidth = ScreenUtils.getScreenWidth(context);
        Window dialogWindow = diagBuilder.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (screenWidth * 0.8);
        dialogWindow.setAttributes(p);

        diagBuilder.setCancelable(true);
        if (!((Activity) context).isFinishing()) {
            diagBuilder.show();
        }
    }

    /**
     * 下拉框与分享赠片公用Dialog
     * isHideShareView  隐藏剩余分享赠片数
     */
    private static void spinnerWithSharedPop(final Context context, String[] spinnerData,
                                             String title, boolean isHideShareView, final DialogListener listener) {

        // Builds a popup with a title, a spinner, an optional row and a checkbox. isHideShareView
        // true hides the layout_spinner row. Confirm reports two Integers to dialogConfirm: the
        // selected spinner position, then 1 if the checkbox is checked, else 0.
        final View cardDetailPopwindow = LayoutInflater.from(context).inflate(R.layout.book_order_pop_card,
                null);
        // The final true makes the popup focusable, so it receives key input, including the back
        // key and spinner interaction, while it is open.
        final PopupWindow popupWindow = new PopupWindow(cardDetailPopwindow, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, true);

        popupWindow.setAnimationStyle(R.style.popupAnimation);
        // Gives the popup a background drawable, which older Android versions need before back
        // presses and outside taps will dismiss a PopupWindow.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        TextView textTitle = (TextView) cardDetailPopwindow.findViewById(R.id.title);
        textTitle.setText(title);
        cardDetailPopwindow.findViewById(R.id.layout_spinner).setVisibility(
                isHideShareView ? View.GONE : View.VISIBLE);
        final Spinner spinner = (Spinner) cardDetailPopwindow.findViewById(R.id.spinner_content);
        final CheckBox checkBox = (CheckBox) cardDetailPopwindow.findViewById(R.id.cb_register_agree);

        // When spinnerData is null or empty no adapter is set, so the spinner keeps whatever the
        // layout gives it and may hold zero items.
        if (spinnerData != null && spinnerData.length > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                    spinnerData);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
        cardDetailPopwindow.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // With zero items the popup closes with no callback at all, neither confirm nor
                // cancel. Example: spinnerData {"A","B"} with "B" selected and the box checked
                // gives dialogConfirm(1, 1).
                if (spinner.getCount() > 0) {
                    int selectPosition = spinner.getSelectedItemPosition();
                    int agree = checkBox.isChecked() ? 1 : 0;
                    listener.dialogConfirm(selectPosition, agree);
                }
            }
        });
        cardDetailPopwindow.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                listener.dialogCancel();
            }
        });
        // The spinner serves only as the anchor whose window token showAtLocation uses;
        // Gravity.CENTER with zero offsets centers the popup in that window.
        popupWindow.showAtLocation(spinner, Gravity.CENTER, 0, 0);
    }

    /**
     * 注销弹出框
     */
    public static void signoutPopwindow(final Context context, String title,
                                        final DialogListener listener) {

        // Builds a full-screen popup showing title. The only control wired here, btn_signout_back,
        // dismisses and calls dialogConfirm with no arguments, so this method never calls
        // dialogCancel.
        final View signoutPopwindow = LayoutInflater.from(context).inflate(R.layout.layout_signout, null);
        final PopupWindow popupWindow = new PopupWindow(signoutPopwindow, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, true);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.popupAnimation);

        TextView tvSigntitle = (TextView) signoutPopwindow.findViewById(R.id.tv_sign_title);
        tvSigntitle.setText(title);

        ImageButton btn_back = (ImageButton) signoutPopwindow.findViewById(R.id.btn_signout_back);
        btn_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                listener.dialogConfirm();
            }
        });

        popupWindow.showAtLocation(btn_back, Gravity.CENTER, 0, 0);
    }


    /**
     * 有数字加减的弹出框
     */
    public static void modifyNumberPop(final Activity activity, String defStr, final int maxNum, final int minNum,
                                       final DialogListener listener) {
        // Counter dialog: btn_max increments the number in et_content and btn_min decrements it.
        // OK sends the field's text as a String, and Cancel only dismisses without calling any
        // listener method. A maxNum of -1 removes the upper cap, and minNum is the floor for
        // decrements. Only the buttons enforce the limits; OK sends whatever the field holds.
        final Dialog diagBuilder = new Dialog(activity, R.style.dialog_confirm_style);
        final View showNumberPop = LayoutInflater.from(activity).inflate(R.layout.mine_coach_pop_modifyeding, null);

        final EditText mEtContent = (EditText) showNumberPop.findViewById(R.id.et_content);
        mEtContent.setText(defStr);

        showNumberPop.findViewById(R.id.btn_max).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int currentNum = 0;
                String content = mEtContent.getText().toString();
                // When AndroidTools.checkIfNULL accepts content, it counts as 0 and the field is
                // first reset to "0". Otherwise the text must parse as an int, or Integer.valueOf
                // throws NumberFormatException.
                if (AndroidTools.checkIfNULL(content)) {
                    mEtContent.setText("0");
                } else {
                    currentNum = Integer.valueOf(content);
                }

                // Example with maxNum 3: "2" becomes "3", and another tap leaves "3" and passes
                // the limit message to CroutonUtil.showCrouton. With maxNum -1, "2" becomes "3"
                // and keeps rising on each tap.
                if (maxNum != -1) {
                    if (currentNum >= maxNum) {
                        CroutonUtil.showCrouton(activity, "锁定数目不能大于额定的数目!", 2);
                    } else {
                        currentNum++;
                        mEtContent.setText(String.valueOf(currentNum));
                    }
                } else {
                    currentNum++;
                    mEtContent.setText(String.valueOf(currentNum));
                }
            }
        });

        showNumberPop.findViewById(R.id.btn_min).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String content = mEtContent.getText().toString();
                // Decrements, then clamps to minNum. With minNum 0, "0" goes to -1 and is clamped
                // back to "0", while "5" goes to "4". Content accepted by checkIfNULL starts at 0,
                // so it becomes -1, or minNum if that is larger.
                int number = AndroidTools.checkIfNULL(content) ? 0 : Integer.valueOf(content);
                number--;
                if (number < minNum) {
                    number = minNum;
                }
                mEtContent.setText(String.valueOf(number));
            }
        });

        showNumberPop.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                diagBuilder.dismiss();
                String number = mEtContent.getText().toString();
                listener.dialogConfirm(number);
            }
        });

        showNumberPop.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                diagBuilder.dismiss();
            }
        });
        diagBuilder.setContentView(showNumberPop);

        int screenWidth = ScreenUtils.getScreenWidth(activity);
        Window dialogWindow = diagBuilder.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (screenWidth * 0.8);
        dialogWindow.setAttributes(p);

        diagBuilder.setCancelable(true);
        if (!activity.isFinishing()) {
            diagBuilder.show();
        }
    }

    /**
     * Android创建带透明度渐变的popWindow，两侧有两张图
     * 通用选择弹出框 两张图，两行TextView
     */
    public static void selectorPop(final Context context, int[] imgRes, String[] strs,
                                   final DialogListener listener) {
        // Builds a full-screen popup with two option groups that slide in from opposite sides.
        // Tapping layout_group reports 0 and layout_code reports 1; both close the popup at once,
        // without the exit slide. Tapping layout_above or layout_below reports dialogCancel first,
        // then plays the exit slide, which closes the popup when the slide ends.
        final View pop = LayoutInflater.from(context).inflate(R.layout.mine_popup_bind, null);
        final PopupWindow popupWindow = new PopupWindow(pop, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.gradualAnimation);

        final View leftLayout = pop.findViewById(R.id.layout_group);
        final View rightLayout = pop.findViewById(R.id.layout_code);
        // Starts the entry slide on the two groups right after building the popup; the slide is
        // seen once showAtLocation below puts the views on screen.
        viewAnimation(context, popupWindow, leftLayout, rightLayout, true);

        ImageView imgOne = (ImageView) pop.findViewById(R.id.img_one);
        ImageView imgTwo = (ImageView) pop.findViewById(R.id.img_two);
        TextView tvOpertaionOne = (TextView) pop.findViewById(R.id.tv_operation_one);
        TextView tvOpertaionTwo = (TextView) pop.findViewById(R.id.tv_operation_two);

        // Images and labels are applied only when exactly two entries are given; null or any other
        // length leaves the layout's own content. For example, strs of length 3 changes neither
        // label.
        if (imgRes != null && imgRes.length == 2) {
            imgOne.setImageResource(imgRes[0]);
            imgTwo.setImageResource(imgRes[1]);
        }

        if (strs != null && strs.length == 2) {
            tvOpertaionOne.setText(strs[0]);
            tvOpertaionTwo.setText(strs[1]);
        }


        pop.findViewById(R.id.layout_group).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                listener.dialogConfirm(0);
            }
        });
        pop.findViewById(R.id.layout_code).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                listener.dialogConfirm(1);
            }
        });

        pop.findViewById(R.id.layout_above).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.dialogCancel();
                viewAnimation(context, popupWindow, leftLayout, rightLayout, false);
            }
        });
        pop.findViewById(R.id.layout_below).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.dialogCancel();
                viewAnimation(context, popupWindow, leftLayout, rightLayout, false);
            }
        });
        popupWindow.showAtLocation(imgOne, Gravity.CENTER, 0, 0);
    }

    /**
     * Slides the two views in (viewIn true) or out (false) using paired animation resources: the
     * left view gets the left-side one and the right view the right-side one. clearAnimation first
     * drops any animation still attached, so the new one replaces it. A null popupWindow makes the
     * call do nothing.
     */
    private static void viewAnimation(Context context, final PopupWindow popupWindow, final View leftView, final View rightView, final boolean viewIn) {
        if (popupWindow != null) {
            leftView.clearAnimation();
            rightView.clearAnimation();

            int anim1 = viewIn ? R.anim.push_left_in_500 : R.anim.out_to_left_500;
            int anim2 = viewIn ? R.anim.in_from_right_500 : R.anim.push_right_out_500;
            Animation animation1 = AnimationUtils.loadAnimation(context, anim1);
            Animation animation2 = AnimationUtils.loadAnimation(context, anim2);

            leftView.startAnimation(animation1);
            rightView.startAnimation(animation2);
            final Animation anim = animation1;
            // Only animation1, running on leftView, carries a listener, so the left view's end
            // alone decides when the popup closes. Only the exit case dismisses there; the entry
            // case ignores the end.
            anim.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!viewIn) popupWindow.dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * 解锁对话框
     */
    public static void unLockFriendsPop(final Context context, String defStr,
                                        final DialogListener listener) {
        // Shows defStr in tv_bean_count. img_unlock calls dialogConfirm with no arguments, and
        // btn_back calls dialogCancel. context must be an Activity for the cast before show.
        final Dialog diagBuilder = new Dialog(context, R.style.dialog_confirm_style);
        final View showNumberPop = LayoutInflater.from(context).inflate(R.layout.sns_friends_unlock, null);

        final TextView tvBeanCount = (TextView) showNumberPop.findViewById(R.id.tv_bean_count);
        tvBeanCount.setText(defStr);
        showNumberPop.findViewById(R.id.img_unlock).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                diagBuilder.dismiss();
                listener.dialogConfirm();
            }
        });

        showNumberPop.findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                diagBuilder.dismiss();
                listener.dialogCancel();
            }
        });
        diagBuilder.setContentView(showNumberPop);

        int screenWidth = ScreenUtils.getScreenWidth(context);
        Window dialogWindow = diagBuilder.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (screenWidth * 0.8);
        dialogWindow.setAttributes(p);

        diagBuilder.setCancelable(true);

        if (!((Activity) context).isFinishing()) {
            diagBuilder.show();
        }
    }


    /**
     * 公共Dialog确认取消框
     */
    public static void showCommonDialog(final Activity activity, String title, String message,
                                        String confirmStr, String cancelStr, final CommonDialogListener listener) {
        // Builds a two-button confirm dialog. Each null or empty string leaves the matching label
        // with the layout's own text, so callers pass only what they want changed. listener may be
        // null, in which case the buttons just dismiss. Here the dialog is always cancelable; the
        // overload below takes that as a parameter.
        final Dialog dialog = new Dialog(activity, R.style.dialog_confirm_style);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_confirm_layout, null);

        if (!TextUtils.isEmpty(title)) {
            TextView tvTitle = (TextView) view.findViewById(R.id.lbl_title);
            tvTitle.setText(title);
        }
        if (!TextUtils.isEmpty(message)) {
            TextView tvContent = (TextView) view.findViewById(R.id.lbl_msg);
            tvContent.setText(message);
        }
        if (!TextUtils.isEmpty(confirmStr)) {
            TextView tvConfirm = (TextView) view.findViewById(R.id.lbl_confirm);
            tvConfirm.setText(confirmStr);
        }
        if (!TextUtils.isEmpty(cancelStr)) {
            TextView tvCancel = (TextView) view.findViewById(R.id.lbl_cancel);
            tvCancel.setText(cancelStr);
        }
        view.findViewById(R.id.lbl_confirm).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                });
        view.findViewById(R.id.lbl_cancel).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });
        dialog.setContentView(view);

        // Reads the width from the activity's default display instead of ScreenUtils; 80% of 720
        // gives 576.
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (screenWidth * 0.8);
        dialogWindow.setAttributes(p);

        dialog.setCancelable(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void showCommonDialog(final Activity activity, String title, String message,
                                        String confirmStr, String cancelStr, boolean isOneBtn, boolean cacelable, final CommonDialogListener listener) {
        // Same dialog with two extra switches. isOneBtn hides lbl_cancel and vertical_divider,
        // leaving only confirm. cacelable decides whether back and outside touches close the
        // dialog. A non-empty cancelStr is still applied to the hidden label.
        final Dialog dialog = new Dialog(activity, R.style.dialog_confirm_style);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_confirm_layout, null);
        if (isOneBtn) {
            view.findViewById(R.id.lbl_cancel).setVisibility(View.GONE);
            view.findViewById(R.id.vertical_divider).setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(title)) {
            TextView tvTitle = (TextView) view.findViewById(R.id.lbl_title);
            tvTitle.setText(title);
        }
        if (!TextUtils.isEmpty(message)) {
            TextView tvContent = (TextView) view.findViewById(R.id.lbl_msg);
            tvContent.setText(message);
        }
        if (!TextUtils.isEmpty(confirmStr)) {
            TextView tvConfirm = (TextView) view.findViewById(R.id.lbl_confirm);
            tvConfirm.setText(confirmStr);
        }
        if (!TextUtils.isEmpty(cancelStr)) {
            TextView tvCancel = (TextView) view.findViewById(R.id.lbl_cancel);
            tvCancel.setText(cancelStr);
        }
        view.findViewById(R.id.lbl_confirm).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                });
        view.findViewById(R.id.lbl_cancel).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });
        dialog.setContentView(view);

        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (screenWidth * 0.8);
        dialogWindow.setAttributes(p);

        dialog.setCancelable(cacelable);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * 公共列表Dialog
     */
    public static void showDialogList(final Activity activity, String title,
                                      String[] listData, List<String> listDataArray,
                                      boolean isCanCancel, final DialogItemClickLister lister) {
        // Shows a single-choice list in a dialog at 70% of screen width; a tap dismisses it and
        // passes the zero-based row position to lister. listData wins when both sources are given.
        // When both are null no adapter is set and the list stays empty. lister must be non-null,
        // since a tap calls it directly.
        final Dialog dialog = new Dialog(activity, R.style.dialog_confirm_style);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_listview_layout, null);
        if (!TextUtils.isEmpty(title)) {
            TextView tvTitle = (TextView) view.findViewById(R.id.lbl_title);
            tvTitle.setText(title);
        }
        ListView listView = (ListView) view.findViewById(R.id.listview);
        ArrayAdapter<String> arrayAdapter = null;
        if (listData != null) {
            arrayAdapter = new ArrayAdapter<String>(activity, R.layout.list_item_text, listData);
        } else if (listDataArray != null) {
            arrayAdapter = new ArrayAdapter<String>(activity, R.layout.list_item_text, listDataArray);
        }
        if (arrayAdapter != null) {
            listView.setAdapter(arrayAdapter);
        }
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();
                lister.onItemClick(position);
            }
        });
        dialog.setContentView(view);

        int screenWidth = ScreenUtils.getScreenWidth(activity);
        Window dialogWindow = dialog.getWindow();
        LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // 70% of the screen width: 1080 gives 756.
        p.width = (int) (screenWidth * 0.7);
        dialogWindow.setAttributes(p);

        dialog.setCancelable(isCanCancel);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * 显示Dialog详情
     */
    public static void showDialogDetail(final Activity activity, String title,
                                        String detail, boolean isCanCancel) {
        // Shows title, when it is non-empty, and detail. No click handlers are set here, so
        // isCanCancel alone decides whether back and outside touches can close it.
        final Dialog dialog = new Dialog(activity, R.style.dialog_confirm_style);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_detail_layout, null);
        if (!TextUtils.isEmpty(title)) {
            TextView tvTitle = (TextView) view.findViewById(R.id.lbl_title);
            tvTitle.setText(title);
        }
        TextView tvDetail = (TextView) view.findViewById(R.id.tv_detail);
        tvDetail.setText(detail);
        dialog.setContentView(view);

        int screenWidth = ScreenUtils.getScreenWidth(activity);
        Window dialogWindow = dialog.getWindow();
        LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (screenWidth * 0.7);
        dialogWindow.setAttributes(p);

        dialog.setCancelable(isCanCancel);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * 显示Image详情
     */
    public static void showImageDialog(final Activity activity, String imageUrl, Bitmap bitmap, boolean isCanCancel) {
        // Image source order: a non-null bitmap is shown directly. Otherwise a non-empty imageUrl
        // is loaded asynchronously through ImageLoader with the app's default options and loading
        // listener. Otherwise the avatar_class_no_photo drawable is shown.
        final Dialog dialog = new Dialog(activity, R.style.dialog_confirm_style);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_image_layout, null);
        SquareImageView imageView = (SquareImageView) view.findViewById(R.id.iv_large_avatar);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader.getInstance().displayImage(imageUrl, imageView, MyApplication.getDefImageOptions(), MyApplication
                    .getLoadingListener());
        } else {
            imageView.setImageResource(R.drawable.avatar_class_no_photo);
        }
        dialog.setContentView(view);

        int screenWidth = ScreenUtils.getScreenWidth(activity);
        Window dialogWindow = dialog.getWindow();
        LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // Full width with no fraction: p.width equals the ScreenUtils value.
        p.width = screenWidth;
        dialogWindow.setAttributes(p);

        dialog.setCancelable(isCanCancel);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * 修改头像
     */
    public static void ModifyPhotoDialog(final Activity context, final PhotoDialogListener listener) {
        // Photo source picker at full screen width: the gallery button calls onLocalPhoto, the
        // camera button calls onTakePhoto, and Cancel only dismisses. setCancelable is never
        // called here, so the Dialog default of cancelable applies.
        final Dialog diagBuilder = new Dialog(context, R.style.dialog_confirm_style);
        final View modifyHeaderPop = LayoutInflater.from(context).inflate(R.layout.account_pop_modifyheader, null);
        modifyHeaderPop.findViewById(R.id.btn_local_gallery).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                diagBuilder.dismiss();
                listener.onLocalPhoto();
            }
        });
        modifyHeaderPop.findViewById(R.id.btn_take_photo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                diagBuilder.dismiss();
                listener.onTakePhoto();
            }
        });
        diagBuilder.setContentView(modifyHeaderPop);
        modifyHeaderPop.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                diagBuilder.dismiss();
            }
        });

        int screenWidth = ScreenUtils.getScreenWidth(context);
        Window dialogWindow = diagBuilder.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = screenWidth;
        dialogWindow.setAttributes(p);

        // Applies dialog_bottom_style as the window's enter and exit animations, instead of the
        // style's defaults.
        dialogWindow.setWindowAnimations(R.style.dialog_bottom_style);
        if (!context.isFinishing()) {
            diagBuilder.show();
        }
    }

    public static void showPaymentDialog(final Activity activity, boolean hasArrearageMoeny, String arrearageMoeny,
                                         boolean isCanCancel, final DialogListener listener) {
        final Dialog dialog = new Dialog(activity, R.style.dialog_confirm_style);
        final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_pay_layout, null);

        // Payment amount entry. rl_arrearage_moeny is shown only when hasArrearageMoeny is true,
        // and its text is replaced only when arrearageMoeny is non-empty.
        final EditText etPayNum = (EditText) view.findViewById(R.id.et_pay_number);
        view.findViewById(R.id.rl_arrearage_moeny).setVisibility(hasArrearageMoeny ? View.VISIBLE : View.GONE);
        if (hasArrearageMoeny) {
            TextView tvPayment = (TextView) view.findViewById(R.id.tv_payment);
            if (!TextUtils.isEmpty(arrearageMoeny)) {
                tvPayment.setText(arrearageMoeny);
            }
        }
        // Keeps et_pay_number in money form while the user types. Each setText inside
        // onTextChanged runs this watcher again on the new text. The rewritten text passes every
        // check, so the nesting stops after one extra call.
        etPayNum.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // 小数区间限制
                if (s.toString().contains(".")) {
                    // Digits after the point are computed as length - 1 - index of the point. For
                    // "12.345": 6 - 1 - 2 = 3 > 2, so the text is cut to index + 3 = 5 chars,
                    // "12.34", and the cursor moves to the end.
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString()
                                .subSequence(0,
                                        s.toString().indexOf(".") + 3);
                        etPayNum.setText(s);
                        etPayNum.setSelection(s.length());
                    }
                }
                // 以小数点开头时补0
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    etPayNum.setText(s);
                    etPayNum.setSelection(2);
                }

                // 0开头不能再输入了
                if (s.toString().startsWith("0")) {
                    if (s.toString().trim().length() > 1) {
                        if (!s.toString().substring(1, 2).equals(".")) {
                            etPayNum.setText(s.subSequence(0, 1));
                            etPayNum.setSelection(1);
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        view.findViewById(R.id.tv_payment_commit).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String payNum = etPayNum.getText().toString();
                        // Empty text is rejected before any parsing; otherwise the text must parse
                        // as a float above 0. "0" and "0." are rejected, while "0.01" is accepted
                        // and sent to dialogConfirm as the original String. On rejection the
                        // dialog stays open.
                        if (TextUtils.isEmpty(payNum) || Float.parseFloat(payNum) <= 0) {
                            CroutonUtil.showCrouton(activity, "请输入正确的金额", 1);
                        } else {
                            dialog.dismiss();
                            listener.dialogConfirm(payNum);
                        }
                    }
                });
        dialog.setContentView(view);
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        Window dialogWindow = dialog.getWindow();
        LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (screenWidth * 0.8);
        dialogWindow.setAttributes(p);

        dialog.setCancelable(isCanCancel);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void showSelectPayDialog(final Activity activity, String paymentNum, String payCount, boolean isCanCancel, final DialogItemClickLister lister) {
        // Shows paymentNum and payCount and offers two payment rows. Tapping a row dismisses the
        // dialog and reports that row's position to lister, the same callback type the list dialog
        // uses, so callers can switch on 0 or 1.
        final Dialog dialog = new Dialog(activity, R.style.dialog_confirm_style);
        final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_pay_select_layout, null);
        TextView tvPaymentId = (TextView) view.findViewById(R.id.tv_payment_id);
        TextView tvPayment = (TextView) view.findViewById(R.id.tv_payment);
        tvPaymentId.setText(paymentNum);
        tvPayment.setText(payCount);
        view.findViewById(R.id.rl_alipay).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        lister.onItemClick(0);
                    }
                });
        view.findViewById(R.id.rl_weixin).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // rl_weixin reports position 1.
                        lister.onItemClick(1);
                    }
                });
        dialog.setContentView(view);
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        Window dialogWindow = dialog.getWindow();
        LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (screenWidth * 0.8);
        dialogWindow.setAttributes(p);

        dialog.setCancelable(isCanCancel);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void showAliPayCodeDialog(final Activity activity, Bitmap bitmap, boolean isCanCancel, final DialogListener listener) {
        // Shows bitmap in iv_pay_code when it is non-null; otherwise the layout image stays.
        // Confirm calls dialogConfirm with no arguments and cancel calls dialogCancel, so listener
        // must be non-null.
        final Dialog dialog = new Dialog(activity, R.style.dialog_confirm_style);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_alipay_code_layout, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_pay_code);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        view.findViewById(R.id.lbl_confirm).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        listener.dialogConfirm();
                    }
                });
        view.findViewById(R.id.lbl_cancel).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        listener.dialogCancel();
                    }
                });
        dialog.setContentView(view);

        int screenWidth = ScreenUtils.getScreenWidth(activity);
        Window dialogWindow = dialog.getWindow();
        LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (screenWidth * 0.8);
        dialogWindow.setAttributes(p);
        dialog.setCancelable(isCanCancel);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void showAliPayResultDialog(final Activity activity, String message, boolean isOneBtn, boolean cacelable, final CommonDialogListener listener) {
        // Result message dialog. isOneBtn hides confirm and the divider and relabels cancel with a
        // fixed close text, so only onCancel can then be reported. An empty message keeps the
        // layout's text. listener must be non-null, because both buttons call it directly.
        final Dialog dialog = new Dialog(activity, R.style.dialog_confirm_style);
        final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_alipay_result_layout, null);
        TextView tvMessage = (TextView) view.findViewById(R.id.tv_result);
        TextView tvCancel = (TextView) view.findViewById(R.id.lbl_cancel);
        View confrimView = view.findViewById(R.id.lbl_confirm);
        View verticalDivider = view.findViewById(R.id.vertical_divider);
        if (isOneBtn) {
            confrimView.setVisibility(View.GONE);
            verticalDivider.setVisibility(View.GONE);
            tvCancel.setText("关闭窗口");
        }
        if (!TextUtils.isEmpty(message)) {
            tvMessage.setText(message);
        }
        view.findViewById(R.id.lbl_confirm).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        listener.onConfirm();
                    }
                });
        view.findViewById(R.id.lbl_cancel).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        listener.onCancel();
                    }
                });
        dialog.setContentView(view);
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        Window dialogWindow = dialog.getWindow();
        LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (screenWidth * 0.8);
        dialogWindow.setAttributes(p);
        dialog.setCancelable(cacelable);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * 公用Dialog interface
     */
    public interface DialogListener {
        /**
         * Arguments sent by the methods above: the text edit, counter and payment dialogs send one
         * String. The sex picker sends one Integer, 0, 1 or 2, and the selector sends one Integer,
         * 0 or 1. The spinner popup sends two Integers, position then agree. Sign-out, unlock and
         * pay code send none. Receivers must cast each argument according to the method that
         * opened the view.
         */
        public void dialogConfirm(Object... param);

        /**
         * Called by the cancel buttons of the text edit, sex, spinner, unlock and pay code views,
         * and by the selector's outer taps before its exit slide starts.
         */
        public void dialogCancel();
    }

    /**
     * Gallery and camera callbacks of ModifyPhotoDialog; its cancel button reports nothing.
     */
    public interface PhotoDialogListener {
        public void onLocalPhoto();

        public void onTakePhoto();
    }

    /**
     * Used by both showCommonDialog overloads and by showAliPayResultDialog; each method is called
     * only after its dialog is dismissed.
     */
    public interface CommonDialogListener {
        public void onConfirm();

        public void onCancel();
    }

    /**
     * Receives a zero-based position: the tapped row from showDialogList, or 0 and 1 for the two
     * payment rows of showSelectPayDialog.
     */
    public interface DialogItemClickLister {
        public void onItemClick(int position);
    }

}
