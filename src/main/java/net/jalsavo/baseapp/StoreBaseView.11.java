package net.jalsavo.baseapp;

import android.net.Uri;
import android.view.View;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusFontLoader;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;

/**
 * Store page view that acts as data source and delegate for its pane, banner, showcase, card, cell
 * and widget object views. It also tracks labels and views that depend on downloads, dates,
 * memberships and media.
 */
public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate,
		PanesObjectView.DataSource, PanesObjectView.Delegate, BannerObjectView.DataSource,
		BannerObjectView.Delegate, ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
		CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource,
		CellObjectView.Delegate, WidgetObjectView.DataSource,
		StoreBaseViewExportImpl{
	/**
	 * Shared across all instances and threads. Each setDisplayUnit call takes the next number, so
	 * the first identifier is "10000", the next "10001", and no two calls in one process get the
	 * same one.
	 */
	private static AtomicInteger sContextNumber = new AtomicInteger(10000);

	private StoreCatalog mCatalog;
	private DisplayUnit mDisplayUnit;
	private String mLayout;
	private Size mLoadingSize;
	private String mContextIdentifier;
	private boolean mAppeared;
	private HashMap<PapyrusLabel, Date> mDatesDict;
	private boolean mExpiryLabelsHidden;
	private ArrayList<PapyrusLabel> mDateLabels;
	private boolean mDisappeared;
	private HashMap<String, ArrayList<PapyrusLabel>> mInfosDict;

	private ArrayList<PapyrusObjectView> mDownloadingFileViews;
	private ArrayList<PapyrusObjectView> mDownloadingItemViews;
	private Timer mDownloadingTimer;
	private StoreBaseView mTopmostView;
	private boolean mSuspended;
	private PapyrusResourceLoader mResourceLoader;
	private PapyrusFontLoader mFontLoader;
	private Delegate mDelegate;

	private UIView mDefaultCoverView;

	@Override
	public void scriptMoveToPoint(BKScriptContext context, final Point point,
			final String identifier, final HashMap<String, Object> options) {
		// Script calls can arrive off the main thread, so the move is posted there. The
		// mDisappeared check runs inside the block because the view may disappear before the block
		// runs.
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				if(mDisappeared){
					return;
				}
				PapyrusObjectView objectView = null;
				// A null or empty identifier never looks up a child, so this view itself is moved
				// in the else branch.
				if (NSString.safeString(identifier).length() > 0) {
					objectView = getObjectViewForIdentifier(identifier);
				}
				if (objectView != null) {
					UIView scrollView = null;
					if (getInnerScrollView() != null) {
						scrollView = getInnerScrollView();
					} else {
						scrollView = StoreBaseView.this;
					}
					// The frame is converted into the scroll view's space before reparenting,
					// while getParent() still returns the old parent. Doing it after addView would
					// convert against the new parent and make the view jump.
					if (NSDictionary.getBoolForKey(options, "add-as-child")) {
						objectView.setFrame(UIView.convertRect(
								objectView.getFrame(), (View) objectView.getParent(), scrollView));
						scrollView.addView(objectView);
					}
					// The point is in scroll view coordinates and is converted into the current
					// parent's space. The view keeps its size.
					objectView.setFrame(new Rect(UIView.convertPoint(
							point, scrollView, (View) objectView.getParent()),
							objectView.getBounds().size()));

				} else {
					// With no matching child the point is used directly as this view's origin.
					// Only in this branch is "bring-to-front" honoured.
					setFrame(new Rect(point, getBounds().size()));
					if (NSDictionary.getBoolForKey(options, "bring-to-front")) {
						bringToFront();
					}
				}
			}
		});
	}

	@Override
	public PapyrusObjectView.Bridge scriptObjectForIdentifier(
			BKScriptContext context, String identifier) {
		// Runs on the calling thread, unlike the move and property calls. Returns null when no
		// object view matches.
		PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
		if (objectView != null) {
			return new PapyrusObjectView.Bridge(context, objectView);
		}
		return null;
	}

	@Override
	public void scriptPropertyWithDataDict(BKScriptContext context,
			final HashMap<String, Object> dataDict) {
		// Applied on the main thread and dropped if the view has already disappeared.
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				if(mDisappeared){
					return;
				}
				setProperties(dataDict);
			}
		});
	}

	@Override
	public Bridge scriptViewForIdentifier(BKScriptContext context,
			String identifier) {
		StoreBaseView storeView = getStoreViewForIdentifier(identifier);
		if (storeView != null) {
			return new Bridge(context, storeView);
		}
		return null;
	}

	@Override
	public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
		// Scroll callbacks are forwarded only when a delegate is set. A null delegate silently
		// drops them.
		if (mDelegate != null)
			mDelegate.scrollViewDidEndDecelerating(scrollView);
	}

	@Override
	public void scrollViewDidEndDragging(UIScrollViewBase scrollView,
			boolean willDecelerate) {
		if (mDelegate != null)
			mDelegate.scrollViewDidEndDragging(scrollView, willDecelerate);
	}

	/**
	 * Pulling, refresh and zoom callbacks are not forwarded to the delegate.
	 */
	@Override
	public void scrollViewDidEndPulling(UIScrollViewBase scrollView,boolean willRefresh) {
	}

	@Override
	public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
		if (mDelegate != null)
			mDelegate.scrollViewDidEndScrollingAnimation(scrollView);
	}

	@Override
	public void scrollViewDidEndZooming(UIScrollViewBase scrollView,
			View view, float scale) {
	}

	@Override
	public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
	}

	@Override
	public void scrollViewDidScroll(UIScrollViewBase scrollView) {
		if (mDelegate != null)
			mDelegate.scrollViewDidScroll(scrollView);
	}

	@Override
	public void scrollViewDidZoom(UIScrollViewBase scrollView) {
	}

	@Override
	public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
		if (mDelegate != null)
			mDelegate.scrollViewWillBeginDeceleration(scrollView);
	}

	@Override
	public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
		if (mDelegate != null)
			mDelegate.scrollViewWillBeginDragging(scrollView);
	}

	@Override
	public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
	}

	@Override
	public void scrollViewWillBeginZooming(UIScrollViewBase scrollView,
			View view) {
	}

	@Override
	public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index) {
	}

	@Override
	public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index) {
	}

	@Override
	public ShowcaseViewCell showcaseViewGetCellForDisplayUnit(
			final ShowcaseObjectView showcaseView, final DisplayUnit displayUnit,
			final int index) {

		// A new cell is built on every call, with class and size taken per index from the
		// showcase.
		Class cellClass = showcaseView.getClassForCellAtIndex(index);
		Size size = showcaseView.getSizeForCellAtIndex(index);
		final ShowcaseViewCell cell = ShowcaseViewCell.createViewForClass(cellClass, getContext(), size);
		cell.setDelegate(mDelegate);
		cell.setOwner(showcaseView);
		cell.setLayout(mLayout);
		cell.setIndex(index);
		// A mask of 0 means the cell keeps the size given at creation when its owner resizes.
		cell.setAutoresizingMask(0);
		cell.setBackgroundColor(showcaseView.getBackgroundColorForCellAtIndex(index));
		cell.setBorderColor(showcaseView.getBorderColorForCellAtIndex(index));
		cell.setBorderWidth(showcaseView.getCellBorderWidth());
		cell.setCornerRadius(showcaseView.getCellBorderRadius());
		cell.setClipsToBounds(showcaseView.clipsCellBounds());
		cell.setExpiryLabelsHidden(showcaseView.isExpiryLabelsHidden());
		// The showcase's load signature is copied onto the cell so both carry the same value.
		cell.setLoadSignature(showcaseView.getLoadSignature());
		// A null display unit skips selection, focus and selected colour, but setDisplayUnit is
		// still called with null below.
		if (displayUnit != null) {
			cell.setSelected(showcaseView.isSelectedCellForDisplayUnit(cell, displayUnit));
			cell.setFocused(showcaseView.isFocusedCellForDisplayUnit(cell, displayUnit));
			if (displayUnit.isSelectable()) {
				cell.setSelectedColor(showcaseView.getSelectedColor());
			}
		}

		// The cell is returned before extension finishes. Until the callback sets the display unit
		// and tells the showcase the index, the cell has no display unit. Otherwise it is filled
		// in at once.
		if (displayUnit != null && showcaseView.extendsData()
				&& !displayUnit.isExtended()) {
			cell.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
				@Override
				public void run(Object result) {
					cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
					showcaseView.didExtendDisplayUnitForCellAtIndex(cell, index);
				}
			});
		} else {
			cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
		}
		return cell;
	}

	@Override
	public ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(final ShowcaseObjectView showcaseView, final DisplayUnit displayUnit) {
		final ShowcaseEmptyView emptyView = new ShowcaseEmptyView(getContext(), showcaseView.getBounds());
		emptyView.setDelegate(mDelegate);
		emptyView.setOwner(showcaseView);
		emptyView.setLayout(mLayout);
		// 18 is 16 plus 2, the two bits the footer below uses singly for horizontal and vertical
		// showcases.
		emptyView.setAutoresizingMask(18);

		if (displayUnit != null && showcaseView.extendsData() && !displayUnit.isExtended()) {
			emptyView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(),
					new RunBlock() {
						@Override
						public void run(Object result) {
							emptyView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
							showcaseView.didExtendDisplayUnitForEmptyView(emptyView);
						}
					});
		} else {
			emptyView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
		}
		return emptyView;
	}

	@Override
	public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(
			final ShowcaseObjectView showcaseView, final DisplayUnit displayUnit) {
		final ShowcaseFooterView footerView = new ShowcaseFooterView(
				getContext(), showcaseView.getBounds());
		// Starts from the showcase bounds, and each positive footer dimension overrides one side.
		// Example: bounds 320x480 with footer height 60 and width 0 give 320x60.
		Size size = showcaseView.getBounds().size();
		if (showcaseView.getFooterWidth() > 0.0f) {
			size.width = showcaseView.getFooterWidth();
		}
		if (showcaseView.getFooterHeight() > 0.0f) {
			size.height = showcaseView.getFooterHeight();
		}

		// vertical direction takes precedence over horizontal
		int autoresizingMask = 0;
		if (showcaseView.isHorizontalDirection()) {
			autoresizingMask = 16;
		}
		if (showcaseView.isVerticalDirection()) {
			autoresizingMask = 2;
		}

		footerView.setDelegate(mDelegate);
		footerView.setOwner(showcaseView);
		footerView.setLayout(mLayout);
		footerView.setFrame(new Rect(size));
		footerView.setAutoresizingMask(autoresizingMask);

		if (displayUnit != null && showcaseView.extendsData() && !displayUnit.isExtended()) {
			footerView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(),
					new RunBlock() {
						@Override
						public void run(Object result) {
							footerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());

							// Sizing to fit needs the content, so it runs after setDisplayUnit. It
							// runs only when neither footer dimension is set. If one is set, the
							// other keeps the showcase bound.
							if (showcaseView.getFooterWidth() == 0.0f && showcaseView.getFooterHeight() == 0.0f)
								footerView.sizeToFit();

							showcaseView.didExtendDisplayUnitForFooterView(footerView);
						}
					});
		} else {
			footerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());

			if (showcaseView.getFooterWidth() == 0.0f && showcaseView.getFooterHeight() == 0.0f)
				footerView.sizeToFit();
		}

		return footerView;
	}

	public void sendAnalyticsEventForParams(PapyrusActionParams params) {
		HashMap<String, Object> analyticsParams = params
				.paramsForProperty("analytics-event");
		// An empty analytics map sends nothing.
		if (analyticsParams.size() > 0) {
			MainAnalytics analytics = getMainAnalytics();
			analytics.sendEventForCategory(
					NSDictionary.getStringForKey(analyticsParams, "category"),
					NSDictionary.getStringForKey(analyticsParams, "action"),
					NSDictionary.getStringForKey(analyticsParams, "label"),
					NSDictionary.getNumberForKey(analyticsParams, "value"));
		}
	}

	/**
	 * The label is always recorded, but only a non-null date is mapped. Registering the same label
	 * twice adds it to the list twice.
	 */
	public void setDateLabelForDate(PapyrusLabel label, Date date) {
		if (date != null) {
			mDatesDict.put(label, date);
		}
		mDateLabels.add(label);
	}

	public void setDefaultCoverView(UIView defaultCoverView) {
		mDefaultCoverView = defaultCoverView;
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
		mCatalog = catalog;
		mDisplayUnit = displayUnit;
		// A fresh identifier is taken on every call. Catalog, unit and identifier are stored
		// before the resets run, so the resets can read the new values.
		mContextIdentifier = NSString.getStringWithInteger(sContextNumber.getAndIncrement());
		resetSubviews();
		resetScriptContext();

		// Resolved only once. Later calls keep the first topmost view even if the hierarchy
		// changes.
		if (mTopmostView == null) {
			mTopmostView = getTopmostContentView();
		}

		// A reused view is returned to the not-yet-appeared, not-suspended state, and the loading
		// size is retaken from the current bounds.
		mLoadingSize = getBounds().size();
		mAppeared = false;
		mDisappeared = false;
		mSuspended = false;
	}

	/**
	 * Each of these setters only chooses a key name and the helper for its identifier kind. The
	 * key strings are the only difference between them.
	 */
	public void setDownloadButtonForFilename(PapyrusButton button,	String filename, String key) {
		setObjectForKeyWithFilename(button, "downloadButton", filename, key);
	}

	public void setDownloadButtonForItemIdentifier(PapyrusButton button,String itemIdentifier) {
		setObjectForKeyWithItemIdentifier(button, "downloadButton", itemIdentifier);
	}

	public void setDownloadLabelForFilename(PapyrusLabel label, String filename, String key) {
		setObjectForKeyWithFilename(label, "downloadLabel", filename, key);
	}

	public void setDownloadLabelForItemIdentifier(PapyrusLabel label, String itemIdentifier) {
		setObjectForKeyWithItemIdentifier(label, "downloadLabel", itemIdentifier);
	}

	public void setDownloadingViewForFile(PapyrusObjectView objectView, StoreFile file) {
		// The list is created lazily and never holds the same view twice. The timer is started
		// only while mDownloadingTimer is null, so repeated registrations share one timer.
		if (mDownloadingFileViews == null) {
			mDownloadingFileViews = new ArrayList<PapyrusObjectView>();
		}
		if (!mDownloadingFileViews.contains(objectView)) {
			mDownloadingFileViews.add(objectView);
		}
		if (mDownloadingTimer == null) {
			startDownloadingTimer();
		}
	}

	public void setDownloadingViewForItem(PapyrusObjectView objectView, StoreItem item) {
		// Same rules as the file list: lazy creation, no duplicates, one shared timer.
		if (mDownloadingItemViews == null) {
			mDownloadingItemViews = new ArrayList<PapyrusObjectView>();
		}
		if (!mDownloadingItemViews.contains(objectView)) {
			mDownloadingItemViews.add(objectView);
		}
		if (mDownloadingTimer == null) {
			startDownloadingTimer();
		}
	}

	public void setExpiredDateLabelForMembershipIdentifier(PapyrusLabel label, String membershipIdentifier) {
		setObjectForKeyWithMembershipIdentifier(label, "expiredDateLabel", membershipIdentifier);
	}

	public void setExpiredDateLabelForProductIdentifier(PapyrusLabel label, String productIdentifier) {
		setObjectForKeyWithProductIdentifier(label, "expiredDateLabel", productIdentifier);
	}

	public void setExpiredViewForMembershipIdentifier(PapyrusObjectView objectView, String membershipIdentifier) {
		setObjectForKeyWithMembershipIdentifier(objectView, "expiredView", membershipIdentifier);
	}

	public void setExpiredViewForProductIdentifier(PapyrusObjectView objectView, String productIdentifier) {
		setObjectForKeyWithProductIdentifier(objectView, "expiredView", productIdentifier);
	}

	public void setExpiryLabelForMembershipIdentifier(PapyrusLabel label, String membershipIdentifier) {
		setObjectForKeyWithMembershipIdentifier(label, "expiryLabel", membershipIdentifier);
	}

	public void setExpiryLabelForProductIdentifier(PapyrusLabel label, String productIdentifier) {
		setObjectForKeyWithProductIdentifier(label, "expiryLabel", productIdentifier);
	}

	/**
	 * Applied at once rather than on the next update.
	 */
	public void setExpiryLabelsHidden(boolean hidden) {
		mExpiryLabelsHidden = hidden;
		updateExpiryLabels();
	}

	public void setInfoLabelForType(PapyrusLabel label, String type) {
		// Labels are grouped by type string, with a new list created on first use. Duplicates are
		// not filtered.
		ArrayList<PapyrusLabel> labels = mInfosDict.get(type);
		if (labels == null) {
			labels = new ArrayList<PapyrusLabel>();
			mInfosDict.put(type, labels);
		}
		labels.add(label);
	}

	public void setLayout(String layout) {
		this.mLayout = layout;
	}

	public void setMediaButtonForURL(PapyrusButton button, Uri url) {
		setObjectForKeyWithURL(button, "mediaButton", url);
	}

	public void setMediaLabelForURL(PapyrusLabel label, Uri url) {
		setObjectForKeyWithURL(label, "mediaLabel", url);
	}

	public void setMediaProgressViewForURL(PapyrusProgressView progressView, Uri url) {
		setObjectForKeyWithURL(progressView, "mediaProgressView", url);
	}

	public void setMediaSliderForURL(PapyrusLabel slider, Uri url) {
		setObjectForKeyWithURL(slider, "mediaSlider", url);
	}

	public void setMembershipNumberLabelForMembershipIdentifier(PapyrusLabel label, String membershipIdentifier) {
		setObjectForKeyWithMembershipIdentifier(label, "membershipNumberLabel", membershipIdentifier);
	}

	public void setNoticeMarkForCatalogIdentifier(PapyrusObjectView objectView, String catalogIdentifier) {
		setObjectForKeyWithCatalogIdentifier(objectView, "noticeMark", catalogIdentifier);
	}

	public void setOpenButtonForItemIdentifier(PapyrusButton button, String itemIdentifier) {
		setObjectForKeyWithItemIdentifier(button, "openButton", itemIdentifier);
	}

	/**
	 * Only the two loaders are copied from the owner. The owner itself is not kept and must not be
	 * null.
	 */
	public void setOwner(ContainerObjectView owner) {
		mResourceLoader = owner.getResourceLoader();
		mFontLoader = owner.getFontLoader();
	}

	public void setPointsButtonForPointsIdentifier(PapyrusButton button, String pointsIdentifier) {
		setObjectForKeyWithPointsIdentifier(button, "pointsButton", pointsIdentifier);
	}

	public void setPointsLabelForPointsIdentifier(PapyrusLabel label, String pointsIdentifier) {
		setObjectForKeyWithPointsIdentifier(label, "pointsLabel", pointsIdentifier);
	}

	public void setPointsLabelForProductIdentifier(PapyrusLabel label, String productIdentifier) {
		setObjectForKeyWithProductIdentifier(label, "pointsLabel", productIdentifier);
	}

	public void setPreviewButtonForProductIdentifier(PapyrusButton button, String productIdentifier) {
		setObjectForKeyWithProductIdentifier(button, "previewButton", productIdentifier);
	}

	public void setPriceLabelForProductIdentifier(PapyrusLabel label, String productIdentifier) {
		setObjectForKeyWithProductIdentifier(label, "priceLabel", productIdentifier);
	}

	public void setProperties(HashMap<String, Object> dataDict) {
		// Only the "display-unit" key has an effect; other keys are read and ignored. The new unit
		// replaces mDisplayUnit without rebuilding subviews or taking a new context identifier.
		// Whatever the catalog returns for an unknown identifier is stored as is.
		for (String key : dataDict.keySet()) {
			String value = NSDictionary.getStringForKey(dataDict, key);
			if (key.equals("display-unit")) {
				mDisplayUnit = mCatalog.getDisplayUnitForIdentifier(value);
			}
		}
	}

	public void setPurchaseButtonForProductIdentifier(PapyrusButton button,	String productIdentifier) {
		setObjectForKeyWithProductIdentifier(button, "purchaseButton", productIdentifier);
	}

	public void setPurchaseDateLabelForProductIdentifier(PapyrusLabel label, String productIdentifier) {
		setObjectForKeyWithProductIdentifier(label, "purchaseDateLabel", productIdentifier);
	}

	public void setReadingDoneButtonForItemIdentifier(PapyrusButton button, String itemIdentifier) {
		setObjectForKeyWithItemIdentifier(button, "readingDoneButton", itemIdentifier);
	}

	public void setReadingDoneViewForItemIdentifier(PapyrusObjectView objectView, String itemIdentifier) {
		setObjectForKeyWithItemIdentifier(objectView, "readingDoneView", itemIdentifier);
	}

	public void setReadingProgressButtonForItemIdentifier(PapyrusButton button, String itemIdentifier) {
		setObjectForKeyWithItemIdentifier(button, "readingProgressButton", itemIdentifier);
	}

	public void setReadingProgressLabelForItemIdentifier(PapyrusLabel label, String itemIdentifier) {
		setObjectForKeyWithItemIdentifier(label, "readingProgressLabel", itemIdentifier);
	}

	public void setRefillLabelForPointsIdentifier(PapyrusLabel label, String pointsIdentifier) {
		setObjectForKeyWithPointsIdentifier(label, "refillLabel", pointsIdentifier);
	}

	public void setSubscribeButtonForMembershipIdentifier(PapyrusButton button, String membershipIdentifier) {
		setObjectForKeyWithMembershipIdentifier(button, "subscribeButton", membershipIdentifier);
	}

	public void setSubscribeDateLabelForMembershipIdentifier(PapyrusLabel label, String membershipIdentifier) {
		setObjectForKeyWithMembershipIdentifier(label, "subscribeDateLabel", membershipIdentifier);
	}

	public void setTimeLabelForSource(PapyrusLabel label, String source) {
		setObjectForKeyWithTimeSource(label, "timeLabel", source);
	}

	public void setTimeProgressViewForSource(PapyrusProgressView progressView, String source) {
		setObjectForKeyWithTimeSource(progressView, "timeProgressView", source);
	}

	public void setUpdateButtonForItemIdentifier(PapyrusButton button, String itemIdentifier) {
		setObjectForKeyWithItemIdentifier(button, "updateButton", itemIdentifier);
	}

	public void setWishlistButtonForItemIdentifier(PapyrusButton button, String itemIdentifier) {
		setObjectForKeyWithItemIdentifier(button, "wishlistButton", itemIdentifier);
	}
}
