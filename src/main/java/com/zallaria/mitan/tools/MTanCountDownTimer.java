/*
 * Wraps CountDownTimer so that each tick and the finish are forwarded to a swappable callback
 * interface, with an optional string tag the caller can attach and read back.
 */
package com.zallaria.mitan.tools;

import android.os.CountDownTimer;

public class MTanCountDownTimer extends CountDownTimer {

	private String tag = null;
    /**
     * May stay null, and tick and finish events are then dropped. setCallBack can replace it while
     * the countdown runs, and later events go to the new callback.
     */
    private MTanCountDownTimerCB mCallback = null;

	public MTanCountDownTimer(long millisInFuture, long countDownInterval, MTanCountDownTimerCB callback) {
        super(millisInFuture, countDownInterval);
        mCallback = callback;
    }

	public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

	public void setCallBack(MTanCountDownTimerCB callback) {
        mCallback = callback;
    }

    @Override
    public void onFinish() {
        if (mCallback != null) {
            mCallback.onTimerFinish();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (mCallback != null) {
            mCallback.onTimerTick(millisUntilFinished);
        }
    }

	public interface MTanCountDownTimerCB {

		void onTimerFinish();
		void onTimerTick(long millisUntilFinished);

	}
}
