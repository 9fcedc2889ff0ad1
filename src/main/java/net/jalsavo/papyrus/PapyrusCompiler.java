/*
 * Compiles SBML books, pages and documents for display by driving the sbml Compiler and Parser,
 * and acts as their delegate and as the object helper back end. Each static entry point builds a
 * fresh instance, so the font factory, resource loader, orientation flags and in-memory texts set
 * by one such call are not shared with another. The compiler calls back into the same instance to
 * read file text, look up cached images and image sizes, and size embedded objects. While an
 * object is being sized, its node, properties and length resolver are held in fields only for the
 * duration of the getSizeForType call. Environment variables that describe the device, the
 * orientation and the physical screen size are computed here and passed to every compile and
 * parse.
 */
package net.jalsavo.papyrus;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.FontSpec;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.sbml.Book;
import net.jalsavo.sbml.BookCompileParams;
import net.jalsavo.sbml.Compiler;
import net.jalsavo.sbml.Document;
import net.jalsavo.sbml.LengthResolver;
import net.jalsavo.sbml.Node;
import net.jalsavo.sbml.ObjectHelper;
import net.jalsavo.sbml.Page;
import net.jalsavo.sbml.PageCompileParams;
import net.jalsavo.sbml.Parser;
import net.jalsavo.sbml.PropMap;
import net.jalsavo.sbml.Sbml;
import net.jalsavo.sbml.ScreenSpec;
import net.jalsavo.sbml.Section;

public class PapyrusCompiler implements Compiler.Delegate, PapyrusObjectHelper.Impl {
    public static Book compileBook(PapyrusBook book, PapyrusBook.Orientation orientation) {
        return new PapyrusCompiler().compileBook_(book, orientation);
    }

    public static Page compilePage(String content, PapyrusFontFactory fontFactory, PapyrusResourceLoader resourceLoader, HashMap<String, String> variables, Size pageSize) {
        return new PapyrusCompiler().compilePage_(content, fontFactory, resourceLoader, variables, pageSize);
    }

    public static Page compilePage(PapyrusBook book, String sectionId, String docName, Size pageSize) {
        return new PapyrusCompiler().compilePage_(book, sectionId, docName, pageSize);
    }

    public static Page compilePage(PapyrusPage page, String sectionId, Size pageSize) {
        return new PapyrusCompiler().compilePage_(page, sectionId, pageSize);
    }

    public static Page compilePage(String[] files, PapyrusFontFactory fontFactory, PapyrusResourceLoader resourceLoader, HashMap<String, String> variables, Size pageSize) {
        return new PapyrusCompiler().compilePage_(files, fontFactory, resourceLoader, variables, pageSize);
    }

    public static Document parseDocument(String[] files, PapyrusBook book, PapyrusBook.Orientation orientation) {
        return new PapyrusCompiler().parseDocument_(files, book, orientation);
    }

    //-----------------------------------------------------------------------------------------------------------------

    public Book compileBook_(PapyrusBook book, PapyrusBook.Orientation orientation) {
        // Reads book.bon through the resource loader, using the layout names and screen size of
        // the requested orientation; if the parameters cannot be loaded, an error is logged and
        // null is returned.
        mFontFactory = book.getFontFactoryForOrientation(orientation);
        mResourceLoader = book.getResourceLoader();

        String bookFilePath = mResourceLoader.getResourcePathWithName("book.bon");
        ArrayList<String> layoutNames = PapyrusBook.getLayoutNamesForOrientation(orientation);
        Size pageSize = getLayoutSizeForOrientation(orientation);
        ScreenSpec screenSpec = getScreenSpecForPageSize(pageSize);

        BookCompileParams bookParams = BookCompileParams.load(bookFilePath, layoutNames, screenSpec);
        if (bookParams == null) {
            Log.e("PapyrusBook", "failed to load book information from: '" + book.getIdentifier() + "'");
            return null;
        }

        // Base book properties are added to those loaded from book.bon before compiling.
        bookParams.props.putAll(PapyrusBook.getBaseProperties());

        // Images are sized for this orientation and page-side count.
        mLandscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);
        mTwoSided = bookParams.layout.isTwoSided;

