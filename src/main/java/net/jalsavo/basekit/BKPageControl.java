/*
 * Draws one image view per page as a centered horizontal row of dots, with the current page shown
 * by the active image and the rest by the inactive one. Setting the number of pages rebuilds the
 * dot views, then lays them out and assigns their images. Setting the current page or ending a
 * touch only reassigns images, and layoutSubviews repositions the dots. The image, size and
 * spacing setters just store values that the next layout or image pass picks up.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

import net.jalsavo.basekit.graphics.EmptySizeTest;

public class BKPageControl extends BKView {

    private int mNumberOfPages;
    private int mCurrentPage;
    private UIImage mActivePageDot;
    private UIImage mInactivePageDot;

    private float mPageDotSpacing;
    private Size mPageDotSize;
    /**
     * Created in initAttributes; after each reload it holds exactly mNumberOfPages views.
     */
    private ArrayList<UIImageView> mPageDotViews;

    public BKPageControl(Context context) {
        super(context);
    }

    public BKPageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKPageControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKPageControl(Context context, Rect rect) {
        super(context, rect);
    }

    //---------------------------------------------------------------------------------------------------
    // * BKPageControl (BKPageControlProperties)
    //---------------------------------------------------------------------------------------------------

    public UIImage getActivePageDot() {
        return mActivePageDot;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public UIImage getInactivePageDot() {
        return mInactivePageDot;
    }

    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    public Size getPageDotSize() {
        return mPageDotSize;
    }

    public float getPageDotSpacing() {
        return mPageDotSpacing;
    }

    public void setActivePageDot(UIImage image) {
        mActivePageDot = image;
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        updatePageDotViews();
    }

    public void setInactivePageDot(UIImage image) {
        mInactivePageDot = image;
    }

    public void setNumberOfPages(int numberOfPages) {
        mNumberOfPages = numberOfPages;
        reloadPageDotViews();
    }

    public void setPageDotSize(Size size) {
        mPageDotSize = size;
    }

    public void setPageDotSpacing(float spacing) {
        mPageDotSpacing = spacing;
    }

    //---------------------------------------------------------------------------------------------------
    // * BKPageControl
    //---------------------------------------------------------------------------------------------------

    public void layoutPageDotViews() {
        Size pdSize;

        // fall back to the active dot image's size when no dot size is set
        if (EmptySizeTest.isSizeEqual(0.0F, 0.0F, mPageDotSize)) {
            pdSize = UIImage.safeImage(mActivePageDot).getSize();
        } else {
            pdSize = mPageDotSize;
        }

        // Row width is n dot widths plus n-1 gaps, so 3 pages of 10-wide dots with spacing 5 give
        // 30 + 10 = 40; Math.max keeps the gap term at zero when there are no pages.
        float totalSize = pdSize.width * getNumberOfPages() + mPageDotSpacing * Math.max(getNumberOfPages() - 1, 0);
        // Centers the row: with a bounds width of 100 and a total of 40, the first dot starts at
        // 30 and the next ones at 45 and 60.
        float posX = (getBounds().width - totalSize) / 2;
        float posY = (getBounds().height - pdSize.height) / 2;

        // Iterates over the existing views rather than mNumberOfPages, so it positions exactly
        // what the last reload created.
        for (int i = 0; i < mPageDotViews.size(); i++) {
            UIImageView imageView = mPageDotViews.get(i);
            imageView.setFrame(new Rect(
                    posX,
                    posY,
                    pdSize.width,
                    pdSize.height));
            posX += (pdSize.width + mPageDotSpacing);
        }
    }

    public void reloadPageDotViews() {
        // clean up current page dot views
        for (UIImageView view : mPageDotViews) {
            // Old dots are detached from the view hierarchy before the list is cleared, so a
            // smaller page count leaves no stale dots on screen.
            view.removeFromSuperview();
        }
        mPageDotViews.clear();

        // create and register new page dot views as many as the number of pages
        for (int i = 0; i < mNumberOfPages; i++) {
            // The zero frame is only a starting value; layoutPageDotViews below assigns the real
            // position and size.
            UIImageView newView = new UIImageView(getContext(), new Rect(0.0F, 0.0F, 0.0F, 0.0F));
            newView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
            newView.setContentMode(UIView.UIViewContentMode.FIT);
            newView.setBackgroundColor(Color.TRANSPARENT);
            addView(newView);
            mPageDotViews.add(newView);
        }

        // Layout runs before image assignment, and both use the new list, so this method depends
        // on mPageDotViews having been created in initAttributes.
        layoutPageDotViews();
        updatePageDotViews();
    }

    public void updatePageDotViews() {
        for (int i = 0; i < mPageDotViews.size(); i++) {
            UIImageView imageView = mPageDotViews.get(i);
            // A current page outside 0 to count-1 matches no index, so every dot then shows the
            // inactive image.
            UIImage image = (i == getCurrentPage()) ?
                    mActivePageDot : mInactivePageDot;
            imageView.setImage(image);
        }
    }

    //---------------------------------------------------------------------------------------------------
    // * Overriding BKView
    //---------------------------------------------------------------------------------------------------

    @Override
    public void initAttributes() {
        super.initAttributes();
        mPageDotViews = new ArrayList<UIImageView>();
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        layoutPageDotViews();
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        super.touchesEnded(event);
        // Reapplies the dot images from mCurrentPage whenever a touch ends; positions are left as
        // they are.
        updatePageDotViews();
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // A 0x0 size marks the dot size as unset, which makes layoutPageDotViews take the dot size
        // from the active image.
        mPageDotSize = new Size(0.0F, 0.0F);
    }
}
