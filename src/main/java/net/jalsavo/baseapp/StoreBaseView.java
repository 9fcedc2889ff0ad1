package net.jalsavo.baseapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKScriptDownloader;
import net.jalsavo.basekit.BKScriptImage;
import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKScriptUploader;
import net.jalsavo.basekit.BKScrollView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.JSFunction;
import net.jalsavo.basekit.JSObject;
import net.jalsavo.basekit.JSObjectUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSCalendar;
import net.jalsavo.basekit.NSData;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDateComponents;
import net.jalsavo.basekit.NSDateFormatter;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSLocale;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSTimeZone;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.ZipArchive;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCatalogResourceLoader;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusFontLoader;
import net.jalsavo.papyrus.PapyrusImageCache;
import net.jalsavo.papyrus.PapyrusImageView;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusInputHandler;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusModuleResourceLoader;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectActionParams;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusPhotoView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusPromptButton;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusSlider;
import net.jalsavo.papyrus.PapyrusTabBarItem;
import net.jalsavo.papyrus.PapyrusTabBarView;
import net.jalsavo.papyrus.PapyrusTemplateResourceLoader;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

/**
 * Base view for store screens. It acts as data source and delegate for the object views it hosts
 * and resolves resources, scripts, dates and template variables for them. Where a delegate method
 * exists, the delegate's answer takes precedence over local fallbacks.
 */
