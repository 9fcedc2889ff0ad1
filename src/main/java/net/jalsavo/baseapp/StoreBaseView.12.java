package net.jalsavo.baseapp;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusImageCache;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;

public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource,
	PanesObjectView.Delegate, BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource,
	ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource,
	CellObjectView.Delegate, WidgetObjectView.DataSource, StoreBaseViewExportImpl {

	private Delegate mDelegate;
	private String mLayout;
	private Timer mDownloadingTimer;
	private boolean mSuppressActionWhenLoading;
	private boolean mSuspended;
	private HashMap<String, HashMap<String, Object>> mDeferredBindingData;
	private Size mLoadingSize;
	private StoreCatalog mCatalog;
	private DisplayUnit mDisplayUnit;
	private ArrayList<ContainerObjectView> mContainerViews;
	private ArrayList<PapyrusLabel> mDateLabels;
	private HashMap<String, HashMap<String, ArrayList<Object>>> mProductsDict;
	private HashMap<String, HashMap<String, ArrayList<Object>>> mMembershipsDict;
	private HashMap<String, HashMap<String, ArrayList<Object>>> mPointsDict;
	private HashMap<String, HashMap<String, ArrayList<Object>>> mURLsDict;
	private StoreItem mDownloadingItem;
	private ArrayList<PapyrusObjectView> mDownloadingItemViews;
	private StoreFile mDownloadingFile;
	private ArrayList<PapyrusObjectView> mDownloadingFileViews;

	@Override
	public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit) {
		final ShowcaseHeaderView headerView = new ShowcaseHeaderView(this.getContext(), view.getBounds());
		Size size = view.getBounds().size();
		// The size starts as the showcase bounds, and each positive header dimension replaces one
		// axis. For example, bounds of 320x480 with a header height of 60 give a frame of 320x60.
		if (view.getHeaderWidth() > 0.0f) size.width = view.getHeaderWidth();
		if (view.getHeaderHeight() > 0.0f) size.height = view.getHeaderHeight();
		// vertical direction takes precedence over horizontal
		int autoresizingMask = 0;
		if (view.isHorizontalDirection()) autoresizingMask = 16;
		if (view.isVerticalDirection()) autoresizingMask = 2;
		headerView.setDelegate(StoreBaseView.this.mDelegate);
		headerView.setOwner(view);
		headerView.setLayout(StoreBaseView.this.mLayout);
		headerView.setFrame(new Rect(size));
		headerView.setAutoresizingMask(autoresizingMask);
		// Extension is asynchronous: the header is returned at once, and its display unit, its
		// sizing and the owner's didExtend callback happen only when the block runs. The owner
		// must expect the header to change size after it has been placed.
		if (displayUnit != null && view.extendsData() && !displayUnit.isExtended()) {
			headerView.extendDisplayUnit(displayUnit, view.getCatalog(), new RunBlock() {
				@Override
				public void run(Object obj) {
					headerView.setDisplayUnit(displayUnit, view.getCatalog());
					// The header is shrunk to its content only when neither dimension was
					// configured. Setting either one keeps the frame built from the bounds.
					if (view.getHeaderWidth() == 0.0f && view.getHeaderHeight() == 0.0f) {
						headerView.sizeToFit();
					}
					view.didExtendDisplayUnitForHeaderView(headerView);
				}
			});
		}
		else {
			headerView.setDisplayUnit(displayUnit, view.getCatalog());
			if (view.getHeaderWidth() == 0.0f && view.getHeaderHeight() == 0.0f) {
				headerView.sizeToFit();
			}
		}
		return headerView;
	}

	@Override
	public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit) {
		final ShowcaseSearchIntroView searchIntroView = new ShowcaseSearchIntroView(this.getContext(), view.getBounds());
		searchIntroView.setDelegate(StoreBaseView.this.mDelegate);
		searchIntroView.setOwner(view);
		searchIntroView.setLayout(StoreBaseView.this.mLayout);
		// No frame is set here, so the search intro keeps the showcase bounds given to its
		// constructor.
		searchIntroView.setAutoresizingMask(18);
		if (displayUnit != null && view.extendsData() && !displayUnit.isExtended()) {
			searchIntroView.extendDisplayUnit(displayUnit, view.getCatalog(), new RunBlock() {
				@Override
				public void run(Object obj) {
					searchIntroView.setDisplayUnit(displayUnit, view.getCatalog());
					view.didExtendDisplayUnitForSearchIntroView(searchIntroView);
				}
			});
		}
		else {
			searchIntroView.setDisplayUnit(displayUnit, view.getCatalog());
		}
		return searchIntroView;
	}

	@Override
	public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit) {
		final ShowcaseToolbarView toolbarView = new ShowcaseToolbarView(this.getContext(), view.getBounds());
		Size size = view.getBounds().size();
		// Only a positive toolbar height overrides the bounds' height. The width always follows
		// the showcase.
		if (view.getToolbarHeight() > 0.0) {
			size.height = view.getToolbarHeight();
		}
		toolbarView.setDelegate(StoreBaseView.this.mDelegate);
		toolbarView.setOwner(view);
		toolbarView.setLayout(StoreBaseView.this.mLayout);
		toolbarView.setFrame(new Rect(size));
		toolbarView.setAutoresizingMask(2);
		if (displayUnit != null && view.extendsData() && !displayUnit.isExtended()) {
			toolbarView.extendDisplayUnit(displayUnit, view.getCatalog(), new RunBlock() {
				@Override
				public void run(Object obj) {
					toolbarView.setDisplayUnit(displayUnit, view.getCatalog());
					if (view.getToolbarHeight() == 0.0) {
						toolbarView.sizeToFit();
					}
					view.didExtendDisplayUnitForToolbarView(toolbarView);
				}
			});
		}
		else {
			toolbarView.setDisplayUnit(displayUnit, view.getCatalog());
			if (view.getToolbarHeight() == 0.0) {
				toolbarView.sizeToFit();
			}
		}
		return toolbarView;
	}

	@Override
	public void sizeToFit() {
		// The fitting size is recorded before the superclass resizes the view, so it reflects the
		// bounds at the time of the call.
		mLoadingSize = this.getSizeThatFits(this.getBounds().size());
		super.sizeToFit();
	}

	public void startDownloadingTimer() {
		// Ticks are delivered through a Handler bound to the main looper, so
		// handleDownloadingTimer always runs on the UI thread, whatever thread started the timer.
		mDownloadingTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// The timer field is checked on each tick because a message already queued on the
				// main looper can still arrive after stopDownloadingTimer has nulled the field;
				// such late ticks do nothing.
				if (mDownloadingTimer != null) {
					handleDownloadingTimer();
				}
			}
		});
	}

	/**
	 * Call only after startDownloadingTimer: the field is cancelled without a null check. Clearing
	 * it afterwards is what silences ticks already queued.
	 */
	public void stopDownloadingTimer() {
		mDownloadingTimer.cancel();
		mDownloadingTimer = null;
	}
	public boolean suppressActionWhenLoading() {
		return mSuppressActionWhenLoading;
	}

	public void unfreeze() {
		if (mDelegate != null) mDelegate.storeViewDidRequestToRequestToUnfreeze(this);
	}

	/**
	 * With "updates-data", the data is merged into the display unit and re-cached before delivery,
	 * so a later rebuild from the cache already holds it.
	 */
	public void updateBindingDataForIdentifier(String identifier, HashMap<String, Object> dataDict, HashMap<String, Object> info) {
		boolean updatesData = NSDictionary.getBoolForKey(info, "updates-data");
		if (mDisplayUnit != null && updatesData) {
			mDisplayUnit.appendDataDict(dataDict);
			mCatalog.cacheDisplayUnit(mDisplayUnit);
		}
		if (mSuspended) {
			// While suspended, only the latest dictionary per identifier is kept. A second update
			// for the same identifier replaces the first before it is delivered.
			mDeferredBindingData.put(identifier, dataDict);
		}
		else {
			didChangeBindingDataForIdentifier(identifier, dataDict);
		}
    }

	public void updateCatalogView() {
		if (mDelegate != null) mDelegate.storeViewDidRequestToUpdateCatalogView(this);
	}

	/**
	 * The shared cache is keyed by the identifier alone. On a miss the image is loaded either from
	 * the book itself or from the main store, and then handed back on the main thread.
	 */
	public void updateCoverViewWithCoverIdentifier(final PapyrusObjectView coverView, final String identifier) {
		final PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
		UIImage coverImage = imageCache.getImageForKey(identifier);
		if (coverImage == null) {
			if (coverView.boolValueForProperty("uses-own-cover", false)) {
				coverView.addOperation(new Runnable() {
					public void run() {
						PapyrusBook book = new PapyrusBook(identifier);
						final UIImage coverImage = book.getCoverImage();
						// A book with no cover leaves both the view and the cache untouched, so
						// the next call tries again.
						if (coverImage != null) {
							BaseKit.performBlockOnMainThread(new Runnable() {
								public void run() {
									// The view may have been destroyed while loading. The image is
									// still cached so other views can reuse it.
									if (!coverView.isDestroyed()) didLoadCoverImage(coverImage, coverView);
								}
							});
							imageCache.setImageForKey(identifier, coverImage);
						}
					}
				});
			}
			else {
				// The "ignores-adult" property, false by default, is passed through as the
				// adult-content flag of the store request.
				boolean showsAdultContent = coverView.boolValueForProperty("ignores-adult", false);
				getMainStore().loadCoverImageForIdentifier(identifier, showsAdultContent, new RunBlock() {
					@Override
					public void run(final Object coverImage) {
						BaseKit.performBlockOnMainThread(new Runnable() {
							public void run() {
								if (!coverView.isDestroyed()) didLoadCoverImage((UIImage)coverImage, coverView);
							}
						});
						imageCache.setImageForKey(identifier, (UIImage)coverImage);
					}
				});
			}
		}
		else {
			// On a cache hit the view is updated synchronously on the calling thread.
			didLoadCoverImage(coverImage, coverView);
		}
	}

	public void updateDateLabels() {
		// All of this view's own date labels are stamped with one instant so they agree. Nested
		// containers refresh their own labels.
		Date date = new Date();
		for (PapyrusLabel label : mDateLabels) {
			updateDateLabel(label, date);
		}
		for (ContainerObjectView view : mContainerViews) {
			view.updateDateLabels();
		}
	}

	public void updateDownloadingViews() {
		if (mDownloadingItem != null) {
			for (PapyrusObjectView view : NSArray.safeArray(mDownloadingItemViews)) {
				// Views that are neither buttons nor labels are skipped.
				if (view instanceof PapyrusButton) {
					updateDownloadingButtonForItem((PapyrusButton)view, mDownloadingItem);
				}
				else if (view instanceof PapyrusLabel) {
					updateDownloadingLabelForItem((PapyrusLabel)view, mDownloadingItem);
				}
			}
		}
		if (mDownloadingFile != null) {
			for (PapyrusObjectView view : NSArray.safeArray(mDownloadingFileViews)) {
				if (view instanceof PapyrusButton) {
					updateDownloadingButtonForFile((PapyrusButton)view, mDownloadingFile);
				}
				else if (view instanceof PapyrusLabel) {
					updateDownloadingLabelForFile((PapyrusLabel)view, mDownloadingFile);
				}
			}
		}
	}

	public void updateExpiryLabels() {
		for (String productIdentifier : mProductsDict.keySet()) {
			HashMap productDict = NSDictionary.getSafeDictionaryForKey(mProductsDict, productIdentifier);
			StoreProduct product = getMainStore().getProductForIdentifier(productIdentifier);
			for (Iterator expiryLabels = NSDictionary.getSafeArrayForKey(productDict, "expiryLabel").iterator(); expiryLabels.hasNext();) {
				PapyrusLabel label = (PapyrusLabel)expiryLabels.next();
				updateExpiryLabelForProduct(label, product);
			}
		}
		for (String membershipIdentifier : mMembershipsDict.keySet()) {
			HashMap membershipDict = NSDictionary.getSafeDictionaryForKey(mMembershipsDict, membershipIdentifier);
			StoreMembership membership = getMainStore().getMembershipForIdentifier(membershipIdentifier);
			for (Iterator expiryLabels = NSDictionary.getSafeArrayForKey(membershipDict, "expiryLabel").iterator(); expiryLabels.hasNext();) {
				PapyrusLabel label = (PapyrusLabel)expiryLabels.next();
				updateExpiryLabelForMembership(label, membership);
			}
		}
		for (String pointsIdentifier : mPointsDict.keySet()) {
			HashMap pointsDict = NSDictionary.getDictionaryForKey(mPointsDict, pointsIdentifier);
			StorePoints points = getMainStore().getPointsForIdentifier(pointsIdentifier);
			for (Iterator refillLabels = NSDictionary.getSafeArrayForKey(pointsDict, "refillLabel").iterator(); refillLabels.hasNext();) {
				PapyrusLabel label = (PapyrusLabel)refillLabels.next();
				updateRefillLabelForPoints(label, points);
			}
		}
		for (ContainerObjectView view : mContainerViews) {
			view.updateExpiryLabels();
		}
	}

	public void updateIconViewWithAppIdentifier(final PapyrusObjectView iconView, final String identifier) {
		final PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
		UIImage appIcon = imageCache.getImageForKey(identifier);
		if (appIcon == null) {
			getMainStore().loadAppIconForIdentifier(identifier, new RunBlock() {
				@Override
				public void run(final Object appIcon) {
					BaseKit.performBlockOnMainThread(new Runnable() {
						public void run() {
							if (!iconView.isDestroyed()) didLoadIconImage((UIImage)appIcon, iconView);
						}
					});
					imageCache.setImageForKey(identifier, (UIImage) appIcon);
				}
			});
		}
		else {
			didLoadIconImage(appIcon, iconView);
		}
	}

	public void updateMediaViews() {
		for (String url : mURLsDict.keySet()) {
			HashMap info = NSDictionary.getDictionaryForKey(mURLsDict, url);
			// The URL is parsed once and the same Uri is shared by the buttons and labels
			// registered under it.
			Uri uri = Uri.parse(url);

			for (Iterator mediaButtons = NSDictionary.getSafeArrayForKey(info, "mediaButton").iterator(); mediaButtons.hasNext();) {
				PapyrusButton button = (PapyrusButton)mediaButtons.next();
				updateMediaButtonForURL(button, uri);
			}

			for (Iterator mediaLabels = NSDictionary.getSafeArrayForKey(info, "mediaLabel").iterator(); mediaLabels.hasNext();) {
				PapyrusLabel label = (PapyrusLabel)mediaLabels.next();
				updateMediaLabelForURL(label, uri);
			}
		}
		for (ContainerObjectView view : mContainerViews) {
			view.updateMediaViews();
		}
	}

	public void updatePackagesViewForPackage(PapyrusPackage pp) {
		for (ContainerObjectView view : mContainerViews) {
			view.updatePackagesViewForPackage(pp);
		}
	}

	public void updateParamsForSelectedState(PapyrusActionParams params) {
		String selectedAction = params.valueForProperty("action@selected");
		if (selectedAction != null) {
			params.setValueForProperty("action", selectedAction);
		}
		String selectedScript = params.valueForProperty("script@selected");
		if (selectedScript != null) {
			params.setValueForProperty("script", selectedScript);
		}
		// The "params@selected" entries are applied last, so they override the action and script
		// set just above. Each value is cast to String, so a non-string entry throws.
		HashMap<String, Object> selectedParams = params.paramsForProperty("params@selected");
		for (String name : selectedParams.keySet()) {
			params.setValueForProperty(name, (String)selectedParams.get(name));
		}
	}


}
