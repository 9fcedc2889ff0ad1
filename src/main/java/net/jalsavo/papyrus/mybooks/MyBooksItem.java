/*
 * Keeps one library entry's state: its metadata, reading statistics, expiry and download dates,
 * and two separate sync snapshots of marks and reading steps. The entry's fields are read from
 * <identifier>.xml under the base path when constructed and written back only by synchronize. The
 * PapyrusBook is created on first use and cached; most mark, step and review calls go through it,
 * first loading marks or the review if the book is not fully loaded. Counters such as pages,
 * volume and mark counts are copied from the book only by loadBook, updateStatus and updateMarks.
 * Missing title, author, publisher, date or series values fall back to the MainStore item on each
 * read.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BKAsyncWriter;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookmark;
import net.jalsavo.papyrus.PapyrusClipMark;
import net.jalsavo.papyrus.PapyrusGroupMark;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObjectMark;
import net.jalsavo.papyrus.PapyrusQuestionMark;
import net.jalsavo.papyrus.PapyrusReadingMark;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.PapyrusSectionMark;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreItem;

public class MyBooksItem {
	private String mIdentifier;
	/**
	 * Folder holding the data file and both sync snapshot files.
	 */
	private String mBasePath;
	/**
	 * When null, getBook looks the book up by identifier instead of by resource path.
	 */
	private String mBooksPath;
	/**
	 * Defaults to "invalid" when no type was stored; equals and hasValidBook compare against it.
	 */
	private String mType;
	private String mProduct;
	private String mSeedKey;
	private String mTitle;
	private String mShortTitle;
	private String mAuthor;
	private String mPublisher;
	private Date mPublicationDate;
	private ArrayList<String> mSeries;
	private long mVolume;
	private int mNumberOfPages;
	private int mCurrentPage;
	private int mNumberOfBookmarks;
	private int mNumberOfHighlights;
	private int mNumberOfMemos;
	private int mNumberOfClipMarks;
	private int mNumberOfQuestionMarks;
	private int mNumberOfReadingTracks;
	private int mNumberOfAudioTracks;
	private boolean mReadingDone;
	private boolean mNotReading;
	private long mStorageSize;
	private Date mLastReadingDate;
	private Date mExpiredDate;
	private Date mDownloadDate;
	private PapyrusBook mBook;
	private MainStore mMainStore;
	/**
	 * mFileSize, mReceivedSize and mUnzippingFile are never written by saveData, so they exist
	 * only in memory and start at zero or false for each new instance.
	 */
	private long mFileSize;
	private long mReceivedSize;
	private boolean mUnzippingFile;
	/**
	 * Null until loaded from the snapshot file or set through setSyncMarks; the ensure and get
	 * methods use null to mean "not loaded yet".
	 */
	private ArrayList<PapyrusMark> mSyncMarks;
	private int mVersionOfSyncMarks;
	/**
	 * Keyed by episode; null until loaded or set, like mSyncMarks.
	 */
	private HashMap<String,PapyrusReadingStep> mSyncSteps;
	private int mVersionOfSyncSteps;
	
	public MyBooksItem(String identifier, String basePath, String booksPath, MainStore mainStore) {
		mIdentifier = identifier;
		mBasePath = basePath;
		mBooksPath = booksPath;
		mMainStore = mainStore;
		
		// loadData overwrites both values, falling back to these same defaults when it reads no
		// dictionary.
		mType = "invalid";
		mNotReading = true;
		loadData();
	}
	
	/**
	 * Deletes the data file and reloads, so every persisted field returns to the defaults loadData
	 * uses when no dictionary is read; the cached book and the in-memory download counters are
	 * left as they are.
	 */
	private void discardData() {
		BKFileManager.removeItemAtPath(getPathForDataFile());
		loadData();
	}
	
	private void discardSyncMarks() {
		BKFileManager.removeItemAtPath(getPathForSyncMarks());
		
		// A loaded list is cleared in place rather than set to null, so ensureSyncMarksValid will
		// not read the deleted file again.
		if (mSyncMarks != null)
			mSyncMarks.clear();
		
		mVersionOfSyncMarks = 0;
	}
	
	private void discardSyncSteps() {
		BKFileManager.removeItemAtPath(getPathForSyncSteps());
		
		if (mSyncSteps != null)
			mSyncSteps.clear();
		
		mVersionOfSyncSteps = 0;
	}
	
	private String getPathForDataFile() {
		String fileName;
		
		// The data file, _syncmarks.xml and _syncsteps.xml all share the identifier as prefix in
		// the same base folder.
		fileName = String.format("%s.xml", mIdentifier);
		
		return NSString.getStringByAppendingPathComponent(mBasePath, fileName);
	}
	
	private String getPathForSyncMarks() {
		String fileName;
		
		fileName = String.format("%s_syncmarks.xml", mIdentifier);
		
		return String.format("%s/%s", mBasePath, fileName);
	}
	
	private String getPathForSyncSteps() {
		String fileName;
		
		fileName = String.format("%s_syncsteps.xml", mIdentifier);
		
		return String.format("%s/%s", mBasePath, fileName);
	}
	
	private void loadData() {
		HashMap<String,Object> dict;
		
		dict = NSDictionary.getDictionaryWithContentsOfFile(getPathForDataFile());
		// Each field takes its value from the dictionary when one was read, and otherwise a
		// default: null for strings and dates, 0 for numbers, false for readingDone.
		mType = dict != null ? NSDictionary.getStringForKey(dict, "type") : null;
		if (mType == null) {
			mType = "invalid";
		}
		mProduct = dict != null ? NSDictionary.getStringForKey(dict, "product") : null;
		mSeedKey = dict != null ? NSDictionary.getStringForKey(dict, "seedKey") : null;
		mTitle = dict != null ? NSDictionary.getStringForKey(dict, "title") : null;
		mShortTitle = dict != null ? NSDictionary.getStringForKey(dict, "shortTitle") : null;
		mAuthor = dict != null ? NSDictionary.getStringForKey(dict, "author") : null;
		mPublisher = dict != null ? NSDictionary.getStringForKey(dict, "publisher") : null;
		mPublicationDate = dict != null ? NSDictionary.getDateForKey(dict, "publicationDate") : null;
		mSeries = dict != null ? NSDictionary.getArrayForKey(dict, "series") : null;
		mVolume = (dict != null ? NSDictionary.getNumberForKey(dict, "volume", 0) : 0).longValue();
		mNumberOfPages = (dict != null ? NSDictionary.getNumberForKey(dict, "numberOfPages", 0) : 0).intValue();
		mCurrentPage = (dict != null ? NSDictionary.getNumberForKey(dict, "currentPage", 0) : 0).intValue();
		mNumberOfBookmarks = (dict != null ? NSDictionary.getNumberForKey(dict, "numberOfBookmarks", 0) : 0).intValue();
		mNumberOfHighlights = (dict != null ? NSDictionary.getNumberForKey(dict, "numberOfHighlights", 0) : 0).intValue();
		mNumberOfMemos = (dict != null ? NSDictionary.getNumberForKey(dict, "numberOfMemos", 0) : 0).intValue();
		mNumberOfClipMarks = (dict != null ? NSDictionary.getNumberForKey(dict, "numberOfClipMarks", 0) : 0).intValue();
		mNumberOfQuestionMarks = (dict != null ? NSDictionary.getNumberForKey(dict, "numberOfQuestionMarks", 0) : 0).intValue();
		mNumberOfReadingTracks = (dict != null ? NSDictionary.getNumberForKey(dict, "numberOfReadingTracks", 0) : 0).intValue();
		mNumberOfAudioTracks = (dict != null ? NSDictionary.getNumberForKey(dict, "numberOfAudioTracks", 0) : 0).intValue();
		mReadingDone = dict != null ? NSDictionary.getBoolForKey(dict, "readingDone") : false;
		// notReading defaults to true, both when the file is absent and when the key is missing.
		mNotReading = dict != null ? NSDictionary.getBoolForKey(dict, "notReading", true) : true;
		mStorageSize = (dict != null ? NSDictionary.getNumberForKey(dict, "storageSize", 0) : 0).longValue();
		mLastReadingDate = dict != null ? NSDictionary.getDateForKey(dict, "lastReadingDate") : null;
		mExpiredDate = dict != null ? NSDictionary.getDateForKey(dict, "expiredDate") : null;
		mDownloadDate = dict != null ? NSDictionary.getDateForKey(dict, "downloadDate") : null;
	}
	
	private void loadSyncMarks() {
		HashMap<String,Object> dict;
		ArrayList<Object> array;
		PapyrusMark mark;
		HashMap<String,Object> markDict;
		String markType;
		
		dict = NSDictionary.getDictionaryWithContentsOfFile(getPathForSyncMarks());
		
		// Each array element is a dictionary whose "type" string picks the concrete mark class
		// through PapyrusBook.createMarkForType; the same keys are written by saveSyncMarks.
		array = NSDictionary.getSafeArrayForKey(dict, "marks");
		mSyncMarks = new ArrayList<PapyrusMark>(array.size());
		mVersionOfSyncMarks = NSDictionary.getNumberForKey(dict, "version", 0).intValue();
		
		for (Object object : array) {
			markDict = (HashMap<String,Object>) object;
			markType = NSDictionary.getStringForKey(markDict, "type");
			mark = PapyrusBook.createMarkForType(markType);
			
			mark.setLocation(NSDictionary.getNumberForKey(markDict, "location", 0).longValue());
			mark.setLength(NSDictionary.getNumberForKey(markDict, "length", 0).longValue());
			mark.setVolume(NSDictionary.getNumberForKey(markDict, "volume", 0).longValue());
			mark.setMarkedTime(NSDictionary.getDateForKey(markDict, "markedTime"));
			mark.setPreviewText(NSDictionary.getStringForKey(markDict, "previewText"));
			mark.setSource(NSDictionary.getStringForKey(markDict, "source"));
			
			// Colour and note are restored only for marks that are both reading marks and
			// highlights, matching the condition in saveSyncMarks.
			if (mark instanceof PapyrusReadingMark && mark instanceof PapyrusHighlight) {
				PapyrusHighlight highlight = (PapyrusHighlight) mark;
				highlight.setColorIndex(NSDictionary.getNumberForKey(markDict, "color", 0).intValue());
				highlight.setNoteText(NSDictionary.getStringForKey(markDict, "noteText"));
			}
			
			if (mark instanceof PapyrusInputMark) {
				PapyrusInputMark inputMark = (PapyrusInputMark) mark;
				inputMark.setStatesDict(NSDictionary.getDictionaryForKey(markDict, "statesDict"));
				inputMark.setQuestion(NSDictionary.getStringForKey(markDict, "question"));
				inputMark.setRightAnswer(NSDictionary.getBoolForKey(markDict, "rightAnswer"));
				
				// Object and group marks are checked only inside the input-mark branch, so their
				// fields are restored only when the mark is also an input mark.
				if (mark instanceof PapyrusObjectMark) {
					((PapyrusObjectMark) mark).setIdentifier(NSDictionary.getStringForKey(markDict, "id"));
				}
				
				if (mark instanceof PapyrusGroupMark) {
					((PapyrusGroupMark) mark).setGroup(NSDictionary.getStringForKey(markDict, "group"));
				}
			}
			
			// Section marks share the "id" key with object marks.
			if (mark instanceof PapyrusSectionMark) {
				((PapyrusSectionMark) mark).setIdentifier(NSDictionary.getStringForKey(markDict, "id"));
			}
			
			mSyncMarks.add(mark);
		}
	}
	
	private void loadSyncSteps() {
		HashMap<String,Object> dict, stepDict;
		HashMap<String,Object> stepsDict;
		PapyrusReadingStep step;
		String episode;
		
		dict = NSDictionary.getDictionaryWithContentsOfFile(getPathForSyncSteps());
		
		// Keys of the "steps" dictionary are episode names and become both the map key and the
		// step's constructor argument; saveSyncSteps writes each step under getIdentifier, so the
		// round trip keeps keys as long as that returns the episode.
		stepsDict = NSDictionary.getSafeDictionaryForKey(dict, "steps");
		mSyncSteps = new HashMap<String,PapyrusReadingStep>(stepsDict.size());
		mVersionOfSyncSteps = NSDictionary.getNumberForKey(dict, "version", 0).intValue();
		
		for (String key : stepsDict.keySet()) {
			stepDict = (HashMap<String,Object>) stepsDict.get(key);
			episode = key;
			
			step = new PapyrusReadingStep(episode);
			step.setLocation(NSDictionary.getNumberForKey(stepDict, "location", 0).longValue());
			step.setLength(NSDictionary.getNumberForKey(stepDict, "length", 0).longValue());
			step.setPosition(NSDictionary.getNumberForKey(stepDict, "position", 0).longValue());
			step.setSource(NSDictionary.getStringForKey(stepDict, "source"));
			
			mSyncSteps.put(episode, step);
		}
	}
	
	/**
	 * Builds the persisted dictionary from the current fields and queues it on the shared async
	 * writer, so the file may not be updated yet when this returns.
	 */
	private void saveData() {
		HashMap<String,Object> dict;
		
		dict = new HashMap<String,Object>();
		
		if (mType != null)
			dict.put("type", mType);
		
		if (mProduct != null)
			dict.put("product", mProduct);
		
		if (mSeedKey != null)
			dict.put("seedKey", mSeedKey);
		
		// Title, short title, author, publisher, date and series are read through their getters,
		// so a value taken from the store item is written to the file and is used in later loads
		// even if the store item changes.
		if (getTitle() != null)
			dict.put("title", getTitle());
		
		if (getShortTitle() != null)
			dict.put("shortTitle", getShortTitle());
		
		if (getAuthor() != null)
			dict.put("author", getAuthor());
		
		if (getPublisher() != null)
			dict.put("publisher", getPublisher());
		
		if (getPublicationDate() != null)
			dict.put("publicationDate", getPublicationDate());
		
		if (getSeries() != null)
			dict.put("series", getSeries());
		
		// Numbers and flags are always written, so a reload restores them exactly instead of
		// falling back to defaults.
		dict.put("volume", mVolume);
		dict.put("numberOfPages", mNumberOfPages);
		dict.put("currentPage", mCurrentPage);
		dict.put("numberOfBookmarks", mNumberOfBookmarks);
		dict.put("numberOfHighlights", mNumberOfHighlights);
		dict.put("numberOfMemos", mNumberOfMemos);
		dict.put("numberOfClipMarks", mNumberOfClipMarks);
		dict.put("numberOfQuestionMarks", mNumberOfQuestionMarks);
		dict.put("numberOfReadingTracks", mNumberOfReadingTracks);
		dict.put("numberOfAudioTracks", mNumberOfAudioTracks);
		dict.put("readingDone", mReadingDone);
		dict.put("notReading", mNotReading);
		dict.put("storageSize", mStorageSize);
		
		if (mLastReadingDate != null)
			dict.put("lastReadingDate", mLastReadingDate);
		
		if (mExpiredDate != null)
			dict.put("expiredDate", mExpiredDate);
		
		if (mDownloadDate != null)
			dict.put("downloadDate", mDownloadDate);
		
		BKAsyncWriter.getSharedWriter().writeToFileWithObject(getPathForDataFile(), dict);
	}
	
	/**
	 * Unlike saveData, the snapshot is written with NSDictionary.writeToFile straight away rather
	 * than through the async writer.
	 */
	private void saveSyncMarks() {
		HashMap<String,Object> dict, markDict;
		ArrayList<Object> array;
		
		dict = new HashMap<String,Object>();
		array = new ArrayList<Object>(mSyncMarks.size());
		
		for (PapyrusMark mark : mSyncMarks) {
			markDict = new HashMap<String,Object>();
			markDict.put("type", mark.getType());
			markDict.put("location", mark.getLocation());
			markDict.put("length", mark.getLength());
			markDict.put("volume", mark.getVolume());
			markDict.put("markedTime", mark.getMarkedTime());
			markDict.put("previewText", mark.getPreviewText());
			markDict.put("source", mark.getSource());
			
			// The type-specific branches mirror loadSyncMarks exactly; a field added here must
			// also be read there or it is lost on reload.
			if (mark instanceof PapyrusReadingMark && mark instanceof PapyrusHighlight) {
				PapyrusHighlight highlight = (PapyrusHighlight) mark;
				markDict.put("color", highlight.getColorIndex());
				markDict.put("noteText", highlight.getNoteText());
			}
			
			if (mark instanceof PapyrusInputMark) {
				PapyrusInputMark inputMark = (PapyrusInputMark) mark;
				markDict.put("statesDict", inputMark.getStatesDict());
				markDict.put("question", inputMark.getQuestion());
				markDict.put("rightAnswer", inputMark.isRightAnswer());
				
				if (mark instanceof PapyrusObjectMark) {
					markDict.put("id", ((PapyrusObjectMark) mark).getIdentifier());
				}
				
				if (mark instanceof PapyrusGroupMark) {
					markDict.put("group", ((PapyrusGroupMark) mark).getGroup());
				}
			}
			
			if (mark instanceof PapyrusSectionMark) {
				markDict.put("id", ((PapyrusSectionMark) mark).getIdentifier());
			}
			
			array.add(markDict);
		}
		
		dict.put("marks", array);
		dict.put("version", mVersionOfSyncMarks);
		
		NSDictionary.writeToFile(dict, getPathForSyncMarks(), true);
	}
	
	/**
	 * Only location, length, position and source are saved per step; the episode comes back from
	 * the map key.
	 */
	private void saveSyncSteps() {
		HashMap<String,Object> dict, stepsDict, stepDict;
		
		dict = new HashMap<String,Object>();
		stepsDict = new HashMap<String,Object>(mSyncSteps.size());
		
		for (PapyrusReadingStep step : mSyncSteps.values()) {
			stepDict = new HashMap<String,Object>();
			stepDict.put("location", step.getLocation());
			stepDict.put("length", step.getLength());
			stepDict.put("position", step.getPosition());
			stepDict.put("source", step.getSource());
			
			stepsDict.put(step.getIdentifier(), stepDict);
		}
		
		dict.put("steps", stepsDict);
		dict.put("version", mVersionOfSyncSteps);
		
		NSDictionary.writeToFile(dict, getPathForSyncSteps(), true);
	}
	
	/**
	 * Recounts the five mark counters from the book's current marks; reading and audio track
	 * counts are not touched here.
	 */
	private void updateNumberOfMarks() {
		PapyrusBook book;
		ArrayList<PapyrusMark> marks;
		
		book = getBook();
		
		// All five counters are reset first, so any mark of a type not listed below is simply not
		// counted.
		mNumberOfBookmarks = mNumberOfHighlights = mNumberOfMemos = mNumberOfClipMarks = mNumberOfQuestionMarks = 0;
		marks = book.getMarks();
		
		for (PapyrusMark mark : marks) {
			// Highlights are tested first, so a highlight with non-empty note text counts as a
			// memo and never also as a bookmark, clip or question mark.
			if (mark instanceof PapyrusHighlight) {
				if (((PapyrusHighlight) mark).getNoteText().length() > 0)
					mNumberOfMemos++;
				else
					mNumberOfHighlights++;
			}
			else if (mark instanceof PapyrusBookmark) {
				mNumberOfBookmarks++;
			}
			else if (mark instanceof PapyrusClipMark) {
				mNumberOfClipMarks++;
			}
			else if (mark instanceof PapyrusQuestionMark) {
				mNumberOfQuestionMarks++;
			}
		}
	}
	
	/**
	 * Marks are loaded before the change so the book's list is complete; the cached counters are
	 * updated only by a later updateMarks.
	 */
	public void addMark(PapyrusMark mark) {
		PapyrusBook book;
		
		book = getBook();
		
		if (!book.isLoaded())
			book.ensureMarksValid();
		
		book.addMark(mark);
	}
	
	/**
	 * Returns true only when every keyword is a case-sensitive substring of at least one String
	 * value in the store item's data dictionary; non-String values are ignored. For keywords
	 * ["Kim", "Seoul"] and values {title: "Seoul Diary", author: "Kim"}, both match and the result
	 * is true; ["kim"] alone gives false. An empty list gives true.
	 */
	public boolean containsKeywords(ArrayList<String> keywords) {
		StoreItem storeItem;
		HashMap<String,Object> storeItemDict;
		boolean containsKeypoint;
		boolean containsKeywords;
		
		containsKeywords = true;
		storeItem = mMainStore.getItemForIdentifier(mIdentifier);
		// Without a store item there is nothing to search, so only an empty keyword list matches.
		if (storeItem == null)
			return keywords.isEmpty();
		
		for (String keyword : keywords) {
			containsKeypoint = false;
			storeItemDict = storeItem.getDataDict();
			for (Object value : storeItemDict.values()) {
				if (value instanceof String) {
					if (((String) value).contains(keyword))
						containsKeypoint = true;
				}
			}
			
			if (!containsKeypoint) {
				containsKeywords = false;
				// One missing keyword settles the answer, so the remaining keywords are not
				// checked.
				break;
			}
		}
		
		return containsKeywords;
	}
	
	/**
	 * Removes the data file and both sync snapshots and resets their fields; the book object and
	 * its own files are left to discardBook.
	 */
	public void discard() {
		discardData();
		discardSyncMarks();
		discardSyncSteps();
	}
	
	/**
	 * Drops the cached book so the next getBook builds a new one, and resets notReading, the
	 * storage size and the download date. These changes reach the data file only on the next
	 * synchronize.
	 */
	public void discardBook() {
		PapyrusBook book;
		
		book = getBook();
		book.discard();
		mBook = null;
		
		mNotReading = true;
		mStorageSize = 0;
		mDownloadDate = null;
	}
	
	/**
	 * Loads the snapshot only once; after that, the in-memory list is authoritative until
	 * setSyncMarks or discard.
	 */
	public void ensureSyncMarksValid() {
		if (mSyncMarks == null)
			loadSyncMarks();
	}
	
	public void ensureSyncStepsValid() {
		if (mSyncSteps == null)
			loadSyncSteps();
	}
	
	/**
	 * Two items are equal when both identifier and type match; getType is called on the other
	 * item, so both must have a type, which loadData guarantees with its "invalid" default.
	 */
	@Override
	public boolean equals(Object o) {
		MyBooksItem item;
		
		if (o instanceof MyBooksItem) {
			item = (MyBooksItem) o;
			
			if (item == this) {
				return true;
			}
			else if (item.getIdentifier().equals(mIdentifier) &&
					 item.getType().equals(mType)) {
				return true;
			}
		}
		
		return super.equals(o);
	}
	
	public void forceReadingDone() {
		mReadingDone = true;
	}
	
	/**
	 * The locally stored author wins; only when it is null is the store item's value returned, and
	 * that value is not cached, so the store is queried on every call.
	 */
	public String getAuthor() {
		StoreItem storeItem;
		
		if (mAuthor == null) {
			storeItem = mMainStore.getItemForIdentifier(mIdentifier);
			
			if (storeItem != null) {
				return storeItem.getAuthor();
			}
		}
		
		return mAuthor;
	}
	
	/**
	 * Returns 0 when no expiry date is set, otherwise the interval NSDate reports between the
	 * expiry date and the current time.
	 */
	public long getAvailableTime() {
		Date currentDate;
		
		currentDate = new Date();
		
		if (mExpiredDate != null)
			return NSDate.getTimeIntervalSinceDate(mExpiredDate, currentDate);
		
		return 0;
	}
	
	public String getBasePath() {
		return mBasePath;
	}
	
	/**
	 * Created once and cached until discardBook. With a books path the resource path is
	 * <booksPath>/<identifier> and the store's valid device list is applied at creation only;
	 * without one the book is looked up by identifier.
	 */
	public PapyrusBook getBook() {
		if (mBook == null) {
			if (mBooksPath != null) {
				mBook = PapyrusBook.getBookForResourcePath(NSString.getStringByAppendingPathComponent(mBooksPath, mIdentifier), true);
				mBook.setDeviceList(mMainStore.getValidDeviceList());
			}
			else {
				mBook = PapyrusBook.getBookForIdentifier(mIdentifier);
			}
		}
		
		return mBook;
	}
	
	public int getCurrentPage() {
		return mCurrentPage;
	}
	
	public long getDefaultLocationForEpisode(String episode) {
		return getBook().getDefaultLocationForEpisode(episode);
	}
	
	public Date getDownloadDate() {
		return mDownloadDate;
	}
	
	public Date getExpiredDate() {
		return mExpiredDate;
	}
	
	/**
	 * Ratio of received to total bytes, e.g. 2500 of 10000 gives 0.25; a size of 0 returns 0
	 * instead of dividing. The value is not clamped.
	 */
	public float getFileProgress() {
		if (mFileSize > 0)
			return (float) ((double) mReceivedSize / mFileSize);
		
		return 0.0f;
	}
	
	public long getFileSize() {
		return mFileSize;
	}
	
	public String getFormat() {
		return getBook().getFormat();
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public Date getLastReadingDate() {
		return mLastReadingDate;
	}
	
	/**
	 * Index is into the book's mark list after loading marks; an index out of range throws from
	 * ArrayList.get.
	 */
	public PapyrusMark getMarkAtIndex(int index) {
        PapyrusBook book;
        PapyrusMark mark;
        
        book = getBook();

        if (!book.isLoaded()) {
        	book.ensureMarksValid();
        }
        
        mark = book.getMarks().get(index);

        return mark;
	}
	
	public ArrayList<PapyrusMark> getMarks() {
		PapyrusBook book;
		
		book = getBook();
		
		if (!book.isLoaded())
			book.ensureMarksValid();
		
		return book.getMarks();
	}
	
	public int getNumberOfAudioTracks() {
		return mNumberOfAudioTracks;
	}
	
	public int getNumberOfBookmarks() {
		return mNumberOfBookmarks;
	}
	
	public int getNumberOfClipMarks() {
		return mNumberOfClipMarks;
	}
	
	public int getNumberOfHighlights() {
		return mNumberOfHighlights;
	}
	
	/**
	 * mBook is the same object getBook just returned, so the count is of the loaded mark list.
	 */
	public int getNumberOfMarks() {
		PapyrusBook book;
		
		book = getBook();
		
		if (!book.isLoaded())
			book.ensureMarksValid();
		
		return mBook.getMarks().size();
	}
	
	public int getNumberOfMemos() {
		return mNumberOfMemos;
	}
	
    public int getNumberOfPages() {
        return mNumberOfPages;
    }
    
    public int getNumberOfQuestionMarks() {
    	return mNumberOfQuestionMarks;
    }
    
	public int getNumberOfReadingTracks() {
		return mNumberOfReadingTracks;
	}
    
    public String getProduct() {
        return mProduct;
    }
    
    /**
     * Sums lengths and progress values over all reading steps and divides. For steps of length 100
     * and 300 with progress 50 and 300, the result is 350 / 400 = 0.875. The ratio is capped at 1,
     * and with no steps or zero total length it is 0.
     */
    public float getProgressForReadingSteps() {
        HashMap<String,PapyrusReadingStep> readingSteps;
        float progress;
        float length;
        float position;
        
        length = 0;
        position = 0;
        
        readingSteps = getBook().getReadingSteps();
        
        for (PapyrusReadingStep step : readingSteps.values()) {
        	length += step.getLength();
        	position += step.getProgress();
        }
        
        if (length > 0) {
            progress = position / length;
            progress = Math.min(progress, 1.0f);
        }
        else
            progress = 0;
        
        return progress;
    }
    
	public Date getPublicationDate() {
		StoreItem storeItem;
		
		if (mPublicationDate == null) {
			storeItem = mMainStore.getItemForIdentifier(mIdentifier);
			
			if (storeItem != null) {
				return storeItem.getPublicationDate();
			}
		}
		
		return mPublicationDate;
	}
	
	public String getPublisher() {
		StoreItem storeItem;
		
		if (mPublisher == null) {
			storeItem = mMainStore.getItemForIdentifier(mIdentifier);
			
			if (storeItem != null) {
				return storeItem.getPublisher();
			}
		}
		
		return mPublisher;
	}
	
	/**
	 * Divides the recent location of the default episode by the last location, volume - 1; with
	 * volume 201 and location 100 it returns 0.5. mVolume is the value last set by loadData,
	 * loadBook, updateStatus or setRecentLocationForEpisode.
	 */
	public float getReadingProgress() {
		return (float) getBook().getRecentLocationForEpisode(null) / (getVolume() - 1);
	}
	
	public HashMap<String,PapyrusReadingStep> getReadingSteps() {
		PapyrusBook book = getBook();
		return book.getReadingSteps();
	}
	
	public long getReceivedSize() {
		return mReceivedSize;
	}
	
	public long getRecentLocationForEpisode(String episode) {
		return getBook().getRecentLocationForEpisode(episode);
	}
	
	/**
	 * Only the review is loaded for a book that is not fully loaded, unlike the mark methods.
	 */
	public PapyrusReview getReview() {
		PapyrusBook book = getBook();
		
		if (!book.isLoaded())
			book.ensureReviewValid();
		
		return book.getReview();
	}
	
	public String getSeedKey() {
		return mSeedKey;
	}
	
	public ArrayList<String> getSeries() {
		StoreItem storeItem;
		
		if (mSeries == null) {
			storeItem = mMainStore.getItemForIdentifier(mIdentifier);
			
			if (storeItem != null) {
				return storeItem.getSeries();
			}
		}
		
		return mSeries;
	}
	
	public String getShortTitle() {
		StoreItem storeItem;
		
		if (mShortTitle == null) {
			storeItem = mMainStore.getItemForIdentifier(mIdentifier);
			
			if (storeItem != null) {
				return storeItem.getShortTitle();
			}
		}
		
		return mShortTitle;
	}
	
	public long getStorageSize() {
		return mStorageSize;
	}
	
	/**
	 * Returns a copy of the list, so callers can add or remove without changing the snapshot,
	 * though the mark objects themselves are shared.
	 */
	public ArrayList<PapyrusMark> getSyncMarks() {
		if (mSyncMarks == null)
			loadSyncMarks();
		
		return new ArrayList<PapyrusMark>(mSyncMarks);
	}
	
	public HashMap<String,PapyrusReadingStep> getSyncSteps() {
		if (mSyncSteps == null)
			loadSyncSteps();
		
		return new HashMap<String,PapyrusReadingStep>(mSyncSteps);
	}
	
	public String getTitle() {
		StoreItem storeItem;
		
		if (mTitle == null) {
			storeItem = mMainStore.getItemForIdentifier(mIdentifier);
			
			if (storeItem != null) {
				return storeItem.getTitle();
			}
		}
		
		return mTitle;
	}
	
	public String getType() {
		return mType;
	}
	
	public String getVersion() {
		return getBook().getVersion();
	}
	
	public int getVersionOfSyncMarks() {
		return mVersionOfSyncMarks;
	}
	
	public int getVersionOfSyncSteps() {
		return mVersionOfSyncSteps;
	}
	
	public long getVolume() {
		return mVolume;
	}
	
	public boolean hasAudioTracks() {
		return mNumberOfAudioTracks > 0;
	}
	
	public boolean hasClipMarks() {
		return mNumberOfClipMarks > 0;
	}
	
	public boolean hasQuestionMarks() {
		return mNumberOfQuestionMarks > 0;
	}
	
	/**
	 * True when any of the three reading-mark counters is positive; these are the cached counts,
	 * not a fresh count from the book.
	 */
	public boolean hasReadingMarks() {
		if (mNumberOfBookmarks > 0)
			return true;
		
		if (mNumberOfHighlights > 0)
			return true;
		
		if (mNumberOfMemos > 0)
			return true;
		
		return false;
	}
	
	public boolean hasReadingTracks() {
		return mNumberOfReadingTracks > 0;
	}
	
	public boolean hasSeries() {
		ArrayList<String> series = getSeries();
		
		if (series != null && series.size() > 0)
			return true;
		
		return false;
	}
	
	/**
	 * Valid only when the book reports a type equal to the stored one, so an item whose type is
	 * still "invalid" is valid only if the book's type is also "invalid".
	 */
	public boolean hasValidBook() {
		PapyrusBook book = getBook();
		return book.getType() != null && book.getType().equals(mType);
	}
	
	public boolean isBookLoaded() {
		return getBook().isLoaded();
	}
	
	public boolean isEmbedded() {
		return getBook().isEmbedded();
	}
	
	/**
	 * Expired when the expiry date is earlier than now; items with no expiry date never expire.
	 */
	public boolean isExpired() {
		Date currentDate;
		
		currentDate = new Date();
		
		if (mExpiredDate != null)
			return NSDate.isEarlierThanDate(mExpiredDate, currentDate);
		
		return false;
	}
	
	public boolean isManaged() {
		return getBook().isManaged();
	}
	
	public boolean isNotReading() {
		return mNotReading;
	}
	
	public boolean isReadingDone() {
		return mReadingDone;
	}
	
	/**
	 * An item counts as unread until a last reading date is recorded, by loadBook, updateStatus or
	 * setRecentLocationForEpisode.
	 */
	public boolean isUnread() {
		return mLastReadingDate == null ? true : false;
	}
	
	public boolean isUnzippingFile() {
		return mUnzippingFile;
	}
	
	/**
	 * The seed key is handed to the book before reload. On success the cached statistics are
	 * refreshed from the book, the last reading date is set to now and marks are recounted;
	 * readingDone is not changed here, unlike updateStatus. Nothing is persisted until
	 * synchronize.
	 */
	public boolean loadBook() {
		PapyrusBook book;
		
		book = getBook();
		book.setSeedKey(mSeedKey);
		
		if (book.reload()) {
			mNumberOfPages = book.getNumberOfPages();
			mCurrentPage = book.getPageIndexForLocation(book.getRecentLocationForEpisode(null));
			mVolume = book.getVolume();
			mNumberOfReadingTracks = book.getNumberOfReadingTracks();
			mNumberOfAudioTracks = book.getNumberOfAudioTracks();
			mLastReadingDate = new Date();
			
			updateNumberOfMarks();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Does nothing when no book has been created, so it never triggers book creation.
	 */
	public void refreshPaths() {
		if (mBook != null)
			mBook.refreshPaths();
	}
	
	public void removeAllMarks() {
		PapyrusBook book = getBook();
		
		if (!book.isLoaded())
			book.ensureMarksValid();
		
		book.removeAllMarks();
	}
	
	public void removeMark(PapyrusMark mark) {
		PapyrusBook book = getBook();
		
		if (!book.isLoaded())
			book.ensureMarksValid();
		
		book.removeMark(mark);
	}

	public void setAuthor(String author) {
		mAuthor = author;
	}
	
	public void setCurrentPage(int currentPage) {
		mCurrentPage = currentPage;
	}
	
	public void setDownloadDate(Date downloadDate) {
		mDownloadDate = downloadDate;
	}
	
	public void setExpiredDate(Date expiredDate) {
		mExpiredDate = expiredDate;
	}
	
	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}
	
	public void setMarks(ArrayList<PapyrusMark> marks) {
        PapyrusBook book;
        
        book = getBook();
        book.setMarks(marks);
	}
	
	public void setMarksAltered() {
	    PapyrusBook book;
        
        book = getBook();
        book.setMarksAltered();
	}
	
	public void setNumberOfPages(int numberOfPages) {
		mNumberOfPages = numberOfPages;
	}

	public void setProduct(String product) {
		mProduct = product;
	}
	
	public void setPublicationDate(Date publicationDate) {
		mPublicationDate = publicationDate;
	}
	
	public void setPublisher(String publisher) {
		mPublisher = publisher;
	}
	
	public void setReadingSteps(HashMap<String,PapyrusReadingStep> readingSteps) {
		PapyrusBook book = getBook();
		book.setReadingSteps(readingSteps);
	}
	
	public void setReceivedSize(long receivedSize) {
		mReceivedSize = receivedSize;
	}
	
	/**
	 * The location goes to the book, while volume, read date and the reading flag are kept on this
	 * item and reach the data file on the next synchronize.
	 */
	public void setRecentLocationForEpisode(long value, long volume, String episode, Date readDate) {
		getBook().setRecentLocationForEpisode(value, episode);
		mVolume = volume;
		mLastReadingDate = readDate;
		mNotReading = false;
	}
	
    public void setReview(PapyrusReview review) {
        PapyrusBook book;
        
        book = getBook();
        book.setReview(review);
    }
    
    public void setSeedKey(String seedKey) {
        mSeedKey = seedKey;
    }
    
    public void setSeries(ArrayList<String> series) {
        mSeries = series;
    }
    
    public void setShortTitle(String shortTitle) {
        mShortTitle = shortTitle;
    }
	
    /**
     * Stores a copy of the given list and writes the snapshot immediately, unlike the metadata
     * setters, which wait for synchronize.
     */
    public void setSyncMarks(ArrayList<PapyrusMark> marks, int version) {
		mSyncMarks = new ArrayList<PapyrusMark>(marks);
		mVersionOfSyncMarks = version;
		
		saveSyncMarks();
	}
    
	public void setSyncStepsWithVersion(HashMap<String,PapyrusReadingStep> steps, int version) {
		mSyncSteps = new HashMap<String,PapyrusReadingStep>(steps);
		mVersionOfSyncSteps = version;
		
		saveSyncSteps();
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public void setType(String type) {
		mType = type;
	}
	
	public void setUnzippingFile(boolean unzippingFile) {
		mUnzippingFile = unzippingFile;
	}

	/**
	 * Only a book that already exists is synchronized, so calling this never creates one.
	 */
	public void synchronize() {
		// 책 저장
		if (mBook != null)
			mBook.synchronize();

		// 데이터 저장
		saveData();
	}
	
	public void unloadBook() {
		getBook().unload();
	}
	
	/**
	 * Loads marks if needed and then recounts, bringing the cached counters in line after addMark,
	 * removeMark or setMarks.
	 */
	public void updateMarks() {
		PapyrusBook book;
		
		book = getBook();
		
		if (!book.isLoaded())
			book.ensureMarksValid();
		
		updateNumberOfMarks();
	}
	
	/**
	 * Does nothing unless the book is fully loaded. readingDone becomes true when the recent
	 * location is the last one: with volume 500, location 499 sets it. It is never cleared here.
	 */
	public void updateStatus() {
		PapyrusBook book;
		long recentLocation;
		
		book = getBook();
		
		if (book.isLoaded()) {
			recentLocation = book.getRecentLocationForEpisode(null);
			mNumberOfPages = book.getNumberOfPages();
			mCurrentPage = book.getPageIndexForLocation(recentLocation);
			mVolume = book.getVolume();
			mNumberOfReadingTracks = book.getNumberOfReadingTracks();
			mNumberOfAudioTracks = book.getNumberOfAudioTracks();
			mLastReadingDate = new Date();
			
			if (recentLocation == mVolume - 1)
				mReadingDone = true;
			
			updateNumberOfMarks();
		}
	}
	
	/**
	 * Copies the book's current storage size; it is persisted only on the next synchronize.
	 */
	public void updateStorageSize() {
		mStorageSize = getBook().getStorageSize();
	}
	
	public static enum MyBooksSortType {
		BOOKCASE,
		IDENTIFIER,
		DATE,
		TITLE,
		AUTHOR,
		READING,
		EXPIRED,
		DOWNLOAD
	};
	
	public static enum MyBooksSortOrder {
		ASCENDING,
		DESCENDING,
		NOORDER
	};
}
