/*
 * Shows one bookcase's books as a showcase list. buildDisplayUnits turns the bookcase, or in
 * series mode the single series named by mHistoryList, into mItemList: an ordered list of item
 * identifiers kept by isItemFiltered. The count, sort and display-unit methods all index into that
 * list. Each identifier becomes a cached DisplayUnit whose data dictionary carries an "item" or
 * "series" key, and the environment, template and cell-state methods read those keys back to find
 * the item again. Removal can wait on a confirmation alert with code 2001, keeping the pending
 * indexes in mIndexesToPrompt until didClickButtonAtIndex handles the answer.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

public class BookcaseObjectView extends ShowcaseObjectView {
	
	/**
	 * Bookcase being shown. It is set by setObject from the "bookcase" property (default
	 * "__DEFAULT__"), by setStateParams, or by setBookcase.
	 */
	private MyBooksItemList mBookcase;
	/**
	 * Filter name tested by isItemFiltered, "all" by default. A name that isItemFiltered does not
	 * know matches nothing, so the list comes out empty.
	 */
	private String mFilter;
	/**
	 * Becomes true only in setBookcase. getStateParams saves the bookcase identifier only when
	 * this flag is set.
	 */
	private boolean mSavesBookcase;
	/**
	 * When true, getItemListForBookcase replaces each group with its filtered member identifiers
	 * instead of testing the group itself.
	 */
	private boolean mUnfoldsSeries;
	/**
	 * Applied in isItemFiltered before the filter name, so expired items stay hidden even under
	 * "all".
	 */
	private boolean mHidesExpiredItems;
    /**
     * Same as the expired flag, for items whose type is "preview".
     */
    private boolean mHidesPreviewItems;
	/**
	 * Size of mItemList, recomputed in buildDisplayUnits and removeCellsAtIndexes and published as
	 * ITEM_COUNT.
	 */
	private int mNumberOfItems;
	/**
	 * Sum of valid books over mItemList, with each group counting its own valid books; published
	 * as VALID_BOOK_COUNT.
	 */
	private int mNumberOfValidBooks;
	
	/**
	 * Identifiers in display order. When the view's name is "__DEFAULT__", entry i backs display
	 * unit i; sortDisplayUnits replaces the list with a sorted copy.
	 */
	private ArrayList<String> mItemList;
	/**
	 * Series whose members are listed in series mode; assigned only when series mode has a history
	 * list.
	 */
	private MyBooksGroup mSeries;
	/**
	 * Views with "type" equal to "title", created in initAttributes and relabeled with the
	 * bookcase title in updateControls.
	 */
	private ArrayList<PapyrusObjectView> mTitleViews;
	
	public BookcaseObjectView(Context context, Rect frame) {
		super(context, frame);
	}
	
	/**
	 * Runs super first, then rebuilds mItemList and both counts from the current bookcase, filter
	 * and hide flags. Every index-based method below depends on this list, so it must run before
	 * they do.
	 */
	public void buildDisplayUnits() {
		super.buildDisplayUnits();
		
		// Series mode lists only the members of the series matching the history list's identifier;
		// otherwise the whole bookcase is listed.
		if (isSeriesMode() && mHistoryList != null) {
			mSeries = getSeriesForIdentifierInBookcase(mHistoryList.getIdentifier(), mBookcase);
			mItemList = getItemListForSeries(mSeries, mFilter);
		}
		else {
			mItemList = getItemListForBookcase(mBookcase, mFilter);
		}
		
		mNumberOfItems = mItemList.size();
		mNumberOfValidBooks = getNumberOfValidBooksInItemList(mItemList);
	}
	
	/**
	 * Adds each title-typed view to mTitleViews so updateControls can set its label;
	 * removeControlsForObjectViews undoes this. mTitleViews must already exist, which
	 * initAttributes ensures.
	 */
	public void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
		super.configureControlsForObjectViews(objectViews);
		
		for (PapyrusObjectView objectView: objectViews) {
			if (objectView instanceof PapyrusObjectView) {
				PapyrusObjectView view = objectView;
				if (view.valueForProperty("type").equals("title")) {
					mTitleViews.add(view);
				}
			}
		}
	}
	
    /**
     * Adds each item to the target bookcase unless it is already there, so duplicates are skipped
     * and mBookcase is left untouched. The message count is items.size(), which includes any items
     * that were skipped.
     */
    public void copyItemsToBookcase(ArrayList<MyBooksItem> items, MyBooksItemList bookcase) {
    	for (MyBooksItem item: items) {
    		if (!mBookcaseStorage.containsItemInBookcase(item, bookcase)) {
    			mBookcaseStorage.addItemToBookcase(item, bookcase);
    		}
    	}
    	
    	String message = String.format(
    		BKResources.getLocalizedString(R.string.msg_mybooks_014, "%d권의 도서가 ‘%s’ 책장에 복사되었습니다."),
    		items.size(), bookcase.getTitle());
    	
    	// Exactly one item switches to the singular message, which shows only the bookcase title.
    	if (items.size() == 1) {
            message = String.format(
            	BKResources.getLocalizedString(R.string.msg_mybooks_013, "도서가 ‘%s’ 책장에 복사되었습니다."),
            	bookcase.getTitle());
    	}

    	showMessage(message);
    }
    
	/**
	 * Alert code 2001 is the removal prompt raised by promptToRemoveItemsAtIndexes. Button index 1
	 * confirms; any other index cancels the done-action and done-script scheduled in
	 * performAction.
	 */
	public void didClickButtonAtIndex(int selectedButtonIndex, int alertCode) {
		if (alertCode == 2001) {
			if (selectedButtonIndex == 1) {
				// Items are resolved from the indexes before removeCellsAtIndexes drops those
				// identifiers from mItemList.
				ArrayList<MyBooksItem> itemsToRemove = getItemsInBookcaseAtIndexes(mIndexesToPrompt);
				removeItemsInBookcase(itemsToRemove);
				removeCellsAtIndexes(mIndexesToPrompt);
				updateSubviews();
				updateEmptyView();
				
				if (hasPageControl()) {
		        	updatePageControl();
		        }
				
				performActionWhenDoneWithResult(null);
				performScriptWhenDoneWithResult(null);
			}
			else {
				cancelScheduledActionWhenDone();
				cancelScheduledScriptWhenDone();
			}
			
			// Cleared after either answer so a later prompt never reuses old indexes.
			mIndexesToPrompt = null;
			return;
		}
		
		// Alert codes other than 2001 go to the superclass unchanged.
		super.didClickButtonAtIndex(selectedButtonIndex, alertCode);
	}
	
	public MyBooksItemList getBookcase() {
		return mBookcase;
	}
	
	/**
	 * Returns null when params has no "bookcase" value or storage has no bookcase with that
	 * identifier; the copy, move and bookcase actions then do nothing.
	 */
	public MyBooksItemList getBookcaseForParams(PapyrusActionParams params) {
		MyBooksItemList bookcase = null;
		
		String bookcaseIdentifier = params.valueForProperty("bookcase");
		if (bookcaseIdentifier != null) {
			bookcase = mBookcaseStorage.getBookcaseForIdentifier(bookcaseIdentifier);
		}
		
		return bookcase;
	}
	
	/**
	 * Sort key and order are resolved once from the rule. Each compare looks both identifiers up
	 * in mBookcase and hands the items to the MyBooksItemList comparator for that key and order.
	 */
	public java.util.Comparator<String> getComparatorForSortRule(CatalogSortRule sortRule) {
		final MyBooksItem.MyBooksSortType sortKey = getSortTypeForSortRule(sortRule);
		final MyBooksItem.MyBooksSortOrder sortOrder = getSortOrderForSortRule(sortRule);
		
		return new java.util.Comparator<String>() {
			public int compare(String identifier1, String identifier2) {
				java.util.Comparator<MyBooksItem> comparator = MyBooksItemList.getComparatorForSortType(sortKey, sortOrder);
				MyBooksItem item1 = getItemForIdentifierInBookcase(identifier1, mBookcase);
				MyBooksItem item2 = getItemForIdentifierInBookcase(identifier2, mBookcase);
				return comparator.compare(item1, item2);
			}
		};
	}
	
	/**
	 * For the "__DEFAULT__" view the entry at index is looked up in mBookcase and built as a
	 * series unit for groups, otherwise as an item unit. For example, with mItemList ["a","g"] and
	 * "g" a group, index 1 gives the series unit of "g". Other views use the shared item-list
	 * helper.
	 */
	public DisplayUnit getDisplayUnitAtIndex(int index) {
		DisplayUnit displayUnit = null;
		
		if (getName().equals("__DEFAULT__")) {
			String identifier = mItemList.get(index);
			MyBooksItem item = getItemForIdentifierInBookcase(identifier, mBookcase);
			
			if (item instanceof MyBooksGroup) {
				displayUnit = getDisplayUnitForSeries((MyBooksGroup)item);
			}
			else {
				displayUnit = getDisplayUnitForItem(item);
			}
		}
		else {
			displayUnit = getDisplayUnitAtIndexForItemList(index, mItemList);
		}
		
		return displayUnit;
	}
	
	/**
	 * Cache key is the item identifier prefixed by the mode. For example, item "123" gives
	 * "BOOKCASE:123", or "BOOKCASE:SERIES:123" in series mode. A cached unit is returned as is, so
	 * its progress and mark counts are those from when it was first built.
	 */
	public DisplayUnit getDisplayUnitForItem(MyBooksItem item) {
		HashMap<String, Object> dataDict = new HashMap<String, Object>();
		
		String userInfo = isSeriesMode() ? "BOOKCASE:SERIES" : "BOOKCASE";
		String identifier = String.format("%s:%s", userInfo, item.getIdentifier());
		
		DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
		if (displayUnit != null) {
			return displayUnit;
		}
		
		dataDict.put("id", identifier);
		dataDict.put("item", item.getIdentifier());
		dataDict.put("type", item.getType());
		dataDict.put("template", item.getType());
		
		// Optional fields are left out of the dictionary when null, so templates see them as
		// missing.
		if (item.getTitle() != null) {
			dataDict.put("title", item.getTitle());
		}
		if (item.getAuthor() != null) {
			dataDict.put("author", item.getAuthor());
		}
		if (item.getProduct() != null) {
			dataDict.put("product", item.getProduct());
		}
		if (item.getReview() != null) {
			dataDict.put("review", item.getReview());
		}
		
		// Progress is stored as a fraction and shown as a percentage; 0.42 becomes 42.
		dataDict.put("reading-progress", NSString.getStringWithDouble(item.getReadingProgress() * 100.f));
		dataDict.put("bookmark-count", NSString.getStringWithInteger(item.getNumberOfBookmarks()));
		dataDict.put("highlight-count", NSString.getStringWithInteger(item.getNumberOfHighlights()));
		dataDict.put("memo-count", NSString.getStringWithInteger(item.getNumberOfMemos()));
		dataDict.put("clip-count", NSString.getStringWithInteger(item.getNumberOfClipMarks()));
		dataDict.put("question-count", NSString.getStringWithInteger(item.getNumberOfQuestionMarks()));
		
		displayUnit = new DisplayUnit(identifier, "showcase", "bookcase", dataDict);
		cacheDisplayUnit(displayUnit);
		
		return displayUnit;
	}
	
	/**
	 * Uses the same key scheme as getDisplayUnitForItem, with type and template fixed to "series".
	 * When the series has a last item, its identifier is also stored under "item", so the
	 * item-keyed lookups in the environment and template methods apply to it as well.
	 */
	public DisplayUnit getDisplayUnitForSeries(MyBooksGroup series) {
		HashMap<String, Object> dataDict = new HashMap<String, Object>();
		
		String userInfo = isSeriesMode() ? "BOOKCASE:SERIES" : "BOOKCASE";
		String identifier = String.format("%s:%s", userInfo, series.getIdentifier());
		
		DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
		if (displayUnit != null) {
			return displayUnit;
		}
		
		dataDict.put("id", identifier);
		dataDict.put("series", series.getIdentifier());
		dataDict.put("type", "series");
		dataDict.put("template", "series");
		
		if (series.getTitle() != null) {
			dataDict.put("title", series.getTitle());
		}
		if (series.getAuthor() != null) {
			dataDict.put("author", series.getAuthor());
		}
		if (series.getLastItem() != null) {
			dataDict.put("last-item", series.getLastItem().getIdentifier());
			dataDict.put("item", series.getLastItem().getIdentifier());
		}
		
		displayUnit = new DisplayUnit(identifier, "showcase", "bookcase", dataDict);
		cacheDisplayUnit(displayUnit);
		
		return displayUnit;
	}
	
	/**
	 * In series mode with a resolved series, the subviews are built from that series' unit instead
	 * of the superclass default.
	 */
	public DisplayUnit getDisplayUnitForSubviews() {
		if (isSeriesMode() && mSeries != null) {
			return getDisplayUnitForSeries(mSeries);
		}
		
		return super.getDisplayUnitForSubviews();
	}
	
	/**
	 * For the "__DEFAULT__" view, each index in the range is mapped the same way as
	 * getDisplayUnitAtIndex, in index order. The handler never sets stop, so every index in the
	 * range is visited. Other views use the shared range helper.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
		if (getName().equals("__DEFAULT__")) {
			IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
			final ArrayList<DisplayUnit> items = new ArrayList<DisplayUnit>();
			
			indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
				public void run(int index, BooleanPtr stop) {
					String identifier = mItemList.get(index);
					MyBooksItem item = getItemForIdentifierInBookcase(identifier, mBookcase);
					
					if (item instanceof MyBooksGroup) {
						items.add(getDisplayUnitForSeries((MyBooksGroup)item));
					}
					else {
						items.add(getDisplayUnitForItem(item));
					}
				}
			});
			
			return items;
		}
		
		return getDisplayUnitsAtRangeForItemList(range, mItemList);
	}

	/**
	 * Adds the bookcase identifier, the filter and the cached counts to the superclass
	 * environment. mBookcase must be non-null here.
	 */
	public HashMap<String, String> getEnvironment() {
	    HashMap<String, String> dataDict = super.getEnvironment();
	    dataDict.put("BOOKCASE", mBookcase.getIdentifier());
        dataDict.put("FILTER", mFilter);
        
        Boolean hasRecentExpiry = (Boolean)mBookcase.getObjectForKey("hasRecentExpiry");
        
        // HAS_RECENT_EXPIRY is added only when the bookcase stores Boolean true under
        // "hasRecentExpiry"; it is never set to "no".
        if (hasRecentExpiry != null) {
        	if (hasRecentExpiry.booleanValue()) {
        		dataDict.put("HAS_RECENT_EXPIRY", "yes");
        	}
        }
        
        dataDict.put("ITEM_COUNT", NSString.getStringWithInteger(mNumberOfItems));
        dataDict.put("VALID_BOOK_COUNT", NSString.getStringWithInteger(mNumberOfValidBooks));
	    return dataDict;
	}
	
    /**
     * Flags are added only when true, never as "no". For a series unit, ITEM_COUNT and
     * VALID_BOOK_COUNT from the superclass are overwritten with that series' own counts. A series
     * unit that also carries an "item" key gets the item flags too.
     */
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> dataDict = super.getEnvironmentForDisplayUnit(displayUnit);
        
        String seriesIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series", "");
        if (seriesIdentifier.length() > 0) {
        	MyBooksGroup seriesItem = getSeriesForIdentifierInBookcase(seriesIdentifier, mBookcase);
        	dataDict.put("IS_SERIES", "yes");
        	
        	if (seriesItem.hasUnreadItems()) {
        		dataDict.put("HAS_UNREAD_ITEMS", "yes");
        	}
        	
        	dataDict.put("ITEM_COUNT", NSString.getStringWithInteger(seriesItem.getNumberOfItems()));
        	dataDict.put("VALID_BOOK_COUNT", NSString.getStringWithInteger(seriesItem.getNumberOfValidBooks()));
        }
        
	    String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item", "");
	    if (identifier.length() > 0) {
	        MyBooksItem item = getItemForIdentifierInBookcase(identifier, mBookcase);
	        
	        if (item.isUnread()) {
        		dataDict.put("IS_UNREAD", "yes");
        	}
	        
	        if (item.hasValidBook()) {
	        	dataDict.put("HAS_VALID_BOOK", "yes");
	        }
	    }
	    
	    return dataDict;
	}
    
	public String getFilter() {
		return mFilter;
	}
	
	/**
	 * Keeps the bookcase order. For example, with [A, G{B, C}] and filter "all", unfolding gives
	 * [A, B, C] and not unfolding gives [A, G], with G tested as a whole by isItemFiltered.
	 * safeArray guards against the bookcase having no item array.
	 */
	public ArrayList<String> getItemListForBookcase(MyBooksItemList bookcase, String filter) {
		ArrayList<String> itemList = new ArrayList<String>();
		
		for (MyBooksItem item: NSArray.safeArray(bookcase.getItems())) {
			if (item instanceof MyBooksGroup && mUnfoldsSeries) {
				itemList.addAll(getItemListForSeries((MyBooksGroup)item, filter));
			}
			else if (isItemFiltered(item, filter)) {
				itemList.add(item.getIdentifier());
			}
		}
		
		return itemList;
	}
	
	/**
	 * Lists only the direct members that pass the filter; groups nested in the series are not
	 * unfolded.
	 */
	public ArrayList<String> getItemListForSeries(MyBooksGroup series, String filter) {
		ArrayList<String> itemList = new ArrayList<String>();
		
		for (MyBooksItem item: NSArray.safeArray(series.getItems())) {
			if (isItemFiltered(item, filter)) {
				itemList.add(item.getIdentifier());
			}
		}
		
		return itemList;
	}
	
	/**
	 * With history disabled the title is the bookcase's title, or null before a bookcase is set;
	 * otherwise the superclass decides.
	 */
	public String getNavibarTitle() {
		if (!isHistoryEnabled()) {
			if (mBookcase != null) {
				return mBookcase.getTitle();
			}
			
			return null;
		}
		
		return super.getNavibarTitle();
	}
	
	/**
	 * For the "__DEFAULT__" view each list entry is one display unit; other views ask the shared
	 * helper.
	 */
	public int getNumberOfDisplayUnits() {
		if (getName().equals("__DEFAULT__")) {
			return mItemList.size();
		}
		
		return getNumberOfDisplayUnitsForItemList(mItemList);
	}
	
	/**
	 * Looks identifiers up in mBooksStorage. A group adds its own valid-book count and a single
	 * item adds one when it has a valid book. For example, one valid book plus a group holding 3
	 * gives 4.
	 */
	public int getNumberOfValidBooksInItemList(ArrayList<String> items) {
		int count = 0;
		
		for (String identifier: items) {
			MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
			
			if (item instanceof MyBooksGroup) {
				count += ((MyBooksGroup)item).getNumberOfValidBooks();
			}
			else if (item.hasValidBook()) {
				count++;
			}
		}
		
		return count;
	}
	
    /**
     * Only ASCENDING and DESCENDING map across; any other rule order gives NOORDER.
     */
    public MyBooksItem.MyBooksSortOrder getSortOrderForSortRule(CatalogSortRule sortRule) {
        MyBooksItem.MyBooksSortOrder sortOrder = MyBooksItem.MyBooksSortOrder.NOORDER;
        
        if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) {
            sortOrder = MyBooksItem.MyBooksSortOrder.ASCENDING;
        }
        else if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
            sortOrder = MyBooksItem.MyBooksSortOrder.DESCENDING;
        }
        
        return sortOrder;
    }

    /**
     * A null, empty or unknown key falls back to BOOKCASE order.
     */
    public MyBooksItem.MyBooksSortType getSortTypeForSortRule(CatalogSortRule sortRule) {
        MyBooksItem.MyBooksSortType sortKey = MyBooksItem.MyBooksSortType.BOOKCASE;
        
        String sortOption = sortRule.sortKey;
        if (sortOption == null) {
            sortOption = "";
        }
        
        if (sortOption.equals("id")) {
        	sortKey = MyBooksItem.MyBooksSortType.IDENTIFIER;
        }
        else if (sortOption.equals("date")) {
        	sortKey = MyBooksItem.MyBooksSortType.DATE;
        }
        else if (sortOption.equals("title")) {
        	sortKey = MyBooksItem.MyBooksSortType.TITLE;
        }
        else if (sortOption.equals("author")) {
        	sortKey = MyBooksItem.MyBooksSortType.AUTHOR;
        }
        else if (sortOption.equals("reading")) {
        	sortKey = MyBooksItem.MyBooksSortType.READING;
        }
        else if (sortOption.equals("expired")) {
            sortKey = MyBooksItem.MyBooksSortType.EXPIRED;
        }
        else if (sortOption.equals("download")) {
            sortKey = MyBooksItem.MyBooksSortType.DOWNLOAD;
        }
        
        return sortKey;
    }

	/**
	 * Works on a copy of the superclass params and adds the bookcase identifier only after
	 * setBookcase has chosen it; setStateParams reads the identifier back.
	 */
	public HashMap<String, Object> getStateParams() {
		HashMap<String, Object> params = new HashMap<String, Object>(super.getStateParams());
		
		if (mBookcase != null && mSavesBookcase) {
			params.put("bookcase", mBookcase.getIdentifier());
		}
		
		return params;
	}
	
	/**
	 * When the superclass finds no template, the item's type is used, looked up from the unit's
	 * "item" key. An empty string is returned when no item can be found.
	 */
	public String getTemplateForDisplayUnit(DisplayUnit displayUnit) {
	    String template = super.getTemplateForDisplayUnit(displayUnit);
	    
	    if (template.length() == 0) {
	    	String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item", "");
	    	MyBooksItem item = null;
	    	
	        if (identifier.length() > 0) {
	            item = mBooksStorage.getItemForIdentifier(identifier);
	        }
	        
	        if (item != null) {
	        	template = item.getType();
	        }
	    }
	    
	    return template;
	}
	
	/**
	 * Publishes the counts cached by buildDisplayUnits and removeCellsAtIndexes.
	 */
	public HashMap<String, String> getTemplateVariables() {
		HashMap<String, String> variables = super.getTemplateVariables();
		
		variables.put("ITEM_COUNT", NSString.getStringWithInteger(mNumberOfItems));
		variables.put("VALID_BOOK_COUNT", NSString.getStringWithInteger(mNumberOfValidBooks));
		
		return variables;
	}
	
	/**
	 * STORAGE_SIZE is bytes shown in MiB with one decimal; 3,145,728 bytes becomes "3.0". A series
	 * unit that also has an "item" key ends up with the item's size, because the item block runs
	 * second.
	 */
	public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
		HashMap<String, String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
		
		String seriesIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series", "");
        if (seriesIdentifier.length() > 0) {
        	MyBooksGroup series = getSeriesForIdentifierInBookcase(seriesIdentifier, mBookcase);
        	
        	variables.put("ITEM_COUNT", NSString.getStringWithInteger(series.getNumberOfItems()));
        	variables.put("STORAGE_SIZE", String.format("%.1f", series.getStorageSize() / (1024 * 1024.f)));
        }
        
	    String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item", "");
        if (identifier.length() > 0) {
            MyBooksItem item = getItemForIdentifierInBookcase(identifier, mBookcase);
            variables.put("STORAGE_SIZE", String.format("%.1f", item.getStorageSize() / (1024 * 1024.f)));
        }
        
        return variables;
	}
	
	public boolean hidesExpiredItems() {
		return mHidesExpiredItems;
	}
    
    public boolean hidesPreviewItems() {
        return mHidesPreviewItems;
    }
	
	/**
	 * Creates mTitleViews before any controls are configured, which
	 * configureControlsForObjectViews relies on.
	 */
	public void initAttributes() {
		super.initAttributes();
		
		mTitleViews = new ArrayList<PapyrusObjectView>();
	}
	
    /**
     * Names the filters whose results depend on reading state, so reloadReadingsView reloads only
     * when one of them is active.
     */
    public boolean isFilterForReading(String filter) {
        if (filter.equals("reading-done")) {
            return true;
        }
        if (filter.equals("reading")) {
            return true;
        }
        if (filter.equals("not-reading")) {
            return true;
        }
        if (filter.equals("marks")) {
            return true;
        }
        return false;
    }
    
	/**
	 * Outside editing mode, a series unit is focused when the reading history marks it recent. An
	 * item unit uses the history list in series mode and the recent-books list otherwise. In
	 * editing mode, and for units with neither key, the superclass decides.
	 */
	public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
		if (!isEditing()) {
	        String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series", "");
	        if (identifier.length() > 0) {
	        	return mReadingHistory.isRecentSeriesForIdentifier(identifier) ? true : false;
	        }
	        
	        identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item", "");
	        if (identifier.length() > 0) {
	        	if (isSeriesMode() && mHistoryList != null) {
	                return mHistoryList.isRecentItem(identifier) ? true : false;
	            }
	            
	            MyBooksItem item = mBookcaseStorage.getItemForIdentifier(identifier);
	            return mRecentBooks.isRecentItem(item) ? true : false;
	        }
		}
		
		return super.isFocusedCellForDisplayUnit(cell, displayUnit);
	}
    
    /**
     * Returns true when the item should be listed. The two hide flags are checked first, then the
     * filter name, so "all" still drops hidden items.
     */
    public boolean isItemFiltered(MyBooksItem item, String filter) {
        if (mHidesExpiredItems && item.isExpired()) {
            return false;
        }
        
        if (mHidesPreviewItems && item.getType().equals("preview")) {
            return false;
        }
        
        if (filter.equals("expired")) {
            return item.isExpired() ? true : false;
        }
        
        if (filter.equals("download")) {
            // "download" keeps items that have a download date and are not being read.
            return (item.getDownloadDate() != null && item.isNotReading());
        }
        
        if (filter.equals("downloading")) {
            return mBooksStorage.containsItemInDownloadQueue(item) ? true : false;
        }
        
        if (filter.equals("reading-done")) {
            return item.isReadingDone() ? true : false;
        }
        
        if (filter.equals("not-reading")) {
            return item.isNotReading() ? true : false;
        }

        if (filter.equals("reading")) {
        	// "reading" keeps items with any progress above zero, including finished ones.
        	return (item.getReadingProgress() > 0.f);
        }

        if (filter.equals("marks")) {
            return item.hasReadingMarks() ? true : false;
        }
        
        if (filter.equals("review")) {
            return item.getReview() != null;
        }
        
        if (filter.equals("all")) {
            return true;
        }
        
        return false;
    }	
	
	/**
	 * Mirrors isFocusedCellForDisplayUnit but asks whether the history or recent list contains the
	 * unit at all, not whether it is recent.
	 */
	public boolean isSelectedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
		if (!isEditing()) {
	        String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series", "");
	        if (identifier.length() > 0) {
	        	return mReadingHistory.containsSeriesForIdentifier(identifier) ? true : false;
	        }
	        
	        identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item", "");
	        if (identifier.length() > 0) {
	        	if (isSeriesMode() && mHistoryList != null) {
	                return mHistoryList.containsItem(identifier) ? true : false;
	            }
	            
	            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
	            return mRecentBooks.containsItem(item) ? true : false;
	        }
		}
		
		return super.isSelectedCellForDisplayUnit(cell, displayUnit);
	}
    
    /**
     * Adds each item to the target unless it is already there, then removes it from the bookcase
     * being shown in every case. The message count covers all given items.
     */
    public void moveItemsToBookcase(ArrayList<MyBooksItem> items, MyBooksItemList bookcase) {
    	for (MyBooksItem item: items) {
    		if (!mBookcaseStorage.containsItemInBookcase(item, bookcase)) {
    			mBookcaseStorage.addItemToBookcase(item, bookcase);
    		}
    		mBookcaseStorage.removeItemInBookcase(item, mBookcase);
    	}
    	
    	String message = String.format(
    		BKResources.getLocalizedString(R.string.msg_mybooks_016, "%d권의 도서가 ‘%s’ 책장으로 이동되었습니다."),
    		items.size(), bookcase.getTitle());
    	
    	if (items.size() == 1) {
            message = String.format(
            	BKResources.getLocalizedString(R.string.msg_mybooks_015, "도서가 ‘%s’ 책장으로 이동되었습니다."),
            	bookcase.getTitle());
    	}

    	showMessage(message);
    }
	
	/**
	 * Each action named here returns without reaching the superclass, except "filter", which falls
	 * through after setFilter. Unknown names go straight to the superclass.
	 */
	public void performAction(String actionName, PapyrusActionParams params) {
		if (actionName.equals("open")) {
			String identifier = params.valueForProperty("item");
			if (identifier != null) {
				MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
			
				// A missing "location" param keeps the item's current recent location, so only its
				// date is refreshed.
				item.setRecentLocationForEpisode(
					params.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null)),
					item.getVolume(), null, new Date());
				
				didFireAction(actionName, params);
			}
			
			return;
		}
		
		if (actionName.equals("preview")) {
            StoreProduct product = null;
            
			String identifier = params.valueForProperty("item");
			if (identifier != null) {
				MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
			
				item.setRecentLocationForEpisode(
						params.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null)),
						item.getVolume(), null, new Date());
				
                StoreItem storeItem = getMainStore().getItemForIdentifier(item.getIdentifier());
                if (storeItem != null) {
                    product = getPurchasedProductContainsItem(storeItem);
                }
                
                // A preview is opened as a full book when a purchased product contains the
                // matching store item.
                actionName = (product != null) ? "open" : actionName;
				didFireAction(actionName, params);
			}
			
			return;
		}
		
        if (actionName.equals("remove")) {
            IndexSet indexes = getIndexesForActionWithParams(params);
            
            // An empty selection only shows an alert; nothing is scheduled.
            if (indexes.size() == 0) {
				alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다."));
                return;
            }
            
            // Prompting is the default. The scheduled done-action and done-script then run or are
            // cancelled in didClickButtonAtIndex. With "prompts" false, removal and both callbacks
            // run at once.
            if (params.boolValueForProperty("prompts", true)) {
                promptToRemoveItemsAtIndexes(indexes);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
            else {
                // Items are resolved before the cells and their mItemList entries are removed.
                ArrayList<MyBooksItem> itemsToRemove = getItemsInBookcaseAtIndexes(indexes);
                removeItemsInBookcase(itemsToRemove);
                removeCellsAtIndexes(indexes);
                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(null);
            }
            
            return;
        }
        
        if (actionName.equals("copy")) {
            MyBooksItemList bookcase = getBookcaseForParams(params);
            if (bookcase != null) {
                IndexSet indexes = getIndexesForActionWithParams(params);
 
                if (indexes.size() == 0) {
    				alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다."));
                    return;
                }
                
                ArrayList<MyBooksItem> itemsToCopy = getItemsInBookcaseAtIndexes(indexes);
                copyItemsToBookcase(itemsToCopy, bookcase);
                // Leaves editing mode and refreshes the catalog so the changed bookcase contents
                // are shown.
                setEditing(false);
                updateCatalogView();
                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(null);
            }
            
            return;
        }
        
        if (actionName.equals("move")) {
            MyBooksItemList bookcase = getBookcaseForParams(params);
            if (bookcase != null) {
                IndexSet indexes = getIndexesForActionWithParams(params);
 
                if (indexes.size() == 0) {
    				alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다."));
                    return;
                }
                
                ArrayList<MyBooksItem> itemsToMove = getItemsInBookcaseAtIndexes(indexes);
                moveItemsToBookcase(itemsToMove, bookcase);
                setEditing(false);
                updateCatalogView();
                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(null);
            }
            
            return;
        }
        
        // Switches the shown bookcase. A missing or unknown bookcase identifier leaves the view
        // unchanged.
        if (actionName.equals("bookcase")) {
            MyBooksItemList bookcase = getBookcaseForParams(params);
            if (bookcase != null) {
                setBookcase(bookcase);
            }
            
            return;
        }
        
        if (actionName.equals("filter")) {
            String filter = params.valueForProperty("filter");
            if (filter != null) {
            	setFilter(filter);
            }
        }
        
		super.performAction(actionName, params);
	}
	
	/**
	 * Uses the count message, or the item's title when exactly one index is selected. The prompt
	 * carries alert code 2001, which didClickButtonAtIndex recognizes.
	 */
	public void promptToRemoveItemsAtIndexes(IndexSet indexes) {
		String message = String.format(
				BKResources.getLocalizedString(R.string.msg_mybooks_005, "%d권의 도서를 삭제하시겠습니까?"), indexes.size());
		
		if (indexes.size() == 1) {
			MyBooksItem item = getItemForDisplayUnitAtIndex(indexes.get(0));
			
			message = String.format(
				BKResources.getLocalizedString(R.string.msg_mybooks_004, "「%s」 도서를 삭제하시겠습니까?"),
				item.getTitle());
		}
		
		promptMessageWithNumber(
				2001,
				BKResources.getLocalizedString(R.string.alert_delete_item, "도서 삭제 확인"),
				message,
				BKResources.getLocalizedString(R.string.label_no, "아니오"),
				BKResources.getLocalizedString(R.string.label_yes, "예"),
				null);
		
        // didClickButtonAtIndex reads these indexes and clears them after either answer.
        mIndexesToPrompt = indexes;
	}
	
    /**
     * Any change to my-books content schedules a reload of this list.
     */
    public void reloadMyBooksView() {
		super.reloadMyBooksView();
    	scheduleToReload();
    }
    
    /**
     * Reading changes matter only under the reading-related filters; others skip the reload.
     */
    public void reloadReadingsView() {
    	super.reloadReadingsView();
    	
    	if (isFilterForReading(mFilter)) {
    		scheduleToReload();
    	}
    }
    
	public void removeCellsAtIndexes(IndexSet indexes) {
		// mItemList holds the cells' identifiers at their data indexes, so it drops the same
		// entries: the cells that come into sight and the prompts then read the items left.
		for (int index: NSArray.getReverseSortedArray(indexes)) {
			// Reverse order keeps lower indexes valid while higher entries are removed.
			// getFirstCell maps a cell index to its list index; for example, with first cell 10
			// and indexes {1, 3}, entries 13 then 11 are removed.
			mItemList.remove(getFirstCell() + index);
		}
		// Counts are refreshed before super runs so anything it triggers sees the new totals.
		mNumberOfItems = mItemList.size();
		mNumberOfValidBooks = getNumberOfValidBooksInItemList(mItemList);
		super.removeCellsAtIndexes(indexes);
	}
	
	/**
	 * Undoes configureControlsForObjectViews by dropping title views that are being removed.
	 */
	public void removeControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
		super.removeControlsForObjectViews(objectViews);

		for (PapyrusObjectView objectView: objectViews) {
			if (objectView instanceof PapyrusObjectView) {
				PapyrusObjectView view = objectView;
				if (view.valueForProperty("type").equals("title")) {
					mTitleViews.remove(view);
				}
			}
		}
	}

    /**
     * For each item, an active download or sync is cancelled only when it is for that item, and
     * the item is then taken out of the queue. Its data is discarded and it is dropped from the
     * bookcase and the recent list. Persistence runs once after the loop.
     */
    public void removeItemsInBookcase(ArrayList<MyBooksItem> items) {
    	for (MyBooksItem item: items) {
            // Check if the book is downloading, and remove it from the download queue.
    		if (mBooksStorage.containsItemInDownloadQueue(item)) {
                if (mBooksStorage.isDownloadingItem(item)) {
                    mBooksStorage.cancelDownloading();
                }
                mBooksStorage.removeItemInDownloadQueue(item);
            }
            
            // Check if the book is syncing, and remove it from the sync queue.
            if (mBooksStorage.containsItemInSyncQueue(item)) {
                if (mBooksStorage.isSyncingItem(item)) {
                    mBooksStorage.cancelSyncing();
                }
                mBooksStorage.removeItemInSyncQueue(item);
            }
    		
    		item.discard();
    	    item.discardBook();
    	    mBookcaseStorage.removeItemInBookcase(item, mBookcase);
    	    mRecentBooks.removeItem(item);
    	}
    	
    	// Runs after all removals so that series emptied by them are purged too.
    	mBookcaseStorage.purgeEmptySeries();
    	mBooksStorage.saveDownloadQueue();
        mBooksStorage.saveSyncQueue();
    	mBookcaseStorage.synchronize();
        mRecentBooks.synchronize();

    	String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_007, "%d권의 도서가 삭제되었습니다."), items.size());
    	if (items.size() == 1) {
    		message = BKResources.getLocalizedString(R.string.msg_mybooks_006, "도서가 삭제되었습니다.");
    	}
    	
    	showMessage(message);
    }
    
	/**
	 * Title views are forgotten along with the controls the superclass resets.
	 */
	public void resetControls() {
		super.resetControls();
		
		mTitleViews.clear();
	}

	/**
	 * Also marks the bookcase for saving in state params. The list is rebuilt only when the view
	 * is activated, but the catalog view is updated either way.
	 */
	public void setBookcase(MyBooksItemList bookcase) {
		mBookcase = bookcase;
		mSavesBookcase = true;
		
		if (isActivated()) {
			disappearSubviews();
			reloadData();
		}
		
		updateCatalogView();
	}
	
	/**
	 * The new filter takes effect through reloadData when activated; otherwise it waits for the
	 * next buildDisplayUnits.
	 */
	public void setFilter(String filter) {
		mFilter = filter;
		
		if (isActivated()) {
			disappearSubviews();
			reloadData();
		}
	}
	
	public void setHidesExpiredItems(boolean hidesExpiredItems) {
		mHidesExpiredItems = hidesExpiredItems;
	}
    
    public void setHidesPreviewItems(boolean hidesPreviewItems) {
        mHidesPreviewItems = hidesPreviewItems;
    }	
	
	/**
	 * Reads configuration from the object's properties, with "__DEFAULT__" bookcase, "all" filter
	 * and every flag false as defaults.
	 */
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);

		mBookcase = getBookcaseForIdentifier(valueForProperty("bookcase", "__DEFAULT__"));
		mFilter = valueForProperty("filter", "all");
		mUnfoldsSeries = boolValueForProperty("unfolds-series", false);
		mHidesExpiredItems = boolValueForProperty("hides-expired-items", false);
		mHidesPreviewItems = boolValueForProperty("hides-preview-items", false);
	}
	
	/**
	 * A null owner keeps the previous storage references instead of clearing them.
	 */
	public void setOwner(UIView owner) {
		super.setOwner(owner);
		
		mBooksStorage = (owner != null) ? getBooksStorage() : mBooksStorage;
	    mBookcaseStorage = (owner != null) ? getBookcaseStorage() : mBookcaseStorage;
	    mRecentBooks = (owner != null) ? getRecentBooks() : mRecentBooks;
	    mReadingHistory = (owner != null) ? getReadingHistory() : mReadingHistory;
	}
	
	/**
	 * Restores the bookcase saved by getStateParams but does not set mSavesBookcase.
	 */
	public void setStateParams(HashMap<String, Object> params) {
		super.setStateParams(params);
		
		String bookcaseIdentifier = NSDictionary.getStringForKey(params, "bookcase");
		if (bookcaseIdentifier != null) {
			mBookcase = getBookcaseForIdentifier(bookcaseIdentifier);
		}
	}
	
	public void setUnfoldsSeries(boolean unfoldsSeries) {
		mUnfoldsSeries = unfoldsSeries;
	}
	
	/**
	 * Only the "__DEFAULT__" view sorts mItemList. Identifiers are compared through their items in
	 * mBookcase, and the sorted result replaces the list.
	 */
	public void sortDisplayUnits() {
		if (getName().equals("__DEFAULT__")) {
			java.util.Comparator<String> comparator = getComparatorForSortRule(getSortRule());
			ArrayList<String> sortedArray = NSArray.getSortedArrayUsingComparator(mItemList, comparator);
			mItemList = new ArrayList<String>(sortedArray);
		}
	}
	
	public boolean unfoldsSeries() {
		return mUnfoldsSeries;
	}
	
	/**
	 * Buttons and check boxes get the bookcase title as their label and labels get it as their
	 * text. Destroyed views are skipped, as are views of any other type.
	 */
	public void updateControls() {
		super.updateControls();
		
		for (PapyrusObjectView view: mTitleViews) {
			if (view instanceof PapyrusButton) {
				if (!((PapyrusButton)view).isDestroyed()) {
					((PapyrusButton)view).setLabel(mBookcase.getTitle());
				}
			}
			else if (view instanceof PapyrusCheckBox) {
				if (!((PapyrusCheckBox)view).isDestroyed()) {
					((PapyrusCheckBox)view).setLabel(mBookcase.getTitle());
				}
			}
			else if (view instanceof PapyrusLabel) {
				if (!((PapyrusLabel)view).isDestroyed()) {
					((PapyrusLabel)view).setText(mBookcase.getTitle());
				}
			}
		}
	}
}
