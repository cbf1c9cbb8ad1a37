/*
 * A two-button prompt: one button opens MTanUserUnlockActivity and the other cancels. createDialog
 * hands out a single static instance, dismissing any earlier one, and attaches the callback.
 * onCreate inflates the layout and wires both buttons to onClick, which notifies the callback and
 * then dismisses the dialog.
 */
package com.zallaria.mitan.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zallaria.mitan.R;
import com.zallaria.mitan.ui.activity.MTanUserUnlockActivity;

/**
 * 功能需要解锁会员的 提示框
 */
public class MTanUnlockDialog extends MTanDialog implements View.OnClickListener {

    /**
     * The instance last returned by createDialog; it stays referenced after dismissal until the
     * next createDialog call replaces it.
     */
    private static MTanUnlockDialog mDialog = null;
    private MTanDialogCB dialogCB = null;
    /**
     * The instanceof Activity check in onClick works on this constructor argument, so it must be
     * the context the dialog was created with.
     */
    private Context mContext = null;

    private TextView tvUnlock = null;
    private TextView tvCancel = null;


    public MTanUnlockDialog(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    public MTanUnlockDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected MTanUnlockDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    /**
     * Dismissing the previous instance first means at most one dialog from this factory is on
     * screen; the caller still has to call show().
     */
    public static MTanUnlockDialog createDialog(Context context, MTanDialogCB mCB) {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = new MTanUnlockDialog(context);
        mDialog.setDialogCB(mCB);

        return mDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before any content is set, otherwise Android throws,
        // so this call has to precede setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mitan_ui_dialog_unlock);
        initView();
    }

    public void setDialogCB(MTanDialogCB dCB) {
        dialogCB = dCB;
    }

    private void initView() {
        tvUnlock = findViewById(R.id.tv_unlock);
        tvCancel = findViewById(R.id.tv_cancel);
        tvUnlock.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_unlock: {
                Intent intent = new Intent();
                intent.setClass(mContext, MTanUserUnlockActivity.class);
                // An Activity context launches the unlock screen for a result with request code
                // 8003, which arrives in that activity's onActivityResult; any other context has
                // no task of its own, so NEW_TASK is needed and no result comes back.
                if (mContext instanceof Activity) {
                    ((Activity) mContext).startActivityForResult(intent, 8003);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
                if (dialogCB != null) {
                    // The callback is told only after the unlock screen has been launched, and it
                    // receives null as its second argument.
                    dialogCB.onDialogPositive(v, null);
                }
                dismiss();
                break;
            }
            case R.id.tv_cancel: {
                if (dialogCB != null) {
                    dialogCB.onDialogCancel();
                }
                dismiss();
                break;
            }
        }
    }
}
