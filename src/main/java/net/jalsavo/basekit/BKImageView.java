/*
 * Shows one image, plus an optional highlighted image, inside an inner image view that this view
 * sizes and places itself. Each layout is one pass of layoutImageView: it picks a size from the
 * scale mode, caps it by actual mode and the size constraint, places it by gravity, moves
 * background and border to whichever view should carry them, and then assigns the image either at
 * once or after a resize on a background thread. Setters store their value and lay out again only
 * when an image is set and layout is not locked, so lockLayout followed by commitLayout batches
 * several changes into one pass. zoomTo resizes this view inside a scroll view and keeps the
 * touched point in place.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import net.jalsavo.basekit.BKGeometry.BKGravity;
import net.jalsavo.basekit.UIView.UIViewContentMode;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class BKImageView extends BKView {
	
    private UIImage mImage;
    private UIImage mHighlightedImage;
    private UIImageView mImageView;
	private UIVisualEffect mVisualEffect;
    private UIVisualEffectView mEffectView;
    private UIViewContentMode mScaleMode;
	private BKGravity mGravity;
    /**
     * While true, setters only store their values, and commitLayout clears it.
     */
    private boolean mLockLayout;
	private boolean mFloating;
	private boolean mScalesInBackground;
    private boolean mConstraintEnabled;
    /**
     * Maximum image size used when the constraint is enabled; a dimension of 0 or less falls back
     * to the default limit.
     */
    private Size mConstraintSize;
    /**
     * Bounds size at zoom scale 1, taken in didChangeSize outside of zooming; zoomTo scales the
     * content size from it.
     */
    private Size mBoundsSize;
    /**
     * True only while zoomTo sets the frame, so didChangeSize leaves mBoundsSize as it was.
     */
    private boolean mZooming;
    /**
     * Zoom scale that the current image view size belongs to; it starts at 1.
     */
    private float mZoomScale;
    private boolean mActualMode;
    private float mCornerRadius;
    private int mBackgroundColor;
    private int mBorderColor;
    private float mBorderWidth;
    /**
     * Passed with the image to the image view on a direct assignment; setImage without a duration
     * resets it to 0.
     */
    private long mLoadingDuration;
    private int mLayoutCount;
	
	public BKImageView(Context context) {
		super(context);
	}
	
	public BKImageView(Context context, Rect frame) {
		super(context, frame);
	}

	public BKImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BKImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

    /**
     * Matches the bounds height first, then widens if that leaves the width short, so the result
     * covers both bounds dimensions. Example: bounds 300x200 and source 100x400 give aspect 0.25
     * and width 50, which is under 300, so the result is 300x1200.
     */
    public static Size getSizeAspectFill(Rect boundingSize, Size sourceSize) {
        Size frameSize = new Size(0, 0);
        float aspectRatio = sourceSize.width / sourceSize.height;
        frameSize.setHeight(boundingSize.height);
        frameSize.setWidth(frameSize.height * aspectRatio);
        if (frameSize.width < boundingSize.width) {
            frameSize.setWidth(boundingSize.width);
            frameSize.setHeight(frameSize.width / aspectRatio);
        }
        return frameSize;
    }

    /**
     * Matches the bounds height first, then narrows if the width overflows, so the result fits
     * inside both dimensions. Example: bounds 300x200 and source 400x100 give aspect 4 and width
     * 800, which is over 300, so the result is 300x75.
     */
    public static Size getSizeAspectFit(Rect boundingSize, Size sourceSize) {
        Size frameSize = new Size(0, 0);
        float aspectRatio = sourceSize.width / sourceSize.height;
        frameSize.setHeight(boundingSize.height);
        frameSize.setWidth(frameSize.height * aspectRatio);
        if (frameSize.width > boundingSize.width) {
            frameSize.setWidth(boundingSize.width);
            frameSize.setHeight(frameSize.width / aspectRatio);
        }
        return frameSize;
	}
	
    /**
     * Any existing effect view is removed first; a null effect leaves none. A new effect view
     * fills the bounds, follows later size changes through its autoresizing mask, and is added
     * after the image view.
     */
    public void applyVisualEffect(UIVisualEffect effect) {
        if (mEffectView!=null) {
            mEffectView.removeFromSuperview();
            mEffectView = null;
        }
        if (effect!=null) {
            UIVisualEffectView effectView = new UIVisualEffectView(getContext(), effect);
            effectView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
            effectView.setFrame(getBounds());
            addView(effectView);
            mEffectView = effectView;
        }
    }
	
	/**
	 * Lays out once with everything stored while locked, including the background and border that
	 * the setters held back; with no image, it only unlocks.
	 */
	public void commitLayout() {
		if (mImage!=null) {
            layoutImageView();
		}
        mLockLayout = false;
    }
	
    /**
     * Each side is capped at the constraint size, or at the default limit (larger on tablets)
     * where that side is 0 or less, and the other side shrinks in proportion. Example: a
     * constraint of 1000x0 turns 2000x500 into 1000x250.
     */
    public Size constraintImageSize(Size imageSize) {
        float defaultSize = DisplayUtils.DP2PX(BaseKit.isTablet()?2048:1024);
        float maxWidth = mConstraintSize.width>0 ? mConstraintSize.width : defaultSize;
        float maxHeight = mConstraintSize.height>0 ? mConstraintSize.height : defaultSize;
        float imageWidth = imageSize.width;
        float imageHeight = imageSize.height;
        if (imageWidth>maxWidth) {
            imageHeight = imageHeight*(maxWidth/imageWidth);
            imageWidth = maxWidth;
        }
        if (imageHeight>maxHeight) {
            imageWidth = imageWidth*(maxHeight/imageHeight);
            imageHeight = maxHeight;
        }
        return new Size(imageWidth, imageHeight);
    }
	
	/**
	 * Records the base bounds size only when not zooming and at zoom scale 1, then relayouts the
	 * image for the new size unless layout is locked.
	 */
	@Override
    public void didChangeSize(Size oldSize) {
        super.didChangeSize(oldSize);
        if (!mZooming) {
            if (mZoomScale==1.0f) {
                mBoundsSize = getBounds().size();
            }
        }
        if (mImage != null) {
            if (!mLockLayout) {
                layoutImageView();
            }
        }
	}

    /**
     * A superview's autoresizing changes this view's size without a setFrame of its own (so no
     * didChangeSize): the image follows the new size here.
     */
    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        if (mImage != null && !mLockLayout) {
            layoutImageView();
        }
    }
	
    /**
     * In floating mode the image view gets a 1.2 scale transform; otherwise its transform is
     * reset. The effect view is asked to render again so it follows the new image.
     */
    public void didLoadImage(UIImage image) {
		if (mFloating) {
            mImageView.setTransform(CGAffineTransform.makeScale(1.2f,1.2f));
			floatRandomly();
		}
		else {
            mImageView.setTransform(CGAffineTransform.identity());
		}
        if (mEffectView!=null) {
			mEffectView.setNeedsRendering();
        }
	}
	
	public void floatRandomly() {
	}
	
	@Override
    public int getBackgroundColor() {
        return mBackgroundColor;
	}
	@Override
    public int getBorderColor() {
        return mBorderColor;
	}
	@Override
    public float getBorderWidth() {
        return mBorderWidth;
	}
    public Size getConstraintSize() {
        return mConstraintSize;
	}
	@Override
    public float getCornerRadius() {
        return mCornerRadius;
	}
	public BKGravity getGravity() {
        return mGravity;
	}
    public UIImage getHighlightedImage() {
        return mHighlightedImage;
	}
    public UIImage getImage() {
        return mImage;
	}
    public Rect getImageFrame() {
        return mImageView.getFrame();
    }

    /**
     * Centres the image by default and then applies the horizontal and vertical gravity on their
     * own. Right and bottom offsets are rounded up, so bounds width 301 and image width 100.5 give
     * x 201. A centred image larger than the bounds gets a negative offset: bounds 300 and image
     * 800 give x -250.
     */
    public Rect getImageFrameForImageSize(Size imageSize, BKGravity gravity) {
        float bx = (getBounds().width-imageSize.width)/2.0f;
        float by = (getBounds().height-imageSize.height)/2.0f;
        float bw = imageSize.width;
        float bh = imageSize.height;
        if (BKGravity.isRight(gravity)) {
            bx = (float)Math.ceil(getBounds().width-imageSize.width);
        }
        else if (BKGravity.isLeft(gravity)) {
            bx = 0;
        }
        if (BKGravity.isBottom(gravity)) {
            by = (float)Math.ceil(getBounds().height-imageSize.height);
        }
        else if (BKGravity.isTop(gravity)) {
            by = 0;
        }
        return new Rect(bx,by,bw,bh);
	}
	
    /**
     * Needs a non-null image, which each caller checks first. AUTOMATIC fills when the bounds and
     * image have the same orientation and fits otherwise. FILL takes the exact bounds when a
     * corner radius or border is set. Any other mode keeps the image's own size.
     */
    public Size getImageSizeForScaleMode(UIViewContentMode scaleMode) {
        if (scaleMode == UIViewContentMode.AUTOMATIC) {
            if (getBounds().size().hasSameOrientation(mImage.getSize())) {
				return getSizeAspectFill(getBounds(), mImage.getSize());
			}
            return getSizeAspectFit(getBounds(), mImage.getSize());
		}
        if (scaleMode == UIViewContentMode.FILL) {
            if (getCornerRadius()>0 || getBorderWidth()>0) {
                return getBounds().size();
			}
            return getSizeAspectFill(getBounds(), mImage.getSize());
		}
        if (scaleMode == UIViewContentMode.FIT) {
            return getSizeAspectFit(getBounds(), mImage.getSize());
		}
        if (scaleMode == UIViewContentMode.SCALE || scaleMode == UIViewContentMode.STRETCH) {
            return getBounds().size();
		}
        return mImage.getSize();
	}
	
	public float getRandomDistance() {
		return 0.0f;
	}
	
    public UIViewContentMode getScaleMode() {
        return mScaleMode;
	}
	
    /**
     * Scales the current image view size by the ratio of the new zoom to the current one; from
     * scale 1 to 2, a 300x200 view gives 600x400.
     */
    public Size getScaledImageSizeForZooming(float zoomScale) {
        Size imageSize = new Size(0, 0);
        imageSize.setWidth(zoomScale/mZoomScale*mImageView.getBounds().width);
        imageSize.setHeight(zoomScale/mZoomScale*mImageView.getBounds().height);
        return imageSize;
	}

    public boolean getScalesInBackground() {
        return mScalesInBackground;
	}

	public UIVisualEffect getVisualEffect() {
        return mVisualEffect;
	}

	@Override
	public void initAttributes() {
        super.initAttributes();

        // Defaults
        setBackgroundColor(Color.TRANSPARENT);
        setUserInteractionEnabled(false);
        setClipsToBounds(true);

        // Zero constraint size means the default limit applies, and the zoom scale starts at 1.
        mScaleMode = UIViewContentMode.SCALE;
        mGravity = BKGravity.Center;

        mConstraintSize = new Size(0, 0);
        mBoundsSize = new Size(0, 0);
        mZoomScale = 1.0f;
    }

	@Override
	public void initSubviews() {
        super.initSubviews();

        mImageView = new UIImageView(getContext());
        // No autoresizing, because layoutImageView sets this view's frame on every pass.
        mImageView.setAutoresizingMask(UIViewAutoresizingNone);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        mImageView.setContentMode(UIViewContentMode.SCALE);
        mImageView.setClipsToBounds(true);
        addView(mImageView);
	}

    public boolean isActualMode() {
        return mActualMode;
	}
	
    public boolean isConstraintEnabled() {
        return mConstraintEnabled;
	}

	public boolean isFloating() {
        return mFloating;
	}

	/**
	 * Both sides must be strictly smaller than the bounds; one equal side counts as not inside.
	 */
	public boolean isImageInside() {
        Size boundsSize = getBounds().size();
        Size imageSize = mImageView.getBounds().size();
        return imageSize.width<boundsSize.width && imageSize.height<boundsSize.height;
	}

	public void layoutImageView() {
		// Counts the layouts, so a background resize of an earlier one can tell it is stale.
		final int layoutCount = ++mLayoutCount;
		// Precondition: mImage is non-null, as every caller checks before calling.
		Size imageSize = getImageSizeForScaleMode(mScaleMode);
        // Only the width is compared; a wider result falls back to the image's natural size.
        if (mActualMode) {
            if (imageSize.width>mImage.getSize().width) {
                imageSize = mImage.getSize();
            }
        }
        if (mConstraintEnabled) {
            imageSize = constraintImageSize(imageSize);
        }
        mImageView.setFrame(getImageFrameForImageSize(imageSize,mGravity));
		// Runs after the frame is set, because isImageInside reads the new image view size.
		updateBackground();

        // The background resize runs only when the target size differs from the image size;
        // otherwise the image is set directly.
        if (mScalesInBackground && mImage!=null && !imageSize.equals(mImage.getSize())) {
			// The size and image are captured here, so later changes do not alter a resize that is
			// already running; its result is dropped once another image or layout has come since.
			final Size finalImageSize = imageSize;
            final UIImage image = mImage;
            BaseKit.performBlockInBackground(new Runnable() {
				@Override
				public void run() {
                    final UIImage resizedImage = image.getResizedImageWithSize(finalImageSize, true);
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
                            if (image != mImage || layoutCount != mLayoutCount)
                                return;
                            mImageView.setImage(resizedImage);
							didLoadImage(resizedImage);
						}
					});
				}
			});
		}
		else {
            // Direct path: STRETCH uses a stretched copy, and every other mode uses the image as
            // it is.
            UIImage resizedImage;
            if (mImage!=null && mScaleMode==UIViewContentMode.STRETCH) {
                resizedImage = mImage.getStretchedImage();
            }
            else {
                resizedImage = mImage;
            }
            mImageView.setImage(resizedImage, mLoadingDuration);
            didLoadImage(resizedImage);
        }

        // The highlighted image takes the same two paths, with its own staleness check against
        // mHighlightedImage and the shared layout count.
        if (mScalesInBackground && mHighlightedImage!=null && !imageSize.equals(mHighlightedImage.getSize())) {
            final Size finalImageSize = imageSize;
            final UIImage highlightedImage = mHighlightedImage;
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    final UIImage resizedImage = highlightedImage.getResizedImageWithSize(finalImageSize, false);
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (highlightedImage != mHighlightedImage || layoutCount != mLayoutCount)
                                return;
                            mImageView.setHighlightedImage(resizedImage);
                        }
                    });
                }
            });
        }
        else {
            UIImage resizedImage;
            // A null highlighted image is passed on as null, which clears the one shown.
            if (mHighlightedImage!=null && mScaleMode==UIViewContentMode.STRETCH) {
                resizedImage = mHighlightedImage.getStretchedImage();
            }
            else {
                resizedImage = mHighlightedImage;
            }
            mImageView.setHighlightedImage(resizedImage);
        }
	}

    public void lockLayout() {
        mLockLayout = true;
	}
	
    public boolean pointInsideImage(Point point) {
        return mImageView.getFrame().contains(point);
	}
	
	@Override
	public void release() {
        super.release();

        // mImageView
        mImageView.release();

        // mImage
        mImage = null;

        // mHighlightedImage
        mHighlightedImage = null;
	}

    public void setActualMode(boolean actualMode) {
        mActualMode = actualMode;
        if (mImage != null) {
            if (!mLockLayout) {
                layoutImageView();
            }
        }
	}

	/**
	 * With an image set, the colour is only stored and then placed by updateBackground on
	 * whichever view shows it. Without an image, it goes straight to this view.
	 */
	@Override
    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        if (mImage != null) {
            if (!mLockLayout) {
                updateBackground();
            }
        }
        else {
            super.setBackgroundColor(backgroundColor);
		}
	}

	@Override
    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        if (mImage != null) {
            if (!mLockLayout) {
                updateBackground();
            }
        }
        else {
            super.setBorderColor(borderColor);
		}
	}

	@Override
    public void setBorderWidth(float borderWidth) {
        mBorderWidth = borderWidth;
        if (mImage != null) {
            if (!mLockLayout) {
                updateBackground();
            }
        }
        else {
            super.setBorderWidth(borderWidth);
		}
	}

    /**
     * Neither constraint setter lays out again; a change shows at the next layout.
     */
    public void setConstraintEnabled(boolean constraintEnabled) {
        mConstraintEnabled = constraintEnabled;
	}

    public void setConstraintSize(Size constraintSize) {
        mConstraintSize = constraintSize;
	}

	@Override
    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
        if (mImage != null) {
            if (!mLockLayout) {
                updateBackground();
            }
        }
        else {
            super.setCornerRadius(cornerRadius);
		}
	}

	public void setFloating(boolean floating) {
        mFloating = floating;
        if (mImage != null) {
            if (!mLockLayout) {
                layoutImageView();
            }
        }
	}

    public void setGravity(BKGravity gravity) {
        mGravity = gravity;
        if (mImage != null) {
            if (!mLockLayout) {
                layoutImageView();
            }
        }
	}

    /**
     * Lays out again only if a main image exists, because the layout is sized from it.
     */
    public void setHighlightedImage(UIImage image) {
        mHighlightedImage = image;
        if (mImage != null) {
            if (!mLockLayout) {
                layoutImageView();
            }
        }
	}

    /**
     * A null image is stored but starts no layout.
     */
    public void setImage(UIImage image) {
        mImage = image;
        mLoadingDuration = 0;
        if (image != null) {
            if (!mLockLayout) {
                layoutImageView();
            }
        }
	}

    public void setImage(UIImage image, long duration) {
        mImage = image;
        mLoadingDuration = duration;
        if (image != null) {
            if (!mLockLayout) {
                layoutImageView();
            }
        }
	}

    public void setScaleMode(UIViewContentMode scaleMode) {
        mScaleMode = scaleMode;
        // The inner view stretches its image to the frame unless the mode is SCALE, because the
        // frame already carries the mode's sizing.
        mImageView.setContentMode(scaleMode==UIViewContentMode.SCALE ? UIViewContentMode.SCALE : UIViewContentMode.FILL);
        if (mImage != null) {
            if (!mLockLayout) {
                layoutImageView();
            }
        }
    }
	
    public void setScalesInBackground(boolean scalesInBackground) {
        mScalesInBackground = scalesInBackground;
	}
	
    public void setVisualEffect(UIVisualEffect effect) {
        mVisualEffect = effect;
        applyVisualEffect(effect);
	}

	/**
	 * In FIT mode, or when the image is smaller than the bounds, background, border and corner
	 * radius go on the image view and this view becomes plain; otherwise this view carries them
	 * and the image view becomes plain.
	 */
	public void updateBackground() {
        if (mScaleMode==UIViewContentMode.FIT || isImageInside()) {
            mImageView.setBackgroundColor(mBackgroundColor);
            mImageView.setBorderWidth(mBorderWidth);
            mImageView.setBorderColor(mBorderColor);
            mImageView.setCornerRadius(mCornerRadius);
            // The super setters are called because the overrides would overwrite the stored
            // colours and widths with these cleared values.
            super.setBackgroundColor(Color.TRANSPARENT);
            super.setBorderWidth(0);
            super.setBorderColor(Color.TRANSPARENT);
            super.setCornerRadius(0);
		}
		else {
            super.setBackgroundColor(mBackgroundColor);
            super.setBorderWidth(mBorderWidth);
            super.setBorderColor(mBorderColor);
            super.setCornerRadius(mCornerRadius);
            mImageView.setBackgroundColor(Color.TRANSPARENT);
            mImageView.setBorderWidth(0);
            mImageView.setBorderColor(Color.TRANSPARENT);
            mImageView.setCornerRadius(0);
		}
	}
	
	/**
	 * Sets this view's frame, the scroll view's content size and its offset for a new zoom scale,
	 * and returns the scale actually reached. Example: at scale 1, with the image view, base
	 * bounds and scroll view all 300x200 and no constraint, zooming to 2 at location (150,100)
	 * gives a 600x400 image, axis scales of 2, content 600x400, offset (150,100), and returns 2.
	 */
	@Override
    public float zoomTo(UIScrollView scrollView, float zoomScale, Point location) {
        float newZoomScaleLandscape;
		float newZoomScalePortrait;

		// Compute imageSize from zoom scale
        Size imageSize = getScaledImageSizeForZooming(zoomScale);
        if (mConstraintEnabled) {
            imageSize = constraintImageSize(imageSize);
        }
		
		// Compute width scale
		if (imageSize.width==0) {
			newZoomScaleLandscape = zoomScale;
		}
		else {
            // Effective scale on each axis after the constraint cap, relative to the current image
            // view size; a zero size keeps the requested scale.
            newZoomScaleLandscape = imageSize.width/mImageView.getBounds().width*mZoomScale;
		}

		// Compute height scale
		if (imageSize.height==0) {
			newZoomScalePortrait = zoomScale;
		}
		else {
            newZoomScalePortrait = imageSize.height/mImageView.getBounds().height*mZoomScale;
		}

		// Compute newContentSize
        float newContentWidth = Math.max(
                scrollView.getBounds().width,
                Math.min(newZoomScaleLandscape*mBoundsSize.width, imageSize.width));
        // Content never shrinks below the scroll view, and it grows from the base bounds size but
        // no further than the image size.
        float newContentHeight = Math.max(
                scrollView.getBounds().height,
                Math.min(newZoomScalePortrait*mBoundsSize.height, imageSize.height));

		// Compute newImageFrame
		float imageX = 0;
		float imageY = 0;
		// Content smaller than the scroll view is centred inside it.
		if (scrollView.getBounds().width>newContentWidth) {
			imageX = (scrollView.getBounds().width-newContentWidth)/2;
		}
		if (scrollView.getBounds().height>newContentHeight) {
			imageY = (scrollView.getBounds().height-newContentHeight)/2;
		}

		// Compute contentOffset
        float newContentOffsetX = newZoomScaleLandscape/mZoomScale*(scrollView.getContentOffset().x+location.x);
        float newContentOffsetY = newZoomScalePortrait/mZoomScale*(scrollView.getContentOffset().y+location.y);
        if (imageX>0) {
            newContentOffsetX = 0;
        }
        else {
            newContentOffsetX = Math.max(Math.min(newContentOffsetX-location.x,newContentWidth-scrollView.getBounds().width),0);
        }
        if (imageY>0) {
            newContentOffsetY = 0;
        }
        else {
            newContentOffsetY = Math.max(Math.min(newContentOffsetY-location.y,newContentHeight-scrollView.getBounds().height),0);
        }

        // The flag stops setFrame's didChangeSize from overwriting mBoundsSize. The zoom scale is
        // stored first, because the relayout triggered by the frame change reads it.
        mZooming = true;
        mZoomScale = zoomScale;
        setFrame(new Rect(imageX,imageY,newContentWidth,newContentHeight));
        mZooming = false;

        scrollView.setContentSize(new Size(newContentWidth,newContentHeight));
        scrollView.setContentOffset(new Point(newContentOffsetX,newContentOffsetY));

        // Returns the larger of the two axis scales, so a constraint that caps only one axis still
        // reports the other axis's scale.
        return Math.max(newZoomScaleLandscape,newZoomScalePortrait);
    }

}
