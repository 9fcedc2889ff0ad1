/*
 * Lists installed packages (apps and channels) from a PackageStorage as showcase display units,
 * scoped to a category, a single channel or everything. Each package becomes a DisplayUnit cached
 * under "PACKAGES:" plus its identifier, and that unit's data dict later drives template
 * environment values, resource loader lookup and the mapping from a cell back to its package. The
 * "remove", "pin" and "unpin" actions change storage, refresh this view and then ask the owner's
 * delegate to reload other packages views, while mLockReloading stops those callbacks from
 * scheduling a second reload of this view. Removal with confirmation is split across
 * promptToRemovePackagesAtIndexes and didClickButtonAtIndex, which share the inherited
 * mIndexesToPrompt and the prompt number 2001. setOwner supplies mPackageStorage, so it has to run
 * before any method that queries storage.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSDateFormatter;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PackagesObjectView extends ShowcaseObjectView {

	/**
	 * Comes from the owner in setOwner and is kept when the owner is set to null.
	 */
	private PackageStorage mPackageStorage;
	/**
	 * Read from the "channel" property in setObject; it limits the listing to one channel only
	 * when no category is set.
	 */
	private String mChannel;
	/**
	 * Passed to storage for category-wide and storage-wide queries but not for single-channel
	 * queries.
	 */
	private boolean mUnfoldsChannel;
	/**
	 * True only while reloadOtherPackagesView is calling the delegate.
	 */
	private boolean mLockReloading;
	
	public PackagesObjectView(Context context, Rect frame) {
		super(context, frame);
	}

	/**
	 * Answers the confirmation prompt opened with number 2001; buttonIndex 1 is taken as
	 * confirmation and anything else as cancel.
	 */
	public void didClickButtonAtIndex(int buttonIndex, int tag) {
		if (tag == 2001) {
			if (buttonIndex == 1) {
				// Packages are resolved before anything is uninstalled or any cell is removed,
				// because the lookup goes from cell index through display unit to storage and
				// would not match afterwards.
				ArrayList<PapyrusPackage> packages = getPackagesAtIndexesForCell(mIndexesToPrompt);
				removePackages(packages);
				removeCellsAtIndexes(mIndexesToPrompt);
				reloadOtherPackagesView();
				updateSubviews();
				updateEmptyView();
				if (hasPageControl()) {
					updatePageControl();
				}
				performActionWhenDoneWithResult(null);
				performScriptWhenDoneWithResult(null);
			}
			else {
				// Drops the action and script that performAction scheduled when it opened the
				// prompt, so they never run.
				cancelScheduledActionWhenDone();
				cancelScheduledScriptWhenDone();
			}
			// Cleared on both answers so that a later click cannot act on an old selection.
			mIndexesToPrompt = null;
		}
	}

	public StoreCatalog getCatalogForAppIdentifier(String appIdentifier) {
		// The catalog identifier is the app identifier plus ".MainApp", so "foo" looks up
		// "foo.MainApp".
		String identifier = String.format("%s.MainApp", appIdentifier);
		StoreCatalog catalog = mMainStore.getCatalogForIdentifier(identifier);
		// 카탈로그 데이터를 미리 읽어 둔다.
		if (catalog != null) {
			catalog.getDataDict();
		}
		return catalog;
	}
	
	public String getChannel() {
		return mChannel;
	}

	public Class getClassForCellAtIndex(int cellIndex) {
		return PackagesViewCell.class;
	}
	
	public DisplayUnit getDisplayUnitAtIndex(int index) {
		PapyrusPackage pkg = getPackageAtIndex(index);
		// A null type counts as an app, so only packages whose type is exactly "channel" get the
		// channel layout.
		if (pkg.getType() != null && pkg.getType().equals("channel")) {
			return getDisplayUnitForChannel(pkg);
		}
		return getDisplayUnitForPackage(pkg);
	}

	/**
	 * While a unit is cached under its key, it is returned unchanged and package changes do not
	 * show until it is uncached by pin, unpin or updatePackagesViewForPackage.
	 */
	public DisplayUnit getDisplayUnitForChannel(final PapyrusPackage pkg) {
		HashMap<String,Object> dataDict = new HashMap<String,Object>();
		// Channels and apps share the "PACKAGES:" key format, which uncacheDisplayUnitForPackage
		// rebuilds in order to evict either kind.
		String identifier = String.format("PACKAGES:%s", pkg.getIdentifier());
		DisplayUnit cachedUnit = getCachedDisplayUnitForIdentifier(identifier);
		if (cachedUnit != null) {
			return cachedUnit;
		}
		
		dataDict.put("id", identifier);
		// The "channel" key, with no "app" key, is what getPackageForDisplayUnit,
		// getResourceLoaderForDisplayUnit and getEnvironmentForDisplayUnit use to recognise a
		// channel unit.
		dataDict.put("channel", pkg.getIdentifier());
		dataDict.put("template", "channel");
		dataDict.put("title", pkg.getTitle());
		dataDict.put("created-at", getStringFromDate(pkg.getCreatedDate()));
		dataDict.put("opened-at", getStringFromDate(pkg.getOpenedDate()));
		dataDict.put("pinning", pkg.isPinning() ? "yes" : "no");
		
		if (pkg.getCategory() != null) {
			dataDict.put("category", pkg.getCategory());
		}
		if (pkg.getDescription() != null) {
			dataDict.put("description", pkg.getDescription());
		}
		
		// channel에 속한 첫번째 애플리케이션을 기준으로 per-app 정보를 구성한다.
		PapyrusPackage firstPackage = getFirstPackageForChannelIdentifier(pkg.getIdentifier());
		if (firstPackage != null) {
			dataDict.put("first.app", firstPackage.getIdentifier());
			dataDict.put("first.title", firstPackage.getTitle());
			
			if (firstPackage.getDescription() != null) {
				dataDict.put("first.description", firstPackage.getDescription());
			}
			// Unlike the "first." keys, these flags and the catalog flags below are stored under
			// unprefixed names, so the channel's unit shows its first app's widget, banner,
			// screenshot and network settings.
			if (firstPackage.hasOwnWidget()) {
				dataDict.put("has-own-widget", "yes");
			}
			if (firstPackage.isFullscreenWidget()) {
				dataDict.put("fullscreen-widget", "yes");
			}
			if (firstPackage.hasOwnBanner()) {
				dataDict.put("has-own-banner", "yes");
			}
			if (firstPackage.hasOwnScreenshot()) {
				dataDict.put("has-own-screenshot", "yes");
			}
			
			StoreCatalog catalog = getCatalogForAppIdentifier(firstPackage.getIdentifier());
			if (catalog != null) {
				dataDict.put("needs-network", catalog.needsNetwork() ? "yes" : "no");
				dataDict.put("adult-only", catalog.isAdultOnly() ? "yes" : "no");
			}
		}
		// The result is cached before it is returned, so the next call with the same package skips
		// the whole build.
		DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", "packages", dataDict);
		cacheDisplayUnit(displayUnit);
		return displayUnit;
	}
	
	public DisplayUnit getDisplayUnitForIdentifier(String identifier) {
		// 캐시된 display unit 중에서 identifier를 가진 것을 찾고,
		// 없을 때는 상위 클래스의 display unit을 반환한다.
		DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
		if (displayUnit != null) {
			return displayUnit;
		}
		return super.getDisplayUnitForIdentifier(identifier);
	}
	
	/**
	 * Builds the same keys as the channel builder but from the package itself, and puts the
	 * identifier under "app".
	 */
	public DisplayUnit getDisplayUnitForPackage(final PapyrusPackage pkg) {
		HashMap<String,Object> dataDict = new HashMap<String,Object>();
		String identifier = String.format("PACKAGES:%s", pkg.getIdentifier());
		DisplayUnit cachedUnit = getCachedDisplayUnitForIdentifier(identifier);
		if (cachedUnit != null) {
			return cachedUnit;
		}
		
		dataDict.put("id", identifier);
		dataDict.put("app", pkg.getIdentifier());
		dataDict.put("version", pkg.getVersion());
		dataDict.put("title", pkg.getTitle());
		dataDict.put("created-at", getStringFromDate(pkg.getCreatedDate()));
		dataDict.put("opened-at", getStringFromDate(pkg.getOpenedDate()));
		dataDict.put("pinning", pkg.isPinning() ? "yes" : "no");
		
		if (pkg.getCategory() != null) {
			dataDict.put("category", pkg.getCategory());
		}
		if (pkg.getDescription() != null) {
			dataDict.put("description", pkg.getDescription());
		}
		if (pkg.hasOwnWidget()) {
			dataDict.put("has-own-widget", "yes");
		}
		if (pkg.isFullscreenWidget()) {
			dataDict.put("fullscreen-widget", "yes");
		}
		if (pkg.hasOwnBanner()) {
			dataDict.put("has-own-banner", "yes");
		}
		if (pkg.hasOwnScreenshot()) {
			dataDict.put("has-own-screenshot", "yes");
		}
		// needs-network and adult-only are set only when a catalog exists for the app; otherwise
		// the keys are absent.
		StoreCatalog catalog = getCatalogForAppIdentifier(pkg.getIdentifier());
		if (catalog != null) {
			dataDict.put("needs-network", catalog.needsNetwork() ? "yes" : "no");
			dataDict.put("adult-only", catalog.isAdultOnly() ? "yes" : "no");
		}
		DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", "packages", dataDict);
		cacheDisplayUnit(displayUnit);
		return displayUnit;
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
		// Indexes come from the range in order, so the list follows storage order and holds one
		// unit per index, built or taken from the cache.
		IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
		final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
		indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
			public void run(int index, BooleanPtr stop) {
				PapyrusPackage pkg = getPackageAtIndex(index);
				if (pkg.getType() != null && pkg.getType().equals("channel")) {
					displayUnits.add(getDisplayUnitForChannel(pkg));
				}
				else {
					displayUnits.add(getDisplayUnitForPackage(pkg));
				}
			}
		});
		return displayUnits;
	}
	
	public HashMap<String,String> getEnvironment() {
		return super.getEnvironment();
	}

	/**
	 * Adds channel counts and "yes" flags on top of the superclass environment; a flag key is
	 * added only when the data dict holds a true value for it.
	 */
	public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
		HashMap<String,String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
		String channel = NSDictionary.getStringForKey(displayUnit.getDataDict(), "channel");
		if (channel != null) {
			int packageCount = mPackageStorage.getNumberOfPackagesForChannel(channel);
			// The count is published unless storage returns exactly Integer.MAX_VALUE-1.
			if (packageCount != Integer.MAX_VALUE-1) {
				environment.put("PACKAGE_COUNT", NSString.getStringWithInteger(packageCount));
			}
		}
		if (NSDictionary.getBoolForKey(displayUnit.getDataDict(), "pinning")) {
			environment.put("PINNING", "yes");
		}
		if (NSDictionary.getBoolForKey(displayUnit.getDataDict(), "has-own-widget")) {
			environment.put("HAS_OWN_WIDGET", "yes");
		}
		if (NSDictionary.getBoolForKey(displayUnit.getDataDict(), "fullscreen-widget")) {
			environment.put("FULLSCREEN_WIDGET", "yes");
		}
		if (NSDictionary.getBoolForKey(displayUnit.getDataDict(), "has-own-banner")) {
			environment.put("HAS_OWN_BANNER", "yes");
		}
		if (NSDictionary.getBoolForKey(displayUnit.getDataDict(), "fullscreen-banner")) {
			environment.put("FULLSCREEN_BANNER", "yes");
		}
		if (NSDictionary.getBoolForKey(displayUnit.getDataDict(), "has-own-screenshot")) {
			environment.put("HAS_OWN_SCREENSHOT", "yes");
		}
		return environment;
	}
	
	/**
	 * Uses the view's current sort rule, so the app that represents a channel changes when the
	 * sort changes; callers check for null.
	 */
	public PapyrusPackage getFirstPackageForChannelIdentifier(String channel) {
		PackageSortRule sortRule = new PackageSortRule();
		sortRule.sortType = getSortTypeForSortRule(getSortRule());
		sortRule.sortOrder = getSortOrderForSortRule(getSortRule());
		return mPackageStorage.getPackageAtIndexForChannelWithSortRule(0, channel, sortRule);
	}
	
	public int getNumberOfDisplayUnits() {
		return getNumberOfPackages();
	}
	
	public int getNumberOfPackages() {
		// A category wins over mChannel, and with neither set the whole storage is counted;
		// getPackageAtIndex keeps this same order of precedence so counts and indexes agree.
		if (getCategory() != null) {
			return mPackageStorage.getNumberOfPackagesForCategory(getCategory().getIdentifier(), mUnfoldsChannel);
		}
		else if (mChannel != null) {
			return mPackageStorage.getNumberOfPackagesForChannel(mChannel);
		}
		else {
			return mPackageStorage.getNumberOfPackages(mUnfoldsChannel);
		}
	}
	
	public PapyrusPackage getPackageAtIndex(int index) {
		// A fresh sort rule is built from the view's CatalogSortRule on every call; when the view
		// is not sortable, storage order is used.
		if (isSortable()) {
			PackageSortRule sortRule = new PackageSortRule();
			sortRule.sortType = getSortTypeForSortRule(getSortRule());
			sortRule.sortOrder = getSortOrderForSortRule(getSortRule());
			if (getCategory() != null) {
				return mPackageStorage.getPackageAtIndexForCategoryWithSortRule(index, getCategory().getIdentifier(), sortRule, mUnfoldsChannel);
			}
			else if (mChannel != null) {
				return mPackageStorage.getPackageAtIndexForChannelWithSortRule(index, mChannel, sortRule);
			}
			else {
				return mPackageStorage.getPackageAtIndexWithSortRule(index, sortRule, mUnfoldsChannel);
			}
		}
		else {
			if (getCategory() != null) {
				return mPackageStorage.getPackageAtIndexForCategory(index, getCategory().getIdentifier(), mUnfoldsChannel);
			}
			else if (mChannel != null) {
				return mPackageStorage.getPackageAtIndexForChannel(index, mChannel);
			}
			else {
				return mPackageStorage.getPackageAtIndex(index, mUnfoldsChannel);
			}
		}
	}
	
	public PapyrusPackage getPackageAtIndexForCell(int index) {
		// The index is relative to the first visible cell, so cell 0 with first cell 10 reads
		// display unit 10.
		DisplayUnit displayUnit = getDisplayUnitAtIndex(getFirstCell() + index);
		// The package is found again by identifier rather than by position, trying "app" first and
		// then "channel".
		String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "app");
		if (identifier == null) {
			identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "channel");
		}
		return mPackageStorage.getPackageForIdentifier(identifier);
	}

	public PapyrusPackage getPackageForDisplayUnit(DisplayUnit displayUnit) {
		String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "app");
		if (identifier == null) {
			identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "channel");
		}
		return mPackageStorage.getPackageForIdentifier(identifier);
	}
	
	public ArrayList<PapyrusPackage> getPackagesAtIndexesForCell(ArrayList<Integer> indexes) {
		ArrayList<PapyrusPackage> packages = new ArrayList<PapyrusPackage>();
		// Packages that cannot be found are skipped, so the result may be shorter than indexes,
		// and the removal message counts this shorter list.
		for (Integer index : indexes) {
			PapyrusPackage pkg = getPackageAtIndexForCell(index);
			if (pkg != null) {
				packages.add(pkg);
			}
		}
		return packages;
	}

	public PapyrusResourceLoader getResourceLoaderForAppIdentifier(String identifier) {
		StoreCatalog catalog = getCatalogForAppIdentifier(identifier);
		if (catalog != null) {
			return catalog.getResourceLoader();
		}
		// Without a catalog the view's own loader is used.
		return super.getResourceLoader();
	}
	
	public PapyrusResourceLoader getResourceLoaderForChannelIdentifier(String identifier) {
		// An empty channel, or a channel whose first package cannot be found, falls back to the
		// view's own loader; otherwise the channel borrows its first app's catalog loader.
		int count = mPackageStorage.getNumberOfPackagesForChannel(identifier);
		if (count > 0) {
			PapyrusPackage pkg = getFirstPackageForChannelIdentifier(identifier);
			if (pkg != null) {
				return getResourceLoaderForAppIdentifier(pkg.getIdentifier());
			}
		}
		return super.getResourceLoader();
	}

	public PapyrusResourceLoader getResourceLoaderForDisplayUnit(DisplayUnit displayUnit) {
		// Empty-string defaults let a missing key fall through; a unit with neither key gets the
		// view's own loader.
		String appIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "app", "");
		if (appIdentifier.length() > 0) {
			return getResourceLoaderForAppIdentifier(appIdentifier);
		}
		String channelIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "channel", "");
		if (channelIdentifier.length() > 0) {
			return getResourceLoaderForChannelIdentifier(channelIdentifier);
		}
		return super.getResourceLoader();
	}
	
	public PackageSortRule.PackageSortOrder getSortOrderForSortRule(CatalogSortRule sortRule) {
		// A null rule is treated as NOORDER, and any order not matched below also maps to NOORDER.
		StoreCatalog.ShowcaseSortOrder sortOrder = (sortRule != null) ? sortRule.sortOrder : StoreCatalog.ShowcaseSortOrder.NOORDER;
		if (sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) {
			return PackageSortRule.PackageSortOrder.ASCENDING;
		}
		else if (sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
			return PackageSortRule.PackageSortOrder.DESCENDING;
		}
		else if (sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
			return PackageSortRule.PackageSortOrder.RANDOM;
		}
		return PackageSortRule.PackageSortOrder.NOORDER;
	}
	
	public PackageSortRule.PackageSortType getSortTypeForSortRule(CatalogSortRule sortRule) {
		// Only "install" and "title" are recognised; a null rule, a null key or any other key
		// sorts by running.
		String sortKey = (sortRule != null && sortRule.sortKey != null) ? sortRule.sortKey : "";
		if (sortKey.equals("install")) {
			return PackageSortRule.PackageSortType.INSTALL;
		}
		else if (sortKey.equals("title")) {
			return PackageSortRule.PackageSortType.TITLE;
		}
		else {
			return PackageSortRule.PackageSortType.RUNNING;
		}
	}
	
	public String getStringFromDate(Date date) {
		// A new formatter is made for each call and gives 24-hour times to the second.
		NSDateFormatter formatter = new NSDateFormatter();
		formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.getStringFromDate(date);
	}

	public HashMap<String,String> getTemplateVariables() {
		return super.getTemplateVariables();
	}

	public HashMap<String,String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
		// Only PACKAGE_COUNT is added here; the boolean flags are added by
		// getEnvironmentForDisplayUnit only.
		HashMap<String,String> environment = super.getTemplateVariablesForDisplayUnit(displayUnit);
		String channel = NSDictionary.getStringForKey(displayUnit.getDataDict(), "channel", "");
		if (channel.length() > 0) {
			int count = mPackageStorage.getNumberOfPackagesForChannel(channel);
			if (count != Integer.MAX_VALUE-1) {
				environment.put("PACKAGE_COUNT", NSString.getStringWithInteger(count));
			}
		}
		return environment;
	}
	
	public void performAction(String action, PapyrusActionParams params) {
		if (action.equals("open")) {
			String channel = params.valueForProperty("channel");
			// When a channel is opened, the view's sort key and order are copied into params
			// unless the caller already gave them, so the opened channel keeps this view's
			// ordering.
			if (channel != null) {
				if (getSortRule().sortKey != null && params.valueForProperty("sortkey") == null) {
					params.setValueForProperty("sortkey", getSortRule().sortKey);
				}
				if (params.valueForProperty("sortorder") == null) {
					String sortOrder = valueForSortOrder(getSortRule().sortOrder);
					params.setValueForProperty("sortorder", sortOrder);
				}
			}
			// Every "open" is forwarded as an "app" action, with or without a channel.
			didFireAction("app", params);
		}
		else if (action.equals("remove")) {
			IndexSet indexes = getIndexesForActionWithParams(params);
			// An empty selection shows an alert and returns before anything is scheduled.
			if (indexes.size() == 0) {
				String message = BKResources.getLocalizedString(R.string.msg_package_003, "선택된 파일이 없습니다.");
				alertMessage(message);
				return;
			}
			
			// Confirmation is the default; the scheduled action and script are then performed or
			// cancelled in didClickButtonAtIndex once the user answers.
			boolean usesConfirmation = params.boolValueForProperty("prompts", true);
			if (usesConfirmation) {
				promptToRemovePackagesAtIndexes(indexes);
				scheduleActionWhenDoneWithParams(params);
				scheduleScriptWhenDoneWithParams(params);
			}
			else {
				// Without a prompt this follows the same sequence as a confirmed removal, and each
				// scheduled action and script runs at once.
				ArrayList<PapyrusPackage> packages = getPackagesAtIndexesForCell(indexes);
				removePackages(packages);
				removeCellsAtIndexes(indexes);
				reloadOtherPackagesView();
				updateSubviews();
				updateEmptyView();
				if (hasPageControl()) {
					updatePageControl();
				}
				scheduleActionWhenDoneWithParams(params);
				performActionWhenDoneWithResult(null);
				scheduleScriptWhenDoneWithParams(params);
				performScriptWhenDoneWithResult(null);
			}
		}
		else if (action.equals("pin")) {
			String displayUnitId = params.valueForProperty("display-unit");
			// A missing "display-unit" param or an unknown unit leaves pkg null, and then nothing
			// happens, not even the scheduled follow-ups.
			DisplayUnit displayUnit = (displayUnitId != null) ? getDisplayUnitForIdentifier(displayUnitId) : null;
			PapyrusPackage pkg = (displayUnit != null) ? getPackageForDisplayUnit(displayUnit) : null;
			if (pkg != null) {
				setPinningForPackage(pkg, true);
				// The cached unit holds the old "pinning" value, so it is evicted before
				// reloadData rebuilds the cells.
				uncacheDisplayUnit(displayUnit);
				disappearSubviews();
				reloadData();
				reloadOtherPackagesView();
				
				scheduleActionWhenDoneWithParams(params);
				performActionWhenDoneWithResult(null);
				scheduleScriptWhenDoneWithParams(params);
				performScriptWhenDoneWithResult(null);
			}
		}
		else if (action.equals("unpin")) {
			String displayUnitId = params.valueForProperty("display-unit");
			DisplayUnit displayUnit = (displayUnitId != null) ? getDisplayUnitForIdentifier(displayUnitId) : null;
			PapyrusPackage pkg = (displayUnit != null) ? getPackageForDisplayUnit(displayUnit) : null;
			if (pkg != null) {
				// Mirrors "pin" with pinning set to false.
				setPinningForPackage(pkg, false);
				uncacheDisplayUnit(displayUnit);
				disappearSubviews();
				reloadData();
				reloadOtherPackagesView();
				
				scheduleActionWhenDoneWithParams(params);
				performActionWhenDoneWithResult(null);
				scheduleScriptWhenDoneWithParams(params);
				performScriptWhenDoneWithResult(null);
			}
		}
		else {
			// Actions not handled here go to the superclass unchanged.
			super.performAction(action, params);
		}
	}
	
	public void promptToRemovePackagesAtIndexes(IndexSet indexes) {
		// The count message is the default, and a single selection whose package has a title
		// switches to the message that names the title.
		String message = BKResources.getLocalizedString(R.string.msg_package_002, "%d개의 파일을 삭제하시겠습니까?");
		message = String.format(message, indexes.size());
		if (indexes.size() == 1) {
			PapyrusPackage pkg = getPackageAtIndexForCell(indexes.get(0));
			if (pkg != null && pkg.getTitle() != null) {
				message = String.format(
								BKResources.getLocalizedString(R.string.msg_package_001, "‘%s’ 파일을 삭제하시겠습니까?"),
								pkg.getTitle()
							);
			}
		}
		
		// The number 2001 routes the answer to didClickButtonAtIndex; "no" is passed before "yes".
		promptMessageWithNumber(2001,
								BKResources.getLocalizedString(R.string.alert_delete_package, "파일 삭제 확인"),
								message, 
								BKResources.getLocalizedString(R.string.label_no, "아니오"), 
								BKResources.getLocalizedString(R.string.label_yes, "예"),
								null
								);
		// Stored after the prompt is shown, for use by the 2001 callback.
		mIndexesToPrompt = indexes;
	}
	
	public void reloadOtherPackagesView() {
		// The owner must be a StoreBaseView, or the cast throws.
		StoreBaseView packagesView = (StoreBaseView) getOwner();
		// Any reloadPackagesView or updatePackagesViewForPackage call that reaches this view
		// during the delegate call skips scheduleToReload, since this view has already updated
		// itself.
		mLockReloading = true;
		packagesView.getDelegate().storeViewDidRequestToReloadPackagesView(packagesView);
		mLockReloading = false;
	}
	
	public void reloadPackagesView() {
		// The superclass still runs while the lock is held; only this view's rescheduled reload is
		// skipped.
		super.reloadPackagesView();
		if (!mLockReloading) {
			scheduleToReload();
		}
	}
	
	public void removePackages(ArrayList<PapyrusPackage> packages) {
		for (PapyrusPackage pkg : packages) {
			// 채널을 구성한 패키지인 경우에는 속해 있는 패키지들을 먼저 제거한다.
			if (pkg.getType() != null && pkg.getType().equals("channel")) {
				int count = mPackageStorage.getNumberOfPackagesForChannel(pkg.getIdentifier());
				// Channel members are uninstalled from the last index down so that removals do not
				// shift indexes still to be visited; with 3 members the order is 2, 1, 0.
				for (int i=count-1; i >= 0; i--) {
					PapyrusPackage p = mPackageStorage.getPackageAtIndexForChannel(i, pkg.getIdentifier());
					mPackageStorage.uninstallPackage(p);
				}
			}
			mPackageStorage.uninstallPackage(pkg);
		}
		
		// 채널에 패키지가 남아 있지 않은 경우에는 채널도 삭제한다.
		if (mChannel != null) {
			int count = mPackageStorage.getNumberOfPackagesForChannel(mChannel);
			if (count == 0) {
				PapyrusPackage channelPkg = mPackageStorage.getPackageForIdentifier(mChannel);
				if (channelPkg != null) {
					mPackageStorage.uninstallPackage(channelPkg);
				}
			}
		}
		
		String message = BKResources.getLocalizedString(R.string.msg_package_005, "%d개의 파일이 삭제되었습니다.");
		message = String.format(message, packages.size());
		// One package gets the fixed message; any other count fills the count message, so 3
		// packages give the count format with 3.
		showMessage((packages.size() == 1) ? BKResources.getLocalizedString(R.string.msg_package_004, "파일이 삭제되었습니다.") : message);
	}

	public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
		super.setObject(object, objectHelper);
		// Both properties are read after super.setObject, which is where the new object is taken
		// in.
		mChannel = valueForProperty("channel", null);
		mUnfoldsChannel = boolValueForProperty("unfolds-channel", false);
	}

	public void setOwner(UIView owner) {
		super.setOwner(owner);
		// A null owner keeps the existing storage instead of clearing it.
		mPackageStorage = (owner != null) ? getPackageStorage() : mPackageStorage;
	}

	public void setPinningForPackage(PapyrusPackage pkg, boolean value) {
		mPackageStorage.setPinningForPackage(pkg, value);
		String message = BKResources.getLocalizedString(R.string.msg_package_006, "상단에 고정되었습니다.");
		// The message follows the new value: pinned or unpinned.
		message = (value) ? message : BKResources.getLocalizedString(R.string.msg_package_007, "상단 고정이 해제되었습니다.");
		showMessage(message);
	}
	
	public void setUnfoldsChannel(boolean unfoldsChannel) {
		mUnfoldsChannel = unfoldsChannel;
	}

	public void uncacheDisplayUnitForPackage(final PapyrusPackage pkg) {
		// Builds the same key as the two unit builders, so it evicts app and channel units alike.
		String identifier = String.format("PACKAGES:%s", pkg.getIdentifier());
		DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
		if (displayUnit != null) {
			uncacheDisplayUnit(displayUnit);
		}
	}
	
	public boolean unfoldsChannel() {
		return mUnfoldsChannel;
	}
	
	public void updatePackagesViewForPackage(PapyrusPackage pkg) {
		super.updatePackagesViewForPackage(pkg);
		// Evicting the cached unit makes the next lookup rebuild it from the updated package.
		uncacheDisplayUnitForPackage(pkg);
		if (!mLockReloading) {
			scheduleToReload();
		}
	}
	
}
