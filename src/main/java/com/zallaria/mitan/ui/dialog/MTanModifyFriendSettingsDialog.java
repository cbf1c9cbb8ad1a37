/*
 * Shows a full-width sheet at the bottom of the screen for renaming a friend or removing them,
 * identified by the friend's mobile number. createAndShowDialog dismisses the dialog tracked
 * before, stores the nickname and mobile through setInputValues before show(), and then widens the
 * window. Showing runs onCreate, whose initView copies the stored values onto the newly inflated
 * views. Confirm and remove each send a map tagged with a "mode" entry through onDialogPositive,
 * while the close icon reports onDialogCancel.
 */
package com.zallaria.mitan.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zallaria.mitan.R;
import com.zallaria.mitan.util.StringUtils;
import com.zallaria.mitan.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class MTanModifyFriendSettingsDialog extends MTanDialog implements View.OnClickListener {

    /**
     * The last dialog from createAndShowDialog; it is dismissed when a new one is requested.
     */
    private static MTanModifyFriendSettingsDialog mDialog;

    private MTanDialogCB dialogCB = null; // 点击按钮监听回调
    private Context mContext = null;
    private EditText et_nickname = null;
    private TextView tvNickname = null, tvConfirm = null;
    private ImageView ivClose = null;
    private RecyclerView rlLocationList = null; // 附近地点
    private ImageView ivArrow = null;
    private TextView tvDismissFriendShip = null; // 解除关系

    /**
     * These hold the values until the views exist, because initView reads them; blank input leaves
     * them empty.
     */
    private String nickname = "";
    private String userphonenum = "";


    public MTanModifyFriendSettingsDialog(Context context) {
        super(context, R.style.MyDialogStyleBottom);
        mContext = context;
    }

    public MTanModifyFriendSettingsDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected MTanModifyFriendSettingsDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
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
    public static MTanModifyFriendSettingsDialog createAndShowDialog(Activity context, String usermobile, String nickname, MTanDialogCB cb) {

        if (mDialog != null) {
            mDialog.dismiss();
        }

        mDialog = new MTanModifyFriendSettingsDialog(context);
        mDialog.setInputValues(nickname, usermobile);
        mDialog.setMTanDialogCB(cb);
        mDialog.show();

        // After show(), the width is set to MATCH_PARENT and the gravity to BOTTOM so the dialog
        // spans the screen at the bottom.
        WindowManager.LayoutParams par = mDialog.getWindow().getAttributes();
        par.width = WindowManager.LayoutParams.MATCH_PARENT;  //宽高可设置具体大小
        mDialog.getWindow().setAttributes(par);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);

        return mDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mitan_ui_dialog_friend_setting);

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
        ivClose = findViewById(R.id.iv_close);
        tvConfirm = findViewById(R.id.tv_confirm);
        et_nickname = findViewById(R.id.et_nickname);
        tvNickname = findViewById(R.id.tv_nickname);
        tvDismissFriendShip = findViewById(R.id.tv_remove);
        rlLocationList = findViewById(R.id.rv_address);

        if (StringUtils.isNotBlank(nickname)) {
            et_nickname.setText(nickname);
        }

        ivClose.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        tvNickname.setOnClickListener(this);
        tvDismissFriendShip.setOnClickListener(this);

        // 设置值
        if (StringUtils.isNotBlank(nickname)) {
            if (et_nickname != null) {
                et_nickname.setText(nickname);
            }
        } else {
            if (et_nickname != null) {
                et_nickname.setText(null);
            }
        }

        // The label becomes "昵称 (" + mobile + ")"; the spans start after the two-character label
        // and run to the end, so for an 11-digit number they cover indices 2 to 16, drawing that
        // part at 12dp in grey.
        if (StringUtils.isNotBlank(userphonenum)) {
            if (tvNickname != null) {
                String phoneLabel = "昵称";
                String text = phoneLabel + " (" + userphonenum + ")";
                SpannableString ss = new SpannableString(text);
                AbsoluteSizeSpan sp = new AbsoluteSizeSpan(12, true);
                ss.setSpan(sp, phoneLabel.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ff999999")), phoneLabel.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                tvNickname.setText(ss);
            }
        } else {
            if (tvNickname != null) {
                tvNickname.setText("昵称");
            }
        }
    }

    /**
     * Before onCreate the views are null, so only the fields are stored; afterwards the views
     * update directly, and the label is set as plain text without the size and colour spans. A
     * blank argument keeps the old field value but still clears or resets the view.
     */
    public void setInputValues(String nickname, String usermobile) {
        if (StringUtils.isNotBlank(nickname)) {
            this.nickname = nickname;
            if (et_nickname != null) {
                et_nickname.setText(this.nickname);
            }
        } else {
            if (et_nickname != null) {
                et_nickname.setText(null);
            }
        }

        if (StringUtils.isNotBlank(usermobile)) {
            this.userphonenum = usermobile;

            if (tvNickname != null) {
                tvNickname.setText("昵称（" + usermobile + ")");
            }
        } else {
            if (tvNickname != null) {
                tvNickname.setText("昵称");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Read on every click; clicks only arrive after initView has assigned et_nickname.
        String nickname = et_nickname.getText().toString();
        switch (v.getId()) {
            case R.id.iv_close: {
                if (dialogCB != null) {
                    dialogCB.onDialogCancel();
                }
                dismiss();
                break;
            }
            case R.id.tv_confirm: {
                // An empty nickname keeps the dialog open and shows a toast.
                if (StringUtils.isBlank(nickname)) {
                    ToastUtils.showToast(getContext(), "昵称不能为空");
                    break;
                }
                // Mode "1" marks a rename and sends the typed nickname with the stored mobile,
                // which is empty if none was given.
                Map<String, String> elems = new HashMap<>();
                elems.put("mode", "1"); // 修改昵称
                elems.put("nickname", nickname);
                elems.put("mobile", userphonenum);
                if (dialogCB != null) {
                    dialogCB.onDialogPositive(v, elems);
                }
                dismiss();
                break;
            }
            case R.id.tv_remove: {
                // Mode "2" marks removal and sends only the mobile; it runs without a further
                // confirmation and ignores the nickname field.
                Map<String, String> elems = new HashMap<>();
                elems.put("mode", "2"); // 删除好友
                elems.put("mobile", userphonenum);
                if (dialogCB != null) {
                    dialogCB.onDialogPositive(v, elems);
                }
                dismiss();
                break;
            }
            default:
                break;
        }
    }
}
