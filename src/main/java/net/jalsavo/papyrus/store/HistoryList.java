/*
 * Keeps, for each item identifier, the time it was last recorded, plus the single most recently
 * recorded item, and saves both to an XML dictionary file named after the list's identifier under
 * its base path. The constructor makes sure the directory exists and loads any saved state.
 * Changes stay in memory until synchronize() hands a snapshot map to the shared asynchronous
 * writer. Methods that touch the map or the recent item lock on the instance.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BKAsyncWriter;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;

/**
 * 아이템별 기록 시각과 가장 최근에 기록된 아이템을 보관한다.
 */

public class HistoryList
{
	private String mIdentifier;
	private String mBasePath;
	private String mRecentItem;
	private HashMap<String, Date> mItems;

	/**
	 * Creates the base directory if it is missing, so later writes have somewhere to go, then
	 * loads saved state.
	 */
	public HistoryList(String identifier, String path) {
		this.mIdentifier = identifier;
		this.mBasePath = path;
		
		if (!BKFileManager.directoryExistsAtPath(path)) {
			BKFileManager.createDirectoryAtPath(path, true);
		}
		
		mItems = new HashMap<String, Date>();
		loadData();
	}
	
	/**
	 * For identifier "books" the file is "books.xml" inside the base path.
	 */
	private String getPathForDataFile() {
		String name = String.format("%s.xml", mIdentifier);
		return NSString.getStringByAppendingPathComponent(mBasePath, name);
	}
	
	private void loadData() {
		String path = getPathForDataFile();
		HashMap result = NSDictionary.getDictionaryWithContentsOfFile(path);
		// An empty dictionary leaves the fresh empty map and null recent item untouched; a missing
		// "items" key keeps the current map but still reads "recent".
		if (!result.isEmpty()) {
			HashMap dict = NSDictionary.getDictionaryForKey(result, "items");
			if (dict != null) {
				mItems.clear();
				mItems.putAll(dict);
			}
			mRecentItem = NSDictionary.getStringForKey(result, "recent");
		}
	}
	
	private void saveData() {
		HashMap result = new HashMap();
		
		result.put("items", mItems);
		// A null recent item is simply left out of the saved dictionary.
		if (mRecentItem != null) {
			result.put("recent", mRecentItem);
		}
		
		BKAsyncWriter writer = BKAsyncWriter.getSharedWriter();
		String path = getPathForDataFile();
		writer.writeToFileWithObject(path, result);
	}
	
	public boolean containsItem(String identifier) {
		synchronized (this) {
			if (mItems.containsKey(identifier)) {
				return true;
			}
			return false;
		}
	}
	
	public void discard() {
		synchronized (this) {
			String path = getPathForDataFile();
			
			if (BKFileManager.fileExistsAtPath(path)) {
				BKFileManager.removeItemAtPath(path);
			}
			mItems.clear();
			mRecentItem = null;
		}
	}
	
	public String getBasePath() {
		return mBasePath;
	}
	
	public Date getDateForItem(String identifier) {
		synchronized (this) {
			return mItems.get(identifier);
		}
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public ArrayList<String> getItems() {
		synchronized (this) {
			return new ArrayList<String>(mItems.keySet());
		}
	}
	
	public String getRecentItem() {
		return mRecentItem;
	}
	
	public boolean isRecentItem(String identifier) {
		synchronized (this) {
			if (mRecentItem != null && mRecentItem.equals(identifier)) {
				return true;
			}
			return false;
		}
	}

	public void recordItem(String identifier) {
		synchronized (this) {
			mItems.put(identifier, new Date());
			mRecentItem = identifier;
		}
	}
	
	public void removeItem(String identifier) {
		synchronized (this) {
			mItems.remove(identifier);
			
			if (mRecentItem != null && mRecentItem.equals(identifier)) {
				mRecentItem = null;
			}
		}
	}
	
	public void synchronize() {
		synchronized (this) {
			saveData();
		}
	}
}
