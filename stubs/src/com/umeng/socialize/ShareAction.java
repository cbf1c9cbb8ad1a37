// Stand-in for the Umeng share SDK (com.umeng.socialize): not served by any registry here; records what was shared.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareAction {
    private static final List<ShareAction> HISTORY = new ArrayList<>();

    private SHARE_MEDIA platform;
    private UMWeb media;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        // the activity is only needed by the real SDK to open the target app
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb media) {
        this.media = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    /** Records this action; reports start and result (or an error when platform or media is missing). */
    public void share() {
        if (platform == null || media == null) {
            if (listener != null) {
                listener.onError(platform, new IllegalStateException(
                        platform == null ? "no platform set" : "no media set"));
            }
            return;
        }
        synchronized (HISTORY) {
            HISTORY.add(this);
        }
        if (listener != null) {
            listener.onStart(platform);
            listener.onResult(platform);
        }
    }

    public SHARE_MEDIA getPlatform() { return platform; }

    public UMWeb getMedia() { return media; }

    public static List<ShareAction> getShareHistory() {
        synchronized (HISTORY) {
            return Collections.unmodifiableList(new ArrayList<>(HISTORY));
        }
    }

    public static void clearShareHistory() {
        synchronized (HISTORY) {
            HISTORY.clear();
        }
    }
}
