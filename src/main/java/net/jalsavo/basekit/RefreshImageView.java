/*
 * Draws a pull-to-refresh indicator: a circular image view with an elevated, colored oval
 * background whose image is a CircularProgressDrawable. The constructor builds the background
 * first and the drawable second. setProgress maps a pull ratio to arc length, opacity, rotation
 * and arrow size, while startAnimation and stopAnimation spin the drawable. View animation start
 * and end are forwarded to an optional listener.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

public class RefreshImageView extends AppCompatImageView {

    /**
     * Shadow height in dp, converted to pixels with the display density.
     */
    private static final int SHADOW_ELEVATION = 4;
    protected Animation.AnimationListener mListener;
    protected CircularProgressDrawable mProgressDrawable;

    public void initCircleImage(int backgroundColor) {
        // get density
        final float density = DisplayUtils.getDensity();

        // create oval shape drawable

        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(backgroundColor);

        // elevate

        float elevation = SHADOW_ELEVATION * density;
        // For example, 4 dp at density 2.0 gives an elevation of 8 px.
        ViewCompat.setElevation(this, elevation);

        // set background

        ViewCompat.setBackground(this, circle);
    }

    public void initProgressDrawable() {
        // create a CircularProgressDrawable
        CircularProgressDrawable drawable = new CircularProgressDrawable(getContext());

        // initialize stroke width, center radius, color and arrow size, then invalidate
        drawable.setStyle(CircularProgressDrawable.DEFAULT);

        // hide by default
        drawable.setAlpha(0);

        // set drawable to the ImageView
        setImageDrawable(drawable);

        // keep a reference to the drawable
        mProgressDrawable = drawable;
    }

    /**
     * Example: a ratio of 0.4 gives a = 0.6, end trim min(0.4, 0.8) = 0.4, alpha 153, rotation 0.4
     * and arrow scale 0.9. From a ratio of 2/3 upward, opacity is full and the trim stays at 0.8;
     * below 0.2 the end trim comes out negative.
     */
    public void setProgress(float refreshRatio) {
        final float a, s, e;
        float ratio;

        // update startTrim and endTrim

        ratio = refreshRatio;
        a = ratio * 1.5f;
        s = 0f;
        e = Math.min(a - 0.20f, 0.8f);
        mProgressDrawable.setStartEndTrim(s, e);

        // show progress

        mProgressDrawable.setAlpha((int)(255 * Math.min(a, 1.0f)));

        // set rotation

        ratio = refreshRatio;
        final float sweep = ratio;
        mProgressDrawable.setProgressRotation(sweep);

        // arrow

        if (refreshRatio > 0.1f) {
            ratio = refreshRatio;
            final float k = Math.min((ratio - 0.1f) * 3f, 1f);
            mProgressDrawable.setArrowScale(k);
            mProgressDrawable.setArrowEnabled(true);
        }
        else {
            mProgressDrawable.setArrowEnabled(false);
        }
    }

    public RefreshImageView(Context context, int backgroundColor) {
        super(context);
        initCircleImage(backgroundColor);
        initProgressDrawable();
    }

    /**
     * Forwards view animation callbacks to the listener, passing the animation attached to this
     * view.
     */
    @Override public void onAnimationEnd() {
        super.onAnimationEnd();
        if (mListener != null) {
            mListener.onAnimationEnd(getAnimation());
        }
    }

    @Override public void onAnimationStart() {
        super.onAnimationStart();
        if (mListener != null) {
            mListener.onAnimationStart(getAnimation());
        }
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        mListener = listener;
    }

    /**
     * Recolors the oval rather than replacing the background, which keeps the circle shape; does
     * nothing if the background is not a ShapeDrawable.
     */
    @Override public void setBackgroundColor(int color) {
        if (getBackground() instanceof ShapeDrawable) {
            ((ShapeDrawable) getBackground()).getPaint().setColor(color);
        }
    }

    /**
     * Starts the drawable's continuous spin, which runs until stopAnimation.
     */
    public void startAnimation() {
        mProgressDrawable.start();
    }

    public void stopAnimation() {
        mProgressDrawable.stop();
    }
}
