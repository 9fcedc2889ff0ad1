/*
 * Shows an AVPlayer's video in a TextureView inside a content view and sizes it by content mode:
 * fit inside, fill and crop, or stretch to the bounds. The layout is redone whenever the content
 * view lays out, the mode changes or the player reports a video size. The Surface made when the
 * texture becomes available is given to the player and taken back and released when the texture is
 * destroyed. setPlayer attaches this controller to the player, which calls back didPrepareVideo,
 * didUpdateVideoSize and didRequestToUpdateControl to drive a MediaController bound to the
 * ExoPlayer.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class AVPlayerViewController extends UIViewController implements TextureView.SurfaceTextureListener
{
    /**
     * When null, the controller itself acts as the Context and the superclass builds the content
     * view.
     */
    private Context mContext;
    private UIView.UIViewContentMode mContentMode;
    private UIView mContentView;
    private AVPlayer mPlayer;
    /**
     * Null until the player reports a size; layout does nothing before then.
     */
    private Size mVideoSize;
    private Surface mSurface;
    private MediaController mMediaController;
    private MediaPlayerControl mPlayerControl;
    private TextureView mTextureView;
    private boolean mShowsPlaybackControls;

    /**
     * Scales the video to cover the frame. For example, a 1920x1080 video in a 1080x1920 frame:
     * scale 1.78, height 1920, width 3413, which is not below 1080, so the result is 3413x1920 and
     * the sides overflow.
     */
    private static Size getSizeAspectFill(Rect frame, Size videoSize)
    {
        float scale = videoSize.width / videoSize.height;

        float height = frame.height;
        float width = height * scale;
        if (width < frame.width) {
            width = frame.width;
            height = width / scale;
        }

        return new Size(width, height);
    }

    /**
     * Scales the video to fit inside the frame. For the same 1920x1080 video in a 1080x1920 frame:
     * width 3413 exceeds 1080, so width becomes 1080 and height 1080/1.78, about 607.5.
     */
    private static Size getSizeAspectFit(Rect frame, Size videoSize)
    {
        float scale = videoSize.width / videoSize.height;

        float height = frame.height;
        float width = height * scale;
        if (width > frame.width) {
            width = frame.width;
            height = width / scale;
        }

        return new Size(width, height);
    }

    /**
     * mContext must be set before loadView runs, because loadView chooses between its own content
     * view and the superclass's by checking it.
     */
    public AVPlayerViewController(Context context)
    {
        mContext = context;

        loadView(null);
    }

    /**
     * Builds a new MediaController on each call, binds it to the player's ExoPlayer and anchors it
     * to the content view.
     */
    public void configureMediaController(AVPlayer player)
    {
        mMediaController = new MediaController(getContext());
        mPlayerControl = new MediaPlayerControl(player.getMediaPlayer());
        mMediaController.setMediaPlayer(mPlayerControl);
        mMediaController.setAnchorView(getContentView());
        mMediaController.setEnabled(true);
    }

    public void didPrepareVideo()
    {
        if (mMediaController != null) {
            mMediaController.setEnabled(true);
        }
    }

    public void didRequestToToggleControl()
    {
        if (mMediaController != null) {
            mMediaController.toggle();
        }
    }

    public void didRequestToUpdateControl()
    {
        if (mMediaController != null) {
            mMediaController.update();
        }
    }

    public void didUpdateVideoSize(Size videoSize)
    {
        mVideoSize = videoSize;
        layoutTextureView();
    }

    public UIView.UIViewContentMode getContentMode() { return mContentMode; }

    @Override
    public UIView getContentView()
    {
        return (mContentView != null) ? mContentView : super.getContentView();
    }

    public Context getContext() { return (mContext != null) ? mContext : this; }
    public AVPlayer getPlayer() { return mPlayer; }

    /**
     * Any mode other than FIT or FILL stretches the video to the bounds' size.
     */
    public Size getVideoSizeForContentMode(Size videoSize, Rect bounds, UIView.UIViewContentMode contentModel)
    {
        Size size = null;
        if (contentModel == UIView.UIViewContentMode.FIT) {
            size = getSizeAspectFit(bounds, videoSize);
        } else if (contentModel == UIView.UIViewContentMode.FILL) {
            size = getSizeAspectFill(bounds, videoSize);
        } else {
            size = bounds.size();
        }
        return size;
    }

    /**
     * Centres the computed size in the content bounds. A 3413-wide fill in a 1080-wide view gives
     * x = (1080-3413)/2, about -1166.5, so both sides are cropped equally. A fit of height 607.5
     * in a 1920-tall view gives y of about 656.25.
     */
    public void layoutTextureView()
    {
        if (mVideoSize != null) {
            Size videoSize = getVideoSizeForContentMode(
                    mVideoSize, getContentView().getBounds(), mContentMode);
            UIView.setFrame(mTextureView, new Rect(
                    (getContentView().getBounds().width - videoSize.width) / 2,
                    (getContentView().getBounds().height - videoSize.height) / 2,
                    videoSize.width, videoSize.height));
        }
    }

    @Override
    public void loadView(Bundle state)
    {
        if (mContext != null) {
            mContentView = new UIView(mContext);
            mContentView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
            mContentView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            super.loadView(state);
        }

        mTextureView = new TextureView(getContext());
        mTextureView.setSurfaceTextureListener(this);
        getContentView().addView(mTextureView);

        // Re-layout on every bounds change keeps the video centred and scaled after rotation or
        // resizing.
        getContentView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                layoutTextureView();
            }
        });

        // The defaults are set after the views are built: fit mode, with controls shown.
        mContentMode = UIView.UIViewContentMode.FIT;
        mShowsPlaybackControls = true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        // The Surface is kept so a player set later can receive it in setPlayer.
        mSurface = new Surface(surface);
        if (mPlayer != null) {
            mPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        // The player is detached before the Surface is released, so it never renders into a
        // released Surface. Returning true lets TextureView release the SurfaceTexture.
        Surface oldSurface = mSurface;
        mSurface = null;
        if (mPlayer != null) {
            mPlayer.setSurface(null);
        }
        if (oldSurface != null) {
            oldSurface.release();
        }
        return true;
    }

    @Override
    public void release()
    {
        // Hides the controls, which otherwise stay attached to their anchor.
        super.release();

        if (mMediaController != null) {
            mMediaController.setVisibility(View.GONE);
        }
    }

    public void setContentMode(UIView.UIViewContentMode mode)
    {
        mContentMode = mode;
        layoutTextureView();
    }

    /**
     * attachController may configure this controller at once if the player is already prepared.
     * The existing Surface is then handed over and a fresh MediaController is built. A null player
     * only clears the field.
     */
    public void setPlayer(AVPlayer player)
    {
        mPlayer = player;
        if (mPlayer != null) {
            mPlayer.attachController(this);
            if (mSurface != null) {
                mPlayer.setSurface(mSurface);
            }
            configureMediaController(mPlayer);
        }
    }

    /**
     * The flag is stored even before a MediaController exists.
     */
    public void setShowsPlaybackControls(boolean value)
    {
        mShowsPlaybackControls = value;
        if (mMediaController != null) {
            mMediaController.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    public boolean showsPlaybackControls() { return mShowsPlaybackControls; }
}
