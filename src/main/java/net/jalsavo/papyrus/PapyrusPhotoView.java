/*
 * Shows one page object as a photo with an optional caption, either in a band below the photo or
 * laid over it. setObject reads the object's properties and passes them through setters to an
 * inner BKImageView and a PapyrusCaptionView, and didLoadObject then fetches any image still
 * missing, falling back to a default image. Half mode shows one half of the image, cut on the side
 * held in mHalfSide, and caches that half until the source image is replaced. A hidden image sits
 * in its own view just behind the photo, and when dissolving is on, activation fades the photo out
 * to reveal it. Images are retained when stored and released when replaced or in release().
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import java.util.ArrayList;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKImageView;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSText;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusPhotoView extends PapyrusObjectView {

	private UIImage mImage;
	private boolean mHalfMode;
	private UIImage mHalfImage;
	private BKGeometry.BKGravity mHalfSide;
	private BKImageView mPhotoView;
	private float mCaptionHeight;
	private boolean mDissolving;
	private UIImage mHiddenImage;
	private UIImage mHalfHiddenImage;
	private BKImageView mHiddenView;
	private int mCaptionColor;
	private int mSubcaptionColor;
	private boolean mInnerCaption;
	private int mCaptionBackgroundColor;
	private PapyrusCaptionView mCaptionView;
	private UIImageView mMaskView;
	
	//
	// layout
	//
	
	@Override
	public void layoutSubviews() {
		super.layoutSubviews();
		
		// layout captionView
		if (EmptySizeTest.isSizeEqual(0.0F, 0.0F, mCaptionView.getBounds().size()) && mCaptionHeight==0) {
			mCaptionView.setFrame(getBounds());
			mCaptionView.sizeToFit();
		}
		
		// layout subviews
		float captionHeight = mCaptionHeight==0 ? mCaptionView.getHeight() : mCaptionHeight;
		boolean hasCaption = (captionHeight>0 && !mInnerCaption);
		float w1 = getBounds().width;
		float h1 = getBounds().height - (hasCaption ? DisplayUtils.DP2PX(8)+captionHeight : 0);
		float y2 = getBounds().height - captionHeight;
		float w2 = getBounds().width;
		float h2 = captionHeight;
		
		// The hidden view always gets the same frame as the photo view, so the two images line up
		// exactly for the dissolve.
		if (!mPhotoView.getBounds().equals(new Size(w1, h1))) {
			mPhotoView.setFrame(new Rect(0, 0, w1, h1));
			if (mHiddenView != null)
				mHiddenView.setFrame(new Rect(0, 0, w1, h1));
		}
		// The caption band is pinned to the bottom edge at full width and is only reframed when
		// its frame differs.
		if (!mCaptionView.getFrame().equals(new Rect(0, y2, w2, h2))) {
			mCaptionView.setFrame(new Rect(0, y2, w2, h2));	
		}
	}

	//
	// constructors
	//
	
	public PapyrusPhotoView(Context context, Rect frame) {
		super(context, frame);
	}
	
	/**
	 * Estimates an object's total height before any view exists. It uses content-size if non-zero,
	 * otherwise the size of the image named by filename (or the URL's cache name), then
	 * default-image. Unless the caption is inner, it adds an 8dp gap plus the caption height.
	 * Example: a 300x200 image with a 40 caption gives 200 + 8dp + 40.
	 */
	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
		Size contentSize = helper.resolveSizeForProperty("content-size");
		
		// resolve content size for property
		if (EmptySizeTest.isSizeEqual(0.0F, 0.0F, contentSize)) {
			String imageName = helper.valueForProperty("filename"); 
			// An empty filename falls back to the cache name of the url property. It stays empty
			// if there is no URL either.
			if (imageName.length()==0) {
				Uri URL = helper.URLForProperty("url");
				if (URL!=null)
					imageName = helper.getImageCacheNameForURL(URL);
			}
			if (imageName.length()>0) {
				contentSize = PapyrusObjectView.getSizeForImageNamed(imageName, helper);
			}
			
			// if failed then resolve content size for default-image
			if (EmptySizeTest.isSizeEqual(0.0F, 0.0F, contentSize)) {
				imageName = helper.valueForProperty("default-image");
				if (imageName.length()>0) {
					contentSize = PapyrusObjectView.getSizeForImageNamed(imageName, helper);
				}
			}
		}
		
		// estimate caption height
		if (!helper.boolValueForProperty("inner-caption", false)) {
			float captionHeight = helper.resolveLengthForProperty("caption-height");
			// A caption-height of zero means the caption is measured at the content width. If no
			// size was resolved, that width is 0.
			if (captionHeight==0)
				captionHeight = PapyrusObjectView.getCaptionHeightInWidth(contentSize.width, helper);
			if (captionHeight>0)
				contentSize.height = DisplayUtils.DP2PX(8)+contentSize.height+captionHeight;
		}
		
		return contentSize;
	}
	
	/**
	 * Returns the tallest caption among the items, so a set of photos can share one caption band
	 * height. An empty list gives 0.
	 */
	public static float getCaptionHeightForPhotoItems(ArrayList<PapyrusPhotoItem> photoItems, float width, PapyrusObjectHelper helper) {
		float captionHeight = 0;
		UIFont captionFont = helper.resolveFontForProperty("caption-font", "0.8");
		UIFont subcaptionFont = helper.resolveFontForProperty("subcaption-font", "0.6");
		for (PapyrusPhotoItem photoItem : photoItems) {
			captionHeight = Math.max(captionHeight, PapyrusCaptionView.getHeightThatFitsInWidth(
				width, 
				photoItem.getCaption(), 
				photoItem.getSubcaption(), 
				captionFont, 
				subcaptionFont));			
		}
		return captionHeight;
	}
	
	//
	// methods
	//
	
	public boolean getActualMode() {
		return mPhotoView.isActualMode();
	}
	
	public String getCaption() {
		return mCaptionView.getCaption();
	}
	
	public NSText.NSTextAlignment getCaptionAlignment() {
		return mCaptionView.getTextAlignment2();
	}
	
	public int getCaptionBackgroundColor() {
		return mCaptionBackgroundColor;
	}
	
	public int getCaptionColor() {
		return mCaptionColor;
	}
	
	public UIFont getCaptionFont() {
		return mCaptionView.getCaptionFont();
	}
	
	public float getCaptionHeight() {
		// A positive fixed height wins. Otherwise the caption's fitted height is measured.
		return mCaptionHeight>0 ? mCaptionHeight : mCaptionView.getHeightThatFits();
	}
	
	public BKGeometry.BKGravity getGravity() {
		return mPhotoView.getGravity();
	}
	
	public BKGeometry.BKGravity getHalfSide() {
		return mHalfSide;
	}
	
	public UIImage getHiddenImage() {
		return mHiddenImage;
	}
	
	/**
	 * The half of the hidden image is built on first request and cached in mHalfHiddenImage. The
	 * cache is cleared only by setHiddenImage and release. Half mode off, a Center side, or no
	 * hidden image returns the full image.
	 */
	public UIImage getHiddenImageForHalfMode(boolean halfMode, BKGeometry.BKGravity halfSide) {
		if (halfMode && halfSide != BKGeometry.BKGravity.Center && mHiddenImage != null) {
			if (mHalfHiddenImage==null)
				mHalfHiddenImage = retainImage(mHiddenImage.getHalfImageWithGravity(halfSide));
			return mHalfHiddenImage;
		} else {
			return mHiddenImage;
		}
	}
	
	public UIImage getImage() {
		return mImage;
	}
	
	/**
	 * Same caching as the hidden image, using mHalfImage, which is cleared only by setImage and
	 * release.
	 */
	public UIImage getImageForHalfMode(boolean halfMode, BKGeometry.BKGravity halfSide) {
		if (halfMode && halfSide != BKGeometry.BKGravity.Center && mImage != null) {
			if (mHalfImage==null)
				mHalfImage = retainImage(mImage.getHalfImageWithGravity(halfSide));
			return mHalfImage;
		} else {
			return mImage;
		}
	}
	
	public UIImage getMaskImage() {
		return mMaskView!=null ? mMaskView.getImage() : null;
	}
	
	public UIView.UIViewContentMode getScaleMode() {
		return mPhotoView.getScaleMode();
	}
	
	public String getSubcaption() {
		return mCaptionView.getSubcaption();
	}
	
	public int getSubcaptionColor() {
		return mSubcaptionColor;
	}
	
	public UIFont getSubcaptionFont() {
		return mCaptionView.getSubcaptionFont();
	}
	
	public boolean isDissolving() {
		return mDissolving;
	}
	
	public boolean isFloating() {
		return mPhotoView.isFloating();
	}

	public boolean isHalfMode() {
		return mHalfMode;
	}
	
	public boolean isInnerCaption() {
		return mInnerCaption;
	}
	
	public void setActualMode(boolean actualMode) {
		mPhotoView.setActualMode(actualMode);
	}
	
	public void setCaption(String caption) {
		mCaptionView.setCaption(caption);
		// Caption text changes the fitted height used by layoutSubviews, so a layout pass is
		// requested.
		requestLayout();
	}

	public void setCaptionAlignment(NSText.NSTextAlignment captionAlignment) {
		mCaptionView.setTextAlignment(captionAlignment);
	}
	
	public void setCaptionBackgroundColor(int color) {
		mCaptionBackgroundColor = color;
		mCaptionView.setBackgroundColor(mCaptionBackgroundColor);
	}
	
	public void setCaptionColor(int color) {
		mCaptionColor = color;
		mCaptionView.setCaptionColor(mCaptionColor);
	}
	
	public void setCaptionFont(UIFont font) {
		mCaptionView.setCaptionFont(font);
	}
	
	public void setCaptionHeight(float captionHeight) {
		mCaptionHeight = captionHeight;
		requestLayout();
	}
	
	public void setDissolving(boolean dissolving) {
		mDissolving = dissolving;
	}
	
	public void setFloating(boolean floating) {
		mPhotoView.setFloating(floating);
	}
	
	public void setGravity(BKGeometry.BKGravity gravity) {
		mPhotoView.setGravity(gravity);
	}
	
	/**
	 * Re-applies both images so the shown halves match the new mode. The hidden view is touched
	 * only if it was created and holds an image.
	 */
	public void setHalfMode(boolean halfMode) {
		mHalfMode = halfMode;
		if (mImage != null) {
			mPhotoView.setImage(getImageForHalfMode(halfMode, mHalfSide));
		}
		if (mHiddenView!=null && mHiddenImage!=null) {
			mHiddenView.setImage(getHiddenImageForHalfMode(mHalfMode, mHalfSide));
		}
	}
	
	public void setHalfSide(BKGeometry.BKGravity halfSide) {
		mHalfSide = halfSide;
		if (mImage != null) {
			mPhotoView.setImage(getImageForHalfMode(mHalfMode, mHalfSide));
		}
		if (mHiddenView!=null && mHiddenImage!=null) {
			mHiddenView.setImage(getHiddenImageForHalfMode(mHalfMode, mHalfSide));
		}
	}
	
	/**
	 * The old image and its cached half are released first, so the next half is cut from the new
	 * image. The hidden view is created once, starts hidden, and is inserted at the photo view's
	 * child index, placing it before the photo in child order.
	 */
	public void setHiddenImage(UIImage image) {
		releaseImage(mHiddenImage);
		mHiddenImage = retainImage(image);
		releaseImage(mHalfHiddenImage);
		mHalfHiddenImage = null;
		if (mHiddenView==null) {
			mHiddenView = new BKImageView(getContext(), mPhotoView.getFrame());
			mHiddenView.setBackgroundColor(Color.TRANSPARENT);
			mHiddenView.setHidden(true);
			addView(mHiddenView, indexOfChild(mPhotoView));
		}
		mHiddenView.setImage(getHiddenImageForHalfMode(mHalfMode, mHalfSide));
	}
	
	/**
	 * Dropping mHalfImage forces getImageForHalfMode to rebuild the half from the new image. A
	 * null image leaves the photo view with a null image.
	 */
	public void setImage(UIImage image) {
		releaseImage(mImage);
		mImage = retainImage(image);
		releaseImage(mHalfImage);
		mHalfImage = null;
		mPhotoView.setImage(getImageForHalfMode(mHalfMode, mHalfSide));
	}
	
	public void setInnerCaption(boolean innerCaption) {
		mInnerCaption = innerCaption;
		if (mInnerCaption) {
			// An inner caption gets a translucent white background (alpha 156 of 255). Turning
			// inner caption off does not reset that background here.
			mCaptionView.setBackgroundColor(Color.argb(156, 255, 255, 255));
		}
		requestLayout();
	}
	
	/**
	 * The mask view is created once inside the photo view, at the image's frame, and resizes with
	 * it. A null mask removes it entirely.
	 */
	public void setMaskImage(UIImage maskImage) {
		if (maskImage != null) {
			if (mMaskView==null) {
				mMaskView = new UIImageView(getContext(), mPhotoView.getImageFrame());
				// flexible width and height
				mMaskView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
				mMaskView.setBackgroundColor(Color.TRANSPARENT);
				mMaskView.setContentMode(UIView.UIViewContentMode.SCALE);
				mPhotoView.addView(mMaskView);
			}
		} else {
			if (mMaskView!=null) {
				mMaskView.removeFromSuperview();
				mMaskView = null;
			}
		}
		if (mMaskView != null) {
			mMaskView.setImage(maskImage);
		}
	}

	public void setScaleMode(UIView.UIViewContentMode scaleMode) {
		mPhotoView.setScaleMode(scaleMode);
	}
	
	public void setSubcaption(String subcaption) {
		mCaptionView.setSubcaption(subcaption);	
		requestLayout();
	}
	
	public void setSubcaptionColor(int color) {
		mSubcaptionColor = color;
		mCaptionView.setSubcaptionColor(mSubcaptionColor);
	}

	public void setSubcaptionFont(UIFont font) {
		mCaptionView.setSubcaptionFont(font);		
	}
	
	@Override
	public void didActivate() {
		super.didActivate();
		
		// Assumes mHiddenView exists, which setObject ensures by always calling setHiddenImage.
		// The hidden view copies the photo's scale and actual mode so both images fit the same
		// way. After a delay of 400, the photo's alpha animates to 0 over a duration of 2000.
		if (mDissolving) {
			mHiddenView.setScaleMode(mPhotoView.getScaleMode());
			mHiddenView.setActualMode(mPhotoView.isActualMode());
			mHiddenView.setHidden(false);
			performBlockAfterDelay(400, new Runnable() {
				@Override
				public void run() {
					BKAnimator.animateWithDuration(2000, new Runnable() {
						@Override
						public void run() {
							mPhotoView.setAlpha(0);
						}
					});				
				}
			});
		}
	}
	
	@Override
	public void didChangeTheme(String theme) {
		super.didChangeTheme(theme);		
		// Night with an outer caption gives a transparent background and the Night theme. Night
		// with an inner caption is rendered as White. Every other theme maps
		// mCaptionBackgroundColor through getColorForTheme.
		if (!mInnerCaption && theme.equals("Night")) {
			mCaptionView.setBackgroundColor(Color.TRANSPARENT);
			mCaptionView.setTheme("Night");
		} else {
			if (mInnerCaption && theme.equals("Night"))
				theme = "White";
			mCaptionView.setBackgroundColor(PapyrusPageRendererImpl.getColorForTheme(theme, mCaptionBackgroundColor));
			mCaptionView.setTheme(theme);
		}
	}
	
	@Override
	public void didDeactivate() {
		super.didDeactivate();
	}
	
	public void didLoadImage(UIImage image) {
		setImage(image);
	}
	
	@Override
	public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.didLoadObject(object, helper);
		
		// Only runs when setObject left no image, for example when the object is lazy loading. A
		// cached URL image is applied at once. Otherwise the load callback applies the image
		// through didLoadImage.
		if (getImage()==null) {
			UIImage image;
			Uri URL = URLForProperty("url");
			if (URL != null) {
				final String imageName = getImageCacheNameForURL(URL);
				image = getResourceLoader().cachedImageNamed(imageName);
				if (image==null) {
					loadImageAtURL(URL, imageName, new RunBlock() {
						@Override
						public void run(Object result) {
							UIImage image = (UIImage)result;
							didLoadImage(image);
						}
					});
				} else {
					didLoadImage(image);					
				}
			} else {
				loadImageForProperty("filename", new RunBlock() {
					@Override
					public void run(Object result) {
						UIImage image = (UIImage)result;
						didLoadImage(image);
					}
				});
			}
			// If no image has been set by the time the load call returns, the default image is
			// shown, and a later callback replaces it through setImage.
			if (getImage()==null)
				setImage(getDefaultImage());
		}
		
		if (getHiddenImage()==null) {
			loadImageForProperty("hidden-image", new RunBlock() {
				@Override
				public void run(Object result) {
					UIImage image = (UIImage)result;
					// A null result is ignored, so the default hidden image set below stays in
					// place.
					if (image != null)
						setHiddenImage(image);
				}
			});
			if (getHiddenImage()==null)
				setHiddenImage(getDefaultImage());
		}
	}
	
	@Override
	public void initAttributes() {
		super.initAttributes();
		
		// attributes
		setBackgroundColor(Color.TRANSPARENT);
		setUserInteractionEnabled(false);
		setClipsToBounds(true);

		// instance variables
		mHalfSide = BKGeometry.BKGravity.Center;
		mCaptionColor = Color.argb(255, 0, 0, 0);
		mSubcaptionColor = Color.argb(255, 0, 0, 0);
		mCaptionBackgroundColor = Color.TRANSPARENT;
	}
	
	@Override
	public void initSubviews() {
		super.initSubviews();
		
		// imageView
		mPhotoView = new BKImageView(getContext(), getBounds());
		mPhotoView.setAutoresizingMask(UIViewAutoresizingNone);
		mPhotoView.setBackgroundColor(Color.TRANSPARENT);
		// These scale mode and gravity values act as the defaults that setObject falls back on
		// when the properties are absent.
		mPhotoView.setScaleMode(UIView.UIViewContentMode.FIT);
		mPhotoView.setGravity(BKGeometry.BKGravity.Center);
		addView(mPhotoView);
		
		// captionView
		mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
		mCaptionView.setAutoresizingMask(UIViewAutoresizingNone);
		mCaptionView.setBackgroundColor(Color.TRANSPARENT);
		mCaptionView.setTextAlignment(NSText.NSTextAlignment.Left);
		addView(mCaptionView);
	}
	
	@Override
	public void release() {
		super.release();
		releaseImage(mImage);
		mImage = null;
		releaseImage(mHiddenImage);
		mHiddenImage = null;
		releaseImage(mHalfImage);
		mHalfImage = null;
		releaseImage(mHalfHiddenImage);
		mHalfHiddenImage = null;
	}
	
	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);
		
		// Lazy-loading objects start with no image, which leaves didLoadObject to fetch it.
		setImage(object.isLazyLoading() ? null : imageForProperty("filename", isImageDownloadable()));
		setHiddenImage(imageForProperty("hidden-image", false));
		setMaskImage(stretchedImageForProperty("mask-image"));
		setCaption(valueForProperty("caption"));
		setSubcaption(valueForProperty("subcaption"));
		setScaleMode(contentModeForProperty("scale-mode", mPhotoView.getScaleMode()));
		setActualMode(boolValueForProperty("actual-mode", false));
		setGravity(gravityForProperty("content-gravity", mPhotoView.getGravity()));
		setHalfMode(boolValueForProperty("half-mode", false));
		// The side is set after the mode. With half-mode true and half-side Left, setHalfMode
		// still sees Center and shows the full image, and then setHalfSide builds and shows the
		// left half.
		setHalfSide(gravityForProperty("half-side", BKGeometry.BKGravity.Center));
		setFloating(boolValueForProperty("floating", false));
		setDissolving(boolValueForProperty("dissolving", false));
		setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
		setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
		setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2()));
		setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
		setInnerCaption(boolValueForProperty("inner-caption", false));
		setCaptionColor(colorForProperty("caption-color", mCaptionColor));
		setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
		setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));
	}

}
