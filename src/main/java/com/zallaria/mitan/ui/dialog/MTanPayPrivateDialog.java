/*
 * Shows a centered consent dialog. A web view loads an agreement page, and in a notice text the
 * two bracketed agreement titles are colored with the primary color. Agreeing reports a positive
 * result with no data and dismisses. Disagreeing only shows a toast and leaves the dialog open, so
 * of these two buttons only agree closes it. createAndShowDialog dismisses any instance held in
 * the static field before showing a new one.
 */
package com.zallaria.mitan.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zallaria.mitan.R;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.ToastUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 隐私协议提示框
 */
public class MTanPayPrivateDialog extends MTanDialog implements View.OnClickListener {

    private MTanDialogCB  dialogCB    = null;
    private Context mContext = null;
    /**
     * Latest instance, kept so the next createAndShowDialog can dismiss it before showing a
     * replacement.
     */
    private static MTanPayPrivateDialog mDialog = null;
    private RecyclerView rvPaySelectList = null;
    private TextView tvConfirm = null;
    private TextView tvCancel = null;
    private int   paySelectIndex = 100;

    /**
     * Rebuilt on each checkAutoLink call from the notice view's current text.
     */
    private SpannableStringBuilder contentStr = null;

    public MTanPayPrivateDialog(@NonNull Context context) {
        super(context, R.style.MyDialogStyleMiddle);
        mContext = context;
    }

    public MTanPayPrivateDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected MTanPayPrivateDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    public static MTanPayPrivateDialog createAndShowDialog(Activity activity, MTanDialogCB mCB) {
        if (mDialog != null){
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = new MTanPayPrivateDialog(activity);

        mDialog.setMTanDialogCB(mCB);
        mDialog.show();
        return mDialog;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mitan_ui_dialog_splash_private_layout);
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

    public void setMTanDialogCB(MTanDialogCB cb){
        dialogCB = cb;
    }

    private void initView() {
        TextView noticeInfoView = findViewById(R.id.tvPrivateNoticeinfo);
        // The spans are built from the text the layout put in the view, so the titles must appear
        // in that text exactly.
        noticeInfoView.setText(checkAutoLink(noticeInfoView));

        TextView tvDisagree = findViewById(R.id.tv_disagree);
        TextView tvAgree = findViewById(R.id.tv_agree);
        WebView webView = findViewById(R.id.webview);
        webView.loadUrl("https://www.app-host.example/MTan/static/zprivateagreement.html");
        tvDisagree.setOnClickListener(this);
        tvAgree.setOnClickListener(this);
    }

    /**
     * Copies the view's text into a SpannableStringBuilder, then scans it twice. Each match of the
     * first title gets a color span and a clickable span; each match of the second gets only a
     * color span. The titles contain no regex metacharacters, so they match literally. For
     * example, in "A《用户协议》B" the matcher reports start 1 and end 7, so the spans cover the six
     * characters from index 1 to 6.
     */
    private CharSequence checkAutoLink(TextView view) {
        String text = String.valueOf(view.getText());
        contentStr = new SpannableStringBuilder(text);
        String patternStr1 = "《用户协议》";
        String patternStr2 = "《隐私协议》";
        Pattern pattern = Pattern.compile(patternStr1);
        Matcher matcher = pattern.matcher(contentStr);
        while (matcher.find()) {
            setForgroundColorSpan(contentStr, matcher);
            setClickableSpan(contentStr, matcher, "用户协议", "https://www.app-host.example/MTan/static/zusragreement.html");
        }
        Pattern pattern1 = Pattern.compile(patternStr2);
        Matcher matcher1 = pattern1.matcher(contentStr);
        while (matcher1.find()) {
            setForgroundColorSpan(contentStr, matcher1);
        }
        return contentStr;
    }

    private void setForgroundColorSpan(SpannableStringBuilder contentStr, Matcher matcher) {
        int start = matcher.start();
        int end = matcher.end();
        // EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge of the title outside the
        // colored range.
        contentStr.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.colorPrimary)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void setClickableSpan(SpannableStringBuilder contentStr, Matcher matcher, String noticeTitle, String url) {
        {
            int start = matcher.start();
            int end = matcher.end();
            // This span's onClick only writes a log line. updateDrawState removes the underline
            // and reapplies the primary color, so the clickable title looks like the color-only
            // one.
            contentStr.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    LogUtils.log("TEST -- SPAN ---click ---");
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_agree:
                if (dialogCB != null){
                    dialogCB.onDialogPositive(v, null);
                }
                dismiss();
                break;
            case R.id.tv_disagree:
                // No dismiss here, so the dialog stays up until the user agrees.
                ToastUtils.showToast(getContext(), "您继续同意提示内容，方可使用本软件");
                break;
        }
    }
}
