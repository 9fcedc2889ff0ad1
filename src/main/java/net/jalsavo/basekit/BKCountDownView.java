/*
 * Shows a per-second countdown in an image view, asking a delegate for each second's image and
 * telling it when zero is reached. startWithSecond sets the counter and starts a self-rescheduling
 * tick. Each tick redraws, posts the next tick one second later and then decrements. cancel stops
 * further ticks by clearing the counting flag. The delegate and image view must be set before
 * starting, since every tick uses both.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;

public class BKCountDownView extends BKView {
    public interface Delegate {
        void countDownViewDidReachToZero(BKCountDownView countDownView);
        UIImage countDownViewGetImageForSecond(BKCountDownView countDownView, int second);
    }

    private Delegate mDelegate;
    private UIImageView mImageView;
    private boolean mCounting;
    private boolean mBlinksImage;
    private int mCurrentSecond;

    /**
     * Worked trace for startWithSecond(3): ticks show 3, 2, 1, then 0. At 0 the delegate is told
     * and the 0 image still shows; the next tick then returns because counting is now off.
     */
    private void countDown() {
        // This guard stops the loop after cancel or after zero. A start with a negative second
        // shows nothing.
        if (!mCounting || mCurrentSecond < 0) {
            return;
        }

        if (mCurrentSecond <= 0) {
            didReachToZero();
        }

        updateImageForSecond(mCurrentSecond);
        AnimationSet animationSet = new AnimationSet(false);

        Animation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(200);
        animationSet.addAnimation(fadeInAnimation);

        Animation fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setStartOffset(700);
        fadeOutAnimation.setDuration(300);
        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // A new handler is made on every tick. It is built without a looper argument, so it binds
        // to the calling thread's looper.
        Handler handler = new Handler() {
        };
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countDown();
            }
        }, 1 * 1000);

        // The decrement comes after the post, so the delayed tick sees the next lower second.
        mCurrentSecond--;
    }

    private void didReachToZero() {
        mCounting = false;
        mDelegate.countDownViewDidReachToZero(this);
    }

    /**
     * The image view is resized to the image's size and re-centered on its previous center, so
     * images of different sizes stay in place.
     */
    private void updateImageForSecond(int second) {
        UIImage image = mDelegate.countDownViewGetImageForSecond(this, second);
        Point center = mImageView.getCenter();
        mImageView.setImage(image);
        mImageView.setFrame(new Rect(image.getSize()));
        mImageView.setCenter(center);
    }

    public BKCountDownView(Context context) {
        super(context);
    }

    public BKCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKCountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BKCountDownView(Context context, Rect frame) {
        super(context, frame);
    }

    public boolean blinksImage() {
        return mBlinksImage;
    }

    public void cancel() {
        mCounting = false;
    }

    public int getCurrentSecond() {
        return mCurrentSecond;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public UIImageView getImageView() {
        return mImageView;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    public boolean isCounting() {
        return mCounting;
    }

    public void setBlinksImage(boolean blinksImage) {
        mBlinksImage = blinksImage;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setImageView(UIImageView imageView) {
        mImageView = imageView;
    }

    public void startWithSecond(int second) {
        mCurrentSecond = second;
        mCounting = true;
        countDown();
    }
}
