/*
 * Shows a full-width dialog at the bottom of the screen where the user edits a nickname, then
 * confirms or closes. createAndShowDialog keeps one instance in a static field, dismissing any
 * earlier one. It stores the prefilled name and callback, shows the dialog and then changes the
 * window layout. The prefilled name reaches the EditText through the nickname field, which
 * initView reads during onCreate, or directly when the view already exists. Confirm sends the
 * entered text to the callback under "nickname", close reports cancel, and onStop releases the
 * static reference.
 */
package com.zallaria.mitan.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallaria.mitan.R;
import com.zallaria.mitan.util.StringUtils;
import com.zallaria.mitan.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改昵称
 */
public class MTanModifyNicknameDialog extends MTanDialog implements View.OnClickListener {

    /**
     * Latest instance, kept so the next createAndShowDialog can dismiss it first; cleared in
     * onStop.
     */
    private static MTanModifyNicknameDialog mDialog = null;
    private MTanDialogCB dialogCB = null;
    private Context mContext = null;

    //UI assets
    private EditText et_nickname = null;
    private TextView tvConfirm = null;
    private ImageView ivClose = null;
    /**
     * Name waiting for initView to copy it into the EditText; stays "" when only blank names were
     * passed.
     */
    private String nickname = "";

    public MTanModifyNicknameDialog(Context context) {
        super(context, R.style.MyDialogStyleBottom);
        mContext = context;
    }

    public MTanModifyNicknameDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected MTanModifyNicknameDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    public static MTanModifyNicknameDialog createAndShowDialog(Activity activity, String inputName, MTanDialogCB mCB) {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = new MTanModifyNicknameDialog(activity);
        // The name is set before show(), so it is already stored when onCreate builds the views
        // and initView fills them.
        mDialog.setInputNanme(inputName);
        mDialog.setMTanDialogCB(mCB);
        mDialog.show();
        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        mDialog.getWindow().setAttributes(params);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        return mDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mitan_ui_fragment_modify_nickname_dialog);
        initView();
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

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    public void setMTanDialogCB(MTanDialogCB cb) {
        dialogCB = cb;
    }

    private void initView() {
        ivClose = findViewById(R.id.iv_close);
        tvConfirm = findViewById(R.id.tv_confirm);
        et_nickname = findViewById(R.id.et_nickname);
        if (StringUtils.isNotBlank(nickname)) {
            et_nickname.setText(nickname);
        }

        ivClose.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    /**
     * Before onCreate the EditText is null, so only the field is updated. A blank name clears a
     * view that already exists but leaves the stored nickname unchanged.
     */
    public void setInputNanme(String nName) {
        if (StringUtils.isNotBlank(nName)) {
            nickname = nName;
            if (et_nickname != null) {
                et_nickname.setText(nickname);
            }
        } else {
            if (et_nickname != null) {
                et_nickname.setText(null);
            }
        }
    }

    @Override
    public void onClick(View v) {

        // The text is read on every click, including close. This local variable hides the nickname
        // field.
        String nickname = et_nickname.getText().toString();
        Map<String, String> oMap = null;
        switch (v.getId()) {
            case R.id.tv_confirm:
                // A blank entry such as "   " only shows a toast and returns, so the dialog stays
                // open for another try.
                if (StringUtils.isBlank(nickname)) {
                    ToastUtils.showToast(getContext(), "昵称不能为空");
                    return;
                } else {
                    oMap = new HashMap<>();
                    oMap.put("nickname", nickname);
                    if (dialogCB != null) {
                        dialogCB.onDialogPositive(v, oMap);
                    }
                    // The callback runs before dismiss, while the dialog and its views still
                    // exist.
                    dismiss();
                }
                break;
            case R.id.iv_close:
                if (dialogCB != null) {
                    dialogCB.onDialogCancel();
                }
                dismiss();
                break;
        }

    }
}
