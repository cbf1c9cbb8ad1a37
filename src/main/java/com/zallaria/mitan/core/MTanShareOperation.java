/*
 * Shares a web page to one chosen platform through the Umeng ShareAction and turns the listener's
 * events into one integer result code for the caller. genDefaultShareContent builds the fixed page
 * with its title and description, and doShareAction sends it. doShareAction prefers the activity
 * passed in and falls back to the one given at construction. Start events are only logged, while
 * result, error and cancel reach the callback as 0, -1 and -2.
 */
package com.zallaria.mitan.core;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.zallaria.mitan.util.LogUtils;

/**
 * 分享操作（友盟分享）
 */
public class MTanShareOperation {

    // 分享页面地址
    private static final String SHARE_URL = "https://www.app-host.example/MTan/static/share.html";

    /**
     * Fallback for doShareAction when its own activity argument is null; it may itself be null.
     */
    private Activity mActivity = null;

    public MTanShareOperation(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * 生成默认的分享内容：App的分享页面
     */
    public static UMWeb genDefaultShareContent(Context context) {
        UMWeb web = new UMWeb(SHARE_URL);
        web.setTitle("密探");
        web.setDescription("密探——随时了解家人朋友的位置，守护他们的安全，快来和我一起使用吧！");
        return web;
    }

    /**
     * 执行分享
     * @param activity 当前界面
     * @param web 分享内容
     * @param media 分享平台
     * @param cb 分享结果回调：0 成功，-1 失败，-2 取消
     */
    public void doShareAction(Activity activity, UMWeb web, SHARE_MEDIA media, final MTanShareOperationCB cb) {
        if (activity == null) {
            activity = mActivity;
        }
        // When neither the argument nor the stored activity exists, nothing is shared and cb is
        // never called.
        if (activity == null) {
            return;
        }

        new ShareAction(activity)
                .setPlatform(media)
                .withMedia(web)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                        LogUtils.log("MTanShareOperation --- onStart: " + share_media);
                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        LogUtils.log("MTanShareOperation --- onResult: " + share_media);
                        // cb is optional: with a null callback the share still runs, and its
                        // outcome is only logged.
                        if (cb != null) {
                            cb.onShareResult(0, share_media);
                        }
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        // A null throwable logs an empty message instead of failing inside the
                        // listener.
                        LogUtils.log("MTanShareOperation --- onError: " + share_media + " " + (throwable != null ? throwable.getMessage() : ""));
                        if (cb != null) {
                            cb.onShareResult(-1, share_media);
                        }
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        LogUtils.log("MTanShareOperation --- onCancel: " + share_media);
                        if (cb != null) {
                            cb.onShareResult(-2, share_media);
                        }
                    }
                })
                .share();
    }

    // 分享结果回调
    public interface MTanShareOperationCB {
        void onShareResult(int code, SHARE_MEDIA share_media);
    }
}
