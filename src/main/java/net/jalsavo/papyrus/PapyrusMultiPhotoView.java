/*
 * Shows a set of photos as a horizontally paged strip with a page indicator below, and enlarges
 * the current photo to fill the host view when it is tapped. The photo list and its style come
 * from the object helper in setObject, which adds items under a layout lock and reloads once in
 * commitLayout. Both the inline pager and the full-screen pager use this view as data source and
 * delegate, drawing their pages from the same mPhotoArray. A hidden image view is moved to the
 * host view to animate the photo between its inline frame and the full host bounds in both
 * directions. The one tap recognizer moves between this view and the full-screen pager, so a tap
 * on either one enlarges or restores the photo.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKImageScrollView;
import net.jalsavo.basekit.BKImageView;
import net.jalsavo.basekit.BKPageScrollView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSText;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UITapGestureRecognizer;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusMultiPhotoView extends PapyrusObjectView implements BKPageScrollView.Delegate, BKPageScrollView.DataSource {
	/**
	 * Height of the page indicator strip, reserved both in getSizeWithHelper and in layoutSubviews
	 * so the measured size and the laid-out frames agree.
	 */
	private static float PAGECONROL_HEIGHT = DisplayUtils.DP2PX(20);

	/**
	 * Measures the space the view needs: the photo area, an optional outside caption, then an 8 dp
	 * gap and the page indicator. Taking DP2PX(8) as 8 px, photos of 300x200 and 250x240 with a 40
	 * px caption give 300 by 8+240+40 = 288, then 288+8+20 = 316.
	 */
	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
		ArrayList<PapyrusPhotoItem> photoItems = PapyrusPhotoItem.getPhotoItemsWithHelper(helper);
		Size size = helper.resolveSizeForProperty("content-size");
		
		// With no explicit content size, the photo area becomes the largest width and the largest
		// height over all photos, which need not come from the same photo.
		if (EmptySizeTest.isSizeEqual(0, 0, size)) {
			for (PapyrusPhotoItem photoItem: photoItems) {
				Size photoSize = PapyrusObjectView.getSizeForImageNamed(photoItem.getFilename(), helper);
				size.width = Math.max(size.width, photoSize.width);
				size.height = Math.max(size.height, photoSize.height);
			}
		}

		// An inner caption is drawn over the photo, so only an outside caption adds height.
		if (helper.boolValueForProperty("inner-caption", false) == false) {
			float captionHeight = helper.resolveLengthForProperty("caption-height");
			
			// A caption height of 0 means it is derived from the captions of the photos at the
			// measured width.
			if (captionHeight == 0) {
				captionHeight = PapyrusPhotoView.getCaptionHeightForPhotoItems(photoItems, size.width, helper);
			}
			if (captionHeight > 0) {
				size.height = DisplayUtils.DP2PX(8) + size.height + captionHeight;
			}

		}

		size.height = DisplayUtils.DP2PX(8) + size.height + PAGECONROL_HEIGHT;
		return size;
	}

	private NSText.NSTextAlignment mCaptionAlignment;
	private int mCaptionBackgroundColor;
	private int mCaptionColor;
	private UIFont mCaptionFont;
	private float mCaptionHeight;
	private int mDimColor;
	private BKView mDimView;
	private boolean mInnerCaption;
	/**
	 * Page of the full-screen pager to restore from; BaseKit.NotFound until the first enlargement.
	 */
	private int mLastPhotoIndex;
	/**
	 * While set, addPhotoItem and resetPhotoItems only change mPhotoArray and skip reloading the
	 * pagers; commitLayout clears it.
	 */
	private boolean mLockLayout;
	/**
	 * Full-screen pager, present only between the end of the enlarge animation and restorePhoto;
	 * null otherwise.
	 */
	private BKPageScrollView mMaximumPhotos;
	private PapyrusPageControl mPageControl;
	private ArrayList<PapyrusPhotoItem> mPhotoArray;
	private BKPageScrollView mPhotoList;
	/**
	 * Set from the start of the enlarge animation until restorePhoto, so it is true for a while
	 * before mMaximumPhotos exists.
	 */
	private boolean mPhotoMaximized;
	private float mPhotoSpacing;
	private UIView.UIViewContentMode mScaleMode;
	private int mSubcaptionColor;
	private UIFont mSubcaptionFont;
	private UITapGestureRecognizer mTapRecognizer;
	/**
	 * Image view used only for the enlarge and restore animations; hidden whenever no animation is
	 * running.
	 */
	private BKImageView mZoomingView;
	/**
	 * Caption shown over the full-screen pager; created and dropped together with mMaximumPhotos.
	 */
	private PapyrusCaptionView mCaptionView;

	public PapyrusMultiPhotoView(Context context, Rect frame) {
		super(context, frame);
	}
	
	private void addPhotoItem(PapyrusPhotoItem photoItem) {
		mPhotoArray.add(photoItem);
		
		// Under the layout lock only the append happens; setObject relies on this to reload once
		// for all items instead of once per item.
		if (mPhotoArray.size() > 0 && mLockLayout == false) {
			mPageControl.setNumberOfPages(mPhotoArray.size());
			mPhotoList.reloadData();
			mPhotoList.setCurrentPage(mPageControl.getCurrentPage(), false);
		}
	}
	
	/**
	 * Reloads the inline pager and page indicator after a locked batch, keeping the indicator's
	 * current page; with no items the pagers are left untouched, but the lock is still released.
	 */
	private void commitLayout() {
		if (mPhotoArray.size() > 0) {
			mPageControl.setNumberOfPages(mPhotoArray.size());
			mPhotoList.reloadData();
			mPhotoList.setCurrentPage(mPageControl.getCurrentPage(), false);
		}
		mLockLayout = false;
	}
	
	private void dimOutBackground() {
		ViewGroup hostView = getHostView();
		mDimView = new BKView(this.getContext(), UIView.getBounds(hostView));
		mDimView.setTouchResponder(this);
		// flexible width | flexible height
		mDimView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
		mDimView.setBackgroundColor(mDimColor);
		mDimView.setAlpha(0);
		
		// Inserting at the zooming view's index puts the dim view directly beneath it, so the
		// animating photo stays visible above the dimmed background.
		if (mZoomingView.getParent() == hostView) {
			hostView.addView(mDimView, hostView.indexOfChild(mZoomingView));
		} else {
			hostView.addView(mDimView);
		}
		
		BKAnimator.animateWithDuration(300, new Runnable() {
			public void run() {
				mDimView.setAlpha(1);
			}
		});
	}
	
	private void dimUpBackground() {
		// The local copy lets the completion remove the dim view that was faded out; mDimView is
		// cleared only if no newer dim view has replaced it during the 300 ms fade.
		final BKView dimView = mDimView;
		BKAnimator.animateWithDuration(300, new Runnable() {
			public void run() {
				dimView.setAlpha(0);
			}
		}, new RunBlock() {
			public void run(Object context) {
				dimView.removeFromSuperview();
				if (mDimView == dimView) {
					mDimView = null;
				}
			}
		});
	}
	
	private void dismissMaximizedPhoto() {
		mMaximumPhotos.removeFromSuperview();
		mCaptionView.removeFromSuperview();
		mMaximumPhotos.removeGestureRecognizer(mTapRecognizer);
		// Returning the recognizer to this view makes the next tap reach the inline pager again.
		this.addGestureRecognizer(mTapRecognizer);
		mCaptionView = null;
		mMaximumPhotos = null;
	}
		
	private void initTapRecognizer() {
		mTapRecognizer = new UITapGestureRecognizer();
		// With this view as delegate, gestureRecognizerShouldReceiveTouch decides which touches
		// reach the recognizer.
		mTapRecognizer.setDelegate(this);
		mTapRecognizer.setNumberOfTapsRequired(1);
		// The action is given as the string name of didTapWithGestureRecognizer, so renaming that
		// method means updating this string.
		mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
		this.addGestureRecognizer(mTapRecognizer);
	}
	
	private void lockLayout() {
		mLockLayout = true;
	}
	
	private void maximizePhoto() {
		// The starting frame and image are taken from the inline page currently shown, so the
		// animation begins exactly over that photo.
		final PapyrusPhotoView photoView = (PapyrusPhotoView)mPhotoList.getViewForPageAtIndex(mPhotoList.getCurrentPage());
		ViewGroup hostView = getHostView();
		// The zooming view is reparented to the host view so it can grow beyond this view's
		// bounds.
		if (mZoomingView.getParent() != null) {
			((ViewGroup)mZoomingView.getParent()).removeView(mZoomingView);
		}
		hostView.addView(mZoomingView);
		mZoomingView.lockLayout();
		// The inline frame is converted into host coordinates because the zooming view now lives
		// in the host view.
		mZoomingView.setFrame(UIView.convertRect(photoView.getFrame(), (View)photoView.getParent(), hostView));
		mZoomingView.setImage(photoView.getImage());
		mZoomingView.setScaleMode(mScaleMode);
		mZoomingView.commitLayout();
		mZoomingView.setHidden(false);
		// The inline pager is hidden so only the moving copy of the photo is seen.
		mPhotoList.setHidden(true);

		BKAnimator.animateWithDuration(300, new Runnable() {
			public void run() {
				mZoomingView.lockLayout();
				mZoomingView.setFrame(UIView.getBounds(getHostView()));
				mZoomingView.setScaleMode(mScaleMode);
				mZoomingView.commitLayout();
			}
		}, new RunBlock() {
			// On completion the moving copy is hidden and replaced by the real full-screen pager.
			public void run(Object context) {
				mZoomingView.setHidden(true);
				presentMaximizedPhoto();
			}
		});
		
		// This is set at once rather than when the animation ends, so a tap or back press during
		// the animation does not enlarge again; restoring waits for the enlarged pager.
		mPhotoMaximized = true;
		if (this.getDelegate() != null) {
			this.getDelegate().objectViewWillMaximizeContent(this);
		}
	}

	private void freezeBookView() {
		PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
		if (bookView != null) {
			bookView.setFrozen(true, true);
		}
	}
	
	private void unfreezeBookView() {
		PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
		if (bookView != null) {
			bookView.setFrozen(false, true);
		}
	}

	private void presentMaximizedPhoto() {
		ViewGroup hostView = getHostView();

		// The pager covers the whole host view, and each page is the size of the pager, so one
		// photo fills the screen.
		mMaximumPhotos = new BKPageScrollView(getContext(), UIView.getBounds(hostView));
		// flexible width | flexible height
		mMaximumPhotos.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
		mMaximumPhotos.setBackgroundColor(Color.TRANSPARENT);
		mMaximumPhotos.setDataSource(this);
		mMaximumPhotos.setDelegate(this);
		
		// Created with an empty frame and fully transparent; pageScrollViewDidMoveToPageAtIndex
		// sets its text, frame and fade-in.
		mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
		mCaptionView.setTextAlignment(mCaptionAlignment);
		mCaptionView.setCaptionFont(mCaptionFont);
		mCaptionView.setSubcaptionFont(mSubcaptionFont);
		mCaptionView.setCaptionColor(mCaptionColor);
		mCaptionView.setSubcaptionColor(mSubcaptionColor);
		mCaptionView.setBackgroundColor(mCaptionBackgroundColor);
		mCaptionView.setAlpha(0);
		mMaximumPhotos.addView(mCaptionView);
		
		mMaximumPhotos.setPageSize(mMaximumPhotos.getBounds().size());
		mMaximumPhotos.setPageSpacing(DisplayUtils.DP2PX(5));
		mMaximumPhotos.setTouchResponder(this);
		mMaximumPhotos.reloadData();
		// Opens on the same photo that was showing inline.
		mMaximumPhotos.setCurrentPage(mPhotoList.getCurrentPage(), false);
		hostView.addView(mMaximumPhotos);
		// The tap recognizer moves to the full-screen pager so a tap there restores the photo.
		this.removeGestureRecognizer(mTapRecognizer);
		mMaximumPhotos.addGestureRecognizer(mTapRecognizer);
	}
	
	/**
	 * Pages the inline pager has not loaded return null and are skipped; they get the current
	 * settings when pageScrollViewGetViewForPageAtIndex builds them.
	 */
	private void performBlockOnPhotoViews(RunBlock block) {
		for (int i = 0; i < mPhotoList.getNumberOfPages(); i++) {
			PapyrusPhotoView photoView = (PapyrusPhotoView)mPhotoList.getViewForPageAtIndex(i);
			if (photoView != null) {
				block.run(photoView);
			}
		}
	}

	private void resetPhotoItems() {
		mPhotoArray.clear();
		// The page indicator and the pager are only updated outside a layout lock; the current
		// page is not reset here.
		if (mLockLayout == false) {
			mPageControl.setNumberOfPages(mPhotoArray.size());
			mPhotoList.reloadData();
		}
	}

	private void restorePhoto() {
		// Starts from the image frame inside the full-screen page rather than the page frame, so a
		// zoomed or fitted image animates from where it is drawn.
		final BKImageScrollView photoView = (BKImageScrollView)mMaximumPhotos.getViewForPageAtIndex(mLastPhotoIndex);
		mZoomingView.lockLayout();
		mZoomingView.setFrame(UIView.convertRect(photoView.getImageFrame(), photoView, getHostView()));
		mZoomingView.setImage(photoView.getImage());
		mZoomingView.setScaleMode(mScaleMode);
		mZoomingView.commitLayout();
		mZoomingView.setHidden(false);
		// The inline pager is moved to the same page before its view is read, so the animation
		// ends over the matching inline photo.
		mPhotoList.setCurrentPage(mLastPhotoIndex, false);
		final PapyrusPhotoView inlineView = (PapyrusPhotoView)mPhotoList.getViewForPageAtIndex(mLastPhotoIndex);
		// Removes the full-screen pager before the animation, leaving only the zooming view on
		// screen.
		dismissMaximizedPhoto();
		BKAnimator.animateWithDuration(300, new Runnable() {
			public void run() {
				mZoomingView.lockLayout();
				mZoomingView.setFrame(UIView.convertRect(inlineView.getFrame(), (View)inlineView.getParent(), getHostView()));
				mZoomingView.setScaleMode(mScaleMode);
				mZoomingView.commitLayout();
			}
		}, new RunBlock() {
			public void run(Object context) {
				mZoomingView.setHidden(true);
				mPhotoList.setHidden(false);
			}
		});
		// Cleared at once, so a tap after this point enlarges again instead of restoring.
		mPhotoMaximized = false;
		if (this.getDelegate() != null) {
			this.getDelegate().objectViewDidRestoreContent(this);
		}
	}

	
	// override: PapyrusObjectView
	
	@Override
	public void didChangeTheme(final String theme)
	{
		super.didChangeTheme(theme);
		// Pushes the new theme to every loaded inline page; pages built later read it in
		// pageScrollViewGetViewForPageAtIndex.
		performBlockOnPhotoViews(new RunBlock() {
			public void run(Object context) {
				((PapyrusPhotoView)context).setTheme(theme);
			}
		});
	}
	
	/**
	 * The dim view and the enlarged pager are children of the host view, not of this view, so they
	 * are removed here when this view moves, once the window has done attaching or detaching the
	 * tree it is passing over.
	 */
	public void didMoveToSuperview() {
		post(new Runnable() {
			public void run() {
				if (mPhotoMaximized && mMaximumPhotos != null) {
					mMaximumPhotos.removeFromSuperview();
				}
				if (mDimView != null) {
					mDimView.removeFromSuperview();
					mDimView = null;
				}
			}
		});
	}
	
	/**
	 * Handles taps for both states: inline, a tap inside the photo list enlarges the photo;
	 * enlarged, it restores the inline view.
	 */
	public void didTapWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
		if (mPhotoMaximized == false) {
			Point pt = gestureRecognizer.getLocationInView(mPhotoList);
			// A tap inside the photo list is consumed even when enlargement is not allowed; only
			// taps outside it, such as on the page indicator, go to the superclass.
			if (this.mPhotoList.getBounds().contains(pt)) {
				if (canMaximizeContent()) {
					// The index is recorded before enlarging because restorePhoto and the
					// page-move callback read it.
					mLastPhotoIndex = mPhotoList.getCurrentPage();
					maximizePhoto();
					freezeBookView();
					dimOutBackground();
				}
				return;
			}
			super.didTapWithGestureRecognizer(gestureRecognizer);
		}
		else if (mMaximumPhotos != null) {
			restorePhoto();
			unfreezeBookView();
			dimUpBackground();
		}
	}
	
	/**
	 * Only tap recognizers are allowed to receive touches.
	 */
	public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent event)
	{
		if (gestureRecognizer instanceof UITapGestureRecognizer) {
			return true;
		}
		return false;
	}
	
	public NSText.NSTextAlignment getCaptionAlignment() {
		return mCaptionAlignment;
	}
	
	public int getCaptionColor() {
		return mCaptionColor;
	}
	
	public UIFont getCaptionFont() {
		return mCaptionFont;
	}

	public float getCaptionHeight() {
		return mCaptionHeight;
	}
	
	public int getDimColor() {
		return mDimColor;
	}
	
	
	// Methods from BKPageScrollViewDataSource
	
	public int getNumberOfPagesInPageScrollView(BKPageScrollView pageScrollView) {
		// Both pagers draw from mPhotoArray, so they always report the same page count.
		return mPhotoArray.size();
	}
	
	public UIView.UIViewContentMode getScaleMode() {
		return mScaleMode;
	}
	
	public int getSubcaptionColor() {
		return mSubcaptionColor;
	}
	
	public UIFont getSubcaptionFont() {
		return mSubcaptionFont;
	}

	public boolean handleBackPressed(boolean backKeyPressed)
	{
		if (mPhotoMaximized) {
			// restorePhoto() dismisses the maximized photo itself
			if (mMaximumPhotos != null) {
				restorePhoto();
				unfreezeBookView();
				dimUpBackground();
			}
			// The back press is consumed while enlarged even if the enlarge animation is still
			// running and nothing is restored.
			return true;
		}
		return super.handleBackPressed(backKeyPressed);
	}
	
	public void initAttributes() {
		super.initAttributes();
		
		mPhotoArray = new ArrayList<PapyrusPhotoItem>();
		// Defaults: white dim, black caption and subcaption, transparent caption background, 20 dp
		// page spacing, fit scaling and left-aligned captions.
		mDimColor = Color.argb(0xff, 0xff, 0xff, 0xff);
		mCaptionColor = Color.argb(0xff, 0, 0, 0);
		mSubcaptionColor = Color.argb(0xff, 0, 0, 0);
		mCaptionBackgroundColor = Color.TRANSPARENT;
		mPhotoSpacing = DisplayUtils.DP2PX(20);
		mScaleMode = UIView.UIViewContentMode.FIT;
		mCaptionAlignment = NSText.NSTextAlignment.Left;
		// marks "no photo index"
		mLastPhotoIndex = BaseKit.NotFound;
		
		initTapRecognizer();
	}
	
	public void initSubviews() {
		super.initSubviews();
		
		// Created with empty frames; layoutSubviews gives the list and indicator their real
		// frames.
		mPhotoList = new BKPageScrollView(this.getContext(), new Rect(0, 0, 0, 0));
		mPhotoList.setAutoresizingMask(UIViewAutoresizingNone);
		mPhotoList.setBackgroundColor(Color.TRANSPARENT);
		mPhotoList.setPageSpacing(mPhotoSpacing);
		mPhotoList.setDataSource(this);
		mPhotoList.setDelegate(this);
		this.addView(mPhotoList);
		
		mPageControl = new PapyrusPageControl(this.getContext(), new Rect(0, 0, 0, 0));
		mPageControl.setAutoresizingMask(UIViewAutoresizingNone);
		this.addView(mPageControl);
		
		mZoomingView = new BKImageView(this.getContext(), new Rect(0, 0, 0, 0));
		mZoomingView.setAutoresizingMask(UIViewAutoresizingNone);
		mZoomingView.setHidden(true);
		// Added hidden; maximizePhoto moves it to the host view when needed.
		this.addView(mZoomingView);
	}
	
	public boolean isInnerCaption() {
		return mInnerCaption;
	}
	
	public void layoutSubviews() {
		super.layoutSubviews();

		float photoListHeight;
		float pageControlWidth;
		float pageControlHeight;
		float pageControlY;
		Rect frame;
		
		pageControlWidth = this.getBounds().width;
		// The photo list gets the height left after the indicator and an 8 dp gap; a 316 px high
		// view with DP2PX(8) as 8 px gives 316-20-8 = 288.
		photoListHeight = this.getBounds().height - PAGECONROL_HEIGHT - DisplayUtils.DP2PX(8);
		
		if (mPhotoList.getBounds().equals(new Size(pageControlWidth, photoListHeight)) == false) {
			// The inline list is not resized while enlarged, which keeps its frame valid for the
			// restore animation.
			if (mPhotoMaximized == false) {
				frame = new Rect(0, 0, pageControlWidth, photoListHeight);
				mPhotoList.setFrame(frame);
				mPhotoList.setPageSize(new Size(pageControlWidth, photoListHeight));
			}
		}

		pageControlWidth = this.getBounds().width;
		pageControlHeight = PAGECONROL_HEIGHT;
		// The indicator is pinned to the bottom edge, spanning the full width.
		pageControlY = this.getBounds().height - pageControlHeight;
		
		if (mPageControl.getBounds().equals(new Size(pageControlWidth, pageControlHeight)) == false) {
			frame = new Rect(0, pageControlY, pageControlWidth, pageControlHeight);
			mPageControl.setFrame(frame);
		}
	}
	
	
	// BKPageScrollViewDelegate
	
	@Override
	public void pageScrollViewDidEndAnimation(BKPageScrollView pageScrollView) {
	}

	@Override
	public void pageScrollViewDidEndDragging(BKPageScrollView pageScrollView) {
	}

	@Override
	public void pageScrollViewDidLoadPageAtIndex(BKPageScrollView pageScrollView,
			int index) {
	}

	@Override
	public void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView pageScrollView,
			int index, boolean animated) {
		// The inline pager only keeps the page indicator in step; the full-screen pager also
		// updates the caption and zoom.
		if (pageScrollView == mPhotoList) {
			mPageControl.setCurrentPage(index);
		}
		else if (pageScrollView == mMaximumPhotos) {
			PapyrusPhotoItem photoItem = mPhotoArray.get(index);
			mCaptionView.setCaption(photoItem.getCaption());
			mCaptionView.setSubcaption(photoItem.getSubcaption());
			
			float y;
			float width;
			float height;
			
			// With no fixed caption height the caption is sized to fit its text within the pager
			// and pinned to the bottom; with a fixed height of 60 in an 800 px pager it spans the
			// full width at y = 740.
			if (mCaptionHeight == 0) {
				mCaptionView.setFrame(mMaximumPhotos.getBounds());
				mCaptionView.sizeToFit();
				y = mMaximumPhotos.getBounds().height - mCaptionView.getBounds().height;
				width = mCaptionView.getBounds().width;
				height = mCaptionView.getBounds().height;
			} else {
				y = mMaximumPhotos.getBounds().height - mCaptionHeight;
				width = mMaximumPhotos.getBounds().width;
				height = mCaptionHeight;
			}
			Rect frame = new Rect(0, y, width, height);
			mCaptionView.setFrame(frame);
			
			if (animated) {
				BKAnimator.animateWithDuration(200, new Runnable() {
					public void run() {
						mCaptionView.setAlpha(1.0f);
					}
				});
			}
			else {
				mCaptionView.setAlpha(1.0f);
			}
			
			// Pages loaded after the caption view may be drawn above it, so it is raised each
			// time.
			mMaximumPhotos.bringChildToFront(mCaptionView);
			
			// Moving away from a page resets its zoom to 1, so it is unzoomed when scrolled back
			// to; mLastPhotoIndex then follows the new page.
			if (mLastPhotoIndex != index && mLastPhotoIndex != BaseKit.NotFound) {
				BKImageScrollView scrollView = (BKImageScrollView)mMaximumPhotos.getViewForPageAtIndex(mLastPhotoIndex);
				if (scrollView != null) {
					scrollView.setZoomScale(1);
				}
				mLastPhotoIndex = index;
			}
		}
	}

	@Override
	public void pageScrollViewDidReachBeginOfFirstPage(
			BKPageScrollView pageScrollView) {
	}

	@Override
	public void pageScrollViewDidReachEndOfLastPage(
			BKPageScrollView pageScrollView) {
	}

	@Override
	public UIView pageScrollViewGetViewForPageAtIndex(
			BKPageScrollView pageScrollView, int index) {
		if (pageScrollView == mPhotoList) {
			// Inline page: a photo view sized to the list, carrying this view's caption, colour,
			// font and theme settings.
			final PapyrusPhotoView photoView = new PapyrusPhotoView(getContext(), mPhotoList.getBounds());
			final PapyrusPhotoItem photoItem = mPhotoArray.get(index);
			photoView.setDelegate(getDelegate());
			photoView.setImage(getImageNamed(photoItem.getFilename(), isImageDownloadable()));
			photoView.setScaleMode(mScaleMode);
			photoView.setCaptionAlignment(mCaptionAlignment);
			
			// When the image is not available at once, it is loaded and set later by the callback;
			// the default image fills the gap unless the callback has already set one.
			if (photoView.getImage() == null) {
				loadImageForName(photoItem.getFilename(), new RunBlock() {
					public void run(Object context) {
						UIImage image = (UIImage)context;
						photoView.setImage(image);
					}
				});
				
				if (photoView.getImage() == null) {
					photoView.setImage(getDefaultImage());
				}
			}
			
			photoView.setCaption(photoItem.getCaption());
			photoView.setSubcaption(photoItem.getSubcaption());
			photoView.setCaptionHeight(mCaptionHeight);
			photoView.setInnerCaption(mInnerCaption);
			photoView.setCaptionColor(mCaptionColor);
			photoView.setSubcaptionColor(mSubcaptionColor);
			photoView.setCaptionBackgroundColor(mCaptionBackgroundColor);
			photoView.setCaptionFont(mCaptionFont);
			photoView.setSubcaptionFont(mSubcaptionFont);
			if (this.getTheme() != null) {
				photoView.setTheme(this.getTheme());
			}
							
			return photoView;
		} else if (pageScrollView == mMaximumPhotos) {
			// Full-screen page: a zoomable image view limited to scales 1 through 6 and clipped to
			// the page.
			final BKImageScrollView photoView = new BKImageScrollView(this.getContext(), pageScrollView.getBounds());
			PapyrusPhotoItem photoItem = mPhotoArray.get(index);
			photoView.setImage(getImageNamed(photoItem.getFilename(), this.avoidsImageCaching()));
			photoView.setScaleMode(mScaleMode);
			photoView.setMinimumImageScale(1.0f);
			photoView.setMaximumImageScale(6.0f);
			photoView.setBackgroundColor(Color.TRANSPARENT);
			photoView.setClipsToBounds(true);
			
			if (photoView.getImage() == null) {
				loadImageForName(photoItem.getFilename(), new RunBlock() {
					public void run(Object context) {
						UIImage image = (UIImage)context;
						photoView.setImage(image);
					}
				});
				
				if (photoView.getImage() == null) {
					photoView.setImage(getDefaultImage());
				}
			}
			return photoView;
		}
		// Any other pager gets no view.
		return null;
	}

	@Override
	public void pageScrollViewWillBeginAnimation(BKPageScrollView pageScrollView) {
	}

	@Override
	public void pageScrollViewWillBeginDragging(BKPageScrollView pageScrollView) {
		// Dragging either pager fades out the caption; it is null in the inline state, and the
		// next page move fades it in again.
		BKAnimator.animateWithDuration(200, new Runnable() {
			public void run() {
				if (mCaptionView != null) {
					mCaptionView.setAlpha(0);
				}
			}
		});
	}

	@Override
	public void pageScrollViewWillUnloadPageAtIndex(
			BKPageScrollView pageScrollView, int index) {
	}

	
	public void release() {
		super.release();
		
		// If released while enlarged, the delegate is still told the content was restored,
		// balancing the earlier will-maximize call.
		if (mPhotoMaximized && this.getDelegate() != null) {
			this.getDelegate().objectViewDidRestoreContent(this);
		}
	}
	
	public void setCaptionAlignment(NSText.NSTextAlignment captionAlignment) {
		mCaptionAlignment = captionAlignment;
		// Each caption and style setter stores the value and pushes it to the loaded inline pages;
		// the full-screen caption view reads these fields only when it is created.
		performBlockOnPhotoViews(new RunBlock() {
			public void run(Object context) {
				((PapyrusPhotoView)context).setCaptionAlignment(mCaptionAlignment);
			}
		});
	}
	
	public void setCaptionBackgroundColor(int captionBackgroundColor) {
		mCaptionBackgroundColor = captionBackgroundColor;
		performBlockOnPhotoViews(new RunBlock() {
			public void run(Object context) {
				((PapyrusPhotoView)context).setCaptionBackgroundColor(mCaptionBackgroundColor);
			}
		});
	}
	
	public void setCaptionColor(int captionColor) {
		mCaptionColor = captionColor;
		performBlockOnPhotoViews(new RunBlock() {
			public void run(Object context) {
				((PapyrusPhotoView)context).setCaptionColor(mCaptionColor);
			}
		});
	}
	
	public void setCaptionFont(UIFont captionFont) {
		mCaptionFont = captionFont;
		performBlockOnPhotoViews(new RunBlock() {
			public void run(Object context) {
				((PapyrusPhotoView)context).setCaptionFont(mCaptionFont);
			}
		});
	}

	public void setCaptionHeight(float captionHeight) {
		// A height of 0 lets each photo view size its caption itself.
		mCaptionHeight = captionHeight;
		performBlockOnPhotoViews(new RunBlock() {
			public void run(Object context) {
				((PapyrusPhotoView)context).setCaptionHeight(mCaptionHeight);
			}
		});
	}

	public void setDimColor(int dimColor) {
		// Read only when dimOutBackground creates the dim view, so a change applies from the next
		// enlargement on.
		mDimColor = dimColor;
	}
	
	public void setInnerCaption(boolean innerCaption) {
		mInnerCaption = innerCaption;
		performBlockOnPhotoViews(new RunBlock() {
			public void run(Object context) {
				((PapyrusPhotoView)context).setInnerCaption(mInnerCaption);
			}
		});
	}
	
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);
		
		// All items are added under the lock, and commitLayout at the end reloads the pagers a
		// single time.
		this.lockLayout();
		ArrayList<PapyrusPhotoItem> photoItems = PapyrusPhotoItem.getPhotoItemsWithHelper(helper);
		for (PapyrusPhotoItem photoItem: photoItems) {
			this.addPhotoItem(photoItem);
		}
		
		this.setScaleMode(contentModeForProperty("scale-mode", mScaleMode));
		this.setDimColor(colorForProperty("dim-color", mDimColor));
		this.setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
		this.setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
		this.setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionAlignment));
		this.setCaptionHeight(floatValueForProperty("caption-height", 0));
		this.setInnerCaption(boolValueForProperty("inner-caption", false));
		this.setCaptionColor(colorForProperty("caption-color", mCaptionColor));
		// The subcaption colour falls back to the caption colour resolved on the line before.
		this.setSubcaptionColor(colorForProperty("subcaption-color", mCaptionColor));
		this.setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));
		
		// A caption height of 0 is replaced by one computed from the captions at the view's
		// current width.
		if (this.getCaptionHeight() == 0) {
			this.setCaptionHeight(PapyrusPhotoView.getCaptionHeightForPhotoItems(photoItems, this.getBounds().width, helper));
		}
		
		this.commitLayout();
	}
	
	public void setScaleMode(UIView.UIViewContentMode scaleMode) {
		mScaleMode = scaleMode;
		// Pages not yet loaded take the scale mode when they are built.
		performBlockOnPhotoViews(new RunBlock() {
			public void run(Object context) {
				((PapyrusPhotoView)context).setScaleMode(mScaleMode);
			}
		});
	}
	
	public void setSubcaptionColor(int subcaptionColor) {
		mSubcaptionColor = subcaptionColor;
		performBlockOnPhotoViews(new RunBlock() {
			public void run(Object context) {
				((PapyrusPhotoView)context).setSubcaptionColor(mSubcaptionColor);
			}
		});
	}
	
	public void setSubcaptionFont(UIFont subcaptionFont) {
		mSubcaptionFont = subcaptionFont;
		performBlockOnPhotoViews(new RunBlock() {
			public void run(Object context) {
				((PapyrusPhotoView)context).setSubcaptionFont(mSubcaptionFont);
			}
		});
	}
}
