/*
 * Shows an agreement dialog with agree and disagree buttons and reports the choice through
 * MTanDialogCB. createDialog dismisses any dialog held in the static field and returns a new one
 * without showing it, so the caller must call show(). Showing runs onCreate, which removes the
 * title bar, inflates the layout and wires the buttons, and onStop releases the static reference.
 */
package com.zallaria.mitan.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zallaria.mitan.R;
import com.zallaria.mitan.ui.view.TermsWebView;

public class MTanAgreementDialog extends MTanDialog implements View.OnClickListener {

    /**
     * Tracks one instance at a time; each createDialog call replaces it, and onStop clears it when
     * it still points here.
     */
    private static MTanAgreementDialog mDialog;

    private MTanDialogCB dialogCB = null; // 点击按钮监听回调

    private TermsWebView webview = null;
    private TextView tvDisagree = null;
    private Button tvAgree = null;


    public MTanAgreementDialog(@NonNull Context context) {
        super(context);
    }

    public MTanAgreementDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected MTanAgreementDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /*
     * 创建一个dialog
     */
    public static MTanAgreementDialog createDialog(Context context, MTanDialogCB cb) {

        if (mDialog != null) {
            mDialog.dismiss();
        }

        mDialog = new MTanAgreementDialog(context);
        mDialog.setDialogCB(cb);

        return mDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, otherwise Android throws an exception.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.handle_care_request);

        initView();
        bindData();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 关闭后不再由静态字段持有（连同它的Activity）
        if (mDialog == this) {
            mDialog = null;
        }
    }

    /**
     * 初始化回调接口
     */
    public void setDialogCB(MTanDialogCB cb) {
        this.dialogCB = cb;
    }

    @Override
    public void setOnDismissListener(@Nullable OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    private void initView() {
        ImageView ivIcon = findViewById(R.id.iv_close);
        ivIcon.setOnClickListener(this);

        tvDisagree = findViewById(R.id.handle_request_cancel_bt);
        tvAgree = findViewById(R.id.handle_request_ok_bt);

        tvDisagree.setOnClickListener(this);
        tvAgree.setOnClickListener(this);
    }

    private void bindData() {
    }

    @Override
    public void onClick(View v) {
        // The close icon only dismisses and does not notify the callback; disagree reports
        // onDialogCancel first.
        switch (v.getId()){
            case R.id.iv_close:
            {
                dismiss();
                break;
            }
            case R.id.handle_request_cancel_bt: {
                if(dialogCB != null) {
                    dialogCB.onDialogCancel();
                }
                dismiss();
                break;
            }
            case R.id.handle_request_ok_bt: {
                if(dialogCB != null) {
                    // Agreeing carries no data, so the map argument is null and the callback has
                    // to accept that.
                    dialogCB.onDialogPositive(v, null);
                }
                dismiss();
                break;
            }
            default:break;
        }
    }
}
