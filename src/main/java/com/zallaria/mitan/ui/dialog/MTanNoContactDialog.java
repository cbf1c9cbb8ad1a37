/*
 * Builds a plain prompt with no title, an add button and a close icon. Each control reports to the
 * callback and then dismisses the dialog. createDialog dismisses any instance held in the static
 * field and builds a new one, but does not show it.
 */
package com.zallaria.mitan.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zallaria.mitan.R;

/**
 * 无紧急联系人的 提示框
 */
public class MTanNoContactDialog extends MTanDialog implements View.OnClickListener {

    private static MTanNoContactDialog mDialog = null;
    private MTanDialogCB        dialogCB = null;

    private ImageView ivClose = null;
    private Button btnAdd = null;


    public MTanNoContactDialog(@NonNull Context context) {
        super(context);
    }

    public MTanNoContactDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected MTanNoContactDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

        /**
         * Returns the dialog unshown, so the caller must call show(). The static reference lets a
         * later call dismiss this instance before replacing it.
         */
        public static MTanNoContactDialog createDialog(Context context, MTanDialogCB mCB) {
        if (mDialog != null){
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = new MTanNoContactDialog(context);
        mDialog.setDialogCB(mCB);

        return mDialog;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView; once content is set, Android rejects
        // the feature request with an exception.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mitan_ui_dialog_no_contact);
        initView();
        bindData();
    }

    @Override
    public void show() {
        super.show();
    }

    public void setDialogCB(MTanDialogCB dCB){
        dialogCB = dCB;
    }

    @Override
    public void setOnDismissListener(@Nullable OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    private void initView() {
        ivClose = findViewById(R.id.iv_close);
        btnAdd = findViewById(R.id.btn_add);
        ivClose.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
    }

    private void bindData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                if (dialogCB != null){
                    // The positive result carries no map, so a receiver can only tell which
                    // control was tapped from the view.
                    dialogCB.onDialogPositive(v, null);
                }
                dismiss();
                break;
            case R.id.iv_close:
                if (dialogCB != null){
                    dialogCB.onDialogCancel();
                }
                // Close reports cancel and then dismisses, in the same order as the add button.
                dismiss();
                break;
        }
    }
}