public class StoreBaseView extends BKView
    implements PapyrusSbmlView.Delegate,
    PanesObjectView.DataSource,
    PanesObjectView.Delegate,
    BannerObjectView.DataSource,
    BannerObjectView.Delegate,
    ShowcaseObjectView.DataSource,
    ShowcaseObjectView.Delegate,
    CardObjectView.DataSource,
    CardObjectView.Delegate,
    CellObjectView.DataSource,
    CellObjectView.Delegate,
    WidgetObjectView.DataSource,
    StoreBaseViewExportImpl {

    private ArrayList<RunBlock> mDeferredScripts;
    private Delegate mDelegate;
    private BKScriptContext mScriptContext;

    private ArrayList<PapyrusLabel> mDateLabels;
    private ArrayList<PapyrusButton> mActionButtons;
    private ArrayList<ContainerObjectView> mContainerViews;
    /**
     * Holds per-label dates that take precedence over the reference date in updateDateLabel.
     */
    private HashMap<PapyrusLabel, Date> mDatesDict;
    private HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;
    private ArrayList<PapyrusObject> mObjectCache;
    private HashMap<String, ArrayList<PapyrusLabel>> mInfosDict;
    private PapyrusFontLoader mFontLoader;
    private DisplayUnit mDisplayUnit;
    private boolean mExtendingDisplayUnit, mCancelExtending;
    private RunBlock mPostExtendHandler;
    private PapyrusActionPrompt mActionPrompt;

    private boolean mLoadingScript;
    private boolean mSuppressActionWhenLoading;
    private boolean mSuspended;
    private boolean mAppeared;
    private boolean mDisappeared;

    private UIView mDefaultCoverView;

    private StoreCatalog mCatalog;
    private boolean mExpiryLabelsHidden;
    private Size mLoadingSize;
    private boolean mKeepsPositionWhenLoading;
    private StoreFile mDownloadingFile;
    private StoreItem mDownloadingItem;
    private ArrayList<PapyrusObjectView> mDownloadingFileViews, mDownloadingItemViews;
    private StoreBaseView mTopmostView;
    private boolean mLastScrollEnabled;
    private String mContextIdentifier;
    private boolean mNeedsInquiringPoints;
    private Timer mDownloadingTimer;

    private String mLayout;

    /**
     * Shared by all instances and starting at 10000. The atomic counter keeps concurrent
     * increments from handing out the same number.
     */
    private static AtomicInteger sContextNumber = new AtomicInteger(10000);

    private PapyrusResourceLoader mResourceLoader;

    /**
     * Each registry maps a source identifier to a binding key and then to a list of bound objects
     * in registration order. Both levels are created on first registration and never emptied here.
     */
    private HashMap<String, HashMap<String, ArrayList<Object>>> mCatalogsDict;
    private HashMap<String, HashMap<String, ArrayList<Object>>> mFilesDict;
    private HashMap<String, HashMap<String, ArrayList<Object>>> mItemsDict;
    private HashMap<String, HashMap<String, ArrayList<Object>>> mPointsDict;
    private HashMap<String, HashMap<String, ArrayList<Object>>> mMembershipsDict;
    private HashMap<String, HashMap<String, ArrayList<Object>>> mProductsDict;
    private HashMap<String, HashMap<String, ArrayList<Object>>> mTimesDict;
    private HashMap<String, HashMap<String, ArrayList<Object>>> mURLsDict;

    private HashMap<String, HashMap<String, Object>> mDeferredBindingData;

    /**
     * This returns null when either the identifier or the key was never registered. Otherwise it
     * returns the stored list itself, so changes to it change the registry.
     */
    private ArrayList<Object> getObjectForKeyWithCatalogIdentifier(String key, String identifier) {
        HashMap<String, ArrayList<Object>> dict = mCatalogsDict.get(identifier);
        return (dict != null ? dict.get(key) : null);
    }

    private ArrayList<Object> getObjectForKeyWithFilename(String key, String filename, String realm) {
        // Files are keyed by "realm:filename", so realm "a" and filename "b.pdf" give "a:b.pdf".
        // This must stay identical to the key built in setObjectForKeyWithFilename. A null realm
        // formats as the text "null".
        String filenameKey = String.format("%s:%s", realm, filename);
        HashMap<String, ArrayList<Object>> dict = mFilesDict.get(filenameKey);
        return (dict != null ? dict.get(key) : null);
    }

    private ArrayList<Object> getObjectForKeyWithItemIdentifier(String key, String identifier) {
        HashMap<String, ArrayList<Object>> dict = mItemsDict.get(identifier);
        return (dict != null ? dict.get(key) : null);
    }

    private ArrayList<Object> getObjectForKeyWithMembershipIdentifier(String key, String identifier) {
        HashMap<String, ArrayList<Object>> dict = mMembershipsDict.get(identifier);
        return (dict != null ? dict.get(key) : null);
    }

    private ArrayList<Object> getObjectForKeyWithPointsIdentifier(String key, String identifier) {
        HashMap<String, ArrayList<Object>> dict = mPointsDict.get(identifier);
        return (dict != null ? dict.get(key) : null);
    }

    private ArrayList<Object> getObjectForKeyWithProductIdentifier(String key, String identifier) {
        HashMap<String, ArrayList<Object>> dict = mProductsDict.get(identifier);
        return (dict != null ? dict.get(key) : null);
    }

    private ArrayList<Object> getObjectForKeyWithTimeSource(String key, String identifier) {
        HashMap<String, ArrayList<Object>> dict = mTimesDict.get(identifier);
        return (dict != null ? dict.get(key) : null);
    }

    private ArrayList<Object> getObjectForKeyWithURL(String key, Uri url) {
        // URLs are keyed by their absolute string, so two Uri instances with the same text share
        // one entry.
        HashMap<String, ArrayList<Object>> dict = mURLsDict.get(NSURL.getAbsoluteString(url));
        return (dict != null ? dict.get(key) : null);
    }

    // A transparent 50dp placeholder centered in this view
    public UIView getPseudoCoverView() {
        UIView pseudoCoverView = new UIView(getContext());

        float width = getWidth();
        float height = getHeight();

        // The frame is centred from the current size. For example, with 25dp equal to 50px and a
        // 400x600 view, the frame is (150, 250, 100, 100). Before layout the size is 0, which
        // gives a negative origin. Each call adds a new child, so the caller owns removing it.
        AppHelpers.setViewFrame(width / 2 - DisplayUtils.DP2PX(25), height / 2 - DisplayUtils.DP2PX(25), DisplayUtils.DP2PX(50), DisplayUtils.DP2PX(50), pseudoCoverView);
        pseudoCoverView.setBackgroundColor(Color.TRANSPARENT);
        pseudoCoverView.setUserInteractionEnabled(false);
        addView(pseudoCoverView);

        return pseudoCoverView;
    }

    // Constructors

    public StoreBaseView(Context context) {
        super(context);
    }

    public StoreBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StoreBaseView(Context context, Rect rect) {
        super(context, rect);
    }

    // Internals

    public static StoreBaseView getStoreViewForDescendant(View view) {
        // The search starts at the parent, so the view itself is never returned even if it is a
        // StoreBaseView. The nearest enclosing StoreBaseView wins, and null is returned when none
        // is found. The argument must not be null.
        while (true) {
            view = (View)view.getParent();
            if (view == null) {
                return null;
            }
            if (view instanceof StoreBaseView) {
                return (StoreBaseView)view;
            }
        }
    }

    /**
     * The 1px tolerance absorbs float rounding, so a loading size of 320x480 against bounds of
     * 320.6x480 counts as unchanged, while 322x480 counts as changed. mLoadingSize must be set
     * before this is called.
     */
    private boolean isLoadingSizeChanged() {
        Size size = getBounds().size();
        
        if (Math.abs(size.width - mLoadingSize.width) > 1.0f) {
            return true;
        }
        
        if (Math.abs(size.height - mLoadingSize.height) > 1.0f) {
            return true;
        }

        return false;
    }

    /**
     * Each level is created lazily. The object is appended without a duplicate check, so
     * registering the same object twice lists it twice.
     */
    private void setObjectForKeyWithCatalogIdentifier(Object object, String key, String identifier) {
        HashMap<String, ArrayList<Object>> dict = mCatalogsDict.get(identifier);
        if (dict == null) {
            dict = new HashMap<String, ArrayList<Object>>();
            mCatalogsDict.put(identifier, dict);
        }
        
        ArrayList<Object> array = dict.get(key);
        if (array == null) {
            array = new ArrayList<Object>();
            dict.put(key, array);
        }

        array.add(object);
    }

    private void setObjectForKeyWithFilename(Object object, String key, String filename, String realm) {
        // This must build the same "realm:filename" key as getObjectForKeyWithFilename, or
        // registered objects are never found again.
        String filenameKey = String.format("%s:%s", realm, filename);
        HashMap<String, ArrayList<Object>> dict = mFilesDict.get(filenameKey);
        if (dict == null) {
            dict = new HashMap<String, ArrayList<Object>>();
            mFilesDict.put(filenameKey, dict);
        }

        ArrayList<Object> array = dict.get(key);
        if (array == null) {
            array = new ArrayList<Object>();
            dict.put(key, array);
        }

        array.add(object);
    }

    private void setObjectForKeyWithItemIdentifier(Object object, String key, String identifier) {
        HashMap<String, ArrayList<Object>> dict = mItemsDict.get(identifier);
        if (dict == null) {
            dict = new HashMap<String, ArrayList<Object>>();
            mItemsDict.put(identifier, dict);
        }

        ArrayList<Object> array = dict.get(key);
        if (array == null) {
            array = new ArrayList<Object>();
            dict.put(key, array);
        }

        array.add(object);
    }

    private void setObjectForKeyWithMembershipIdentifier(Object object, String key, String identifier) {
        HashMap<String, ArrayList<Object>> dict = mMembershipsDict.get(identifier);
        if (dict == null) {
            dict = new HashMap<String, ArrayList<Object>>();
            mMembershipsDict.put(identifier, dict);
        }

        ArrayList<Object> array = dict.get(key);
        if (array == null) {
            array = new ArrayList<Object>();
            dict.put(key, array);
        }

        array.add(object);
    }

    private void setObjectForKeyWithPointsIdentifier(Object object, String key, String identifier) {
        HashMap<String, ArrayList<Object>> dict = mPointsDict.get(identifier);
        if (dict == null) {
            dict = new HashMap<String, ArrayList<Object>>();
            mPointsDict.put(identifier, dict);
        }

        ArrayList<Object> array = dict.get(key);
        if (array == null) {
            array = new ArrayList<Object>();
            dict.put(key, array);
        }

        array.add(object);
    }

    private void setObjectForKeyWithProductIdentifier(Object object, String key, String identifier) {
        HashMap<String, ArrayList<Object>> dict = mProductsDict.get(identifier);
        if (dict == null) {
            dict = new HashMap<String, ArrayList<Object>>();
            mProductsDict.put(identifier, dict);
        }

        ArrayList<Object> array = dict.get(key);
        if (array == null) {
            array = new ArrayList<Object>();
            dict.put(key, array);
        }

        array.add(object);
    }

    private void setObjectForKeyWithTimeSource(Object object, String key, String timeSource) {
        HashMap<String, ArrayList<Object>> dict = mTimesDict.get(timeSource);
        if (dict == null) {
            dict = new HashMap<String, ArrayList<Object>>();
            mTimesDict.put(timeSource, dict);
        }

        ArrayList<Object> array = dict.get(key);
        if (array == null) {
            array = new ArrayList<Object>();
            dict.put(key, array);
        }

        array.add(object);
    }

    private void setObjectForKeyWithURL(Object object, String key, Uri url) {
        // The key must match the absolute-string key used by getObjectForKeyWithURL.
        HashMap<String, ArrayList<Object>> dict = mURLsDict.get(NSURL.getAbsoluteString(url));
        if (dict == null) {
            dict = new HashMap<String, ArrayList<Object>>();
            mURLsDict.put(NSURL.getAbsoluteString(url), dict);
        }

        ArrayList<Object> array = dict.get(key);
        if (array == null) {
            array = new ArrayList<Object>();
            dict.put(key, array);
        }

        array.add(object);
    }

    private void updateActionButtons() {
        for (PapyrusButton button : mActionButtons) {
            String type = button.valueForProperty("type");
            // Only buttons of type "bgm" are updated. Other types keep their state.
            if (type.equals("bgm")) {
                // Update selection status
                button.setSelected(isPlayingBGM());
            }
        }
    }

    /**
     * A date stored for this label in mDatesDict overrides referenceDate. The format "expiry" and
     * the format "ago" are handled specially, and anything else is used as a date pattern. Only
     * the two special formats change visibility.
     */
    private void updateDateLabel(PapyrusLabel label, Date referenceDate) {
        String format = label.valueForProperty("format", "yyyy-MM-dd HH:mm:ss");
        NSLocale locale = label.localeForProperty("locale");
        boolean usesBestFormat = label.boolValueForProperty("uses-best-format", false);

        Date date = referenceDate;
        Date customDate = mDatesDict.get(label);
        if (customDate != null) {
            date = customDate;
        }

        if (format.equals("expiry")) {
            boolean hidesWhenExpired = label.boolValueForProperty("hides-when-expired", false);
            // Date.after is strict, so a date equal to now still shows as days left, not expired.
            if (new Date().after(date)) {
                // Expired
                label.setText(BKResources.getLocalizedString(R.string.label_expired, "기간 만료"));
                label.setHidden(hidesWhenExpired);
            } else {
                // - days left
                label.setText(getExpiryStringFromDate(date));
                label.setHidden(false);
            }
        } else if (format.equals("ago")) {
            boolean hidesWhenInvalid = label.boolValueForProperty("hides-when-invalid", false);
            // A date in the future cannot be "ago", so it is shown as unknown and may be hidden.
            if (new Date().before(date)) {
                // Invalid
                label.setText(BKResources.getLocalizedString(R.string.label_ago_invalid, "알 수 없음"));
                label.setHidden(hidesWhenInvalid);
            } else {
                // - time ago
                label.setText(getAgoStringFromDate(date));
                label.setHidden(false);
            }
        } else {
            // Normal date format
            String dateString = getStringFromDate(date, format, locale, usesBestFormat);
            label.setText(dateString);
        }
    }

    /**
     * Downloading is checked before queued, so a file that is both shows progress. Recording
     * mDownloadingFile lets later progress updates find this file. A valid file only deselects the
     * button and leaves its label as it is.
     */
    private void updateDownloadButtonForFile(PapyrusButton button, StoreFile file) {
        // Update label
        if (!file.isValid()) {
            if (getFileStorage().isDownloadingFile(file)) {
                // Re-attach
                button.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                button.setSelected(true);

                // The view is registered as the downloading view before its progress text is
                // filled in.
                setDownloadingViewForFile(button, file);
                updateDownloadingButtonForFile(button, file);

                mDownloadingFile = file;
            } else if (getFileStorage().containsFileInDownloadQueue(file)) {
                button.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                button.setSelected(true);
            } else {
                button.setLabel(button.valueForProperty("label", null));
                button.setSelected(false);
            }
        } else {
            button.setSelected(false);
        }
    }

    /**
     * While an item is downloading or queued, the button is hidden but still selected. When idle,
     * the button is hidden only if the item can already be opened.
     */
    private void updateDownloadButtonForItem(PapyrusButton button, StoreItem item) {
        // Update label
        if (isDownloadingItem(item)) {
            // Re-attach
            button.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
            button.setHidden(true);
            button.setSelected(true);
        
            setDownloadingViewForItem(button, item);
            updateDownloadingButtonForItem(button, item);
        
            mDownloadingItem = item;
        } else if (containsItemInDownloadQueue(item)) {
            button.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
            button.setHidden(true);
            button.setSelected(true);
        } else {
            button.setLabel(button.valueForProperty("label", null));
            button.setHidden(canOpenItem(item));
            button.setSelected(false);
        }
    }

    /**
     * The label is shown only while the file is downloading or queued. A valid or idle file hides
     * it.
     */
    private void updateDownloadLabelForFile(PapyrusLabel label, StoreFile file) {
        // Update label
        if (!file.isValid()) {
            if (getFileStorage().isDownloadingFile(file)) {
                // Re-attach
                label.setText(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                label.setHidden(false);
            
                setDownloadingViewForFile(label, file);
                updateDownloadingLabelForFile(label, file);
            
                mDownloadingFile = file;
            } else if (getFileStorage().containsFileInDownloadQueue(file)) {
                label.setText(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                label.setHidden(false);
            } else {
                label.setHidden(true);
            }
        } else {
            label.setHidden(true);
        }
    }

    /**
     * canOpenItem is checked first, so an openable item hides the label even if a download is
     * still reported.
     */
    private void updateDownloadLabelForItem(PapyrusLabel label, StoreItem item) {
        // Update label
        if (canOpenItem(item)) {
            label.setHidden(true);
        } else {
            if (isDownloadingItem(item)) {
                // Re-attach
                label.setText(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                label.setHidden(false);
            
                setDownloadingViewForItem(label, item);
                updateDownloadingLabelForItem(label, item);
            
                mDownloadingItem = item;
            } else if (containsItemInDownloadQueue(item)) {
                label.setText(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                label.setHidden(false);
            } else {
                label.setHidden(true);
            }
        }
    }

    private void updateDownloadingButtonForFile(PapyrusButton button, StoreFile file) {
        // Update label
        float progress = file.getFileProgress();
        // Progress text appears only after the first bytes arrive, so the "downloading" label
        // stays until then. The cast truncates: 0.5 shows "50%" and 0.999 shows "99%". Only
        // exactly 1.0 switches to the processing text.
        if (file.getReceivedSize() > 0) {
            String label = String.format("%d%%", (int) (progress * 100.0f));
            if (progress == 1.0f) {
                label = BKResources.getLocalizedString(R.string.label_processing, "처리 중");
            }

            button.setSelectedLabel(label);
        }
    }

    private void updateDownloadingButtonForItem(PapyrusButton button, StoreItem item) {
        // Update label
        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        float progress = booksItem.getFileProgress();
        if (booksItem.getReceivedSize() > 0) {
            String label = String.format("%d%%", (int) (progress * 100.0f));
            if (progress == 1.0f) {
                label = BKResources.getLocalizedString(R.string.label_processing, "처리 중");
            }
            button.setSelectedLabel(label);
        }
    }

    private void updateDownloadingLabelForFile(PapyrusLabel label, StoreFile file) {
        // Update label
        float progress = file.getFileProgress();
        if (file.getReceivedSize() > 0) {
            String text = String.format("%d%%", (int) (progress * 100.0f));
            if (progress == 1.0f) {
                text = BKResources.getLocalizedString(R.string.label_processing, "처리 중");
            }
            label.setText(text);
        }
    }

    private void updateDownloadingLabelForItem(PapyrusLabel label, StoreItem item) {
        // Update label
        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        float progress = booksItem.getFileProgress();
        if (booksItem.getReceivedSize() > 0) {
            String text = String.format("%d%%", (int) (progress * 100.0f));
            if (progress == 1.0f) {
                text = BKResources.getLocalizedString(R.string.label_processing, "처리 중");
            }
            label.setText(text);
        }
    }

    private void updateExpiredDateLabelForMembership(PapyrusLabel label, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);

        // The default pattern here has no time part, unlike updateDateLabel.
        String format = label.valueForProperty("format", "yyyy-MM-dd");
        NSLocale locale = label.localeForProperty("locale");
        boolean usesBestFormat = label.boolValueForProperty("uses-best-format", false);

        // When there is no subscription info or no expiry date, the text is cleared rather than
        // left stale.
        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null) {
            String dateString = getStringFromDate(subscriptionInfo.getExpiredDate(), format, locale, usesBestFormat);
            label.setText(dateString);
        } else {
            label.setText(null);
        }
    }

    private void updateExpiredDateLabelForProduct(PapyrusLabel label, StoreProduct product) {
        PurchaseInfo purchaseInfo = getMainStore().getPurchaseInfoForProduct(product);

        String format = label.valueForProperty("format", "yyyy-MM-dd");
        NSLocale locale = label.localeForProperty("locale");
        boolean usesBestFormat = label.boolValueForProperty("uses-best-format", false);

        // When there is no purchase info or no expiry date, the text is cleared rather than left
        // stale.
        if (purchaseInfo != null && purchaseInfo.getExpiredDate() != null) {
            String dateString = getStringFromDate(purchaseInfo.getExpiredDate(), format, locale, usesBestFormat);
            label.setText(dateString);
        } else {
            label.setText(null);
        }
    }

    private void updateExpiredViewForMembership(PapyrusObjectView view, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);

        boolean invertsValue = view.boolValueForProperty("inverts-value", false);

        // An item counts as expired only when an expiry date exists and the subscription is not
        // valid. Missing info counts as valid. The "inverts-value" property swaps which state
        // hides the view.
        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null && !subscriptionInfo.isValid()) {
            // Expired
            view.setHidden(invertsValue);
        } else {
            // Valid
            view.setHidden(!invertsValue);
        }
    }

    private void updateExpiredViewForProduct(PapyrusObjectView view, StoreProduct product) {
        Date expiredDate = getExpiredDateForProduct(product);

        boolean invertsValue = view.boolValueForProperty("inverts-value", false);
        // Products compare the expiry date with now directly instead of asking for validity. A
        // null date counts as valid.
        if (expiredDate != null && new Date().after(expiredDate)) {
            // Expired
            view.setHidden(invertsValue);
        } else {
            // Valid
            view.setHidden(!invertsValue);
        }
    }

    private void updateExpiryLabelForMembership(PapyrusLabel label, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);

        boolean hidesWhenExpired = label.boolValueForProperty("hides-when-expired", false);
        
        // Expire status
        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null) {
            if (!subscriptionInfo.isValid()) {
                // Expired
                label.setText(BKResources.getLocalizedString(R.string.label_expired, "기간 만료"));
                label.setHidden(hidesWhenExpired);
            } else {
                // - days left
                label.setText(getExpiryStringFromDate(subscriptionInfo.getExpiredDate()));
                label.setHidden(false);
            }
        } else {
            label.setHidden(true);
        }
        
        // This is applied last, so mExpiryLabelsHidden overrides every branch above.
        if (mExpiryLabelsHidden) {
            label.setHidden(true);
        }
    }

    /**
     * Expired products show the localized expired text and are hidden only when
     * "hides-when-expired" is set. Unexpired products show the expiry string. Products with no
     * expiry date are hidden.
     */
    private void updateExpiryLabelForProduct(PapyrusLabel expiryLabel, StoreProduct product) {
        Date expiredDate = getExpiredDateForProduct(product);
        boolean isExpiring = expiryLabel.boolValueForProperty("hides-when-expired", false);
        if (expiredDate != null) {
            if (new Date().after(expiredDate)) {
                expiryLabel.setText(BKResources.getLocalizedString(R.string.label_expired, "기간 만료"));
                expiryLabel.setHidden(isExpiring);
            } else {
                expiryLabel.setText(getExpiryStringFromDate(expiredDate));
                expiryLabel.setHidden(false);
            }
        } else {
            expiryLabel.setHidden(true);
        }
        // Applied last so that it overrides every visibility decision above.
        if (mExpiryLabelsHidden) {
            expiryLabel.setHidden(true);
        }
    }

    /**
     * Replaces the "#_" placeholder in the label's format with the requested value. For "user-id"
     * and "user-email" with no session or user info, and for unknown types, the existing text is
     * left untouched.
     */
    private void updateInfoLabelForType(PapyrusLabel label, String type) {
        String format = label.formatForProperty("format", "#_");
        if (type.equals("user-id")) {
            CloudSession session = MainCloud.getMainCloud().getSession();
            if (session != null) {
                label.setText(format.replace("#_", session.getUserID()));
                return;
            }
            return;
        }
        if (type.equals("user-email")) {
            UserInfo userInfo = MainCloud.getMainCloud().getUserInfo();
            if (userInfo != null) {
                label.setText(format.replace("#_", userInfo.getEmail()));
                return;
            }
            return;
        }
        String info;
        if (type.equals("device-id")) {
            info = UIDevice.getCurrentDevice().getUniqueIdentifier();
        } else if (type.equals("os-version")) {
            info = UIDevice.getCurrentDevice().getSystemVersion();
        } else if (type.equals("app-version")) {
            info = PapyrusAppInfo.getSharedInfo().getAppVersion();
        } else {
            if (!type.equals("catalog-version")) {
                return;
            }
            // Requires mCatalog to be set, since it is dereferenced directly.
            info = mCatalog.getVersion();
        }
        label.setText(format.replace("#_", info));
    }

    /**
     * Play is enabled when playable and selected while playing. Pause is enabled only while
     * playing and selected otherwise. Record only tracks selection. Any other type changes
     * nothing. The "type" property must be present because equals is called on it.
     */
    private void updateMediaButtonForURL(PapyrusButton button, Uri contentURI) {
        String action = button.valueForProperty("type");
        String media = button.valueForProperty("media", "audio");
        if (action.equals("play")) {
            button.setEnabled(canPlayWithURLForMedia(contentURI, media));
            button.setSelected(isPlayingURLForMedia(contentURI, media));
        } else if (action.equals("pause")) {
            button.setEnabled(isPlayingURLForMedia(contentURI, media));
            button.setSelected(!isPlayingURLForMedia(contentURI, media));
        } else if (action.equals("record")) {
            button.setSelected(isRecordingURLForMedia(contentURI, media));
        }
    }

    private void updateMediaLabelForURL(PapyrusLabel label, Uri contentURI) {
        String action = label.valueForProperty("type");
        String media = label.valueForProperty("media", "audio");
        if (action.equals("play")) {

        } else if (action.equals("record")) {

        }
    }

    private void updateMediaProgressViewForURL(PapyrusProgressView progressView, Uri contentURI) {
        String action = progressView.valueForProperty("type");
        String media = progressView.valueForProperty("media", "audio");
        if (action.equals("play")) {

        } else if (action.equals("record")) {

        }
    }

    private void updateMediaSliderForURL(PapyrusSlider slider, Uri contentURI) {
        String action = slider.valueForProperty("type");
        String media = slider.valueForProperty("media", "audio");
        if (action.equals("play")) {

        } else if (action.equals("record")) {

        }
    }

    /**
     * The optional barcode guard wraps both ends of the number. A guard "*" around "1234" gives
     * "*1234*". Without subscription info the text is cleared.
     */
    private void updateMembershipNumberLabelForMembership(PapyrusLabel membershipNumberLabel, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        if (subscriptionInfo != null) {
            String membershipNumber = subscriptionInfo.getNumber();
            String barcodeGuard = membershipNumberLabel.valueForProperty("barcode-guard", (String)null);
            if (barcodeGuard != null) {
                membershipNumber = String.format("%s%s%s", barcodeGuard, membershipNumber, barcodeGuard);
            }
            membershipNumberLabel.setText(membershipNumber);
        } else {
            membershipNumberLabel.setText(null);
        }
    }

    /**
     * The mark is shown only while the catalog has unseen notices.
     */
    private void updateNoticeMarkForCatalog(PapyrusObjectView markView, StoreCatalog catalog) {
        boolean containsNewNotices = getMainStore().hasNewNoticesForCatalog(catalog);
        markView.setHidden(!containsNewNotices);
    }

    /**
     * Enabled only when some purchased product contains the item.
     */
    private void updateOpenButtonForItem(PapyrusButton button, StoreItem item) {
        StoreProduct product = getPurchasedProductContainsItem(item);
        button.setEnabled(product != null);
    }

    /**
     * Enabled only when the price can be purchased and the point balance covers the raw price. The
     * comparison is inclusive: a balance of 500 against a price of 500 enables the button.
     */
    final void updatePointsButtonForPoints(PapyrusButton pointsButton, StorePoints points) {
        PricingProduct pricingProduct = getPricingProductForObjectView(pointsButton);
        if (pricingProduct != null && pricingProduct.canPurchase()) {
            PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);
            if (pointsInfo != null && pointsInfo.getTotalAmount() >= pricingProduct.getRawPrice()) {
                pointsButton.setEnabled(true);
                return;
            }
        }
        pointsButton.setEnabled(false);
    }

    /**
     * Point amounts of type "time" are formatted as a duration. Other types use a decimal string
     * inserted at "#_". A PointsInfo must exist for these points because it is used without a null
     * check.
     */
    final void updatePointsLabelForPoints(PapyrusLabel pointsLabel, StorePoints points) {
        PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);
        String labelText;
        if (points.getType().equals("time")) {
            String format = pointsLabel.valueForProperty("format", "HH:mm:ss");
            labelText = getStringFromTime(pointsInfo.getTotalAmount(), format);
        } else {
            int minFractionDigits = pointsLabel.intValueForProperty("min-fraction-digits", 2147483646);
            String value = getDecimalFromNumber(pointsInfo.getTotalAmount(), minFractionDigits);
            String format = pointsLabel.formatForProperty("format", "#_");
            labelText = format.replace("#_", value);
        }
        pointsLabel.setText(labelText);
        pointsLabel.stopActivityIndicator();
    }

    private void updatePointsLabelForProduct(PapyrusLabel pointsLabel, StoreProduct product) {
        MainStore mainStore = getMainStore();
        long pointsAmount = mainStore.getAmountOfPointsForProduct(product);
        String pointsType = product.getPointsType();
        String labelText;
        // A null points type falls through to decimal formatting.
        if (pointsType != null && pointsType.equals("time")) {
            String format = pointsLabel.valueForProperty("format", "HH:mm:ss");
            labelText = getStringFromTime(pointsAmount, format);
        } else {
            int minFractionDigits = pointsLabel.intValueForProperty("min-fraction-digits", 2147483646);
            String value = getDecimalFromNumber(pointsAmount, minFractionDigits);
            String format = pointsLabel.formatForProperty("format", "#_");
            labelText = format.replace("#_", value);
        }
        pointsLabel.setText(labelText);
        pointsLabel.stopActivityIndicator();
    }

    /**
     * Expired rewards still count as owned here, so a product whose items were ever granted
     * disables preview.
     */
    private void updatePreviewButtonForProduct(PapyrusButton previewButton, StoreProduct product) {
        boolean allowsExpiredRewards = true;
        if (containsItemsForProductInPurchasedProducts(product, allowsExpiredRewards)) {
            previewButton.setEnabled(false);
        } else {
            previewButton.setEnabled(true);
        }
    }

    /**
     * Without a purchasable price the label is not changed, and its activity indicator keeps
     * running.
     */
    private void updatePriceLabelForProduct(PapyrusLabel priceLabel, StoreProduct product) {
        PricingProduct pricingProduct = getPricingProductForObjectView(priceLabel);
        if (pricingProduct != null && pricingProduct.canPurchase()) {
            priceLabel.setText(pricingProduct.getDefaultPrice());
            priceLabel.stopActivityIndicator();
        }
    }

    /**
     * Decides between an owned state (open, download, restore and similar) and a for-sale state
     * showing the price. The reward product comes from the button's object view and falls back to
     * the product itself. When a main item is known, its labels are set later from an asynchronous
     * query. In that case the activity indicator below is stopped before those labels appear.
     */
    private void updatePurchaseButtonForProduct(final PapyrusButton purchaseButton, StoreProduct product) {
        StoreProduct rewardProduct = getRewardProductForObjectView(purchaseButton);
        if (rewardProduct == null) {
            rewardProduct = product;
        }
        boolean allowsExpiredRewards = purchaseButton.boolValueForProperty("allows-expiry", true);
        // Becomes false when the reward product is already owned.
        boolean needsReconciliation = true;
        if (rewardProduct.isConsumable() == false) {
            boolean containsRewardProduct = containsItemsForProductInPurchasedProducts(rewardProduct, allowsExpiredRewards);
            if (containsRewardProduct) {
                needsReconciliation = false;
            }
        }
        // A consumable product can grant a non-consumable reward. In that case ownership is also
        // checked on the reward product's own purchase record, not only on its items.
        if (rewardProduct.isConsumable() == false && product.isConsumable()) {
            boolean containsRewardProduct = isProductPurchased(rewardProduct);
            if (containsRewardProduct) {
                needsReconciliation = false;
            }
        }
        if (needsReconciliation == false) {
            String mainItem = purchaseButton.valueForProperty("item", (String)null);
            // The reward product's main item takes precedence over the button's "item" property.
            if (rewardProduct.hasMainItem()) {
                mainItem = rewardProduct.getMainItem();
            }
            if (mainItem != null) {
                MainStore mainStore = getMainStore();
                // The query callback may arrive on any thread, so the button is updated only
                // inside a block posted to the main thread.
                mainStore.queryItemForIdentifier(mainItem, false, new RunBlock() {
                    @Override
                    public void run(final Object object) {
                        final StoreItem mainItem = (StoreItem)object;
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                int titleResource;
                                String defaultTitle;
                                // This result is dereferenced without a null check. The item is
                                // expected to belong to a purchased product, which holds in this
                                // owned branch.
                                StoreProduct purchasedProduct = getPurchasedProductContainsItem(mainItem);
                                // The checks run in a fixed order: openable, then downloading,
                                // then queued, then not yet downloaded. Only the downloading case
                                // records mDownloadingItem.
                                if (purchasedProduct.instantItem() || canOpenItem(mainItem)) {
                                    titleResource = R.string.label_open;
                                    defaultTitle = "열기";
                                    purchaseButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
                                    purchaseButton.setSelected(false);
                                } else if (isDownloadingItem(mainItem)) {
                                    titleResource = R.string.label_downloading;
                                    defaultTitle = "다운로드 중";
                                    purchaseButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
                                    purchaseButton.setSelected(true);
                                    setDownloadingViewForItem(purchaseButton, mainItem);
                                    updateDownloadingButtonForItem(purchaseButton, mainItem);
                                    mDownloadingItem = mainItem;
                                } else if (containsItemInDownloadQueue(mainItem)) {
                                    titleResource = R.string.label_waiting;
                                    defaultTitle = "대기 중";
                                    purchaseButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
                                    purchaseButton.setSelected(true);
                                } else {
                                    titleResource = R.string.label_download;
                                    defaultTitle = "다운로드";
                                    purchaseButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
                                    purchaseButton.setSelected(false);
                                }
                            }
                        });
                    }
                });
            } else {
                // With no main item, owned content in the bookcase shows a disabled status label.
                // Otherwise the button offers restore.
                if (rewardProduct.instantItem() || containsItemsForProductInBookcase(rewardProduct, "normal")) {
                    int titleResource;
                    String defaultTitle;
                    // Expired rewards are excluded here, so content held only through an expired
                    // or time-limited reward shows the rental label instead.
                    if (containsItemsForProductInPurchasedProducts(rewardProduct, false)) {
                        titleResource = R.string.label_purchase_done;
                        defaultTitle = "구매 완료";
                    } else {
                        titleResource = R.string.label_rentaling;
                        defaultTitle = "대여 중";
                    }
                    purchaseButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
                    purchaseButton.setSelected(false);
                    purchaseButton.setEnabled(false);
                } else {
                    int titleResource = R.string.label_restore;
                    String defaultTitle = "복원";
                    purchaseButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
                    purchaseButton.setSelected(false);
                    purchaseButton.setEnabled(true);
                }
            }
        } else {
            PricingProduct pricingProduct = getPricingProductForObjectView(purchaseButton);
            if (pricingProduct != null && pricingProduct.canPurchase()) {
                String label = purchaseButton.valueForProperty("label", null);
                if (label == null) {
                    label = pricingProduct.getDefaultPrice();
                }
                purchaseButton.setLabel(label);
                purchaseButton.setSelected(false);
                purchaseButton.setEnabled(true);
            } else {
                // If the price is unavailable, the method returns early. The label and the running
                // activity indicator are left as they were.
                return;
            }
        }
        purchaseButton.stopActivityIndicator();
    }

    /**
     * Clears the text when there is no purchase info or no purchase date.
     */
    private void updatePurchaseDateLabelForProduct(PapyrusLabel purchaseDateLabel, StoreProduct product) {
        PurchaseInfo purchaseInfo = getMainStore().getPurchaseInfoForProduct(product);
        String format = purchaseDateLabel.valueForProperty("format", "yyyy-MM-dd");
        NSLocale locale = purchaseDateLabel.localeForProperty("locale");
        boolean usesBestFormat = purchaseDateLabel.boolValueForProperty("uses-best-format", false);
        String text;
        if (purchaseInfo != null && purchaseInfo.getPurchaseDate() != null) {
            text = getStringFromDate(purchaseInfo.getPurchaseDate(), format, locale, usesBestFormat);
        } else {
            text = null;
        }
        purchaseDateLabel.setText(text);
    }

    /**
     * "inverts-value" flips the selection. The bookcase entry for the item must exist, since it is
     * used without a null check.
     */
    private void updateReadingDoneButtonForItem(PapyrusButton readingDoneButton, StoreItem item) {
        MyBooksStorage booksStorage = getBooksStorage();
        MyBooksItem myBooksItem = booksStorage.getItemForIdentifier(item.getIdentifier());
        boolean invertsValue = readingDoneButton.boolValueForProperty("inverts-value", false);
        if (myBooksItem.isReadingDone()) {
            readingDoneButton.setSelected(!invertsValue);
        } else {
            readingDoneButton.setSelected(invertsValue);
        }
    }

    /**
     * Visible when reading is done, or the reverse when "inverts-value" is set.
     */
    private void updateReadingDoneViewForItem(PapyrusObjectView readingDoneView, StoreItem item) {
        MyBooksStorage booksStorage = getBooksStorage();
        MyBooksItem myBooksItem = booksStorage.getItemForIdentifier(item.getIdentifier());
        boolean invertsValue = readingDoneView.boolValueForProperty("inverts-value", false);
        if (myBooksItem.isReadingDone()) {
            readingDoneView.setHidden(invertsValue);
        } else {
            readingDoneView.setHidden(!invertsValue);
        }
    }

    /**
     * The default format rounds to a whole percent, so 42.6 becomes "43%". The progress value must
     * be a floating type for %f.
     */
    private void updateReadingProgressButtonForItem(PapyrusButton readingProgressButton, StoreItem item) {
        MyBooksStorage booksStorage = getBooksStorage();
        MyBooksItem myBooksItem = booksStorage.getItemForIdentifier(item.getIdentifier());
        String format = readingProgressButton.valueForProperty("format", "%.0f%%");
        String progressText = String.format(format, myBooksItem.getReadingProgress());
        readingProgressButton.setLabel(progressText);
    }

    private void updateReadingProgressLabelForItem(PapyrusLabel readingProgressLabel, StoreItem item) {
        MyBooksStorage booksStorage = getBooksStorage();
        MyBooksItem myBooksItem = booksStorage.getItemForIdentifier(item.getIdentifier());
        String format = readingProgressLabel.valueForProperty("format", "%.0f%%");
        String progressText = String.format(format, myBooksItem.getReadingProgress());
        readingProgressLabel.setText(progressText);
    }

    /**
     * Once the refill date has passed, the label is hidden but its old text stays. With no refill
     * date, the static "text" property is shown.
     */
    final void updateRefillLabelForPoints(PapyrusLabel refillLabel, StorePoints points) {
        PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);
        String labelText;
        if (pointsInfo.getRefillDate() != null) {
            if (new Date().after(pointsInfo.getRefillDate())) {
                refillLabel.setHidden(true);
            } else {
                labelText = getExpiryStringFromDate(pointsInfo.getRefillDate());
                refillLabel.setText(labelText);
                refillLabel.setHidden(false);
            }
        } else {
            labelText = refillLabel.valueForProperty("text");
            refillLabel.setText(labelText);
            refillLabel.setHidden(false);
        }
        refillLabel.stopActivityIndicator();
    }

    /**
     * A valid membership shows a disabled "done" label. Otherwise the price or the "label"
     * property is shown. Without a purchasable price the method returns before stopping the
     * indicator.
     */
    final void updateSubscribeButtonForMembership(PapyrusButton subscribeButton, StoreMembership membership) {
        boolean isMembershipValid = getMainStore().isMembershipValid(membership);
        if (isMembershipValid) {
            int titleResource = R.string.label_membership_done;
            String defaultTitle = "가입 완료";
            subscribeButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
            subscribeButton.setEnabled(false);
        } else {
            PricingProduct pricingProduct = getPricingProductForObjectView(subscribeButton);
            if (pricingProduct != null && pricingProduct.canPurchase()) {
                String label = subscribeButton.valueForProperty("label", null);
                if (label == null) {
                    label = pricingProduct.getDefaultPrice();
                }
                subscribeButton.setLabel(label);
                subscribeButton.setEnabled(true);
            } else {
                return;
            }
        }
        subscribeButton.stopActivityIndicator();
    }

    /**
     * Clears the text when there is no subscription info or no creation date.
     */
    private void updateSubscribeDateLabelForMembership(PapyrusLabel subscribeDateLabel, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        String format = subscribeDateLabel.valueForProperty("format", "yyyy-MM-dd");
        NSLocale locale = subscribeDateLabel.localeForProperty("locale");
        boolean usesBestFormat = subscribeDateLabel.boolValueForProperty("uses-best-format", false);
        String text;
        if (subscriptionInfo != null && subscriptionInfo.getCreatedDate() != null) {
            text = getStringFromDate(subscriptionInfo.getCreatedDate(), format, locale, usesBestFormat);
        } else {
            text = null;
        }
        subscribeDateLabel.setText(text);
    }

    /**
     * currentTime is scaled by 1000 before formatting, so 75.5 becomes 75500. The long cast drops
     * any fraction below that.
     */
    private void updateTimeLabel(PapyrusLabel timeLabel, double currentTime) {
        String format = timeLabel.valueForProperty("format", "HH:mm:ss");
        String labelText = getStringFromTime((long) (currentTime * 1000.0), format);
        timeLabel.setText(labelText);
    }

    /**
     * The range is always 0 to duration. Inverted views show the remaining time clamped at zero:
     * with a duration of 300 and a current time of 320, progress is 0. Visibility changes only
     * when "hides-when-expired" is set.
     */
    private void updateTimeProgressView(PapyrusProgressView progressView, double currentTime, double duration) {
        boolean usesReverseProgress = progressView.boolValueForProperty("inverts-value", false);
        double progress = currentTime;
        if (usesReverseProgress) {
            progress = Math.max(duration - currentTime, 0.0);
        }
        boolean hidesWhenExpired = progressView.boolValueForProperty("hides-when-expired", false);
        if (hidesWhenExpired) {
            progressView.setHidden(currentTime >= duration);
        }
        progressView.setMinValue(0.0f);
        progressView.setMaxValue((float) duration);
        progressView.setProgress((float) progress);
    }

    /**
     * Downloading takes precedence over queued. Only when neither applies does the button show its
     * configured label, and it is hidden when no update is available.
     */
    private void updateUpdateButtonForItem(PapyrusButton updateButton, StoreItem item) {
        int titleResource;
        String defaultTitle;
        if (isDownloadingItem(item)) {
            titleResource = R.string.label_downloading;
            defaultTitle = "다운로드 중";
            updateButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
            updateButton.setHidden(false);
            updateButton.setSelected(true);
            setDownloadingViewForItem(updateButton, item);
            updateDownloadingButtonForItem(updateButton, item);
            mDownloadingItem = item;
        } else if (containsItemInDownloadQueue(item)) {
            titleResource = R.string.label_waiting;
            defaultTitle = "대기 중";
            updateButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
            updateButton.setHidden(false);
            updateButton.setSelected(true);
        } else {
            String title = updateButton.valueForProperty("label", null);
            updateButton.setLabel(title);
            updateButton.setHidden(canUpdateItem(item) == false);
            updateButton.setSelected(false);
        }
    }

    /**
     * Disabled once the item is already on the wish list.
     */
    private void updateWishlistButtonForItem(PapyrusButton wishlistButton, StoreItem item) {
        WishList wishList = getWishList();
        boolean hasWishlist = wishList.containsItem(item);
        wishlistButton.setEnabled(hasWishlist == false);
    }


    /**
     * Operations are dropped when no delegate is set.
     */
    public void addOperation(Runnable operation) {
        if (mDelegate != null) {
            mDelegate.storeViewAddOperation(this, operation);
        }
    }

    /**
     * Does nothing without a top section, a "data-binding" property or a delegate.
     */
    public void attachDataBinding() {
        PapyrusTopSection topSection = getTopSection();
        ArrayList<String> dataBinding = topSection != null ? topSection.valuesForProperty("data-binding") : null;
        if (dataBinding != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, dataBinding);
        }
    }

    /**
     * Owners are resolved through the topmost store view, so an owner may sit in an enclosing
     * view. Objects without a view or with an empty owner are skipped. getOwner must not return
     * null.
     */
    public void attachSlaveViews() {
        StoreBaseView topmostStoreView = getTopmostStoreView();
        for (PapyrusObject object : NSArray.safeArray(getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
                if (ownerView != null) {
                    ownerView.attachSlaveView(objectView);
                }
            }
        }
    }

    @Override
    public void bannerViewDidAppearPageAtIndex(BannerObjectView bannerView, int index) {
        final BannerPageView pageView = bannerView.getViewForPageAtIndex(index);
        if (pageView != null) {
            pageView.didAppearOnOwner();
        }
    }

    /**
     * A new page is built on each call, sized to the banner's bounds.
     */
    @Override
    public BannerPageView bannerViewGetPageViewForDisplayUnit(final BannerObjectView bannerView, final DisplayUnit displayUnit, final int index) {
        final BannerPageView pageView = new BannerPageView(getContext(), bannerView.getBounds());
        pageView.setDelegate(mDelegate);
        pageView.setOwner(bannerView);
        pageView.setLayout(mLayout);
        pageView.setIndex(index);
        pageView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        // Only units not yet extended are extended, and only for banners that extend data. The
        // page receives its display unit after the extension completes. A null unit is set
        // directly.
        if (displayUnit != null && bannerView.extendsData() && displayUnit.isExtended() == false) {
            pageView.extendDisplayUnit(displayUnit, bannerView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object parameter) {
                    pageView.setDisplayUnit(displayUnit, bannerView.getCatalog());
                    bannerView.didExtendDisplayUnitForPageViewAtIndex(pageView, index);
                }
            });
        } else {
            pageView.setDisplayUnit(displayUnit, bannerView.getCatalog());
        }
        return pageView;
    }

    /**
     * Nothing happens if the top section, the property or the named view is absent.
     */
    public void becomeFirstResponderWhenLoaded() {
        PapyrusTopSection topSection = getTopSection();
        String identifier = topSection != null ? topSection.valueForProperty("first-responder") : null;
        if (identifier != null) {
            UIView firstResponder = getObjectViewForIdentifier(identifier);
            if (firstResponder != null) {
                firstResponder.becomeFirstResponder();
            }
        }
    }

    public void configureScriptContext(final BKScriptContext context) {
        context.setObjectForKeyedSubscript("require", new JSFunction(context, "function") {
            public Object function(String name) {
                BKScriptContext _context = (BKScriptContext) getContext();

                String basePath = null;
                String moduleName = name;
                String modulePath = null;

                if (mCatalog.isEmbedded()) basePath = mCatalog.getAssetPath();
                else basePath = mCatalog.getResourcePath();

                modulePath = getScriptPathForModuleName(moduleName, mCatalog, _context);

                if (modulePath == null) {
                    if (!mCatalog.getName().equals("MainApp")) {
                        StoreCatalog catalog = getMainStore().getCatalogForIdentifier("MainApp"); // 디폴트 모듈

                        if (catalog.isEmbedded()) basePath = catalog.getAssetPath();
                        else basePath = catalog.getResourcePath();

                        modulePath = getScriptPathForModuleName(moduleName, catalog, _context);
                    }
                }

                if (modulePath != null) {
                    // modules are cached under their standardized path
                    String cacheKey = NSString.getStringByStandardizingPath(modulePath);

                    Object moduleObj = _context.getCachedModuleForKey(cacheKey);
                    if (moduleObj == null) {
                        PapyrusResourceLoader resourceLoader = getResourceLoader();
                        String moduleData = resourceLoader.getStringWithContentsOfFile(modulePath);
                        if (moduleData != null) {
                            if (NSString.getPathExtension(modulePath).toLowerCase().equals("json")) {
                                moduleObj = _context.evaluateJsonText(moduleData);
                            } else {
                                moduleObj = _context.evaluateScriptAtPath(moduleData, modulePath, moduleName);
                            }
                        }
                        if (moduleObj != null) {
                            HashMap __ENV__ = new HashMap();

                            String relPath = getRelativePathForScriptPath(modulePath, basePath);
                            __ENV__.put("path", relPath);
                            __ENV__.put("dir-path", NSString.getStringByDeletingLastPathComponent(relPath));
                            __ENV__.put("module", moduleName);
                            JSObjectUtils.setValueForKey(_context, moduleObj, "__ENV__", __ENV__);

                            _context.cacheModuleForKey(cacheKey, moduleObj);
                        }
                    }
                    return moduleObj;
                }
                return null;
            }
        });

        context.setObjectForKeyedSubscript("include", new JSFunction(context, "function") {
            public Object function(String name) {
                BKScriptContext _context = (BKScriptContext) getContext();

                String modulePath = getScriptPathForRelativePath(name, _context);
                if (modulePath != null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    String moduleData = resourceLoader.getStringWithContentsOfFile(modulePath);
                    if (moduleData != null) {
                        if (NSString.getPathExtension(modulePath).toLowerCase().equals("json")) {
                            return _context.evaluateJsonText(moduleData);
                        } else {
                            return _context.evaluateScriptAtPath(moduleData, modulePath);
                        }
                    }
                }
                return null;
            }
        });

        // the native fetch stays reachable so the wrapper below can add session headers
        context.setObjectForKeyedSubscript("__internal_fetch", context.getObjectForKeyedSubscript("fetch"));
        context.setObjectForKeyedSubscript("fetch", new JSFunction(context, "function") {
            public Object function(String url, HashMap<String, Object> params, HashMap<String, Object> options) {
                BKScriptContext _context = (BKScriptContext) getContext();

                ArrayList args = new ArrayList();
                HashMap _params = params;
                boolean includesSessionHeaders = NSDictionary.getBoolForKey(options, "includes-session-headers");
                if (includesSessionHeaders) _params = getFetchParamsAddingSessionHeaders(_params);

                args.add(url);
                if (_params != null) args.add(_params);

                return callWithArguments(_context, "__internal_fetch", args);
            }
        });

        context.setObjectForKeyedSubscript("read", new JSFunction(context, "function") {
            public Object function(String rootName, String path, HashMap<String, Object> options) {
                BKScriptContext _context = (BKScriptContext) getContext();
                return _context.createPromiseWithExecutor(new JSFunction(_context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext _context = (BKScriptContext) getContext();

                        PapyrusResourceLoader resourceLoader = getResourceLoaderForVariables(options);
                        String srcPath = getPathForRootPath(rootName, path);
                        if (srcPath != null) {
                            String srcText = resourceLoader.getStringWithContentsOfFile(srcPath);
                            if (srcText == null) srcText = BKFileManager.getStringWithContentsOfFile(srcPath);

                            _context.callWithArguments(resolve, NSArray.getArrayWithObjects(srcText));
                        } else {
                            _context.callWithArguments(reject, null);
                        }

                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        });

        context.setObjectForKeyedSubscript("write", new JSFunction(context, "function") {
            public Object function(String rootName, String path, String str) {
                BKScriptContext _context = (BKScriptContext) getContext();
                return _context.createPromiseWithExecutor(new JSFunction(_context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext _context = (BKScriptContext) getContext();

                        String distPath = getPathForRootPath(rootName, path);
                        String distDirPath = NSString.getStringByDeletingLastPathComponent(distPath);
                        if (!BKFileManager.directoryExistsAtPath(distDirPath)) {
                            BKFileManager.createDirectoryAtPath(distDirPath, true);
                        }
                        if (NSString.writeToFile(str, distPath, true)) {
                            _context.callWithArguments(resolve, NSArray.getArrayWithObjects(distPath));
                        } else {
                            _context.callWithArguments(reject, null);
                        }
                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        });

        context.setObjectForKeyedSubscript("exist", new JSFunction(context, "function") {
            public Object function(String rootName, String path) {
                BKScriptContext _context = (BKScriptContext) getContext();
                return _context.createPromiseWithExecutor(new JSFunction(_context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext _context = (BKScriptContext) getContext();

                        String srcPath = getPathForRootPath(rootName, path);
                        if (srcPath != null && (BKAssetManager.fileExistsAtPath(srcPath) || BKFileManager.fileExistsAtPath(srcPath))) {
                            _context.callWithArguments(resolve, NSArray.getArrayWithObjects(srcPath));
                        } else {
                            _context.callWithArguments(reject, null);
                        }
                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        });

        context.setObjectForKeyedSubscript("download", new JSFunction(context, "function") {
            public Object function(String srcStr, String rootName, String path, HashMap<String, Object> options) {
                BKScriptContext _context = (BKScriptContext) getContext();
                return _context.createPromiseWithExecutor(new JSFunction(_context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext _context = (BKScriptContext) getContext();

                        BKScriptDownloader downloader = new BKScriptDownloader(_context);

                        String distPath = getPathForRootPath(rootName, path);
                        String distDirPath = NSString.getStringByDeletingLastPathComponent(distPath);
                        if (!BKFileManager.directoryExistsAtPath(distDirPath)) {
                            BKFileManager.createDirectoryAtPath(distDirPath, true);
                        }
                        downloader.downloadFileAtURL(NSURL.getURLWithString(srcStr), distPath, options, new RunBlock() {
                            @Override
                            public void run(Object response) {
                                byte[] data = (byte[]) response;
                                if (data != null) {
                                    _context.callWithArguments(resolve, NSArray.getArrayWithObjects(distPath));
                                } else {
                                    _context.callWithArguments(reject, null);
                                }
                                releaseValue(resolve);
                                releaseValue(reject);
                            }
                        });
                    }
                });
            }
        });

        context.setObjectForKeyedSubscript("upload", new JSFunction(context, "function") {
            public Object function(String distStr, String srcPath, HashMap<String, Object> options) {
                BKScriptContext _context = (BKScriptContext) getContext();
                return _context.createPromiseWithExecutor(new JSFunction(_context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext _context = (BKScriptContext) getContext();

                        BKScriptUploader uploader = new BKScriptUploader(_context);

                        uploader.uploadFileToURL(NSURL.getURLWithString(distStr), srcPath, options, new RunBlock() {
                            @Override
                            public void run(Object response) {
                                byte[] data = (byte[]) response;
                                if (data != null) {
                                    _context.callWithArguments(resolve, NSArray.getArrayWithObjects(srcPath));
                                } else {
                                    _context.callWithArguments(reject, null);
                                }
                                releaseValue(resolve);
                                releaseValue(reject);
                            }
                        });
                    }
                });
            }
        });

        context.setObjectForKeyedSubscript("zip", new JSFunction(context, "function") {
            public Object function(String srcPath, String rootName, String path) {
                BKScriptContext _context = (BKScriptContext) getContext();
                return _context.createPromiseWithExecutor(new JSFunction(_context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext _context = (BKScriptContext) getContext();

                        String distPath = getPathForRootPath(rootName, path);
                        // As write() and download() do, the archive's folder is made first.
                        if (distPath != null) BKFileManager.createDirectoryAtPath(NSString.getStringByDeletingLastPathComponent(distPath), true);
                        if (distPath != null && ZipArchive.createZipFileAtPath(distPath, srcPath)) {
                            _context.callWithArguments(resolve, NSArray.getArrayWithObjects(distPath));
                        } else {
                            _context.callWithArguments(reject, null);
                        }
                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        });

        context.setObjectForKeyedSubscript("unzip", new JSFunction(context, "function") {
            public Object function(String srcPath, String rootName, String path) {
                BKScriptContext _context = (BKScriptContext) getContext();
                return _context.createPromiseWithExecutor(new JSFunction(_context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext _context = (BKScriptContext) getContext();

                        String distPath = getPathForRootPath(rootName, path);
                        if (distPath != null && ZipArchive.unzipFileAtPath(srcPath, distPath)) {
                            _context.callWithArguments(resolve, NSArray.getArrayWithObjects(distPath));
                        } else {
                            _context.callWithArguments(reject, null);
                        }
                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        });

        context.setObjectForKeyedSubscript("media", new JSFunction(context, "function") {
            public Object function(String dir, String filename, HashMap<String, Object> options) {
                BKScriptContext _context = (BKScriptContext) getContext();
                return _context.createPromiseWithExecutor(new JSFunction(_context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext _context = (BKScriptContext) getContext();

                        Object media = getScriptMediaForType(dir, filename, options, _context);
                        if (media != null) {
                            _context.callWithArguments(resolve, NSArray.getArrayWithObjects(media));
                        } else {
                            _context.callWithArguments(reject, null);
                        }
                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        });

        context.setObjectForKeyedSubscript("$data", getTemplateVariables());
        context.setObjectForKeyedSubscript("$env", getEnvironment());

        if (mDelegate instanceof StoreViewBaseController)
            context.setObjectForKeyedSubscript("controller", new StoreViewBaseController.Bridge(context, (StoreViewBaseController) mDelegate));
        context.setObjectForKeyedSubscript("view", new Bridge(context, this));
        if (getOwner() != null)
            context.setObjectForKeyedSubscript("owner", new PapyrusObjectView.Bridge(context, getOwner()));
    }

    public void deactivateScriptContext(final BKScriptContext context) {
        context.addOperation(new Runnable() {
            public void run() {
                StoreViewBaseController.Bridge controller = (StoreViewBaseController.Bridge) context.getObjectForKeyedSubscript("controller");
                if (controller != null) {
                    controller.deactivate();
                    context.releaseValue(controller);
                }
                Bridge view = (Bridge) context.getObjectForKeyedSubscript("view");
                if (view != null) {
                    view.deactivate();
                    context.releaseValue(view);
                }
                PapyrusObjectView.Bridge owner = (PapyrusObjectView.Bridge) context.getObjectForKeyedSubscript("owner");
                if (owner != null) {
                    owner.deactivate();
                    context.releaseValue(owner);
                }
                getScriptRuntime().removeContextDataForIdentifier(context.getIdentifier());
                context.deactivate();
                context.release();
            }
        });
    }

    public void detachDataBinding() {
        PapyrusTopSection topSection = getTopSection();
        ArrayList<String> bindingIds = null;
        if (topSection != null) {
            bindingIds = topSection.valuesForProperty("data-binding");
        }
        if (bindingIds != null && getDelegate() != null)
            getDelegate().storeViewDidRequestToDetachDataBinding(this, bindingIds);
    }

    public void detachSlaveViews() {
        StoreBaseView topmostView = getTopmostStoreView();
        for (PapyrusObject obj : NSArray.safeArray(getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) obj.getView();
            if (objectView != null && obj.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(obj.getOwner());
                if (ownerView != null) {
                    ownerView.detachSlaveView(objectView);
                }
            }
        }
    }

    public void cacheObjects() {
        mObjectCache = new ArrayList<PapyrusObject>();
        for (PapyrusObject obj : getReusableObjects()) {
            mObjectCache.add(obj);
        }
        for (PapyrusObject obj : NSArray.safeArray(mObjectCache)) {
            PapyrusObjectView objectView = (PapyrusObjectView) obj.getView();
            if (objectView != null && objectView.suspendsWhenReuse()) {
                objectView.suspend();
            }
        }
    }

    public boolean canOpenItem(StoreItem item) {
        return getBooksStorage().getItemForIdentifier(item.getIdentifier()).hasValidBook();
    }

    public boolean canPlayWithURLForMedia(Uri url, String label) {
        if (getDelegate() != null) {
            return getDelegate().storeViewCanPlayWithURLForMedia(url, label);
        }
        return false;
    }

    public boolean canUpdateItem(StoreItem item) {
        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        return getBooksStorage().canUpdateItem(booksItem);
    }

    public void cancelReloadingSubviews() {
        ArrayList<ContainerObjectView> reloadingViews = new ArrayList<ContainerObjectView>();
        for (ContainerObjectView containerView : mContainerViews) {
            if (containerView.reloadsWhenAppear()) {
                reloadingViews.add(containerView);
            }
        }
        if (mDelegate != null) {
            for (ContainerObjectView containerView : reloadingViews) {
                mDelegate.storeViewDidCancelReloadingView(this, containerView);
            }
        }
    }

    @Override
    public void cardViewDidAppearPageAtIndex(CardObjectView cardView, int index) {
        CardPageView pageView = cardView.getViewForPageAtIndex(index);
        if (pageView != null) {
            pageView.didAppearOnOwner();
        }
    }

    @Override
    public CardPageView cardViewGetPageViewForDisplayUnit(CardObjectView cardView, DisplayUnit displayUnit, int index) {
        CardPageView pageView = new CardPageView(getContext(), cardView.getBounds());
        pageView.setDelegate(getDelegate());
        pageView.setOwner(cardView);
        pageView.setLayout(mLayout);
        pageView.setIndex(index);
        pageView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        if (displayUnit != null && cardView.extendsData() && !displayUnit.isExtended()) {
            pageView.extendDisplayUnit(displayUnit, cardView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object result) {
                    pageView.setDisplayUnit(displayUnit, cardView.getCatalog());
                    cardView.didExtendDisplayUnitForPageViewAtIndex(pageView, index);
                }
            });
        } else {
            pageView.setDisplayUnit(displayUnit, cardView.getCatalog());
        }
        return pageView;
    }

    @Override
    public void cellViewDidSelectCell(CellObjectView cellView) {}

    @Override
    public StoreViewCell cellViewGetCellForDisplayUnit(CellObjectView cellView, DisplayUnit displayUnit) {
        StoreViewCell cell = new StoreViewCell(getContext(), cellView.getBounds());
        cell.setDelegate(getDelegate());
        cell.setOwner(cellView);
        cell.setLayout(mLayout);
        cell.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        if (displayUnit != null && cellView.extendsData() && !displayUnit.isExtended()) {
            cell.extendDisplayUnit(displayUnit, cellView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object result) {
                    cell.setDisplayUnit(displayUnit, cellView.getCatalog());
                    cellView.didExtendDisplayUnitForCell(cell);
                }
            });
        } else {
            cell.setDisplayUnit(displayUnit, cellView.getCatalog());
        }
        return cell;
    }

    public boolean containsItemInDownloadQueue(StoreItem item) {
        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        return getBooksStorage().containsItemInDownloadQueue(booksItem);
    }

    public boolean containsItemInPurchasedProducts(StoreItem item, boolean useSyntheticsIdentifier) {
        if (mDelegate != null) {
            return mDelegate.storeViewContainsItemInPurchasedProducts(this, item, useSyntheticsIdentifier);
        }
        return getMainStore().containsItemInPurchasedProducts(item, useSyntheticsIdentifier);
    }

    public boolean containsItemsForProductInBookcase(StoreProduct product, String bookcase) {
        for (String itemIdentifier : NSArray.safeArray(product.getItems())) {
            if (!getBookcaseStorage().containsItemForIdentifier(itemIdentifier, bookcase)) {
                return false;
            }
        }
        return true;
    }

    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean useSyntheticsIdentifier) {
        if (mDelegate != null) {
            return mDelegate.storeViewContainsItemsForProductInPurchasedProducts(this, product, useSyntheticsIdentifier);
        }
        return getMainStore().containsItemsForProductInPurchasedProducts(product, useSyntheticsIdentifier);
    }

    public void didActivateObjects() {
        attachSlaveViews();
        attachDataBinding();
        scheduleToReloadSubviews();
        updateStatus();

        // Load actions and scripts run unless suppressed. Suppression covers a single activation
        // only.
        if (!mSuppressActionWhenLoading) {
            performActionWhenLoaded();
            performScriptWhenLoaded();
        }

        // Cleared unconditionally so the next activation runs its load actions.
        mSuppressActionWhenLoading = false;
    }

    public void didAppear() {
        // Registers this view as the script context data for mContextIdentifier. didDisappear
        // resets that context later.
        getScriptRuntime().setContextDataForIdentifier(mContextIdentifier, this);

        mAppeared = true;
    }

    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> data) {
        performActionWhenDataChanged(identifier, data);
        performScriptWhenDataChanged(identifier, data);
    }

    @Override
    public void didClickButtonAtIndex(int index, int tag) {
        // Only buttons of the action prompt are handled here
        if (tag == 9999) {
            PapyrusPromptButton button = mActionPrompt.getButtonAtIndex(index);

            if (button != null) {
                // The button and its params are taken now, because mActionPrompt is cleared right
                // after scheduling.
                PapyrusDataActionParams params = new PapyrusDataActionParams(button.getParams());

                // Runs 10 ms later, after the click handling returns. It is skipped if the view
                // disappeared meanwhile.
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisappeared) {
                            performAction(button.getAction(), params);

                            // The action runs before the popup or bottom sheet is closed.
                            if (params.boolValueForProperty("close-popup", false))
                                dismissPopupView();

                            if (params.boolValueForProperty("close-bottom-sheet", false))
                                dismissBottomSheetView();
                        }
                    }
                });
            }

            // The prompt is released whether or not a button existed at the index.
            mActionPrompt = null;
        }
    }

    /**
     * Mirrors didActivateObjects: bindings and pending reloads are torn down before the unload
     * hooks. Unload hooks are never suppressed.
     */
    public void didDeactivateObjects() {
        detachSlaveViews();
        detachDataBinding();
        cancelReloadingSubviews();

        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    public void didDisappear() {
        // Reset of the script context is deferred 10 ms and done only if mDisappeared is still
        // true then.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                if (mDisappeared)
                    resetScriptContext();
            }
        });

        if (mDownloadingTimer != null) {
            stopDownloadingTimer();
        }

        mTopmostView = null;
        mDisappeared = true;
    }

    public void didFinishExtendJobs(final RunBlock handler) {
        // Runs on the main thread. The caller's handler runs first, then any queued post-extend
        // handler exactly once.
        BaseKit.performBlockOnMainThread((new Runnable() {
            @Override
            public void run() {
                handler.run(null);

                if (mPostExtendHandler != null) {
                    mPostExtendHandler.run(null);
                }

                mPostExtendHandler = null;
                // Cleared last, so the view still reports extending while both handlers run.
                mExtendingDisplayUnit = false;
            }
        }));
    }

    public void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        // Navigation actions with no explicit display-unit default to this view's unit; a value
        // already present is kept.
        if ((action.equals("detail") ||
             action.equals("page") ||
             action.equals("popup") ||
             action.equals("bottom-sheet")) && mDisplayUnit != null) {
            Object displayUnitIdentifier = params.valueForProperty("display-unit");

            if (displayUnitIdentifier == null) {
                params.setValueForProperty("display-unit", mDisplayUnit.getIdentifier());
            }
        }

        if (mDelegate != null) {
            mDelegate.storeViewDidFireAction(this, action, dispatcher, params);
        }
    }

    // Tries the image callbacks the object view may have, in order of preference
    public void didLoadCoverImage(UIImage image, PapyrusObjectView objectView) {
        try {
            // The first callback that exists and returns normally wins. Missing methods and
            // exceptions thrown by the callback both fall through to the next one. If none
            // succeeds, the image is dropped silently.
            objectView.getClass().getMethod("didLoadImageWithName", UIImage.class, String.class).invoke(objectView, image, null);
            return;
        } catch (Exception e) {
        }

        try {
            objectView.getClass().getMethod("didLoadImage", UIImage.class).invoke(objectView, image);
            return;
        } catch (Exception e) {
        }

        try {
            objectView.getClass().getMethod("setImage", UIImage.class).invoke(objectView, image);
        } catch (Exception e) {
        }
    }

    /**
     * Same fallback order as didLoadCoverImage.
     */
    public void didLoadIconImage(UIImage image, PapyrusObjectView objectView) {
        try {
            objectView.getClass().getMethod("didLoadImageWithName", UIImage.class, String.class).invoke(objectView, image, null);
            return;
        } catch (Exception e) {
        }

        try {
            objectView.getClass().getMethod("didLoadImage", UIImage.class).invoke(objectView, image);
            return;
        } catch (Exception e) {
        }

        try {
            objectView.getClass().getMethod("setImage", UIImage.class).invoke(objectView, image);
        } catch (Exception e) {
        }
    }

    public void didResume() {
        // Changes that arrived while suspended are replayed here. The map holds one entry per
        // identifier, and HashMap gives no replay order.
        for (String identifier: mDeferredBindingData.keySet()) {
            HashMap<String,Object> data = mDeferredBindingData.get(identifier);
            didChangeBindingDataForIdentifier(identifier, data);
        }

        // Cleared only after replay; the suspended flag is lowered last.
        mDeferredBindingData.clear();
        mSuspended = false;
    }

    public void didSuspend() {
        mSuspended = true;
    }

    public void discardCaches() {
        for (ContainerObjectView containerView: mContainerViews) {
            containerView.discardCaches();
        }
    }

    public void dismissBottomSheetView() {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToDismissBottomSheetView(this);
        }
    }

    public void dismissPopupView() {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToDismissPopupView(this);
        }
    }

    public void extendDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog, final RunBlock handler) {
        // Set before any work starts. mCancelExtending is reset so a cancel from an earlier run
        // cannot suppress this one.
        mExtendingDisplayUnit = true;
        mCancelExtending = false;

        // Three paths. A downloadable unit with a data-url fetches JSON in the background and
        // merges it. A downloadable unit without one queries the store by identifier. Any other
        // unit is extended directly.
        if (displayUnit.isDataDownloadable()) {
            HashMap<String,Object> dataDict = displayUnit.getDataDict();
            final Uri dataURL = NSDictionary.getURLForKey(dataDict, "data-url");

            if (dataURL != null) {
                BaseKit.performBlockInBackground(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String,Object> distDataDict = (HashMap<String,Object>)BKJsonParser.parseContentsOfURL(dataURL);
                        // A failed or empty parse leaves the data dict as it was; extension still
                        // proceeds.
                        if (distDataDict != null)
                            displayUnit.appendDataDict(distDataDict);

                        MainStore mainStore = getMainStore();
                        mainStore.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                // When cancelled, neither the handler nor mPostExtendHandler runs,
                                // and mExtendingDisplayUnit is not cleared here.
                                if (!mCancelExtending) {
                                    didFinishExtendJobs(handler);
                                }
                            }
                        });
                    }
                });
            } else {
                getMainStore().queryDisplayUnitForIdentifierOfCatalog(displayUnit.getIdentifier(), catalog, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        DisplayUnit distDisplayUnit = (DisplayUnit)param;

                        if (distDisplayUnit != null) {
                            displayUnit.updateDisplayUnit(distDisplayUnit);
                        }

                        getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                if (!mCancelExtending) {
                                    didFinishExtendJobs(handler);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                @Override
                public void run(Object param) {
                    if (!mCancelExtending) {
                        didFinishExtendJobs(handler);
                    }
                }
            });
        }
    }

    public void freezeWithMessage(String message) {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToFreezeWithMessage(this, message);
        }
    }

    public String getAgoStringFromDate(Date date) {
        final long msToSecond = 1000;
        final long secondToMinutes = 60;
        final long minutesToHours = 60;
        final long hoursToDays = 24;

        // Elapsed seconds since date: getTimeIntervalSinceNow is negative for a past date and is
        // divided by 1000 here. A date 7,500 s ago gives days 0, hours 2 and minutes 125, so the
        // hours branch is taken.
        long diff = -(NSDate.getTimeIntervalSinceNow(date) / msToSecond);
        int days = (int)(diff / (minutesToHours * secondToMinutes * hoursToDays));
        int hours = (int)(diff / (minutesToHours * secondToMinutes));
        int minutes = (int)(diff / (secondToMinutes));

        // Days counts whole 86,400 s spans, but the yesterday test compares calendar year, month
        // and day. So 30 hours ago shows the yesterday format only if it falls on yesterday's
        // date. The year appears only when the year differs from yesterday's year.
        if (days > 0) {
            Calendar calendar = NSCalendar.getCurrentCalendar();
            int unitFlags = NSCalendar.CalendarUnitYear | NSCalendar.CalendarUnitMonth | NSCalendar.CalendarUnitDay;
            NSDateComponents components = NSCalendar.getComponentsFromDate(calendar, unitFlags, date);
            NSDateComponents yesterdayComponents = NSCalendar.getComponentsFromDate(calendar, unitFlags, NSDate.yesterday());

            if (NSDateComponents.isEqual(components, yesterdayComponents)) {
                return getStringFromDate(date, BKResources.getLocalizedString(R.string.label_ago_yesterday, "어제 a h:mm"), NSLocale.getCurrentLocale(), false);
            } else if (components.year != yesterdayComponents.year) {
                return getStringFromDate(date, BKResources.getLocalizedString(R.string.label_ago_years, "yyyy년 MM월 dd일 a h:mm"), NSLocale.getCurrentLocale(), false);
            } else {
                return getStringFromDate(date, BKResources.getLocalizedString(R.string.label_ago_days, "MM월 dd일 a h:mm"), NSLocale.getCurrentLocale(), false);
            }
        } else if (hours > 0 && hours < 24) {
            if (hours > 1)
                return String.format(BKResources.getLocalizedString(R.string.label_ago_hours, "%d시간 전"), hours);
            else
                return BKResources.getLocalizedString(R.string.label_ago_1_hour, "1시간 전");
        } else if (minutes >= 0 && minutes < 60) {
            if (minutes > 1)
                return String.format(BKResources.getLocalizedString(R.string.label_ago_minutes, "%d분 전"), minutes);
            else
                return BKResources.getLocalizedString(R.string.label_ago_1_minute, "1분 전");
        } else {
            return BKResources.getLocalizedString(R.string.label_ago_invalid, "알 수 없음");
        }
    }

    /**
     * Requires a delegate: these getters dereference mDelegate directly, unlike the null-checked
     * forwarders.
     */
    public String getAppID() {
        return mDelegate.getAppIDForStoreView(this);
    }

    public AppSettings getAppSettings() {
        return mDelegate.getAppSettingsForStoreView(this);
    }

    public String getAppVersion() {
        return mDelegate.getAppVersionForStoreView(this);
    }

    public ArticleStore getArticleStore() {
        return mDelegate.getArticleStoreForStoreView(this);
    }

    public String getBasePathForObjectView(PapyrusObjectView objectView) {
        // Root defaults to catalog; an empty dir-path is treated like a missing one.
        String rootPath = objectView.valueForProperty("root-path", "catalog");
        String dirPath = objectView.valueForProperty("dir-path", null);

        if (dirPath != null && dirPath.length() > 0) {
            return getPathForRootPath(rootPath, dirPath);
        } else {
            return getPathForRootPath(rootPath, null);
        }
    }

    public BookcaseStorage getBookcaseStorage() {
        return mDelegate.getBookcaseStorageForStoreView(this);
    }

    public MyBooksStorage getBooksStorage() {
        return mDelegate.getBooksStorageForStoreView(this);
    }

    public PapyrusObjectView getCachedViewForObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        // Iterates a copy because mObjectCache.remove inside the loop would otherwise break
        // iteration of the live list.
        final ArrayList<PapyrusObject> cachedObjects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjectCache));

        for (PapyrusObject distObject: cachedObjects) {
            if (distObject.getType().equals(object.getType())) {
                PapyrusObjectView distView = (PapyrusObjectView)distObject.getView();

                if (distView != null && distView.isEqualToObject(object)) {
                    // A cached view is detached from its old parent and taken out of the cache, so
                    // each cached view is handed out at most once.
                    distView.removeFromSuperview();
                    distView.replaceObject(object, objectHelper);
                    mObjectCache.remove(distObject);

                    return distView;
                }
            }
        }

        return null;
    }

    public PapyrusObjectView getCachedViewForObject(PapyrusObject object, PapyrusSbmlView delegate, PapyrusObjectHelper objectHelper) {
        PapyrusObjectView view = getCachedViewForObject(object, objectHelper);

        if (view != null) {
            view.setDelegate(delegate);
            // Delegate and owner are rebound only on a cache hit; a miss returns null untouched.
            view.setOwner(this);
        }

        return view;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String subcatalogIdentifier) {
        DisplayUnit displayUnit = getCatalog().getCategoryForIdentifier(identifier);
        String catalogIdentifier = getCatalog().getIdentifier();
        
        // The subcatalog is searched only when the main catalog has no match. If the main catalog
        // matched, or no subcatalog was given, the subcatalog identifier becomes the main
        // catalog's identifier.
        if (displayUnit == null && subcatalogIdentifier != null) {
            displayUnit = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalogIdentifier);
        } else {
            subcatalogIdentifier = catalogIdentifier;
        }
        
        // With no match anywhere, a placeholder category is built that declares its own SBML. It
        // carries whichever catalog identifier was settled on above.
        if (displayUnit == null) {
            HashMap<String,Object> dataDict = new HashMap<String,Object>() {
                {
                    put("id", identifier);
                    put("has-own-sbml", "yes");
                }
            };
            
            displayUnit = new DisplayUnit(identifier, "category", subcatalogIdentifier, dataDict);
        }

        return displayUnit;
    }

    public StoreCatalogBaseView getContainingCatalogView() {
        if (mDelegate != null)
            return mDelegate.getContainingCatalogViewForStoreView(this);
        else
            return null;
    }

    public String getContainingSubview() {
        if (mDelegate != null)
            return mDelegate.getContainingSubViewForStoreView(this);
        else
            return null;
    }

    public String getContextIdentifier() {
        return mContextIdentifier;
    }

    public String getCurrencyStringFromNumber(float number, NSLocale locale, int fractionDigits) {
        return "";
    }

    public Date getDateFromString(String value, String dateFormat, NSLocale locale, NSTimeZone timeZone) {
        final NSDateFormatter formatter = NSDateFormatter.getSharedFormatterForIdentifier(getAppID());
        Date retDate;

        // The formatter is shared per app ID and mutated here, so format, locale, zone and parse
        // must run under one lock. A null locale or zone keeps whatever the previous caller set.
        synchronized (formatter) {
            formatter.setDateFormat(dateFormat);

            if (locale != null)
                formatter.setLocale(locale);

            if (timeZone != null)
                formatter.setTimeZone(timeZone);

            retDate = formatter.getDateFromString(value);
            return retDate;
        }
    }

    public ArrayList<PapyrusLabel> getDateLabels() {
        return mDateLabels;
    }

    public String getDecimalFromNumber(float number, int fractionDigits) {
        // Grouping with up to three fraction digits, for example 1234.5678 gives 1,234.568. A set
        // digit count is used as the minimum number of fraction digits.
        DecimalFormat format = new DecimalFormat("#,##0.###");
        // Integer.MAX_VALUE - 1 is the default that labels pass when no digit count is set.
        if (fractionDigits != BaseKit.NotFound) {
            format.setMinimumFractionDigits(fractionDigits);
        }
        return format.format(number);
    }

    public UIView getDefaultCoverView() {
        // Created on first request and reused afterwards.
        if (mDefaultCoverView == null)
            mDefaultCoverView = getPseudoCoverView();

        return mDefaultCoverView;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public ArrayList<BKGeometry.BKDirection> getDirectionsForKeyCode(int keyCode) {
        // A diagonal key yields two directions, for example DPAD_UP_LEFT gives Left then Up.
        // Unrelated keys give an empty list.
        ArrayList<BKGeometry.BKDirection> directions = new ArrayList<BKGeometry.BKDirection>();

        // 좌측 (DPAD_LEFT)
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP_LEFT) {
            directions.add(BKGeometry.BKDirection.Left);
        }

        // 우측 (DPAD_RIGHT)
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP_RIGHT) {
            directions.add(BKGeometry.BKDirection.Right);
        }

        // 위쪽 (DPAD_UP)
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP_RIGHT) {
            directions.add(BKGeometry.BKDirection.Up);
        }

        // 아래쪽 (DPAD_DOWN)
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN_LEFT) {
            directions.add(BKGeometry.BKDirection.Down);
        }

        // 중앙 (DPAD_CENTER)
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            directions.add(BKGeometry.BKDirection.Center);
        }

        return directions;
    }

    public DisplayUnit getDisplayUnit() {
        return mDisplayUnit;
    }

    public ArrayList<Object> getDownloadButtonsForFilename(String filename, String baseDir) {
        return getObjectForKeyWithFilename("downloadButton", filename, baseDir);
    }

    public ArrayList<Object> getDownloadButtonsForItemIdentifier(String itemIdentifier) {
        return getObjectForKeyWithItemIdentifier("downloadButton", itemIdentifier);
    }

    public ArrayList<Object> getDownloadLabelsForFilename(String filename, String baseDir) {
        return getObjectForKeyWithFilename("downloadLabel", filename, baseDir);
    }

    public ArrayList<Object> getDownloadLabelsForItemIdentifier(String itemIdentifier) {
        return getObjectForKeyWithItemIdentifier("downloadLabel", itemIdentifier);
    }

    public double getDurationForTimeSource(String timeSource) {
        if (mDelegate != null)
            return mDelegate.storeViewGetDurationForTimeSource(this, timeSource);
        else
            return 0;
    }

    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> env = new HashMap<String,String>();
        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        String appId = null, appVersion = null;

        // Values from the delegate take precedence; the host app info is used only when the
        // delegate returns null.
        if (getAppID() != null) {
            appId = getAppID();
        } else {
            appId = appInfo.getAppID();
        }

        if (getAppVersion() != null) {
            appVersion = getAppVersion();
        } else {
            appVersion = appInfo.getAppVersion();
        }

        String language = NSLocale.getCurrentLocale().getLanguageCode();

        env.put("APP_ID", appId);
        env.put("APP_VERSION", appVersion);

        env.put("HOST_APP_ID", appInfo.getAppID());
        env.put("HOST_APP_VERSION", appInfo.getAppVersion());

        // mCatalog must be set before the environment is built.
        env.put("CATALOG_NAME", mCatalog.getName());

        if (mCatalog.getAppID() != null) {
            env.put("CATALOG_APP_ID", mCatalog.getAppID());
        }

        if (mCatalog.getVersion() != null) {
            env.put("CATALOG_VERSION", mCatalog.getVersion());
        }

        env.put("OS", "Android");
        env.put("LANGUAGE", language);
        env.put("STORE", getMainStore().getDefaultStore());
        env.put("CONTEXT", mContextIdentifier);

        if (BaseKit.usesSandbox()) {
            env.put("SANDBOX", "yes");
        }

        if (BaseKit.isDesktopModeEnabled()) {
            env.put("DESKTOP_MODE", "yes");
        }

        env.put("ORIENTATION", isLandscape() ? "landscape" : "portrait");
        env.put("MINIMIZED", isMinimized() ? "yes" : "no");
        env.put("FLOATING", isFloating() ? "yes" : "no");

        env.put("LOGGED_IN", getMainCloud().isLoggedIn() ? "yes" : "no");
        env.put("ADULT_STATUS", getMainStore().isAdultVerified() ? "verified" : "unknown");
        env.put("NETWORK_STATUS", getNetworkStatus());

        if (mLayout != null)
            env.put("LAYOUT", mLayout);

        // Later putAll calls override earlier keys. Delegate values can replace the built-in ones,
        // and the current-date keys, added last, win over everything.
        if (mDelegate != null)
            env.putAll(mDelegate.getEnvironmentForStoreView(this));

        if (mDisplayUnit != null)
            env.putAll(getEnvironmentForDisplayUnit(mDisplayUnit));

        if (getMainStore().hasMemberships())
            env.putAll(getEnvironmentForMemberships());

        if (getMainStore().hasPoints())
            env.putAll(getEnvironmentForPoints());

        env.putAll(getEnvironmentForCurrentDate());
        return env;
    }

    public HashMap<String,String> getEnvironmentForCurrentDate() {
        HashMap<String,String> dict = new HashMap<String,String>();
        Calendar calendar = Calendar.getInstance();
        Date currentDate = new Date();

        long timestamp = NSDate.getTimeIntervalSince1970(currentDate);
        String[] weekdays = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

        dict.put("YEAR", NSString.getStringWithInteger(calendar.get(Calendar.YEAR)));
        // Calendar.MONTH is zero-based, hence +1 for 1 to 12. HOUR_OF_DAY is the 24-hour field, 0 to 23.
        dict.put("MONTH", NSString.getStringWithInteger(calendar.get(Calendar.MONTH)+1));
        dict.put("DAY", NSString.getStringWithInteger(calendar.get(Calendar.DATE)));
        dict.put("HOUR", NSString.getStringWithInteger(calendar.get(Calendar.HOUR_OF_DAY)));
        dict.put("MINUTE", NSString.getStringWithInteger(calendar.get(Calendar.MINUTE)));
        dict.put("SECOND", NSString.getStringWithInteger(calendar.get(Calendar.SECOND)));
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so minus one indexes the weekday array.
        dict.put("WEEKDAY", weekdays[calendar.get(Calendar.DAY_OF_WEEK)-1]);
        dict.put("TIMESTAMP", NSString.getStringWithInteger(timestamp));

        return dict;
    }

    /**
     * Flags are only ever set to "yes". A missing or empty date leaves the key absent instead of
     * writing "no". Dates must be in yyyy-MM-dd form.
     */
    public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String,String> environment = new HashMap<>();

        environment.put("DISPLAY_UNIT", displayUnit.getIdentifier());

        String seriesPublishedAt = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series.published-at", "");
        if (seriesPublishedAt.length() > 0) {
            if (mCatalog.isNewlyDate(getDateFromString(seriesPublishedAt, "yyyy-MM-dd", null,null)))
                environment.put("SERIES.NEWLY_PUBLISHED", "yes");
        }

        String seriesUpdatedAt = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series.updated-at", "");
        if (seriesUpdatedAt.length() > 0) {
            if (mCatalog.isNewlyDate(getDateFromString(seriesUpdatedAt, "yyyy-MM-dd", null,null)))
                environment.put("SERIES.NEWLY_UPDATED", "yes");
        }

        String itemPublishedAt = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item.published-at", "");
        if (itemPublishedAt.length() > 0) {
            if (mCatalog.isNewlyDate(getDateFromString(itemPublishedAt, "yyyy-MM-dd", null, null)))
                environment.put("ITEM.NEWLY_PUBLISHED", "yes");
        }

        // The item identifier itself becomes a key, so it shares one map with the fixed flag names
        // above.
        if (NSDictionary.getBoolForKey(displayUnit.getDataDict(), "item.valid")) {
            String itemIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item.id", "");
            if (itemIdentifier.length() > 0)
                environment.put(itemIdentifier, "valid");
        }

        return environment;
    }

    public HashMap<String,String> getEnvironmentForMemberships() {
        HashMap<String,String> environment = new HashMap<>();
        // Every subscription gets an entry, valid or invalid, so a missing key means the
        // membership is unknown to the store.
        for (String key : getMainStore().getSubscriptionList().keySet()) {
            SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionList().get(key);
            environment.put(key, subscriptionInfo.isValid() ? "valid" : "invalid");
        }
        return environment;
    }

    public HashMap<String,String> getEnvironmentForPoints() {
        HashMap<String,String> environment = new HashMap<>();
        for (String key : getMainStore().getPointsList().keySet()) {
            PointsInfo pointsInfo = getMainStore().getPointsList().get(key);
            environment.put(key, pointsInfo.isActivated() ? "activated" : "inactivated");
        }
        return environment;
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView view) {
        return getEnvironment();
    }

    public double getExpireTimeForTimeSource(String timeSource) {
        // Without a delegate the expire time is 0.
        if (mDelegate != null)
            return mDelegate.storeViewGetExpireTimeForTimeSource(this, timeSource);

        return 0;
    }

    /**
     * Only the first item of the product is consulted. A cloud item takes precedence, and purchase
     * info is only looked up when there is none.
     */
    public Date getExpiredDateForProduct(StoreProduct product) {
        String itemIdentifier = NSArray.safeArray(product.getItems()).size() > 0 ?
                product.getItems().get(0) :
                null;
        CloudItem cloudItem = itemIdentifier != null ?
                getMainCloud().getItemForIdentifier(itemIdentifier) :
                null;
        PurchaseInfo purchaseInfo = (cloudItem == null) ?
                getMainStore().getPurchaseInfoForProduct(product) :
                null;

        if (cloudItem != null)
            return cloudItem.getExpiredDate();

        if (purchaseInfo != null)
            return purchaseInfo.getExpiredDate();

        return null;
    }

    public ArrayList<Object> getExpiredDateLabelsForMembership(String membershipIdentifier) {
        return getObjectForKeyWithMembershipIdentifier("expiredDateLabel", membershipIdentifier);
    }

    public ArrayList<Object> getExpiredDateLabelsForProductForProductIdentifier(String productIdentifier) {
        return getObjectForKeyWithProductIdentifier("expiredDateLabel", productIdentifier);
    }

    public ArrayList<Object> getExpiredViewForMembershipIdentifier(String membershipIdentifier) {
        return getObjectForKeyWithMembershipIdentifier("expiredView", membershipIdentifier);
    }

    public ArrayList<Object> getExpiredViewForProductIdentifier(String productIdentifier) {
        return getObjectForKeyWithProductIdentifier("expiredView", productIdentifier);
    }

    public ArrayList<Object> getExpiryLabelForMembershipIdentifier(String membershipIdentifier) {
        return getObjectForKeyWithMembershipIdentifier("expiryLabel", membershipIdentifier);
    }

    public ArrayList<Object> getExpiryLabelsForProductForProductIdentifier(String productIdentifier) {
        return getObjectForKeyWithProductIdentifier("expiryLabel", productIdentifier);
    }

    /**
     * Counts are totals, not remainders, and each branch picks the largest unit that fits. For
     * example, 90000 seconds gives days 1 and hours 25, so the result is "25 hours"; 300000
     * seconds gives hours 83, because days must exceed 3. Zero or negative seconds (a past date)
     * fall through to the expired text.
     */
    public String getExpiryStringFromDate(Date date) {
        // Get difference between now and given date in seconds
        long seconds = NSDate.getTimeIntervalSinceNow(date) / 1000L;
        int days = (int)(seconds/86400);
        int hours = (int)(seconds/3600);
        int minutes = (int)(seconds/60);

        String format;
        if (days > 3) {
            format = BKResources.getLocalizedString(R.string.label_expiry_days, "%d일 남음");
            return String.format(format, days);
        }

        if (hours > 1) {
            format = BKResources.getLocalizedString(R.string.label_expiry_hours, "%d시간 남음");
            return String.format(format, hours);
        }

        // For example, 5400 seconds gives hours 1 and minutes 90, which returns the fixed one-hour
        // text rather than "90 minutes".
        if (hours == 1 && minutes > 30)
            return BKResources.getLocalizedString(R.string.label_expiry_1_hour, "1시간 남음");

        if (minutes > 0) {
            format = BKResources.getLocalizedString(R.string.label_expiry_minutes, "%d분 남음");
            return String.format(format, minutes);
        }

        // Under a minute but still in the future is rounded up to one minute, so only a past date
        // reads as expired.
        if (seconds > 0)
            return BKResources.getLocalizedString(R.string.label_expiry_1_minute, "1분 남음");

        return BKResources.getLocalizedString(R.string.label_expired, "기간 만료");
    }

    /**
     * Both the params and the headers are copied into new maps, so the caller's top-level maps are
     * not modified.
     */
    public HashMap<String,Object> getFetchParamsAddingSessionHeaders(HashMap<String,Object> params) {
        HashMap<String,Object> fetchParams = new HashMap<>(NSDictionary.safeDictionary(params));
        HashMap<String,Object> headers = new HashMap<>(NSDictionary.safeDictionary(NSDictionary.getDictionaryForKey(params, "headers")));

        String deviceIdentifier = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = UIDevice.getCurrentDevice().getType();
        String osVersion = UIDevice.getCurrentDevice().getSystemVersion();
        String appIdentifier = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = PapyrusSbmlView.getSbmlVersion();

        // Add device and app info
        headers.put("Device-Identifier", deviceIdentifier);
        headers.put("Device-Type", deviceType);
        headers.put("OS-Version", osVersion);
        headers.put("App-Identifier", appIdentifier);
        headers.put("App-Version", appVersion);
        headers.put("Sbml-Version", sbmlVersion);

        // Add session info
        if (getMainCloud().getSession() != null)
            headers.put("Session-Key", getMainCloud().getSession().getSessionKey());

        fetchParams.put("headers", headers);

        return fetchParams;
    }

    public StoreFileStorage getFileStorage() {
        // Requires a delegate. Unlike the time-source and relay-server lookups, the service
        // getters here do not check for null.
        return mDelegate.getFileStorageForStoreView(this);
    }

    /**
     * Resolution order is this view's own loader, then the topmost view's, then the catalog's. The
     * identity check stops the topmost view from recursing into itself.
     */
    public PapyrusFontLoader getFontLoader() {
        if (mFontLoader == null) {
            if (mTopmostView != null && mTopmostView != this)
                return mTopmostView.getFontLoader();
            return mCatalog.getFontLoader();
        }
        return mFontLoader;
    }

    @Override
    public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView view) {
        return getFontLoader();
    }

    public HashMap<String,Object> getFormDataForIdentifier(String identifier)
    {
        // The first container returning non-null form data wins, so container order decides
        // between duplicate identifiers.
        for (ContainerObjectView containerView : mContainerViews) {
            HashMap<String,Object> formData = containerView.getFormDataForIdentifier(identifier);
            if (formData != null)
                return formData;
        }
        return null;
    }

    /**
     * Frame and center are converted into the inner scroll view's coordinates when one exists.
     * Bounds are already in the view's own space, so they are not converted. Unknown types return
     * null.
     */
    public Object getGeometryForType(String type, PapyrusObjectView objectView) {
        if (type.equals("frame")) {
            if (objectView != null) {
                UIScrollView innerScrollView = getInnerScrollView();
                return innerScrollView != null ?
                        UIView.convertRect(objectView.getFrame(), (View)objectView.getParent(), innerScrollView) :
                        objectView.getFrame();
            }
            return getFrame();
        }

        if (type.equals("bounds")) {
            return (objectView != null) ? objectView.getBounds() : getBounds();
        }

        if (type.equals("center")) {
            if (objectView != null) {
                UIScrollView innerScrollView = getInnerScrollView();
                return innerScrollView != null ?
                        UIView.convertPoint(objectView.getCenter(), (View)objectView.getParent(), innerScrollView) :
                        objectView.getCenter();
            }
            return getCenter();
        }

        return null;
    }


    /**
     * Nested containers are searched before the equality check, so the deepest host is returned.
     * This view is returned only when one of its direct containers matches.
     */
    public StoreBaseView getHostViewForObjectView(ContainerObjectView containerView)
    {
        for (ContainerObjectView tempContainerView : mContainerViews) {
            StoreBaseView storeBaseView = tempContainerView.getHostViewForObjectView(containerView);
            if (storeBaseView != null)
                return storeBaseView;
            if (tempContainerView.isEqualToObjectView(containerView))
                return this;
        }
        return null;
    }

    public byte[] getImageRepresentationForFormat(String format, UIImage image, float quality) {
        // Format names are matched case-sensitively, and quality applies only to JPEG. Any other
        // format returns the raw bitmap bytes.
        if (format.equals("jpg") || format.equals("jpeg")) {
            return UIImage.getImageJPEGRepresentation(image, quality);
        } else if (format.equals("png")) {
            return UIImage.getImagePNGRepresentation(image);
        }
        return NSData.getDataFromByteBuffer(image.getBitmapBytes());
    }

    public ArrayList<PapyrusLabel> getInfoLabelsForType(String type) {
        // Returns null for a type with no labels registered.
        return mInfosDict.get(type);
    }

    /**
     * The base view has no inner scroll view, so geometry stays in local coordinates unless a
     * subclass overrides this.
     */
    public UIScrollView getInnerScrollView() { return null; }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView view) {
        return null;
    }

    public String getLayout() { return mLayout; }

    public MainAnalytics getMainAnalytics() { return mDelegate.getMainAnalyticsForStoreView(this); }

    public MainCloud getMainCloud() {
        return mDelegate.getMainCloudForStoreView(this);
    }

    public MainStore getMainStore() {
        return mDelegate.getMainStoreForStoreView(this);
    }

    public MainTracker getMainTracker() { return mDelegate.getMainTrackerForStoreView(this); }

    public ArrayList<Object> getMediaButtonsForURL(Uri url) { return getObjectForKeyWithURL("mediaButton", url); }

    public ArrayList<Object> getMediaLabelsForURL(Uri url) { return getObjectForKeyWithURL("mediaLabel", url); }

    public ArrayList<Object> getMediaProgressViewsForURL(Uri url) {
        return getObjectForKeyWithURL("mediaProgressView", url);
    }

    public PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {
        // Without a delegate there is no relay server, and null is returned.
        if (mDelegate != null)
            return mDelegate.storeViewGetMediaRelayServerForBasePath(this, basePath);
        return null;
    }

    public ArrayList<Object> getMediaSlidersForURL(Uri url) { return getObjectForKeyWithURL("mediaSlider", url); }

    public ArrayList<Object> getMembershipNumberLabelsForMembershipIdentifier(String membershipIdentifier) {
        return getObjectForKeyWithMembershipIdentifier("membershipNumberLabel", membershipIdentifier);
    }

    public String getModuleForSubcatalogOfCatalog(StoreCatalog catalog, String subcatalog)
    {
        DisplayUnit displayUnit = catalog.getDisplayUnitForSubcatalog(subcatalog);
        if (displayUnit != null) {
            String module = NSDictionary.getStringForKey(displayUnit.getDataDict(), "module", "");
            // An empty module is reported as null so that callers can fall back to the catalog's
            // own loader.
            if (module.length() > 0)
                return module;
        }
        return null;
    }

    public PapyrusResourceLoader getModuleLoaderForDisplayUnit(DisplayUnit displayUnit) {
        String subview = NSDictionary.getStringForKey(displayUnit.getDataDict(), "subview", this.getContainingSubview());
        String dirPath = NSDictionary.getStringForKey(displayUnit.getDataDict(), "dir-path", "");

        // Environment values override those in the data dict, which in turn override the
        // containing subview.
        if (displayUnit.getEnvironment() != null) {
            subview = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subview", subview);
            dirPath = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "dir-path", dirPath);
        }

        // An empty dir-path is passed as null, so no path component is appended.
        return subview != null ? this.getModuleLoaderForSubView(subview, dirPath.length() > 0 ? dirPath : null) : null;
    }

    public PapyrusResourceLoader getModuleLoaderForSubView(String subView, String dirPath) {
        // Lookup always starts from the "MainApp" catalog. A "catalog" key in the subview's
        // display unit switches to another catalog. An unknown subview yields null.
        StoreCatalog showCatalog = getMainStore().getCatalogForIdentifier("MainApp");
        PapyrusResourceLoader resourceLoader = null;

        DisplayUnit displayUnit = showCatalog.getDisplayUnitForSubView(subView);
        if (displayUnit != null) {
            String catalogIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "catalog", "");
            if (catalogIdentifier.length() > 0)
                showCatalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);

            String subcatalog = NSDictionary.getStringForKey(displayUnit.getDataDict(), "subcatalog", "");
            // A display unit with no subcatalog falls back to the "__MAIN__" subcatalog.
            String module = getModuleForSubcatalogOfCatalog(showCatalog, subcatalog.length() > 0 ? subcatalog : "__MAIN__");

            // A dirPath starting with "~/" replaces the module outright, so "~/fonts" gives module
            // "fonts". Any other dirPath is appended to the module, or used alone when the
            // subcatalog has no module.
            if (dirPath != null) {
                if (dirPath.startsWith("~/"))
                    module = dirPath.substring(2);
                else
                    module = module != null ? NSString.getStringByAppendingPathComponent(module, dirPath) : dirPath;
            }

            // With no module, the catalog's plain resource loader is returned.
            resourceLoader = module != null ?
                    new PapyrusModuleResourceLoader(showCatalog.getResourceLoader(), new PapyrusCatalogResourceLoader(showCatalog.getCatalog(), module)) :
                    showCatalog.getResourceLoader();
        }
        return resourceLoader;
    }

    public String getNetworkStatus() {
        String netStatus;

        // Reachability is checked first. "wifi" is simply the fallback for any reachable
        // non-cellular network.
        if (!BKNetwork.isNetworkReachable())
            netStatus = "offline";
        else if (BKNetwork.isCellularNetwork())
            netStatus = "cellular";
        else
            netStatus = "wifi";

        return netStatus;
    }

    public ArrayList<Object> getNoticeMarksForCatalogIdentifier(String catalogIdentifier) {
        return getObjectForKeyWithCatalogIdentifier("noticeMark", catalogIdentifier);
    }

    public ContainerObjectView getObjectViewEqualToObjectView(ContainerObjectView objectView) {
        for (ContainerObjectView containerView : mContainerViews) {
            if (containerView.isEqualToObjectView(objectView))
                return containerView;
        }
        return null;
    }

    public PapyrusObjectView getObjectViewForIdentifier(String objectIdentifier) {
        PapyrusObjectView objectView = null;

        // A match inside a container is preferred over the container's own identifier.
        for (ContainerObjectView containerView : mContainerViews) {
            objectView = containerView.getObjectViewForIdentifier(objectIdentifier);
            if (objectView != null)
                break;
            if (containerView.getIdentifier().equals(objectIdentifier)) {
                objectView = containerView;
                break;
            }
        }
        return objectView;
    }

    public PapyrusObjectView getObjectViewForScreenshot() {
        PapyrusObjectView objectView = null;

        for (ContainerObjectView containerView : mContainerViews) {
            objectView = containerView.getObjectViewForScreenshot();
            if (objectView != null)
                break;
        }
        return objectView;
    }

    /**
     * Results are concatenated in container order; an empty list means no match.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<>();

        for (ContainerObjectView containerView : mContainerViews) {
            objectViews.addAll(containerView.getObjectViewsForGroup(groupName));
        }
        return objectViews;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerIdentifier) {
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<>();

        for (ContainerObjectView containerView : mContainerViews) {
            objectViews.addAll(containerView.getObjectViewsForOwner(ownerIdentifier));
        }
        return objectViews;
    }

    public ArrayList<PapyrusObject> getObjects() { return null; }

    public ArrayList<Object> getOpenButtonsForItemIdentifier(String productIdentifier) {
        return getObjectForKeyWithItemIdentifier("openButton", productIdentifier);
    }

    public ContainerObjectView getOwner() { return null; }

    public PackageStorage getPackageStorage() {
        return mDelegate.getPackageStorageForStoreView(this);
    }

    public String getPathForRootPath(String rootPath, String path) {
        String result = null;

        // Matches "catalog", "catalog@root", "catalog.<id>" or "catalog.<id>@root". For example,
        // "catalog.shop@data" gives group 2 "shop" and group 4 "data".
        final String catalogPatternString = "catalog(\\.([^@]+))?(@(.+))?";

        if (rootPath.startsWith("catalog")) {
            Matcher matches = NSString.searchStringWithPattern(rootPath, catalogPatternString);

            PapyrusResourceLoader resourceLoader = getResourceLoader();
            StoreCatalog catalog = mCatalog;
            // With no match or no identifier, this view's own catalog is used.
            if (matches != null && matches.group(2) != null) {
                String catalogIdentifier = matches.group(2);
                if (catalogIdentifier.length() > 0)
                    catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
            }

            // Only an "@data" root selects data paths; every other root resolves resource paths.
            if (matches != null && matches.group(4) != null && matches.group(4).equals("data")) {
                result = path != null && path.length() > 0 ?
                        resourceLoader.getDataPathWithName(path) :
                        catalog.getDataPath();
            } else {
                if (path != null && path.length() > 0)
                    result = resourceLoader.getResourcePathWithName(path);
                else
                    result = catalog.isEmbedded() ?
                            catalog.getAssetPath() :
                            catalog.getResourcePath();
            }
        }
        else if (rootPath.equals("books")) {
            result = path != null && path.length() > 0 ?
                    NSString.getStringByAppendingPathComponent(BaseKit.getPathForBooksDirectory(), path) :
                    BaseKit.getPathForBooksDirectory();
        }
        else if (rootPath.equals("library")) {
            result = path != null && path.length() > 0 ?
                    NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), path) :
                    BaseKit.getPathForLibraryDirectory();
        }
        else if (rootPath.equals("document")) {
            result = path != null && path.length() > 0 ?
                    NSString.getStringByAppendingPathComponent(BaseKit.getPathForDocumentDirectory(), path) :
                    BaseKit.getPathForDocumentDirectory();
        }
        else if (rootPath.equals("cache")) {
            result = path != null && path.length() > 0 ?
                    NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), path) :
                    BaseKit.getPathForCacheDirectory();
        }
        else {
            // Any other root is taken as a literal directory, and a null root becomes a safe
            // string.
            result = path != null && path.length() > 0 ?
                    NSString.getStringByAppendingPathComponent(NSString.safeString(rootPath), path) :
                    NSString.safeString(rootPath);
        }

        return result;
    }

    public String getPercentStringFromNumber(float number, int multiplier) {
        return "";
    }

    public PlaylistStorage getPlaylistStorage() {
        return mDelegate.getPlaylistStorageForStoreView(this);
    }

    public ArrayList<Object> getPointsButtonsForPointsIdentifier(String pointsIdentifier) {
        return getObjectForKeyWithPointsIdentifier("pointsButton", pointsIdentifier);
    }

    public ArrayList<Object> getPointsLabelsForPointsIdentifier(String pointsIdentifier) {
        return getObjectForKeyWithPointsIdentifier("pointsLabel", pointsIdentifier);
    }

    public ArrayList<Object> getPointsLabelsForProductIdentifier(String productIdentifier) {
        return getObjectForKeyWithProductIdentifier("pointsLabel", productIdentifier);
    }

    /* STORE POINTS */

    public ArrayList<StorePoints> getPointsListForObjectView(PapyrusObjectView objectView) {
        // Returns null when the view has no "points" property. It returns an empty list when the
        // property is present but no identifier resolves; unknown identifiers are skipped.
        ArrayList<String> identifiers = objectView.valuesForProperty("points");
        if (identifiers != null) {
            ArrayList<StorePoints> pointsList = new ArrayList<>();
            for (String identifier : identifiers) {
                StorePoints points = getMainStore().getPointsForIdentifier(identifier);
                if (points != null) {
                    pointsList.add(points);
                }
            }
            return pointsList;
        }
        return null;
    }

    /* PRODUCT */

    public ArrayList<Object> getPreviewButtonForProductIdentifier(String productIdentifier) {
        return getObjectForKeyWithProductIdentifier("previewButton", productIdentifier);
    }

    public ArrayList<Object> getPriceLabelsForProductIdentifier(String productIdentifier) {
        return getObjectForKeyWithProductIdentifier("priceLabel", productIdentifier);
    }

    public PricingProduct getPricingProductForObjectView(PapyrusObjectView objectView) {
        // "pricing-product" takes precedence over "product".
        String identifier = objectView.valueForProperty("pricing-product", null);
        if (identifier == null) {
            identifier = objectView.valueForProperty("product", null);
        }
        if (identifier != null) {
            PricingProduct pricingProduct = getMainStore().getPricingProductForQualifiedIdentifier(identifier);
            // Computed before the null check. When the view has no "points" property,
            // setPointsList receives null.
            ArrayList<StorePoints> pointsList = getPointsListForObjectView(objectView);
            if (pricingProduct != null) {
                pricingProduct.setPointsList(pointsList);
            }
            return pricingProduct;
        }
        return null;
    }

    public ArrayList<Object> getPurchaseButtonForProductIdentifier(String productIdentifier) {
        return getObjectForKeyWithProductIdentifier("purchaseButton", productIdentifier);
    }

    public ArrayList<Object> getPurchaseDateLabelsForProduct(String productIdentifier) {
        return getObjectForKeyWithProductIdentifier("purchaseDateLabel", productIdentifier);
    }

    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        // The delegate's answer is used whenever a delegate exists; the main store is consulted
        // only without one.
        if (mDelegate != null) {
            return mDelegate.storeViewGetPurchasedProductContainsItem(this, item);
        }
        MainStore mainStore = getMainStore();
        return mainStore.getPurchasedProductContainsItem(item);
    }

    /* READING AND DOWNLOAD */

    public ArrayList<Object> getReadingDoneButtonsForItemIdentifier(String itemIdentifier) {
        return getObjectForKeyWithItemIdentifier("readingDoneButton", itemIdentifier);
    }

    public ArrayList<Object> getReadingDoneViewForItemIdentifier(String itemIdentifier) {
        return getObjectForKeyWithItemIdentifier("readingDoneView", itemIdentifier);
    }

    public ReadingHistory getReadingHistory() {
        // Requires a delegate; there is no fallback.
        return mDelegate.getReadingHistoryForStoreView(this);
    }

    public ReadingNoteList getReadingNotes() {
        return mDelegate.getReadingNotesForStoreView(this);
    }

    public ArrayList<Object> getReadingProgressButtonsForItemIdentifier(String itemIdentifier) {
        return getObjectForKeyWithItemIdentifier("readingProgressButton", itemIdentifier);
    }

    public ArrayList<Object> getReadingProgressLabelsForItemIdentifier(String itemIdentifier) {
        return getObjectForKeyWithItemIdentifier("readingProgressLabel", itemIdentifier);
    }

    public ReadingSeries getReadingSeries() {
        return mDelegate.getReadingSeriesForStoreView(this);
    }

    public RecentBookList getRecentBooks() {
        return mDelegate.getRecentBooksForStoreView(this);
    }

    /* OTHERS */

    public ArrayList<Object> getRefillLabelsForPointsIdentifier(String pointsIdentifier) {
        return getObjectForKeyWithPointsIdentifier("refillLabel", pointsIdentifier);
    }

    public String getRelativePathForScriptPath(String scriptPath, String basePath) {
        // Removes every occurrence of "<basePath>/", not just a leading one. For example,
        // "app/x/y.js" with base "app" gives "x/y.js".
        return NSString.getStringByReplacingOccurrencesOfString(scriptPath, String.format("%s/", basePath), "");
    }

    public UIImage getResourceImageNamed(String filename) {
        // Catalog resources take precedence over images bundled with the app.
        UIImage image = mCatalog.getResourceImageNamed(filename);
        if (image == null) {
            image = UIImage.getResourceImageNamed(filename);
        }
        return image;
    }

    public PapyrusResourceLoader getResourceLoader() {
        PapyrusResourceLoader resourceLoader;
        // Own loader first, then the topmost view's, then the catalog's. The != this test stops a
        // view that is its own topmost from recursing forever.
        if (mResourceLoader == null) {
            if (mTopmostView != null && mTopmostView != this) {
                resourceLoader = mTopmostView.getResourceLoader();
            } else {
                resourceLoader = mCatalog.getResourceLoader();
            }
        } else {
            resourceLoader = mResourceLoader;
        }
        return resourceLoader;
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return getResourceLoader();
    }

    public PapyrusResourceLoader getResourceLoaderForVariables(HashMap<String, Object> config) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // A null or empty config returns the plain loader; otherwise the loader is wrapped so
        // templates can see these variables.
        if (config != null && config.size() > 0) {
            resourceLoader = new PapyrusTemplateResourceLoader(resourceLoader, null, NSDictionary.toVariables(config));
        }
        return resourceLoader;
    }

    public ArrayList<PapyrusObject> getReusableObjects() {
        // Returns a new empty list on each call.
        return new ArrayList<>();
    }

    public StoreProduct getRewardProductForObjectView(PapyrusObjectView objectView) {
        String identifier = objectView.valueForProperty("reward-product", null);
        if (identifier != null) {
            MainStore mainStore = getMainStore();
            return mainStore.getProductForIdentifier(identifier);
        }
        return null;
    }

    public RightsManager getRightsManager() {
        return mDelegate.getRightsManagerForStoreView(this);
    }

    /**
     * Returns the view controller supplied by the delegate, or the application's root view controller
     * when there is no delegate. This can be overridden by subclass.
     */
    public UIViewController getRootViewController() {
        if (mDelegate != null) {
            return mDelegate.getRootViewControllerForStoreView(this);
        }
        return UIViewController.getRootViewController();
    }

    @Override
    public UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        return getRootViewController();
    }

    public PapyrusSbmlView getSbmlViewForIdentifier(String identifier) {
        // Objects are searched in order and the first match is returned. safeArray covers a null
        // object list. Every object's view is cast to PapyrusObjectView.
        for (Iterator<?> iterator = NSArray.safeArray(this.getObjects()).iterator(); iterator.hasNext();) {
            PapyrusObject object = (PapyrusObject) iterator.next();
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlView sbmlView = objectView.getSbmlViewForIdentifier(identifier);
                if (sbmlView != null) {
                    return sbmlView;
                }
            }
        }
        return null;
    }

    public String getScreenName() {
        return null;
    }

    public BKScriptContext getScriptContext() {
        return mScriptContext;
    }

    @Override
    public BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView sbmlView) {
        return getScriptContext();
    }

    public Object getScriptImageForOutput(String outputType, UIImage image, HashMap<String, Object> options, BKScriptContext context) {
        // Any output type other than "base64", including "raw", returns a script image object. A
        // null outputType throws. Compression quality defaults to 1.0.
        if (outputType.equals("base64")) {
            // Encodes the image in the "format" option (default "raw") and returns it as a base64 string.
            String format = NSDictionary.getStringForKey(options, "format", "raw");
            float compressionQuality = NSDictionary.getFloatForKey(options, "compression-quality", 1.0f);
            byte[] data = getImageRepresentationForFormat(format, image, compressionQuality);
            return NSData.base64String(data);
        } else {
            return new BKScriptImage(context, image);
        }
    }

    public Object getScriptMediaForType(String type, String filename, HashMap<String, Object> options, BKScriptContext context) {
        Object media = null;
        // Only the "image" type is handled; other types and missing images yield null.
        if (type.equals("image")) {
            // Allows to access the images from resource. The "output" option defaults to "raw", which returns
            // an image object; "base64" returns an encoded string.
            UIImage image = getResourceImageNamed(filename);
            if (image != null) {
                String outputType = NSDictionary.getStringForKey(options, "output", "raw");
                float width = NSDictionary.getFloatForKey(options, "width", 0.0f);
                float height = NSDictionary.getFloatForKey(options, "height", 0.0f);
                boolean highQuality = NSDictionary.getBoolForKey(options, "high-quality", true);
                // Resize image if needed
                if (width > 0 && height > 0) {
                    image = image.getResizedImageWithSize(new Size(width, height), highQuality);
                }
                media = getScriptImageForOutput(outputType, image, options, context);
            }
        }
        return media;
    }

    public String getScriptPathForModuleName(String filename, StoreCatalog catalog, BKScriptContext context) {
        String path;
        // Lookup order is "<name>.js", then "<name>/index.js", then the name as-is only for
        // ".json". For example, "data.json" tries "data.json.js" and "data.json/index.js" before
        // "data.json". Names starting with "./" or "../" are joined to the top module path first.
        if (NSString.hasPrefix(filename, "./") || NSString.hasPrefix(filename, "../")) {
            String modulePath = NSString.getStringByAppendingPathComponent(context.getTopModulePath(), filename);
            path = catalog.getResourcePathWithName(NSString.getStringByAppendingPathExtension(modulePath, "js"), "Scripts");
            if (path == null) {
                // If not found as a script, resolves an index of a module directory.
                path = catalog.getResourcePathWithName(NSString.getStringByAppendingPathComponent(modulePath, "index.js"), "Scripts");
            }
        } else {
            path = catalog.getResourcePathWithName(NSString.getStringByAppendingPathExtension(filename, "js"), "Scripts");
            if (path == null) {
                // If not found as a script, resolves an index of a module directory.
                path = catalog.getResourcePathWithName(NSString.getStringByAppendingPathComponent(filename, "index.js"), "Scripts");
            }
        }
        if (path == null) {
            // If not found as a script and the given name has the ".json" extension, resolves the name as is.
            if (NSString.isEqualToStringIgnoreCase(NSString.getPathExtension(filename), "json")) {
                path = catalog.getResourcePathWithName(filename, "Scripts");
            }
        }
        return path;
    }

    public String getScriptPathForRelativePath(String relativePath, BKScriptContext context) {
        String scriptPath;
        // Example: "~/lib/a.js" with base path "/b/mod" resolves to "/b/mod/lib/a.js", or to
        // "/b/lib/a.js" when the loader is a module loader. substring(2) drops the "~/".
        if (NSString.hasPrefix(relativePath, "~/")) {
            scriptPath = context.getBasePath();
            if (getResourceLoader() instanceof PapyrusModuleResourceLoader) {
                // Inside a module, the tilde refers to the parent directory of the base path.
                scriptPath = NSString.getStringByDeletingLastPathComponent(context.getBasePath());
            }
            scriptPath = NSString.getStringByAppendingPathComponent(scriptPath, relativePath.substring(2));
        } else if (NSString.hasPrefix(relativePath, "./") || NSString.hasPrefix(relativePath, "../")) {
            // Dot-relative paths are joined to the top script path, not the base path.
            scriptPath = NSString.getStringByAppendingPathComponent(context.getTopScriptPath(), relativePath);
        } else {
            // Other paths are resolved against the base path of the context.
            scriptPath = NSString.getStringByAppendingPathComponent(context.getBasePath(), relativePath);
        }
        return scriptPath;
    }

    public BKScriptRuntime getScriptRuntime() {
        // Requires a delegate; getSourcePathForScriptPath depends on this too.
        return mDelegate.getScriptRuntimeForStoreView(this);
    }

    public String getSoundPathWithName(String filename) {
        // Falls back to the bare filename when the catalog has no such sound, so callers may
        // receive a name rather than a path.
        String soundPath = mCatalog.getResourcePathWithName(filename, "Sounds");
        if (BKFileManager.fileExistsAtPath(soundPath)) {
            return soundPath;
        }
        return filename;
    }

    public Number getSoundWithURL(Uri uri) {
        // Without a delegate no sound is created and null is returned.
        if (mDelegate != null) {
            return mDelegate.storeViewGetSoundWithURL(this, uri);
        }
        return null;
    }

    public String getSourcePathForScriptPath(String targetPath) {
        // Example: target "/data/x/Shop/sub/a.js" with catalog name "Shop" gives targetDir
        // "/data/x/Shop/sub". The pattern strips "/data/x/Shop", leaving "/sub", so the result is
        // "<source>/Shop/sub". The name goes into the regex unescaped, and the greedy ".+" strips
        // up to the last occurrence. If the name is absent, the whole targetDir is appended.
        String targetDir = NSString.getStringByDeletingLastPathComponent(targetPath);
        String sourcePath = NSString.getStringByAppendingPathComponent(getScriptRuntime().getSourcePath(), mCatalog.getName());
        String pattern = String.format(".+/%s", mCatalog.getName());
        String relativeDir = NSString.getStringByReplacingMatchesOfPattern(targetDir, pattern, "");
        if (relativeDir.length() > 0) {
            sourcePath = NSString.getStringByAppendingPathComponent(sourcePath, relativeDir);
        }
        return sourcePath;
    }

    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        // Nested containers are searched before this view's own display unit, so a nested view
        // with the same identifier wins. Requires mContainerViews to be non-null.
        for (ContainerObjectView objectView : mContainerViews) {
            StoreBaseView storeView = objectView.getStoreViewForIdentifier(identifier);
            if (storeView != null) {
                return storeView;
            }
        }
        // Assumes the display unit's identifier is non-null.
        if (mDisplayUnit != null && mDisplayUnit.getIdentifier().equals(identifier)) {
            return this;
        }
        return null;
    }

    public ArrayList<ContainerObjectView> getStoreViews() {
        return mContainerViews;
    }

    public String getStringFromDate(Date date, String format, NSLocale locale, boolean autoStyle) {
        // The formatter is shared per app ID, so format, locale and time zone are set and used
        // inside one synchronized block. The settings remain on the formatter for the next caller.
        NSDateFormatter formatter = NSDateFormatter.getSharedFormatterForIdentifier(this.getAppID());
        if (autoStyle) {
            if (locale == null) {
                locale = NSLocale.getCurrentLocale();
            }
            // With autoStyle, format is treated as a template and replaced by the best pattern for
            // the locale.
            format = NSDateFormatter.getBestDateFormatForLocale(locale, format);
        }
        synchronized (formatter) {
            formatter.setDateFormat(format);
            // A null locale without autoStyle leaves whatever locale the shared formatter already
            // had.
            if (locale != null) {
                formatter.setLocale(locale);
            }
            return formatter.getStringFromDate(date);
        }
    }

    public String getStringFromTime(long milliseconds, String format) {
        NSDateFormatter dateFormatter = new NSDateFormatter();
        Date date = new Date(milliseconds);
        // Formats in GMT with a private formatter, so a millisecond count renders as a duration.
        // For example, 90000 with "mm:ss" gives "01:30". The shared formatter keeps its time zone.
        dateFormatter.setTimeZone(NSTimeZone.getTimeZoneWithAbbreviation("GMT"));
        dateFormatter.setDateFormat(format);
        return dateFormatter.getStringFromDate(date);
    }

    public ArrayList<Object> getSubscribeButtonsForMembershipIdentifier(String membershipIdentifier) {
        return getObjectForKeyWithMembershipIdentifier("subscribeButton", membershipIdentifier);
    }

    public ArrayList<Object> getSubscribeDateLabelsForMembership(String membershipIdentifier) {
        return getObjectForKeyWithMembershipIdentifier("subscribeDateLabel", membershipIdentifier);
    }

    /**
     * Returns the tab bar items supplied by the delegate, or null when there is no delegate.
     * This can be overridden by subclass.
     */
    public ArrayList<PapyrusTabBarItem> getTabBarItems() {
        if (mDelegate != null) {
            return mDelegate.getTabBarItemsForStoreView(this);
        }
        return null;
    }

    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView) {
        return getTabBarItems();
    }

    public HashMap<String, String> getTemplateVariables() {
        // Later putAll calls overwrite earlier keys. The precedence from lowest to highest is:
        // built-in app and catalog values, delegate variables, display unit variables, user
        // session variables, then the current date variables.
        HashMap<String, String> variables = new HashMap<>();

        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        // The view's own app ID and version win; the host app's values are used only when those
        // are null. HOST_APP_ID and HOST_APP_VERSION are always the host's.
        String appID = (getAppID() != null ? getAppID() : appInfo.getAppID());
        String appVersion = (getAppVersion() != null ? getAppVersion() : appInfo.getAppVersion());

        variables.put("APP_ID", appID);
        variables.put("APP_VERSION", appVersion);
        variables.put("HOST_APP_ID", appInfo.getAppID());
        variables.put("HOST_APP_VERSION", appInfo.getAppVersion());
        variables.put("CATALOG_NAME", mCatalog.getName());

        if (mCatalog.getAppID() != null) {
            variables.put("CATALOG_APP_ID", mCatalog.getAppID());
        }
        if (mCatalog.getVersion() != null) {
            variables.put("CATALOG_VERSION", mCatalog.getVersion());
        }
        if (mDelegate != null) {
            variables.putAll(mDelegate.getTemplateVariablesForStoreView(this));
        }
        if (mDisplayUnit != null) {
            variables.putAll(getTemplateVariablesForDisplayUnit(mDisplayUnit));
        }
        // If user is currently logged in, attempts to resolve user-related variables.
        if (this.getMainCloud().isLoggedIn()) {
            variables.putAll(getTemplateVariablesForUserSession());
        }
        // Attempts to resolve built-in variables about current date.
        variables.putAll(getTemplateVariablesForCurrentDate());

        return variables;
    }

    public HashMap<String, String> getTemplateVariablesForCurrentDate() {
        HashMap<String, String> variables = new HashMap<>();

        Calendar calendar = Calendar.getInstance();
        long timeIntervalSince1970 = NSDate.getTimeIntervalSince1970(new Date());
        String[] weekdaySymbols = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

        variables.put("YEAR", NSString.getStringWithInteger(calendar.get(Calendar.YEAR)));
        // Calendar months are zero-based, so January (0) becomes "1".
        variables.put("MONTH", NSString.getStringWithInteger(calendar.get(Calendar.MONTH) + 1));
        variables.put("DAY", NSString.getStringWithInteger(calendar.get(Calendar.DAY_OF_MONTH)));
        // Calendar.HOUR_OF_DAY is the 24-hour field (0-23), so 15:00 yields "15" and noon yields "12".
        variables.put("HOUR", NSString.getStringWithInteger(calendar.get(Calendar.HOUR_OF_DAY)));
        variables.put("MINUTE", NSString.getStringWithInteger(calendar.get(Calendar.MINUTE)));
        variables.put("SECOND", NSString.getStringWithInteger(calendar.get(Calendar.SECOND)));
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the array;
        // Sunday maps to "SUN".
        variables.put("WEEKDAY", weekdaySymbols[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
        variables.put("TIMESTAMP", NSString.getStringWithInteger(timeIntervalSince1970));

        return variables;
    }

    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> variables = new HashMap<>();

        if (displayUnit.getDataDict() != null) {
            for (String key : displayUnit.getDataDict().keySet()) {
                Object value = displayUnit.getDataDict().get(key);
                // Only String values become variables; numbers, lists and other values in the data
                // dictionary are dropped.
                if (value instanceof String) {
                    variables.put(key, (String) value);
                }
            }
        }
        // Put after the data dictionary, so a "DISPLAY_UNIT" key in the data is always replaced by
        // the identifier.
        variables.put("DISPLAY_UNIT", displayUnit.getIdentifier());

        return variables;
    }

    public HashMap<String, String> getTemplateVariablesForUserSession() {
        HashMap<String, String> variables = new HashMap<>();

        CloudSession session = this.getMainCloud().getSession();
        UserInfo userInfo = this.getMainCloud().getUserInfo();

        // Channel and user ID are stored even when null. The optional fields below are omitted
        // instead.
        variables.put("USER.CHANNEL", session.getChannel());
        variables.put("USER.ID", session.getUserID());

        if (session.getExternalID() != null) {
            variables.put("USER.EXTERNAL_ID", session.getExternalID());
        }
        if (userInfo != null && userInfo.getName() != null) {
            variables.put("USER.NAME", userInfo.getName());
        }
        if (userInfo != null && userInfo.getEmail() != null) {
            variables.put("USER.EMAIL", userInfo.getEmail());
        }
        return variables;
    }

    public ArrayList<Object> getTimeLabelsForSource(String source) {
        return getObjectForKeyWithTimeSource("timeLabel", source);
    }

    public ArrayList<Object> getTimeProgressViewsForSource(String source) {
        return getObjectForKeyWithTimeSource("timeProgressView", source);
    }

    public PapyrusTopSection getTopSection() {
        return null;
    }

    public StoreBaseView getTopmostContentView() {
        // Null without a delegate.
        if (mDelegate != null) {
            return mDelegate.getTopmostContentViewForStoreView(this);
        }
        return null;
    }

    public StoreBaseView getTopmostStoreView() {
        // Null without a delegate.
        if (mDelegate != null) {
            return mDelegate.getTopmostStoreViewForStoreView(this);
        }
        return null;
    }

    public ArrayList<Object> getUpdateButtonsForItemIdentifier(String itemIdentifier) {
        return getObjectForKeyWithItemIdentifier("updateButton", itemIdentifier);
    }

    public SharedPreferences getUserDefaults() {
        // Requires a delegate; there is no fallback.
        return mDelegate.getUserDefaultsForStoreView(this);
    }

    public UserSettings getUserSettings() {
        return mDelegate.getUserSettingsForStoreView(this);
    }

    /* SCROLLVIEW DELEGATE */

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        // Returning null disables zooming for hosted scroll views.
        return null;
    }

    public BKWebProcessPool getWebProcessPool() {
        return mDelegate.getWebProcessPoolForStoreView(this);
    }

    @Override
    public BKWebProcessPool getWebProcessPoolForSbmlView(PapyrusSbmlView sbmlView) {
        return getWebProcessPool();
    }

    public WishList getWishList() {
        return mDelegate.getWishListForStoreView(this);
    }

    public ArrayList<Object> getWishlistButtonsForItemIdentifier(String itemIdentifier) {
        return getObjectForKeyWithItemIdentifier("wishlistButton", itemIdentifier);
    }

    public WorkManager getWorkManager() {
        return mDelegate.getWorkManagerForStoreView(this);
    }

    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // Returns false by default, so no direction is handled.
        return false;
    }

	public boolean isFloating() {
		if (mDelegate != null)
			return mDelegate.storeViewIsFloating(this);

		return false;
	}

	public boolean isLandscape() {
		if (mDelegate != null)
			return mDelegate.storeViewIsLandscape(this);

		return false;
	}

	public boolean isMinimized() {
		if (mDelegate != null)
			return mDelegate.storeViewIsMinimized(this);

		return false;
	}

	public boolean isRotatingOrientation() {
		if (mDelegate != null)
			return mDelegate.storeViewIsRotatingOrientation(this);

		return false;
	}

	public boolean needsBackgroundLoading() {
		return false;
	}

	@Override
	public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView) {
		return needsBackgroundLoading();
	}

	/**
	 * True if this view or any of its container views needs points.
	 */
	public boolean needsInquiringPoints() {
		if (mNeedsInquiringPoints)
			return true;

		for (ContainerObjectView containerView : mContainerViews) {
			if (containerView.needsInquiringPoints()) {
				return true;
			}
		}

		return false;
	}

	public boolean keepsPositionWhenLoading() {
		return mKeepsPositionWhenLoading;
	}

	public boolean isSuspended() {
		return mSuspended;
	}

	public void handleDownloadingTimer() {
		updateDownloadingViews();
	}

	public boolean isDirectionKeyCode(int keyCode) {
		// Covers DPAD_UP through DPAD_CENTER, so the center key counts as a direction key. The
		// second range covers the four diagonal D-pad keys.
		if (KeyEvent.KEYCODE_DPAD_UP <= keyCode && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER)
			return true;

		return (KeyEvent.KEYCODE_DPAD_UP_LEFT <= keyCode && keyCode <= KeyEvent.KEYCODE_DPAD_DOWN_RIGHT);
	}

	public boolean handleDirectionKeyCode(int keyCode) {
		ArrayList<BKGeometry.BKDirection> directions = getDirectionsForKeyCode(keyCode);
		if (handleDirections(directions))
			return true;

		return false;
	}

	/**
	 * Works on a copy because handled directions are removed from the caller's list while
	 * iterating. The caller's list keeps only the directions nobody handled. It returns true only
	 * when every direction was handled, so an empty list also returns true.
	 */
	public boolean handleDirections(ArrayList<BKGeometry.BKDirection> directions) {
		ArrayList<BKGeometry.BKDirection> directionsCpy = new ArrayList<>(directions);
		for (BKGeometry.BKDirection direction : directionsCpy) {
			if (handleDirection(direction)) {
				directions.remove(direction);
			}
		}

		if (directions.isEmpty())
			return true;

		return false;
	}

	public boolean hasActionWhenBack() {
		PapyrusTopSection topSection = getTopSection();
		// Only the presence of the property matters. Its value is not checked.
		Object actionValue = (topSection != null ? topSection.valueForProperty("action-when-back", null) : null);
		return (actionValue != null);
	}

	public boolean hasScriptWhenBack() {
		PapyrusTopSection topSection = getTopSection();
		Object scriptValue = (topSection != null ? topSection.valueForProperty("script-when-back", null) : null);
		return (scriptValue != null);
	}

	public boolean hasValidContents() {
		return false;
	}

	@Override
	public void initAttributes() {
		super.initAttributes();

		// Every lookup map and list is created here, so other methods can use them without null
		// checks.
		mProductsDict = new HashMap<>();
		mItemsDict = new HashMap<>();
		mFilesDict = new HashMap<>();
		mMembershipsDict = new HashMap<>();
		mPointsDict = new HashMap<>();
		mCatalogsDict = new HashMap<>();
		mURLsDict = new HashMap<>();
		mTimesDict = new HashMap<>();
		mInfosDict = new HashMap<>();
		mDateLabels = new ArrayList<>();
		mDatesDict = new HashMap<>();
		mTimersDict = new HashMap<>();

		mContainerViews = new ArrayList<>();
		mActionButtons = new ArrayList<>();
		mDeferredBindingData = new HashMap<>();

		mLoadingSize = new Size(0, 0);
	}

	public boolean isAppeared() {
		return mAppeared;
	}

	public boolean isDisappeared() {
		return mDisappeared;
	}

	public boolean isDownloadingItem(StoreItem item) {
		// The store item is matched to the stored book item by identifier.
		MyBooksItem bookItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());

		if (getBooksStorage().isDownloadingItem(bookItem))
			return true;

		return false;
	}

	public boolean isExpiryLabelsHidden() {
		return mExpiryLabelsHidden;
	}

	public boolean isPlayingBGM() {
		if (mDelegate != null)
			return mDelegate.isPlayingBGMForStoreView(this);

		return false;
	}

	public boolean isPlayingURLForMedia(Uri url, String mediaURLKey) {
		if (getDelegate() != null)
			return getDelegate().storeViewIsPlayingURLForMedia(url, mediaURLKey);
		
		return false;
	}
	
	/**
	 * A delegate answer takes precedence. Without a delegate, the main store decides.
	 */
	public boolean isProductPurchased(StoreProduct product) {
		if (mDelegate != null)
			return mDelegate.storeViewIsProductPurchased(this, product);

		MainStore mainStore = getMainStore();
		return mainStore.isProductPurchased(product);
	}

	public boolean isRecordingURLForMedia(Uri url, String mediaURLKey) {
		if (getDelegate() != null)
			return getDelegate().storeViewIsRecordingURLForMedia(url, mediaURLKey);
		
		return false;
	}
	
	public boolean needsReloadingWhenResize() {
		// When the owner reloads on resize itself, this view returns false so the same resize does
		// not reload twice.
		if (getOwner() != null && getOwner().needsReloadingWhenResize())
			return false;

		return (isLoadingSizeChanged() && reloadsWhenResize());
	}

	public void keyboardWillHide() {}

	public void keyboardWillShowForHeight(float height) {}

	@Override
	public void layoutSubviews() {
		super.layoutSubviews();

		// No reload while disappeared or mid-rotation. Otherwise a reload runs for a size that is
		// about to change again.
		if (mDisappeared || isRotatingOrientation())
			return;

		if (needsReloadingWhenResize())
			reloadData();
	}

	public void loadScriptContextWithHandler(RunBlock handler) {}

	/**
	 * Reading the file and evaluating it run through addOperation. If the file yields no script,
	 * the handler is never called. The handler gets the context only after the script has been
	 * evaluated. For example, filename "main.js", catalog name "Shop" and app ID "app" give the
	 * context name "main.js - Shop :: app". mCatalog must be set by the time the context is
	 * created.
	 */
	public void loadScriptContentsOfFileWithHandler(String path, RunBlock handler) {
		final RunBlock completion = handler;

		addOperation(new Runnable() {
			@Override
			public void run() {
				String script = getResourceLoader().getStringWithContentsOfFile(path);
				if (script != null) {
					String basePath = NSString.getStringByDeletingLastPathComponent(path);
					final String filename = NSString.getLastPathComponent(path);

					getScriptRuntime().createContextForBasePathWithHandler(basePath, new RunBlock() {
						@Override
						public void run(Object object) {
							BKScriptContext scriptContext = (BKScriptContext)object;
							scriptContext.setName(String.format("%s - %s :: %s", filename, mCatalog.getName(), mCatalog.getAppID()));
							scriptContext.setIdentifier(mContextIdentifier);
							scriptContext.setFilename(filename);
							if (BaseKit.isDebuggable()) {
								scriptContext.setSourcePath(getSourcePathForScriptPath(path));
							}

							// Configured before evaluation, so the script sees whatever this adds
							// to the context.
							configureScriptContext(scriptContext);

							// executes script.
							scriptContext.evaluateScriptAtPath(script, path);

							// runs completion handler.
							completion.run(scriptContext);
						}	// of run(context)
					});
				}	// of if
			}	// of run()
		});
	}

	@Override
	public void panesViewDidAppearPaneAtIndex(PanesObjectView panesView, int index) {
		PanesPaneView paneView = panesView.getViewForPaneAtIndex(index);
		if (paneView != null) {
			paneView.didAppearOnOwner();
		}

		if (mDelegate != null) {
			mDelegate.storeViewDidAppearPaneAtIndexForPanesView(this, index, panesView);
		}
	}

	@Override
	public PanesHeaderView panesViewGetHeaderViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit) {
		final PanesHeaderView headerView = new PanesHeaderView(getContext(), panesView.getBounds());
		Size size = panesView.getBounds().size();
		if (panesView.getHeaderWidth() > 0) {
			size.width = panesView.getHeaderWidth();
		}
		if (panesView.getHeaderHeight() > 0) {
			size.height = panesView.getHeaderHeight();
		}
		int mask = (panesView.isVerticalNavibar() ? UIViewAutoresizingFlexibleHeight : UIViewAutoresizingFlexibleWidth);
		headerView.setDelegate(mDelegate);
		headerView.setOwner(panesView);
		headerView.setLayout(mLayout);
		headerView.setFrame(new Rect(size));
		headerView.setAutoresizingMask(mask);

		// When the unit still needs extending, the header is returned at once and filled in only
		// when extension completes. The panes view is told through
		// didExtendDisplayUnitForHeaderView. Otherwise the unit is set right away.
		if (displayUnit != null && panesView.extendsData() && !displayUnit.isExtended()) {
			headerView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
				@Override
				public void run(Object object) {
					headerView.setDisplayUnit(displayUnit, panesView.getCatalog());

					// Sized to its contents only when neither header width nor height is fixed. If
					// either is set, the frame built above is kept.
					if (panesView.getHeaderWidth() == 0 && panesView.getHeaderHeight() == 0)
						headerView.sizeToFit();

					panesView.didExtendDisplayUnitForHeaderView(headerView);
				}
			});
		} else {
			headerView.setDisplayUnit(displayUnit, panesView.getCatalog());

			if (panesView.getHeaderWidth() == 0 && panesView.getHeaderHeight() == 0)
				headerView.sizeToFit();
		}

		return headerView;
	}

	@Override
	public PanesNavibarViewCell panesViewGetNavibarCellForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit, int index) {
		final PanesNavibarViewCell navibarCell = new PanesNavibarViewCell(getContext(), new Rect(panesView.getNavibarCellSize()));
		navibarCell.setDelegate(mDelegate);
		navibarCell.setOwner(panesView);
		navibarCell.setLayout(mLayout);
		navibarCell.setIndex(index);
		navibarCell.setAutoresizingMask(UIViewAutoresizingNone);

		// The cell is returned before extension finishes.
		// didExtendDisplayUnitForNavibarCellAtIndex reports the same index it was built with.
		if (displayUnit != null && panesView.extendsData() && !displayUnit.isExtended()) {
			navibarCell.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
				@Override
				public void run(Object object) {
					navibarCell.setDisplayUnit(displayUnit, panesView.getCatalog());
					panesView.didExtendDisplayUnitForNavibarCellAtIndex(navibarCell, index);
				}
			});
		} else {
			navibarCell.setDisplayUnit(displayUnit, panesView.getCatalog());
		}

		return navibarCell;
	}

	@Override
	public PanesPaneView panesViewGetPaneViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit, int index) {
		final PanesPaneView paneView = new PanesPaneView(getContext(), new Rect(panesView.getPaneSize()));
		paneView.setDelegate(mDelegate);
		paneView.setOwner(panesView);
		paneView.setLayout(mLayout);
		paneView.setIndex(index);
		paneView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);

		// The pane is returned before extension finishes. didExtendDisplayUnitForPaneViewAtIndex
		// reports the same index it was built with.
		if (displayUnit != null && panesView.extendsData() && !displayUnit.isExtended()) {
			paneView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
				@Override
				public void run(Object object) {
					paneView.setDisplayUnit(displayUnit, panesView.getCatalog());
					panesView.didExtendDisplayUnitForPaneViewAtIndex(paneView, index);
				}
			});
		} else {
			paneView.setDisplayUnit(displayUnit, panesView.getCatalog());
		}

		return paneView;
	}

	@Override
	public PanesToolbarView panesViewGetToolbarViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit) {
		final PanesToolbarView toolbarView = new PanesToolbarView(getContext(), panesView.getBounds());
		Size size = panesView.getBounds().size();
		if (panesView.getToolbarHeight() > 0) {
			size.height = panesView.getToolbarHeight();
		}
		int mask = UIViewAutoresizingFlexibleWidth;
		toolbarView.setDelegate(mDelegate);
		toolbarView.setOwner(panesView);
		toolbarView.setLayout(mLayout);
		toolbarView.setFrame(new Rect(size));
		toolbarView.setAutoresizingMask(mask);

		if (displayUnit != null && panesView.extendsData() && !displayUnit.isExtended()) {
			toolbarView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
				@Override
				public void run(Object object) {
					toolbarView.setDisplayUnit(displayUnit, panesView.getCatalog());

					// A toolbar with a fixed height keeps its frame. Only height 0 sizes it to its
					// contents.
					if (panesView.getToolbarHeight() == 0)
						toolbarView.sizeToFit();

					panesView.didExtendDisplayUnitForToolbarView(toolbarView);
				}
			});
		} else {
			toolbarView.setDisplayUnit(displayUnit, panesView.getCatalog());

			if (panesView.getToolbarHeight() == 0)
				toolbarView.sizeToFit();
		}

		return toolbarView;
	}

	public void performAction(String action, PapyrusActionParams actionParams) {
		// Actions not matched below are ignored silently.
		if (action.equals("property")) {
			HashMap<String,Object> props = actionParams.paramsForProperty("properties");
			setProperties(props);
			return;
		}

		if (action.equals("reload")) {
			// Both flags are overwritten on every reload. A reload without them resets them to
			// false.
			mKeepsPositionWhenLoading = actionParams.boolValueForProperty("keeps-position", false);
			mSuppressActionWhenLoading = actionParams.boolValueForProperty("suppress-action", false);
			reloadData();
			return;
		}

		if (action.equals("script")) {
			performScriptForParams(actionParams);
			return;
		}

		if (action.equals("show")) {
			// With toggle, a visible view is hidden. In every other case the view is shown.
			boolean toggle = actionParams.boolValueForProperty("toggle", false);
			if (toggle && !isHidden()) {
				setHidden(true);
			} else {
				setHidden(false);
			}
			return;
		}

		if (action.equals("hide")) {
			setHidden(true);
			return;
		}

		if (action.equals("prompt")) {
			PapyrusActionPrompt prompt = new PapyrusActionPrompt(actionParams, null);
			ArrayList<String> labels = prompt.getButtonLabels();
			// A cancel label is passed only when the prompt asks for a cancel button. The prompt
			// is stored only after it has been shown.
			promptMessageWithNumber(9999, prompt.getTitle(), prompt.getMessage(),
					(prompt.hasCancelButton() ?
							BKResources.getLocalizedString(R.string.label_cancel, "취소") : null), labels);
			mActionPrompt = prompt;
			return;
		}

		if (action.equals("back")) {
			handleBackPressed(false);
			return;
		}
	}

	/**
	 * Does nothing when the params carry no "action". The check of mDisappeared happens when the
	 * delayed block runs, not when it is posted, so a view that went away in between fires
	 * nothing. A popup or bottom sheet is closed only after the action has fired, and both may be
	 * closed.
	 */
	public void performActionForParams(final PapyrusActionParams actionParams, final PapyrusActionDispatcher actionDispatcher) {
		final String action = actionParams.valueForProperty("action");

		if (action != null) {
			BaseKit.performBlockAfterDelay(10, new Runnable() {
				@Override
				public void run() {
					if (!mDisappeared) {
						didFireAction(action, actionDispatcher, actionParams);

						boolean close = actionParams.boolValueForProperty("close-popup", false);
						if (close) {
							dismissPopupView();
						}
						close = actionParams.boolValueForProperty("close-bottom-sheet", false);
						if (close) {
							dismissBottomSheetView();
						}
					}
				}	// of run()
			});
		}
	}

	public void performActionWhenBack() {
		final PapyrusTopSection topSection = getTopSection();
		String action = (topSection != null ? topSection.valueForProperty("action-when-back", null) : null);

		if (action != null) {
			// Entries under "params" are copied up as top-level properties. Each value is cast to
			// String, so a non-string value there throws ClassCastException.
			HashMap<String,Object> paramsWhenBack = topSection.paramsForProperty("params-when-back");
			HashMap<String,Object> rawParams;

			final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsWhenBack);
			rawParams = actionParams.paramsForProperty("params");
			if (!rawParams.isEmpty()) {
				for (String key : rawParams.keySet()) {
					actionParams.setValueForProperty(key, (String)rawParams.get(key));
				}
			}

			final String actionWhenBack = action;
			// The action is posted to run after a short delay, but the post action and post script
			// below run right away. So both run before didFireAction. Unlike
			// performActionForParams, nothing here checks mDisappeared.
			BaseKit.performBlockAfterDelay(10, new Runnable() {
				@Override
				public void run() {
					didFireAction(actionWhenBack, null, actionParams);
				}
			});

			performPostActionForParams(actionParams, null);
			performPostScriptForParams(actionParams);
		}
	}

	public void performActionWhenCancel() {
		final PapyrusTopSection topSection = getTopSection();
		String action = (topSection != null ? topSection.valueForProperty("action-when-cancel", null) : null);

		if (action != null) {
			HashMap<String,Object> paramsWhenCancel = topSection.paramsForProperty("params-when-cancel");
			HashMap<String,Object> rawParams;

			final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsWhenCancel);
			rawParams = actionParams.paramsForProperty("params");
			if (!rawParams.isEmpty()) {
				for (String key : rawParams.keySet()) {
					actionParams.setValueForProperty(key, (String)rawParams.get(key));
				}
			}

			final String actionWhenCancel = action;
			BaseKit.performBlockAfterDelay(10, new Runnable() {
				@Override
				public void run() {
					didFireAction(actionWhenCancel, null, actionParams);
				}
			});

			performPostActionForParams(actionParams, null);
			performPostScriptForParams(actionParams);
		}
	}

	public void performActionWhenDataChanged(String key, HashMap<String,Object> data) {
		PapyrusTopSection topSection = getTopSection();
		// Fires only when the top section defines "action-when-data-changed". With no top section,
		// nothing happens.
		String action = (topSection != null ? topSection.valueForProperty("action-when-data-changed", null) : null);

		if (action != null) {
			HashMap<String,Object> paramsWhenDataChanged = topSection.paramsForProperty("params-when-data-changed");
			HashMap<String,Object> rawParams;

			final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsWhenDataChanged);
			rawParams = actionParams.paramsForProperty("params");
			if (!rawParams.isEmpty()) {
				for (String _key : rawParams.keySet()) {
					actionParams.setValueForProperty(_key, (String)rawParams.get(_key));
				}
			}

			// Runs after the "params" copy, so a changed data key overrides a "params" entry with
			// the same name. Values must be strings.
			for (String _key : data.keySet()) {
				actionParams.setValueForProperty(_key, (String)data.get(_key));
			}

			final String actionWhenDataChanged = action;
			BaseKit.performBlockAfterDelay(10, new Runnable() {
				@Override
				public void run() {
					didFireAction(actionWhenDataChanged, null, actionParams);
				}
			});

			performPostActionForParams(actionParams, null);
			performPostScriptForParams(actionParams);
		}
	}

	public void performActionWhenKeyDown(int keyCode) {
		final PapyrusTopSection topSection = getTopSection();
		String action = (topSection != null ? topSection.valueForProperty("action-when-key-down", null) : null);

		if (action != null) {
			HashMap<String,Object> paramsWhenKeyDown = topSection.paramsForProperty("params-when-key-down");
			HashMap<String,Object> rawParams;

			final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsWhenKeyDown);
			rawParams = actionParams.paramsForProperty("params");
			if (!rawParams.isEmpty()) {
				for (String key : rawParams.keySet()) {
					actionParams.setValueForProperty(key, (String)rawParams.get(key));
				}
			}

			// Set after the "params" copy, so the pressed key code always wins over a "key" entry
			// in params.
			actionParams.setValueForProperty("key", NSString.getStringWithInteger(keyCode));

			final String actionWhenKeyDown = action;
			BaseKit.performBlockAfterDelay(10, new Runnable() {
				@Override
				public void run() {
					didFireAction(actionWhenKeyDown, null, actionParams);
				}
			});

			performPostActionForParams(actionParams, null);
			performPostScriptForParams(actionParams);
		}
	}

	public void performActionWhenKeyUp(int keyCode) {
		final PapyrusTopSection topSection = getTopSection();
		String action = (topSection != null ? topSection.valueForProperty("action-when-key-up", null) : null);

		if (action != null) {
			HashMap<String,Object> paramsWhenKeyUp = topSection.paramsForProperty("params-when-key-up");
			HashMap<String,Object> rawParams;

			final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsWhenKeyUp);
			rawParams = actionParams.paramsForProperty("params");
			if (!rawParams.isEmpty()) {
				for (String key : rawParams.keySet()) {
					actionParams.setValueForProperty(key, (String)rawParams.get(key));
				}
			}

			// Set after the "params" copy, so the released key code always wins over a "key" entry
			// in params.
			actionParams.setValueForProperty("key", NSString.getStringWithInteger(keyCode));

			final String actionWhenKeyUp = action;
			BaseKit.performBlockAfterDelay(10, new Runnable() {
				@Override
				public void run() {
					didFireAction(actionWhenKeyUp, null, actionParams);
				}
			});

			performPostActionForParams(actionParams, null);
			performPostScriptForParams(actionParams);
		}
	}

    /**
     * Runs the top section's "action-when-loaded". Each entry of its nested "params" map is copied
     * up into a top-level property. The cast means those values must be strings.
     */
    public void performActionWhenLoaded() {
        PapyrusTopSection topSection = getTopSection();
        String actionWhenLoaded = topSection != null ? topSection.valueForProperty("action-when-loaded", null) : null;
        if (actionWhenLoaded != null) {
            HashMap<String,Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
            HashMap<String,Object> propertiesParams = params.paramsForProperty("params");
            for (String name : propertiesParams.keySet()) {
                String value = (String)propertiesParams.get(name);
                params.setValueForProperty(name, value);
            }
            // The action itself fires after a 10 ms delay. The post-action is scheduled below with
            // its own 10 ms delay, and the post-script is only queued on the script context.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenLoaded, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same flow as performActionWhenLoaded, using the "-when-touched" properties.
     */
    public void performActionWhenTouched() {
        PapyrusTopSection topSection = getTopSection();
        String actionWhenTouched = topSection != null ? topSection.valueForProperty("action-when-touched", null) : null;
        if (actionWhenTouched != null) {
            HashMap<String,Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);
            HashMap<String,Object> propertiesParams = params.paramsForProperty("params");
            for (String name : propertiesParams.keySet()) {
                String value = (String)propertiesParams.get(name);
                params.setValueForProperty(name, value);
            }
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenTouched, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same flow as performActionWhenLoaded, using the "-when-unloaded" properties.
     */
    public void performActionWhenUnloaded() {
        PapyrusTopSection topSection = getTopSection();
        String actionWhenUnloaded = topSection != null ? topSection.valueForProperty("action-when-unloaded", null) : null;
        if (actionWhenUnloaded != null) {
            HashMap<String,Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);
            HashMap<String,Object> propertiesParams = params.paramsForProperty("params");
            for (String name : propertiesParams.keySet()) {
                String value = (String)propertiesParams.get(name);
                params.setValueForProperty(name, value);
            }
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenUnloaded, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Fires "post-action" with "post-params" after a 10 ms delay. Nothing happens when
     * "post-action" is absent.
     */
    public void performPostActionForParams(PapyrusActionParams params, final PapyrusActionDispatcher dispatcher) {
        final String postAction = params.valueForProperty("post-action");
        if (postAction != null) {
            HashMap<String,Object> paramsPostWhenLoaded = params.paramsForProperty("post-params");
            final PapyrusDataActionParams postParams = new PapyrusDataActionParams(paramsPostWhenLoaded);
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    // mDisappeared is checked when the block runs, not when it is scheduled. A
                    // view that disappears within the delay drops the post-action and also skips
                    // the popup and bottom-sheet dismissal.
                    if (!mDisappeared) {
                        didFireAction(postAction, dispatcher, postParams);
                        // The close flags are read from the outer params, not from postParams.
                        if (params.boolValueForProperty("close-popup", false)) {
                            dismissPopupView();
                        }
                        if (params.boolValueForProperty("close-bottom-sheet", false)) {
                            dismissBottomSheetView();
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs "post-script" unless "post-action" is "script". When "post-action" is missing it
     * defaults to "noop", so the script still runs.
     */
    public void performPostScriptForParams(final PapyrusActionParams params) {
        final String postScript = params.valueForProperty("post-script");
        String postAction = params.valueForProperty("post-action", "noop");
        if (postScript != null && !postAction.equals("script")) {
            final String postForm = params.valueForProperty("post-form");
            if (postForm == null || validateFormDataForIdentifier(postForm)) {
                // With a "post-form", the script receives only that form's data and none of the
                // action params. A form that fails validation stops the script.
                HashMap<String,Object> scriptParams = postForm != null ? getFormDataForIdentifier(postForm) : params.getAllValues();
                performScript(postScript, scriptParams, true);
            }
        }
    }

    /**
     * Calls the named global script function with params as its single argument, or with no
     * arguments when params is null. A missing function is silently ignored.
     */
    public void performScript(final String script, final HashMap<String,Object> params, boolean skipWhenDisappeared) {
        prepareScriptContextWithHandler(new RunBlock() {
            @Override
            public void run(Object param) {
                final BKScriptContext context = (BKScriptContext)param;
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        String sourceAppName = NSDictionary.getStringForKey(params, "source-app");
                        // A "source-app" entry makes the function be looked up on the context's
                        // "exports" object instead of the global scope.
                        boolean useExports = sourceAppName != null;
                        Object exports = useExports ? context.getObjectForKeyedSubscript("exports") : null;
                        Object function = useExports ? context.getObjectForKeyedSubscript(exports, script) : context.getObjectForKeyedSubscript(script);
                        if (function != null) {
                            if (params != null) {
                                context.callWithArguments(function, NSArray.getArrayWithObjects(context.toValue(params)));
                            } else {
                                context.callWithArguments(function, null);
                            }
                            // The looked-up function is released after each call, so every run
                            // fetches it again.
                            context.releaseValue(function);
                        }
                    }
                });
            }
        }, skipWhenDisappeared);
    }

    /**
     * Same as performScript, but the display unit's data dictionary is always the first argument
     * and params, when present, the second.
     */
    public void performScriptForDisplayUnit(final String script, final DisplayUnit displayUnit, final HashMap<String,Object> params, boolean skipWhenDisappeared) {
        prepareScriptContextWithHandler(new RunBlock() {
            @Override
            public void run(Object param) {
                final BKScriptContext context = (BKScriptContext)param;
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        Object function = context.getObjectForKeyedSubscript(script);
                        if (function != null) {
                            if (params != null) {
                                context.callWithArguments(function, NSArray.getArrayWithObjects(new Object[]{displayUnit.getDataDict(), context.toValue(params)}));
                            } else {
                                context.callWithArguments(function, NSArray.getArrayWithObjects(new Object[]{displayUnit.getDataDict()}));
                            }
                            context.releaseValue(function);
                        }
                    }
                });
            }
        }, skipWhenDisappeared);
    }

    /**
     * Same as performScript, but the identifier is always the first argument and params, when
     * present, the second.
     */
    public void performScriptForIdentifier(final String script, final String identifier, final HashMap<String,Object> params, boolean skipWhenDisappeared) {
        prepareScriptContextWithHandler(new RunBlock() {
            @Override
            public void run(Object param) {
                final BKScriptContext context = (BKScriptContext)param;
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        Object function = context.getObjectForKeyedSubscript(script);
                        if (function != null) {
                            if (params != null) {
                                context.callWithArguments(function, NSArray.getArrayWithObjects((Object)identifier, context.toValue(params)));
                            } else {
                                context.callWithArguments(function, NSArray.getArrayWithObjects(new Object[]{identifier}));
                            }
                            context.releaseValue(function);
                        }
                    }
                });
            }
        }, skipWhenDisappeared);
    }

    /**
     * Runs "script" unless "action" is "script"; a missing "action" counts as "noop". This differs
     * from the post-script path: form data is merged over the action params, so a form field
     * overrides a param of the same name.
     */
    public void performScriptForParams(PapyrusActionParams params) {
        String script = params.valueForProperty("script");
        String action = params.valueForProperty("action", "noop");
        if (script != null && !action.equals("script")) {
            final String form = params.valueForProperty("form");
            HashMap<String,Object> scriptParams;
            if (form != null) {
                if (!validateFormDataForIdentifier(form)) {
                    // A form that fails validation cancels the script without any further notice.
                    return;
                }
                scriptParams = params.getAllValues();
                HashMap<String,Object> formParams = getFormDataForIdentifier(form);
                if (formParams != null) {
                    scriptParams.putAll(formParams);
                }
            } else {
                scriptParams = params.getAllValues();
            }
            performScript(script, scriptParams, true);
        }
    }

    /**
     * Runs even after the view has disappeared (skipWhenDisappeared is false). The script gets the
     * form data, or null params when no form is named.
     */
    public void performScriptWhenBack() {
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-back", null) : null;
        if (script != null) {
            String form = topSection != null ? topSection.valueForProperty("form-when-back", null) : null;
            if (form == null || validateFormDataForIdentifier(form)) {
                HashMap<String,Object> params = form != null ? getFormDataForIdentifier(form) : null;
                performScript(script, params, false);
            }
        }
    }

    /**
     * Runs even after the view has disappeared, like performScriptWhenBack.
     */
    public void performScriptWhenCancel() {
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-cancel", null) : null;
        if (script != null) {
            String form = topSection != null ? topSection.valueForProperty("form-when-cancel", null) : null;
            if (form == null || validateFormDataForIdentifier(form)) {
                HashMap<String,Object> params = form != null ? getFormDataForIdentifier(form) : null;
                performScript(script, params, false);
            }
        }
    }

    /**
     * The data-changed script always receives the identifier plus a map: the form data overlaid
     * with the changed data.
     */
    public void performScriptWhenDataChanged(String identifier, HashMap<String,Object> data) {
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-data-changed", null) : null;
        if (script != null) {
            String form = topSection != null ? topSection.valueForProperty("form-when-data-changed", null) : null;
            if (form == null || validateFormDataForIdentifier(form)) {
                HashMap<String,Object> formParams = form != null ? getFormDataForIdentifier(form) : null;
                // Copying into a new HashMap keeps putAll from writing into the map returned for
                // the form.
                HashMap<String,Object> params = new HashMap<String,Object>(NSDictionary.safeDictionary(formParams));
                params.putAll(data);
                performScriptForIdentifier(script, identifier, params, true);
            }
        }
    }

    public void performScriptWhenKeyDown(int keyCode) {
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-key-down", null) : null;
        if (script != null) {
            String form = topSection != null ? topSection.valueForProperty("form-when-key-down", null) : null;
            if (form == null || validateFormDataForIdentifier(form)) {
                HashMap<String,Object> formParams = form != null ? getFormDataForIdentifier(form) : null;
                HashMap<String,Object> params = new HashMap<String,Object>(NSDictionary.safeDictionary(formParams));
                // The key code is passed as a string under "key" and replaces any form field with
                // that name.
                params.put("key", NSString.getStringWithInteger(keyCode));
                // Key scripts run even after the view has disappeared.
                performScript(script, params, false);
            }
        }
    }

    public void performScriptWhenKeyUp(int keyCode) {
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-key-up", null) : null;
        if (script != null) {
            String form = topSection != null ? topSection.valueForProperty("form-when-key-up", null) : null;
            if (form == null || validateFormDataForIdentifier(form)) {
                HashMap<String,Object> formParams = form != null ? getFormDataForIdentifier(form) : null;
                HashMap<String,Object> params = new HashMap<String,Object>(NSDictionary.safeDictionary(formParams));
                params.put("key", NSString.getStringWithInteger(keyCode));
                performScript(script, params, false);
            }
        }
    }

    /**
     * Skipped if the view has disappeared by the time the context is ready.
     */
    public void performScriptWhenLoaded() {
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-loaded", null) : null;
        if (script != null) {
            String form = topSection != null ? topSection.valueForProperty("form-when-loaded", null) : null;
            if (form == null || validateFormDataForIdentifier(form)) {
                HashMap<String,Object> params = form != null ? getFormDataForIdentifier(form) : null;
                performScript(script, params, true);
            }
        }
    }

    public void performScriptWhenTouched() {
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-touched", null) : null;
        if (script != null) {
            String form = topSection != null ? topSection.valueForProperty("form-when-touched", null) : null;
            if (form == null || validateFormDataForIdentifier(form)) {
                HashMap<String,Object> params = form != null ? getFormDataForIdentifier(form) : null;
                performScript(script, params, true);
            }
        }
    }

    /**
     * Runs even after the view has disappeared, since unloading normally follows disappearance.
     */
    public void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-unloaded", null) : null;
        if (script != null) {
            String form = topSection != null ? topSection.valueForProperty("form-when-unloaded", null) : null;
            if (form == null || validateFormDataForIdentifier(form)) {
                HashMap<String,Object> params = form != null ? getFormDataForIdentifier(form) : null;
                performScript(script, params, false);
            }
        }
    }

    public void playSound(Number soundId) {
        if (mDelegate != null) {
            mDelegate.storeViewPlaySound(this, soundId);
        }
    }

    /**
     * Hands handler the script context, creating it lazily. Only one load is started. Requests
     * made during the load are queued and run in order once it completes. With skipWhenDisappeared
     * set, a request from a disappeared view is dropped rather than queued.
     */
    public void prepareScriptContextWithHandler(RunBlock handler, boolean skipWhenDisappeared) {
        synchronized (this) {
            if (mScriptContext == null) {
                if (!mLoadingScript) {
                    // The queue must exist before the load starts, because the completion block
                    // drains it.
                    mDeferredScripts = new ArrayList<RunBlock>();
                    loadScriptContextWithHandler(new RunBlock() {
                        @Override
                        public void run(Object param) {
                            BKScriptContext context = (BKScriptContext)param;
                            synchronized (StoreBaseView.this) {
                                // If resetScriptContext ran during the load, mLoadingScript is
                                // false by now. The new context is then deactivated instead of
                                // installed, and queued requests are not run.
                                if (mLoadingScript) {
                                    mScriptContext = context;
                                    for (RunBlock deferredScript : mDeferredScripts) {
                                        deferredScript.run(mScriptContext);
                                    }
                                    mDeferredScripts.clear();
                                    mLoadingScript = false;
                                } else {
                                    deactivateScriptContext(context);
                                }
                            }
                        }
                    });
                    if (!skipWhenDisappeared || !mDisappeared) {
                        mDeferredScripts.add(handler);
                    }
                    mLoadingScript = true;
                } else {
                    if (!skipWhenDisappeared || !mDisappeared) {
                        mDeferredScripts.add(handler);
                    }
                }
            } else {
                if (!skipWhenDisappeared || !mDisappeared) {
                    handler.run(mScriptContext);
                }
            }
        }
    }

    public void presentGuidePopup() {
        PapyrusTopSection topSection = getTopSection();
        String guidePopupId = topSection != null ? topSection.valueForProperty("guide-popup", null) : null;
        if (guidePopupId != null) {
            if (mDelegate != null) {
                mDelegate.storeViewDidRequestToPresentGuidePopupViewForIdentifier(this, guidePopupId);
            }
        }
    }

    /**
     * Deactivates, detaches and releases each cached object's view and unlinks it from its object.
     * The cache is null afterwards.
     */
    public void purgeCachedObjects() {
        for (PapyrusObject object : NSArray.safeArray(mObjectCache)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                objectView.deactivate();
                objectView.removeFromSuperview();
                objectView.release();
            }
            object.setView(null);
        }
        mObjectCache = null;
    }

    @Override
    public void release() {
        super.release();
        mCancelExtending = true;
    }

    /**
     * Rebuilds the page from the current display unit and catalog. Objects are cached before
     * didDisappear tears the page down and setDisplayUnit rebuilds it.
     */
    public void reloadData() {
        cacheObjects();
        didDisappear();
        setDisplayUnit(mDisplayUnit, mCatalog);
        didAppear();
        // The keep-position request applies to one reload only.
        mKeepsPositionWhenLoading = false;
    }

    public void reloadMyBooksView() {
        for (ContainerObjectView containerView : mContainerViews) {
            containerView.reloadMyBooksView();
        }
    }

    public void reloadPackagesView() {
        for (ContainerObjectView containerView : mContainerViews) {
            containerView.reloadPackagesView();
        }
    }

    public void reloadPurchasesView() {
        for (ContainerObjectView containerView : mContainerViews) {
            containerView.reloadPurchasesView();
        }
    }

    public void reloadReadingsView() {
        for (ContainerObjectView containerView : mContainerViews) {
            containerView.reloadReadingsView();
        }
    }

    public void reloadWorksView() {
        for (ContainerObjectView containerView : mContainerViews) {
            containerView.reloadWorksView();
        }
    }

    public boolean reloadsWhenResize() {
        return false;
    }

    /**
     * Drops the lists of downloading item and file views and stops the download timer if one is
     * running.
     */
    public void resetDownloadingViews() {
        if (mDownloadingItemViews != null) {
            mDownloadingItemViews.clear();
            mDownloadingItemViews = null;
        }
        if (mDownloadingFileViews != null) {
            mDownloadingFileViews.clear();
            mDownloadingFileViews = null;
        }
        if (mDownloadingTimer != null) {
            stopDownloadingTimer();
        }
    }

    /**
     * After this, the next prepareScriptContextWithHandler starts a new load. Any load still in
     * flight discards its context when it completes.
     */
    public void resetScriptContext() {
        synchronized (this) {
            if (mScriptContext != null) {
                deactivateScriptContext(mScriptContext);
            }
            mScriptContext = null;
            if (mDeferredScripts != null) {
                mDeferredScripts.clear();
            }
            mDeferredScripts = null;
            mLoadingScript = false;
        }
    }

    /**
     * Empties all binding tables and assumes each collection is non-null. The default cover view
     * is only forgotten, not removed. Downloading views and the script context are left untouched.
     */
    public void resetSubviews() {
        mProductsDict.clear();
        mItemsDict.clear();
        mFilesDict.clear();
        mMembershipsDict.clear();
        mPointsDict.clear();
        mCatalogsDict.clear();
        mURLsDict.clear();
        mTimesDict.clear();
        mInfosDict.clear();
        mDateLabels.clear();
        mDatesDict.clear();
        mContainerViews.clear();
        mActionButtons.clear();
        mDeferredBindingData.clear();
        mDefaultCoverView = null;
        mNeedsInquiringPoints = false;
    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation) {
        addOperation(operation);
    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(final PapyrusSbmlView sbml,
                                                         final PapyrusObject obj, final PapyrusObjectHelper helper) {
        // The delegate is asked only when the cache has no view for this object, and the stock
        // factory only when both give null.
        PapyrusObjectView ovs = getCachedViewForObject(obj, sbml, helper);
        if (ovs == null && mDelegate != null) {
            ovs = mDelegate.storeViewCreateViewForObject(this, obj, sbml, helper);
        }
        if (ovs == null) {
            ovs = sbml.createViewForStockObject(obj, this, helper);
        }
        // Container views are remembered in mContainerViews and returned before any type handling,
        // so a container never gets store bindings here.
        if (ovs instanceof ContainerObjectView) {
            ContainerObjectView con = (ContainerObjectView) ovs;
            mContainerViews.add(con);
            return con;
        }
        if (ovs instanceof PapyrusImageView) {
            final PapyrusImageView imageView = (PapyrusImageView) ovs;
            String type = imageView.valueForProperty("type");
            if (type.equals("icon")) {
                String identifier = imageView.valueForProperty("app", null);
                if (identifier != null) {
                    updateIconViewWithAppIdentifier(imageView, identifier);
                }
                return imageView;
            }
            if (type.equals("cover")) {
                String identifier = imageView.valueForProperty("cover", null);
                if (identifier != null) {
                    updateCoverViewWithCoverIdentifier(imageView, identifier);
                }
                // The default cover is applied whether or not a "cover" identifier was given, so a
                // cover view without one still shows something.
                setDefaultCoverView(imageView);
                return imageView;
            }
            if (type.equals("expired")) {
                // A "product" attribute takes precedence. When it is present the branch returns
                // early and any "membership" attribute on the same tag is ignored.
                final String identifier = imageView.valueForProperty("product", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier に対応する商品を問い合わせてビューを更新（＝期限切れアイコンの反映）する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = imageView.boolValueForProperty("ignores-cache", false);

                    // 商品を問い合わせる
                    getMainStore().queryProductForIdentifier(identifier, ignoresCache, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreProduct product = (StoreProduct) obj;
                            // The query callback may run off the main thread, so the view update
                            // is posted to the main thread. The view may have been destroyed while
                            // the query was pending, so it is checked before anything is touched.
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 必要であれば期限切れアイコンを設定する
                                    if (!imageView.isDestroyed()) {
                                        // The view is bound to the product identifier before the
                                        // product is applied. This order holds in every
                                        // asynchronous branch below: bind first, then update.
                                        setExpiredViewForProductIdentifier(imageView, identifier);
                                        updateExpiredViewForProduct(imageView, product);
                                    }
                                }
                            });
                        }
                    });
                    return imageView;
                }
                final String membershipIdentifier = imageView.valueForProperty("membership", null);
                if (membershipIdentifier != null) {

                    // -----------------------------------------------------------------------
                    // membershipIdentifier に対応する定期購読情報を問い合わせてビューを更新（＝期限切れアイコンの反映）する
                    // -----------------------------------------------------------------------

                    // 定期購読情報を問い合わせる
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreMembership membership = (StoreMembership) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 必要であれば期限切れアイコンを設定する
                                    if (!imageView.isDestroyed()) {
                                        setExpiredViewForMembershipIdentifier(imageView, membershipIdentifier);
                                        // While the store is still inquiring memberships, the view
                                        // is only bound to the identifier. Its expired state is
                                        // not applied from this possibly incomplete result.
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateExpiredViewForMembership(imageView, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
                return imageView;
            }
            if (type.equals("reading-done")) {
                final String identifier = imageView.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // 指定されたアイテム（書籍）を問い合わせて、該当のビューを更新する
                    // -----------------------------------------------------------------------

                    // アイテムを問い合わせる
                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 読了ビューを設定する
                                    if (!imageView.isDestroyed()) {
                                        setReadingDoneViewForItemIdentifier(imageView, identifier);
                                        updateReadingDoneViewForItem(imageView, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return imageView;
            }
            if (type.equals("notice")) {
                // 既定では現在の「カタログ」に作用する
                String identifier = imageView.valueForProperty("catalog", mCatalog.getIdentifier());
                if (identifier != null) {
                    StoreCatalog catalog = getMainStore().getCatalogForIdentifier(identifier);
                    setNoticeMarkForCatalogIdentifier(imageView, identifier);
                    updateNoticeMarkForCatalog(imageView, catalog);
                }
                return imageView;
            }
            if (type.equals("profile")) {
                if (getMainCloud().getProfileImage() != null) {
                    imageView.setImage(getMainCloud().getProfileImage());
                }
                return imageView;
            }
            return imageView;
        }
        if (ovs instanceof PapyrusPhotoView) {
            final PapyrusPhotoView photoView = (PapyrusPhotoView) ovs;
            // For photo views, "type" and "cover" are read from the model object rather than from
            // the view; the other attributes come from the view as in the image view branch.
            String type = obj.valueForProperty("type");
            if (type.equals("icon")) {
                String identifier = photoView.valueForProperty("app", null);
                if (identifier != null) {
                    updateIconViewWithAppIdentifier(photoView, identifier);
                }
                return photoView;
            }
            if (type.equals("cover")) {
                String identifier = obj.valueForProperty("cover");
                if (identifier != null) {
                    updateCoverViewWithCoverIdentifier(photoView, identifier);
                }
                setDefaultCoverView(photoView);
                return photoView;
            }
            if (type.equals("expired")) {
                final String identifier = photoView.valueForProperty("product", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier に対応する商品を問い合わせてビューを更新（＝期限切れアイコンの反映）する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = photoView.boolValueForProperty("ignores-cache", false);

                    // 商品を問い合わせる
                    getMainStore().queryProductForIdentifier(identifier, ignoresCache, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreProduct product = (StoreProduct) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 必要であれば期限切れアイコンを設定する
                                    if (!photoView.isDestroyed()) {
                                        setExpiredViewForProductIdentifier(photoView, identifier);
                                        updateExpiredViewForProduct(photoView, product);
                                    }
                                }
                            });
                        }
                    });
                    return photoView;
                }
                final String membershipIdentifier = photoView.valueForProperty("membership", null);
                if (membershipIdentifier != null) {

                    // -----------------------------------------------------------------------
                    // membershipIdentifier に対応する定期購読情報を問い合わせてビューを更新（＝期限切れアイコンの反映）する
                    // -----------------------------------------------------------------------

                    // 定期購読情報を問い合わせる
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreMembership membership = (StoreMembership) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 必要であれば期限切れアイコンを設定する
                                    if (!photoView.isDestroyed()) {
                                        setExpiredViewForMembershipIdentifier(photoView, membershipIdentifier);
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateExpiredViewForMembership(photoView, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
                return photoView;
            }
            if (type.equals("reading-done")) {
                final String identifier = photoView.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // 指定されたアイテム（書籍）を問い合わせて、該当のビューを更新する
                    // -----------------------------------------------------------------------

                    // アイテムを問い合わせる
                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 読了ビューを設定する
                                    if (!photoView.isDestroyed()) {
                                        setReadingDoneViewForItemIdentifier(photoView, identifier);
                                        updateReadingDoneViewForItem(photoView, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return photoView;
            }
            if (type.equals("profile")) {
                if (getMainCloud().getProfileImage() != null) {
                    photoView.setImage(getMainCloud().getProfileImage());
                }
                return photoView;
            }
            return photoView;
        }
        if (ovs instanceof PapyrusButton) {
            final PapyrusButton button = (PapyrusButton) ovs;
            String type = button.valueForProperty("type");
            if (type.equals("icon")) {
                String identifier = button.valueForProperty("app", null);
                if (identifier != null) {
                    updateIconViewWithAppIdentifier(button, identifier);
                }
                return button;
            }
            if (type.equals("cover")) {
                String identifier = button.valueForProperty("cover", null);
                if (identifier != null) {
                    updateCoverViewWithCoverIdentifier(button, identifier);
                }
                setDefaultCoverView(button);
                return button;
            }
            if (type.equals("purchase")) {
                final String identifier = button.valueForProperty("product", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier に対応する商品を問い合わせて purchase ボタンを構成する
                    // -----------------------------------------------------------------------

                    // 対象タグから、商品識別子を含むすべての属性の値を取得する
                    ArrayList<String> allIdentifiers = button.valuesForProperties(NSArray.getArrayWithObjects(new String[]{
                            "product", "pricing-product", "reward-product"}));
                    boolean ignoresCache = button.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryProductListForIdentifiers(allIdentifiers, ignoresCache, new RunBlock() {
                        @Override
                        public void run(Object obj) {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setPurchaseButtonForProductIdentifier(button, identifier);
                                        // The list query's result object is not used. The bound
                                        // product is read back from the store after the list has
                                        // loaded. With ignores-cache true, the query is asked to
                                        // skip cached product data.
                                        StoreProduct product = getMainStore().getProductForIdentifier(identifier);
                                        updatePurchaseButtonForProduct(button, product);
                                    }
                                }
                            });
                        }
                    });

                    // "label" 属性が指定されていない場合はアクティビティインジケータを表示する
                    if (button.valueForProperty("label", null) == null) {
                        button.startActivityIndicator();
                    }
                }
                return button;
            }
            if (type.equals("preview")) {
                final String identifier = button.valueForProperty("product", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier に対応する商品を問い合わせて preview ボタンを構成する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = button.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryProductForIdentifier(identifier, ignoresCache, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreProduct product = (StoreProduct) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setPreviewButtonForProductIdentifier(button, identifier);
                                        updatePreviewButtonForProduct(button, product);
                                    }
                                }
                            });
                        }
                    });
                }
                return button;
            }
            if (type.equals("open")) {
                final String identifier = button.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて open ボタンを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setOpenButtonForItemIdentifier(button, identifier);
                                        updateOpenButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return button;
            }
            if (type.equals("update")) {
                final String identifier = button.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて update ボタンを構成する
                    // -----------------------------------------------------------------------

                    // 第2引数が true であることに注意
                    getMainStore().queryItemForIdentifier(identifier, true, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setUpdateButtonForItemIdentifier(button, identifier);
                                        updateUpdateButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return button;
            }
            if (type.equals("download")) {
                final String identifier = button.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて download ボタンを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setDownloadButtonForItemIdentifier(button, identifier);
                                        updateDownloadButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // Without an "item" attribute the download button falls back to a file
                    // download. The file is resolved synchronously from the filename, relative to
                    // the object view's base path and the current catalog.
                    String filename = button.valueForProperty("filename", null);
                    if (filename != null) {
                        String basePath = getBasePathForObjectView(button);
                        StoreFile file = getFileStorage().getFileForFilename(filename, basePath, mCatalog);
                        setDownloadButtonForFilename(button, filename, basePath);
                        updateDownloadButtonForFile(button, file);
                    }
                }
                return button;
            }
            if (type.equals("reading-progress")) {
                final String identifier = button.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて reading-progress ボタンを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setReadingProgressButtonForItemIdentifier(button, identifier);
                                        updateReadingProgressButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return button;
            }
            if (type.equals("reading-done")) {
                final String identifier = button.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて reading-done ボタンを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setReadingDoneButtonForItemIdentifier(button, identifier);
                                        updateReadingDoneButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return button;
            }
            if (type.equals("points")) {
                final String identifier = button.valueForProperty("points", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // identifier で指定されたポイントを問い合わせてポイントボタンを構成する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = button.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryPointsForIdentifier(identifier, new PointsButtonQueryHandler(this, ignoresCache, button, identifier));
                }
                return button;
            }
            if (type.equals("subscribe")) {
                final String identifier = button.valueForProperty("membership", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // membershipIdentifier で指定された定期購読情報を問い合わせて subscribe ボタンを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryMembershipForIdentifier(identifier, new SubscribeButtonQueryHandler(this, button, identifier));

                    // "label" 属性が指定されていない場合はアクティビティインジケータを表示する
                    if (button.valueForProperty("label", null) == null) {
                        button.startActivityIndicator();
                    }
                }
                return button;
            }
            if (type.equals("wishlist")) {
                final String identifier = button.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて wishlist ボタンを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setWishlistButtonForItemIdentifier(button, identifier);
                                        updateWishlistButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return button;
            }
            if (type.equals("play") || type.equals("pause")) {
                String identifier = button.valueForProperty("filename", null);
                if (identifier != null) {

                    // メディアファイルを再生／一時停止するボタンを構成する
                    PapyrusResourceLoader loader = getResourceLoader();
                    // "media" defaults to "audio". Any value other than "audio" or "video" leaves
                    // the button unconfigured, but it is still returned.
                    String media = button.valueForProperty("media", "audio");
                    if (media.equals("audio")) {
                        // Playback first looks for a bundled resource. If there is none, it uses
                        // the Records path with the extension forced to m4a; for example, a path
                        // ending "take1.wav" becomes "take1.m4a".
                        String path = loader.getResourcePathWithName(identifier, "Audios");
                        if (path == null) {
                            path = loader.getResourcePathWithName(identifier, "Records");
                            path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(path), "m4a");
                        }
                        Uri uri = loader.getFileURLWithPath(path);
                        setMediaButtonForURL(button, uri);
                    } else if (media.equals("video")) {
                        // Same lookup order as audio, but the Records fallback is forced to mp4.
                        String path = loader.getResourcePathWithName(identifier, "Videos");
                        if (path == null) {
                            path = loader.getResourcePathWithName(identifier, "Records");
                            path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(path), "mp4");
                        }
                        Uri uri = loader.getFileURLWithPath(path);
                        setMediaButtonForURL(button, uri);
                    }
                    return button;
                } else {
                    // With no "filename", the button plays the "url" attribute instead. If neither
                    // is set, the button is left unconfigured.
                    Uri uri = button.URLForProperty("url");
                    if (uri != null) {
                        setMediaButtonForURL(button, uri);
                    }
                    return button;
                }
            }
            if (type.equals("record")) {
                String identifier = button.valueForProperty("filename", null);
                if (identifier != null) {

                    // メディアファイルを録音するボタンを構成する
                    PapyrusResourceLoader loader = getResourceLoader();
                    String media = button.valueForProperty("media", "audio");
                    if (media.equals("audio")) {
                        // Recording always targets the data path under Records and never the
                        // bundled Audios or Videos resources. The extension is forced to m4a for
                        // audio and to mp4 for video.
                        String path = loader.getDataPathWithName(identifier, "Records");
                        path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(path), "m4a");
                        Uri uri = loader.getFileURLWithPath(path);
                        setMediaButtonForURL(button, uri);
                    } else if (media.equals("video")) {
                        String path = loader.getDataPathWithName(identifier, "Records");
                        path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(path), "mp4");
                        Uri uri = loader.getFileURLWithPath(path);
                        setMediaButtonForURL(button, uri);
                    }
                    return button;
                } else {
                    Uri uri = button.URLForProperty("url");
                    if (uri != null) {
                        setMediaButtonForURL(button, uri);
                    }
                    return button;
                }
            }
            if (type.equals("work")) {
                button.valueForProperty("subview", null);
                return button;
            }
            if (type.equals("bgm")) {
                // The selected state mirrors whether BGM is playing when the button is created.
                // The button is kept in mActionButtons with the other action buttons.
                button.setSelected(isPlayingBGM());
                mActionButtons.add(button);
                return button;
            }
            if (type.equals("profile")) {
                if (getMainCloud().getProfileImage() != null) {
                    button.setImage(getMainCloud().getProfileImage());
                }
                return button;
            }
            return button;
        }
        if (ovs instanceof PapyrusLabel) {
            final PapyrusLabel label = (PapyrusLabel) ovs;
            String type = label.valueForProperty("type");
            // Price labels load only the product and pricing-product identifiers. Unlike the
            // purchase button, they do not load reward-product.
            if (type.equals("price")) {
                final String identifier = label.valueForProperty("product", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier に対応する商品を問い合わせて（価格）ラベルを構成する
                    // -----------------------------------------------------------------------

                    // 対象タグから、商品識別子を含むすべての属性の値を取得する
                    ArrayList<String> allIdentifiers = label.valuesForProperties(NSArray.getArrayWithObjects(new String[]{
                            "product", "pricing-product"}));
                    boolean ignoresCache = label.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryProductListForIdentifiers(allIdentifiers, ignoresCache, new RunBlock() {
                        @Override
                        public void run(Object obj) {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setPriceLabelForProductIdentifier(label, identifier);
                                        StoreProduct product = getMainStore().getProductForIdentifier(identifier);
                                        updatePriceLabelForProduct(label, product);
                                    }
                                }
                            });
                        }
                    });

                    // "text" 属性が指定されていない場合はアクティビティインジケータを表示する
                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                }
                return label;
            }
            if (type.equals("download")) {
                final String identifier = label.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて download ラベルを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setDownloadLabelForItemIdentifier(label, identifier);
                                        updateDownloadLabelForItem(label, item);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    String filename = label.valueForProperty("filename", null);
                    if (filename != null) {
                        String basePath = getBasePathForObjectView(label);
                        StoreFile file = getFileStorage().getFileForFilename(filename, basePath, mCatalog);
                        setDownloadLabelForFilename(label, filename, basePath);
                        // Without an "item" attribute the download label falls back to a
                        // synchronously resolved file, as the download button does.
                        updateDownloadingLabelForFile(label, file);
                    }
                }
                return label;
            }
            if (type.equals("reading-progress")) {
                final String identifier = label.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて reading-progress ラベルを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setReadingProgressLabelForItemIdentifier(label, identifier);
                                        updateReadingProgressLabelForItem(label, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return label;
            }
            if (type.equals("reading-done")) {
                final String identifier = label.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて reading-done ラベルを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        // The reading-done label uses the same view-level binding
                                        // and update as the reading-done image and photo views,
                                        // not a label-specific pair.
                                        setReadingDoneViewForItemIdentifier(label, identifier);
                                        updateReadingDoneViewForItem(label, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return label;
            }
            if (type.equals("purchased-date")) {
                final String identifier = label.valueForProperty("product", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier に対応する商品を問い合わせて購入日ラベルを構成する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = label.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryProductForIdentifier(identifier, ignoresCache, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreProduct product = (StoreProduct) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setPurchaseDateLabelForProductIdentifier(label, identifier);
                                        updatePurchaseDateLabelForProduct(label, product);
                                    }
                                }
                            });
                        }
                    });
                }
                return label;
            }
            if (type.equals("subscribe-date")) {
                final String identifier = label.valueForProperty("membership", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // membershipIdentifier に対応する定期購読情報を問い合わせて購読日ラベルを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryMembershipForIdentifier(identifier, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreMembership membership = (StoreMembership) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setSubscribeDateLabelForMembershipIdentifier(label, identifier);
                                        // As with the expired views, the subscribe date is applied
                                        // only once the store is no longer inquiring memberships;
                                        // until then the label is only bound.
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateSubscribeDateLabelForMembership(label, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
                return label;
            }
            // Product precedence applies here too. A "product" attribute returns early, and
            // "membership" is consulted only when it is absent.
            if (type.equals("expired-date")) {
                final String identifier = label.valueForProperty("product", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier に対応するコンテンツの有効期限の日付を問い合わせてラベルを構成する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = label.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryProductForIdentifier(identifier, ignoresCache, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreProduct product = (StoreProduct) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setExpiredDateLabelForProductIdentifier(label, identifier);
                                        updateExpiredDateLabelForProduct(label, product);
                                    }
                                }
                            });
                        }
                    });
                    return label;
                }
                final String membershipIdentifier = label.valueForProperty("membership", null);
                if (membershipIdentifier != null) {

                    // -----------------------------------------------------------------------
                    // membershipIdentifier に対応するコンテンツの有効期限の日付を問い合わせてラベルを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreMembership membership = (StoreMembership) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setExpiredDateLabelForMembershipIdentifier(label, membershipIdentifier);
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateExpiredDateLabelForMembership(label, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
                return label;
            }
            // Expiry follows the same product-then-membership precedence as expired-date, with the
            // same membership gate on the update.
            if (type.equals("expiry")) {
                final String identifier = label.valueForProperty("product", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier に対応する有効期限を問い合わせてラベルを構成する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = label.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryProductForIdentifier(identifier, ignoresCache, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreProduct product = (StoreProduct) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setExpiryLabelForProductIdentifier(label, identifier);
                                        updateExpiryLabelForProduct(label, product);
                                    }
                                }
                            });
                        }
                    });
                    return label;
                }
                final String membershipIdentifier = label.valueForProperty("membership", null);
                if (membershipIdentifier != null) {

                    // -----------------------------------------------------------------------
                    // membershipIdentifier に対応する定期購読の有効期限を問い合わせてラベルを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreMembership membership = (StoreMembership) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setExpiryLabelForMembershipIdentifier(label, membershipIdentifier);
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateExpiryLabelForMembership(label, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
                return label;
            }
            if (type.equals("membership-number")) {
                final String identifier = label.valueForProperty("membership", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // membershipIdentifier に対応する会員番号を問い合わせてラベルを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryMembershipForIdentifier(identifier, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreMembership membership = (StoreMembership) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setMembershipNumberLabelForMembershipIdentifier(label, identifier);
                                        // The membership number is applied only once the store has
                                        // finished inquiring memberships.
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateMembershipNumberLabelForMembership(label, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
                return label;
            }
            // A "points" attribute shows a points balance directly. Otherwise a "product"
            // attribute shows that product's points. With neither, control falls through to the
            // final return.
            if (type.equals("points")) {
                final String identifier = label.valueForProperty("points", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // identifier で指定されたポイント数を問い合わせてラベルを構成する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = label.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryPointsForIdentifier(identifier, new PointsLabelQueryHandler(this, ignoresCache, label, identifier));
                    // The spinner appears only when the label has no "text" of its own to show
                    // meanwhile.
                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                    return label;
                }
                final String productIdentifier = label.valueForProperty("product", null);
                if (productIdentifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier で指定された商品のポイント数を問い合わせてラベルを構成する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = label.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryProductForIdentifier(productIdentifier, ignoresCache, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreProduct product = (StoreProduct) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setPointsLabelForProductIdentifier(label, productIdentifier);
                                        // ポイント問い合わせ中は更新しない
                                        if (!getMainStore().isInquiringPoints()) {
                                            updatePointsLabelForProduct(label, product);
                                        }
                                    }
                                }
                            });
                        }
                    });
                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }

                    // Only the product-points label sets this flag, marking that this view holds
                    // product labels whose points still need to be inquired. The flag is never
                    // cleared here.
                    mNeedsInquiringPoints = true;
                    return label;
                }
            } else if (type.equals("refill")) {
                final String identifier = label.valueForProperty("points", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // identifier で指定されたポイント数を問い合わせて「入金」ラベルを構成する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = label.boolValueForProperty("ignores-cache", false);
                    // A refill label binds to a points identifier only. Without "points" it falls
                    // through to the final return unconfigured.
                    getMainStore().queryPointsForIdentifier(identifier, new RefillLabelQueryHandler(this, ignoresCache, label, identifier));
                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                    return label;
                }
            } else if (type.equals("play")) {

                // For labels, an explicit "url" wins over "filename". This is the reverse of the
                // play button, which checks "filename" first.
                Uri uri = label.URLForProperty("url");
                if (uri == null) {
                    PapyrusResourceLoader loader = getResourceLoader();
                    String identifier = label.valueForProperty("filename", null);
                    if (identifier != null) {
                        String path;
                        // Any "media" value other than "video", including a missing one, is
                        // treated as audio. The play button instead ignores unknown values.
                        if (label.valueForProperty("media", "audio").equals("video")) {

                            // まず Videos から探す
                            path = loader.getResourcePathWithName(identifier, "Videos");
                            if (path == null) {

                                // なければ Records の mp4 を使う
                                String video = loader.getResourcePathWithName(identifier, "Records");
                                path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(video), "mp4");
                            }
                        } else {

                            // まず Audios から探す
                            path = loader.getResourcePathWithName(identifier, "Audios");
                            if (path == null) {

                                // なければ Records の m4a を使う
                                String audio = loader.getResourcePathWithName(identifier, "Records");
                                path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(audio), "m4a");
                            }
                        }
                        uri = loader.getFileURLWithPath(path);
                    }
                }
                if (uri != null) {

                    // メディアラベルを設定する
                    setMediaLabelForURL(label, uri);
                }
                return label;
            } else if (type.equals("record")) {

                // Record labels also prefer "url". Otherwise they build a Records data path whose
                // extension is forced to mp4 for video and to m4a for anything else.
                Uri uri = label.URLForProperty("url");
                if (uri == null) {
                    PapyrusResourceLoader loader = getResourceLoader();
                    String identifier = label.valueForProperty("filename", null);
                    if (identifier != null) {
                        String path;
                        String media = label.valueForProperty("media", "audio");
                        if (media.equals("video")) {
                            String mp4 = loader.getDataPathWithName(identifier, "Records");
                            path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(mp4), "mp4");
                        } else {
                            String audio = loader.getDataPathWithName(identifier, "Records");
                            path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(audio), "m4a");
                        }
                        uri = loader.getFileURLWithPath(path);
                    }
                }
                if (uri != null) {

                    // メディアラベルを設定する
                    setMediaLabelForURL(label, uri);
                }
                return label;
            } else if (type.equals("info")) {
                // "subtype" is the preferred attribute name. "info-type" is read only when
                // "subtype" is absent. With neither, the label is left untouched.
                String infoType = label.valueForProperty("subtype", null);
                if (infoType == null) {

                    // subtype 属性がないときは info-type 属性を使う
                    infoType = label.valueForProperty("info-type", null);
                }
                if (infoType != null) {
                    setInfoLabelForType(label, infoType);
                    updateInfoLabelForType(label, infoType);
                }
                return label;
            } else if (type.equals("date")) {
                String dateText = label.valueForProperty("text", null);
                if (dateText != null) {
                    // Without "source-format", the text is parsed as year-month-day and 24-hour
                    // time separated by a space. Source locale and time zone come from their own
                    // attributes.
                    String sourceFormat = label.valueForProperty("source-format", "yyyy-MM-dd HH:mm:ss");
                    NSLocale sourceLocale = label.localeForProperty("source-locale");
                    Date date = getDateFromString(dateText, sourceFormat, sourceLocale,
                            label.timeZoneForProperty("source-timezone"));
                    setDateLabelForDate(label, date);
                    // The label gets the parsed date plus the current time as the reference for
                    // its first rendering.
                    Date now = new Date();
                    updateDateLabel(label, now);
                } else {
                    // A date label without "text" is still set up, with a null date, so it goes
                    // through the same update path as a dated one.
                    setDateLabelForDate(label, null);
                    Date now = new Date();
                    updateDateLabel(label, now);
                }
                return label;
            } else if (type.equals("time")) {
                String timeSource = label.valueForProperty("source", null);
                if (timeSource != null) {
                    // The time source is resolved to an expiry time once here; the label is then
                    // bound to the source name.
                    double time = getExpireTimeForTimeSource(timeSource);
                    setTimeLabelForSource(label, timeSource);
                    updateTimeLabel(label, time);
                }
                return label;
            } else if (type.equals("number")) {
                String text = label.valueForProperty("text", null);
                // The default format "%f" prints six fraction digits; for example, text "3.5" is
                // shown as "3.500000".
                String format = label.formatForProperty("format", "%f");
                if (text != null) {
                    // The text is parsed as a float before formatting, so only float precision
                    // survives into the displayed number.
                    label.setText(String.format(format, NSString.floatValue(text)));
                }
                return label;
            } else if (type.equals("percent")) {
                String text = label.valueForProperty("text", null);
                if (text != null) {
                    // This default is passed through unchanged when the tag has no
                    // "min-fraction-digits" attribute.
                    int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    String percent = getPercentStringFromNumber(NSString.floatValue(text), minFractionDigits);
                    // "#_" is the placeholder for the formatted value. Every occurrence is
                    // replaced; for example, format "(#_)" with a formatted value "12%" shows
                    // "(12%)". The default format shows the value alone.
                    String format = label.formatForProperty("format", "#_");
                    label.setText(format.replace("#_", percent));
                }
                return label;
            } else if (type.equals("decimal")) {
                String text = label.valueForProperty("text", null);
                if (text != null) {
                    int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    // Decimal labels use the same placeholder scheme as percent labels, with the
                    // number formatted as a decimal.
                    String decimal = getDecimalFromNumber(NSString.floatValue(text), minFractionDigits);
                    String format = label.formatForProperty("format", "#_");
                    label.setText(format.replace("#_", decimal));
                }
                return label;
            } else if (type.equals("currency")) {
                String text = label.valueForProperty("text", null);
                if (text != null) {
                    // The currency is formatted for the locale named by the "locale" attribute,
                    // then substituted into the "#_" placeholder like the percent and decimal
                    // labels.
                    NSLocale locale = label.localeForProperty("locale");
                    int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    String currency = getCurrencyStringFromNumber(NSString.floatValue(text), locale, minFractionDigits);
                    String format = label.formatForProperty("format", "#_");
                    label.setText(format.replace("#_", currency));
                }
                return label;
            }
            return label;
        }
        if (ovs instanceof PapyrusCheckBox) {
            PapyrusCheckBox checkBox = (PapyrusCheckBox) ovs;
            String type = checkBox.valueForProperty("type");
            // A categorize checkbox is checked only when the catalog already has all of the listed
            // categories in the given display unit. Both attributes must be present, or the
            // checkbox's state is left as is.
            if (type.equals("categorize")) {
                String unitIdentifier = checkBox.valueForProperty("display-unit", null);
                ArrayList<String> categoryIdentifiers = checkBox.valuesForProperty("categories-to-add");
                if (unitIdentifier != null && categoryIdentifiers != null) {
                    boolean on = mCatalog.hasCategoriesForIdentifier(categoryIdentifiers, unitIdentifier);
                    checkBox.setSelected(on);
                }
            } else if (type.equals("display-unit")) {
                String unitIdentifier = checkBox.valueForProperty("display-unit", null);
                if (unitIdentifier != null) {
                    // A display-unit checkbox is checked when the current catalog has that display
                    // unit.
                    boolean on = mCatalog.hasDisplayUnitForIdentifier(unitIdentifier);
                    checkBox.setSelected(on);
                }
            }
            return checkBox;
        }
        if (ovs instanceof PapyrusProgressView) {
            PapyrusProgressView progressView = (PapyrusProgressView) ovs;
            String type = progressView.valueForProperty("type");
            if (type.equals("play")) {
                String identifier = progressView.valueForProperty("filename", null);
                if (identifier != null) {

                    // The progress view resolves media like the play button, with one difference:
                    // its Records fallback uses the data path rather than the resource path.
                    PapyrusResourceLoader loader = getResourceLoader();
                    String media = progressView.valueForProperty("media", "audio");
                    if (media.equals("audio")) {

                        // まず Audios から探す
                        String path = loader.getResourcePathWithName(identifier, "Audios");
                        if (path == null) {

                            // なければ Records の m4a を使う
                            String audio = loader.getDataPathWithName(identifier, "Records");
                            path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(audio), "m4a");
                        }
                        Uri uri = Uri.parse(String.format("file://%s", path));
                        setMediaProgressViewForURL(progressView, uri);
                    } else if (media.equals("video")) {

                        // まず Videos から探す
                        String path = loader.getResourcePathWithName(identifier, "Videos");
                        if (path == null) {

                            // なければ Records の mp4 を使う
                            String video = loader.getDataPathWithName(identifier, "Records");
                            path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(video), "mp4");
                        }
                        Uri uri = Uri.parse(String.format("file://%s", path));
                        setMediaProgressViewForURL(progressView, uri);
                    }
                } else {
                    // Without "filename" the progress view follows the "url" attribute; with
                    // neither it is left unconfigured.
                    Uri uri = progressView.URLForProperty("url");
                    if (uri != null) {

                        // メディアのプログレスビューを設定する
                        setMediaProgressViewForURL(progressView, uri);
                    }
                }
            } else if (type.equals("record")) {
                // 録音
            } else if (type.equals("time")) {
                // 時間
            }
            // Record and time progress views get no configuration here and are returned as
            // created.
            return progressView;
        }
        // Views of any other class are returned exactly as resolved, with no type handling.
        return ovs;
    }

	/**
	 * PapyrusSbmlViewDelegate
	 */
	@Override
	public void sbmlViewDidAnswerForObjects(final PapyrusSbmlView sv, final ArrayList<PapyrusObject> objects, boolean returns) {
	}

	@Override
	public void sbmlViewDidChangeStateForControl(final PapyrusSbmlView sv, final PapyrusInputControl control, final PapyrusObject forObject) {
		// Input flow order: action, script, post action, post script, then analytics. Entries
		// under "params" are copied to top-level properties and replace any of the same name. Each
		// such value must be a String because of the cast.
		PapyrusActionParams params = new PapyrusObjectActionParams(control.getObject());
		HashMap<String,Object> paramsDict = params.paramsForProperty("params");
		for (String key: paramsDict.keySet()) {
			String value = (String)paramsDict.get(key);
			params.setValueForProperty(key, value);
		}
		PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
		dispatcher.setView(sv);
		dispatcher.setRect(control.getFrame());
		performActionForParams(params, dispatcher);
		performScriptForParams(params);
		performPostActionForParams(params, dispatcher);
		performPostScriptForParams(params);
		sendAnalyticsEventForParams(params);
	}

	@Override
	public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sv, ArrayList<PapyrusObject> objects) {
	}

	@Override
	public void sbmlViewDidFinishDraggingForObjectView(PapyrusSbmlView sv, PapyrusObjectView ov, boolean decelerate) {
		UIScrollView innerScrollView = getInnerScrollView();
		if (innerScrollView != null && mLastScrollEnabled) {
			innerScrollView.setScrollEnabled(true);
		}
		mLastScrollEnabled = false;
	}

	@Override
	public void sbmlViewDidFinishLoading(PapyrusSbmlView sv) {
		purgeCachedObjects();
		updateStatus();
	}

	@Override
	public void sbmlViewDidFinishTouchingForControl(PapyrusSbmlView sv, PapyrusInputControl control, boolean cancels) {
		UIScrollView innerScrollView = getInnerScrollView();
		if (innerScrollView != null && mLastScrollEnabled) {
			innerScrollView.setScrollEnabled(true);
		}
		mLastScrollEnabled = false;
	}

	@Override
	public void sbmlViewDidFireAction(PapyrusSbmlView sv, final String action, final PapyrusActionParams params) {
		HashMap<String,Object> paramsDict = params.paramsForProperty("params");
		for (String key: paramsDict.keySet()) {
			String value = (String)paramsDict.get(key);
			params.setValueForProperty(key, value);
		}
		final PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
		dispatcher.setView(sv);
		dispatcher.setRect(new Rect(0.0f, 0.0f, 0.0f, 0.0f));
		if (action != null) {
			// The action runs about 10 ms later, while the post action and post script below run
			// right away, so post steps always come before the action. The delayed block checks
			// mDisappeared because the view may be gone by then.
			BaseKit.performBlockAfterDelay(10L, new Runnable() {
				@Override
				public void run() {
					if (mDisappeared) {
						return;
					}
					didFireAction(action, dispatcher, params);
					if (params.boolValueForProperty("close-popup", false)) {
						dismissPopupView();
					}
					if (params.boolValueForProperty("close-bottom-sheet", false)) {
						dismissBottomSheetView();
					}
				}
			});
		}
		// "ignores-post-action" skips only the post action and post script. The delayed action
		// above is still scheduled.
		if (params.boolValueForProperty("ignores-post-action", false)) {
			return;
		}
		performPostActionForParams(params, dispatcher);
		performPostScriptForParams(params);
	}

	@Override
	public void sbmlViewDidPairForObjects(PapyrusSbmlView sv, ArrayList<PapyrusObject> objects) {
	}

	@Override
	public void sbmlViewDidPressButton(PapyrusSbmlView sv, final PapyrusButton bv, PapyrusObject forObject) {
		PapyrusActionParams params = new PapyrusObjectActionParams(bv.getObject());
		HashMap<String,Object> paramsDict = params.paramsForProperty("params");
		for (String key: paramsDict.keySet()) {
			String value = (String)paramsDict.get(key);
			params.setValueForProperty(key, value);
		}
		// A selected button sends adjusted params, so the same button can act differently in each
		// state.
		if (bv.isSelected()) {
			updateParamsForSelectedState(params);
		}
		PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
		dispatcher.setView(sv);
		dispatcher.setRect(bv.getFrame());
		performActionForParams(params, dispatcher);
		performScriptForParams(params);
		performPostActionForParams(params, dispatcher);
		performPostScriptForParams(params);
		sendAnalyticsEventForParams(params);
	}

	@Override
	public void sbmlViewDidPressCheckBox(PapyrusSbmlView sv, final PapyrusCheckBox bv, ArrayList<PapyrusObject> objects) {
		PapyrusActionParams params = new PapyrusObjectActionParams(bv.getObject());
		HashMap<String,Object> paramsDict = params.paramsForProperty("params");
		for (String key: paramsDict.keySet()) {
			String value = (String)paramsDict.get(key);
			params.setValueForProperty(key, value);
		}
		if (bv.isSelected()) {
			updateParamsForSelectedState(params);
		}
		PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
		dispatcher.setView(sv);
		dispatcher.setRect(bv.getFrame());
		performActionForParams(params, dispatcher);
		performScriptForParams(params);
		performPostActionForParams(params, dispatcher);
		performPostScriptForParams(params);
		sendAnalyticsEventForParams(params);
	}

	@Override
	public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sv, final PapyrusObjectView ov) {
		// The view is moved into mTopmostView and keeps its on-screen place. When its parent
		// scrolls, the content offset is added to the converted rect. mTopmostView must be set
		// before this is called.
		Rect rc = UIView.convertRect(ov.getFrame(), (View)ov.getParent(), mTopmostView);
		if (ov.getParent() instanceof BKScrollView) {
			UIScrollView scrollView = (BKScrollView)ov.getParent();
			rc.x += scrollView.getContentOffset().x;
			rc.y += scrollView.getContentOffset().y;
		}
		ov.setFrame(rc);
		mTopmostView.addView(ov);
	}

	@Override
	public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sv, final String message) {
		freezeWithMessage(message);
	}

	@Override
	public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sv, final String script, final String formIdentifier, final HashMap<String,Object> params) {
		// Nothing runs if the form fails validation. Form fields override script params of the
		// same key. The params are copied first, so the caller's map is not changed.
		boolean validates = validateFormDataForIdentifier(formIdentifier);
		if (!validates) {
			return;
		}
		HashMap<String,Object> scriptParams = new HashMap<String,Object>(params);
		HashMap<String,Object> formDataDict = getFormDataForIdentifier(formIdentifier);
		if (formDataDict != null) {
			scriptParams.putAll(formDataDict);
		}
		performScript(script, scriptParams, true);
	}

	@Override
	public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sv, final String script, final HashMap<String,Object> params) {
		performScript(script, params, true);
	}

	@Override
	public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sv) {
		unfreeze();
	}

	@Override
	public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sv, PapyrusObjectView ov) {
		// State is restored only when the view has a state key and the catalog holds state for it.
		// Otherwise the view keeps its current state.
		String stateKey = ov.getStateKey();
		if (stateKey != null) {
			HashMap<String,Object> state = mCatalog.getStateParamsForIdentifier(stateKey);
			if (state != null) {
				ov.setStateParams(state);
			}
		}
	}

	@Override
	public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sv, PapyrusObjectView ov) {
		String stateKey = ov.getStateKey();
		if (stateKey != null) {
			HashMap<String,Object> state = ov.getStateParams();
			if (state != null) {
				mCatalog.setStateParamsForIdentifier(state, stateKey);
			}
		}
	}

	@Override
	public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sv, PapyrusObjectView ov) {
	}

	@Override
	public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sv, final PapyrusTabBarView tv, final String identifier) {
	}

	@Override
	public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(final PapyrusSbmlView sv, final String identifier) {
		return null;
	}

	@Override
	public PapyrusInputMark sbmlViewGetInputMarkForObject(final PapyrusSbmlView sv, final PapyrusObject object) {
		return null;
	}

	@Override
	public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(PapyrusSbmlView sv, final String basePath) {
		return getMediaRelayServerForBasePath(basePath);
	}

	@Override
	public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sv, final String identifier) {
		PapyrusObjectView ov = null;
		StoreBaseView topmostView = getTopmostStoreView();
		if (topmostView != null) {
			ov = topmostView.getObjectViewForIdentifier(identifier);
		} else {
			ov = getObjectViewForIdentifier(identifier);
		}
		return ov;
	}

	@Override
	public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sv, final String group) {
		ArrayList<PapyrusObjectView> views = null;
		StoreBaseView topmostView = getTopmostStoreView();
		if (topmostView != null) {
			views = topmostView.getObjectViewsForGroup(group);
		} else {
			views = getObjectViewsForGroup(group);
		}
		return views;
	}

	@Override
	public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sv, final String owner) {
		ArrayList<PapyrusObjectView> views = null;
		StoreBaseView topmostView = getTopmostStoreView();
		if (topmostView != null) {
			views = topmostView.getObjectViewsForOwner(owner);
		} else {
			views = getObjectViewsForOwner(owner);
		}
		return views;
	}

	@Override
	public UIScrollView sbmlViewGetOuterScrollView(PapyrusSbmlView sv) {
		return null;
	}

	@Override
	public PapyrusSbmlView sbmlViewGetSbmlViewForIdentifier(PapyrusSbmlView vv, final String identifier) {
		PapyrusSbmlView sv = null;
		StoreBaseView topmostView = getTopmostStoreView();
		if (topmostView != null) {
			sv = topmostView.getSbmlViewForIdentifier(identifier);
		} else {
			sv = getSbmlViewForIdentifier(identifier);
		}
		return sv;
	}

	@Override
	public Number sbmlViewGetSoundWithURL(PapyrusSbmlView sv, final Uri url) {
		return getSoundWithURL(url);
	}

	@Override
	public boolean sbmlViewIsInLandscape(PapyrusSbmlView sv) {
		return isLandscape();
	}

	@Override
	public void sbmlViewPlaySound(PapyrusSbmlView sv, final Number sound) {
		playSound(sound);
	}

	@Override
	public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sv, final PapyrusObjectView ov) {
	}

	@Override
	public void sbmlViewWillStartDraggingForObjectView(PapyrusSbmlView sv, final PapyrusObjectView ov) {
		UIScrollView innerScrollView = getInnerScrollView();
		if (innerScrollView != null) {
			// Scrolling is turned off while an object is dragged or a control is touched, so the
			// scroll view does not take the gesture.
			mLastScrollEnabled = innerScrollView.isScrollEnabled();
			innerScrollView.setScrollEnabled(false);
		}
	}

	@Override
	public void sbmlViewWillStartTouchingForControl(PapyrusSbmlView sv, final PapyrusInputControl control) {
		UIScrollView innerScrollView = getInnerScrollView();
		if (innerScrollView != null) {
			mLastScrollEnabled = innerScrollView.isScrollEnabled();
			innerScrollView.setScrollEnabled(false);
		}
	}

	/**
	 * While the display unit is being extended, the handler is stored, and a later call replaces
	 * an earlier one. Otherwise the handler runs at once with null.
	 */
	public void schedulePostExtendHandler(RunBlock handler) {
		if (mExtendingDisplayUnit) {
			mPostExtendHandler = handler;
		} else {
			handler.run(null);
		}
	}

	public void scheduleToReloadSubviews() {
		// Matching views are collected before any delegate call, so callbacks do not run while
		// mContainerViews is being iterated. With no delegate, nothing is sent.
		ArrayList<ContainerObjectView> views = new ArrayList<ContainerObjectView>();
		for (ContainerObjectView cv: mContainerViews) {
			if (cv.reloadsWhenAppear()) {
				views.add(cv);
			}
		}
		if (mDelegate != null) {
			for (ContainerObjectView cv: views) {
				mDelegate.storeViewDidScheduleToReloadView(this, cv);
			}
		}
	}

	@Override
	public void scriptCenterToPoint(BKScriptContext context, final Point point, final String identifier, final HashMap<String,Object> options) {
		// Script callbacks are carried out on the main thread and skipped once the view has
		// disappeared.
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mDisappeared) {
					return;
				}
				PapyrusObjectView ov = null;
				if (NSString.safeString(identifier).length() > 0) {
					ov = getObjectViewForIdentifier(identifier);
				}
				if (ov != null) {
					// Coordinates are taken relative to the inner scroll view if there is one,
					// else this view. "add-as-child" first moves the object view into that view
					// and keeps its place.
					UIView sv = getInnerScrollView() != null ? getInnerScrollView() : StoreBaseView.this;
					if (NSDictionary.getBoolForKey(options, "add-as-child")) {
						ov.setFrame(UIView.convertRect(ov.getFrame(), (View)ov.getParent(), sv));
						sv.addView(ov);
					}
					// A null point centers the object view in that view.
					Point pt = point != null ? point : sv.getCenter();
					ov.setCenter(UIView.convertPoint(pt, sv, (View)ov.getParent()));
				} else {
					// With no identifier, or no view found for it, this store view itself moves. A
					// null point centers it in its parent's bounds.
					if (point == null) {
						setCenter(UIView.getBounds((View)getParent()).getCenter());
					} else {
						setCenter(point);
					}
					if (NSDictionary.getBoolForKey(options, "bring-to-front")) {
						bringToFront();
					}
				}
			}
		});
	}

	@Override
	public void scriptChangeLayout(BKScriptContext context, final Rect frame, final String identifier, final HashMap<String,Object> options) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mDisappeared) {
					return;
				}
				PapyrusObjectView ov = null;
				if (NSString.safeString(identifier).length() > 0) {
					ov = getObjectViewForIdentifier(identifier);
				}
				if (ov != null) {
					UIView sv = getInnerScrollView() != null ? getInnerScrollView() : StoreBaseView.this;
					if (NSDictionary.getBoolForKey(options, "add-as-child")) {
						ov.setFrame(UIView.convertRect(ov.getFrame(), (View)ov.getParent(), sv));
						sv.addView(ov);
					}
					ov.setFrame(UIView.convertRect(frame, sv, (View)ov.getParent()));
				} else {
					setFrame(frame);
					if (NSDictionary.getBoolForKey(options, "bring-to-front")) {
						bringToFront();
					}
				}
			}
		});
	}

	@Override
	public Object scriptDataForKey(BKScriptContext context, String key, Object value) {
		// "display-unit": a non-empty map is merged into the unit. An empty map reloads the unit
		// from the catalog. Either way the unit is re-cached and null is returned. A value that is
		// not a map reads the data dict instead.
		if (key.equals("display-unit") && mDisplayUnit != null) {
			if (value instanceof HashMap) {
				HashMap<String,Object> data = (HashMap<String,Object>)value;
				if (data.size() > 0) {
					mDisplayUnit.appendDataDict(data);
				} else {
					mDisplayUnit = mCatalog.getDisplayUnitForIdentifier(mDisplayUnit.getIdentifier(), true);
				}
				mCatalog.cacheDisplayUnit(mDisplayUnit);
			} else {
				return mDisplayUnit.getDataDict();
			}
		} else if (key.equals("environment") && mDisplayUnit != null) {
			// "environment": an empty map changes nothing, and a value that is not a map reads the
			// environment.
			if (value instanceof HashMap) {
				HashMap<String,Object> data = (HashMap<String,Object>)value;
				if (data.size() > 0) {
					mDisplayUnit.updateEnvironment(data);
				}
			} else {
				return mDisplayUnit.getEnvironment();
			}
		}
		return null;
	}

	@Override
	public void scriptDidFireAction(BKScriptContext context, final String action, final HashMap<String,Object> args) {
		// Params are built before switching threads. A null args map becomes an empty dictionary.
		final PapyrusDataActionParams params = new PapyrusDataActionParams(NSDictionary.safeDictionary(args));
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mDisappeared) {
					return;
				}
				performAction(action, params);
				if (params.boolValueForProperty("close-popup", false)) {
					dismissPopupView();
				}
				if (params.boolValueForProperty("close-bottom-sheet", false)) {
					dismissBottomSheetView();
				}
				sendAnalyticsEventForParams(params);
			}
		});
	}

	@Override
	public Object scriptFormForIdentifier(BKScriptContext context, String viewIdentifier, String key) {
		Object data = null;
		StoreBaseView sv = getStoreViewForIdentifier(viewIdentifier);
		if (sv != null) {
			data = sv.getFormDataForIdentifier(viewIdentifier);
			// With a key, only that field's string value is returned. Otherwise the whole form
			// dictionary is returned.
			if (data != null && key != null) {
				data = NSDictionary.getStringForKey((HashMap<String,Object>)data, key);
			}
		}
		return data;
	}

	@Override
	public void scriptGeometryForType(final BKScriptContext context, final String type, final String identifier, final Object handler) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mDisappeared) {
					return;
				}
				// A null handler means there is nobody to answer, so no geometry is computed.
				if (handler == null) {
					return;
				}
				PapyrusObjectView ov = null;
				if (NSString.safeString(identifier).length() > 0) {
					ov = getObjectViewForIdentifier(identifier);
				}
				// The geometry is computed on the main thread. The handler is then called through
				// the script context's operation queue, not directly. With no identifier, the
				// object view passed here is null.
				final Object value = getGeometryForType(type, ov);
				Runnable block = new Runnable() {
					@Override
					public void run() {
						context.callWithArguments(handler, NSArray.getArrayWithObjects(context.toValue(value)));
					}
				};
				context.addOperation(block);
			}
		});
	}

	@Override
	public Object scriptGroupForIdentifier(BKScriptContext context, String identifier) {
		ArrayList<PapyrusObjectView> views = getObjectViewsForGroup(identifier);
		ArrayList<Object> result = new ArrayList<Object>();
		// Each view is wrapped in a bridge so scripts can use it. A group with no views gives an
		// empty list.
		for (PapyrusObjectView view: views) {
			result.add(new PapyrusObjectView.Bridge(context, view));
		}
		return result;
	}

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
	public void scrollViewDidEndPulling(UIScrollViewBase scrollView,boolean refreshing) {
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
		cell.setAutoresizingMask(UIViewAutoresizingNone);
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
		emptyView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);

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
		int autoresizingMask = UIViewAutoresizingNone;
		if (showcaseView.isHorizontalDirection()) {
			autoresizingMask = UIViewAutoresizingFlexibleHeight;
		}
		if (showcaseView.isVerticalDirection()) {
			autoresizingMask = UIViewAutoresizingFlexibleWidth;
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

	@Override
	public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit) {
		final ShowcaseHeaderView headerView = new ShowcaseHeaderView(this.getContext(), view.getBounds());
		Size size = view.getBounds().size();
		// The size starts as the showcase bounds, and each positive header dimension replaces one
		// axis. For example, bounds of 320x480 with a header height of 60 give a frame of 320x60.
		if (view.getHeaderWidth() > 0.0f) size.width = view.getHeaderWidth();
		if (view.getHeaderHeight() > 0.0f) size.height = view.getHeaderHeight();
		// vertical direction takes precedence over horizontal
		int autoresizingMask = UIViewAutoresizingNone;
		if (view.isHorizontalDirection()) autoresizingMask = UIViewAutoresizingFlexibleHeight;
		if (view.isVerticalDirection()) autoresizingMask = UIViewAutoresizingFlexibleWidth;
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
		searchIntroView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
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
		toolbarView.setAutoresizingMask(UIViewAutoresizingFlexibleWidth);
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
    /**
     * Host-side services and callbacks for a store view. Most methods take the calling view as
     * their first argument. The three media queries (can play, is playing, is recording) take only
     * the URL and media name.
     */
    public interface Delegate extends UIScrollView.Delegate {
        String getAppIDForStoreView(StoreBaseView storeView);

        AppSettings getAppSettingsForStoreView(StoreBaseView storeView);

        String getAppVersionForStoreView(StoreBaseView storeView);

        ArticleStore getArticleStoreForStoreView(StoreBaseView storeView);

        BookcaseStorage getBookcaseStorageForStoreView(StoreBaseView storeView);

        MyBooksStorage getBooksStorageForStoreView(StoreBaseView storeView);

        StoreCatalogBaseView getContainingCatalogViewForStoreView(StoreBaseView storeView);

        String getContainingSubViewForStoreView(StoreBaseView storeView);

        HashMap<String, String> getEnvironmentForStoreView(StoreBaseView storeView);

        StoreFileStorage getFileStorageForStoreView(StoreBaseView storeView);

        MainAnalytics getMainAnalyticsForStoreView(StoreBaseView storeView);

        MainCloud getMainCloudForStoreView(StoreBaseView storeView);

        MainStore getMainStoreForStoreView(StoreBaseView storeView);

        MainTracker getMainTrackerForStoreView(StoreBaseView storeView);

        PackageStorage getPackageStorageForStoreView(StoreBaseView storeView);

        PlaylistStorage getPlaylistStorageForStoreView(StoreBaseView storeView);

        ReadingHistory getReadingHistoryForStoreView(StoreBaseView storeView);

        ReadingNoteList getReadingNotesForStoreView(StoreBaseView storeView);

        ReadingSeries getReadingSeriesForStoreView(StoreBaseView storeView);

        RecentBookList getRecentBooksForStoreView(StoreBaseView storeView);

        RightsManager getRightsManagerForStoreView(StoreBaseView storeView);

        UIViewController getRootViewControllerForStoreView(StoreBaseView storeView);

        BKScriptRuntime getScriptRuntimeForStoreView(StoreBaseView storeView);

        ArrayList<PapyrusTabBarItem> getTabBarItemsForStoreView(StoreBaseView storeView);

        HashMap<String, String> getTemplateVariablesForStoreView(StoreBaseView storeView);

        StoreBaseView getTopmostContentViewForStoreView(StoreBaseView storeView);

        StoreBaseView getTopmostStoreViewForStoreView(StoreBaseView storeView);

        SharedPreferences getUserDefaultsForStoreView(StoreBaseView storeView);

        UserSettings getUserSettingsForStoreView(StoreBaseView storeView);

        BKWebProcessPool getWebProcessPoolForStoreView(StoreBaseView storeView);

        WishList getWishListForStoreView(StoreBaseView storeView);

        WorkManager getWorkManagerForStoreView(StoreBaseView storeView);

        boolean isPlayingBGMForStoreView(StoreBaseView storeView);

        void storeViewAddOperation(StoreBaseView storeView, Runnable operation);

        boolean storeViewCanPlayWithURLForMedia(Uri url, String media);

        boolean storeViewContainsItemInPurchasedProducts(StoreBaseView storeView, StoreItem item, boolean flag);

        boolean storeViewContainsItemsForProductInPurchasedProducts(StoreBaseView storeView, StoreProduct product, boolean flag);

        PapyrusObjectView storeViewCreateViewForObject(StoreBaseView storeView, PapyrusObject object, PapyrusSbmlView sbmlView,
                PapyrusObjectHelper helper);

        void storeViewDidAppearPaneAtIndexForPanesView(StoreBaseView storeView, int index, PanesObjectView panesView);

        void storeViewDidCancelReloadingView(StoreBaseView storeView, ContainerObjectView containerView);

        void storeViewDidFireAction(StoreBaseView storeView, String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params);

        void storeViewDidRequestToAttachDataBinding(StoreBaseView storeView, ArrayList<String> bindings);

        void storeViewDidRequestToDetachDataBinding(StoreBaseView storeView, ArrayList<String> bindings);

        void storeViewDidRequestToDismissBottomSheetView(StoreBaseView storeView);

        void storeViewDidRequestToDismissPopupView(StoreBaseView storeView);

        void storeViewDidRequestToFreezeWithMessage(StoreBaseView storeView, String message);

        void storeViewDidRequestToPresentGuidePopupViewForIdentifier(StoreBaseView storeView, String identifier);

        void storeViewDidRequestToReloadMyBooksView(StoreBaseView storeView);

        void storeViewDidRequestToReloadPackagesView(StoreBaseView storeView);

        void storeViewDidRequestToReloadPurchasesView(StoreBaseView storeView);

        void storeViewDidRequestToReloadReadingsView(StoreBaseView storeView);

        void storeViewDidRequestToReloadWorksView(StoreBaseView storeView);

        void storeViewDidRequestToRequestToUnfreeze(StoreBaseView storeView);

        void storeViewDidRequestToUpdateCatalogView(StoreBaseView storeView);

        void storeViewDidRequestToUpdatePackagesViewForPackage(StoreBaseView storeView, PapyrusPackage pkg);

        void storeViewDidScheduleToReloadView(StoreBaseView storeView, ContainerObjectView containerView);

        double storeViewGetDurationForTimeSource(StoreBaseView storeView, String timeSource);

        double storeViewGetExpireTimeForTimeSource(StoreBaseView storeView, String timeSource);

        PapyrusMediaRelayServer storeViewGetMediaRelayServerForBasePath(StoreBaseView storeView, String basePath);

        StoreProduct storeViewGetPurchasedProductContainsItem(StoreBaseView storeView, StoreItem item);

        Number storeViewGetSoundWithURL(StoreBaseView storeView, Uri url);

        boolean storeViewIsFloating(StoreBaseView storeView);

        boolean storeViewIsLandscape(StoreBaseView storeView);

        boolean storeViewIsMinimized(StoreBaseView storeView);

        boolean storeViewIsPlayingURLForMedia(Uri url, String media);

        boolean storeViewIsProductPurchased(StoreBaseView storeView, StoreProduct product);

        boolean storeViewIsRecordingURLForMedia(Uri url, String media);

        boolean storeViewIsRotatingOrientation(StoreBaseView storeView);

        void storeViewPlaySound(StoreBaseView storeView, Number sound);
    }

    /**
     * Refreshes every registered view from the current store state. The per-view updates must stay
     * between resetDownloadingViews and updateDownloadingViews, and action buttons are updated
     * only after every registry has been walked.
     */
    public void updateStatus() {
        this.resetDownloadingViews();

        for (String v : mProductsDict.keySet()) {
            HashMap dict = NSDictionary.getDictionaryForKey(mProductsDict, v);
            StoreProduct product = this.getMainStore().getProductForIdentifier(v);

            for (Object expiredView : NSDictionary.getSafeArrayForKey(dict, "expiredView")) {
                this.updateExpiredViewForProduct((PapyrusObjectView)expiredView, product);
            }

            for (Object purchaseButton : NSDictionary.getSafeArrayForKey(dict, "purchaseButton")) {
                this.updatePurchaseButtonForProduct((PapyrusButton)purchaseButton, product);
            }

            for (Object previewButton : NSDictionary.getSafeArrayForKey(dict, "previewButton")) {
                this.updatePreviewButtonForProduct((PapyrusButton)previewButton, product);
            }

            for (Object priceLabel : NSDictionary.getSafeArrayForKey(dict, "priceLabel")) {
                this.updatePriceLabelForProduct((PapyrusLabel)priceLabel, product);
            }

            for (Object purchaseDateLabel : NSDictionary.getSafeArrayForKey(dict, "purchaseDateLabel")) {
                this.updatePurchaseDateLabelForProduct((PapyrusLabel)purchaseDateLabel, product);
            }

            for (Object expiredDateLabel : NSDictionary.getSafeArrayForKey(dict, "expiredDateLabel")) {
                this.updateExpiredDateLabelForProduct((PapyrusLabel)expiredDateLabel, product);
            }

            for (Object expiryLabel : NSDictionary.getSafeArrayForKey(dict, "expiryLabel")) {
                this.updateExpiryLabelForProduct((PapyrusLabel)expiryLabel, product);
            }

            // The inquiry check runs once per label, so while points are being inquired no product
            // points label changes and each keeps its previous text.
            for (Object pointsLabelObject : NSDictionary.getSafeArrayForKey(dict, "pointsLabel")) {
                if (this.getMainStore().isInquiringPoints()) {
                    continue;
                }

                PapyrusLabel pointsLabel = (PapyrusLabel)pointsLabelObject;
                this.updatePointsLabelForProduct(pointsLabel, product);
            }
        }

        for (String v : mItemsDict.keySet()) {
            HashMap dict = NSDictionary.getDictionaryForKey(mItemsDict, v);
            StoreItem item = this.getMainStore().getItemForIdentifier(v);

            // For items, views under the "expiredView" role show reading-done state, not expiry.
            for (Object expiredView : NSDictionary.getSafeArrayForKey(dict, "expiredView")) {
                this.updateReadingDoneViewForItem((PapyrusObjectView)expiredView, item);
            }

            for (Object openButton : NSDictionary.getSafeArrayForKey(dict, "openButton")) {
                this.updateOpenButtonForItem((PapyrusButton)openButton, item);
            }

            for (Object updateButton : NSDictionary.getSafeArrayForKey(dict, "updateButton")) {
                this.updateUpdateButtonForItem((PapyrusButton)updateButton, item);
            }

            for (Object downloadButton : NSDictionary.getSafeArrayForKey(dict, "downloadButton")) {
                this.updateDownloadButtonForItem((PapyrusButton)downloadButton, item);
            }

            for (Object readingProgressButton : NSDictionary.getSafeArrayForKey(dict, "readingProgressButton")) {
                this.updateReadingProgressButtonForItem((PapyrusButton)readingProgressButton, item);
            }

            for (Object readingDoneButton : NSDictionary.getSafeArrayForKey(dict, "readingDoneButton")) {
                this.updateReadingDoneButtonForItem((PapyrusButton)readingDoneButton, item);
            }

            for (Object wishlistButton : NSDictionary.getSafeArrayForKey(dict, "wishlistButton")) {
                this.updateWishlistButtonForItem((PapyrusButton)wishlistButton, item);
            }

            for (Object downloadLabel : NSDictionary.getSafeArrayForKey(dict, "downloadLabel")) {
                this.updateDownloadLabelForItem((PapyrusLabel)downloadLabel, item);
            }

            for (Object readingProgressLabel : NSDictionary.getSafeArrayForKey(dict, "readingProgressLabel")) {
                this.updateReadingProgressLabelForItem((PapyrusLabel)readingProgressLabel, item);
            }
        }

        // File keys are split on ':' to find the file, unlike the other registries, which are
        // looked up by plain identifier.
        for (String v : mFilesDict.keySet()) {
            HashMap dict = NSDictionary.getSafeDictionaryForKey(mFilesDict, v);
            // Keys have the form "<catalog>:<filename>"
            ArrayList<String> packageComponents = NSString.getComponentsSeparatedByString(v, ":");
            // Component 0 is the catalog and component 1 the filename. For example,
            // "cat1:guide.pdf" looks up "guide.pdf" in "cat1". A key with no ':' makes get(1)
            // throw IndexOutOfBoundsException, and a filename that itself contains ':' is cut at
            // its first ':'. The lookup also passes this view's mCatalog.
            StoreFile file = this.getFileStorage().getFileForFilename(packageComponents.get(1), packageComponents.get(0), mCatalog);

            for (Object downloadButton : NSDictionary.getSafeArrayForKey(dict, "downloadButton")) {
                this.updateDownloadButtonForFile((PapyrusButton)downloadButton, file);
            }

            for (Object downloadLabel : NSDictionary.getSafeArrayForKey(dict, "downloadLabel")) {
                this.updateDownloadLabelForFile((PapyrusLabel)downloadLabel, file);
            }
        }

        for (String v : mMembershipsDict.keySet()) {
            HashMap dict = NSDictionary.getSafeDictionaryForKey(mMembershipsDict, v);
            StoreMembership membership = this.getMainStore().getMembershipForIdentifier(v);

            // While memberships are being inquired, every membership role below is skipped, so
            // those views keep their last state until a later updateStatus runs after the inquiry
            // ends.
            for (Object expiredViewObject : NSDictionary.getSafeArrayForKey(dict, "expiredView")) {
                if (this.getMainStore().isInquiringMemberships()) {
                    continue;
                }

                PapyrusObjectView expiredView = (PapyrusObjectView)expiredViewObject;
                this.updateExpiredViewForMembership(expiredView, membership);
            }

            for (Object subscribeButtonObject : NSDictionary.getSafeArrayForKey(dict, "subscribeButton")) {
                if (this.getMainStore().isInquiringMemberships()) {
                    continue;
                }

                PapyrusButton subscribeButton = (PapyrusButton)subscribeButtonObject;
                this.updateSubscribeButtonForMembership(subscribeButton, membership);
            }

            for (Object subscribeDateLabelObject : NSDictionary.getSafeArrayForKey(dict, "subscribeDateLabel")) {
                if (this.getMainStore().isInquiringMemberships()) {
                    continue;
                }

                PapyrusLabel subscribeDateLabel = (PapyrusLabel)subscribeDateLabelObject;
                this.updateSubscribeDateLabelForMembership(subscribeDateLabel, membership);
            }

            for (Object expiredDateLabelObject : NSDictionary.getSafeArrayForKey(dict, "expiredDateLabel")) {
                if (this.getMainStore().isInquiringMemberships()) {
                    continue;
                }

                PapyrusLabel expiredDateLabel = (PapyrusLabel)expiredDateLabelObject;
                this.updateExpiredDateLabelForMembership(expiredDateLabel, membership);
            }

            for (Object membershipNumberLabelObject : NSDictionary.getSafeArrayForKey(dict, "membershipNumberLabel")) {
                if (this.getMainStore().isInquiringMemberships()) {
                    continue;
                }

                PapyrusLabel membershipNumberLabel = (PapyrusLabel)membershipNumberLabelObject;
                this.updateMembershipNumberLabelForMembership(membershipNumberLabel, membership);
            }

            for (Object expiryLabelObject : NSDictionary.getSafeArrayForKey(dict, "expiryLabel")) {
                if (this.getMainStore().isInquiringMemberships()) {
                    continue;
                }

                PapyrusLabel expiryLabel = (PapyrusLabel)expiryLabelObject;
                this.updateExpiryLabelForMembership(expiryLabel, membership);
            }
        }

        // Points registries cover the points balance itself. The "pointsLabel" role under products
        // is a different thing, handled by updatePointsLabelForProduct.
        for (String v : mPointsDict.keySet()) {
            HashMap dict = NSDictionary.getDictionaryForKey(mPointsDict, v);
            StorePoints points = this.getMainStore().getPointsForIdentifier(v);

            for (Object pointsButton : NSDictionary.getSafeArrayForKey(dict, "pointsButton")) {
                this.updatePointsButtonForPoints((PapyrusButton)pointsButton, points);
            }

            for (Object pointsLabel : NSDictionary.getSafeArrayForKey(dict, "pointsLabel")) {
                this.updatePointsLabelForPoints((PapyrusLabel)pointsLabel, points);
            }

            for (Object refillLabel : NSDictionary.getSafeArrayForKey(dict, "refillLabel")) {
                this.updateRefillLabelForPoints((PapyrusLabel)refillLabel, points);
            }
        }

        for (String v : mCatalogsDict.keySet()) {
            HashMap dict = NSDictionary.getDictionaryForKey(mCatalogsDict, v);
            StoreCatalog catalog = this.getMainStore().getCatalogForIdentifier(v);

            for (Object noticeMark : NSDictionary.getSafeArrayForKey(dict, "noticeMark")) {
                this.updateNoticeMarkForCatalog((PapyrusObjectView)noticeMark, catalog);
            }
        }

        // The key is passed as the info type, so the same key selects which value every label
        // under it shows.
        for (String v : mInfosDict.keySet()) {
            for (Object infoLabel : NSDictionary.getSafeArrayForKey(mInfosDict, v)) {
                this.updateInfoLabelForType((PapyrusLabel)infoLabel, v);
            }
        }

        // Runs after all registries so action buttons see the state set by the loops above.
        this.updateActionButtons();
        this.updateDownloadingViews();
    }

    /**
     * Only forwards to child containers. It does not call this view's own updateStatus, so callers
     * that need both must call both.
     */
    public void updateSubviews() {
        for (ContainerObjectView containerView : mContainerViews) {
            containerView.updateStatus();
        }
    }

    /**
     * Refreshes countdown views for each time source, then forwards to child containers. Expire
     * time and duration are read once per source and shared by all of its labels and progress
     * views, so they all show the same moment.
     */
    public void updateTimeViews() {
        for (String v : mTimesDict.keySet()) {
            HashMap dict = NSDictionary.getDictionaryForKey(mTimesDict, v);
            double expireTime = this.getExpireTimeForTimeSource(v);
            double duration = this.getDurationForTimeSource(v);

            for (Object timeLabel : NSDictionary.getSafeArrayForKey(dict, "timeLabel")) {
                this.updateTimeLabel((PapyrusLabel)timeLabel, expireTime);
            }

            for (Object timeProgressView : NSDictionary.getSafeArrayForKey(dict, "timeProgressView")) {
                this.updateTimeProgressView((PapyrusProgressView)timeProgressView, expireTime, duration);
            }
        }

        for (ContainerObjectView containerView : mContainerViews) {
            containerView.updateTimeViews();
        }
    }

    /**
     * Returns false at the first container that rejects the identifier. Later containers are not
     * checked, and an empty container list passes.
     */
    public boolean validateFormDataForIdentifier(String identifier) {
        for (ContainerObjectView containerView : mContainerViews) {
            if (!containerView.validateFormDataForIdentifier(identifier)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public StoreWidgetView widgetViewGetWidgetForCatalog(WidgetObjectView widgetView, StoreCatalog catalog) {
        StoreWidgetView storeWidgetView = new StoreWidgetView(this.getContext(), widgetView.getBounds());
        storeWidgetView.setDelegate(this.getDelegate());
        storeWidgetView.setOwner(widgetView);
        storeWidgetView.setLayout(mLayout);
        // Flexible width and height
        storeWidgetView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        storeWidgetView.setCatalog(catalog);
        return storeWidgetView;
    }

    /**
     * Script-facing wrapper for a StoreBaseView. Each call is forwarded to the view only while the
     * bridge is active, so a script still holding a bridge after deactivate() reaches nothing.
     */
    public static class Bridge extends JSObject implements StoreBaseViewExport {
        private StoreBaseView mStoreView;
        private boolean mActivated;

        /**
         * Not gated by mActivated, so this still returns the view after deactivate().
         */
        public StoreBaseView getStoreView() {
            return mStoreView;
        }

        /**
         * A new bridge starts active and is exported to scripts through the StoreBaseViewExport
         * interface.
         */
        public Bridge(BKScriptContext context, StoreBaseView storeView) {
            super(context, StoreBaseViewExport.class);
            mStoreView = storeView;
            mActivated = true;
        }

        /**
         * One-way switch: nothing in this class sets mActivated back to true. Afterwards void
         * calls are dropped and lookups return null.
         */
        public void deactivate() {
            mActivated = false;
        }

        @Override
        public void property(HashMap<String, Object> dataDict) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                mStoreView.scriptPropertyWithDataDict(context, dataDict);
            }
        }

        @Override
        public void geometry(String regionName, Object regionId, Object calc) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                // A region id may come from script as a non-string value, so it is turned into a
                // String before the view sees it.
                mStoreView.scriptGeometryForType(context, regionName, toString(regionId), calc);
            }
        }

        @Override
        public void layout(Object rectObj, Object calcObj, HashMap<String, Object> attrs) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                // Rect and calc arrive as loose script objects and are converted here with toRect
                // and toString.
                mStoreView.scriptChangeLayout(context, toRect(rectObj), toString(calcObj), attrs);
            }
        }

        @Override
        public void center(Object point, Object calcObj, HashMap<String, Object> attrs) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                mStoreView.scriptCenterToPoint(context, toPoint(point), toString(calcObj), attrs);
            }
        }

        @Override
        public void move(Object point, Object calcObj, HashMap<String, Object> attrs) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                mStoreView.scriptMoveToPoint(context, toPoint(point), toString(calcObj), attrs);
            }
        }

        @Override
        public Object form(String typeName, Object idObj) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                return mStoreView.scriptFormForIdentifier(context, typeName, toString(idObj));
            }
            // Once deactivated, callers get null rather than a form.
            return null;
        }

        @Override
        public Bridge view(String idObj) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                return mStoreView.scriptViewForIdentifier(context, idObj);
            }
            return null;
        }

        @Override
        public PapyrusObjectView.Bridge object(String idObj) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                return mStoreView.scriptObjectForIdentifier(context, idObj);
            }
            return null;
        }

        @Override
        public Object group(String idObj) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                return mStoreView.scriptGroupForIdentifier(context, idObj);
            }
            return null;
        }

        @Override
        public void action(String actName, HashMap<String, Object> attrs) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                mStoreView.scriptDidFireAction(context, actName, attrs);
            }
        }

        @Override
        public Object data(String key, Object defobj) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                // The script-side default is converted to a native object before it is handed to
                // the view.
                return mStoreView.scriptDataForKey(context, key, toNative(defobj));
            }
            return null;
        }
    }
}
