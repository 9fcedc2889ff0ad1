/*
 * Black container that shows a web page's fullscreen video. show records the topmost controller's
 * status-bar visibility, requested orientation and the app's idle-timer setting. It then hides the
 * status bar, applies an orientation from the mask, keeps the screen awake and adds this view to
 * the window's decor view. hide removes the content and this view and restores the three recorded
 * values. layoutSubviews keeps the content sized to this view's bounds, which also covers inline
 * use as a plain subview.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class WKWebFullscreenView extends UIView {
    private View mContentView;
    private boolean mLastIdleTimerDisabled;
    private boolean mLastStatusBarHidden;
    private int mLastRequestedOrientation;

    public WKWebFullscreenView(Context context) {
        super(context);
    }

    /**
     * Checks the mask in order: the full mask gives FULL_SENSOR, portrait plus landscape gives
     * SENSOR, then each alone gives its sensor variant. A mask with none of these bits returns
     * defaultOrientation. show passes the current orientation as that default, so orientation is
     * left unchanged.
     */
    private int getRequestedOrientation(int BKOrientationMask, int defaultOrientation) {
        if (BKOrientationMask == BKGeometry.BKOrientationMaskAll)
            return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        if ((BKOrientationMask & BKGeometry.BKOrientationMaskPortrait) != 0
                && (BKOrientationMask & BKGeometry.BKOrientationMaskLandscape) != 0)
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        if ((BKOrientationMask & BKGeometry.BKOrientationMaskPortrait) != 0)
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        if ((BKOrientationMask & BKGeometry.BKOrientationMaskLandscape) != 0)
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        return defaultOrientation;
    }

    /**
     * The values restored here are the ones saved by show. mContentView is cleared afterwards, so
     * layoutSubviews stops resizing it.
     */
    public void hide() {
        UIViewController topVC = UIViewController.getTopmostViewController();
        ViewGroup decorView = (ViewGroup) topVC.getWindow().getDecorView();
        removeView(mContentView);
        decorView.removeView(this);

        topVC.setStatusBarHidden(mLastStatusBarHidden, false);
        topVC.setRequestedOrientation(mLastRequestedOrientation);
        UIApplication.getSharedApplication().setIdleTimerDisabled(mLastIdleTimerDisabled);

        mContentView = null;
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();

        // mContentView is null before show and after hide.
        if (mContentView != null)
            UIView.setFrame(mContentView, getBounds());
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void show(final View contentView, int orientationMask) {
        final UIViewController topVC = UIViewController.getTopmostViewController();
        final ViewGroup decorView = (ViewGroup) topVC.getWindow().getDecorView();

        mLastStatusBarHidden = topVC.isStatusBarHidden();
        topVC.setStatusBarHidden(true, false);

        mLastRequestedOrientation = topVC.getRequestedOrientation();
        topVC.setRequestedOrientation(getRequestedOrientation(orientationMask, mLastRequestedOrientation));

        mLastIdleTimerDisabled = UIApplication.getSharedApplication().isIdleTimerDisabled();
        UIApplication.getSharedApplication().setIdleTimerDisabled(true);

        addView(contentView);
        // Index -1 appends this view as the last child, so it draws above the window's existing
        // content.
        decorView.addView(this, -1);
        // The content frame is set on the next global layout, once the decor view has its size.
        topVC.runOnGlobalLayout(new RunBlock() {
            @Override
            public void run(Object result) {
                UIView.setFrame(contentView, UIView.getBounds(decorView));
            }
        });

        mContentView = contentView;
    }
}
