/*
 * Shows an object's photo with an optional caption and subcaption below or over it, and lets the
 * reader blow the photo up to fill the host view. A tap inside the drawn image, or an outward
 * pinch, moves the photo view into the host view, animates it to full size, then swaps it for a
 * zoomable scroll view over a fading dim layer while the enclosing book view is frozen. A tap or
 * back press on the maximized photo runs the steps in reverse. The photo view may show only one
 * half of the image, cut once and cached until the image changes. Settings come from the object's
 * properties in setObject, and the image may load later through didLoadObject.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKGeometry.BKGravity;
import net.jalsavo.basekit.BKImageScrollView;
import net.jalsavo.basekit.BKImageView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSText.NSTextAlignment;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIPinchGestureRecognizer;
import net.jalsavo.basekit.UITapGestureRecognizer;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIView.UIViewContentMode;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusPhotoPlusView extends PapyrusObjectView
{
    private BKImageView mPhotoView;
    private PapyrusCaptionView mCaptionView;
    private UIImage mImage;
    /**
     * Cached half of mImage for half mode; cleared by setImage and rebuilt on demand by
     * getImageForHalfMode.
     */
    private UIImage mHalfImage;
    private UIPinchGestureRecognizer mPinchRecognizer;
    private UIViewContentMode mScaleMode;
    private BKGravity mGravity;
    /**
     * When true and mHalfSide is not Center, the photo view shows only the half of the image on
     * mHalfSide.
     */
    private boolean mHalfMode;
    private BKGravity mHalfSide;
    /**
     * Photo frame in the host view's coordinates, recorded just before the photo is moved to the
     * host view, and the target restorePhoto animates back to.
     */
    private Rect mNormalPhotoFrame;
    private UITapGestureRecognizer mTapRecognizer;
    private BKView mDimView;
    private BKImageScrollView mMaximizedView;
    private UIViewContentMode mMaximizeScaleMode;
    private boolean mPhotoHidden;
    private int mBorderColor;
    private float mBorderWidth;
    private int mShadowColor;
    private int mDimColor;
    /**
     * Fixed caption height; 0 means the caption view's own measured height is used instead.
     */
    private float mCaptionHeight;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;
    /**
     * True when the caption is drawn over the bottom of the photo instead of below it, so the
     * photo is not shortened.
     */
    private boolean mInnerCaption;

    /**
     * Set at the start of the maximize animation and cleared at the start of the restore
     * animation, so it is already true while the photo is still growing.
     */
    private boolean mPhotoMaximized;

    public PapyrusPhotoPlusView( Context context, Rect frame )
    {
        super( context, frame );
    }

    @Override
    public void initAttributes()
    {
        super.initAttributes();

        setBackgroundColor( Color.TRANSPARENT );
        setClipsToBounds( true );

        // Border and shadow default to fully transparent, the dim layer to opaque white, the
        // caption to black and the subcaption to grey.
        mBorderColor = Color.argb( 0, 0, 0, 0 );
        mShadowColor = Color.argb( 0, 0, 0, 0 );
        mDimColor = Color.argb( 255, 255, 255, 255 );
        mCaptionColor = Color.argb( 255, 0, 0, 0 );
        mSubcaptionColor = Color.argb( 255, 179, 179, 179 );
        mCaptionBackgroundColor = Color.TRANSPARENT;

        // The photo fills its frame normally but fits inside the host view when maximized;
        // restorePhoto and maximizePhoto switch between these two modes.
        mScaleMode = UIViewContentMode.FILL;
        mMaximizeScaleMode = UIViewContentMode.FIT;
        mHalfSide = mGravity = BKGravity.Center;

        initTapRecognizer();
        initPinchRecognizer();
    }

    @Override
    public void initSubviews()
    {
        super.initSubviews();

        //--------------------------------------------------------------------
        // setup photo
        //--------------------------------------------------------------------

        mPhotoView = new BKImageView( getContext(), getBounds() );
        mPhotoView.setAutoresizingMask( UIViewAutoresizingNone );
        mPhotoView.setBackgroundColor( Color.TRANSPARENT );
        mPhotoView.setScaleMode( mScaleMode );
        addView( mPhotoView );

        //--------------------------------------------------------------------
        // setup caption
        //--------------------------------------------------------------------

        mCaptionView = new PapyrusCaptionView( getContext(), new Rect( 0, 0, 0, 0 ) );
        // Added after the photo view, so the caption is drawn above the photo, which matters for
        // an inner caption.
        mCaptionView.setAutoresizingMask( UIViewAutoresizingNone );
        mCaptionView.setTextAlignment( NSTextAlignment.Left );
        addView( mCaptionView );

        //--------------------------------------------------------------------
        // style
        //--------------------------------------------------------------------

        normalBorder();
        normalShadow();
    }

    @Override
    public void release()
    {
        // While maximized, the scroll view and dim layer live in the host view, not in this view,
        // so they are removed from there and the book view is unfrozen before this view goes away.
        if ( mPhotoMaximized )
        {
            if ( mMaximizedView != null )
            {
                mMaximizedView.removeFromSuperview();
            }
            if ( mDimView != null )
            {
                mDimView.removeFromSuperview();
                mDimView = null;
            }
            unfreezeBookView();
        }

        super.release();

        // The delegate was told the content was maximized, so it is told of the restore here too,
        // since restorePhoto will not run.
        if ( mPhotoMaximized && getDelegate() != null )
        {
            getDelegate().objectViewDidRestoreContent( this );
        }

        mPhotoView.release();
        mCaptionView.release();

        releaseImage( mImage );
        mImage = null;

        releaseImage( mHalfImage );
        mHalfImage = null;
    }

    @Override
    public void layoutSubviews()
    {
        super.layoutSubviews();

        //--------------------------------------------------------------------
        // calculate caption frame
        //--------------------------------------------------------------------

        if ( EmptySizeTest.isSizeEqual( 0.0f, 0.0f, mCaptionView.getBounds().size() ) && mCaptionHeight == 0 )
        {
            mCaptionView.setFrame( getBounds() );
            mCaptionView.sizeToFit();
        }

        // Example: bounds 300 by 200, caption height 20, outer caption and a gap of 16 pixels from
        // DP2PX( 8 ). The photo gets 300 by 164 at the top, the caption sits at y 180 with height
        // 20, and the gap spans 164 to 180. With an inner caption the photo keeps all 200 and the
        // caption covers its bottom 20.
        float captionHeight = ( mCaptionHeight == 0 ) ? mCaptionView.getHeight() : mCaptionHeight;
        boolean hasCaption = ( captionHeight > 0 && mInnerCaption == false );

        //--------------------------------------------------------------------
        // layout photo view
        //--------------------------------------------------------------------

        float width = getBounds().width;
        float height = getBounds().height - ( hasCaption ? ( captionHeight + DisplayUtils.DP2PX( 8 ) ) : 0 );
        // The frame is left alone while maximized, since the photo view then belongs to the host
        // view and is sized by the maximize and restore animations.
        if ( mPhotoView.getBounds().equals( new Size( width, height ) ) == false
                && mPhotoMaximized == false )
        {
            mPhotoView.setFrame( new Rect( 0, 0, width, height ) );
        }

        //--------------------------------------------------------------------
        // layout caption view
        //--------------------------------------------------------------------

        float x = 0;
        float y = getBounds().height - captionHeight;
        width = getBounds().width;
        height = captionHeight;

        // Setting the frame only when it differs avoids extra layout passes.
        if ( mCaptionView.getFrame().equals( new Rect( x, y, width, height ) ) == false )
        {
            mCaptionView.setFrame( new Rect( x, y, width, height ) );
        }

        //--------------------------------------------------------------------
        // resize the shadow layer
        //--------------------------------------------------------------------

        resizeShadow();
    }

    //========================================================================
    //== Loading
    //========================================================================

    @Override
    public void didLoadObject( PapyrusObject object, PapyrusObjectHelper helper )
    {
        super.didLoadObject( object, helper );

        // setObject already set the image unless the object loads lazily, so loading only happens
        // here when no image is set yet.
        if ( getImage() == null )
        {
            // An image URL takes precedence; its cached image is used at once when the resource
            // loader has it, else it is fetched and handed to didLoadImage on completion.
            Uri url = URLForProperty( "image-url" );
            if ( url != null )
            {
                String cacheName = getImageCacheNameForURL( url );
                UIImage image = getResourceLoader().cachedImageNamed( cacheName );
                if ( image == null )
                {
                    loadImageAtURL( url, cacheName, new RunBlock()
                    {
                        @Override
                        public void run( Object value )
                        {
                            UIImage image = (UIImage) value;
                            didLoadImage( image );
                        }
                    } );
                }
                else
                {
                    didLoadImage( image );
                }
            }
            else
            {
                loadImageForProperty( "filename", new RunBlock()
                {
                    @Override
                    public void run( Object value )
                    {
                        UIImage image = (UIImage) value;
                        didLoadImage( image );
                    }
                } );
            }

            // If no load callback has run yet, a default image is shown meanwhile; a later
            // didLoadImage replaces it through setImage.
            if ( getImage() == null )
            {
                UIImage image = getDefaultImage();
                setImage( image );
            }
        }
    }

    public void didLoadImage( UIImage image )
    {
        setImage( image );
    }

    //========================================================================
    //== Events
    //========================================================================

    @Override
    public void didTapWithGestureRecognizer( UIGestureRecognizer recognizer )
    {
        // Restore sequence: the photo view goes back into the host view at the scroll view's
        // current image frame, then animates to its normal frame while the dim layer fades out.
        // The tap recognizer was moved to the scroll view, and it is disabled during the maximize
        // animation, so this branch only runs once the scroll view exists.
        if ( mPhotoMaximized )
        {
            dismissMaximizedPhoto();
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
            hideBorder();
            hideShadow();
        }
        else
        {
            // Taps on the empty area around the drawn image, for example the letterbox of a fitted
            // photo, are handled by the superclass instead.
            Point location = recognizer.getLocationInView( mPhotoView );
            if ( mPhotoView.pointInsideImage( location ) == false )
            {
                super.didTapWithGestureRecognizer( recognizer );
            }
            else
            {
                if ( canMaximizeContent() )
                {
                    // Order matters: maximizePhoto acts only when the photo view is already in the
                    // host view, and dimOutBackground places the dim layer under the photo view by
                    // its index there.
                    attachPhotoToHostView();
                    maximizePhoto();
                    freezeBookView();
                    dimOutBackground();
                    hideBorder();
                    hideShadow();
                }
            }
        }
    }

    @Override
    public void didPinchWithGestureRecognizer( UIGestureRecognizer recognizer )
    {
        UIPinchGestureRecognizer pinchRecognizer = (UIPinchGestureRecognizer) recognizer;
        // Only a spreading pinch, scale above 1, maximizes; pinching in, or any pinch while
        // maximized, goes to the superclass.
        if ( mPhotoMaximized == false && pinchRecognizer.getScale() > 1.0f )
        {
            if ( canMaximizeContent() )
            {
                attachPhotoToHostView();
                maximizePhoto();
                freezeBookView();
                dimOutBackground();
                hideBorder();
                hideShadow();
                return;
            }
        }

        super.didPinchWithGestureRecognizer( recognizer );
    }

    // ----------------------------------------------------------------------
    // utilities for handling events
    // ----------------------------------------------------------------------

    private void attachPhotoToHostView()
    {
        ViewGroup hostView = getHostView();

        // Runs only while the photo view is still inside this view. The frame is converted to host
        // coordinates so the photo stays where it was on screen after the move.
        if ( UIView.isDescendantOfView( mPhotoView, this ) )
        {
            Rect frame = UIView.convertRect( mPhotoView.getFrame(), this, hostView );
            mPhotoView.setFrame( frame );

            mNormalPhotoFrame = mPhotoView.getFrame();

            UIView.addView( hostView, mPhotoView );
        }
    }

    private void didMoveToSuperView()
    {
        if ( mPhotoMaximized )
        {
            mMaximizedView.removeFromSuperview();
        }

        if ( mDimView != null )
        {
            mDimView.removeFromSuperview();
        }
    }

    private void maximizePhoto()
    {
        // Animates the photo view from its current frame to the host's full bounds over 300 ms,
        // switching to the maximize scale mode and centred gravity; lockLayout and commitLayout
        // wrap the changes so they apply together.
        final ViewGroup hostView = getHostView();
        if ( UIView.isDescendantOfView( mPhotoView, hostView ) )
        {
            BKAnimator.animateWithDuration( 300, new Runnable()
            {
                @Override
                public void run()
                {
                    mPhotoView.lockLayout();
                    mPhotoView.setFrame( UIView.getBounds( hostView ) );
                    mPhotoView.setScaleMode( mMaximizeScaleMode );
                    mPhotoView.setGravity( BKGravity.Center );
                    mPhotoView.setActualMode( true );
                    mPhotoView.commitLayout();
                }
            }, new RunBlock()
            {
                @Override
                public void run( Object value )
                {
                    presentMaximizedPhoto();
                    normalBorder();
                    normalShadow();
                    mTapRecognizer.setEnabled( true );
                }
            } );

            // Taps stay off until the completion above, so a tap cannot start a restore in the
            // middle of the animation.
            mTapRecognizer.setEnabled( false );
            mPhotoMaximized = true;

            if ( getDelegate() != null )
            {
                getDelegate().objectViewWillMaximizeContent( this );
            }
        }
    }

    private void presentMaximizedPhoto()
    {
        final ViewGroup hostView = getHostView();

        // The scroll view is created once and reused; it allows zoom from 0.5 to 3 times, and each
        // presentation resets the zoom to 1.
        if ( mMaximizedView == null )
        {
            mMaximizedView = new BKImageScrollView( getContext(), new Rect( 0, 0, 0, 0 ) );
            mMaximizedView.setBackgroundColor( Color.TRANSPARENT );
            mMaximizedView.setMaximumImageScale( 3.0f );
            mMaximizedView.setMinimumImageScale( 0.5f );
        }

        mMaximizedView.lockLayout( );
        mMaximizedView.setFrame( UIView.getBounds( hostView ) );
        mMaximizedView.setZoomScale( 1.0f );
        mMaximizedView.setImage( mPhotoView.getImage() );
        mMaximizedView.setScaleMode( mMaximizeScaleMode );
        mMaximizedView.setActualMode( true );
        mMaximizedView.setTouchResponder( this );
        mMaximizedView.commitLayout( );

        // The photo view leaves the host view and the scroll view takes its place, so only one of
        // them shows the image.
        mPhotoView.removeFromSuperview();
        UIView.addView( hostView, mMaximizedView );

        // The tap recognizer moves to the scroll view so a tap on the maximized photo reaches
        // didTapWithGestureRecognizer to restore it.
        removeGestureRecognizer( mTapRecognizer );
        mMaximizedView.addGestureRecognizer( mTapRecognizer );
    }

    private void dismissMaximizedPhoto()
    {
        ViewGroup hostView = getHostView();

        mMaximizedView.setOnClickListener( null );

        // The photo view starts its restore from where the scroll view currently draws the image,
        // so a zoomed or panned photo shrinks back from its visible spot. mMaximizedView must
        // already exist here.
        mPhotoView.setFrame( mMaximizedView.getImageFrame() );
        mPhotoView.setActualMode( false );

        mMaximizedView.removeFromSuperview();
        UIView.addView( hostView, mPhotoView );

        mMaximizedView.removeGestureRecognizer( mTapRecognizer );
        addGestureRecognizer( mTapRecognizer );
    }

    private void freezeBookView()
    {
        // Looks up the book view enclosing this view; with none found, nothing is frozen.
        PapyrusBookView bkView = PapyrusBookView.getBookViewForDescendant( this );
        if ( bkView != null )
        {
            // The same arguments except the first are used by unfreezeBookView, so freeze and
            // unfreeze stay paired.
            bkView.setFrozen( true, true );
        }
    }

    private void unfreezeBookView()
    {
        PapyrusBookView bkView = PapyrusBookView.getBookViewForDescendant( this );
        if ( bkView != null )
        {
            bkView.setFrozen( false, true );
        }
    }

    private void dimOutBackground()
    {
        final ViewGroup hostView = getHostView();

        // The dim layer covers the host's bounds, resizes with it and starts invisible, then fades
        // in to full alpha over 500 ms.
        mDimView = new BKView( getContext(), UIView.getBounds( hostView ) );
        mDimView.setTouchResponder( this );
        mDimView.setAutoresizingMask( UIViewAutoresizingFlexibleSize );
        mDimView.setBackgroundColor( mDimColor );
        mDimView.setAlpha( 0.0f );

        // It is first added on top, then re-added at the index of the scroll view or photo view,
        // whichever is a child of the host, so by the usual ViewGroup child order it is drawn
        // beneath that view.
        UIView.addView( hostView, mDimView );

        if ( mMaximizedView != null && mMaximizedView.getParent() == hostView )
        {
            UIView.addView( hostView, mDimView, hostView.indexOfChild( mMaximizedView ) );
        }
        if ( mPhotoView != null && mPhotoView.getParent() == hostView )
        {
            UIView.addView( hostView, mDimView, hostView.indexOfChild( mPhotoView ) );
        }

        BKAnimator.animateWithDuration( 500, new Runnable()
        {
            @Override
            public void run()
            {
                mDimView.setAlpha( 1.0f );
            }
        } );
    }

    private void dimUpBackground()
    {
        // The view is captured in a local so the completion acts on the layer that faded, whatever
        // mDimView holds by then.
        final BKView dimView = mDimView;
        BKAnimator.animateWithDuration( 500, new Runnable()
        {
            @Override
            public void run()
            {
                dimView.setAlpha( 0.0f );
            }
        }, new RunBlock()
        {
            @Override
            public void run( Object value )
            {
                // Only the faded view is removed. A new dimOutBackground before then replaces the
                // field, and that newer view is kept.
                dimView.removeFromSuperview();
                if ( mDimView == dimView )
                {
                    mDimView = null;
                }
            }
        } );
    }

    private void putPhotoBackInPlace()
    {
        ViewGroup hostView = getHostView();

        // Runs only after the photo view has left this view; the frame goes from host coordinates
        // back to this view's coordinates so the photo does not jump.
        if ( UIView.isDescendantOfView( mPhotoView, this ) == false )
        {
            Rect frame = UIView.convertRect( mPhotoView.getFrame(), hostView, this );
            mPhotoView.setFrame( frame );

            UIView.addView( this, mPhotoView );
            // Re-adding the photo view puts it above the caption, so the caption is brought back
            // to the front.
            bringChildToFront( mCaptionView );
        }
    }

    private void restorePhoto()
    {
        ViewGroup hostView = getHostView();

        // Animates over 500 ms to mNormalPhotoFrame, which is in host coordinates, so the photo
        // must still be in the host view; putPhotoBackInPlace moves it back only after the
        // animation ends.
        if ( UIView.isDescendantOfView( mPhotoView, hostView ) )
        {
            BKAnimator.animateWithDuration( 500, new Runnable()
            {
                @Override
                public void run()
                {
                    mPhotoView.lockLayout();
                    mPhotoView.setFrame( mNormalPhotoFrame );
                    mPhotoView.setScaleMode( mScaleMode );
                    mPhotoView.setGravity( mGravity );
                    mPhotoView.setActualMode( false );
                    mPhotoView.commitLayout();
                    resizeShadow();
                }
            }, new RunBlock()
            {
                @Override
                public void run( Object value )
                {
                    putPhotoBackInPlace();
                    normalBorder();
                    normalShadow();
                    mTapRecognizer.setEnabled( true );
                }
            } );

            // The flag clears at the start of the animation, so setScaleMode and setGravity apply
            // to the photo view again at once.
            mTapRecognizer.setEnabled( false );
            mPhotoMaximized = false;

            if ( getDelegate() != null )
            {
                getDelegate().objectViewDidRestoreContent( this );
            }
        }
    }

    private void initTapRecognizer()
    {
        mTapRecognizer = new UITapGestureRecognizer();
        mTapRecognizer.setDelegate( this );
        mTapRecognizer.setNumberOfTapsRequired( 1 );
        mTapRecognizer.addTargetWithAction( this, "didTapWithGestureRecognizer" );
        addGestureRecognizer( mTapRecognizer );
    }

    private void initPinchRecognizer()
    {
        mPinchRecognizer = new UIPinchGestureRecognizer();
        mPinchRecognizer.setDelegate( this );
        mPinchRecognizer.addTargetWithAction( this, "didPinchWithGestureRecognizer" );
        addGestureRecognizer( mPinchRecognizer );
    }

    // ----------------------------------------------------------------------
    // private methods
    // ----------------------------------------------------------------------

    private void normalBorder()
    {
        // mBorderWidth is set through setContentBorderWidth, and mBorderColor through
        // setContentBorderColor or setObject.
        mPhotoView.setBorderWidth( mBorderWidth );
        mPhotoView.setBorderColor( mBorderColor );
    }

    private void hideBorder()
    {
        mPhotoView.setBorderWidth( 0 );
        mPhotoView.setBorderColor( Color.TRANSPARENT );
    }

    private void normalShadow()
    {
    }

    private void hideShadow()
    {
    }

    private void resizeShadow()
    {
    }

    private boolean isPhotoHidden()
    {
        return mPhotoHidden;
    }

    private void setPhotoHidden( boolean hidden )
    {
        mPhotoHidden = hidden;
        // Only the hidden case changes the photo view's visibility.
        if ( mPhotoHidden )
        {
            mPhotoView.setVisibility( View.INVISIBLE );
        }
    }

    //========================================================================
    //== Properties
    //========================================================================

    public UIImage getImage()
    {
        return mImage;
    }

    public void setImage( UIImage image )
    {
        // Release before retain keeps one hold on the current image; the half image is dropped
        // because it was cut from the old image.
        releaseImage( mImage );
        mImage = retainImage( image );

        releaseImage( mHalfImage );
        mHalfImage = null;

        // Passes the whole image or a freshly cut half, depending on the half-mode settings; a
        // null image gives the photo view null.
        mPhotoView.setImage( getImageForHalfMode( mHalfMode, mHalfSide ) );
    }

    public UIViewContentMode getScaleMode()
    {
        return mScaleMode;
    }

    public UIViewContentMode getMaximizeScaleMode()
    {
        return mMaximizeScaleMode;
    }

    public String getCaption()
    {
        return mCaptionView.getCaption();
    }

    public void setCaption( String caption )
    {
        mCaptionView.setCaption( caption );
        requestLayout();
    }

    public String getSubcaption()
    {
        return mCaptionView.getSubcaption();
    }

    public void setSubcaption( String subcaption )
    {
        mCaptionView.setSubcaption( subcaption );
        requestLayout();
    }

    public void setScaleMode( UIViewContentMode mode )
    {
        // The mode is always stored, but the photo view only takes it while not maximized, since
        // it then uses the maximize mode; restorePhoto reapplies the stored value.
        mScaleMode = mode;
        if ( mPhotoMaximized == false )
        {
            mPhotoView.setScaleMode( mode );
        }
    }

    public BKGravity getGravity()
    {
        return mGravity;
    }

    public void setGravity( BKGravity gravity )
    {
        mGravity = gravity;
        if ( mPhotoMaximized == false )
        {
            mPhotoView.setGravity( gravity );
        }
    }

    public void setMaximizeScaleMode( UIViewContentMode mode )
    {
        mMaximizeScaleMode = mode;
        // Applied to the photo view only while maximized, the time it uses this mode.
        if ( mPhotoMaximized )
        {
            mPhotoView.setScaleMode( mode );
        }
    }

    @Override
    public void didChangeTheme( String theme )
    {
        super.didChangeTheme( theme );

        // An outer caption in the Night theme gets a transparent background.
        if ( mInnerCaption == false && theme.equals( "Night" ) )
        {
            mCaptionView.setBackgroundColor( Color.TRANSPARENT );
            mCaptionView.setTheme( "Night" );
        }
        else
        {
            // An inner caption sits on a translucent white panel, so the Night theme is swapped
            // for White to keep its text readable; theme must be non-null for equals.
            if ( mInnerCaption && theme.equals( "Night" ) )
            {
                theme = "White";
            }
            mCaptionView.setBackgroundColor( PapyrusPageRendererImpl.getColorForTheme( theme, mCaptionBackgroundColor ) );
            mCaptionView.setTheme( theme );
        }
    }

    @Override
    public void setObject( PapyrusObject object, PapyrusObjectHelper helper )
    {
        super.setObject( object, helper );

        // Each property falls back to the field's current value, so an absent property keeps the
        // default from initAttributes.
        setImage( object.isLazyLoading() ? null : imageForProperty( "filename", isImageDownloadable() ) );
        setCaption( valueForProperty( "caption" ) );
        setSubcaption( valueForProperty( "subcaption" ) );
        setScaleMode( contentModeForProperty( "scale-mode", mScaleMode ) );
        setMaximizeScaleMode( contentModeForProperty( "maximize-scale-mode", mMaximizeScaleMode ) );
        setGravity( gravityForProperty( "content-gravity", mGravity ) );
        // Half mode and side are set after the image so each call recomputes the photo view's
        // image from the new mImage; the half side defaults to Center, which shows the whole
        // image.
        setHalfMode( boolValueForProperty( "half-mode", false ) );
        setHalfSide( gravityForProperty( "half-side", BKGravity.Center ) );
        setBorderColor( colorForProperty( "content-border-color", mBorderColor ) );
        setShadowColor( colorForProperty( "shadow-color", mShadowColor ) );
        setDimColor( colorForProperty( "dim-color", mDimColor ) );
        setPhotoHidden( boolValueForProperty( "photo-hidden", false ) );

        setCaptionFont( helper.resolveFontForProperty( "caption-font", "0.8" ) );
        setSubcaptionFont( helper.resolveFontForProperty( "subcaption-font", "0.6" ) );

        setCaptionAlignment( textAlignmentForProperty( "caption-align", mCaptionView.getTextAlignment2() ) );
        // A resolved length of 0 leaves the caption height to be measured in layoutSubviews.
        setCaptionHeight( helper.resolveLengthForProperty( "caption-height" ) );
        setInnerCaption( boolValueForProperty( "inner-caption", false ) );

        setCaptionColor( colorForProperty( "caption-color", mCaptionColor ) );
        setSubcaptionColor( colorForProperty( "subcaption-color", mSubcaptionColor ) );
        setCaptionBackgroundColor( colorForProperty( "caption-background-color", mCaptionBackgroundColor ) );

        // Reapplies the border after setBorderColor has updated the field.
        normalBorder();
        normalShadow();

        requestLayout();
    }

    //========================================================================
    //== UIGestureRecognizerDelegate
    //========================================================================

    @Override
    public boolean gestureRecognizerShouldReceiveTouch( UIGestureRecognizer recognizer, MotionEvent event )
    {
        // Only the tap and pinch recognizers receive touches; any other recognizer is refused.
        if ( recognizer instanceof UITapGestureRecognizer )
        {
            return true;
        }
        if ( recognizer instanceof UIPinchGestureRecognizer )
        {
            return true;
        }
        return false;
    }

    //========================================================================
    //== Half mode
    //========================================================================

    private UIImage getImageForHalfMode( boolean halfMode, BKGravity gravity )
    {
        // The whole image is returned when half mode is off, the side is Center or there is no
        // image. Otherwise the half is cut once and cached until setImage clears it, so changing
        // only mHalfSide keeps the cached half.
        if ( halfMode == false || gravity == BKGravity.Center || mImage == null )
        {
            return mImage;
        }

        if ( mHalfImage == null )
        {
            mHalfImage = retainImage( mImage.getHalfImageWithGravity( gravity ) );
        }

        return mHalfImage;
    }

    public boolean isHalfMode()
    {
        return mHalfMode;
    }

    public void setHalfMode( boolean halfMode )
    {
        mHalfMode = halfMode;

        // With no image there is nothing to cut; setImage applies half mode when an image arrives.
        if ( mImage != null )
        {
            mPhotoView.setImage( getImageForHalfMode( mHalfMode, mHalfSide ) );
        }
    }

    public BKGravity getHalfSide()
    {
        return mHalfSide;
    }

    public void setHalfSide( BKGravity halfSide )
    {
        mHalfSide = halfSide;

        if ( mImage != null )
        {
            mPhotoView.setImage( getImageForHalfMode( mHalfMode, mHalfSide ) );
        }
    }

    //========================================================================
    //== Utility methods
    //========================================================================

    public static Size getSizeWithHelper( PapyrusObjectHelper helper, Rect frame )
    {
        // Sizing is the same as for PapyrusPhotoView.
        return PapyrusPhotoView.getSizeWithHelper( helper, frame );
    }

    //========================================================================
    //== Dim
    //========================================================================

    @Override
    public int getDimColor()
    {
        return mDimColor;
    }

    public void setDimColor( int dimColor )
    {
        // Read by dimOutBackground, so a new color applies from the next maximize on.
        mDimColor = dimColor;
    }

    //========================================================================
    //== Border
    //========================================================================

    public int getShadowColor()
    {
        return mShadowColor;
    }

    public void setShadowColor( int shadowColor )
    {
        mShadowColor = shadowColor;
    }

    @Override
    public void setContentBorderWidth( float width )
    {
        mBorderWidth = width;
    }

    @Override
    public void setContentBorderColor( int borderColor )
    {
        mBorderColor = borderColor;
    }

    //========================================================================
    //== Caption
    //========================================================================

    public int getCaptionColor()
    {
        return mCaptionColor;
    }

    public void setCaptionColor( int captionColor )
    {
        mCaptionColor = captionColor;
        mCaptionView.setCaptionColor( captionColor );
    }

    public int getSubcaptionColor()
    {
        return mSubcaptionColor;
    }

    public void setSubcaptionColor( int subcaptionColor )
    {
        mSubcaptionColor = subcaptionColor;
        mCaptionView.setSubcaptionColor( subcaptionColor );
    }

    public int getCaptionBackgroundColor()
    {
        return mCaptionBackgroundColor;
    }

    public void setCaptionBackgroundColor( int captionBackgroundColor )
    {
        mCaptionBackgroundColor = captionBackgroundColor;
        mCaptionView.setBackgroundColor( captionBackgroundColor );
    }

    public UIFont getCaptionFont()
    {
        return mCaptionView.getCaptionFont();
    }

    public void setCaptionFont( UIFont font )
    {
        mCaptionView.setCaptionFont( font );
    }

    public UIFont getSubcaptionFont()
    {
        return mCaptionView.getSubcaptionFont();
    }

    public void setSubcaptionFont( UIFont font )
    {
        mCaptionView.setSubcaptionFont( font );
    }

    public NSTextAlignment getCaptionAlignment()
    {
        return mCaptionView.getTextAlignment2();
    }

    public void setCaptionAlignment( NSTextAlignment alignment )
    {
        mCaptionView.setTextAlignment( alignment );
    }

    public float getCaptionHeight()
    {
        // Unlike layoutSubviews, which treats only 0 as unset, any height not above 0 falls back
        // to the caption view's fitted height here.
        return ( mCaptionHeight > 0 ) ? mCaptionHeight : mCaptionView.getHeightThatFits();
    }

    public void setCaptionHeight( float captionHeight )
    {
        mCaptionHeight = captionHeight;
        requestLayout();
    }

    public boolean isInnerCaption()
    {
        return mInnerCaption;
    }

    public void setInnerCaption( boolean innerCaption )
    {
        mInnerCaption = innerCaption;
        if ( mInnerCaption )
        {
            // Translucent white, alpha 156 of 255, so the photo shows through under the text;
            // turning inner caption off leaves the background as it was.
            mCaptionView.setBackgroundColor( Color.argb( 156, 255, 255, 255 ) );
        }
        requestLayout();
    }

    //========================================================================
    //== MODAL
    //========================================================================

    @Override
    public boolean handleBackPressed( boolean backKeyPressed )
    {
        if ( mPhotoMaximized )
        {
            // While the maximize animation runs, the scroll view is not shown yet and the back
            // press is only consumed, as taps are.
            if ( mMaximizedView == null || mMaximizedView.getParent() != getHostView() )
            {
                return true;
            }
            // Same reverse sequence as a tap on the maximized photo; the press is consumed by
            // returning true.
            dismissMaximizedPhoto();
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
            hideBorder();
            hideShadow();
            return true;
        }
        else
        {
            // When not maximized, the back press is left to the superclass.
            return super.handleBackPressed( backKeyPressed );
        }
    }

}
