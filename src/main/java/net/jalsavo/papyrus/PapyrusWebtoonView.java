/*
 * Shows a vertical strip of images named by the object's image-1, image-2, ... properties inside a
 * scroll view. reloadData builds the name list, per-index slots for views and retained images, and
 * stacked frames whose heights come from a fixed ratio or from each image's own size. It then sets
 * the scroll content size and loads the images in the visible index range. Every scroll recomputes
 * that range, creating views for newly visible indices and, unless offscreen images are kept,
 * removing the rest. Images are decoded in a background operation and applied on the main thread
 * only if their slot still holds the same view.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.basekit.BKScrollView;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusWebtoonView extends PapyrusObjectView implements UIScrollView.Delegate {
    /**
     * True only when "lazy-loading" is explicitly false; it selects didLoadObject instead of
     * didActivate as the moment reloadData runs.
     */
    private boolean mLoadsImmediately;
    /**
     * When set, loadVisibleImages treats every index as visible, so the whole strip is loaded at
     * once.
     */
    private boolean mEagerLoading;
    /**
     * When false, images that leave the visible range are unloaded to save memory; it defaults to
     * true from the "keeps-offscreen-images" property.
     */
    private boolean mKeepsOffscreenImages;
    /**
     * Height-to-width ratio applied to every image; 0 or less means each image's own ratio is
     * used.
     */
    private float mImageRatio;
    private BKScrollView mScrollView;
    /**
     * mImageArray, mImageRects, mImageViews and mImagePool are indexed in parallel by image
     * position.
     */
    private ArrayList<String> mImageArray;
    private ArrayList<Rect> mImageRects;
    // Empty until the images are first loaded, so a page released before its webtoon was ever
    // activated has nothing to release.
    private ArrayList<UIImage> mImagePool = new ArrayList<>();
    /**
     * A null entry means no view exists for that index, which is what loadVisibleImages tests
     * before creating one.
     */
    private ArrayList<UIImageView> mImageViews;
    /**
     * Width of the view by the bottom of the last frame, recomputed by recalcContentSize.
     */
    private Size mContentSize;

    public PapyrusWebtoonView(Context context, Rect frame)
    {
        super(context, frame);
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame)
    {
        // The object takes no size from its description and always reports 0 x 0.
        return new Size(0, 0);
    }

    //-------------------------------------------------------------------------
    // MARK: - Load Data
    //-------------------------------------------------------------------------

    public void buildImageArray()
    {
        // 웹툰 이미지를 배열로 만들어서 순차적으로 처리할 수 있게 한다.
        // 이미지는 image-1, image-2, ... 속성에서 빈 값이 나올 때까지 읽는다.
        mImageArray = new ArrayList<>();
        // Reading stops at the first missing or empty property, so image-1, image-2, image-4
        // yields two names, and a missing image-1 gives an empty strip.
        for (int i = 1; true; i++) {
            String image = valueForProperty(String.format("image-%d", i), null);
            if (image == null || image.length() == 0)
                break;
            mImageArray.add(image);
        }
    }

    public void buildImageRects()
    {
        // 1) 고정 비율이 없으면 index 번째 이미지의 크기로 가로 세로 비율을 구한다.
        // 2) 비율로 높이를 계산하고, 이전 이미지 아래에 이어지는 위치 Rect를 생성한다.
        mImageRects = new ArrayList<>();
        float y = 0;
        for (int index = 0; index < mImageArray.size(); index++) {
            // Each frame spans the full view width, rounded up, and its height is width times
            // ratio, rounded by PXROUND and then up; for example, a 360px width with ratio 1.5
            // gives a 540px frame starting where the previous one ended.
            float ratio = mImageRatio > 0 ? mImageRatio : getImageRatioAtIndex(index);
            float width = (float) Math.ceil(getBounds().width);
            float height = (float) Math.ceil(DisplayUtils.PXROUND(getBounds().width * ratio));
            mImageRects.add(new Rect(0, y, width, height));
            y += height;
        }
    }

    public void buildImageViews()
    {
        mImageViews = new ArrayList<>();
        // Both slot lists are filled with nulls to the image count so that later set(index, ...)
        // calls stay in range.
        mImagePool = new ArrayList<>();
        for (int i = 0; i < mImageArray.size(); i++) {
            mImageViews.add(null);
            mImagePool.add(null);
        }
    }

    public boolean loadsImmediately() {
        return mLoadsImmediately;
    }

    public boolean isEagerLoading() {
        return mEagerLoading;
    }

    public boolean keepsOffscreenImages() {
        return mKeepsOffscreenImages;
    }

    //-------------------------------------------------------------------------
    // MARK: - Event Handler
    //-------------------------------------------------------------------------

    @Override
    public void didActivate()
    {
        super.didActivate();
        // lazy-loading이 설정된 경우, 활성화 시점에 웹툰 이미지를 로딩
        if (!mLoadsImmediately) {
            reloadData();
        }
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.didLoadObject(object, helper);
        // 웹툰 이미지를 미리 로딩
        if (mLoadsImmediately) {
            reloadData();
        }
    }

    //-------------------------------------------------------------------------
    // MARK: - Instance
    //-------------------------------------------------------------------------

    public float getImageRatio() {
        return mImageRatio;
    }

    public float getImageRatioAtIndex(int index)
    {
        // Ratio is height divided by width of the named resource, so a 720 x 2160 image gives 3.0;
        // a non-positive width leaves 0, which gives that image a zero-height frame.
        float ratio = 0;

        String image = NSArray.getStringAtIndex(mImageArray, index);
        Size size = getResourceLoader().getSizeForImageNamed(image);
        if (size.width > 0)
            ratio = size.height / size.width;

        return ratio;
    }

    public void setImageRatio(float imageRatio) {
        mImageRatio = imageRatio;
    }

    public void setEagerLoading(boolean eagerLoading) {
        mEagerLoading = eagerLoading;
    }

    public void setKeepsOffscreenImages(boolean keepsOffscreenImages) {
        mKeepsOffscreenImages = keepsOffscreenImages;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);
        // A missing "image-ratio" yields 0, so each image's own size decides its height.
        setImageRatio(floatValueForProperty("image-ratio", 0.0F));
        setEagerLoading(boolValueForProperty("eager-loading", false));
        setKeepsOffscreenImages(boolValueForProperty("keeps-offscreen-images", true));
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
    }

    //-------------------------------------------------------------------------
    // MARK: - Property Accessors
    //-------------------------------------------------------------------------

    public int getMinIndexVisible()
    {
        // Finds the first frame whose bottom lies below the scroll offset and steps back one index
        // as a margin; with 500px frames and offset 1200, index 2 (bottom 1500) matches and 1 is
        // returned, and an empty strip gives 0.
        int minIndex = 0;
        for (int index = 0; index < mImageArray.size(); index++) {
            Rect rect = mImageRects.get(index);
            if (rect.y + rect.height > mScrollView.getContentOffset().y) {
                minIndex = index > 0 ? index - 1 : 0;
                break;
            }
        }
        return minIndex;
    }

    public int getMaxIndexVisible()
    {
        // Scans from the last frame upward for the first one starting above the viewport's bottom
        // and adds one as a margin, clamped to the last index; with five 500px frames, offset 1200
        // and height 800, index 3 (y 1500 < 2000) matches and 4 is returned.
        int maxIndex = 0;
        for (int index = 0; index < mImageArray.size(); index++) {
            int reverse_index = mImageRects.size() - index - 1;
            Rect rect = mImageRects.get(reverse_index);
            if (rect.y < mScrollView.getContentOffset().y + mScrollView.getBounds().height) {
                maxIndex = reverse_index + 1 < mImageRects.size() ? reverse_index + 1 : mImageArray.size() - 1;
                break;
            }
        }
        return maxIndex;
    }

    //-------------------------------------------------------------------------
    // MARK: - Loading Data
    //-------------------------------------------------------------------------

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The scroll view fills this view, resizes with it, stays transparent and reports
        // scrolling back here.
        mScrollView = new BKScrollView(getContext(), getBounds());
        mScrollView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        mScrollView.setDelegate(this);
        addView(mScrollView);
    }

    public void reloadData()
    {
        // 이미지 로딩은 별도의 작업으로 처리하고,
        // content size는 이미지 로딩 전에 전체 이미지 기준으로 세팅한다.
        buildImageArray();
        // The slots are built right after the names, because buildImageRects and loadVisibleImages
        // index by the name count; the content size is set before any image arrives, since the
        // frames come from ratios rather than loaded pixels.
        buildImageViews();
        buildImageRects();

        recalcContentSize();
        updateContentSize();

        loadVisibleImages();
    }

    public void recalcContentSize()
    {
        // With no images, a zero rect stands in, so the content height becomes 0.
        Rect lastImageRect = (Rect) NSArray.getLastObject(mImageRects);
        if (lastImageRect == null)
            lastImageRect = new Rect(0, 0, 0, 0);
        mContentSize = new Size(getBounds().width, lastImageRect.y + lastImageRect.height);
    }

    public void updateContentSize()
    {
        mScrollView.setContentSize(mContentSize);
    }

    public void loadVisibleImages()
    {
        // In eager mode the range is 0 to the last index; for an empty strip this becomes 0 to -1
        // and nothing is loaded.
        int minIndex = mEagerLoading ? 0 : getMinIndexVisible();
        int maxIndex = mEagerLoading ? mImageViews.size() - 1 : getMaxIndexVisible();

        for (int index = 0; index < mImageArray.size(); index++) {
            UIImageView imageView = mImageViews.get(index);
            // Inside the range, only missing views are created, so repeated scroll events do not
            // reload an index; outside it, only existing views are removed, and only when
            // offscreen images are not kept.
            if (index >= minIndex && index <= maxIndex) {
                // 보이는 이미지는 로딩이 되도록한다.
                if (imageView == null) {
                    // 이미지가 없으면, 로딩을 시도한다.
                    loadImageAtIndex(index);
                }
            } else {
                // 보이지 않는 이미지는
                if (imageView != null && !mKeepsOffscreenImages) {
                    // 만약 이미지가 화면에 표현되지 않는다면, 삭제하고 메모리를 절약하도록 한다.
                    unloadImageAtIndex(index);
                }
            }
        }
    }

    public void loadImageAtIndex(int index)
    {
        // index 위치에 있는 이미지를 로딩한다.
        UIImageView imageView = new UIImageView(getContext());
        // The view gets its frame and joins the scroll view before its image arrives, and storing
        // it in its slot marks the index as loaded and gives the background callback the view to
        // compare against.
        UIView.setFrame(imageView, mImageRects.get(index));

        loadImageAtIndex(index, imageView);

        mScrollView.addView(imageView);
        mImageViews.set(index, imageView);
    }

    public void unloadImageAtIndex(int index)
    {
        // index 위치에 있는 이미지를 삭제한다.
        UIView.removeFromSuperview(mImageViews.get(index));
        // The pool entry may still be null if decoding had not finished; clearing both slots lets
        // the index be loaded again when it scrolls back into range.
        releaseImage(mImagePool.get(index));
        mImageViews.set(index, null);
        mImagePool.set(index, null);
    }

    public void loadImageAtIndex(final int index, final UIImageView imageView)
    {
        addOperation(new Runnable() {
            @Override
            public void run() {
                // index 위치에 있는 이미지를 로딩한다.
                final String imageName = NSArray.getStringAtIndex(mImageArray, index);
                // Decoding runs inside the operation added with addOperation, and only the view
                // update is moved to the main thread.
                final UIImage image = getResourceLoader().loadImageNamed(imageName);

                // 로딩이 완료되면, UI 변경을 위해 메인 스레드로 전환한다.
                performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the index was unloaded or reloaded while decoding, its slot no longer
                        // holds this view, and the result is not applied.
                        if (mImageViews.get(index) != imageView)
                            return;
                        imageView.setImage(image);
                        // The applied image is retained into the pool so that unloadImageAtIndex
                        // or release can release it later.
                        mImagePool.set(index, retainImage(image));
                    }
                });
            }
        });
    }

    @Override
    public void release() {
        super.release();
        // Every retained image still in the pool is released, null slots included, and the list is
        // emptied so that a second release has nothing to release.
        for (UIImage image : mImagePool)
            releaseImage(image);
        mImagePool.clear();
    }

    //-------------------------------------------------------------------------
    // MARK: - UIScrollView.Delegate
    //-------------------------------------------------------------------------

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView)
    {
        // Returning null leaves the strip without a view to zoom.
        return null;
    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView)
    {
        // Each scroll step recomputes the visible range, which is what loads images lazily and
        // unloads offscreen ones.
        loadVisibleImages();
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView)
    {
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate)
    {
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view)
    {
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView)
    {
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale)
    {
    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView)
    {
    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView)
    {
    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView)
    {
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing)
    {
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView)
    {
    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView)
    {
    }
}
