/*
 * Wraps a Lottie animation view that fills this view, loads an animation from a URL and offers
 * play, pause and stop controls. File URLs are read on a background thread and applied on the main
 * thread; other URLs go straight to Lottie. mPrepared marks that an animation has been set. A
 * play() made before that point is remembered in mWaitToPlay and carried out once loading
 * completes. mPaused is set by pause and cleared by play and stop, so isPlaying and isStopped can
 * tell a paused animation from a stopped one.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;

import net.jalsavo.basekit.graphics.Rect;


public class BKLottieView extends BKView {

    private Uri mURL;
    private LottieAnimationView mAnimationView;

    private boolean mPrepared;
    private boolean mPaused;
    private boolean mWaitToPlay;

    public BKLottieView(Context context) {
        super(context);
    }

    public BKLottieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKLottieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKLottieView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Makes the view transparent and turns off user interaction, so it only displays.
     */
    @Override
    public void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
        setUserInteractionEnabled(false);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The child is sized to the bounds and resizes with this view. Integer.MAX_VALUE is the
        // count that repeats() reads as looping, so a new view loops by default.
        mAnimationView = new LottieAnimationView(getContext());
        UIView.setFrame(mAnimationView, getBounds());
        UIView.setAutoresizingMask(mAnimationView, UIViewAutoresizingFlexibleSize);
        mAnimationView.setBackgroundColor(Color.TRANSPARENT);
        mAnimationView.setRepeatCount(Integer.MAX_VALUE);
        mAnimationView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mAnimationView);
    }

    /**
     * Uses BKAssetManager when the URL maps to a local path, and otherwise reads the URL's
     * contents through NSString. Either branch may return null.
     */
    public String getStringOfContentsOfFileURL(Uri fileURL) {
        String string = null;
        String filePath = BKAssetManager.getPathAtFileURL(fileURL);
        if (filePath != null) {
            string = BKAssetManager.getStringWithContentsOfFile(filePath);
        }
        else {
            string = NSString.getStringWithContentsOfURL(fileURL);
        }
        return string;
    }

    public Uri getURL() {
        return mURL;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public boolean isPlaying() {
        // running flag of the drawable's animator
        return (mAnimationView.isAnimating() && (!mPaused));
    }

    /**
     * True only when the animation is neither animating nor paused; after pause() the view reports
     * paused rather than stopped.
     */
    public boolean isStopped() {
        return ((!mAnimationView.isAnimating()) && (!mPaused));
    }

    /**
     * Resets mPrepared first, so a play() made during loading is deferred through mWaitToPlay. If
     * the file read yields null, mPrepared stays false and any deferred play keeps waiting. A null
     * non-file URL only clears the state.
     */
    public void loadWithURL(Uri URL) {
        mURL = URL;
        mPrepared = false;
        if (NSURL.isFileURL(mURL)) {
            final Uri url = mURL;
            BaseKit.performBlockInBackground(new Runnable() {
                @Override public void run() {
                    final String contents = getStringOfContentsOfFileURL(url);
                    if (contents != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override public void run() {
                                // unload() or a newer load may have changed the URL while the file
                                // was being read; the result is then dropped.
                                if (mURL == url) {
                                    // url.getPath() is given to Lottie as the cache key for the
                                    // parsed animation.
                                    mAnimationView.setAnimationFromJson(contents, url.getPath());
                                    mPrepared = true;
                                    if (mWaitToPlay) {
                                        play();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
        else {
            if (mURL != null) {
                mAnimationView.setAnimationFromUrl(mURL.toString());
                mPrepared = true;
                if (mWaitToPlay) {
                    play();
                }
            }
        }
    }

    public void pause() {
        mAnimationView.pauseAnimation();
        mPaused = true;
    }

    /**
     * Before an animation is loaded this only records the request; loadWithURL calls play again
     * once the animation is ready.
     */
    public void play() {
        if (mPrepared) {
            mAnimationView.playAnimation();
            mPaused = false;
            mWaitToPlay = false;
        }
        else {
            mWaitToPlay = true;
        }
    }

    public boolean repeats() {
        int repeatCount = mAnimationView.getRepeatCount();
        return (repeatCount == Integer.MAX_VALUE);
    }

    /**
     * true maps to Integer.MAX_VALUE, the value repeats() checks for, and false maps to 0, a
     * single run.
     */
    public void setRepeats(boolean repeats) {
        int repeatCount = repeats ? Integer.MAX_VALUE : 0;
        mAnimationView.setRepeatCount(repeatCount);
    }

    public void stop() {
        mAnimationView.cancelAnimation();
        mPaused = false;;
    }

    /**
     * Clearing mURL makes any file read still in progress drop its result, because the main-thread
     * check compares against mURL.
     */
    public void unload() {
        mAnimationView.cancelAnimation();
        mURL = null;
    }

}
