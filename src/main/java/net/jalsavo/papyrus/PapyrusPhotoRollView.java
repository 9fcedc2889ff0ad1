/*
 * Shows an object's photos as a one-row strip of thumbnails. When a thumbnail is selected, it
 * grows into a full-screen pager of photos with a caption, drawn over a dimmed backdrop in the
 * host view. setObject fills mPhotoArray and the styling fields between lockLayout and
 * commitLayout. The class is data source and delegate for both the thumbnail BKTileView and the
 * full-screen BKPageScrollView, so both read mPhotoArray by the same index. Opening runs
 * tileViewDidSelectCellAtIndexPath, then maximizePhoto, then presentMaximizedPhoto after a 300 ms
 * zoom; a tap on the pager runs dismissMaximizedPhoto, restorePhoto and dimUpBackground to zoom
 * back into the strip. mPhotoMaximized, mLastThumbnailIndex and the single mTapRecognizer, which
 * moves between this view and the pager, carry the state along that path.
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
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSText;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.UITapGestureRecognizer;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusPhotoRollView extends PapyrusObjectView implements
        BKPageScrollView.DataSource, BKPageScrollView.Delegate,
        BKTileView.DataSource, BKTileView.Delegate {

    /**
     * Photos in display order. Tile indexes and page indexes both index straight into this list,
     * so it must hold at least as many entries as either view asks for.
     */
    private ArrayList<PapyrusPhotoItem> mPhotoArray;
    private BKTileView mThumbnailList;
    /**
     * While true, adding photos and changing tile size or spacing skip reloadData; commitLayout
     * does one reload and then clears it.
     */
    private boolean mLockLayout;
    /**
     * Full-host overlay made by dimOutBackground. dimUpBackground fades it and drops it, and
     * didMoveToSuperview removes any that is left.
     */
    private BKView mDimView;
    /**
     * Full-screen pager that exists only from presentMaximizedPhoto until dismissMaximizedPhoto,
     * and is null otherwise.
     */
    private BKPageScrollView mMaximumPhotos;
    /**
     * One reused image view that carries the zoom animation in both directions; it is hidden
     * whenever no zoom is running.
     */
    private BKImageView mZoomingView;
    /**
     * Set as soon as maximizePhoto starts, before the pager exists, and cleared at the start of
     * restorePhoto. Tap handling and release choose their path by it.
     */
    private boolean mPhotoMaximized;
    /**
     * Image frame of the current page in host coordinates, recorded by dismissMaximizedPhoto as
     * the starting frame for restorePhoto.
     */
    private Rect mLastPhotoFrame;
    /**
     * Page the pager last moved to, kept so that page's zoom can be reset when another page
     * becomes current; starts as BaseKit.NotFound.
     */
    private int mLastPhotoIndex;
    /**
     * Thumbnail index that opened the pager, and after a tap the page being closed. maximizePhoto
     * and restorePhoto both use it to find the cell and the photo.
     */
    private int mLastThumbnailIndex;
    private int mLastThumbnailOffset;
    /**
     * Thumbnail cell hidden while a zoom animation runs; the completion block shows it again and
     * clears this.
     */
    private UIView mLastThumbnailCell;
    /**
     * Disabled until the zoom-in completes. It sits on this view while minimized and on the pager
     * while maximized.
     */
    private UITapGestureRecognizer mTapRecognizer;
    private PapyrusCaptionView mCaptionView;
    private boolean mInnerCaption;
    /**
     * Fixed caption height for the pager; 0 means the caption is sized to fit its text.
     */
    private float mCaptionHeight;

    private int mDimColor;
    private UIView.UIViewContentMode mMaximizeScaleMode;
    private int mCaptionColor;
    private UIFont mCaptionFont;
    private int mSubcaptionColor;
    private UIFont mSubcaptionFont;
    private int mCaptionBackgroundColor;
    private NSText.NSTextAlignment mCaptionAlignment;

    /**
     * The list is never empty after an add, so only mLockLayout decides whether the tiles reload.
     * setObject locks first, so a batch of n photos costs one reload instead of n.
     */
    private void addPhotoItem(PapyrusPhotoItem photoItem) {
        mPhotoArray.add(photoItem);

        // 잠금이 아닌 상태면 다시 로드합니다.
        if (mPhotoArray.size() > 0 && !mLockLayout)
            mThumbnailList.reloadData();
    }

    /**
     * Unlike addPhotoItem, this reloads even though the list is now empty, so when unlocked the
     * tile view is told there are zero tiles.
     */
    private void resetPhotoItems() {
        mPhotoArray.clear();

        // 잠금이 아닌 상태면 다시 로드합니다.
        if (!mLockLayout)
            mThumbnailList.reloadData();
    }

    private void lockLayout() {
        mLockLayout = true;
    }

    /**
     * Ends a batch started by lockLayout with one reload, skipped when there are no photos. The
     * reload runs while the flag is still set, and the flag is cleared afterwards.
     */
    private void commitLayout() {
        // 잠금을 풀면서 한 번 다시 로드합니다.
        if (mPhotoArray.size() > 0)
            mThumbnailList.reloadData();

        mLockLayout = false;
    }

    /**
     * Per-photo width. An explicit photo-width wins. Otherwise it is the width property, or the
     * widest image when that is 0, divided by the photo count. Example: width 900 with 3 photos
     * gives 300; width 0 with images 400 and 600 wide over 2 photos gives 600 / 2 = 300. With no
     * photos the value is not divided, and with width 0 it stays 0.
     */
    private static float getPhotoWidthForItems(ArrayList<PapyrusPhotoItem> photoItems, PapyrusObjectHelper helper) {
        float photoWidth;

        photoWidth = helper.resolveLengthForProperty("photo-width");
        if (photoWidth > 0)
            return photoWidth;

        photoWidth = helper.resolveLengthForProperty("width");
        if (photoWidth == 0.0f) {
            for (PapyrusPhotoItem photoItem : photoItems) {
                Size imageSize;

                imageSize = helper.getSizeForImageNamed(photoItem.getFilename());
                photoWidth = Math.max(photoWidth, imageSize.width);
            }
        }

        if (photoItems.size() > 0)
            photoWidth /= (float) photoItems.size();

        return photoWidth;
    }

    /**
     * Tile size: the width comes from getPhotoWidthForItems and the height from the height
     * property. When height is 0, it becomes the smallest height any image reaches when scaled to
     * the photo width, and images 0 wide are skipped. Example: photo width 300 and images 600x400
     * and 300x300 give heights 200 and 300, so the height is 200.
     */
    private static Size getPhotoSizeForItems(ArrayList<PapyrusPhotoItem> photoItems, PapyrusObjectHelper helper) {
        float photoWidth = getPhotoWidthForItems(photoItems, helper);
        float photoHeight = helper.resolveLengthForProperty("height");
        Size photoSize = new Size(photoWidth, photoHeight);

        if (photoSize.height == 0.0f) {
            if (photoItems.size() > 0) {
                photoSize.height = Float.MAX_VALUE;

                for (PapyrusPhotoItem photoItem : photoItems) {
                    Size imageSize;
                    float imageWidth;
                    float imageHeight;

                    imageSize = getSizeForImageNamed(photoItem.getFilename(), helper);
                    imageWidth = imageSize.width;
                    if (imageWidth > 0) {
                        imageHeight = imageSize.height * photoWidth / imageWidth;
                        photoSize.height = Math.min(photoSize.height, imageHeight);
                    }
                }
            }

            // content-scale, default 1, applies only on this derived-height path. An explicit
            // height, and the width paired with it, are returned unscaled.
            float sizeRatio = helper.floatValueForProperty("content-scale", 1.0f);
            photoSize.width *= sizeRatio;
            photoSize.height *= sizeRatio;
        }

        return photoSize;
    }

    /**
     * Whole-view size from properties alone. A non-zero content-size is used as given. Otherwise
     * the height is the derived photo height, and the width is the width property, or photo width
     * times count when that is 0. Unless inner-caption is set, an outside caption plus an 8 dp gap
     * is added below. Example: photo-width 300, derived height 200, 3 photos and caption-height 40
     * give 900 by 200 + 8 dp + 40.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        Size contentSize = helper.resolveSizeForProperty("content-size");
        ArrayList<PapyrusPhotoItem> photoItems;

        // content-size가 (0, 0)이면 사진 크기로 계산합니다.
        if (EmptySizeTest.isSizeEqual(0.0f, 0.0f, contentSize)) {
            photoItems = PapyrusPhotoItem.getPhotoItemsWithHelper(helper);

            Size photoSize = getPhotoSizeForItems(photoItems, helper);

            // width
            float width = helper.resolveLengthForProperty("width");
            contentSize.width = width;

            // height
            contentSize.height = photoSize.height;
            if (width == 0.0f)
                contentSize.width = photoSize.width * (float) photoItems.size();
        }

        // 내부 캡션이 아닐경우만 처리한다.
        if (helper.boolValueForProperty("inner-caption", false) == false) {
            // An explicit caption-height wins. 0 falls back to a height measured for the content
            // width, and a measured 0 adds nothing.
            float captionHeight = helper.resolveLengthForProperty("caption-height");
            if (captionHeight == 0)
                captionHeight = getCaptionHeightInWidth(contentSize.width, helper);
            if (captionHeight > 0)
                contentSize.height = DisplayUtils.DP2PX(8.0f) + contentSize.height + captionHeight;
        }

        return contentSize;
    }

    public PapyrusPhotoRollView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Defaults that setObject may override: opaque white dim color, black captions on a
     * transparent background, FIT scaling in the pager and left-aligned captions. Both indexes
     * start as BaseKit.NotFound, so the first page move has no earlier page to reset.
     */
    @Override
    public void initAttributes() {
        super.initAttributes();

        mPhotoArray = new ArrayList<PapyrusPhotoItem>();
        mDimColor = Color.argb(255, 255, 255, 255);
        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 0, 0, 0);
        mCaptionBackgroundColor = Color.argb(0, 0, 0, 0);
        mMaximizeScaleMode = UIView.UIViewContentMode.FIT;
        mCaptionAlignment = NSText.NSTextAlignment.Left;
        mLastPhotoIndex = BaseKit.NotFound;
        mLastThumbnailIndex = BaseKit.NotFound;

        // 확대된 사진을 탭했을 때 사용할 recognizer를 만듭니다.
        initTapRecognizer();
    }

    /**
     * The tile view fills this view's bounds with one row and setNumberOfColumns(0). The zooming
     * view starts hidden with an empty frame and is moved into the host view when a zoom needs it.
     */
    @Override
    public void initSubviews() {
        super.initSubviews();

        // 썸네일 이미지의 UI를 만듭니다.
        mThumbnailList = new BKTileView(getContext(), getBounds());
        mThumbnailList.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mThumbnailList.setDataSource(this);
        mThumbnailList.setDelegate(this);
        mThumbnailList.setNumberOfRows(1);
        mThumbnailList.setNumberOfColumns(0);
        mThumbnailList.setBackgroundColor(Color.TRANSPARENT);
        mThumbnailList.setClipsToBounds(true);
        addView(mThumbnailList);

        // 확대된 이미지에 사용할 이미지뷰를 만듭니다.
        mZoomingView = new BKImageView(getContext(), new Rect(0, 0, 0, 0));
        mZoomingView.setAutoresizingMask(UIViewAutoresizingNone);
        mZoomingView.setHidden(true);
        addView(mZoomingView);
    }

    /**
     * Rebuilds the tiles on every layout pass, not only when data changes; while setObject holds
     * the lock, these reloads are skipped.
     */
    @Override
    public void layoutSubviews() {
        super.layoutSubviews();

        // 잠금이 아닌 상태면 다시 로드합니다.
        if (mPhotoArray.size() > 0 && !mLockLayout) {
            mThumbnailList.reloadData();
        }
    }

    /**
     * If the view is released while maximized, the delegate still gets
     * objectViewDidRestoreContent, matching the objectViewWillMaximizeContent sent by
     * maximizePhoto.
     */
    @Override
    public void release() {
        super.release();

        if (mPhotoMaximized && getDelegate() != null)
            getDelegate().objectViewDidRestoreContent(this);
    }

    /**
     * Freezes the enclosing book view, if there is one, while a photo is maximized;
     * unfreezeBookView undoes this after a tap closes the pager.
     */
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

    private float getMaximumCaptionHeight() {
        // 캡션 높이는 측정하지 않으므로 항상 0입니다.
        return 0.0f;
    }

    public int captionBackgroundColor() {
        return mCaptionBackgroundColor;
    }

    /**
     * A positive height from setCaptionHeight wins; otherwise the maximum caption height is used.
     */
    public float getCaptionHeight() {
        if (mCaptionHeight > 0)
            return mCaptionHeight;
        else
            return getMaximumCaptionHeight();
    }

    /**
     * Single-tap recognizer that starts disabled and names didTapWithGestureRecognizer as its
     * action by string, so that method must keep its name and signature.
     */
    private void initTapRecognizer() {
        mTapRecognizer = new UITapGestureRecognizer();
        mTapRecognizer.setDelegate(this);
        mTapRecognizer.setNumberOfTapsRequired(1);
        mTapRecognizer.setEnabled(false);
        mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        addGestureRecognizer(mTapRecognizer);
    }

    /**
     * Builds the full-screen pager over the host view once the zoom-in has finished. The caption
     * view starts transparent with an empty frame; pageScrollViewDidMoveToPageAtIndex later sizes
     * it, fills it and fades it in. The pager is loaded and moved to mLastThumbnailIndex without
     * animation before it is added to the host.
     */
    private void presentMaximizedPhoto() {
        final ViewGroup hostView = getHostView();

        mMaximumPhotos = new BKPageScrollView(getContext(), UIView.getBounds(hostView));
        mMaximumPhotos.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mMaximumPhotos.setBackgroundColor(Color.TRANSPARENT);
        mMaximumPhotos.setDataSource(this);
        mMaximumPhotos.setDelegate(this);

        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setAutoresizingMask(UIViewAutoresizingNone);
        mCaptionView.setTextAlignment(mCaptionAlignment);
        mCaptionView.setCaptionFont(mCaptionFont);
        mCaptionView.setSubcaptionFont(mSubcaptionFont);
        mCaptionView.setCaptionColor(mCaptionColor);
        mCaptionView.setSubcaptionColor(mSubcaptionColor);
        mCaptionView.setBackgroundColor(mCaptionBackgroundColor);
        mCaptionView.setAlpha(0.0f);
        mMaximumPhotos.addView(mCaptionView);

        mMaximumPhotos.setPageSpacing(DisplayUtils.DP2PX(5.0f));
        mMaximumPhotos.setTouchResponder(this);
        mMaximumPhotos.reloadData();
        mMaximumPhotos.setCurrentPage(mLastThumbnailIndex, false);

        UIView.addView(hostView, mMaximumPhotos);

        // The tap recognizer moves from this view to the pager, so a tap on the enlarged photo
        // closes it; dismissMaximizedPhoto moves it back.
        removeGestureRecognizer(mTapRecognizer);
        mMaximumPhotos.addGestureRecognizer(mTapRecognizer);
    }

    /*
    -------------------------------------------------------------------------------
    BKPageScrollView.DataSource 구현
    -------------------------------------------------------------------------------
    */
    @Override
    public int getNumberOfPagesInPageScrollView(BKPageScrollView pageScrollView) {
        return mPhotoArray.size();
    }

    /**
     * Builds a new zoomable page for the photo at pageIndex, scaled by mMaximizeScaleMode and
     * zoomable from 1x to 6x.
     */
    @Override
    public UIView pageScrollViewGetViewForPageAtIndex(BKPageScrollView pageScrollView, final int pageIndex) {
        final BKImageScrollView photoView = new BKImageScrollView(getContext(), pageScrollView.getBounds());
        final PapyrusPhotoItem photoItem = mPhotoArray.get(pageIndex);

        photoView.setImage(getImageNamed(photoItem.getFilename(), avoidsImageCaching()));
        photoView.setScaleMode(mMaximizeScaleMode);
        photoView.setMinimumImageScale(1.0f);
        photoView.setMaximumImageScale(6.0f);
        photoView.setBackgroundColor(Color.TRANSPARENT);
        photoView.setClipsToBounds(true);

        // When the image is not at hand, the default image shows until loadImageForName calls
        // back; the real image then replaces it on the captured page view.
        if (photoView.getImage() == null) {
            loadImageForName(photoItem.getFilename(), new RunBlock() {
                @Override
                public void run(Object result) {
                    final UIImage image = (UIImage) result;
                    photoView.setImage(image);
                }
            });

            photoView.setImage(getDefaultImage());
        }

        return photoView;
    }

    /*
    -------------------------------------------------------------------------------
    BKPageScrollView.Delegate 구현
    -------------------------------------------------------------------------------
    */
    @Override
    public void pageScrollViewWillBeginDragging(BKPageScrollView pageScrollView) {
        // 캡션에 페이드 효과를 넣습니다.
        BKAnimator.animateWithDuration(200, new Runnable() {
            @Override
            public void run() {
                // Hidden while a drag runs; pageScrollViewDidMoveToPageAtIndex fades it back in
                // once a page is reached.
                mCaptionView.setAlpha(0.0f);
            }
        });
    }

    @Override
    public void pageScrollViewDidEndDragging(BKPageScrollView pageScrollView) {

    }

    @Override
    public void pageScrollViewWillBeginAnimation(BKPageScrollView pageScrollView) {

    }

    @Override
    public void pageScrollViewDidEndAnimation(BKPageScrollView pageScrollView) {

    }

    /**
     * Runs each time the pager settles on a page. It fills the caption from that photo, pins it to
     * the pager's bottom edge and fades it in, then resets the zoom of the page that was current
     * before.
     */
    @Override
    public void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView pageScrollView, int pageIndex, boolean animated) {
        PapyrusPhotoItem photoItem = mPhotoArray.get(pageIndex);
        float y;
        float height;

        mCaptionView.setCaption(photoItem.getCaption());
        mCaptionView.setSubcaption(photoItem.getSubcaption());

        // With no fixed caption height, the caption is sized to fit its text within the pager
        // bounds; otherwise it spans the full width at mCaptionHeight. Either way, y puts its
        // bottom on the pager's bottom: pager height 1000 and caption height 120 give y = 880.
        if (mCaptionHeight == 0) {
            mCaptionView.setFrame(mMaximumPhotos.getBounds());
            mCaptionView.sizeToFit();
            y = mMaximumPhotos.getBounds().height - mCaptionView.getBounds().height;
        } else {
            mCaptionView.setFrame(new Rect(0, 0, mMaximumPhotos.getBounds().width, mCaptionHeight));
            y = mMaximumPhotos.getBounds().height - mCaptionHeight;
        }
        // Height is read back after sizing, so both branches build the final frame the same way.
        height = mCaptionView.getBounds().height;
        mCaptionView.setFrame(new Rect(0, y, mCaptionView.getBounds().width, height));
        // A move without animation shows the caption at once instead of fading it in over 200 ms.
        if (animated) {
            BKAnimator.animateWithDuration(200, new Runnable() {
                @Override
                public void run() {
                    mCaptionView.setAlpha(1.0f);
                }
            });
        } else
            mCaptionView.setAlpha(1.0f);

        // 캡션을 최상위로 올립니다.
        mMaximumPhotos.bringChildToFront(mCaptionView);

        // Only a real page change resets zoom. NotFound means there was no earlier page, and a
        // null view for the earlier page is skipped.
        if (mLastPhotoIndex != pageIndex) {
            if (mLastPhotoIndex != BaseKit.NotFound) {
                // 이전 사진을 축소시킵니다.
                BKImageScrollView photoScrollView = (BKImageScrollView) mMaximumPhotos.getViewForPageAtIndex(mLastPhotoIndex);
                if (photoScrollView != null) {
                    // zoom scale을 원복
                    photoScrollView.setZoomScale(1.0f);
                }
            }

            mLastPhotoIndex = pageIndex;
        }
    }

    @Override
    public void pageScrollViewDidLoadPageAtIndex(BKPageScrollView pageScrollView, int pageIndex) {

    }

    @Override
    public void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView pageScrollView, int pageIndex) {

    }

    @Override
    public void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView pageScrollView) {

    }

    @Override
    public void pageScrollViewDidReachEndOfLastPage(BKPageScrollView pageScrollView) {

    }

    /*
    -------------------------------------------------------------------------------
    BKTileView.DataSource 구현
    -------------------------------------------------------------------------------
    */
    @Override
    public int getNumberOfTilesInTileView(BKTileView tileView) {
        return mPhotoArray.size();
    }

    /**
     * Builds a fresh thumbnail cell with FILL scaling at the tile size; lockLayout and
     * commitLayout batch the image and mode changes into one layout.
     */
    @Override
    public UIView tileViewGetCellForTileAtIndex(BKTileView tileView, int tileIndex) {
        final BKImageView cell = new BKImageView(getContext());
        final PapyrusPhotoItem photoItem = mPhotoArray.get(tileIndex);

        cell.lockLayout();
        cell.setImage(getThumbnailImageNamed(photoItem.getFilename(), mThumbnailList.getTileSize()));
        cell.setScaleMode(UIView.UIViewContentMode.FILL);
        // When there is no thumbnail yet, the full image is requested with loadImageForName. Its
        // callback ignores the loaded result and asks for the thumbnail again. Until then, the
        // default-image property gives the placeholder.
        if (cell.getImage() == null) {
            loadImageForName(photoItem.getFilename(), new RunBlock() {
                @Override
                public void run(Object result) {
                    final UIImage thumbImage = getThumbnailImageNamed(photoItem.getFilename(), mThumbnailList.getTileSize());
                    cell.setImage(thumbImage);
                }
            });

            if (cell.getImage() == null)
                cell.setImage(thumbnailImageForProperty("default-image", mThumbnailList.getTileSize()));
        }
        cell.commitLayout();

        return cell;
    }

    @Override
    public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

    }

    @Override
    public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

    }

    @Override
    public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

    }

    @Override
    public UIView getViewForHeaderInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public UIView getHiddenViewForHeaderInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public UIView getViewForFooterInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public UIView getHiddenViewForFooterInTileView(BKTileView tileView) {
        return null;
    }

    /*
    ----------------------------------------------------------------------------
    BKTileView.Delegate 구현
    ----------------------------------------------------------------------------
    */
    @Override
    public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        return true;
    }

    @Override
    public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        // Opens the pager for the tapped thumbnail unless one is already open or
        // canMaximizeContent refuses. Only the column is used, since the strip has a single row.
        if (!mPhotoMaximized && canMaximizeContent()) {
            Point offset = new Point(0.0f, 0.0f);
            mThumbnailList.getIndexPathForTileAtPoint(offset);

            mLastThumbnailOffset = indexPath.column;
            mLastThumbnailIndex = indexPath.column;
            // Order matters: maximizePhoto adds mZoomingView to the host first, so
            // dimOutBackground can then place the dim view beneath it.
            maximizePhoto();
            freezeBookView();
            dimOutBackground();
        }
    }

    @Override
    public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

    }

    @Override
    public void tileViewDidRequestToRefresh(BKTileView tileView) {

    }

    /*
    -------------------------------------------------------------------------------
    Utilities
    -------------------------------------------------------------------------------
    */
    private void maximizePhoto() {
        // Starts the zoom-in. mZoomingView is laid over the tapped cell's frame in host
        // coordinates with FILL and the cell is hidden; over 300 ms the view grows to the host
        // bounds and switches to mMaximizeScaleMode.
        final ViewGroup hostView = getHostView();
        // Row is 0 because the strip has one row; the column is the photo index.
        final BKTileView.IndexPath thumbIndexPath = new BKTileView.IndexPath(0, mLastThumbnailIndex);
        final BKImageView cell = (BKImageView) mThumbnailList.getCellForTileAtIndexPath(thumbIndexPath);
        final PapyrusPhotoItem photoItem = mPhotoArray.get(mLastThumbnailIndex);

        mZoomingView.setFrame(UIView.convertRect(cell.getFrame(), ((View) cell.getParent()), hostView));
        mZoomingView.setImage(getImageNamed(photoItem.getFilename(), avoidsImageCaching()));
        mZoomingView.setScaleMode(UIView.UIViewContentMode.FILL);
        mZoomingView.setHidden(false);

        UIView.addView(hostView, mZoomingView);

        mLastThumbnailCell = cell;
        cell.setHidden(true);

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                mZoomingView.lockLayout();
                mZoomingView.setFrame(UIView.getBounds(hostView));
                mZoomingView.setScaleMode(mMaximizeScaleMode);
                mZoomingView.commitLayout();
            }
        }, new RunBlock() {
            @Override
            public void run(Object context) {
                // When the zoom ends, the zooming view is hidden, the thumbnail shown again and
                // taps enabled, and then the real pager is built over the host.
                mZoomingView.setHidden(true);

                UIView.setHidden(mLastThumbnailCell, false);
                mTapRecognizer.setEnabled(true);

                presentMaximizedPhoto();

                mLastThumbnailCell = null;
            }
        });

        // Set right away, not in the completion, so tileViewDidSelectCellAtIndexPath ignores a
        // second selection during the 300 ms animation, even though mMaximumPhotos is still null.
        mPhotoMaximized = true;

        // delegate 핸들러 호출
        if (getDelegate() != null)
            getDelegate().objectViewWillMaximizeContent(this);
    }

    /**
     * Tears down the pager after recording where the current photo is drawn, so restorePhoto can
     * start its zoom-out from that frame. The pager must exist, and mLastThumbnailIndex must name
     * a page it currently holds.
     */
    private void dismissMaximizedPhoto() {
        ViewGroup hostView = getHostView();
        BKImageScrollView photoScrollView = (BKImageScrollView) mMaximumPhotos.getViewForPageAtIndex(mLastThumbnailIndex);

        mLastPhotoFrame = photoScrollView.convertRect(photoScrollView.getImageFrame(), hostView);
        mMaximumPhotos.setTouchResponder(null);
        mMaximumPhotos.removeFromSuperview();
        mMaximumPhotos.removeGestureRecognizer(mTapRecognizer);
        // The tap recognizer returns to this view, where restorePhoto's completion disables it.
        addGestureRecognizer(mTapRecognizer);

        mCaptionView = null;
        mMaximumPhotos = null;
    }

    /**
     * Reverses maximizePhoto. mZoomingView starts at the saved photo frame with mMaximizeScaleMode
     * and shrinks over 300 ms onto the thumbnail cell with FILL; afterwards the cell is shown and
     * taps are disabled.
     */
    private void restorePhoto() {
        final ViewGroup hostView = getHostView();
        final BKTileView.IndexPath thumbIndexPath = new BKTileView.IndexPath(0, mLastThumbnailIndex);
        final BKImageView cell = (BKImageView) mThumbnailList.getCellForTileAtIndexPath(thumbIndexPath);
        final PapyrusPhotoItem photoItem = mPhotoArray.get(mLastThumbnailIndex);

        mZoomingView.lockLayout();
        mZoomingView.setFrame(mLastPhotoFrame);
        mZoomingView.setImage(getImageNamed(photoItem.getFilename(), avoidsImageCaching()));
        mZoomingView.setScaleMode(mMaximizeScaleMode);
        mZoomingView.setHidden(false);
        mZoomingView.commitLayout();

        mLastThumbnailCell = cell;
        UIView.setHidden(cell, true);

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                mZoomingView.lockLayout();
                mZoomingView.setFrame(UIView.convertRect(cell.getFrame(), ((View) cell.getParent()), hostView));
                mZoomingView.setScaleMode(UIView.UIViewContentMode.FILL);
                mZoomingView.commitLayout();
            }
        }, new RunBlock() {
            @Override
            public void run(Object context) {
                mZoomingView.setHidden(true);

                UIView.setHidden(mLastThumbnailCell, false);

                mTapRecognizer.setEnabled(false);

                mLastThumbnailCell = null;
            }
        });

        // Cleared before the animation ends, and the delegate is told right away that the content
        // is restored.
        mPhotoMaximized = false;

        // delegate 핸들러 호출
        if (getDelegate() != null)
            getDelegate().objectViewDidRestoreContent(this);
    }

    /**
     * Covers the whole host with a dim view that has this view as its touch responder and fades
     * from transparent to mDimColor over 500 ms.
     */
    private void dimOutBackground() {
        final ViewGroup hostView = getHostView();

        // 어둡게 처리할 뷰를 화면 전체에 나타나도록 처리
        mDimView = new BKView(getContext(), UIView.getBounds(hostView));
        mDimView.setTouchResponder(this);
        mDimView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mDimView.setBackgroundColor(mDimColor);
        mDimView.setAlpha(0.0f);

        UIView.addView(hostView, mDimView);
        // When the zooming view is already in the host, the dim view is placed at the zooming
        // view's index, so the growing photo stays drawn above it.
        if (mZoomingView.getParent() == hostView)
            UIView.addView(hostView, mDimView, hostView.indexOfChild(mZoomingView));

        // 배경을 서서히 어둡게 합니다.
        BKAnimator.animateWithDuration(500, new Runnable() {
            @Override
            public void run() {
                mDimView.setAlpha(1.0f);
            }
        });
    }

    private void dimUpBackground() {
        // 배경을 서서히 밝게 한 뒤 어둡게 한 뷰를 제거합니다.
        final BKView dimView = mDimView;
        // The dim view is captured in a local, so both the fade and the removal act on this one
        // view.
        BKAnimator.animateWithDuration(500, new Runnable() {
            @Override
            public void run() {
                dimView.setAlpha(0.0f);
            }
        }, new RunBlock() {
            @Override
            public void run(Object context) {
                // The dim view is dropped only after the fade-out ends. A new dim-out started
                // during the fade keeps its own view and reference.
                dimView.removeFromSuperview();
                if (mDimView == dimView)
                    mDimView = null;
            }
        });
    }

    @Override
    public void didMoveToSuperview() {
        // 확대된 사진 화면과 어둡게 처리한 뷰를 제거합니다.
        // The window's pass over the tree is left to finish first.
        post(new Runnable() {
            public void run() {
                if (mPhotoMaximized && mMaximumPhotos != null)
                    mMaximumPhotos.removeFromSuperview();

                if (mDimView != null) {
                    mDimView.removeFromSuperview();
                    mDimView = null;
                }
            }
        });
    }

    @Override
    public void didTapWithGestureRecognizer(UIGestureRecognizer recognizer) {
        // While maximized, a tap closes the pager back to the thumbnail of the page now showing,
        // which may differ from the one that was opened. The tile is first scrolled into view
        // without animation so restorePhoto has a cell to aim at. Other taps go to the superclass.
        if (mPhotoMaximized) {
            int photoIndex = mMaximumPhotos.getCurrentPage();
            BKTileView.IndexPath thumbnailIndexPath = new BKTileView.IndexPath(0, photoIndex);
            mThumbnailList.scrollTileAtIndexPathToVisible(thumbnailIndexPath, false);

            mLastThumbnailIndex = mMaximumPhotos.getCurrentPage();

            // dismissMaximizedPhoto must run before restorePhoto, because it records
            // mLastPhotoFrame, the starting frame restorePhoto reads.
            dismissMaximizedPhoto();
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
        } else {
            super.didTapWithGestureRecognizer(recognizer);
        }
    }

    /*
    -------------------------------------------------------------------------------
    Scroll view delegate 구현
    -------------------------------------------------------------------------------
    */
    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {

    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {

    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {

    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {

    }

    /*
    -------------------------------------------------------------------------------
    UIGestureRecognizer.Delegate 구현
    -------------------------------------------------------------------------------
    */
    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer recognizer, MotionEvent event) {
        // The tap recognizer takes every touch, whether it sits on this view or on the pager;
        // other recognizers follow the superclass rule.
        if (recognizer == mTapRecognizer)
            return true;

        return super.gestureRecognizerShouldReceiveTouch(recognizer, event);
    }

    /*
    -------------------------------------------------------------------------------
    Theme
    -------------------------------------------------------------------------------
    */
    @Override
    public void didChangeTheme(String identifier) {
        super.didChangeTheme(identifier);

        String backgroundColor = getObject().valueForProperty("caption-background-color");

        // The caption view takes the new theme only for an outside caption, only while the pager
        // is open, and only when caption-background-color is empty.
        if (mInnerCaption == false) {
            if (backgroundColor.length() == 0 && mCaptionView != null)
                mCaptionView.setTheme(identifier);
        }
    }

    /*
    -------------------------------------------------------------------------------
    Accessors
    -------------------------------------------------------------------------------
    */
    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    /**
     * Within this class only didChangeTheme reads this; the static sizing reads the inner-caption
     * property directly.
     */
    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;
    }

    public void setCaptionBackgroundColor(int captionBackgroundColor) {
        mCaptionBackgroundColor = captionBackgroundColor;
    }

    /**
     * 0 lets the caption size itself to its text; a positive value fixes its height in the pager
     * and in getCaptionHeight.
     */
    public void setCaptionHeight(float captionHeight) {
        mCaptionHeight = captionHeight;
    }

    @Override
    public int getDimColor() {
        return mDimColor;
    }

    public void setDimColor(int dimColor) {
        mDimColor = dimColor;
    }

    public Size getPhotoSize() {
        // Photo size and spacing live on the tile view rather than in fields, so these read back
        // whatever the tile view holds.
        return mThumbnailList.getTileSize();
    }

    public void setPhotoSize(Size photoSize) {
        // setObject calls this inside its lock, so the reload here is skipped and commitLayout
        // does the single reload.
        mThumbnailList.setTileSize(photoSize);

        // 잠금이 아닌 상태면 다시 로드합니다.
        if (mPhotoArray.size() > 0 && !mLockLayout)
            mThumbnailList.reloadData();
    }

    public float getPhotoSpacing() {
        return mThumbnailList.getTileSpacing();
    }

    public void setPhotoSpacing(float photoSpacing) {
        mThumbnailList.setTileSpacing(photoSpacing);

        // 잠금이 아닌 상태면 다시 로드합니다.
        if (mPhotoArray.size() > 0 && !mLockLayout)
            mThumbnailList.reloadData();
    }

    public UIView.UIViewContentMode getMaximizeScaleMode() {
        return mMaximizeScaleMode;
    }

    public void setMaximizeScaleMode(UIView.UIViewContentMode maximizeScaleMode) {
        // Read only when a pager page is built or a zoom runs, so a change shows on the next
        // maximize.
        mMaximizeScaleMode = maximizeScaleMode;
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public void setCaptionColor(int captionColor) {
        // Caption colors, fonts, alignment and background are copied into the caption view only
        // when presentMaximizedPhoto builds it, so changes apply from the next maximize.
        mCaptionColor = captionColor;
    }

    public UIFont getCaptionFont() {
        return mCaptionFont;
    }

    public void setCaptionFont(UIFont captionFont) {
        mCaptionFont = captionFont;
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public void setSubcaptionColor(int subcaptionColor) {
        mSubcaptionColor = subcaptionColor;
    }

    public UIFont getSubcaptionFont() {
        return mSubcaptionFont;
    }

    public void setSubcaptionFont(UIFont subcaptionFont) {
        mSubcaptionFont = subcaptionFont;
    }

    public NSText.NSTextAlignment getCaptionAlignment() {
        return mCaptionAlignment;
    }

    public void setCaptionAlignment(NSText.NSTextAlignment captionAlignment) {
        mCaptionAlignment = captionAlignment;
    }

    /*
    -------------------------------------------------------------------------------
    PapyrusObjectView 구현
    -------------------------------------------------------------------------------
    */
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // Binds the object's properties: photos, tile size and spacing, pager scale mode, dim
        // color and caption styling. Scale mode, dim color, alignment and colors pass the
        // initAttributes values as fallbacks. Everything runs under the lock, so photo adds and
        // geometry setters skip their reloads and commitLayout reloads once.
        super.setObject(object, helper);

        // convenience layout lock
        lockLayout();

        // The same items fill the list and feed the size calculation, so the tile size is derived
        // from the photos shown.
        ArrayList<PapyrusPhotoItem> photoItems = PapyrusPhotoItem.getPhotoItemsWithHelper(helper);
        for (PapyrusPhotoItem photoItem : photoItems)
            addPhotoItem(photoItem);

        setPhotoSize(getPhotoSizeForItems(photoItems, helper));
        setPhotoSpacing(helper.resolveLengthForProperty("photo-spacing"));

        setMaximizeScaleMode(contentModeForProperty("maximize-scale-mode", mMaximizeScaleMode));
        setDimColor(colorForProperty("dim-color", mDimColor));

        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionAlignment));

        setCaptionHeight(floatValueForProperty("caption-height", 0.0f));
        setInnerCaption(boolValueForProperty("inner-caption", false));

        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));

        // convenience layout unlock
        commitLayout();
    }
}
