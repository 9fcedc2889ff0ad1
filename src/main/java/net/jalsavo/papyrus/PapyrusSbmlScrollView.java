/*
 * Shows an SBML page inside a scroll view by splitting it into horizontal strips (rows) of
 * PapyrusSbmlImageView tiles. Only the rows that overlap the visible vertical range are kept, and
 * removed tiles go to a reuse pool. When the inner PapyrusSbmlView asks for its page to be drawn,
 * the page size is recomputed and the rows are rebuilt. Each scroll event reloads rows, passes the
 * scroll offset to registered followers, and restarts a 200 ms timer that activates pending
 * objects. Load methods set the page size, hand the load to the inner view, then fit the content
 * size and offset; most other public methods just forward to the inner scroll view or SBML view.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKScrollView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.sbml.Section;

public class PapyrusSbmlScrollView extends BKView implements PapyrusSbmlView.Renderer, PapyrusSbmlImageView.Renderer, UIScrollView.Delegate {

    /**
     * Holds the SBML view, the row tiles and any views the SBML view asks to add, so all of them
     * scroll together.
     */
    private BKScrollView mScrollView;
    private PapyrusSbmlView mSbmlView;
    /**
     * When true, fitSbmlView clamps the previous content offset to the new content size instead of
     * resetting it to the origin.
     */
    private boolean mKeepsPositionWhenLoading;

    // paging

    private ArrayList<PapyrusSbmlImageView> mRowArray;
    /**
     * Pool of detached tiles: unloadRowAtIndex appends to it and loadRowAtIndex takes from its
     * end, so a tile is created only when the pool is empty.
     */
    private ArrayList<PapyrusSbmlImageView> mReusableViews;
    /**
     * Height of every row except possibly the last; set once in initAttributes.
     */
    private float mRowHeight;
    /**
     * Full page size from updatePageSize; its height divided by mRowHeight gives the row count.
     */
    private Size mPageSize;

    // object activation

    private Handler mActivateHandler;
    /**
     * Objects still waiting for activation; activateVisibleObjects removes each one it activates
     * or resumes, and the rest wait for a later pass.
     */
    private ArrayList<PapyrusObject> mObjectsToActivate;
    /**
     * Object views that receive the scroll offset on every scroll event.
     */
    private ArrayList<PapyrusObjectView> mScrollFollowers;

    // delegate

    private PapyrusSbmlView.Delegate mDelegate;

    public PapyrusSbmlScrollView(Context context) {
        super(context);
    }

    public PapyrusSbmlScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusSbmlScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusSbmlScrollView(Context context, Rect bounds) {
        super(context, bounds);
    }

    // object activation

    private boolean isObjectViewVisible(PapyrusObjectView objectView) {
        // Builds the visible area in content coordinates: its origin is the content offset and its
        // size is the scroll view's bounds, so it can be tested against object frames laid out in
        // the same content space.
        float contentOffsetX = mScrollView.getContentOffset().x;
        float contentOffsetY = mScrollView.getContentOffset().y;
        float width = mScrollView.getBounds().width;
        float height = mScrollView.getBounds().height;
        Rect screenBounds = new Rect(contentOffsetX, contentOffsetY, width, height);
        Rect objectFrame = objectView.getFrame();
        return (objectFrame.intersects(screenBounds));
    }

    /**
     * Compares the view's bounds, not its frame, with an empty rect at the origin.
     */
    private boolean isObjectViewZeroSized(PapyrusObjectView objectView) {
        Rect screenBounds = new Rect(0, 0, 0, 0);
        Rect objectFrame = objectView.getBounds();
        return (objectFrame.equals(screenBounds));
    }

    private boolean isTopmostObjectView(PapyrusObjectView objectView) {
        // Reads the "topmost" property, which defaults to false when it is absent.
        return objectView.boolValueForProperty("topmost", false);
    }

    /**
     * A view may activate when its frame meets the visible area, when its bounds are empty, or
     * when it is marked topmost.
     */
    private boolean canObjectViewActivate(PapyrusObjectView objectView) {
        if (isObjectViewVisible(objectView) || isObjectViewZeroSized(objectView)) return true;
        if (isTopmostObjectView(objectView)) return true;
        return false;
    }

    private void activateVisibleObjects() {
        ArrayList<PapyrusObject> activatedObjects = new ArrayList<PapyrusObject>();
        // Loops over a copy and removes the handled objects after the loop, so mObjectsToActivate
        // is never changed while it is being iterated.
        ArrayList<PapyrusObject> tempArray = new ArrayList<PapyrusObject>(mObjectsToActivate);
        for (PapyrusObject object : tempArray) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                if (canObjectViewActivate(objectView)) {
                    // A view that is already activated is resumed rather than activated again;
                    // either way the object counts as handled and leaves the pending list.
                    if (objectView.isActivated()) {
                        objectView.resume();
                    } else {
                        objectView.activate();
                    }
                    activatedObjects.add(object);
                }
            }
        }
        mObjectsToActivate.removeAll(activatedObjects);
    }

    private void scheduleToActivateVisibleObjects() {
        // Drops any pending run first, so a burst of scroll events leads to a single activation
        // pass 200 ms after the last one.
        mActivateHandler.removeCallbacksAndMessages(null);
        mActivateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activateVisibleObjects();
            }
        }, 200L);
    }

    // paging

    private float getImageHeightForRowAtIndex(int row) {
        // The last row takes the leftover height. With a page height of 250 and a row height of
        // 100 there are 3 rows, and row 2 is 250 - 200 = 50 high; with a page height of 200 there
        // are 2 rows, and row 1 is 200 - 100 = 100 high.
        if (row == getNumberOfImageRows() - 1) {
            // last page
            return mPageSize.height - mRowHeight * row;
        } else {
            return mRowHeight;
        }
    }

    private Rect getImageRectForRowAtIndex(int row) {
        float x = 0;
        // Rows stack from the top at multiples of the row height and always span the full page
        // width.
        float y = mRowHeight * row;
        float width = mPageSize.width;
        float height = getImageHeightForRowAtIndex(row);
        return new Rect(x, y, width, height);
    }

    private int getNumberOfImageRows() {
        // Truncates the division, then adds one row for any remainder. A page height of 250 with
        // rows of 100 gives 2 + 1 = 3 rows; a page height of 0 gives 0 rows.
        int numberOfRows = (int)(mPageSize.height / mRowHeight);
        if (mPageSize.height - mRowHeight * numberOfRows > 0) {
            // last page for residual rect
            ++numberOfRows;
        }
        return numberOfRows;
    }

    private int getMinIndexVisible() {
        // A negative offset, such as a bounce above the top, is clamped to 0. An offset of 250
        // with rows of 100 gives index 2.
        return (int)(Math.max(mScrollView.getContentOffset().y, 0) / mRowHeight);
    }

    private int getMaxIndexVisible() {
        // Index of the row under the bottom edge. An offset of 250 and a height of 400 give (250 +
        // 400) / 100 = 6. This may pass the last index; loadVisibleRows only walks existing
        // indexes.
        return (int)((Math.max(mScrollView.getContentOffset().y, 0) + mScrollView.getHeight()) / mRowHeight);
    }

    private void loadRowAtIndex(int row) {
        Rect imageRect = getImageRectForRowAtIndex(row);
        // Reuses the most recently pooled tile when there is one, otherwise creates a new tile.
        PapyrusSbmlImageView reusableView = (PapyrusSbmlImageView)NSArray.getLastObject(mReusableViews);
        if (reusableView != null) {
            NSArray.removeLastObject(mReusableViews);
        }
        if (reusableView == null) {
            reusableView = new PapyrusSbmlImageView(getContext(), imageRect);
        }
        reusableView.setFrame(imageRect);
        // The renderer is set again on every load because unloadRowAtIndex clears it.
        reusableView.setRenderer(this);
        reusableView.setImageRect(imageRect);
        // Inserts the tile at child index 0, ahead of the scroll view's other children.
        mScrollView.addView(reusableView, 0);
        mRowArray.set(row, reusableView);
    }

    private void unloadRowAtIndex(int row) {
        PapyrusSbmlImageView view = mRowArray.get(row);
        // Pooled tiles keep no renderer until loadRowAtIndex sets one again.
        view.setRenderer(null); // clear renderer
        mReusableViews.add(view);
        mScrollView.removeView(view);
        mRowArray.set(row, null);
    }

    private void loadVisibleRows() {
        int minVisible = getMinIndexVisible();
        int maxVisible = getMaxIndexVisible();
        // Rows outside [minVisible, maxVisible] are unloaded and empty rows inside it are loaded,
        // so each index holds at most one tile and only near-visible rows keep one.
        for (int i = 0; i < mRowArray.size(); i++) {
            if (i < minVisible || i > maxVisible) {
                if (mRowArray.get(i) != null) {
                    unloadRowAtIndex(i);
                }
            } else {
                if (mRowArray.get(i) == null) {
                    loadRowAtIndex(i);
                }
            }
        }
    }

    private void updatePageSize() {
        // The page size is the SBML view's fitting size for a zero-size input; when the view fits
        // to the page, this view's own bounds are used instead.
        mPageSize = mSbmlView.getSizeThatFits(new Size(0, 0));
        if (mSbmlView.fitsToPage()) {
            mPageSize = getBounds().size();
        }
    }

    private void updateContentSize() {
        mScrollView.setContentSize(mPageSize);
    }

    private void buildRowArray() {
        // Needs mPageSize and mRowHeight to be set; every slot starts empty and loadVisibleRows
        // fills it.
        int numberOfRows = getNumberOfImageRows();
        mRowArray = new ArrayList<PapyrusSbmlImageView>();
        for (int i = 0; i < numberOfRows; i++) {
            mRowArray.add(null);
        }
    }

    private void destroyRowArray() {
        // Each loaded tile goes back to the pool before the array is dropped, so the next load can
        // reuse it.
        for (int i = 0; i < mRowArray.size(); i++) {
            if (mRowArray.get(i) != null) {
                unloadRowAtIndex(i);
            }
        }
        mRowArray = null;
    }

    private void fitSbmlView() {
        Size contentSize;
        // Chooses the content size with the same rule as updatePageSize.
        if (mSbmlView.fitsToPage()) {
            contentSize = getBounds().size();
        } else {
            contentSize = mSbmlView.getSizeThatFits(new Size(0, 0));
        }
        // The offset is read before the content size changes, so the clamp below works from the
        // position the user had.
        Point contentOffset = mScrollView.getContentOffset();
        mScrollView.setContentSize(contentSize);
        if (mKeepsPositionWhenLoading) {
            // clamp the previous offset to the new content size
            float x = Math.min(contentOffset.x, Math.max((contentSize.width - mScrollView.getBounds().width), 0));
            float y = Math.min(contentOffset.y, Math.max((contentSize.height - mScrollView.getBounds().height), 0));
            mScrollView.setContentOffset(new Point(x, y));
        }else {
            mScrollView.setContentOffset(new Point(0, 0));
        }
        // Bouncing is turned on only when the content is taller than the visible area.
        mScrollView.setBounces(contentSize.height > mScrollView.getBounds().height);
    }


    public void discardCaches() {
        mSbmlView.discardCaches();
    }

    public void addScrollFollower(PapyrusObjectView objectView) {
        mScrollFollowers.add(objectView);
    }

    public boolean bounces() {
        return mScrollView.bounces();
    }

    public void clearHighlightAtPoint(Point point) {
        mSbmlView.clearHighlightAtPoint(point);
    }

    public void deactivateObjects() {
        mSbmlView.deactivateObjects();
    }

    public ArrayList<String> enumerateGroups() {
        return mSbmlView.enumerateGroups();
    }

    public Point getContentOffset() {
        return mScrollView.getContentOffset();
    }

    public Size getContentSize() {
        return mScrollView.getContentSize();
    }

    public PapyrusSbmlView.Delegate getDelegate() {
        return mDelegate;
    }

    public float getFontScale() {
        return mSbmlView.getFontScale();
    }

    public float getFontSize() {
        return mSbmlView.getFontSize();
    }

    public HashMap<String, Object> getFormDataForIdentifier(String formIdentifier) {
        return mSbmlView.getFormDataForIdentifier(formIdentifier);
    }

    public PapyrusObject getObjectForIdentifier(String objectIdentifier) {
        return mSbmlView.getObjectForIdentifier(objectIdentifier);
    }

    public PapyrusObjectView getObjectViewForIdentifier(String objectIdentifier) {
        return mSbmlView.getObjectViewForIdentifier(objectIdentifier);
    }

    public PapyrusObjectView getObjectViewForScreenshot() {
        return mSbmlView.getObjectViewForScreenshot();
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        return mSbmlView.getObjectViewsForGroup(groupName);
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerIdentifier) {
        return mSbmlView.getObjectViewsForOwner(ownerIdentifier);
    }

    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }

    public ArrayList<PapyrusObject> getObjectsForGroup(String groupName) {
        return mSbmlView.getObjectsForGroup(groupName);
    }

    public ArrayList<PapyrusObject> getObjectsForOwner(String ownerIdentifier) {
        return mSbmlView.getObjectsForOwner(ownerIdentifier);
    }

    public ArrayList<PapyrusObject> getObjectsForPair(String pairString) {
        return mSbmlView.getObjectsForPair(pairString);
    }

    public PapyrusPage getPage() {
        return mSbmlView.getPage();
    }

    public ArrayList<PapyrusObject> getRandomObjectsForGroup(String groupName) {
        return mSbmlView.getRandomObjectsForGroup(groupName);
    }

    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    public PapyrusSbmlView getSbmlVIewForIdentifier(String sbmlViewIdentifier) {
        return mSbmlView.getSbmlViewForIdentifier(sbmlViewIdentifier);
    }

    public PapyrusSbmlView getSbmlView() {
        return mSbmlView;
    }

    public UIScrollView getScrollView() {
        return mScrollView;
    }

    public Section getSectionNode() {
        return mSbmlView.getSectionNode();
    }

    @Override
    public Size getSizeThatFits(Size size) {
        // The result is the SBML view's fitting size, capped on each axis by this view's bounds.
        Size sizeThatFits = mSbmlView.getSizeThatFits(size);
        sizeThatFits.width = Math.min(sizeThatFits.width, getBounds().width);
        sizeThatFits.height = Math.min(sizeThatFits.height, getBounds().height);
        return sizeThatFits;
    }

    public String getTheme() {
        return mSbmlView.getTheme();
    }

    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

	public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
		return null;
	}

    public boolean handleBackPressed(boolean backKeyPressed) {
        return mSbmlView.handleBackPressed(backKeyPressed);
    }

    public boolean handleDirection(BKGeometry.BKDirection dir) {
        return mSbmlView.handleDirection(dir);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        return mSbmlView.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return mSbmlView.handleKeyUp(keyCode, event);
    }

    public boolean hasScriptWhenTouch() {
        return mSbmlView.hasScriptWhenTouch();
    }

    public void highlightAtPoint(Point point) {
        mSbmlView.highlightAtPoint(point);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // These lists must exist before any scroll event, load or follower registration uses them.
        mReusableViews = new ArrayList<PapyrusSbmlImageView>();
        mObjectsToActivate = new ArrayList<PapyrusObject>();
        mScrollFollowers = new ArrayList<PapyrusObjectView>();
        // Rows are the view's height, but never less than DisplayUtils.DP2PX(100).
        mRowHeight = Math.max(getBounds().height, DisplayUtils.DP2PX(100));
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The scroll view fills this view's bounds and resizes with it; this view becomes its
        // delegate so that scroll events reach scrollViewDidScroll.
        mScrollView = new BKScrollView(getContext(), getBounds());
        mScrollView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mScrollView.setBackgroundColor(0);
        mScrollView.setDelegate(this);
        addView(mScrollView);

        // The SBML view starts with a zero rect and no autoresizing; with this view as its
        // renderer, draw and add-subview requests come back here.
        mSbmlView = new PapyrusSbmlView(getContext(), new Rect(0, 0, 0, 0));
        mSbmlView.setAutoresizingMask(UIViewAutoresizingNone);
        mSbmlView.setBackgroundColor(0);
        mSbmlView.setRenderer(this);

        // Applies a delegate that setDelegate stored while mSbmlView did not yet exist.
        if (mDelegate != null) {
            mSbmlView.setDelegate(mDelegate);
        }

        mScrollView.addView(mSbmlView);
    }

    public boolean isScrollEnabled() {
        return mScrollView.isScrollEnabled();
    }

    public boolean isTouchInLink(MotionEvent event) {
        return mSbmlView.isTouchInLink(event);
    }

    public boolean keepsPositionWhenLoading() {
        return mKeepsPositionWhenLoading;
    }

    public void keyboardWillHide() {
        mSbmlView.keyboardWillHide();
    }

    public void keyboardWillShowForHeight(float height) {
        mSbmlView.keyboardWillShowForHeight(height);
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();

        // While the page fits the view, the content size follows every layout pass.
        if (mSbmlView.fitsToPage()) {
            mScrollView.setContentSize(getBounds().size());
        }
    }

    public boolean loadContentsOfFileNamed(String fileName, HashMap<String, String> env) {
        // The page size is given to the SBML view before loading; if the load fails, false is
        // returned and the content size and offset are left unchanged.
        mSbmlView.setPageSize(getBounds().size());
        if (!mSbmlView.loadContentsOfFileNamed(fileName, env, null)) {
            return false;
        }
        fitSbmlView();
        return true;
    }

    public boolean loadContentsOfFileNamed(String fileName, HashMap<String, String> env, HashMap<String, String> templateVariables) {
        // Same steps as the two-argument overload, with template variables passed through.
        mSbmlView.setPageSize(getBounds().size());
        if (!mSbmlView.loadContentsOfFileNamed(fileName, env, templateVariables)) {
            return false;
        }
        fitSbmlView();
        return true;
    }

    public boolean loadSbmlText(String text, HashMap<String, String> env) {
        // Same pattern as the file loaders: set the page size, load, and fit only on success.
        mSbmlView.setPageSize(getBounds().size());
        if (!mSbmlView.loadSbmlText(text, env, null)) {
            return false;
        }
        fitSbmlView();
        return true;
    }

    public boolean loadSbmlText(String text, HashMap<String, String> env, HashMap<String, String> templateVariables) {
        mSbmlView.setPageSize(getBounds().size());
        if (!mSbmlView.loadSbmlText(text, env, templateVariables)) {
            return false;
        }
        fitSbmlView();
        return true;
    }

    public boolean loadSectionForIdentifier(String sectionIdentifier, PapyrusBook book) {
        // Each section loader follows the same order: page size, then load, then fitSbmlView only
        // when the load succeeds.
        mSbmlView.setPageSize(getBounds().size());
        if (!mSbmlView.loadSectionForIdentifier(sectionIdentifier, book)) {
            return false;
        }
        fitSbmlView();
        return true;
    }

    public boolean loadSectionForIdentifier(String sectionIdentifier, PapyrusBook book, String pageId) {
        mSbmlView.setPageSize(getBounds().size());
        if (!mSbmlView.loadSectionForIdentifier(sectionIdentifier, book, pageId)) {
            return false;
        }
        fitSbmlView();
        return true;
    }

    public boolean loadSectionForIdentifier(String sectionIdentifier, PapyrusPage page) {
        mSbmlView.setPageSize(getBounds().size());
        if (!mSbmlView.loadSectionForIdentifier(sectionIdentifier, page)) {
            return false;
        }
        fitSbmlView();
        return true;
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // new Handler() binds to the looper of the thread running onCreateView, so the delayed
        // activation passes run on that thread.
        mActivateHandler = new Handler();
    }

    @Override
    public void release() {
        super.release();

        // The delegate is cleared before the SBML view is released.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    /**
     * Pooled tiles survive the rebuild; relies on mPageSize having been set by updatePageSize.
     */
    public void reloadData() {
        if (mRowArray != null) {
            destroyRowArray();
        }
        buildRowArray();
        updateContentSize();
        loadVisibleRows();
    }

    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    public void removeScrollFollower(PapyrusObjectView objectView) {
        mScrollFollowers.remove(objectView);
    }

    public void resetScrollFollowers() {
        mScrollFollowers.clear();
    }

    public void resumeObjects() {
        mSbmlView.resumeObjects();
    }

    @Override
    public void sbmlImageViewDidRequestToDrawRect(PapyrusSbmlImageView imageView, Canvas canvas, Rect rect) {
        // Each tile draws its own rect by asking the SBML view to paint that part of the page onto
        // the tile's canvas.
        mSbmlView.drawPageForRect(canvas, rect);
    }

    public void sbmlViewDidRequestToAddSubview(PapyrusSbmlView sbmlView, View view) {
        // Views the SBML view asks to add go into the scroll view, so they move with the page
        // content.
        mScrollView.addView(view);
    }

    public void sbmlViewDidRequestToDrawPage(PapyrusSbmlView sbmlView) {
        // The background is replaced only when the page supplies a color; otherwise the current
        // one stays.
        if (mSbmlView.getPageBackgroundColor() != null) {
            setBackground(mSbmlView.getPageBackgroundColor());
        }
        // The page size must be updated before reloadData, since the row count and content size
        // come from it.
        updatePageSize();
        reloadData();
    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View zoomingView, float scale) {
    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
        // mRowArray stays null until the first draw request, so scrolls before then load no rows.
        if (mRowArray != null) {
            loadVisibleRows();
        }
        scheduleToActivateVisibleObjects();
        if (mScrollFollowers.size() > 0) {
            // Reads getScrollOffset from the UIScrollView cast and gives the same point to every
            // follower.
            Point scrollOffset = ((UIScrollView)scrollView).getScrollOffset();
            for (PapyrusObjectView objectView : mScrollFollowers) {
                objectView.followScrollOffset(scrollOffset);
            }
        }
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View zoomingView) {
    }

    @Override
    public boolean scrollsToTop() {
        return mScrollView.scrollsToTop();
    }

    public void setBounces(boolean bounces) {
        mScrollView.setBounces(bounces);
    }

    public void setContentOffset(Point contentOffset) {
        mScrollView.setContentOffset(contentOffset);
    }

    public void setDelegate(PapyrusSbmlView.Delegate delegate) {
        // The delegate is stored even before the SBML view exists, and initSubviews then passes it
        // on.
        if (mSbmlView != null) {
            mSbmlView.setDelegate(delegate);
        }
        mDelegate = delegate;
    }

    public void setFontScale(float fontScale) {
        mSbmlView.setFontScale(fontScale);
    }

    public void setFontSize(float fontSize) {
        mSbmlView.setFontSize(fontSize);
    }

    public void setKeepsPositionWhenLoading(boolean keepsPositionWhenLoading) { mKeepsPositionWhenLoading = keepsPositionWhenLoading;}

    public void setScrollEnabled(boolean scrollEnabled) {
        mScrollView.setScrollEnabled(scrollEnabled);
    }

    @Override
    public void setScrollsToTop(boolean scrollsToTop) {
        mScrollView.setScrollsToTop(scrollsToTop);
    }

    public void setShowsScrollIndicator(boolean showsScrollIndicator) {
        // One flag sets both indicators; showsScrollIndicator reports only the vertical one.
        mScrollView.setShowsVerticalScrollIndicator(showsScrollIndicator);
        mScrollView.setShowsHorizontalScrollIndicator(showsScrollIndicator);
    }

    public void setTheme(String theme) {
        mSbmlView.setTheme(theme);
    }

    public void setUsesBackgroundLoading(boolean usesBackgroundLoading) {
        mSbmlView.setUsesBackgroundLoading(usesBackgroundLoading);
    }

    public boolean showsScrollIndicator() {
        return mScrollView.showsVerticalScrollIndicator();
    }

    public void suspendObjects() {
        mSbmlView.suspendObjects();
    }

    @Override
    public void touchesBegan(MotionEvent event) {
        super.touchesBegan(event);
        mSbmlView.touchesBegan(event);
    }

    @Override
    public void touchesCancelled(MotionEvent event) {
        super.touchesCancelled(event);
        mSbmlView.touchesCancelled(event);
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        super.touchesEnded(event);
        mSbmlView.touchesEnded(event);
    }

    @Override
    public void touchesMoved(MotionEvent event) {
        super.touchesMoved(event);
        mSbmlView.touchesMoved(event);
    }

    public void updateObjects() {
        mSbmlView.updateObjects();
    }

    public boolean usesBackgroundLoading() {
        return mSbmlView.usesBackgroundLoading();
    }

    public boolean validateFormDataForIdentifier(String formIdentifier) {
        return mSbmlView.validateFormDataForIdentifier(formIdentifier);
    }

    public void activateObjects() {
        // Resets the pending list to all current objects and activates the eligible ones at once;
        // the rest are retried by the delayed pass after each scroll.
        mObjectsToActivate.clear();
        if (mSbmlView.hasObjects()) {
            mObjectsToActivate.addAll(mSbmlView.getObjects());
        }
        activateVisibleObjects();
    }
}
