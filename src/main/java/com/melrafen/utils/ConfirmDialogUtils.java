/*
 * Builds a reusable confirm dialog from one inflated layout with a title, a message and two
 * buttons. The constructor inflates the views and creates a dialog that ignores touches outside
 * it. setOnClickListener must come before initUI, which fills in the texts, hides a button when
 * AndroidTools.checkIfNULL reports its label, wires the listener to both buttons and sets the
 * content view. showDialog and hideDialog then show and dismiss that same dialog, so one instance
 * can be refilled and shown again.
 */
package com.melrafen.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrafen.R;

public class ConfirmDialogUtils {
    private LayoutInflater layoutInflater;
    private Context mContext;
    private View view; // 整个对话框的布局
    private Dialog loadingDialog; // 加载框对象
    private TextView tv_title, tv_context;
    private Button btn_confirm,btn_cancel;//yes no
    private View.OnClickListener onClickListener;

    public ConfirmDialogUtils(Context mContext) {
        this.mContext = mContext;
        layoutInflater = LayoutInflater.from(mContext);
        onCreateView();
    }

    public void onCreateView() {
        //获取布局
        view =  layoutInflater.inflate(R.layout.affirm_dialog_utils, null);
        //获取标题
        tv_title = (TextView) view.findViewById(R.id.tv_confirmDialogUtils_title);
        //获取内容
        tv_context = (TextView) view.findViewById(R.id.tv_confirmDialogUtils_content);
        //获取确定按钮
        btn_confirm = (Button) view.findViewById(R.id.btn_confirmDialogUtils_confirm);
        //获取取消按钮
        btn_cancel = (Button) view.findViewById(R.id.btn_confirmDialogUtils_cancel);

        loadingDialog = new Dialog(mContext, R.style.loading_dialog);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * 初始化对话框的各项内容
     *
     * @param title  标题
     * @param msg    内容
     * @param yes    确定按钮内容
     * @param cancel 取消按钮内容
     */
    public void initUI(String title, String msg, String yes, String cancel) {

        tv_title.setText(title);
        tv_context.setText(msg);

        // Visibility is reset first because the same buttons are reused across initUI calls.
        // Without it, a button hidden earlier would stay hidden.
        btn_confirm.setVisibility(View.VISIBLE);
        if (AndroidTools.checkIfNULL(yes))
            btn_confirm.setVisibility(View.GONE);
        else
            btn_confirm.setText(yes);

        btn_cancel.setVisibility(View.VISIBLE);
        if (AndroidTools.checkIfNULL(cancel))
            btn_cancel.setVisibility(View.GONE);
        else
            btn_cancel.setText(cancel);

        // Both buttons share one listener, which must tell them apart by view id. It is attached
        // only if it was set before this call.
        if (onClickListener != null && onClickListener instanceof View.OnClickListener) {
            btn_confirm.setOnClickListener(onClickListener);
            btn_cancel.setOnClickListener(onClickListener);
        }

        loadingDialog.setContentView(view);
    }

    public void showDialog() {
        loadingDialog.show();
    }

    public void hideDialog() {
        loadingDialog.dismiss();
    }

    public void setCancelable(boolean isValid) {
        // Governs cancelling with the back key; outside touches stay disabled by onCreateView.
        loadingDialog.setCancelable(isValid);
    }

}
