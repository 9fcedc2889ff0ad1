/*
 * Shows a single-row strip of table-of-contents thumbnails for a book, one tile per TOC section,
 * optionally narrowed to the sections inside the current episode. The view owns a BKTileView and
 * serves as its data source and delegate. reloadContents rebuilds mTocSections, and the tile view
 * then asks for a tile count and a cell per index. Each cell is filled with a TOC image from the
 * book or a freshly loaded PapyrusSbmlView, and a tapped tile reports its section's location to
 * the Delegate. mBook must be set and initSubviews must have created the tile view before
 * setTheme, setOrientation or reloadContents, since each of them reads both.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusThumbnailsView extends BKView implements
		BKTileView.DataSource,
		BKTileView.Delegate,
		PapyrusSbmlView.Delegate {

	private PapyrusBook				mBook;
	private String					mTheme;
	private String					mEpisode;
	/**
	 * Sections behind the tiles, where tile index equals list index. It stays null until
	 * reloadContents runs, and the tile callbacks read it, so it must be loaded before the tile
	 * view asks for data.
	 */
	private ArrayList<PapyrusTocSection>	mTocSections;

	private PapyrusBook.Orientation mOrientation;
	private BKTileView mTileView;

	/**
	 * Tile index that newly created cells mark as selected; defaults to 0.
	 */
	private int mCurrentPage;

	public interface Delegate {
		void thumbnailsViewDidSelectItemOfLocation(PapyrusThumbnailsView view, long location);
		void thumbnailsViewDidRequestToClose(PapyrusThumbnailsView view);
	}

	private Delegate	mDelegate;

	public PapyrusThumbnailsView(Context context) {
		super(context);
	}
	public PapyrusThumbnailsView(Context context, AttributeSet attrs) { super(context, attrs); }
	public PapyrusThumbnailsView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	public PapyrusThumbnailsView(Context context, Rect frame) {
		super(context, frame);
	}

	/**
	 * Inflates the tablet or phone layout and returns the first subview of its root that is a
	 * PapyrusThumbnailsView, or null if there is none.
	 */
	public static PapyrusThumbnailsView loadFromXml() {
		String xml = BaseKit.isTablet() ? "bookview_controller_tablet" : "bookview_controller_phone";
		BKView rootView = (BKView)BaseKit.loadFromXml(xml);
		for (View subview : UIView.getSubviews(rootView)) {
			if (subview instanceof PapyrusThumbnailsView)
				return (PapyrusThumbnailsView)subview;
		}
		return null;
	}

	@Override
	public void initSubviews() {
		super.initSubviews();

		// The guard keeps repeated initSubviews calls from adding a second tile view.
		if (mTileView == null) {
			mTileView = new BKTileView(getContext(), getBounds());
			mTileView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
			mTileView.setDelegate(this);
			mTileView.setDataSource(this);
			addView(mTileView);
		}

	}

	/**
	 * Expects mDelegate to be set before the close button can be pressed.
	 */
	public void closeButtonPressed(View sender) {
		mDelegate.thumbnailsViewDidRequestToClose(this);
	}

	/**
	 * Sets the background to the theme's menu color at index 1, then rebuilds the tiles. New cells
	 * take their theme from mTheme, not from this parameter, so setTheme assigns mTheme first.
	 */
	public void applyTheme(String theme, PapyrusBook.Orientation orientation) {
		PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
		setBackgroundColor(themeData.getMenuColorForTheme(1, theme));

		reloadContents();
	}

	/**
	 * On phones, pins this view to the bottom of its parent; tablets keep their frame. Both then
	 * configure one row of tiles.
	 */
	public void layoutWithOrientation(PapyrusBook.Orientation orientation) {
		if (BaseKit.isPhone()) {
			boolean landscape = orientation == PapyrusBook.Orientation.LANDSCAPE;

			// topMargin is the smaller of the bottom screen edge and 16dp. For example, an edge of
			// 40px with 16dp = 48px gives 40px.
			float topMargin = Math.min(BaseKit.getScreenEdgeBottom(), DisplayUtils.DP2PX(16));
			float x = getFrame().x;
			// y is the parent height minus this view's height, so the strip's bottom meets the
			// parent's bottom. For example, parent 2000px, topMargin 48px and 120dp = 360px gives
			// height 408px and y = 1592px.
			float y = UIView.getFrame(((View) getParent())).height - (topMargin + (landscape ? DisplayUtils.DP2PX(80) : DisplayUtils.DP2PX(120)));
			float width = getBounds().width;
			float height = topMargin + (landscape ? DisplayUtils.DP2PX(80) : DisplayUtils.DP2PX(120));

			setFrame(new Rect(x, y, width, height));
		}

		mTileView.setNumberOfRows(1);
		mTileView.setTileSize(getThumbnailSizeWithOrientation(orientation));
		mTileView.setTileSpacing(getThumbnailSpacing());
		mTileView.setHeaderSpacing(getThumbnailSpacing());
		mTileView.setFooterSpacing(getThumbnailSpacing());
	}

	/**
	 * Keeps every TOC section when no episode is set or no episode section is found for it.
	 * Otherwise it keeps only the sections whose location lies in that episode, so tile indices
	 * refer to this filtered list, not to the book's TOC indices.
	 */
	public void reloadContents() {
		PapyrusEpisodeSection episodeSection = null;
		if (mEpisode != null)
			episodeSection = mBook.getEpisodeSectionForIdentifier(mEpisode);

		ArrayList<PapyrusTocSection> tocSections = new ArrayList<PapyrusTocSection>();

		for (int i = 0; i < mBook.getNumberOfTocSections(); i++) {
			PapyrusTocSection tocSection = mBook.getTocSectionAtIndex(i);
			if ((episodeSection == null) || episodeSection.containsLocation(tocSection.getLocation()))
				tocSections.add(tocSection);
		}

		// The list is replaced before reloadData so that the tile callbacks see the new sections.
		mTocSections = tocSections;

		mTileView.reloadData();
	}

	/**
	 * Treats the section's value as a path. If its lowercased extension (for example "cover.PNG"
	 * becomes "png") is a registered image type, it asks the book for that TOC image. Otherwise,
	 * or if the book returns null, it loads the section's "toc" content into a PapyrusSbmlView
	 * sized to one tile. It returns null when that load fails too, which leaves the cell empty.
	 */
	public Object getTocDataForCellAtIndex(int i) {
		final PapyrusTocSection section = mTocSections.get(i);

		Object tocData = null;
		String path = section.getValue();
		String extension = NSString.getPathExtension(path).toLowerCase();
		if (PapyrusImageRegistry.getAvailableExtensions().contains(extension))
			tocData = mBook.getTocImageNamed(section.getValue());

		if (tocData == null) {
			// A new SBML view is built on every call; nothing is cached between tiles.
			PapyrusSbmlView view = new PapyrusSbmlView(getContext(), new Rect(mTileView.getTileSize()));
			view.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setDelegate(this);
			if (view.loadSectionForIdentifier(section.getIdentifier(), mBook, "toc")) {
				view.sizeToFit();
				tocData = view;
			}
		}

		return tocData;
	}

	/**
	 * Hidden sections are shown as dimmed preview tiles.
	 */
	public boolean isPreviewCellAtIndex(int i) {
		return mTocSections.get(i).isHidden();
	}

	/**
	 * Height is 170dp on tablets, 60dp on phones in landscape and 100dp in phone portrait, and
	 * width follows the screen aspect ratio. For example, a ratio of 0.75 and 100dp gives 75dp by
	 * 100dp. The phone heights sit 20dp below the 80dp and 120dp strip heights.
	 */
	public Size getThumbnailSizeWithOrientation(PapyrusBook.Orientation orientation) {
		boolean landscape = orientation == PapyrusBook.Orientation.LANDSCAPE;

		float height = BaseKit.isTablet() ? DisplayUtils.DP2PX(170) :
			landscape ? DisplayUtils.DP2PX(60) :
			DisplayUtils.DP2PX(100);
		float width = BKDevice.getScreenAspectRatio() * height;

		return new Size(width, height);
	}

	/**
	 * The same value serves as tile, header and footer spacing.
	 */
	public float getThumbnailSpacing() {
		return BaseKit.isTablet() ? DisplayUtils.DP2PX(15) :
			DisplayUtils.DP2PX(10);
	}

	/**
	 * These SBML callbacks do nothing, so events raised by thumbnail content do not reach this
	 * view.
	 */
	public void sbmlViewAddOperation(PapyrusSbmlView view, Runnable runnable) { }
	public void sbmlViewWillStartDraggingForObjectView(PapyrusSbmlView view, PapyrusObjectView objectView) { }
	public void sbmlViewDidFinishDraggingForObjectView(PapyrusSbmlView view, PapyrusObjectView objectView, boolean cancelled) { }
	public void sbmlViewWillStartTouchingForControl(PapyrusSbmlView view, PapyrusInputControl inputControl) { }
	public void sbmlViewDidFinishTouchingForControl(PapyrusSbmlView view, PapyrusInputControl inputControl, boolean cancelled) { }
	public void sbmlViewDidChangeStateForControl(PapyrusSbmlView view, PapyrusInputControl inputControl, PapyrusObject leadingObject) { }
	public void sbmlViewDidPressButton(PapyrusSbmlView view, PapyrusButton button, PapyrusObject leadingObject) { }
	public void sbmlViewDidPressCheckBox(PapyrusSbmlView view, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> participatingObjects) { }
	public void sbmlViewDidAnswerForObjects(PapyrusSbmlView view, ArrayList<PapyrusObject> participatingObjects, boolean correct) { }
	public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView view, ArrayList<PapyrusObject> participatingObjects) { }
	public void sbmlViewDidPairForObjects(PapyrusSbmlView view, ArrayList<PapyrusObject> participatingObjects) { }
	public void sbmlViewDidFireAction(PapyrusSbmlView view, String action, PapyrusActionParams params) { }
	public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView view, String message) { }
	public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView view) { }
	public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView view, PapyrusObjectView objectView) { }
	public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView view, PapyrusObjectView objectView) { }
	public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView view, PapyrusObjectView objectView) { }
	public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView view, PapyrusTabBarView tabBarView, String tabBarItemIdentifier) { }
	public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView view, PapyrusObjectView objectView) { }
	public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView view, PapyrusObjectView objectView) { }
	public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView view, String script, HashMap<String,Object> params) { }
	public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView view, String script, String formName, HashMap<String,Object> params) { }
	public void sbmlViewDidFinishLoading(PapyrusSbmlView view) { }

	@Override
	public UIScrollView sbmlViewGetOuterScrollView(PapyrusSbmlView view) {
		return null;
	}

	/**
	 * Follows the book's orientation, which setOrientation keeps in step with mOrientation.
	 */
	@Override
	public boolean sbmlViewIsInLandscape(PapyrusSbmlView view) {
		return mBook.getOrientation() == PapyrusBook.Orientation.LANDSCAPE;
	}

	/**
	 * Thumbnail content gets null for lookups of other object views, SBML views, groups, input
	 * marks, sounds and object creation.
	 */
	public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView view, String identifier) {
		return null;
	}

	public PapyrusSbmlView sbmlViewGetSbmlViewForIdentifier(PapyrusSbmlView view, String identifier) {
		return null;
	}

	public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView view, String group) {
		return null;
	}

	public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView view, String owner) {
		return null;
	}

	public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView view, PapyrusObject object) {
		return null;
	}

	public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView view, String identifier) {
		return null;
	}

	public Number sbmlViewGetSoundWithURL(PapyrusSbmlView view, Uri url) {
		return null;
	}

	public void sbmlViewPlaySound(PapyrusSbmlView view, Number sound) {
	}

	public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView view, PapyrusObject object, PapyrusObjectHelper objectHelper) {
		return null;
	}

	public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView view) {
		return false;
	}

	/**
	 * Resources and fonts come from mBook, so the book must be set before any tile loads SBML
	 * content.
	 */
	public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView view) {
		return mBook.getResourceLoader();
	}

	public UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView view) {
		return UIViewController.getRootViewController();
	}

	public BKWebProcessPool getWebProcessPoolForSbmlView(PapyrusSbmlView view) {
		return null;
	}

	public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(PapyrusSbmlView view, String basePath) {
		return null;
	}

	public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView view) {
		return null;
	}

	public HashMap<String,String> getEnvironmentForSbmlView(PapyrusSbmlView view) {
		return null;
	}

	public BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView view) {
		return null;
	}

	public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView view) {
		return mBook.getFontLoader();
	}

	public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView view) {
		return null;
	}

	/**
	 * Builds a new cell for every request and fills in its content, preview dimming, selection
	 * (from mCurrentPage), theme and orientation. The theme is set before the orientation, so the
	 * cell's final applyTheme call sees both.
	 */
	public UIView tileViewGetCellForTileAtIndex(BKTileView tileView, int tileIndex) {
		PapyrusThumbnailsViewCell cell = new PapyrusThumbnailsViewCell(getContext(), new Rect(mTileView.getTileSize()));

		Object tocData = getTocDataForCellAtIndex(tileIndex);
		cell.setTocData(tocData);
		cell.setPreview(isPreviewCellAtIndex(tileIndex));
		cell.setSelected(tileIndex == mCurrentPage);
		cell.setTheme(mTheme);
		cell.setOrientation(mOrientation);

		return cell;
	}

	/**
	 * The tile count is the size of the filtered section list.
	 */
	public int getNumberOfTilesInTileView(BKTileView tileView) {
		return mTocSections.size();
	}

	public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) { }
	public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) { }
	public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
		return true;
	}

	public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) { }
	/**
	 * With a single row, indexPath.column is the index into mTocSections. Preview (hidden)
	 * sections report 0x7FFFFFFE instead of their own location.
	 */
	public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
		PapyrusThumbnailsViewCell cell = (PapyrusThumbnailsViewCell)mTileView.getCellForTileAtIndexPath(indexPath);
		long location = getLocationAtIndex(indexPath.column);
		if (isPreviewCellAtIndex(indexPath.column))
			location = 0x7FFFFFFE;
		// Only the visible cells are reset before the tapped cell is marked; the delegate is
		// optional here.
		for (View subview : mTileView.getVisibleCells()) {
			if (subview instanceof PapyrusThumbnailsViewCell)
				subview.setSelected(false);
		}
		cell.setSelected(true);
		if (mDelegate != null)
			mDelegate.thumbnailsViewDidSelectItemOfLocation(this, location);
	}
	public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) { }
	public void tileViewDidRequestToRefresh(BKTileView tileView) { }

	public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
		return null;
	}

	public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) { }
	public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) { }
	public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) { }
	public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) { }
	public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) { }
	public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) { }
	public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) { }
	public void scrollViewDidScroll(UIScrollViewBase scrollView) {}
	public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) { }
	public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) { }
	public void scrollViewDidZoom(UIScrollViewBase scrollView) { }
	public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) { }
	public UIView getHiddenViewForHeaderInTileView(BKTileView tileView) { return null; }
	public UIView getViewForHeaderInTileView(BKTileView tileView) { return null; }
	public UIView getHiddenViewForFooterInTileView(BKTileView tileView) { return null; }
	public UIView getViewForFooterInTileView(BKTileView tileView) { return null; }

	/**
	 * Returns the location of the filtered section at tile index i.
	 */
	public long getLocationAtIndex(int i) {
		PapyrusTocSection section = mTocSections.get(i);
		return section.getLocation();
	}

	public void setBook(PapyrusBook book) {
		mBook = book;
	}

	public void setTheme(String theme) {
		mTheme = theme;
		applyTheme(mTheme, mOrientation);
	}

	/**
	 * Also sets the book's orientation, then reapplies the theme (which reloads the tiles) and
	 * resizes the strip and tiles for the new orientation.
	 */
	public void setOrientation(PapyrusBook.Orientation orientation) {
		mOrientation = orientation;
		mBook.setOrientation(mOrientation);
		applyTheme(mTheme, mOrientation);
		layoutWithOrientation(mOrientation);
	}

	/**
	 * Addresses row 0, column page. Every visible cell is cast without a check, so the tile view
	 * must hold only PapyrusThumbnailsViewCell instances. The tile is marked only if it is loaded,
	 * but mCurrentPage lets cells created later show as selected. The tile is then centered
	 * without animation.
	 */
	public void setCurrentPage(int page) {
		BKTileView.IndexPath ip = new BKTileView.IndexPath(0, page);
		PapyrusThumbnailsViewCell cell = (PapyrusThumbnailsViewCell)mTileView.getCellForTileAtIndexPath(ip);
		for (View subview : mTileView.getVisibleCells()) {
			((PapyrusThumbnailsViewCell)subview).setSelected(false);
		}
		if (cell != null)
			cell.setSelected(true);
		mCurrentPage = page;
		mTileView.scrollTileAtIndexPathToCenter(ip, false);
	}

	/**
	 * Takes effect only at the next reloadContents.
	 */
	public void setEpisode(String episode) {
		mEpisode = episode;
	}

	public boolean showsScrollIndicator() {
		return mTileView.showsScrollIndicator();
	}

	public void setShowsScrollIndicator(boolean showsScrollIndicator) {
		mTileView.setShowsScrollIndicator(showsScrollIndicator);
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	public Delegate getDelegate() {
		return mDelegate;
	}

	public BKTileView getTileView() {
		return mTileView;
	}

	/**
	 * This does not set the delegate or data source on the new tile view, and initSubviews creates
	 * one only when this field is null.
	 */
	public void setTileView(BKTileView tileView) {
		mTileView = tileView;
	}

	public PapyrusBook getBook() {
		return mBook;
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public String getEpisode() {
		return mEpisode;
	}

}
