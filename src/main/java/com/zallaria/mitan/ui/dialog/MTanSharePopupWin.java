package com.zallaria.mitan.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanShareOperation;

/**
 * 底部弹出的分享平台选择框
 */
public class MTanSharePopupWin extends PopupWindow implements View.OnClickListener {

    private Activity mActivity = null;
    private MTanShareOperation.MTanShareOperationCB shareCB = null;
    private UMWeb shareUMWeb = null;

    private MTanSharePopupWin(Activity activity, View contentView, MTanShareOperation.MTanShareOperationCB cb) {
        // Focusable, so the back key and outside touches reach the popup. Full width, height from
        // the layout.
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.mActivity = activity;
        this.shareCB = cb;

        setOutsideTouchable(true);
        // A background drawable is set so that outside touches and the back key dismiss the popup,
        // which setOutsideTouchable alone does not do on older platform versions.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        initView(contentView);
    }

    /**
     * 创建分享弹框，调用方再通过 showAtLocation 显示
     */
    public static MTanSharePopupWin openMTanSharePopupWin(Activity activity, MTanShareOperation.MTanShareOperationCB cb) {
        // Inflated without a parent because a popup has none; the root's layout params are ignored
        // and the size comes from the constructor.
        View contentView = LayoutInflater.from(activity).inflate(R.layout.mitan_ui_popup_share, null);
        return new MTanSharePopupWin(activity, contentView, cb);
    }

    /**
     * 设置分享内容
     */
    public void setShareUMMedia(UMWeb web) {
        this.shareUMWeb = web;
    }

    private void initView(View rootview) {
        TextView tvWechat = rootview.findViewById(R.id.tv_share_wechat);
        TextView tvCircle = rootview.findViewById(R.id.tv_share_circle);
        TextView tvQQ = rootview.findViewById(R.id.tv_share_qq);
        TextView tvCancel = rootview.findViewById(R.id.tv_share_cancel);

        tvWechat.setOnClickListener(this);
        tvCircle.setOnClickListener(this);
        tvQQ.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    private void doShare(SHARE_MEDIA media) {
        // Content set by setShareUMMedia wins. Without it, default content is built on each click.
        UMWeb web = shareUMWeb;
        if (web == null) {
            web = MTanShareOperation.genDefaultShareContent(mActivity);
        }
        new MTanShareOperation(mActivity).doShareAction(mActivity, web, media, shareCB);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_share_wechat:
                doShare(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.tv_share_circle:
                doShare(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.tv_share_qq:
                doShare(SHARE_MEDIA.QQ);
                break;
            case R.id.tv_share_cancel:
            default:
                break;
        }
        // Every click closes the popup after the share starts, including cancel and any other id.
        dismiss();
    }
}
