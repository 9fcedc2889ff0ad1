/*
 * Lists the reading marks of books in a bookcase, a series or a single book, narrowed by a filter
 * keyword, and turns them into cached DisplayUnits for a showcase. setObject reads the bookcase,
 * filter and preview-hiding properties. buildDisplayUnits then fills either a list of book
 * identifiers or a list of book/mark entries, and afterwards exactly one of the two is non-null.
 * The count, index and range methods check which list is set and build one unit per entry. Filter
 * changes and book or reading reloads trigger a rebuild through reloadData or scheduleToReload.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDateFormatter;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusReadingMark;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreItem;

public class MarksObjectView extends ShowcaseObjectView
{
	private MyBooksGroup mSeries;
	private MyBooksItemList mBookcase;
	/**
	 * Set only when the "item" property names a single book; getDisplayUnitForSubviews then shows
	 * that book's summary.
	 */
	private MyBooksItem mItem;
	/**
	 * Each entry maps "item" to the owning MyBooksItem and "mark" to the PapyrusMark; it is read
	 * only while mItemList is null.
	 */
	private ArrayList<HashMap<String,Object>> mMarkList;
	/**
	 * A keyword understood by isItemFiltered and isMarkFiltered, "reading" unless the "filter"
	 * property says otherwise; it is also exported to templates as FILTER.
	 */
	private String mFilter;
    private boolean mHidesPreviewItems;
	/**
	 * Identifiers of books to show; when non-null it takes precedence over mMarkList in every
	 * count and lookup.
	 */
	private ArrayList<String> mItemList;

	///////////////////
	// MARK:-
	// MARK: Construction & Destruction Methods

	public MarksObjectView(Context context, Rect frame)
	{
		super(context, frame);
	}
	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
	{
		super.setObject(object, helper);
		// An unknown bookcase identifier falls back to the default bookcase through
		// getBookcaseForIdentifier below.
		mBookcase = getBookcaseForIdentifier(valueForProperty("bookcase", "__DEFAULT__"));
		mFilter = valueForProperty("filter", "reading");
        mHidesPreviewItems = boolValueForProperty("hides-preview-items", false);
	}

	///////////////////
	// MARK:-
	// MARK: Accessor Methods

	@Override
	public MyBooksItemList getBookcaseForIdentifier(String identifier) {
		MyBooksItemList bookcase = getBookcaseStorage().getBookcaseForIdentifier(identifier);
		if (bookcase == null) {
			bookcase = getBookcaseStorage().getDefaultBookcase();
		}
		return bookcase;
	}

	public MyBooksGroup getSeriesForIdentifier(String identifier, MyBooksItemList bookcase) {
		// When the bookcase holds no group under this identifier, or the item found is not a
		// group, a new MyBooksGroup is built against the main store instead of returning null.
		MyBooksItem item = bookcase.getItemForIdentifier(identifier);
		if (item instanceof MyBooksGroup) {
			return (MyBooksGroup) item;
		}
		return new MyBooksGroup(identifier, getMainStore());
	}

	@Override
	public MyBooksItem getItemForIdentifierInBookcase(String identifier, MyBooksItemList bookcase)
	{
		MyBooksItem item = bookcase.getItemForIdentifier(identifier);
		// Books that are not in the given bookcase are still resolved from the global books
		// storage.
		if (item == null) {
			item = mBooksStorage.getItemForIdentifier(identifier);
		}
		return item;
	}
	////

	public boolean isItemFiltered(MyBooksItem item, String filter)
	{
        // Returns true when the item should be listed; with hides-preview-items set, items of type
        // "preview" are rejected before any filter check.
        if (mHidesPreviewItems && item.getType().equals("preview")) {
            return false;
        }
		// Each keyword tests the matching count, e.g. "bookmark" accepts a book with 3 bookmarks
		// and rejects one with 0; an unknown keyword rejects every item.
		if (filter.equals("reading")) {
			return (item.hasReadingMarks() ? true : false);
		} else if (filter.equals("memo")) {
			return (item.getNumberOfMemos() > 0 ? true : false);
		} else if (filter.equals("highlight")) {
			return (item.getNumberOfHighlights() > 0 ? true : false);
		} else if (filter.equals("bookmark")) {
			return (item.getNumberOfBookmarks() > 0 ? true : false);
		} else if (filter.equals("clip")) {
			return (item.getNumberOfClipMarks() > 0 ? true : false);
		} else if (filter.equals("question")) {
			return (item.getNumberOfQuestionMarks() > 0 ? true : false);
		} else if (filter.equals("all")) {
			return true;
		}
		return false;
	}

	public boolean isMarkFiltered(PapyrusMark mark, String filter)
	{
		// This is the mark-level counterpart of isItemFiltered, and "reading" accepts marks whose
		// type is "bookmark" or "highlight".
		if (filter.equals("reading")) {
			ArrayList<String> types = NSArray.getArrayWithObjects("bookmark", "highlight");
			for (String type : types) {
				if (mark.getType().equals(type)) return true;
			}
			return false;
		} else if (filter.equals("highlight")) {
			// Highlights are split by their note text: an empty note counts as a highlight and a
			// non-empty one as a memo, matching how getDisplayUnitForMark relabels them.
			return (mark instanceof PapyrusHighlight && ((PapyrusHighlight)mark).getNoteText().length() == 0);
		} else if (filter.equals("memo")) {
			return (mark instanceof PapyrusHighlight && ((PapyrusHighlight)mark).getNoteText().length() > 0);
		} else if (filter.equals(mark.getType())) {
			return true;
		} else if (filter.equals("all")) {
			return true;
		}
		return false;
	}

	public ArrayList<String> getItemListForBookcase(MyBooksItemList bookcase, String filter) {
		ArrayList<String> itemList = new ArrayList<String>();
		// Groups are expanded into their member books only when unfolds-series is set; otherwise
		// the group itself is tested by isItemFiltered and listed under its own identifier.
		boolean unfoldsSeries = boolValueForProperty("unfolds-series", false);
		for (MyBooksItem item : bookcase.getItems()) {
			if (item instanceof MyBooksGroup && unfoldsSeries) {
				ArrayList<String> items = getItemListForSeries((MyBooksGroup) item, filter);
				itemList.addAll(items);
			} else if (isItemFiltered(item, filter)) {
				itemList.add(item.getIdentifier());
			}
		}
		return itemList;
	}

	public ArrayList<String> getItemListForSeries(MyBooksGroup series, String filter) {
		ArrayList<String> itemList = new ArrayList<String>();
		for (MyBooksItem item : series.getItems()) {
			if (isItemFiltered(item, filter)) {
				itemList.add(item.getIdentifier());
			}
		}
		return itemList;
	}
	////

	public ArrayList<HashMap<String,Object>> getMarkListForBookcase(MyBooksItemList bookcase, String filter)
	{
		ArrayList<HashMap<String,Object>> markList = new ArrayList<HashMap<String,Object>>();
		for (MyBooksItem item : bookcase.getItems()) {
			// Unlike getItemListForBookcase, groups are always expanded here, and a group itself
			// is never passed to isItemFiltered.
			if (item instanceof MyBooksGroup) {
				ArrayList<HashMap<String,Object>> marks = getMarkListForSeries((MyBooksGroup)item, filter);
				markList.addAll(marks);
			} else if (isItemFiltered(item, filter)) {
				ArrayList<HashMap<String,Object>> marks = getMarkListForItem(item, filter);
				markList.addAll(marks);
			}
		}
		return markList;
	}

	public ArrayList<HashMap<String,Object>> getMarkListForSeries(MyBooksGroup series, String filter)
	{
		ArrayList<HashMap<String,Object>> markList = new ArrayList<HashMap<String,Object>>();
		for (MyBooksItem item : series.getItems()) {
			// Books are first checked by their counts, so getMarkListForItem only walks marks of
			// books that can contribute.
			if (isItemFiltered(item, filter)) {
				ArrayList<HashMap<String,Object>> marks = getMarkListForItem(item, filter);
				markList.addAll(marks);
			}
		}
		return markList;
	}
	////

	public ArrayList<HashMap<String,Object>> getMarkListForItem(MyBooksItem item, String filter)
	{
		ArrayList<HashMap<String,Object>> markList = new ArrayList<HashMap<String,Object>>();
		int count = item.getNumberOfMarks();
		// Marks keep the item's index order, and each kept entry pairs the mark with its book so
		// that identifiers and positions can be built later.
		for (int i=0; i<count; i++) {
			HashMap<String,Object> entry = new HashMap<String,Object>();
			PapyrusMark mark = item.getMarkAtIndex(i);
			entry.put("item", item);
			entry.put("mark", mark);
			if (isMarkFiltered(mark, filter)) {
				markList.add(entry);
			}
		}
		return markList;
	}
	////

	@Override
	public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
		// buildDisplayUnits leaves exactly one of the two lists non-null, and mItemList wins
		// whenever it is set.
		if (mItemList != null) {
			return getDisplayUnitsAtRangeForItemList(range, mItemList);
		} else {
			return getDisplayUnitsAtRangeForMarkList(range, mMarkList);
		}
	}

	@Override
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeForItemList(NSRange range, ArrayList<String> itemList) {
		// Only the view named __DEFAULT__ maps identifiers itself; named views defer to
		// ShowcaseObjectView.
		if (getName().equals("__DEFAULT__")) {
			ArrayList<DisplayUnit> result = new ArrayList<DisplayUnit>();
			// The range is half-open, so location 10 with max 15 yields indices 10 through 14.
			for (int i=(int)range.location; i<range.getMax(); i++) {
				String identifier = itemList.get(i);
				MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
				DisplayUnit displayUnit = getDisplayUnitForItem(item);
				result.add(displayUnit);
			}
			return result;
		} else {
			return super.getDisplayUnitsAtRangeForItemList(range, itemList);
		}
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeForMarkList(NSRange range, ArrayList<HashMap<String,Object>> markList) {
		ArrayList<DisplayUnit> result = new ArrayList<DisplayUnit>();
		for (int i=(int)range.location; i<range.getMax(); i++) {
			// The mark list is walked over the same half-open range, and each entry's book and
			// mark feed getDisplayUnitForMark.
			HashMap<String,Object> entry = NSArray.getDictionaryAtIndex(markList, i);
			MyBooksItem item = (MyBooksItem)entry.get("item");
			PapyrusMark mark = (PapyrusMark)entry.get("mark");
			DisplayUnit displayUnit = getDisplayUnitForMark(mark, item);
			result.add(displayUnit);
		}
		return result;
	}
	@Override
	public DisplayUnit getDisplayUnitAtIndex(int index) {
		if (mItemList != null) {
			return getDisplayUnitAtIndexForItemList(index, mItemList);
		} else {
			return getDisplayUnitAtIndexForMarkList(index, mMarkList);
		}
	}

	@Override
	public DisplayUnit getDisplayUnitAtIndexForItemList(int index, ArrayList<String> itemList) {
		if (getName().equals("__DEFAULT__")) {
			String identifier = itemList.get(index);
			MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
			return getDisplayUnitForItem(item);
		} else {
			return super.getDisplayUnitAtIndexForItemList(index, itemList);
		}
	}

	public DisplayUnit getDisplayUnitAtIndexForMarkList(int index, ArrayList<HashMap<String,Object>> markList) {
		HashMap<String,Object> entry = NSArray.getDictionaryAtIndex(markList, index);
		MyBooksItem item = (MyBooksItem)entry.get("item");
		PapyrusMark mark = (PapyrusMark)entry.get("mark");
		return getDisplayUnitForMark(mark, item);
	}

	@Override
	public DisplayUnit getDisplayUnitForSubviews() {
		// When a single book was chosen by the item property, that book's summary unit backs the
		// subviews instead of the default.
		if (mItem != null) {
			return getDisplayUnitForItem(mItem);
		}
		return super.getDisplayUnitForSubviews();
	}

	public DisplayUnit getDisplayUnitForItem(MyBooksItem item) {
		HashMap<String,Object> properties = new HashMap<String,Object>();
		// Units are cached under MARKS:<book id>, and a cache hit is returned as is, so its counts
		// reflect the moment the unit was first built.
		String identifier = String.format("MARKS:%s", item.getIdentifier());
		DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
		if (displayUnit != null) return displayUnit;

		properties.put("id", identifier);
		properties.put("item", item.getIdentifier());
		if (item.getTitle() != null) properties.put("title", item.getTitle());
		if (item.getAuthor() != null) properties.put("author", item.getAuthor());
		// Progress is scaled by 100 to a percentage, so 0.42 gives about 42.
		properties.put("reading-progress", NSString.getStringWithDouble(item.getReadingProgress() * 100.0f));
		properties.put("bookmark-count", NSString.getStringWithInteger(item.getNumberOfBookmarks()));
		properties.put("highlight-count", NSString.getStringWithInteger(item.getNumberOfHighlights()));
		properties.put("memo-count", NSString.getStringWithInteger(item.getNumberOfMemos()));
		properties.put("clip-count", NSString.getStringWithInteger(item.getNumberOfClipMarks()));
		properties.put("question-count", NSString.getStringWithInteger(item.getNumberOfQuestionMarks()));

		displayUnit = new DisplayUnit(identifier, "showcase", "marks", properties);
		cacheDisplayUnit(displayUnit);
		return displayUnit;
	}

	public DisplayUnit getDisplayUnitForMark(PapyrusMark mark, MyBooksItem item) {
		HashMap<String,Object> properties = new HashMap<String,Object>();
		// The cache key combines book, location and length, so two marks of one book with the same
		// location and length resolve to the same unit.
		String identifier = String.format("MARK:%s:%d:%d", item.getIdentifier(), mark.getLocation(), mark.getLength());
		DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
		if (displayUnit != null) return displayUnit;

		properties.put("id", identifier);
		properties.put("item", item.getIdentifier());
		properties.put("type", mark.getType());
		// The template defaults to the mark type and is overwritten with "memo" below for
		// highlights that carry a note.
		properties.put("template", mark.getType());
		properties.put("created-at", getStringFromDate(mark.getMarkedTime()));
		properties.put("location", NSString.getStringWithInteger(mark.getLocation()));
		properties.put("length", NSString.getStringWithInteger(mark.getLength()));
		properties.put("contents", mark.getPreviewText());
		// Position is the mark's offset as a percentage of the book volume, e.g. location 500 in a
		// volume of 2000 gives 25; it is left out for a volume of zero or less, so no division by
		// zero occurs.
		if (item.getVolume() > 0) {
			properties.put("position", NSString.getStringWithDouble(mark.getLocation() / (float)item.getVolume() * 100.0f));
		}
		if (mark instanceof PapyrusReadingMark && mark instanceof PapyrusHighlight) {
			PapyrusHighlight highlight = (PapyrusHighlight)mark;
			// Colour indexes are exposed one-based, so index 0 becomes "1".
			properties.put("color", NSString.getStringWithInteger(highlight.getColorIndex()+1));
			if (highlight.getNoteText().length() > 0) {
				properties.put("type", "memo");
				properties.put("template", "memo");
				properties.put("memo", highlight.getNoteText());
			}
		}
		// Input marks also carry their score and whether the answer was right, as "yes" or "no".
		if (mark instanceof PapyrusInputMark) {
			PapyrusInputMark answerMark = (PapyrusInputMark)mark;
			properties.put("points", NSString.getStringWithInteger(answerMark.getPoints()));
			properties.put("right-answer", answerMark.isRightAnswer() ? "yes" : "no");
		}

		displayUnit = new DisplayUnit(identifier, "showcase", "marks", properties);
		cacheDisplayUnit(displayUnit);
		return displayUnit;
	}

	@Override
	public void removeDisplayUnit(DisplayUnit displayUnit) {
		super.removeDisplayUnit(displayUnit);
	}

	///////////////////
	// MARK:-
	// MARK: Utility Methods

	public String getStringFromDate(Date date) {
		// A fresh formatter is used on every call and writes year-month-day hour:minute:second.
		NSDateFormatter dateFormatter = new NSDateFormatter();
		dateFormatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormatter.getStringFromDate(date);
	}

	////

	@Override
	public void performAction(String action, PapyrusActionParams params)
	{
		// Both open and preview stamp the book's recent location before passing the action on;
		// without a location parameter, the current recent location is kept but given a new
		// timestamp.
		if (action.equals("open")) {
			String identifier = params.valueForProperty("item");
			if (identifier != null) {
				MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);

				// 선택 시 재생 위치를 기록하도록 한다.
				int location = params.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null));
				item.setRecentLocationForEpisode(location, item.getVolume(), null, new Date());

				didFireAction(action, params);
			}
		} else if (action.equals("preview")) {
			String identifier = params.valueForProperty("item");
			if (identifier != null) {
				MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);

				// 선택 시 재생 위치를 기록하도록 한다.
				int location = params.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null));
				item.setRecentLocationForEpisode(location, item.getVolume(), null, new Date());

				// 구매한 상품에 포함된 항목이면 열기와 같이 동작하도록 한다.
				StoreItem storeItem = getMainStore().getItemForIdentifier(item.getIdentifier());
				if (storeItem != null && getPurchasedProductContainsItem(storeItem) != null) {
					action = "open";
				}
				didFireAction(action, params);
			}
		} else if (action.equals("filter")) {
			// A filter action without a filter value is ignored.
			String filter = params.valueForProperty("filter");
			if (filter != null) {
				setFilter(filter);
			}
		} else {
			super.performAction(action, params);
		}
	}

	@Override
	public void buildDisplayUnits() {
		// The superclass builds first; the code below then decides which of the two lists the
		// display methods read.
		super.buildDisplayUnits();

		// In series mode the series comes from the history list's identifier, and unfolds-marks
		// chooses marks over book identifiers.
		if (isSeriesMode() && mHistoryList != null) {
			mSeries = getSeriesForIdentifier(mHistoryList.getIdentifier(), mBookcase);
			if (boolValueForProperty("unfolds-marks", false)) {
				mMarkList = getMarkListForSeries(mSeries, mFilter);
				mItemList = null;
			} else {
				mItemList = getItemListForSeries(mSeries, mFilter);
				mMarkList = null;
			}
		} else {
			// A single book named by the item property takes priority over bookcase-wide listing
			// and always shows marks.
			String identifier = valueForProperty("item", null);
			if (identifier != null) {
				mItem = getItemForIdentifierInBookcase(identifier, mBookcase);
				mMarkList = getMarkListForItem(mItem, mFilter);
				mItemList = null;
			} else if (boolValueForProperty("unfolds-marks", false)) {
				mMarkList = getMarkListForBookcase(mBookcase, mFilter);
				mItemList = null;
			} else {
				mItemList = getItemListForBookcase(mBookcase, mFilter);
				mMarkList = null;
			}
		}
	}

	public void setFilter(String filter)
	{
		mFilter = filter;
		// When the view is not active, the filter is only stored and takes effect at the next
		// build.
		if (isActivated()) {
			disappearSubviews();
			reloadData();
		}
	}

	@Override
	public void reloadMyBooksView()
	{
		super.reloadMyBooksView();
		// Changes to the book list can change mark counts, so a rebuild is queued.
		scheduleToReload();
	}

	@Override
	public void reloadReadingsView()
	{
		// Marks change while a book is read and when they come back from the cloud.
		super.reloadReadingsView();
		scheduleToReload();
	}

	@Override
	public HashMap<String,String> getEnvironment()
	{
		HashMap<String,String> environ = super.getEnvironment();
		// Exposes the active filter to templates under FILTER.
		environ.put("FILTER", mFilter);
		return environ;
	}

	@Override
	public HashMap<String,String> getTemplateVariables()
	{
		return super.getTemplateVariables();
	}

	@Override
	public int getNumberOfDisplayUnits()
	{
		// This must pick the same list as the index and range lookups so that counts and positions
		// agree.
		if (mItemList != null) {
			return getNumberOfDisplayUnitsForItemList(mItemList);
		}
		return getNumberOfDisplayUnitsForMarkList(mMarkList);
	}

	@Override
	public int getNumberOfDisplayUnitsForItemList(ArrayList<String> itemList)
	{
		if (getName().equals("__DEFAULT__")) {
			return itemList.size();
		} else {
			return super.getNumberOfDisplayUnitsForItemList(itemList);
		}
	}

	public int getNumberOfDisplayUnitsForMarkList(ArrayList<HashMap<String,Object>> markList)
	{
		return markList.size();
	}

	@Override
	public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit)
	{
		return super.getEnvironmentForDisplayUnit(displayUnit);
	}

	@Override
	public HashMap<String,String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit)
	{
		return super.getTemplateVariablesForDisplayUnit(displayUnit);
	}
}
