/*
 * Shows a full-width sheet at the bottom of the screen where the user types or picks an emergency
 * contact's phone number and confirms it. createAndShowDialog dismisses any dialog still held in
 * the static mDialog, builds a new one, attaches the callback, shows it and then widens its
 * window. Showing runs onCreate, which inflates the layout and wires the click handlers, and
 * onStop releases the static reference. The two picker buttons launch other activities with
 * request codes 8001 and 8002, and a number that comes back can be put into the field through
 * updateInputPhonenum. Confirm validates the text and hands it to the callback under the key
 * "emergencycall".
 */
package com.zallaria.mitan.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zallaria.mitan.R;
import com.zallaria.mitan.ui.activity.MTanEmergencyContactActivity;
import com.zallaria.mitan.util.StringUtils;
import com.zallaria.mitan.util.ToastUtils;
import com.zallaria.mitan.util.ToolsUtils;

import java.util.HashMap;
import java.util.Map;

public class MTanAddContactDialog extends MTanDialog implements View.OnClickListener {

    /**
     * Holds the one dialog made by createAndShowDialog, so the next call can dismiss it first;
     * onStop clears it.
     */
    private static MTanAddContactDialog mDialog;

    private MTanDialogCB dialogCB = null; // 点击按钮监听回调
    /**
     * Kept from the constructor; onClick casts it to Activity to launch the pickers, so it must be
     * an Activity when those buttons are tapped.
     */
    private Context mContext = null;

    private ImageView ivClose = null;
    private EditText etPhonenum = null;
    private TextView tvFromContact = null;
    private TextView tvFromFriend = null;
    private TextView tvConfirm = null;


    public MTanAddContactDialog(Context context) {
        super(context, R.style.MyDialogStyleBottom);
        mContext = context;
    }

    public MTanAddContactDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected MTanAddContactDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    /**
     * 创建一个dialog
     *
     * @param context 上下文环境
     * @param cb      点击监听回调
     * @return 设置好对话框样式的对话框
     */
    public static MTanAddContactDialog createAndShowDialog(Activity context, MTanDialogCB cb) {

        if (mDialog != null) {
            mDialog.dismiss();
        }

        mDialog = new MTanAddContactDialog(context);
        mDialog.setMTanDialogCB(cb);
        mDialog.show();

        // Applied after show(), once onCreate has set the content; MATCH_PARENT width plus BOTTOM
        // gravity makes the dialog a full-width sheet at the bottom.
        WindowManager.LayoutParams par = mDialog.getWindow().getAttributes();
        par.width = WindowManager.LayoutParams.MATCH_PARENT;  //宽高可设置具体大小
        mDialog.getWindow().setAttributes(par);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);

        return mDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mitan_ui__popup_dialog_add_contact);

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
        ivClose = findViewById(R.id.iv_close);
        ivClose.setOnClickListener(this);
        etPhonenum = findViewById(R.id.et_phone);
        tvFromContact = findViewById(R.id.tv_contact);
        tvFromFriend = findViewById(R.id.tv_friend);
        tvConfirm = findViewById(R.id.tv_confirm);

        tvFromContact.setOnClickListener(this);
        tvFromFriend.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    /**
     * Blank input and numbers that fail ToolsUtils.phonenumValidate only show a toast and leave
     * the field unchanged; before onCreate the field is null, so even a valid number is dropped.
     */
    public void updateInputPhonenum(String phonenum) {
        if (StringUtils.isNotBlank(phonenum)) {
            if (ToolsUtils.phonenumValidate(phonenum)) {
                if (etPhonenum != null) {
                    etPhonenum.setText(phonenum);
                }
            } else {
                ToastUtils.showToast(mContext, "手机号码不正确");
            }
        } else {
            ToastUtils.showToast(mContext, "手机号码为空");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Read on every click; etPhonenum is assigned in initView, and clicks can only arrive
        // after that.
        String phonenum = etPhonenum.getText().toString();
        switch (id){
            case R.id.iv_close: {
                dismiss();
                break;
            }
            case R.id.tv_confirm: {
                // Blank or invalid numbers stop here with a toast, and the dialog stays open so
                // the user can correct the entry.
                if(StringUtils.isBlank(phonenum) || !ToolsUtils.phonenumValidate(phonenum)) {
                    ToastUtils.showToast(mContext, "请输入正确的手机号");
                    break;
                }

                // The callback gets a one-entry map holding the typed number under
                // "emergencycall".
                Map<String, String> elems = new HashMap<>();
                elems.put("emergencycall", phonenum);

                if(dialogCB != null) {
                    dialogCB.onDialogPositive(v, elems);
                }

                // Dismissed after the callback, so the callback runs while the dialog is still
                // showing.
                dismiss();
                break;
            }
            case R.id.tv_contact: {
                // The dialog stays open; the pick result goes to the Activity's onActivityResult
                // under request code 8001.
                startContact((Activity) mContext);
                break;
            }
            case R.id.tv_friend: {
                startEmergencyContact((Activity) mContext);
                break;
            }
            default:break;
        }
    }

    // 调用手机联系人组件
    private void startContact(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);//设置Action
        intent.setData(ContactsContract.Contacts.CONTENT_URI);//设置数据
        // ACTION_PICK on the Contacts content URI opens the system contact picker, which returns a
        // contact URI rather than a phone number.
        activity.startActivityForResult(intent, 8001);
    }

    private void startEmergencyContact(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, MTanEmergencyContactActivity.class);
        intent.putExtra("adaptermode", 0);
        // The result comes back under request code 8002, which differs from the contact picker's
        // 8001 so the host can tell the two apart.
        activity.startActivityForResult(intent, 8002);
    }
}