        // Margins and gutters are multiplied in place by the book's margin scale, so a scale of
        // 1.5 turns a margin of 20 into 30; at exactly 1 they are left alone.
        if (book.getMarginScale() != 1.0f) {
            final Book.Layout layout = bookParams.layout;
            layout.pageMarginTop *= book.getMarginScale();
            layout.pageMarginBottom *= book.getMarginScale();
            layout.pageMarginLeft *= book.getMarginScale();
            layout.pageMarginRight *= book.getMarginScale();
            layout.pageGutterLeft *= book.getMarginScale();
            layout.pageGutterRight *= book.getMarginScale();
            bookParams.layout = layout;
        }

        // The spacing scale is only overridden when it differs from 1.
        if (book.getSpacingScale() != 1.0f) {
            bookParams.spacingScale = book.getSpacingScale();
        }

        PropMap vars = getEnvVarsForOrientation(orientation);

        // A null result means compilation failed; the layout names are then joined into the log
        // message and null is returned.
        Book result = new Compiler(this, NSString.floatValue(book.getSbmlVersion()), mFontFactory, vars).compileBook(bookParams);
        if (result != null) {
            return result;
        }

        ArrayList<String> layoutFiles = new ArrayList<>();
        for (String layoutName : layoutNames) {
            layoutFiles.add(layoutName);
        }

        Log.e("PapyrusBook", "book compilation failed [" + NSString.joinValues(layoutFiles, ", ") + "]");

