/*
 * Represents one book, whether stored on disk or bundled in the app assets. It picks the book's
 * info dictionary from book.bon and compiles the SBML content once for each supported orientation.
 * Beside that it keeps the reader's marks, key-value data, defaults, reading steps, exam scores
 * and review. Each per-orientation structure sits in a two-slot array indexed by
 * Orientation.ordinal(), and the page, section and style queries read the slot of the current
 * mOrientation, so setOrientation switches all of them together. The expected order is:
 * construction (reads book info and defaults), load (fingerprint check, compile, then user files),
 * queries and edits that raise dirty flags, synchronize to write changed files into the Data
 * folder, then unload or reload. The resource, data, cache and asset paths are built lazily and
 * cleared by refreshPaths.
 */
package net.jalsavo.papyrus;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.jalsavo.basekit.ArrayUtils;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKHash;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSData;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.ZipArchive;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.sbml.Book;
import net.jalsavo.sbml.Box;
import net.jalsavo.sbml.Document;
import net.jalsavo.sbml.ElementNode;
import net.jalsavo.sbml.Node;
import net.jalsavo.sbml.ObjectBox;
import net.jalsavo.sbml.Page;
import net.jalsavo.sbml.PageBackgroundContext;
import net.jalsavo.sbml.Section;
import net.jalsavo.sbml.Style;
import net.jalsavo.sbml.TextBox;
import net.jalsavo.sbml.TextRect;

/**
 * Implements the font loader delegate so a font loader can ask this book where its font files are.
 * Instances come from the constructors or from the static factories, which prefer the app
 * delegate's book class. Methods that scan mMarks, mExamScores or mReadingSteps need load, or the
 * matching ensure method, to have run first, because those fields start null.
 */
public class PapyrusBook implements PapyrusFontLoader.Delegate
{
    /**
     * Ordinal 0 is PORTRAIT and 1 is LANDSCAPE. These ordinals index every two-slot array in the
     * class and pick the bit in mOrientationMask, so reordering or adding constants would shift
     * all of them.
     */
    public enum Orientation {
        PORTRAIT,
        LANDSCAPE;

        /**
         * Maps by constant name through valueOf, so PapyrusPage.Orientation must declare constants
         * with the same names; a name it lacks throws IllegalArgumentException.
         */
        public PapyrusPage.Orientation toPageOrientation() {
            return PapyrusPage.Orientation.valueOf(this.toString());
        }
    }

