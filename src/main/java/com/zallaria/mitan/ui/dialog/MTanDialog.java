/*
 * Base class for the app's dialogs; it adds nothing to Dialog except the shared MTanDialogCB
 * callback interface.
 */
package com.zallaria.mitan.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class MTanDialog extends Dialog {

    public MTanDialog(@NonNull Context context) {
        super(context);
    }

    public MTanDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected MTanDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    // 自定义回调接口
    public interface MTanDialogCB{
        void onDialogCancel();
        /**
         * elems holds the dialog's result as string key/value pairs and can be null when a dialog
         * has nothing to return.
         */
        void onDialogPositive(View v, Map<String, String> elems);
    }
}
