/*
 * Shows a centred confirm/cancel dialog whose message and button labels come from the caller.
 * createAndShowDialog dismisses the previous instance held in the static field and stores the
 * texts through setDialogStyle before calling show(). Showing runs onCreate, whose initView copies
 * the stored texts onto the views. A positive or negative click notifies MTanDialogCB and then
 * dismisses.
 */
package com.zallaria.mitan.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zallaria.mitan.R;
import com.zallaria.mitan.util.StringUtils;

public class MTanCommonDialog extends MTanDialog implements View.OnClickListener {

    /**
     * The last dialog made by createAndShowDialog; it is dismissed when another one is created.
     */
    private static MTanCommonDialog mDialog;

    private MTanDialogCB dialogCB = null; // 点击按钮监听回调
    private Context mContext = null;

    private TextView tvTitle, tvContent;
    private Button btnPositive, btnNagitive;

    /**
     * With these empty defaults the layout's own texts stay in place unless setDialogStyle
     * supplies non-blank values.
     */
    private String dialogContent = "";
    private String dialogPositiveInfo = "";
    private String dialogNagitiveInfo = "";


    public MTanCommonDialog(Context context) {
        super(context, R.style.MyDialogStyleMiddle);
        mContext = context;
    }

    public MTanCommonDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected MTanCommonDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    /**
     * 创建一个dialog
     * @param context 上下文环境
     * @param content 要显示的内容
     * @param positiveInfo 确定按钮显示
     * @param nagitiveInfo 取消按钮显示
     * @param cb 点击监听回调
     *
     * @return 设置好对话框样式的对话框
     */
    public static MTanCommonDialog createAndShowDialog(Activity context, String content, String positiveInfo, String nagitiveInfo, MTanDialogCB cb) {

        if (mDialog != null) {
            mDialog.dismiss();
        }

        mDialog = new MTanCommonDialog(context);
        mDialog.setDialogStyle(content, positiveInfo, nagitiveInfo);
        mDialog.setMTanDialogCB(cb);
        mDialog.show();

        return mDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mitan_ui_dialog_common);

        initView();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void setOnDismissListener(@Nullable OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    /**
     * 初始化回调接口
     */
    public void setMTanDialogCB(MTanDialogCB cb) {
        this.dialogCB = cb;
    }

    private void initView() {
        btnPositive = findViewById(R.id.positive);
        btnNagitive = findViewById(R.id.negtive);
        tvTitle = findViewById(R.id.title);
        tvContent = findViewById(R.id.message);

        btnPositive.setOnClickListener(this);
        btnNagitive.setOnClickListener(this);

        // The stored strings reach the views only here, so setDialogStyle must be called before
        // the dialog is first shown; a later call changes the fields but not the visible text.
        if(StringUtils.isNotBlank(dialogContent)) {
            tvContent.setText(dialogContent);
        }
        if(StringUtils.isNotBlank(dialogPositiveInfo)) {
            btnPositive.setText(dialogPositiveInfo);
        }
        if(StringUtils.isNotBlank(dialogNagitiveInfo)) {
            btnNagitive.setText(dialogNagitiveInfo);
        }
    }

    /**
     * 自定义显示的内容
     * @param dialogContent
     * @param dialogPositiveInfo
     * @param dialogNagitiveInfo
     */
    public void setDialogStyle(String dialogContent, String dialogPositiveInfo, String dialogNagitiveInfo) {
        // A blank argument is skipped rather than stored: setDialogStyle("Delete?", null, "") sets
        // only the message, and both buttons keep their earlier labels, which at first are the
        // layout's.
        if(StringUtils.isNotBlank(dialogContent)) {
            this.dialogContent = dialogContent;
        }
        if(StringUtils.isNotBlank(dialogPositiveInfo)) {
            this.dialogPositiveInfo = dialogPositiveInfo;
        }
        if(StringUtils.isNotBlank(dialogNagitiveInfo)) {
            this.dialogNagitiveInfo = dialogNagitiveInfo;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.positive: {
                if(dialogCB != null) {
                    // The positive action passes a null map, so only the clicked view tells the
                    // callback what happened.
                    dialogCB.onDialogPositive(v, null);
                }
                dismiss();
                break;
            }
            case R.id.negtive: {
                if(dialogCB != null) {
                    dialogCB.onDialogCancel();
                }
                dismiss();
                break;
            }
            default:break;
        }
    }
}
