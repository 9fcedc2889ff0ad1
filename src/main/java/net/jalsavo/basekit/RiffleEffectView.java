/*
 * Shows a view only while its circular reveal runs. startAnimationAtPoint makes it visible and
 * grows a circle from its center out to its larger side. The view listens to its own animator, so
 * the end or a cancel hides it again.
 */
package net.jalsavo.basekit;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;

import net.jalsavo.basekit.graphics.Point;

public class RiffleEffectView extends View implements Animator.AnimatorListener {

    public RiffleEffectView(Context context) {
        super(context);
        setVisibility(View.INVISIBLE);
    }

    public RiffleEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.INVISIBLE);
    }

    @Override public void onAnimationCancel(Animator animation) {
        setVisibility(View.INVISIBLE);
    }

    @Override public void onAnimationEnd(Animator animation) {
        setVisibility(View.INVISIBLE);
    }

    @Override public void onAnimationRepeat(Animator animation) {
    }

    @Override public void onAnimationStart(Animator animation) {
    }

    public void startAnimationAtPoint(Point point, long duration) {
        // The final radius is max(width, height), e.g. 300 for a 300x200 view, which covers the
        // corners because half the diagonal is about 180. The view must be laid out first, since
        // zero width and height give a radius of 0.
        Animator animator = ViewAnimationUtils.createCircularReveal(
                this,
                getWidth() / 2,
                getHeight() / 2,
                0,
                Math.max(getWidth(), getHeight()));

        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        animator.addListener(this);

        // reveal
        setVisibility(View.VISIBLE);

        // start animation
        animator.start();
    }
}
