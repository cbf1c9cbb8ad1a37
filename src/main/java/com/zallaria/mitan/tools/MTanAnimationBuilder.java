/*
 * Builds unstarted AnimatorSets that move, scale, fade or rotate a view, running the property
 * animators together for the given milliseconds; the caller starts them. Each single-value ofFloat
 * animates from the property's current value, so the arguments are end values, not deltas.
 */
package com.zallaria.mitan.tools;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public class MTanAnimationBuilder {

    /**
     * Example: offsetX 100, offsetY 0 and duration 300 slide the view to translationX 100 over 300
     * ms, whatever its current translation is.
     */
    public static AnimatorSet buildTranslationAnimation(View target, float offsetX, float offsetY, int duration) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(target, "translationX", offsetX),
                ObjectAnimator.ofFloat(target, "translationY", offsetY));
        set.setDuration(duration);
        return set;
    }

    /**
     * Values below 1 shrink the view; 1 is normal size.
     */
    public static AnimatorSet buildScaleUpAnimation(View target, float size, float sizeY, int duration) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(target, "scaleX", size),
                ObjectAnimator.ofFloat(target, "scaleY", sizeY));
        set.setDuration(duration);
        return set;
    }

    public static AnimatorSet buildAlphaAnimation(View target, float alpha, int duration) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(target, "alpha", alpha));
        set.setDuration(duration);
        return set;
    }

    public static AnimatorSet buildRotationAnimation(View target, float angleX, float angleY, int duration) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(target, "rotationX", angleX),
                ObjectAnimator.ofFloat(target, "rotationY", angleY));
        set.setDuration(duration);
        return set;
    }
}