        return null;
    }

    public Page compilePage_(String content, PapyrusFontFactory fontFactory, PapyrusResourceLoader resourceLoader, HashMap<String, String> variables, Size pageSize) {
        // The raw content is registered under a generated file name with the "sbml" extension, so
        // when the compiler asks for that file, getTextWithContentsOfFileNamed returns this text
        // instead of reading it from resources.
        String fileName = getFileNameForText(content, "sbml");

        mFontFactory = fontFactory;
        mResourceLoader = resourceLoader;

        ScreenSpec screenSpec = getScreenSpecForPageSize(pageSize);

        PageCompileParams pageParams = new PageCompileParams(new String[] {fileName}, screenSpec);
        pageParams.props.putAll(PapyrusPage.getBaseProperties());

        // Standalone pages use the library's own SBML version rather than a book's, and their
        // environment variables come from the caller's map.
        float sbmlVersion = NSString.floatValue(Sbml.getSbmlVersion());
        PropMap vars = getEnvVarsWithVariables(variables);

        Compiler compiler = new Compiler(this, sbmlVersion, mFontFactory, vars);

        return compiler.compilePage(pageParams);
    }

    public Page compilePage_(PapyrusBook book, String sectionId, String docName, Size pageSize) {
        // Falls back to the book's default document when docName is null, empty or not found;
        // returns null if no section has sectionId.
        Document doc = getDocumentForBook(book, docName);
        Section section = doc.findSectionById(sectionId);
        Page result = null;

        if (section != null) {
            mFontFactory = book.getFontFactory();
            mResourceLoader = book.getResourceLoader();

            // The version string is converted leniently, as in the other entry points.
            float sbmlVersion = NSString.floatValue(book.getSbmlVersion());
            // Page compiles here always use portrait environment variables, and because mLandscape
            // and mTwoSided keep their default false, images are looked up as portrait and
            // one-sided.
            PropMap vars = getEnvVarsForLandscape(false);
            Compiler compiler = new Compiler(this, sbmlVersion, mFontFactory, vars);

            result = compiler.compilePage(section, getPageLayoutForPageSize(pageSize));
        }

        return result;
    }

    public Page compilePage_(PapyrusPage page, String sectionId, Size pageSize) {
        // Same as the book variant, but the section comes from the page's own document and the
        // library SBML version is used.
        Document doc = page.getImpl().getDocument();
        Section section = doc.findSectionById(sectionId);
        Page result = null;

        if (section != null) {
            mFontFactory = page.getFontFactory();
            mResourceLoader = page.getResourceLoader();

            float sbmlVersion = NSString.floatValue(Sbml.getSbmlVersion());
            PropMap vars = getEnvVarsForLandscape(false);
            Compiler compiler = new Compiler(this, sbmlVersion, mFontFactory, vars);

            result = compiler.compilePage(section, getPageLayoutForPageSize(pageSize));
        }

        return result;
    }

    public Page compilePage_(String[] files, PapyrusFontFactory fontFactory, PapyrusResourceLoader resourceLoader, HashMap<String, String> variables, Size pageSize) {
        mFontFactory = fontFactory;
        mResourceLoader = resourceLoader;

        ScreenSpec screenSpec = getScreenSpecForPageSize(pageSize);

        // Like the content variant, except that the given file names are read through the resource
        // loader.
        PageCompileParams pageParams = new PageCompileParams(files, screenSpec);
        pageParams.props.putAll(PapyrusPage.getBaseProperties());

        float sbmlVersion = NSString.floatValue(Sbml.getSbmlVersion());
        PropMap vars = getEnvVarsWithVariables(variables);

        Compiler compiler = new Compiler(this, sbmlVersion, mFontFactory, vars);

        return compiler.compilePage(pageParams);
    }

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public Rect getBoundary() {
        return new Rect(0, 0, 0, 0);
    }

    @Override
    public UIImage getCachedImageNamed(String key) {
        // Image lookups are keyed by the orientation and sidedness recorded in compileBook_.
        return mResourceLoader.cachedImageNamed(key, mLandscape, mTwoSided);
    }

    @Override
    public String getTextWithContentsOfFileNamed(Parser parser, String fileName) {
        // Text registered by getFileNameForText takes priority, is consumed on first read and is
        // then handed to getStringWithContentsOfText. Otherwise the name is resolved to a resource
        // path and that file is read. Returns null when neither source has the file.
        String result = getTextForFileWithName(fileName);
        if (result == null) {
            String filePath = mResourceLoader.getResourcePathWithName(fileName);
            if (filePath != null) {
                result = mResourceLoader.getStringWithContentsOfFile(filePath);
            }
        } else {
            result = mResourceLoader.getStringWithContentsOfText(result);
        }

        return result;
    }

    @Override
    public Size getDynamicObjectSize(Compiler compiler, String sizeName) {
        return null;
    }

    @Override
    public Size getObjectSize(Compiler compiler, Rect imageBounds, LengthResolver lengthResolver, Node objectNode, String objectType, PropMap objectProps) {
        // 이미지라면 별도로 처리하고 나머지 객체는 PapyrusObjectView로 동일화 한다.
        if (objectType.equals("sbml:image")) {
            String imageKey;
            if (objectType.charAt(0) == 'b') {
                imageKey = objectProps.get("image");
            } else {
                imageKey = objectProps.get("filename");
            }
            return getSizeForImageNamed(imageKey);

        }

        // The helper is created once per instance and reads its values through this class's Impl
        // methods.
        if (mObjectHelper == null) {
            mObjectHelper = new PapyrusObjectHelper(this);
        }

        // getValueForProperty, getFontSpec and resolveLengthValueForProperty read these fields, so
        // they are set just around the sizing call and cleared after it; those methods rely on
        // being called only within it.
        mLengthResolver = lengthResolver;
        mObjectNode = objectNode;
        mObjectProps = objectProps;

        Size objectSize = PapyrusObjectView.getSizeForType(objectType, mObjectHelper, imageBounds);

        mLengthResolver = null;
        mObjectNode = null;
        mObjectProps = null;

        return objectSize;
    }

    @Override
    public Size getSizeForImageNamed(String key) {
        // A size with zero or negative width or height becomes 0x0, so a 0x300 result from the
        // loader is returned as 0x0.
        Size result = mResourceLoader.getSizeForImageNamed(key, mLandscape, mTwoSided);
        if (!(result.width > 0 && result.height > 0)) {
            result = new Size(0, 0);
        }
        return result;
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public PapyrusFontFactory getFontFactory() {
        return mFontFactory;
    }

    @Override
    public FontSpec getFontSpec() {
        // Valid only while getObjectSize has the current node and properties set.
        return ObjectHelper.makeFontSpec(mObjectNode, mObjectProps);
    }

    @Override
    public Size getObjectOutline(Compiler compiler, String text, PropMap props, boolean postCapital, Vector<Float> outVector) {
        return null;
    }

    @Override
    public String getValueForProperty(String key) {
        return mObjectProps.get(key);
    }

    @Override
    public float resolveLengthValueForProperty(String key, String defaultValue) {
        return mLengthResolver.resolveLength(mObjectNode, key, defaultValue);
    }
    //-----------------------------------------------------------------------------------------------------------------

    public Document parseDocument_(String[] files, PapyrusBook book, PapyrusBook.Orientation orientation) {
        mFontFactory = book.getFontFactory();
        mResourceLoader = book.getResourceLoader();

        // Parses without compiling, using the book's base properties and the orientation's
        // environment variables.
        Parser parser = new Parser(this, NSString.floatValue(book.getSbmlVersion()));

        PropMap props = new PropMap(PapyrusBook.getBaseProperties());
        PropMap vars = getEnvVarsForOrientation(orientation);

        return parser.parseFiles(files, props, vars);
    }

    @Override
    public void writeLogMessage(Object system, String message, String errorLevel) {
        // Only ERROR and WARNING messages are forwarded, prefixed with their level, as in
        // "[WARNING] message"; messages at other levels are dropped.
        if (errorLevel.equals("ERROR") || errorLevel.equals("WARNING")) {
            BKAppDelegate.getSharedDelegate().writeLogMessage("[" + errorLevel + "] " + message);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // 내부에서만 사용하는 메소드들.
    //-----------------------------------------------------------------------------------------------------------------

    private Document getDocumentForBook(PapyrusBook book, String docName) {
        Document doc = null;

        if (docName != null && docName.length() > 0) {
            doc = book.getDocumentNamed(docName);
        }

        if (doc == null) {
            doc = book.getDocument();
        }

        return doc;
    }

    /**
     * Builds the environment variables from the physical screen, independent of any page size.
     * Example: 1080x1920 px at 480 dpi gives 2.25 by 4.0 inches, and a diagonal of sqrt(2.25^2 +
     * 4.0^2), about 4.589, which is rounded half up to 4.6.
     */
    private PropMap getEnvVarsForLandscape(boolean landscape) {
        // 여기에 전달되어 있는 size가 "풀스크린" 사이즈입니다.
        Size layoutSize = BaseKit.getRealScreenSize();
        float shortSize = Math.min(layoutSize.width, layoutSize.height);
        float longSize = Math.max(layoutSize.width, layoutSize.height);

        double screen_dpi = BaseKit.getRealScreenDPI();

        // 단위는 inch !!!
        double SHORT_SIZE = shortSize / screen_dpi;
        double LONG_SIZE = longSize / screen_dpi;

        double SCREEN = Math.pow(SHORT_SIZE, 2) + Math.pow(LONG_SIZE, 2);
        SCREEN = Math.sqrt(SCREEN);

        // 소수점 1자리에서 반올림한다.
        SCREEN = (int)((SCREEN * 10.0) + 0.5)/10.0;

        // Width and height are rounded to two decimals, and the ratio is taken from these rounded
        // values: 4.0 / 2.25 is formatted as 1.777778.
        SHORT_SIZE = (int)((SHORT_SIZE * 100.0) + 0.5)/100.0;
        LONG_SIZE = (int)((LONG_SIZE * 100.0) + 0.5)/100.0;

        // DEVICE comes from the tablet check, ORIENTATION from the flag and OS is fixed; the
        // screen measurements are formatted with %f, so 4.6 becomes "4.600000".
        PropMap vars = new PropMap();

        //-------------------------------------------------------------------------------------------------------------

        vars.put("DEVICE", BaseKit.isTablet() ? "iPad" : "iPhone");
        vars.put("ORIENTATION", landscape ? "landscape" : "portrait");
        vars.put("OS", "Android");
        vars.put("SCREEN_RATIO", String.format("%f", Math.max(LONG_SIZE, SHORT_SIZE) / Math.min(LONG_SIZE, SHORT_SIZE)));
        vars.put("SCREEN_SIZE", String.format("%f", SCREEN));
        vars.put("SCREEN_WIDTH", String.format("%f", SHORT_SIZE));
        vars.put("SCREEN_HEIGHT", String.format("%f", LONG_SIZE));

        return vars;
    }

    private PropMap getEnvVarsForOrientation(PapyrusBook.Orientation orientation) {
        boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        return getEnvVarsForLandscape(landscape);
    }

    private PropMap getEnvVarsWithVariables(HashMap<String, String> variables) {
        // Orientation is taken from the caller's ORIENTATION entry, and any value other than
        // "landscape" means portrait. The caller's variables are then added after the computed
        // ones.
        String strOrientation = NSString.safeString(NSDictionary.getStringForKey(variables, "ORIENTATION"));
        boolean landscape = strOrientation.equals("landscape");
        PropMap vars = getEnvVarsForLandscape(landscape);
        vars.putAll(variables);
        return vars;
    }

    private String getFileNameForText(String text, String ext) {
        // Synchronized with getTextForFileWithName because both methods touch mTextFiles. The name
        // is built from the current time, and null text yields a name with nothing stored, so the
        // later lookup falls through to the resource loader.
        synchronized (this) {
            String fileName = String.format("%d.%s", NSDate.getTimeIntervalSince1970(new Date()), ext);

            if (text != null) {
                if (mTextFiles == null) {
                    mTextFiles = new HashMap<>();
                }
                mTextFiles.put(fileName, text);
            }

            return fileName;
        }
    }

    /**
     * Orients the full screen size: 1080x1920 becomes 1920x1080 for landscape and stays 1080x1920
     * for portrait.
     */
    private Size getLayoutSizeForOrientation(PapyrusBook.Orientation orientation) {
        // 여기에 전달되어 있는 size가 "full" 사이즈입니다.
        Size screenSize = BaseKit.getRealScreenSize();
        float width, height;

        if (orientation == PapyrusBook.Orientation.LANDSCAPE) {
            width = Math.max(screenSize.width, screenSize.height);
            height = Math.min(screenSize.width, screenSize.height);
        } else {
            width = Math.min(screenSize.width, screenSize.height);
            height = Math.max(screenSize.width, screenSize.height);
        }

        return new Size(width,height);
    }

    private Page.Layout getPageLayoutForPageSize(Size pageSize) {
        // Unlike compileBook_, section page layouts take the caller's page size, plus the status
        // bar height and the bottom screen edge.
        Page.Layout layout = new Page.Layout();

        layout.width = pageSize.width;
        layout.height = pageSize.height;

        layout.statusBarHeight = BaseKit.getStatusBarHeight();
        layout.edgeBottom = BaseKit.getScreenEdgeBottom();

        return layout;
    }

    private ScreenSpec getScreenSpecForPageSize(Size pageSize) {
        ScreenSpec screenSpec = new ScreenSpec();

        screenSpec.width = pageSize.width;
        screenSpec.height = pageSize.height;
        // Scale is fixed at 1, and dpFactor is the number of pixels in one dp.
        screenSpec.density = BaseKit.getDisplayMetrics().densityDpi;
        screenSpec.scale = 1.0f;
        screenSpec.dpFactor = DisplayUtils.DP2PX(1.0f);
        screenSpec.statusBarHeight = BaseKit.getStatusBarHeight();
        screenSpec.edgeBottom = BaseKit.getScreenEdgeBottom();

        return screenSpec;
    }

    private String getTextForFileWithName(String fileName) {
        synchronized (this) {
            String text = null;

            if (mTextFiles != null) {
                text = mTextFiles.get(fileName);
            }

            // Removing the entry makes each registered text readable only once.
            if (text != null) {
                mTextFiles.remove(fileName);
            }

            return text;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------

    private boolean mLandscape;
    /**
     * Orientation and two-sided flags set by compileBook_ and used to key image lookups.
     */
    private boolean mTwoSided;

    private PapyrusFontFactory mFontFactory;
    private PapyrusResourceLoader mResourceLoader;

    /**
     * Texts registered under generated file names; the map is created lazily and guarded by this
     * instance's lock.
     */
    private HashMap<String, String> mTextFiles;

    private PapyrusObjectHelper mObjectHelper;
    /**
     * Per-object context for the Impl callbacks, non-null only inside getObjectSize.
     */
    private Node mObjectNode;
    private LengthResolver mLengthResolver;
    private PropMap mObjectProps;
}