    /**
     * getPageDirection indexes values() with the integer taken from the compiled layout, so 0 must
     * stay LEFT_TO_RIGHT and 1 must stay RIGHT_TO_LEFT.
     */
    public enum PageDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT
    }

    // Accessors
    private String mIdentifier;

    /**
     * Selects which slot of each per-orientation array the queries read. It starts as PORTRAIT and
     * changes only through setOrientation.
     */
    private Orientation mOrientation;
    /**
     * Decides whether load demands a valid fingerprint. loadBookInfo forces it to false when the
     * info dictionary has no p-code entry.
     */
    private boolean mManaged;
    /**
     * Scale factors used by the font factories and the cache file name; reload refreshes them from
     * the shared book settings.
     */
    private float mFontScale;
    private float mSpacingScale;
    private float mMarginScale;

    // Internal
    private boolean mLoaded;
    /**
     * True when loadBookInfo chose the asset copy of book.bon over the resource copy. Embedded
     * books read fonts from assets, and load skips both the fingerprint check and the layout
     * rewrite for them.
     */
    private boolean mEmbedded;
    /**
     * One bit per Orientation ordinal, set when the layouts entry names a layout for that
     * orientation: 1 means portrait only, 2 landscape only, 3 both.
     */
    private int mOrientationMask;
    /**
     * Passed to the resource loader when the loader is created; a non-null value also makes load
     * skip the fingerprint check.
     */
    private String mSeedKey;

    /**
     * Built lazily by the path getters and reset to null by refreshPaths or the discard methods;
     * subclasses can read these directly.
     */
    protected String mResourcePath;
    protected String mDataPath;
    protected String mCachePath;
    protected String mAssetPath;

    /**
     * Compiled book for each orientation. A null slot means the orientation is unsupported, not
     * yet loaded, or cleared by cleanupSbmlData.
     */
    private Book[] mImpl = new Book[2];
    /**
     * Extra named documents for each orientation, parsed in load from info keys that end in
     * -files.
     */
    private HashMap<String,Document>[] mDocumentMap = new HashMap[2];
    /**
     * Filled lazily from the compiled document's anchor map by getAnchorMap.
     */
    private Map<String,long[]>[] mAnchorMap = new Map[2];
    /**
     * Style names in document order; load builds the media sync blocks in this order.
     */
    private String[][] mOrderedStyleNames = new String[2][0];
    /**
     * Style lookup used by getStyleNamed; setValueForProperty and removeProperty edit these Style
     * objects in place.
     */
    private Map<String,Style>[] mStyleMap = new Map[2];
    /**
     * These rows start as empty arrays, so the counts read 0 before load. cleanupSbmlData sets
     * them to null, which the count, lookup and has methods also treat as no sections.
     */
    private Section[][] mTocSections = new Section[2][0];
    private Section[][] mEpisodeSections = new Section[2][0];
    private Section[][] mReadingTracks = new Section[2][0];
    private Section[][] mAudioTracks = new Section[2][0];
    private Section[][] mExamSections = new Section[2][0];
    /**
     * Sync blocks built during load from the styles whose type is sync, one list per orientation.
     */
    private ArrayList<PapyrusMediaSyncBlock>[] mMediaSyncBlocks = new ArrayList[2];

    /**
     * Book-level keys from book.bon, such as title, version, layouts, fingerprint and the flags
     * read by the is and has getters.
     */
    private HashMap<String, Object> mInfoDict;
    /**
     * User key-value data, written to data.xml by synchronize when mDataAltered is set.
     */
    private HashMap<String, Object> mDataDict;
    /**
     * Reading defaults such as recent locations and the recent highlight colour; synchronize
     * writes them on every call.
     */
    private HashMap<String, Object> mDefaults;

    /**
     * Kept sorted with PapyrusMark.getComparator after each insertion. It is null until loadMarks
     * runs and null again after unload.
     */
    private ArrayList<PapyrusMark> mMarks;
    /**
     * Keyed by exam section identifier; updateExamScores keeps the keys in step with the current
     * orientation's exam sections.
     */
    private HashMap<String, PapyrusExamScore> mExamScores;
    /**
     * Keyed by reading track identifier; updateReadingSteps keeps the keys in step with the
     * current orientation's reading tracks.
     */
    private HashMap<String, PapyrusReadingStep> mReadingSteps;
    private PapyrusReview mReview;

    /**
     * Device identifiers whose fingerprints load accepts; when null, load checks only the current
     * device.
     */
    private ArrayList<String> mDeviceList;

    /**
     * Cached per orientation because on tablets landscape uses a smaller font scale than portrait.
     */
    private PapyrusFontFactory[] mFontFactory = new PapyrusFontFactory[2];
    private PapyrusFontLoader mFontLoader;
    private PapyrusResourceLoader mResourceLoader;

    /**
     * Dirty flags read by synchronize. Each load method clears its own flag, and each save method
     * clears it after writing.
     */
    private boolean mMarksAltered;
    private boolean mReviewAltered;
    private boolean mDataAltered;
    private boolean mReadingStepsAltered;
    private boolean mExamScoresAltered;

    /**
     * Tests the orientation's bit. For example LANDSCAPE has ordinal 1, so the mask needs bit
     * value 2 set.
     */
    public boolean supportsOrientation(Orientation orientation)
    {
        int mask = 1 << orientation.ordinal();

        if ((mOrientationMask & mask) != 0)
            return true;
        else
            return false;
    }

    /**
     * Copies the resource book.bon, adds the current device's fingerprint and writes the file back
     * in place. mInfoDict is not changed here, so callers re-read book info afterwards, as
     * updateWithZippedFile does.
     */
    public void saveFingerprintToBookInfo()
    {
        HashMap<String,Object> dict = new HashMap<>(getResourceBookInfo());

        String filePath = NSString.getStringByAppendingPathComponent(getResourcePath(), "book.bon");
        assert(dict != null && filePath != null);

        String fingerprint = getFingerprintForInfoDict(dict, UIDevice.getCurrentDevice().getUniqueIdentifier());
        dict.put("fingerprint", fingerprint);
        PapyrusBonWriter.writeValueToFile(dict, filePath, true);
    }

    /**
     * Font files are resolved in the Fonts subdirectory through the book's resource loader, so
     * they follow the same seed key and lookup rules as other resources.
     */
    @Override
    public String fontLoaderGetResourcePathWithName(PapyrusFontLoader fontLoader, String fileName)
    {
        return getResourceLoader().getResourcePathWithName(fileName, "Fonts");
    }

    /**
     * Joins device, title, author and version with colons, hashes that text with MD5 and
     * Base64-encodes the digest. Missing fields become empty strings, so device D with title T, no
     * author and version 1.0 hashes the text D:T::1.0. Changing any of the four values changes the
     * fingerprint.
     */
    public String getFingerprintForInfoDict(HashMap<String,Object> dict, String deviceIdentifier)
    {
        String title  = NSDictionary.getStringForKey(dict, "title");
        String author = NSDictionary.getStringForKey(dict, "author");
        String version = NSDictionary.getStringForKey(dict, "version");

        title  = (title != null ? title : "");
        author = (author != null ? author : "");
        version = (version != null ? version : "");

        String text = String.format("%s:%s:%s:%s", deviceIdentifier, title, author, version);

        BKHash md5 = new BKHash(BKHash.BKHashAlgorithm.MD5);
        md5.updateString(text);
        byte[] md5Digest = md5.digest();

        String fingerprint = NSData.base64String(md5Digest);
        return fingerprint;
    }

    /**
     * Builds a book from a bare identifier; the resource, data and cache paths are derived later
     * from that identifier. Book info and defaults are read at once, so the info getters work
     * before load.
     */
    public PapyrusBook(String path)
    {
        mIdentifier = path;
        mManaged = true;
        mFontScale = 1.0f;
        mSpacingScale = 1.0f;
        mMarginScale = 1.0f;
        mOrientation = Orientation.PORTRAIT;

        mDocumentMap[0] = new HashMap<>();
        mDocumentMap[1] = new HashMap<>();

        this.loadBookInfo();
        this.loadDefaults();
    }

    /**
     * Takes an explicit resource directory. The identifier becomes its last path component without
     * the extension, so a path ending in /abc.dir gives abc. The data directory is fixed as the
     * Data subfolder, and unlike the lazy getter this constructor does not create that folder.
     */
    public PapyrusBook(String resourcePath, boolean managed)
    {
        mIdentifier = NSString.getStringByDeletingPathExtension(NSString.getLastPathComponent(resourcePath));
        mResourcePath = resourcePath;
        mDataPath = NSString.getStringByAppendingPathComponent(resourcePath, "Data");
        mManaged = managed;
        mFontScale = 1.0f;
        mSpacingScale = 1.0f;
        mMarginScale = 1.0f;
        mOrientation = Orientation.PORTRAIT;

        mDocumentMap[0] = new HashMap<>();
        mDocumentMap[1] = new HashMap<>();

        this.loadBookInfo();
        this.loadDefaults();
    }

    /**
     * Returns a new, empty mark of the class whose mark type equals markType, or null when no
     * class matches. markType must be non-null because equals is called on it. loadMarks passes
     * the stored type string here before it fills in the fields.
     */
    public static PapyrusMark createMarkForType(String markType)
    {
        if (markType.equals(PapyrusHighlight.getMarkType()))
            return new PapyrusHighlight();

        if (markType.equals(PapyrusBookmark.getMarkType()))
            return new PapyrusBookmark();

        if (markType.equals(PapyrusObjectMark.getMarkType()))
            return new PapyrusObjectMark();

        if (markType.equals(PapyrusGroupMark.getMarkType()))
            return new PapyrusGroupMark();

        if (markType.equals(PapyrusClipMark.getMarkType()))
            return new PapyrusClipMark();

        if (markType.equals(PapyrusQuestionMark.getMarkType()))
            return new PapyrusQuestionMark();

        if (markType.equals(PapyrusAudioMark.getMarkType()))
            return new PapyrusAudioMark();

        return null;
    }

    /**
     * Returns a new map on each call. Both spacings share one value: 0.6em on tablets and 0.4em
     * otherwise.
     */
    public static HashMap<String,String> getBaseProperties()
    {
        HashMap<String,String> properties = new HashMap<>();

        String value = (BaseKit.isTablet() ? "0.6em" : "0.4em");
        properties.put("line-spacing", value);
        properties.put("paragraph-spacing", value);

        return properties;
    }

    /**
     * Lists layout names from most to least specific; getOrientationMaskWithLayouts accepts an
     * orientation when any of these names is a key. The device type needs at least ten characters,
     * because the characters at indexes 8 and 9 become the major and minor parts. For example, a
     * phone in landscape whose type has 5 and 2 there gives iphone-landscape, 52-landscape,
     * 5-landscape and landscape.
     */
    public static ArrayList<String> getLayoutNamesForOrientation(Orientation orientation)
    {
        String orientationString = (orientation == Orientation.PORTRAIT ? "portrait" : "landscape");

        String deviceString = (BaseKit.isPhone() ? "iphone" : "ipad");

        UIDevice device = UIDevice.getCurrentDevice();
        String deviceType = device.getType();

        String deviceMajor = deviceType.substring(8, 9);
        String deviceMinor = deviceType.substring(9, 10);

        ArrayList<String> layouts = new ArrayList<>();
        layouts.add(String.format("%s-%s", deviceString, orientationString));
        layouts.add(String.format("%s%s-%s", deviceMajor, deviceMinor, orientationString));
        layouts.add(String.format("%s-%s", deviceMajor, orientationString));
        layouts.add(orientationString);

        return layouts;
    }

    /**
     * Creates the app's configured book class through its (String) constructor. Any reflection
     * failure falls back to a plain PapyrusBook, including a missing constructor, a null class, or
     * an exception thrown inside the constructor.
     */
    public static PapyrusBook getBookForIdentifier(String identifier)
    {
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
        Class<?> bookClass = appDelegate.getClassForBook();

        try
        {
            Constructor<?> constructor = bookClass.getConstructor(String.class);
            return (PapyrusBook)constructor.newInstance(identifier);
        }
        catch (Exception e)
        {
            // ignore
        }

        return new PapyrusBook(identifier);
    }

    /**
     * Uses the same fallback as getBookForIdentifier, but calls the (String, boolean) constructor
     * with the resource path and managed flag.
     */
    public static PapyrusBook getBookForResourcePath(String resourcePath, boolean managed)
    {
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
        Class<?> bookClass = appDelegate.getClassForBook();

        try
        {
            Constructor<?> constructor = bookClass.getConstructor(String.class, boolean.class);
            return (PapyrusBook)constructor.newInstance(resourcePath, managed);
        }
        catch (Exception e)
        {
            // ignore
        }

        return new PapyrusBook(resourcePath, managed);
    }

    /**
     * Unzips the archive into the books directory, in a folder named after the archive file, and
     * opens the book unmanaged. The unzip must come before construction, because the constructor
     * reads book.bon from that folder.
     */
    public static PapyrusBook getBookWithZippedFile(String filePath)
    {
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
        Class<?> bookClass = appDelegate.getClassForBook();

        String bookIdentifier = PapyrusBook.getIdentifierForFilePath(filePath);
        String resourcePath = NSString.getStringByAppendingPathComponent(
                BaseKit.getPathForBooksDirectory(), bookIdentifier);
        ZipArchive.unzipFileAtPath(filePath, resourcePath);

        try
        {
            Constructor<?> constructor = bookClass.getConstructor(String.class, boolean.class);
            return (PapyrusBook)constructor.newInstance(resourcePath, false);
        }
        catch (Exception e)
        {
            // ignore
        }

        return new PapyrusBook(resourcePath, false);
    }

    /**
     * Takes the last path component and strips its extension, so /a/b/X.zip gives X.
     * getBookWithZippedFile uses this to choose the unzip folder.
     */
    public static String getIdentifierForFilePath(String path)
    {
        String identifier = NSString.getLastPathComponent(path);
        identifier = NSString.getStringByDeletingPathExtension(identifier);

        return identifier;
    }

    ///////////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////////

    public int compare(PapyrusBook otherBook)
    {
        // Orders books by version string through NSString.compareVersion; both books need a
        // version in their info dictionary.
        String thisVersion  = this.getVersion();
        String otherVersion = otherBook.getVersion();
        assert(thisVersion != null && otherVersion != null);

        return NSString.compareVersion(thisVersion, otherVersion);
    }

    /**
     * Re-sorts the whole list after appending, so every method that scans mMarks sees them in
     * comparator order. The flag makes the next synchronize write marks.xml.
     */
    public void addMark(PapyrusMark mark)
    {
        mMarks.add(mark);
        Collections.sort(mMarks, PapyrusMark.getComparator());

        mMarksAltered = true;
    }

    /**
     * Walks the style names in document order and turns each style whose type property is sync
     * into a block, so the result keeps document order. Every name must exist in styleMap.
     */
    public ArrayList<PapyrusMediaSyncBlock> buildMediaSyncBlocksWithStyleNames(String[] orderedStyleNames, Map<String,Style> styleMap)
    {
        ArrayList<PapyrusMediaSyncBlock> mediaSyncBlocks = new ArrayList<>();

        for (String styleName : orderedStyleNames)
        {
            Style style = styleMap.get(styleName);
            assert(style != null);

            String type = style.getProperty("type");
            if ((type != null) && type.equals("sync"))
            {
                PapyrusMediaSyncBlock mediaSyncBlock = createMediaSyncBlockWithStyleName(styleName, style);
                mediaSyncBlocks.add(mediaSyncBlock);
            }
        }

        return mediaSyncBlocks;
    }

    /**
     * Dropping the factories makes getFontFactoryForOrientation rebuild them with the current font
     * scale. A changed mFontScale has no effect on a cached factory until this runs.
     */
    public void cleanupFontFactory()
    {
        for (int index = 0; index < 2; index++) {
            mFontFactory[index] = null;
        }
    }

    /**
     * Clears every compiled and derived structure for both orientations. With the maps nulled,
     * getDocumentNamed falls back to getDocument, and load recreates a document map when it needs
     * one.
     */
    public void cleanupSbmlData()
    {
        for (int index = 0; index < 2; index++) {
            mImpl[index] = null;
            mDocumentMap[index] = null;
            mAnchorMap[index] = null;
            mOrderedStyleNames[index] = null;
            mStyleMap[index] = null;
            mTocSections[index] = null;
            mEpisodeSections[index] = null;
            mExamSections[index] = null;
            mReadingTracks[index] = null;
            mAudioTracks[index] = null;
        }
    }

    /**
     * Resets an existing score to unscored with zero points. An unknown identifier is ignored and
     * leaves the flag untouched.
     */
    public void clearExamScoreForIdentifier(String identifier)
    {
        PapyrusExamScore examScore = this.getExamScoreForIdentifier(identifier);
        if (examScore != null)
        {
            examScore.setScored(false);
            examScore.setTotalPoints(0);
            examScore.setTotalScore(0);

            mExamScoresAltered = true;
        }
    }

    /**
     * Adds at most one clip mark per section identifier. The mark starts at the section's offset,
     * spans the section's volume minus one, and takes its preview text from the page that holds
     * that offset. If a clip already exists or the section is not found, nothing is added, but the
     * altered flag is still set.
     */
    public void clipSectionForIdentifier(String identifier)
    {
        if (this.getClipMarkForIdentifier(identifier) == null)
        {
            Node section = (this.getImpl() != null ? this.getImpl().getDocument().findSectionById(identifier) : null);

            if (section != null)
            {
                String previewText = this.getPreviewTextForPageAtIndex(this.getPageIndexForLocation(section.getOffset()));

                PapyrusClipMark clipMark = new PapyrusClipMark();
                clipMark.setIdentifier(identifier);
                clipMark.setLocation(section.getOffset());
                clipMark.setLength(section.getVolume() - 1);
                clipMark.setVolume(this.getVolume());
                clipMark.setPreviewText(previewText);
                clipMark.setSource("local");

                mMarks.add(clipMark);
                Collections.sort(mMarks, PapyrusMark.getComparator());
            }
        }

        mMarksAltered = true;
    }

    public void collectWrongQuestionsForExamSection(PapyrusExamSection examSection)
    {
        mMarksAltered = true;
    }

    /**
     * The style name doubles as the block identifier; getMediaSyncBlocksForEpisode later passes it
     * to getLocationForStyle to place the block. Times are parsed from the begin-time and end-time
     * properties.
     */
    public PapyrusMediaSyncBlock createMediaSyncBlockWithStyleName(String styleName, Style style)
    {
        PapyrusMediaSyncBlock mediaSyncBlock = new PapyrusMediaSyncBlock();
        mediaSyncBlock.setIdentifier(styleName);
        mediaSyncBlock.setMediaName(style.getProperty("filename"));
        mediaSyncBlock.setBeginTime(NSString.timeInterval(style.getProperty("begin-time")));
        mediaSyncBlock.setEndTime(NSString.timeInterval(style.getProperty("end-time")));

        return mediaSyncBlock;
    }

    /**
     * Deletes the whole resource directory and clears mResourcePath, so a later getResourcePath
     * recreates an empty folder. Caches are removed too, and with mInfoDict set to null the info
     * getters return null.
     */
    public void discard()
    {
        if (BKFileManager.directoryExistsAtPath(this.getResourcePath())) {
            BKFileManager.removeItemAtPath(this.getResourcePath());
            mResourcePath = null;
        }

        this.discardCaches();
        mInfoDict = null;
        mResourceLoader = null;
    }

    /**
     * Clearing mCachePath after the removal makes the next getCachePath rebuild the path and
     * recreate the directory.
     */
    public void discardCaches()
    {
        if (BKFileManager.directoryExistsAtPath(this.getCachePath())) {
            BKFileManager.removeItemAtPath(this.getCachePath());
            mCachePath = null;
        }
    }

    /**
     * Removes the folder with marks.xml, data.xml and the other user files. The next getDataPath
     * recreates it empty.
     */
    public void discardData()
    {
        if (BKFileManager.directoryExistsAtPath(this.getDataPath())) {
            BKFileManager.removeItemAtPath(this.getDataPath());
            mDataPath = null;
        }
    }

    /**
     * Removes only the media folders. book.bon, fonts.bon and the Data folder with the user's
     * marks remain.
     */
    public void discardResources()
    {
        for (String subDir : NSArray.getArrayWithObjects("Images", "Texts", "Audios", "Videos"))
        {
            String path = NSString.getStringByAppendingPathComponent(this.getResourcePath(), subDir);
            if (BKFileManager.directoryExistsAtPath(path))
                BKFileManager.removeItemAtPath(path);
        }
    }

    /**
     * The ensure methods read from disk only while the field is still null, so they never replace
     * in-memory changes that have not been saved.
     */
    public void ensureExamScoresValid()
    {
        if (mExamScores == null)
            this.loadExamScores();
    }

    public void ensureMarksValid()
    {
        if (mMarks == null)
            this.loadMarks();
    }

    public void ensureReadingStepsValid()
    {
        if (mReadingSteps == null)
            this.loadReadingSteps();
    }

    public void ensureReviewValid()
    {
        if (mReview == null)
            this.loadReview();
    }

    /**
     * Wraps each SBML object on the page together with its page index and drops objects whose
     * display is None. An unloaded book or a missing page gives an empty list.
     */
    public ArrayList<PapyrusObject> enumerateObjectsForPageAtIndex(int pageIndex)
    {
        Page impl = (this.getImpl() != null ? this.getImpl().getPageAt(pageIndex) : null);
        ArrayList<PapyrusObject> objects = new ArrayList<>();

        if (impl != null)
        {
            for (net.jalsavo.sbml.Object sbmlObject : impl.getObjects())
            {
                PapyrusObject object = new PapyrusObject(sbmlObject, pageIndex);

                if (object.getDisplay() != PapyrusObject.Display.None)
                {
                    objects.add(object);
                }
            }
        }

        return objects;
    }

    /**
     * Caches the anchor map per orientation on first use. A null map is not cached, so the
     * document is asked again on the next call.
     */
    public Map<String,long[]> getAnchorMap()
    {
        Map<String,long[]> anchorMap = mAnchorMap[mOrientation.ordinal()];

        if (anchorMap == null && this.getImpl() != null)
        {
            anchorMap = this.getImpl().getDocument().getAnchorMap();
            if (anchorMap != null)
                mAnchorMap[mOrientation.ordinal()] = anchorMap;
        }

        return anchorMap;
    }

    public ArrayList<?> getArrayForKey(String key)
    {
        return NSDictionary.getArrayForKey(mDataDict, key);
    }

    /**
     * Reads book.bon from the app's bundled assets rather than the file system. A missing file, or
     * any top-level value other than a map, gives null.
     */
    public HashMap<String,Object> getAssetBookInfo()
    {
        String filePath = NSString.getStringByAppendingPathComponent(
            this.getAssetPath(), "book.bon");
        assert(filePath != null);

        String text = BKAssetManager.getStringWithContentsOfFile(filePath);
        Object value = (text != null ? PapyrusBonParser.parseText(text) : null);
        return (value instanceof HashMap ? (HashMap<String,Object>)value : null);

    }

    /**
     * Works like getAssetBookInfo but reads fonts.bon, and its top-level value must be a list.
     */
    public ArrayList<Object> getAssetFontsData()
    {
        String filePath = NSString.getStringByAppendingPathComponent(
            this.getAssetPath(), "fonts.bon");
        assert(filePath != null);

        String text = BKAssetManager.getStringWithContentsOfFile(filePath);
        Object value = (text != null ? PapyrusBonParser.parseText(text) : null);
        return (value instanceof ArrayList ? (ArrayList<Object>)value : null);
    }

    /**
     * Relative asset path books/<identifier>, computed once and kept until refreshPaths clears it.
     */
    public String getAssetPath()
    {
        if (mAssetPath == null) {
            mAssetPath = "books";
            mAssetPath = NSString.getStringByAppendingPathComponent("books", mIdentifier);
        }

        return mAssetPath;
    }

    /**
     * Returns a new wrapper for the section at index. There is no bounds check, so index must be
     * below getNumberOfAudioTracks.
     */
    public PapyrusAudioTrack getAudioTrackAtIndex(int index)
    {
        return (mAudioTracks[mOrientation.ordinal()] != null ? new PapyrusAudioTrack(mAudioTracks[mOrientation.ordinal()][index]) : null);
    }

    /**
     * Searches linearly on the audio-track property. The first matching section wins, and each
     * call makes a new wrapper.
     */
    public PapyrusAudioTrack getAudioTrackForIdentifier(String identifier)
    {
        if (mAudioTracks[mOrientation.ordinal()] != null)
        {
            for (Section section : mAudioTracks[mOrientation.ordinal()])
            {
                if (section.getProperty("audio-track").equals(identifier))
                    return new PapyrusAudioTrack(section);
            }
        }

        return null;
    }

    public String getAuthor()
    {
        return (mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "author") : null);
    }

    /**
     * Builds the page background. A named image wins and is tiled in both directions unless its
     * type is stretch. If the image cannot be loaded, the context's colour is used. With no
     * context, for instance before load, a transparent ColorDrawable(0) is returned.
     */
    public Drawable getBackgroundColorForPageAtIndex(int pageIndex)
    {
        PageBackgroundContext bg =
            (this.getImpl() != null ? this.getImpl().getPageBackgroundContext(pageIndex) : null);

        Drawable drawable = null;
        if (bg != null) {
            if (bg.imageName != null) {
                UIImage image = this.getPageImageNamed(bg.imageName);
                if (image != null) {
                    drawable = (BitmapDrawable)image.getDrawable();
                    if (!bg.imageType.equals("stretch"))
                        ((BitmapDrawable)drawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                }
            }

            if (drawable == null)
                drawable = new ColorDrawable(bg.color);
        }
        else
            drawable = new ColorDrawable(0);

        assert(drawable != null);
        return drawable;
    }

    /**
     * Matches only an exact location. Marks must be loaded, as for every method here that scans
     * mMarks.
     */
    public PapyrusBookmark getBookmarkAtLocation(long location)
    {
        for (PapyrusMark mark : mMarks)
        {
            if (mark instanceof PapyrusBookmark && mark.getLocation() == location)
            {
                return (PapyrusBookmark)mark;
            }
        }

        return null;
    }

    public boolean getBoolForKey(String key)
    {
        return NSDictionary.getBoolForKey(mDataDict, key);
    }

    public boolean getBoolForKey(String key, boolean defaultValue)
    {
        return NSDictionary.getBoolForKey(mDataDict, key, defaultValue);
    }

    /**
     * Path is the cache directory/Books/<identifier>, created on first build so later cache writes
     * have a parent folder.
     */
    public String getCachePath()
    {
        if (mCachePath == null)
        {
            mCachePath = BaseKit.getPathForCacheDirectory();
            mCachePath = NSString.getStringByAppendingPathComponent(mCachePath, "Books");
            mCachePath = NSString.getStringByAppendingPathComponent(mCachePath, mIdentifier);

            if (!BKFileManager.directoryExistsAtPath(mCachePath))
                BKFileManager.createDirectoryAtPath(mCachePath, true);
        }

        return mCachePath;
    }

    /**
     * Scans the marks in sorted order and returns the first clip mark with that identifier, or
     * null.
     */
    public PapyrusClipMark getClipMarkForIdentifier(String identifier)
    {
        for (PapyrusMark mark : mMarks)
        {
            if (mark instanceof PapyrusClipMark)
            {
                PapyrusClipMark clipMark = (PapyrusClipMark)mark;
                if (clipMark.getIdentifier().equals(identifier))
                {
                    return clipMark;
                }
            }
        }

        return null;
    }

    /**
     * Loads <identifier>_cover.jpg through the resource loader. hasCoverImage and setCoverImage
     * use the data Images folder instead.
     */
    public UIImage getCoverImage()
    {
        String imageName = String.format("%s_cover.jpg", mIdentifier);
        return this.getResourceLoader().loadImageNamed(imageName);
    }

    /**
     * Path is the books directory/<identifier>/Data, created on first build. All the user files,
     * such as marks.xml and data.xml, live here.
     */
    public String getDataPath()
    {
        if (mDataPath == null)
        {
            mDataPath = BaseKit.getPathForBooksDirectory();
            mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, mIdentifier);
            mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, "Data");

            if (!BKFileManager.directoryExistsAtPath(mDataPath))
                BKFileManager.createDirectoryAtPath(mDataPath, true);
        }

        return mDataPath;
    }

    /**
     * Forwards to the resource loader, which owns the lookup rules for data and resource paths.
     */
    public String getDataPathWithName(String fileName)
    {
        return this.getResourceLoader().getDataPathWithName(fileName);
    }

    public String getDataPathWithName(String fileName, String baseDir)
    {
        return this.getResourceLoader().getDataPathWithName(fileName, baseDir);
    }

    public long getDefaultLocationForEpisode(String episodeIdentifier)
    {
        // 에피소드의 기본 위치는 해당 에피소드의 시작 위치.
        // 하드 코딩된 기본 값은 0 (시작점)

        if (episodeIdentifier != null)
        {
            PapyrusEpisodeSection episodeSection = this.getEpisodeSectionForIdentifier(episodeIdentifier);
            if (episodeSection != null)
                return episodeSection.getLocation();
        }

        return 0;
    }

    public ArrayList<String> getDeviceList()
    {
        return mDeviceList;
    }

    public HashMap<String,?> getDictionaryForKey(String key)
    {
        return NSDictionary.getDictionaryForKey(mDataDict, key);
    }

    /**
     * Returns the main document of the current orientation; the assert records that a compiled
     * book must exist.
     */
    public Document getDocument()
    {
        Document document = (this.getImpl() != null ? this.getImpl().getDocument() : null);
        assert(document != null);

        return document;
    }

    /**
     * With no map for the current orientation, returns the main document instead. With a map
     * present, an unknown name gives null rather than the main document.
     */
    public Document getDocumentNamed(String documentName)
    {
        HashMap<String,Document> docDict = mDocumentMap[mOrientation.ordinal()];
        return (docDict != null ? docDict.get(documentName) : this.getDocument());
    }

    /**
     * There is no bounds check on index, as with the other at-index section getters.
     */
    public PapyrusEpisodeSection getEpisodeSectionAtIndex(int index)
    {
        return (mEpisodeSections[mOrientation.ordinal()] != null ? new PapyrusEpisodeSection(mEpisodeSections[mOrientation.ordinal()][index]) : null);
    }

    /**
     * Matches on the episode property and returns a new wrapper for the first matching section.
     */
    public PapyrusEpisodeSection getEpisodeSectionForIdentifier(String identifier)
    {
        if (mEpisodeSections[mOrientation.ordinal()] != null)
        {
            for (Section section : mEpisodeSections[mOrientation.ordinal()])
            {
                if (section.getProperty("episode").equals(identifier))
                    return new PapyrusEpisodeSection(section);
            }
        }

        return null;
    }

    /**
     * HashMap iteration order is unspecified, so when scores overlap, which one is returned is
     * arbitrary.
     */
    public PapyrusExamScore getExamScoreContainsLocation(long location)
    {
        Iterator<PapyrusExamScore> iter = mExamScores.values().iterator();
        while (iter.hasNext())
        {
            PapyrusExamScore examScore = iter.next();
            if (examScore.containsLocation(location))
                return examScore;
        }

        return null;
    }

    public PapyrusExamScore getExamScoreForIdentifier(String identifier)
    {
        return mExamScores.get(identifier);
    }

    public HashMap<String, PapyrusExamScore> getExamScores()
    {
        return mExamScores;
    }

    public PapyrusExamSection getExamSectionAtIndex(int index)
    {
        return (mExamSections[mOrientation.ordinal()] != null ? new PapyrusExamSection(mExamSections[mOrientation.ordinal()][index]) : null);
    }

    public PapyrusExamSection getExamSectionForIdentifier(String identifier)
    {
        if (mExamSections[mOrientation.ordinal()] != null)
        {
            for (Section section : mExamSections[mOrientation.ordinal()])
            {
                if (section.getProperty("exam").equals(identifier))
                    return new PapyrusExamSection(section);
            }
        }

        return null;
    }

    // Caching

    public String getFilePathForCacheWithOrientation(Orientation orientation)
    {
        String orientationString = (orientation == Orientation.PORTRAIT ? "p" : "l");
        // Builds the file name from font size, font scale, margin scale and orientation, so each
        // layout setting gets its own cache file. A tablet in portrait at scales of 1.0 gives
        // 19.00-1.00-1.00-p.sbar. String.format uses the default locale, so the decimal separator
        // follows that locale.
        String fileName = String.format("%.2f-%.2f-%.2f-%s.sbar", 
                this.getFontSize(), this.getFontScale(), this.getMarginScale(), orientationString);
        return NSString.getStringByAppendingPathComponent(this.getCachePath(), fileName);
    }

    /**
     * Each user file sits under getDataPath, which creates the directory on first use.
     */
    public String getFilePathForData()
    {
        String dataPath = this.getDataPath();
        return NSString.getStringByAppendingPathComponent(dataPath, "data.xml");
    }

    public String getFilePathForDefaults()
    {
        String dataPath = this.getDataPath();
        return NSString.getStringByAppendingPathComponent(dataPath, "defaults.xml");
    }

    public String getFilePathForExamScores()
    {
        String dataPath = this.getDataPath();
        return NSString.getStringByAppendingPathComponent(dataPath, "exam-scores.xml");
    }

    public String getFilePathForMarks()
    {
        String dataPath = this.getDataPath();
        return NSString.getStringByAppendingPathComponent(dataPath, "marks.xml");
    }

    public String getFilePathForReadingSteps()
    {
        String dataPath = this.getDataPath();
        return NSString.getStringByAppendingPathComponent(dataPath, "reading-steps.xml");
    }

    public String getFilePathForReview()
    {
        String dataPath = this.getDataPath();
        return NSString.getStringByAppendingPathComponent(dataPath, "review.xml");
    }

    public PapyrusFontFactory getFontFactory()
    {
        return this.getFontFactoryForOrientation(mOrientation);
    }

    /**
     * Builds one factory per orientation and reuses it. On tablets, landscape uses 95 percent of
     * the font scale, so a scale of 1.2 becomes 1.14. The factory keeps the scale it was built
     * with until cleanupFontFactory clears it.
     */
    public PapyrusFontFactory getFontFactoryForOrientation(Orientation orientation)
    {
        PapyrusFontFactory fontFactory = mFontFactory[orientation.ordinal()];

        if (fontFactory == null)
        {
            float fontScale = mFontScale;
            if (BaseKit.isTablet() && (orientation == Orientation.LANDSCAPE))
                fontScale *= 0.95f;

            fontFactory = PapyrusFontFactory.getFontFactoryWithFontLoader(this.getFontLoader(), this.getFontSize(), fontScale);
            mFontFactory[orientation.ordinal()] = fontFactory;
        }

        return fontFactory;
    }

    /**
     * Created once; it calls back into this book through the delegate method for font paths.
     */
    public PapyrusFontLoader getFontLoader()
    {
        if (mFontLoader == null)
            mFontLoader = new PapyrusBookFontLoader(this);

        return mFontLoader;
    }

    public float getFontScale()
    {
        return mFontScale;
    }

    /**
     * Base font size: 19 on tablets and 17 elsewhere. It feeds the font factories and the cache
     * file name.
     */
    public float getFontSize()
    {
        return (BaseKit.isTablet() ? 19.0f : 17.0f);
    }

    /**
     * Embedded books read fonts.bon from assets and other books read it from the resource folder.
     * When that file is missing or is not a list, the fonts entry of the info dictionary is used.
     */
    public ArrayList<Object> getFontsData()
    {
        ArrayList<Object> info = (mEmbedded ? this.getAssetFontsData() : this.getResourceFontsData());

        if (info == null)
            info = NSDictionary.getArrayForKey(mInfoDict, "fonts");

        return info;
    }

    public String getFormat()
    {
        return (mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "format") : null);
    }

    /**
     * Keeps the highlights whose range intersects the page; the compiled page decides what counts
     * as intersecting.
     */
    public ArrayList<PapyrusHighlight> getHighlightsInPageAtIndex(int pageIndex)
    {
        ArrayList<PapyrusHighlight> highlights = new ArrayList<>();

        for (PapyrusMark mark : mMarks)
        {
            if (mark instanceof PapyrusHighlight)
            {
                PapyrusHighlight highlight = (PapyrusHighlight)mark;

                if (this.pageAtIndexIntersectsWithRange(pageIndex, highlight.getRange()))
                    highlights.add(highlight);
            }
        }

        return highlights;
    }

    public ArrayList<PapyrusHighlight> getHighlightsIntersectWithRange(NSRange range)
    {
        ArrayList<PapyrusHighlight> highlights = new ArrayList<>();

        for (PapyrusMark mark : mMarks)
        {
            if (mark instanceof PapyrusHighlight)
            {
                PapyrusHighlight highlight = (PapyrusHighlight)mark;

                if (highlight.intersectsWithRange(range))
                    highlights.add(highlight);
            }
        }

        return highlights;
    }

    /**
     * Uses a half-open range. A highlight at 100 with length 5 contains 100 to 104 but not 105,
     * and a zero-length highlight contains nothing.
     */
    public ArrayList<PapyrusHighlight> getHighlightsThatContainLocation(long location)
    {
        ArrayList<PapyrusHighlight> highlights = new ArrayList<>();

        for (PapyrusMark mark : mMarks)
        {
            if (mark instanceof PapyrusHighlight)
            {
                PapyrusHighlight highlight = (PapyrusHighlight)mark;

                if (location >= highlight.getLocation() && 
                    (location < highlight.getLocation() + highlight.getLength()))
                {
                    highlights.add(highlight);
                }
            }
        }

        return highlights;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    /**
     * Every page, text and layout query goes through this slot. It is null before load, or when
     * the current orientation is not supported.
     */
    public Book getImpl()
    {
        return mImpl[mOrientation.ordinal()];
    }

    public HashMap<String,Object> getInfoDict()
    {
        return mInfoDict;
    }

    /**
     * Object marks match on their identifier and group marks on their group name. The first match
     * in sorted order is returned.
     */
    public PapyrusInputMark getInputMarkForIdentifier(String identifier)
    {
        for (PapyrusMark mark : mMarks)
        {
            if (mark instanceof PapyrusObjectMark)
            {
                PapyrusObjectMark objectMark = (PapyrusObjectMark)mark;
                if (objectMark.getIdentifier().equals(identifier))
                {
                    return objectMark;
                }
            }

            if (mark instanceof PapyrusGroupMark)
            {
                PapyrusGroupMark groupMark = (PapyrusGroupMark)mark;
                if (groupMark.getGroup().equals(identifier))
                {
                    return groupMark;
                }
            }
        }

        return null;
    }

    /**
     * Uses the same matching as getInputMarkForIdentifier, with the object's identifier and group.
     * updateInputMarkForObject relies on it to find the mark to update.
     */
    public PapyrusInputMark getInputMarkForObject(PapyrusObject object)
    {
        for (PapyrusMark mark : mMarks)
        {
            if (mark instanceof PapyrusObjectMark)
            {
                PapyrusObjectMark objectMark = (PapyrusObjectMark)mark;
                if (objectMark.getIdentifier().equals(object.getIdentifier()))
                {
                    return objectMark;
                }
            }

            if (mark instanceof PapyrusGroupMark)
            {
                PapyrusGroupMark groupMark = (PapyrusGroupMark)mark;
                if (groupMark.getGroup().equals(object.getGroup()))
                {
                    return groupMark;
                }
            }
        }

        return null;
    }

    /**
     * Includes object and group marks alike, selected by whether the section contains the mark's
     * start location.
     */
    public ArrayList<PapyrusInputMark> getInputMarksForExamSection(PapyrusExamSection examSection)
    {
        ArrayList<PapyrusInputMark> inputMarks = new ArrayList<>();

        for (PapyrusMark mark : mMarks)
        {
            if (mark instanceof PapyrusInputMark)
            {
                PapyrusInputMark inputMark = (PapyrusInputMark)mark;
                if (examSection.containsLocation(inputMark.getLocation()))
                {
                    inputMarks.add(inputMark);
                }
            }
        }

        return inputMarks;
    }

    public String getLanguage()
    {
        return (mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "language") : null);
    }

    /**
     * Returns 0x7FFFFFFE when the anchor is unknown or the index is past its last location.
     */
    public long getLocationForAnchorAtIndex(String anchorName, int index)
    {
        long[] locations = this.getLocationsForAnchor(anchorName);
        return ((locations != null && index < locations.length) ? locations[index] : 0x7FFFFFFE);
    }

    public long getLocationForStyle(String style)
    {
        // Without a compiled book this returns 0, not 0x7FFFFFFE.
        return (this.getImpl() != null ? this.getImpl().getDocument().getStyleLocation(style) : 0);
    }

    public long getLocationOfPageAtIndex(int pageIndex)
    {
        // A negative offset, or no compiled book, maps to 0x7FFFFFFE, the same value the other
        // location queries return when nothing is found.
        long offset = (this.getImpl() != null ? this.getImpl().convertPageIndexToOffset(pageIndex) : -1);
        return (offset >= 0 ? offset : 0x7FFFFFFE);
    }

    public long[] getLocationsForAnchor(String name)
    {
        return (this.getAnchorMap() != null ? this.getAnchorMap().get(name) : null);
    }

    public int getMajorVersion()
    {
        // Needs at least two dot-separated parts: 3.1.4 gives 3, while a bare 3 gives 0x7FFFFFFE.
        // The version must be non-null. split takes a regular expression, which is why the dot is
        // escaped.
        String version = this.getVersion();
        String[] components = version.split("\\.");

        if (components.length > 1)
            return NSString.integerValue(components[0]);

        return 0x7FFFFFFE;
    }

    public float getMarginScale()
    {
        return mMarginScale;
    }

    public ArrayList<PapyrusMark> getMarks()
    {
        // Returns a new list holding the same mark objects. Callers can reorder the list freely,
        // but editing a mark changes the book's mark as well.
        return new ArrayList<>(mMarks);
    }

    public ArrayList<PapyrusMediaSyncBlock> getMediaSyncBlocksForEpisode(String episodeIdentifier)
    {
        // With no episode, the stored list itself is returned. With an episode, a new list keeps
        // only blocks whose style location lies inside that episode, and an unknown episode gives
        // an empty list.
        ArrayList<PapyrusMediaSyncBlock> filteredBlocks = null;

        filteredBlocks = mMediaSyncBlocks[mOrientation.ordinal()];

        if (episodeIdentifier != null)
        {
            PapyrusEpisodeSection episodeSection = this.getEpisodeSectionForIdentifier(episodeIdentifier);

            filteredBlocks = new ArrayList<>();
            if (episodeSection != null)
            {
                for (PapyrusMediaSyncBlock block : mMediaSyncBlocks[mOrientation.ordinal()])
                {
                    // Blocks whose style location is 0x7FFFFFFE are skipped.
                    long location = this.getLocationForStyle(block.getIdentifier());
                    if ((location != 0x7FFFFFFE) && episodeSection.containsLocation(location))
                        filteredBlocks.add(block);
                }
            }
        }

        return filteredBlocks;
    }

    public int getMinorVersion()
    {
        // Follows the same two-part rule as getMajorVersion, so 3.1.4 gives 1.
        String version = this.getVersion();
        String[] components = version.split("\\.");

        if (components.length > 1)
            return NSString.integerValue(components[1]);

        return 0x7FFFFFFE;
    }

    public String getNoteTextIntersectWithRange(NSRange range)
    {
        // Joins the non-empty notes of the intersecting highlights with a blank line. Notes a,
        // empty and b give a, a blank line, then b. Each highlight's note text must be non-null.
        StringBuilder builder = new StringBuilder();

        for (PapyrusHighlight highlight : this.getHighlightsIntersectWithRange(range))
        {
            if (highlight.getNoteText().length() > 0)
            {
                String existingText = builder.toString();
                if (existingText.length() > 0)
                    builder.append("\n\n");

                builder.append(highlight.getNoteText());
            }
        }

        return builder.toString();
    }

    public Number getNumberForKey(String key)
    {
        return NSDictionary.getNumberForKey(mDataDict, key);
    }

    public int getNumberOfAudioTracks()
    {
        return (mAudioTracks[mOrientation.ordinal()] != null ? mAudioTracks[mOrientation.ordinal()].length : 0);
    }

    public int getNumberOfEpisodeSections()
    {
        return (mEpisodeSections[mOrientation.ordinal()] != null ? mEpisodeSections[mOrientation.ordinal()].length : 0);
    }

    public int getNumberOfExamScores()
    {
        // These map-size getters need the maps loaded, which load does.
        return mExamScores.size();
    }

    public int getNumberOfExamSections()
    {
        return (mExamSections[mOrientation.ordinal()] != null ? mExamSections[mOrientation.ordinal()].length : 0);
    }

    public int getNumberOfPages()
    {
        return (this.getImpl() != null ? this.getImpl().getPageCount() : 0);
    }

    public int getNumberOfReadingSteps()
    {
        return mReadingSteps.size();
    }

    public int getNumberOfReadingTracks()
    {
        return (mReadingTracks[mOrientation.ordinal()] != null ? mReadingTracks[mOrientation.ordinal()].length : 0);
    }

    public int getNumberOfTocSections()
    {
        return (mTocSections[mOrientation.ordinal()] != null ? mTocSections[mOrientation.ordinal()].length : 0);
    }

    /**
     * Scans every page and every object until an id property equals identifier, so the cost grows
     * with the size of the book. identifier must be non-null.
     */
    public PapyrusObject getObjectForIdentifier(String identifier)
    {
        for (int pageIndex = 0; pageIndex < this.getNumberOfPages(); pageIndex++)
        {
            Page page = (this.getImpl() != null ? this.getImpl().getPageAt(pageIndex) : null);

            if (page != null)
            {
                for (net.jalsavo.sbml.Object sbmlObject : page.getObjects())
                {
                    Object objectIdentifier = sbmlObject.getProps().get("id");
                    if (identifier.equals(objectIdentifier))
                    {
                        return new PapyrusObject(sbmlObject, pageIndex);
                    }
                }
            }
        }

        return null;
    }

    public Orientation getOrientation()
    {
        return mOrientation;
    }

    /**
     * Only a non-null value under a layout name counts. A layouts map holding only the key
     * portrait gives mask 1; adding any landscape name from getLayoutNamesForOrientation gives 3.
     */
    public int getOrientationMaskWithLayouts(HashMap<String,Object> layouts)
    {
        int orientationMask = 0;

        for (int index = 0; index < 2; index++)
        {
            Orientation orientation = Orientation.values()[index];
            boolean layoutFound = false;

            for (String layoutName : PapyrusBook.getLayoutNamesForOrientation(orientation))
            {
                Object value = layouts.get(layoutName);
                if (value != null)
                {
                    layoutFound = true;
                    break;
                }
            }

            if (layoutFound)
                orientationMask |= (1 << orientation.ordinal());
        }

        return orientationMask;
    }

    public Orientation getOrthogonalOrientation(Orientation orientation)
    {
        // isRotatable uses this to check the other orientation's slot.
        return (orientation == Orientation.LANDSCAPE ? Orientation.PORTRAIT : Orientation.LANDSCAPE);
    }

    /**
     * Unlike the other page queries, this needs a compiled book, because getImpl is dereferenced
     * directly. The page is wrapped with the current orientation, font factory and resource
     * loader.
     */
    public PapyrusPage getPageAtIndex(int pageIndex)
    {
        Page page = this.getImpl().getPageAt(pageIndex);
        assert(page != null);

        PapyrusPage.Orientation orientation = PapyrusPage.Orientation.valueOf(this.getOrientation().name());
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();

        return new PapyrusPage(page, orientation, this.getFontFactory(), resourceLoader);
    }

    public PageDirection getPageDirection()
    {
        if (this.getImpl() != null)
        {
            // The compiled layout's integer indexes PageDirection. Without a compiled book,
            // left-to-right is assumed.
            int direction = this.getImpl().getLayout().pageDirection;
            return PageDirection.values()[direction];
        }
        else
            return PageDirection.LEFT_TO_RIGHT;
    }

    public UIImage getPageImageNamed(String fileName)
    {
        return this.getResourceLoader().loadImageNamed(fileName);
    }

    public int getPageIndexForLocation(long location)
    {
        // A negative result from the compiled book, or no compiled book at all, maps to
        // 0x7FFFFFFE.
        int pageIndex = (this.getImpl() != null ? this.getImpl().convertOffsetToPageIndex(location) : -1);
        return (pageIndex >= 0 ? pageIndex : 0x7FFFFFFE);
    }

    public Side getPageMargin()
    {
        // Reads all four margins from the compiled layout; without a compiled book every side is
        // zero.
        if (this.getImpl() != null)
        {
            float top = this.getImpl().getLayout().pageMarginTop;
            float right = this.getImpl().getLayout().pageMarginRight;
            float bottom = this.getImpl().getLayout().pageMarginBottom;
            float left = this.getImpl().getLayout().pageMarginLeft;
            return new Side(top, right, bottom, left);
        }
        else
            return new Side(0.0f, 0.0f, 0.0f, 0.0f);
    }

    public Size getPageSize()
    {
        if (this.getImpl() != null)
        {
            float width = this.getImpl().getLayout().pageWidth;
            float height = this.getImpl().getLayout().pageHeight;
            return new Size(width, height);
        }
        else
            return new Size(0.0f, 0.0f);
    }

    /**
     * Returns text from the first text box, or the alt text of an object box that comes before it;
     * an object box without alt is skipped. With no usable box the result is empty.
     */
    public String getPreviewTextForPageAtIndex(int pageIndex)
    {
        Page page = (this.getImpl() != null ? this.getImpl().getPageAt(pageIndex) : null);
        int boxCount = (page != null ? page.getBoxCount() : 0);

        for (int boxIndex = 0; boxIndex < boxCount; boxIndex++)
        {
            Box box = page.getBoxAt(boxIndex);

            if (box instanceof TextBox)
            {
                TextBox textBox = (TextBox)box;
                String text = textBox.getText();

                // The text is cut to 60 characters first, then newlines become spaces and the
                // edges are trimmed, so the result can be shorter than 60. Chapter 1, newline, It
                // was gives Chapter 1 It was.
                int maxLength = 60;
                text = text.substring(0, Math.min(text.length(), maxLength));
                text = text.replace("\n", " ");
                text = NSString.getStringByTrimmingWhitespaces(text);

                return text;
            }
            else if (box instanceof ObjectBox)
            {
                ObjectBox objectBox = (ObjectBox)box;
                String displayValue = objectBox.getProperty("alt");

                if (displayValue != null)
                    return displayValue;
            }
        }

        return "";
    }

    public String getPreviewTextForRange(NSRange range)
    {
        // Caps the preview at 300 characters: a range of (1000, 5000) reads (1000, 300), and
        // shorter ranges are kept as they are.
        NSRange previewRange = new NSRange(range.location, Math.min(range.length, 300L));

        String text = (this.getImpl() != null ? this.getImpl().getText(previewRange.location, previewRange.length) : null);

        return (text != null ? text.trim() : null);
    }

    public String getPublisher()
    {
        return (mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "publisher") : null);
    }

    public PapyrusQuestionMark getQuestionMarkForIdentifier(String identifier)
    {
        for (PapyrusMark mark : mMarks)
        {
            if (mark instanceof PapyrusQuestionMark)
            {
                PapyrusQuestionMark questionMark = (PapyrusQuestionMark)mark;
                if (questionMark.getIdentifier().equals(identifier))
                {
                    return questionMark;
                }
            }
        }

        return null;
    }

    public ArrayList<PapyrusQuestionMark> getQuestionMarksForExamSection(PapyrusExamSection examSection)
    {
        return new ArrayList<>();
    }

    public PapyrusReadingStep getReadingStepContainsLocation(long location)
    {
        // Iteration order is unspecified, so with overlapping steps the one returned is arbitrary.
        Iterator<PapyrusReadingStep> iter = mReadingSteps.values().iterator();
        while (iter.hasNext())
        {
            PapyrusReadingStep step = iter.next();
            if (step.containsLocation(location))
                return step;
        }

        return null;
    }

    public PapyrusReadingStep getReadingStepForIdentifier(String identifier)
    {
        return mReadingSteps.get(identifier);
    }

    public HashMap<String, PapyrusReadingStep> getReadingSteps()
    {
        // Returns a copy of the map; the step objects themselves are shared.
        return new HashMap<>(mReadingSteps);
    }

    public PapyrusReadingTrack getReadingTrackAtIndex(int index)
    {
        return (mReadingTracks[mOrientation.ordinal()] != null ? new PapyrusReadingTrack(mReadingTracks[mOrientation.ordinal()][index]) : null);
    }

    public PapyrusReadingTrack getReadingTrackForIdentifier(String identifier)
    {
        if (mReadingTracks[mOrientation.ordinal()] != null)
        {
            for (Section section : mReadingTracks[mOrientation.ordinal()])
            {
                if (section.getProperty("reading-track").equals(identifier))
                    return new PapyrusReadingTrack(section);
            }
        }

        return null;
    }

    public int getRecentHighlightColorIndex()
    {
        // Defaults to colour index 0 when no index was ever set.
        Number value = NSDictionary.getNumberForKey(
            mDefaults, "RecentHighlightColorIndex", new Integer(0));

        return value.intValue();
    }

    /**
     * Per-episode locations live in the EpisodeLocations map, and an episode never visited falls
     * back to its start location. Without an episode the single RecentLocation value is used,
     * defaulting to 0.
     */
    public long getRecentLocationForEpisode(String episodeIdentifier)
    {
        Number number;
        if (episodeIdentifier != null) {
            HashMap<String,Number> episodeMap =
                NSDictionary.getDictionaryForKey(mDefaults, "EpisodeLocations");
            number = (episodeMap != null ? NSDictionary.getNumberForKey(episodeMap, episodeIdentifier) : null);
            if (number != null)
                return number.longValue();
            else
                return this.getDefaultLocationForEpisode(episodeIdentifier);
        }
        else {
            number = NSDictionary.getNumberForKey(mDefaults, "RecentLocation", new Long(0));
            return number.longValue();
        }
    }

    /**
     * Reads book.bon from the resource folder on the file system. The result is null when the file
     * is missing or does not hold a map.
     */
    public HashMap<String,Object> getResourceBookInfo()
    {
        String filePath = NSString.getStringByAppendingPathComponent(
            this.getResourcePath(), "book.bon");
        assert(filePath != null);

        String text = BKFileManager.getStringWithContentsOfFile(filePath);
        Object value = text != null ? PapyrusBonParser.parseText(text) : null;
        return (value instanceof HashMap ? (HashMap<String,Object>)value : null);
    }

    public ArrayList<Object> getResourceFontsData()
    {
        String filePath = NSString.getStringByAppendingPathComponent(
            this.getResourcePath(), "fonts.bon");
        assert(filePath != null);

        String text = BKFileManager.getStringWithContentsOfFile(filePath);
        Object value = (text != null ? PapyrusBonParser.parseText(text) : null);
        return (value instanceof ArrayList ? (ArrayList<Object>)value : null);
    }

    public PapyrusResourceLoader getResourceLoader()
    {
        // Created lazily with the current seed key. setSeedKey, loadBookInfo and
        // resetResourceLoader drop it, so the next call builds a new one.
        if (mResourceLoader == null)
            mResourceLoader = new PapyrusBookResourceLoader(this, mSeedKey);

        return mResourceLoader;
    }

    public String getResourcePath()
    {
        // Path is the books directory/<identifier>, created on first build. The second constructor
        // sets an explicit path instead, and refreshPaths discards that path.
        if (mResourcePath == null)
        {
            mResourcePath = BaseKit.getPathForBooksDirectory();
            mResourcePath = NSString.getStringByAppendingPathComponent(mResourcePath, mIdentifier);

            if (!BKFileManager.directoryExistsAtPath(mResourcePath))
                BKFileManager.createDirectoryAtPath(mResourcePath, true);
        }

        return mResourcePath;
    }

    public String getResourcePathWithName(String fileName)
    {
        return this.getResourceLoader().getResourcePathWithName(fileName);
    }

    public String getResourcePathWithName(String fileName, String baseDir)
    {
        return this.getResourceLoader().getResourcePathWithName(fileName, baseDir);
    }

    public Uri getResourceURLWithName(String fileName)
    {
        return this.getResourceLoader().getResourceURLWithName(fileName);
    }

    public Uri getResourceURLWithName(String fileName, String baseDir)
    {
        return this.getResourceLoader().getResourceURLWithName(fileName, baseDir);
    }

    public PapyrusReview getReview()
    {
        return mReview;
    }

    public String getSbmlVersion()
    {
        return (mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "sbml-version") : null);
    }

    public String getSeedKey()
    {
        return mSeedKey;
    }

    /**
     * Only two-sided layouts have sides. Left-to-right books put even indexes on the verso and odd
     * ones on the recto; right-to-left books swap them. So index 0 is verso in the first case and
     * recto in the second.
     */
    public String getSideModifierForPageAtIndex(int pageIndex)
    {
        if (this.isTwoSided())
        {
            int value = (this.isReverseDirection() ? 1 : 0);
            return (pageIndex % 2 == value ? "verso" : "recto");
        }

        return null;
    }

    public float getSpacingScale()
    {
        return mSpacingScale;
    }

    public long getStorageSize()
    {
        // Measures the whole resource directory, which also holds the Data folder when it uses the
        // default layout.
        return BKFileManager.getDirectorySizeAtPath(this.getResourcePath());
    }

    public String getStringForKey(String key)
    {
        return NSDictionary.getStringForKey(mDataDict, key);
    }

    public String getStringForKey(String key, String defaultValue)
    {
        return NSDictionary.getStringForKey(mDataDict, key, defaultValue);
    }

    /**
     * Hit-tests the page at the point with the default tolerance and returns the name of the
     * matching style.
     */
    public String getStyleForPropertyAtPage(String propertyName, Point point, int pageIndex)
    {
        Page impl = (this.getImpl() != null ? this.getImpl().getPageAt(pageIndex) : null);
        Style style = (impl != null ? impl.queryStyleForProperty(propertyName, point.x, point.y, BaseKit.getDefaultTolerance()) : null);

        return (style != null ? style.getName() : null);
    }

    public Style getStyleNamed(String styleName)
    {
        // Reads only the current orientation's style map.
        Map<String,Style> styleMap = (mStyleMap[mOrientation.ordinal()] != null ? mStyleMap[mOrientation.ordinal()] : null);
        return (styleMap != null ? styleMap.get(styleName) : null);
    }

    public String getTextInRange(NSRange range)
    {
        return (this.getImpl() != null ? this.getImpl().getText(range.location, range.length) : null);
    }

    public UIImage getThumbnailImageForPageAtIndex(int pageIndex)
    {
        return null;
    }

    public UIImage getThumbnailImageNamed(String fileName, Size maximumSize)
    {
        return this.getResourceLoader().loadThumbnailImageNamed(fileName, maximumSize);
    }

    public String getTitle()
    {
        String title = (mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "title") : null);
        return title;
    }

    /**
     * Returns an empty string, not null, when the page or its title property is missing.
     */
    public String getTitleForPageAtIndex(int pageIndex)
    {
        Page impl = (this.getImpl() != null ? this.getImpl().getPageAt(pageIndex) : null);
        String title = (impl != null ? impl.getProperty("title", 0) : null);

        title = title != null ? title : "";
        return title;
    }

    public UIImage getTocImageNamed(String fileName)
    {
        // Table-of-contents images are looked up in the TOC subfolder.
        fileName = NSString.getStringByAppendingPathComponent("TOC", fileName);
        return this.getResourceLoader().loadImageNamed(fileName);
    }

    public PapyrusTocSection getTocSectionAtIndex(int index)
    {
        return (mTocSections[mOrientation.ordinal()] != null ? new PapyrusTocSection(mTocSections[mOrientation.ordinal()][index]) : null);
    }

    public PapyrusTocSection getTocSectionForIdentifier(String identifier)
    {
        if (mTocSections[mOrientation.ordinal()] != null)
        {
            for (Section section : mTocSections[mOrientation.ordinal()])
            {
                if (section.getProperty("toc").equals(identifier))
                    return new PapyrusTocSection(section);
            }
        }

        return null;
    }

    /**
     * Sums the points of right answers only. Marks worth 2, 3 and 5 points, with the 3-point one
     * wrong, give 7.
     */
    public int getTotalScoreForExamSection(PapyrusExamSection examSection)
    {
        int totalScore = 0;

        for (PapyrusInputMark mark : this.getInputMarksForExamSection(examSection))
        {
            if (mark.isRightAnswer())
                totalScore += mark.getPoints();
        }

        return totalScore;
    }

    public String getTurnEffect()
    {
        return NSDictionary.getStringForKey(mInfoDict, "turn-effect");
    }

    public String getType()
    {
        String type = (mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "type") : null);
        return type;
    }

    public String getValueForProperty(String propertyName, String styleName)
    {
        Style style = this.getStyleNamed(styleName);
        return (style != null ? style.getProperty(propertyName) : null);
    }

    public String getValueForPropertyAtPage(String propertyName, Point point, int pageIndex)
    {
        Page impl = (this.getImpl() != null ? this.getImpl().getPageAt(pageIndex) : null);
        Style style = (impl != null ? impl.queryStyleForProperty(propertyName, point.x, point.y, BaseKit.getDefaultTolerance()) : null);
        return (style != null ? style.getProperty(propertyName) : null);
    }

    /**
     * With deep set, the section supplies an inherited value through getDeepProperty; otherwise
     * only the section's own property is read.
     */
    public String getValueForPropertyAtSection(String propertyName, String sectionIdentifier, boolean deep)
    {
        ElementNode section = (this.getImpl() != null ? this.getImpl().getDocument().findSectionById(sectionIdentifier) : null);

        if (section != null)
        {
            if (deep)
            {
                String value = section.getDeepProperty(propertyName);
                if (value != null)
                    return value;
            }
            else
            {
                String value = section.getProperty(propertyName);
                if (value != null)
                    return value;
            }
        }

        return null;
    }

    public String getVersion()
    {
        String version = (mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "version") : null);
        return version;
    }

    public long getVolume()
    {
        return (this.getImpl() != null ? this.getImpl().getVolume() : 0);
    }

    public NSRange getWordRangeForLocation(long location, int pageIndex)
    {
        // Starts from (0x7FFFFFFE, 0) and keeps that value unless the location is inside the
        // book's volume and the page returns word rects. Only the first rect's range is used.
        NSRange wordRange = new NSRange(0x7FFFFFFE, 0);
        if (location < this.getVolume())
        {
            Page impl = (this.getImpl() != null ? this.getImpl().getPageAt(pageIndex) : null);
            TextRect[] wordRects = (impl != null ? impl.getWordRects(location) : null);

            if (wordRects != null)
            {
                wordRange = new NSRange(wordRects[0].location, wordRects[0].length);
            }
        }

        return wordRange;
    }


    public boolean hasAudioTracks()
    {
        // The has methods report false until load finishes, because mLoaded is set last.
        Section[] sections = (mLoaded ? mAudioTracks[mOrientation.ordinal()] : null);
        return (sections != null && sections.length > 0 ? true : false);
    }

    /**
     * Stops at the first bookmark whose location lies on the page; indexes at or past the page
     * count give false.
     */
    public boolean hasBookmarkInPageAtIndex(int pageIndex)
    {
        if (pageIndex < this.getNumberOfPages())
        {
            for (PapyrusMark mark : mMarks)
            {
                if (mark instanceof PapyrusBookmark && this.pageAtIndexContainsLocation(pageIndex, mark.getLocation()))
                    return true;
            }
        }

        return false;
    }

    public boolean hasCover()
    {
        // Any value other than no, including a missing key, means the book has a cover.
        String hasCover = NSDictionary.getStringForKey(mInfoDict, "has-cover");
        return ((hasCover == null || !hasCover.equals("no")) ? true : false);
    }

    public boolean hasCoverImage()
    {
        // Checks the Images folder under the data path, where setCoverImage writes the file.
        String coverPath = this.getDataPathWithName(String.format("%s_cover.jpg", mIdentifier), "Images");
        return (BKFileManager.fileExistsAtPath(coverPath));
    }

    public boolean hasEpisodeSections()
    {
        Section[] sections = (mLoaded ? mEpisodeSections[mOrientation.ordinal()] : null);
        return (sections != null && sections.length > 0 ? true : false);
    }

    public boolean hasReadingTracks()
    {
        Section[] sections = (mLoaded ? mReadingTracks[mOrientation.ordinal()] : null);
        return (sections != null && sections.length > 0 ? true : false);
    }

    public boolean hasTocSections()
    {
        Section[] sections = (mLoaded ? mTocSections[mOrientation.ordinal()] : null);

        // Reports a table of contents only when sections exist
        return (sections != null && sections.length > 0 ? true : false);
    }

    public boolean isAudio()
    {
        // The content-type key decides first. Otherwise the part of the identifier before the
        // first underscore must be AU, so AU_123 counts as audio. An identifier made only of
        // underscores splits into an empty array, which is why the length is checked.
        String contentType = (mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "content-type") : null);
        if (contentType != null && contentType.equals("audio"))
            return true;

        String[] components = mIdentifier.split("_");
        String prefix = (components.length > 0 ? components[0] : null);

        return (prefix != null && prefix.equals("AU") ? true : false);
    }

    public boolean isAutosync()
    {
        // Only the exact value yes turns autosync on.
        String autosync = NSDictionary.getStringForKey(mInfoDict, "autosync");
        return ((autosync != null && autosync.equals("yes")) ? true : false);
    }

    public boolean isComic()
    {
        // Uses the same rule as isAudio, with content type comic or identifier prefix CM.
        String contentType = (mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "content-type") : null);
        if (contentType != null && contentType.equals("comic"))
            return true;

        String[] components = mIdentifier.split("_");
        String prefix = (components.length > 0 ? components[0] : null);

        return (prefix != null && prefix.equals("CM") ? true : false);
    }

    public boolean isCopyable()
    {
        // Any value other than no, including a missing key, allows copying.
        String copyable = NSDictionary.getStringForKey(mInfoDict, "copyable");
        boolean retval = ((copyable == null || !copyable.equals("no")) ? true : false);

        return retval;
    }

    public boolean isEmbedded()
    {
        return mEmbedded;
    }

    public boolean isLandscape()
    {
        return (mOrientation == Orientation.LANDSCAPE ? true : false);
    }

    public boolean isLoaded()
    {
        return mLoaded;
    }

    public boolean isManaged()
    {
        return mManaged;
    }

    public boolean isReverseDirection()
    {
        // Needs a loaded book; before load this always returns false.
        return (mLoaded && (this.getPageDirection() == PageDirection.RIGHT_TO_LEFT));
    }

    public boolean isRotatable()
    {
        // True when the other orientation also has a compiled book.
        Orientation orientation = this.getOrthogonalOrientation(mOrientation);
        return (mImpl[orientation.ordinal()] != null ? true : false);
    }

    public boolean isSearchable()
    {
        // Only the value yes is read. Any other value, or none, leaves comics unsearchable and
        // other books searchable.
        String text = NSDictionary.getStringForKey(mInfoDict, "searchable");
        if ((text != null) && text.equals("yes"))
            return true;

        // 만화는 기본적으로 검색 불가
        return !this.isComic();
    }

    public boolean isShareable()
    {
        String text = NSDictionary.getStringForKey(mInfoDict, "shareable");
        boolean retval = ((text == null || !text.equals("no")) ? true : false);

        return retval;
    }

    public boolean isStandaloneEpisode()
    {
        // Defaults to true both when the key is absent and when there is no info dictionary.
        return (mInfoDict != null ? 
            NSDictionary.getBoolForKey(mInfoDict, "standalone-episode", true) : true);
    }

    public boolean isStory()
    {
        // Uses the same rule as isAudio, with content type story or identifier prefix ST.
        String contentType = (mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "content-type") : null);
        if (contentType != null && contentType.equals("story"))
            return true;

        String[] components = mIdentifier.split("_");
        String prefix = (components.length > 0 ? components[0] : null);
        if (prefix != null && prefix.equals("ST"))
            return true;

        return false;
    }

    public boolean isTwoSided()
    {
        // Read from the compiled layout; false without a compiled book.
        return (this.getImpl() != null ? this.getImpl().getLayout().isTwoSided : false );
    }

    public boolean isValidFingerprintForDeviceLst(String fingerprint, ArrayList<String> deviceList)
    {
        // Recomputes the fingerprint from the current info dictionary for each device and accepts
        // on the first match.
        for (String deviceIdentifier : deviceList)
        {
            String devFingerprint = this.getFingerprintForInfoDict(mInfoDict, deviceIdentifier);

            if (fingerprint.equals(devFingerprint))
                return true;
        }

        return false;
    }

    public boolean isWebtoon()
    {
        String contentType = (mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "content-type") : null);
        if (contentType != null && contentType.equals("webtoon"))
            return true;

        String[] components = mIdentifier.split("_");
        String prefix = (components.length > 0 ? components[0] : null);
        if (prefix != null && prefix.equals("WT"))
            return true;

        return false;
    }

    /**
     * Runs in a fixed order: fingerprint check, one-time layout rewrite, compile and derived data
     * for each orientation, cache writes, then the user files. It returns false only when the
     * fingerprint check fails or a compile fails.
     */
    public boolean load()
    {
        // 내장 책이 아니면서 관리 책일 경우 핑거프린팅 먼저 체크하기
        if ((!mEmbedded) && mManaged && (mSeedKey == null))
        {
            String fingerprint = NSDictionary.getStringForKey(mInfoDict, "fingerprint");
            // Without a device list, only the current device's identifier is accepted. The stored
            // fingerprint is trimmed before comparing.
            ArrayList<String> deviceList = (mDeviceList != null ? mDeviceList : new ArrayList<String>() {{
                add(UIDevice.getCurrentDevice().getUniqueIdentifier());
            }});

            if ((fingerprint == null) || !this.isValidFingerprintForDeviceLst(fingerprint.trim(), deviceList))
                return false;
        }

        // Non-embedded books rewrite their legacy layouts once. updateDeprecatedLayouts also
        // replaces mInfoDict with the rewritten dictionary.
        if ((!mEmbedded) && (!NSDictionary.getBoolForKey(mInfoDict, "deprecated-layouts-updated")))
            this.updateDeprecatedLayouts();

        // 캐시 사용 여부
        boolean usesCache = PapyrusSettings.getSharedSettings().getBoolValueAtPath("Book/usesCache", true);

        for (int index = 0; index < 2; index++) {
            Orientation orientation = Orientation.values()[index];

            // Unsupported orientations keep their slots null, so getImpl returns null while that
            // orientation is current.
            if (this.supportsOrientation(orientation))
            {
                // The Book/usesCache setting, true by default, decides whether a cached compile is
                // tried first and written back afterwards.
                if (usesCache) {
                    mImpl[index] = this.loadCacheForOrientation(orientation);
                    Log.d("PapyrusBook", (mImpl[index] != null) ? "\tcache loaded" : "\tcache loading failed");
                }

                if (mImpl[index] == null) {
                    Log.d("PapyrusBook", "\tCompiling impl...");
                    mImpl[index] = PapyrusCompiler.compileBook(this, orientation);
                    Log.d("PapyrusBook", (mImpl[index] != null) ? "\tcompilation successful." : "\tcompilation failed.");

                    // A failed compile clears both orientations and the font factories, including
                    // an orientation that had already compiled. load then returns false with
                    // mLoaded unchanged.
                    if (mImpl[index] == null) {
                        this.cleanupSbmlData();
                        this.cleanupFontFactory();
                        return false;
                    }
                }

                // Each key ending in -files names an extra document; glossary-files becomes
                // glossary once its six-character suffix is removed. The value must be a list of
                // strings, because copying it into a String[] fails on other element types.
                for (String key : mInfoDict.keySet()) {
                    if (!key.endsWith("-files"))
                        continue;

                    ArrayList<?> fileNames = NSDictionary.getSafeArrayForKey(mInfoDict, key);
                    String documentName = key.substring(0, key.length() - 6);
                    Document document = PapyrusCompiler.parseDocument(fileNames.toArray(new String[0]), this, orientation);

                    if (document != null) {
                        HashMap<String,Document> docDict = mDocumentMap[index];
                        if (docDict == null) {
                            mDocumentMap[index] = new HashMap<>();
                            docDict = mDocumentMap[index];
                        }

                        docDict.put(documentName, document);
                    }
                }

                // Copies the derived data out of the compiled book; safeArray turns a null section
                // list into an empty one.
                mOrderedStyleNames[index] = mImpl[index].getDocument().getOrderedStyleNames();
                mStyleMap[index] = mImpl[index].getDocument().getStyleMap();
                mTocSections[index] = ArrayUtils.safeArray(mImpl[index].getTocSections(), new Section[0]);
                mEpisodeSections[index] = ArrayUtils.safeArray(mImpl[index].getEpisodeSections(), new Section[0]);
                mReadingTracks[index] = ArrayUtils.safeArray(mImpl[index].getReadingTrackSections(), new Section[0]);
                mAudioTracks[index] = ArrayUtils.safeArray(mImpl[index].getAudioTrackSections(), new Section[0]);
                mExamSections[index] = ArrayUtils.safeArray(mImpl[index].getExamSections(), new Section[0]);

                mMediaSyncBlocks[index] = this.buildMediaSyncBlocksWithStyleNames(mOrderedStyleNames[index], mStyleMap[index]);
            }
        }

        if (usesCache) {
            Log.d("PapyrusBook", "Caching impl(s)...");
            for (int index = 0; index < 2; index++) {
                Book impl = mImpl[index];

                if (impl != null)
                    this.writeCacheForOrientation(impl, Orientation.values()[index]);
            }

            Log.d("PapyrusBook", "Done.");
        }

        // User files are read after compilation because updateReadingSteps and updateExamScores
        // merge the loaded entries with the sections just collected.
        this.loadMarks();
        this.loadData();
        this.loadReadingSteps();
        this.loadExamScores();
        this.updateReadingSteps();
        this.updateExamScores();

        // Set last, so the has methods and isReverseDirection stay false while loading is in
        // progress.
        mLoaded = true;
        return true;
    }

    /**
     * Example: a resource version of 1.2 with an asset version of 1.3 picks the asset copy, while
     * 1.3 against 1.2 keeps the resource copy. With only one file present that one is used; with
     * neither, the dictionary starts empty.
     */
    public void loadBookInfo()
    {
        HashMap<String,Object> resourcebookInfo = this.getResourceBookInfo();
        HashMap<String,Object> assetBookInfo = this.getAssetBookInfo();
        HashMap<String,Object> dict;

        if (resourcebookInfo != null) {
            // 리소스 정보에 버전이 없거나 asset 버전이 더 높으면 asset 정보를 사용
            String v1 = NSDictionary.getStringForKey(resourcebookInfo, "version");
            String v2 = (assetBookInfo != null ? NSDictionary.getStringForKey(assetBookInfo, "version") : null);

            if (assetBookInfo != null && (v1 == null || (v2 != null && NSString.compareVersion(v2, v1) > 0)))
                dict = assetBookInfo;
            else
                dict = resourcebookInfo;
        }
        else if (assetBookInfo != null)
            dict = assetBookInfo;
        else
            dict = new HashMap<>();

        // mEmbedded below compares by reference, so it is true only when the asset map itself was
        // chosen, and never when both files are missing.
        mInfoDict = dict;

        // Missing layouts give an empty map and a mask of 0, so load then compiles no orientation.
        HashMap<String,Object> layouts = NSDictionary.safeDictionary(
            NSDictionary.getDictionaryForKey(mInfoDict, "layouts"));
        mOrientationMask = this.getOrientationMaskWithLayouts(layouts);

        // 관리 필요 여부 업데이트
        Object value = mInfoDict.get("p-code");
        // Managed status can only be switched off here, never on.
        if (value == null)
            mManaged = false;

        // 내장된 책 여부 업데이트
        mEmbedded = (dict == assetBookInfo);

        // 리소스 로더 초기화
        mResourceLoader = null;
    }

    public Book loadCacheForOrientation(Orientation orientation)
    {
        String filePath = this.getFilePathForCacheWithOrientation(orientation);
        Book impl = null;

        // Cache loading is not supported

        return impl;
    }

    /**
     * Copies the file's entries into a new HashMap, which setObjectForKey and removeObjectForKey
     * then edit, and clears the dirty flag.
     */
    public void loadData()
    {
        HashMap<String,Object> dict = NSDictionary.getDictionaryWithContentsOfFile(this.getFilePathForData());
        HashMap<String,Object> data = new HashMap<>();

        for (String key : dict.keySet()) {
            data.put(key, dict.get(key));
        }

        mDataDict = data;
        mDataAltered = false;
    }

    /**
     * Defaults have no dirty flag; synchronize writes them on every call.
     */
    public void loadDefaults()
    {
        HashMap<String,Object> dict = NSDictionary.getDictionaryWithContentsOfFile(this.getFilePathForDefaults());
        HashMap<String,Object> defaults = new HashMap<>();

        for (String key : dict.keySet()) {
            defaults.put(key, dict.get(key));
        }

        mDefaults = defaults;
    }

    /**
     * Only scored, totalPoints and totalScore come from the file, and both numbers must be
     * present. Location and length are filled in by updateExamScores from the exam sections.
     */
    public void loadExamScores()
    {
        HashMap<String,HashMap<String,Object>> dict =
            NSDictionary.getDictionaryWithContentsOfFile(this.getFilePathForExamScores());
        HashMap<String,PapyrusExamScore> examScores = new HashMap<>();

        for (String key : dict.keySet())
        {
            HashMap<String,Object> defDict = NSDictionary.getDictionaryForKey(dict, key);

            PapyrusExamScore examScore = new PapyrusExamScore(key);
            examScore.setScored(NSDictionary.getBoolForKey(defDict, "scored"));
            examScore.setTotalPoints(NSDictionary.getNumberForKey(defDict, "totalPoints").intValue());
            examScore.setTotalScore(NSDictionary.getNumberForKey(defDict, "totalScore").intValue());

            examScores.put(key, examScore);
        }

        mExamScores = examScores;
        mExamScoresAltered = false;
    }

    /**
     * Rebuilds each mark from its stored type and the common fields, then adds the fields of its
     * subclass. The keys read here must match the ones saveMarks writes.
     */
    public void loadMarks()
    {
        ArrayList<HashMap<String,Object>> marks =
            NSArray.getArrayWithContentsOfFile(this.getFilePathForMarks());
        // Filled before it is set: the book loads on a background thread while the cloud's marks
        // are merged with these on the main thread.
        ArrayList<PapyrusMark> loadedMarks = new ArrayList<>(marks.size());

        for (HashMap<String,Object> defDict : marks)
        {
            String markType = NSDictionary.getStringForKey(defDict, "type");
            PapyrusMark mark = PapyrusBook.createMarkForType(markType);

            mark.setLocation(NSDictionary.getNumberForKey(defDict, "location", 0).longValue());
            mark.setLength(NSDictionary.getNumberForKey(defDict, "length", 0).longValue());
            mark.setVolume(NSDictionary.getNumberForKey(defDict, "volume", 0).longValue());
            mark.setMarkedTime(NSDictionary.getDateForKey(defDict, "markedTime"));
            mark.setPreviewText(NSDictionary.getStringForKey(defDict, "previewText"));
            mark.setSource(NSDictionary.getStringForKey(defDict, "source"));

            // Highlights that are also reading marks carry a colour index, defaulting to 0, and
            // note text.
            if ((mark instanceof PapyrusReadingMark) && (mark instanceof PapyrusHighlight))
            {
                PapyrusHighlight highlight = (PapyrusHighlight)mark;

                highlight.setColorIndex(NSDictionary.getNumberForKey(defDict, "color", 0).intValue());
                highlight.setNoteText(NSDictionary.getStringForKey(defDict, "noteText"));
            }

            // Input marks carry their answer state, question and right-answer flag. Object marks
            // add their id and group marks add their group.
            if (mark instanceof PapyrusInputMark)
            {
                PapyrusInputMark inputMark = (PapyrusInputMark) mark;

                inputMark.setStatesDict(NSDictionary.getDictionaryForKey(defDict, "statesDict"));
                inputMark.setQuestion(NSDictionary.getStringForKey(defDict, "question"));
                inputMark.setRightAnswer(NSDictionary.getBoolForKey(defDict, "rightAnswer"));

                if (mark instanceof PapyrusObjectMark)
                {
                    PapyrusObjectMark objectMark = (PapyrusObjectMark) mark;

                    objectMark.setIdentifier(NSDictionary.getStringForKey(defDict, "id"));
                }

                if (mark instanceof PapyrusGroupMark)
                {
                    PapyrusGroupMark groupMark = (PapyrusGroupMark) mark;

                    groupMark.setGroup(NSDictionary.getStringForKey(defDict, "group"));
                }
            }

            // Section marks store their identifier under id, the same key object marks use.
            if (mark instanceof PapyrusSectionMark)
            {
                PapyrusSectionMark sectionMark = (PapyrusSectionMark) mark;

                sectionMark.setIdentifier(NSDictionary.getStringForKey(defDict, "id"));
            }

            loadedMarks.add(mark);
        }

        mMarks = loadedMarks;
        mMarksAltered = false;
    }

    /**
     * Location, length and position must all be present; a missing source defaults to local.
     */
    public void loadReadingSteps()
    {
        HashMap<String,HashMap<String,Object>> dict =
            NSDictionary.getDictionaryWithContentsOfFile(this.getFilePathForReadingSteps());
        HashMap<String,PapyrusReadingStep> readingSteps = new HashMap<>(dict.size());

        for (String key : dict.keySet())
        {
            HashMap<String,Object> defDict = dict.get(key);

            PapyrusReadingStep readingStep = new PapyrusReadingStep(key);
            readingStep.setLocation(NSDictionary.getNumberForKey(defDict, "location").longValue());
            readingStep.setLength(NSDictionary.getNumberForKey(defDict, "length").longValue());
            readingStep.setPosition(NSDictionary.getNumberForKey(defDict, "position").longValue());
            readingStep.setSource(NSDictionary.getStringForKey(defDict, "source", "local"));

            readingSteps.put(key, readingStep);
        }

        mReadingSteps = readingSteps;
        mReadingStepsAltered = false;
    }

    public void loadReview()
    {
        // An empty review file leaves mReview null. load does not read the review; it comes only
        // from ensureReviewValid or a direct call.
        HashMap<String,Object> defDict = NSDictionary.getDictionaryWithContentsOfFile(this.getFilePathForReview());
        mReview = null;

        if (defDict.size() > 0)
        {
            PapyrusReview review = new PapyrusReview();
            review.setText(NSDictionary.getStringForKey(defDict, "text"));
            review.setUpdatedDate(NSDictionary.getDateForKey(defDict, "updatedDate"));
            review.setSource(NSDictionary.getStringForKey(defDict, "source"));

            mReview = review;
        }

        mReviewAltered = false;
    }

    /**
     * Joins the system, app and book versions with colons, so a change in any of the three gives a
     * different signature.
     */
    public String makeCacheSignature()
    {
        UIDevice device = UIDevice.getCurrentDevice();
        String systemVersion = device.getSystemVersion();
        String appVersion = BaseKit.getAppVersion();
        String bookVersion = this.getVersion();

        return String.format("%s:%s:%s", systemVersion, appVersion, bookVersion);
    }

    public boolean pageAtIndexContainsLocation(int pageIndex, long location)
    {
        Page impl = (this.getImpl() != null ? this.getImpl().getPageAt(pageIndex) : null);
        return (impl != null ? impl.containsLocation(location) : false);
    }

    public boolean pageAtIndexIntersectsWithRange(int pageIndex, NSRange range)
    {
        Page impl = (this.getImpl() != null ? this.getImpl().getPageAt(pageIndex) : null);
        return (impl != null ? impl.intersectsWithRange(range.location, range.length) : false);
    }

    public boolean pageAtIndexUsesVerticalWritingAtLocation(int pageIndex, long location)
    {
        Page impl = (this.getImpl() != null ? this.getImpl().getPageAt(pageIndex) : null);

        // Vertical writing is not detected
        return false;
    }

    public long queryLocationAtSection(String sectionIdentifier)
    {
        // Returns the section's start offset, or 0x7FFFFFFE when there is no compiled book or no
        // such section.
        Node impl = (this.getImpl() != null ? this.getImpl().getDocument().findSectionById(sectionIdentifier) : null);
        return (impl != null ? impl.getOffset() : 0x7FFFFFFE);
    }

    public long queryLocationWithPointAtPage(Point point, int pageIndex)
    {
        Page impl = (this.getImpl() != null ? this.getImpl().getPageAt(pageIndex) : null);
        // Hit-tests the page at the point with the default tolerance. A negative result, or no
        // page, maps to 0x7FFFFFFE.
        long location = (impl != null ? impl.queryLocationForPoint(point.x, point.y, BaseKit.getDefaultTolerance()) : -1);

        return (location >= 0 ? location : 0x7FFFFFFE);
    }

    /**
     * Asks for the rects of a one-character range and returns the first one, or a zero rect when
     * there are none.
     */
    public Rect queryRectForLocation(long location, int pageIndex)
    {
        Rect rect;
        ArrayList<Rect> rects = this.queryRectsForRange(new NSRange(location, 1), pageIndex);

        if (rects != null && rects.size() > 0)
            rect = rects.get(0);
        else
            rect = new Rect(0.0f, 0.0f, 0.0f, 0.0f);

        return rect;
    }

    /**
     * Returns null rather than an empty list when there is no page or no rects;
     * queryRectForLocation checks for that.
     */
    public ArrayList<Rect> queryRectsForRange(NSRange range, int pageIndex)
    {
        Page impl = (this.getImpl() != null ? this.getImpl().getPageAt(pageIndex) : null);

        if (impl != null)
        {
            TextRect[] textRects = impl.getTextRects(range.location, range.length);

            if (textRects.length > 0)
            {
                ArrayList<Rect> rects = new ArrayList<>(textRects.length);

                for (int index = 0; index < textRects.length; index++)
                {
                    Rect rect = new Rect(textRects[index].x, textRects[index].y,
                            textRects[index].width, textRects[index].height);
                    rects.add(rect);
                }

                return rects;
            }
        }

        return null;
    }

    /**
     * Works like queryRectsForRange but returns the TextRect objects unchanged.
     */
    public ArrayList<TextRect> queryTextRectsForRange(NSRange range, int pageIndex)
    {
        Page impl = (this.getImpl() != null ? this.getImpl().getPageAt(pageIndex) : null);

        if (impl != null)
        {
            TextRect[] textRects = impl.getTextRects(range.location, range.length);

            if (textRects.length > 0)
            {
                ArrayList<TextRect> rects = new ArrayList<>(textRects.length);

                for (int index = 0; index < textRects.length; index++)
                {
                    rects.add(textRects[index]);
                }

                return rects;
            }
        }

        return null;
    }

    /**
     * Removes every entry under the shared cache Books folder, for all books at once. Books
     * already in memory keep their mCachePath; refreshPaths clears it so the next getCachePath
     * recreates the folder.
     */
    public static void discardAllCache()
    {
        // Remove cache data
        String cachePath = BaseKit.getPathForCacheDirectory();
        cachePath = NSString.getStringByAppendingPathComponent(cachePath, "Books");

        String[] fileNames = BKFileManager.getContentsOfDirectoryAtPath(cachePath);
        fileNames = ArrayUtils.safeArray(fileNames, new String[0]);

        for (String fileName : fileNames)
        {
            String filePath = NSString.getStringByAppendingPathComponent(cachePath, fileName);
            assert (filePath != null);

            BKFileManager.removeItemAtPath(filePath);
        }
    }

    /**
     * Forces the lazy path getters to rebuild from the identifier. An explicit resource or data
     * path given to the second constructor is replaced by the books-directory default.
     */
    public void refreshPaths()
    {
        mResourcePath = null;
        mDataPath = null;
        mCachePath = null;
        mAssetPath = null;
    }

    /**
     * Saves before unloading because unload drops the marks and data maps. The scales from the
     * shared settings take effect in the font factories that load rebuilds.
     */
    public boolean reload()
    {
        PapyrusBookSettings settings = PapyrusBookSettings.getSharedSettings();

        if (this.isLoaded())
        {
            this.synchronize();
            this.unload();
        }

        mFontScale = settings.getFontScale();
        mSpacingScale = settings.getSpacingScale();
        mMarginScale = settings.getMarginScale();

        this.loadBookInfo();

        return this.load();
    }

    public void removeAllMarks()
    {
        // Clears the marks in memory; marks.xml is rewritten empty at the next synchronize.
        mMarks.clear();
        mMarksAltered = true;
    }

    /**
     * Collects the marks first and removes them afterwards, because removing inside the for-each
     * loop would throw ConcurrentModificationException. The flag is set only when something was
     * removed.
     */
    public void removeBookmarksInPageAtIndex(int pageIndex)
    {
        if (pageIndex < this.getNumberOfPages())
        {
            ArrayList<PapyrusMark> markToRemove = new ArrayList<>();

            for (PapyrusMark mark : mMarks)
            {
                if (mark instanceof PapyrusBookmark && this.pageAtIndexContainsLocation(pageIndex, mark.getLocation()))
                    markToRemove.add(mark);
            }

            if (markToRemove.size() > 0)
            {
                mMarks.removeAll(markToRemove);
                mMarksAltered = true;
            }
        }
    }

    public void removeHighlightsIntersectWithRange(NSRange range)
    {
        // Flags the marks as altered even when no highlight matched.
        ArrayList<PapyrusHighlight> highlights = this.getHighlightsIntersectWithRange(range);
        mMarks.removeAll(highlights);
        mMarksAltered = true;
    }

    public void removeInputMarksForExamSection(PapyrusExamSection examSection)
    {
        ArrayList<PapyrusInputMark> inputMarks = this.getInputMarksForExamSection(examSection);
        mMarks.removeAll(inputMarks);

        mMarksAltered = true;
    }

    /**
     * Finds the mark with equals; a mark not in the list changes nothing.
     */
    public void removeMark(PapyrusMark mark)
    {
        if (mMarks.contains(mark))
        {
            mMarks.remove(mark);
            mMarksAltered = true;
        }
    }

    public void removeObjectForKey(String key)
    {
        mDataDict.remove(key);
        mDataAltered = true;
    }

    /**
     * Edits the shared Style object of the current orientation in place; the other orientation and
     * the files on disk are unaffected.
     */
    public void removeProperty(String propertyName, String styleName)
    {
        Style style = this.getStyleNamed(styleName);
        if (style != null)
            style.removeProperty(propertyName);
    }

    public void removeQuestionMarksForExamSection(PapyrusExamSection examSection)
    {
        ArrayList<PapyrusQuestionMark> questionMarks = this.getQuestionMarksForExamSection(examSection);
        mMarks.removeAll(questionMarks);

        mMarksAltered = true;
    }

    /**
     * Clears the loader's caches before dropping it; the next getResourceLoader builds a new
     * loader.
     */
    public void resetResourceLoader()
    {
        if (mResourceLoader != null)
            mResourceLoader.clearCaches();

        mResourceLoader = null;
    }

    public void saveData()
    {
        // Overwrites data.xml with the whole map and clears the dirty flag.
        NSDictionary.writeToFile(mDataDict, this.getFilePathForData(), true);
        mDataAltered = false;
    }

    public void saveDefaults()
    {
        NSDictionary.writeToFile(mDefaults, this.getFilePathForDefaults(), true);
    }

    /**
     * Writes only the score fields, keyed by identifier; location and length are rebuilt from the
     * sections at load.
     */
    public void saveExamScores()
    {
        HashMap<String,Object> marks = new HashMap<>(mExamScores.size());
        for (PapyrusExamScore examScore : mExamScores.values())
        {
            HashMap<String,Object> defDict = new HashMap<>();
            defDict.put("scored", examScore.isScored());
            defDict.put("totalPoints", examScore.getTotalPoints());
            defDict.put("totalScore", examScore.getTotalScore());

            marks.put(examScore.getIdentifier(), defDict);
        }

        NSDictionary.writeToFile(marks, this.getFilePathForExamScores(), true);
        mExamScoresAltered = false;
    }

    /**
     * Writes one dictionary per mark, in list order, using the keys loadMarks reads. Subclass
     * fields are added only for the matching kinds of mark.
     */
    public void saveMarks()
    {
        ArrayList<HashMap<String,Object>> marks = new ArrayList<>();

        for (PapyrusMark mark : mMarks)
        {
            HashMap<String,Object> defDict = new HashMap<>();
            defDict.put("type", mark.getType());
            defDict.put("location", mark.getLocation());
            defDict.put("length", mark.getLength());
            defDict.put("volume", mark.getVolume());
            defDict.put("markedTime", mark.getMarkedTime());
            defDict.put("previewText", mark.getPreviewText());
            defDict.put("source", mark.getSource());

            if ((mark instanceof PapyrusReadingMark) && (mark instanceof PapyrusHighlight))
            {
                PapyrusHighlight highlight = (PapyrusHighlight)mark;

                defDict.put("color", highlight.getColorIndex());
                defDict.put("noteText", highlight.getNoteText());
            }

            if (mark instanceof PapyrusInputMark)
            {
                PapyrusInputMark inputMark = (PapyrusInputMark)mark;

                defDict.put("statesDict", inputMark.getStatesDict());
                defDict.put("question", inputMark.getQuestion());
                defDict.put("rightAnswer", inputMark.isRightAnswer());

                if (mark instanceof PapyrusObjectMark)
                {
                    PapyrusObjectMark objectMark = (PapyrusObjectMark)mark;

                    defDict.put("id", objectMark.getIdentifier());
                }

                if (mark instanceof PapyrusGroupMark)
                {
                    PapyrusGroupMark groupMark = (PapyrusGroupMark)mark;

                    defDict.put("group", groupMark.getGroup());
                }
            }

            if (mark instanceof PapyrusSectionMark)
            {
                PapyrusSectionMark sectionMark = (PapyrusSectionMark)mark;

                defDict.put("id", sectionMark.getIdentifier());
            }

            marks.add(defDict);
        }

        NSArray.writeToFile(new ArrayList<>(marks), this.getFilePathForMarks(), true);
        mMarksAltered = false;
    }

    public void saveReadingSteps()
    {
        // Stores each step under its identifier with location, length, position and source, the
        // keys loadReadingSteps reads back.
        HashMap<String,Object> marks = new HashMap<>();

        for (PapyrusReadingStep readingStep : mReadingSteps.values())
        {
            HashMap<String,Object> defDict = new HashMap<>();
            defDict.put("location", readingStep.getLocation());
            defDict.put("length", readingStep.getLength());
            defDict.put("position", readingStep.getPosition());
            defDict.put("source", readingStep.getSource());

            marks.put(readingStep.getIdentifier(), defDict);
        }

        NSDictionary.writeToFile(marks, this.getFilePathForReadingSteps(), true);
        mReadingStepsAltered = false;
    }

    /**
     * With no review, nothing is written and an existing review.xml stays on disk; the flag is
     * cleared either way.
     */
    public void saveReview()
    {
        if (mReview != null)
        {
            HashMap<String,Object> defDict = new HashMap<>();
            defDict.put("text", mReview.getText());
            defDict.put("updatedDate", mReview.getUpdatedDate());
            defDict.put("source", mReview.getSource());

            NSDictionary.writeToFile(defDict, this.getFilePathForReview(), true);
        }

        mReviewAltered = false;
    }

    public long searchText(String text, long startLocation)
    {
        // A negative result, or no compiled book, maps to 0x7FFFFFFE.
        long location = (this.getImpl() != null ? this.getImpl().searchText(text, startLocation) : -1);
        return (location >= 0 ? location : 0x7FFFFFFE);
    }

    /**
     * An existing bookmark at exactly this location only gets a new marked time. Otherwise a
     * zero-length bookmark is added with the page's preview text.
     */
    public void setBookmarkAtLocation(long location)
    {
        PapyrusMark mark = this.getBookmarkAtLocation(location);
        if (mark == null)
        {
            String previewText = this.getPreviewTextForPageAtIndex(this.getPageIndexForLocation(location));

            mark = new PapyrusBookmark();
            mark.setLocation(location);
            mark.setLength(0);
            mark.setVolume(this.getVolume());
            mark.setPreviewText(previewText);
            mark.setSource("local");

            mMarks.add(mark);
            Collections.sort(mMarks, PapyrusMark.getComparator());
        }

        mark.setMarkedTime(new Date());
        mMarksAltered = true;
    }

    /**
     * Encodes at full JPEG quality and writes into the data Images folder; nothing is written if
     * encoding fails.
     */
    public void setCoverImage(UIImage image)
    {
        String imagePath = this.getDataPathWithName(String.format("%s_cover.jpg", mIdentifier), "Images");
        byte[] imageData = UIImage.getImageJPEGRepresentation(image, 1.0f);

        if (imageData != null)
            NSData.writeToFile(imageData, imagePath, true);
    }

    public void setDeviceList(ArrayList<String> deviceList)
    {
        // load checks fingerprints against this list instead of only the current device.
        mDeviceList = deviceList;
    }

    public void setExamScores(HashMap<String, PapyrusExamScore> examScores)
    {
        // Copies the map but shares the score objects, and flags the scores for saving.
        mExamScores = new HashMap<>(examScores);
        mExamScoresAltered = true;
    }

    public void setExamScoresAltered()
    {
        mExamScoresAltered = true;
    }

    public void setFontScale(float fontScale)
    {
        mFontScale = fontScale;
    }

    public void setMarginScale(float marginScale)
    {
        mMarginScale = marginScale;
    }

    public void setMarks(ArrayList<PapyrusMark> marks)
    {
        // Copies and sorts the given marks so the sorted-order rule of mMarks holds.
        mMarks = new ArrayList<>(marks);
        Collections.sort(mMarks, PapyrusMark.getComparator());
        mMarksAltered = true;
    }

    public void setMarksAltered()
    {
        mMarksAltered = true;
    }

    public void setObjectForKey(Object object, String key)
    {
        mDataDict.put(key, object);
        mDataAltered = true;
    }

    /**
     * Switches the active slot, then rebuilds the reading-step and exam-score maps from the new
     * orientation's sections. Steps or scores whose section exists only in the other orientation
     * are dropped. Both maps must already be loaded.
     */
    public void setOrientation(Orientation orientation)
    {
        mOrientation = orientation;
        this.updateReadingSteps();
        this.updateExamScores();
    }

    public void setReadingSteps(HashMap<String, PapyrusReadingStep> readingSteps)
    {
        mReadingSteps = new HashMap<>(readingSteps);
        mReadingStepsAltered = true;
    }

    public void setReadingStepsAltered()
    {
        mReadingStepsAltered = true;
    }

    public void setRecentHighlightColorIndex(int index)
    {
        // Kept only in memory until synchronize writes the defaults.
        Integer value = new Integer(index);

        HashMap<String,Object> defaults = mDefaults;
        defaults.put("RecentHighlightColorIndex", value);
    }

    /**
     * Creates the EpisodeLocations map on first use; locations are stored as Long.
     */
    public void setRecentLocationForEpisode(long location, String episodeIdentifier)
    {
        Long number = new Long(location);
        HashMap<String,Object> defaults = mDefaults;

        if (episodeIdentifier != null)
        {
            HashMap<String,Number> episodeMap =
                NSDictionary.getDictionaryForKey(defaults, "EpisodeLocations");
            if (episodeMap == null) {
                episodeMap = new HashMap<>();
                defaults.put("EpisodeLocations", episodeMap);
            }

            episodeMap.put(episodeIdentifier, number);
        }
        else
        {
            defaults.put("RecentLocation", number);
        }
    }

    public void setReview(PapyrusReview review)
    {
        mReview = review;
        mReviewAltered = true;
    }

    /**
     * Drops the loader without clearing its caches, so the next access builds one with the new
     * key. A non-null key also makes load skip the fingerprint check.
     */
    public void setSeedKey(String seedKey)
    {
        mSeedKey = seedKey;
        if (mResourceLoader != null)
            mResourceLoader = null;
    }

    public void setSpacingScale(float spacingScale)
    {
        mSpacingScale = spacingScale;
    }

    public void setValueForProperty(String value, String propertyName, String styleName)
    {
        // Edits the current orientation's Style in place; nothing is written to disk.
        Style style = this.getStyleNamed(styleName);

        if (style != null)
            style.setProperty(propertyName, value);
    }

    public void synchronize()
    {
        // Defaults are always written. Every other file is written only when its dirty flag is
        // set, and each save clears that flag.
        this.saveDefaults();
        if (mDataAltered)
            this.saveData();

        if (mMarksAltered)
            this.saveMarks();

        if (mReviewAltered)
            this.saveReview();

        if (mReadingStepsAltered)
            this.saveReadingSteps();

        if (mExamScoresAltered)
            this.saveExamScores();
    }

    /**
     * Frees compiled data, fonts, marks and user data, and marks the book unloaded. The info
     * dictionary, defaults, reading steps, exam scores and review stay in memory. Unsaved marks
     * and data are lost unless synchronize ran first, as reload does.
     */
    public void unload()
    {
        this.cleanupSbmlData();
        this.cleanupFontFactory();

        mResourceLoader = null;
        mFontLoader = null;
        mMarks = null;
        mDataDict = null;
        mLoaded = false;
    }

    public void updateDeprecatedLayouts()
    {
        // Replaces the deprecated device layouts, keeping only their page direction
        HashMap<String,Object> dict = new HashMap<>(this.getResourceBookInfo());

        // Works from the resource book.bon, so load calls this only for non-embedded books. Legacy
        // entries without a page direction become the string default. Entries stay under the same
        // names, so the orientation mask does not change. The rewritten dictionary becomes
        // mInfoDict and is saved together with the deprecated-layouts-updated key.
        String filePath = NSString.getStringByAppendingPathComponent(this.getResourcePath(), "book.bon");

        assert(dict != null && filePath != null);

        final HashMap<String,Object> defDict = NSDictionary.getDictionaryForKey(dict, "layouts");
        final String[] layoutNames = {
            "iphone-portrait", "iphone-landscape", "ipad-portrait", "ipad-landscape"
        };

        for (String name : layoutNames)
        {
            if (defDict.get(name) != null)
            {
                HashMap<String,Object> layoutDef = NSDictionary.getDictionaryForKey(defDict, name);
                if (layoutDef != null && layoutDef.get("page-direction") != null)
                {
                    defDict.put(name, new HashMap<String,Object>() {
                        {
                            put("page-direction", layoutDef.get("page-direction"));
                        }
                    });
                }
                else
                {
                    defDict.put(name, "default");
                }
            }
        }

        dict.put("deprecated-layouts-updated", "yes");
        mInfoDict = dict;

        PapyrusBonWriter.writeValueToFile(dict, filePath, true);
    }

    /**
     * Scores an exam from its input marks. An exam section must exist with the same identifier as
     * the score, which holds for scores rebuilt by updateExamScores.
     */
    public void updateExamScoreForIdentifier(String identifier)
    {
        PapyrusExamScore examScore = this.getExamScoreForIdentifier(identifier);
        if (examScore != null)
        {
            PapyrusExamSection examSection = this.getExamSectionForIdentifier(identifier);
            int totalScore = this.getTotalScoreForExamSection(examSection);

            examScore.setScored(true);
            examScore.setTotalPoints(examSection.getTotalPoints());
            examScore.setTotalScore(totalScore);

            mExamScoresAltered = true;
        }
    }

    /**
     * Rebuilds the map from the current exam sections. Existing scores keep their scored flag and
     * totals and take the section's location and length, new sections get fresh scores, and scores
     * without a section in this orientation are dropped. Stored scores A and B with sections A and
     * C give A, kept, and C, new.
     */
    public void updateExamScores()
    {
        HashMap<String, PapyrusExamScore> examScores = new HashMap<>(mExamScores);
        mExamScores = new HashMap<>();

        Section sections[] = mExamSections[mOrientation.ordinal()];

        for (Section sect : ArrayUtils.safeArray(sections, new Section[0]))
        {
            PapyrusExamSection examSection = new PapyrusExamSection(sect);
            PapyrusExamScore examScore = examScores.get(examSection.getIdentifier());

            if (examScore == null)
                examScore = new PapyrusExamScore(examSection.getIdentifier());

            examScore.setLocation(examSection.getLocation());
            examScore.setLength(examSection.getLength());

            mExamScores.put(examSection.getIdentifier(), examScore);
        }
    }

    /**
     * Chooses the mark first. With more than one state object, a group mark keyed by the object's
     * group replaces any object mark; otherwise an existing mark is reused or a new object mark is
     * created. The answer is right only when no state view reports a wrong answer, so an empty
     * state list counts as right.
     */
    public void updateInputMarkForObject(PapyrusObject object, ArrayList<PapyrusObject> stateObjects)
    {
        PapyrusInputMark inputMark = this.getInputMarkForObject(object);

        if (stateObjects.size() > 1 &&
            (!(inputMark instanceof PapyrusGroupMark)))
        {
            if (inputMark != null)
                mMarks.remove(inputMark);

            inputMark = new PapyrusGroupMark();
            ((PapyrusGroupMark)inputMark).setGroup(object.getGroup());
            inputMark.setLocation(object.getLocation());
            inputMark.setLength(0);
            inputMark.setVolume(this.getVolume());
            inputMark.setMarkedTime(new Date());
            inputMark.setPreviewText("");
            inputMark.setSource("local");

            mMarks.add(inputMark);
            Collections.sort(mMarks, PapyrusMark.getComparator());
        }

        if (inputMark == null)
        {
            inputMark = new PapyrusObjectMark();
            ((PapyrusObjectMark)inputMark).setIdentifier(object.getIdentifier());
            inputMark.setLocation(object.getLocation());
            inputMark.setLength(0);
            inputMark.setVolume(this.getVolume());
            inputMark.setMarkedTime(new Date());
            inputMark.setPreviewText("");
            inputMark.setSource("local");

            mMarks.add(inputMark);
            Collections.sort(mMarks, PapyrusMark.getComparator());
        }

        boolean rightAnswer = true;

        // Each state object's view must be a PapyrusObjectView. Its state parameters are stored
        // under the state object's identifier.
        for (PapyrusObject stateObject : stateObjects)
        {
            PapyrusObjectView objectView = (PapyrusObjectView)stateObject.getView();
            HashMap<String,Object> stateParams = objectView.getStateParams();

            if (stateParams != null)
                inputMark.setStateParamsForIdentifier(stateParams, stateObject.getIdentifier());

            if (objectView.isWrongAnswer())
                rightAnswer = false;
        }

        // Question은 stateObjects가 가진 문제가 아니고, 그들을 포함하는 Object의 것이므로, object에서 얻는다.
        inputMark.setQuestion(object.valueForProperty("question"));
        inputMark.setRightAnswer(rightAnswer);

        // Points are set only when the points property is non-empty; the property must not be
        // null.
        String points = object.valueForProperty("points");
        if (points.length() > 0)
            inputMark.setPoints(NSString.integerValue(points));

        // An answer given again on a mark the cloud already holds is a local edit, for the next sync
        // to upload.
        inputMark.setSource("local");
        mMarksAltered = true;
    }

    /**
     * Works like updateExamScores. Steps for current tracks are kept and take the track's location
     * and length, while a new step starts with its position at the track's start and source local.
     */
    public void updateReadingSteps()
    {
        HashMap<String,PapyrusReadingStep> stepMap = new HashMap<>(mReadingSteps);
        mReadingSteps = new HashMap<>();

        Section sections[] = mReadingTracks[mOrientation.ordinal()];
        Section emptyArray[] = new Section[0];

        for (Section sect : ArrayUtils.safeArray(sections, emptyArray))
        {
            PapyrusReadingTrack readingTrack = new PapyrusReadingTrack(sect);

            PapyrusReadingStep readingStep = stepMap.get(readingTrack.getIdentifier());
            if (readingStep == null)
            {
                readingStep = new PapyrusReadingStep(readingTrack.getIdentifier());
                readingStep.setPosition(readingTrack.getLocation());
                readingStep.setSource("local");
            }

            readingStep.setLocation(readingTrack.getLocation());
            readingStep.setLength(readingTrack.getLength());

            mReadingSteps.put(readingTrack.getIdentifier(), readingStep);
        }
    }

    /**
     * Unzips over the existing resource folder. The current device's fingerprint is written into
     * the new book.bon before book info is re-read, so mInfoDict includes it. The resource
     * loader's caches and the compiled caches are cleared because the files behind them may have
     * changed.
     */
    public void updateWithZippedFile(String zipPath)
    {
        // zip updating

        ZipArchive.unzipFileAtPath(zipPath, this.getResourcePath());

        this.saveFingerprintToBookInfo();
        this.loadBookInfo();
        this.resetResourceLoader();
        this.discardCaches();
    }

    public void writeCacheForOrientation(Book impl, Orientation orientation)
    {
        String filePath = this.getFilePathForCacheWithOrientation(orientation);
        assert(filePath != null);

        // Cache writing is not supported
    }
}
