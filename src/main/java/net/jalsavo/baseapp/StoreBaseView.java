package net.jalsavo.baseapp;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSLocale;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusFontLoader;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;

public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate, BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource, StoreBaseViewExportImpl {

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
}
