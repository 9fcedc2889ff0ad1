package net.jalsavo.baseapp;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKAudioRecorder;
import net.jalsavo.basekit.BKAudioSession;
import net.jalsavo.basekit.BKBottomSheetDialog;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKSystemSound;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDateFormatter;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImagePickerController;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.UNNotificationContent;
import net.jalsavo.basekit.UNTimeIntervalNotificationTrigger;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.PapyrusTabBarItem;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.tracker.MainTracker;

public class StoreViewBaseController extends SubViewController
    implements StoreViewBaseControllerExportImpl,
               MainStore.StoreObserver,
               MainCloud.CloudObserver,
               MyBooksStorage.Delegate,
               StoreFileStorage.Delegate,
               StoreBaseView.Delegate,
               BKBottomSheetDialog.Delegate,
               BKAudioPlayer.Delegate,
               BKAudioRecorder.Delegate,
               UIImagePickerController.Delegate
{
    private String mSubcatalog;
    private ArrayList<StoreNavigationView> mNavigationStack;
    private StoreCatalogBaseView mCatalogView;
    private StoreBottomSheetBaseView mBottomSheetView;
    private StorePopupBaseView mPopupView;
    private Side[] mMinimizeMargins = new Side[2];
    private boolean mMinimizeMarginsValid;
    private HashMap<String, Number> mSoundEffects;
    private HashMap<String, String> mVariablesForSubView;

    public String getFilePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        // An explicit "path" wins over "filename". A filename is resolved against the catalog's
        // base path. With neither property, the result is null.
        String path = params.valueForProperty("path");
        if (path != null) {
            return path;
        }

        String filename = params.valueForProperty("filename");
        if (filename != null) {
            return NSString.getStringByAppendingPathComponent(getBasePathForCatalogWithParams(catalog, params), filename);
        }

        return null;
    }

    @Override
    public StoreFileStorage getFileStorageForStoreView(StoreBaseView storeView) {
        return getFileStorage();
    }

    public Rect getFloatingFrame() {
        return mCatalogView.getFloatingFrame();
    }

    public StoreBaseView getHostViewForActionDispatcher(PapyrusActionDispatcher d) {
        StoreBaseView v = null;

        if (d != null) {
            v = StoreBaseView.getStoreViewForDescendant(d.getView());
        }

        if (v != null) {
            return v;
        }

        // Without a dispatcher view inside a store view, the fallback is the topmost content view.
        // Bottom sheets and popups are not considered here.
        StoreBaseView top = getTopmostContentView();
        if (top != null) {
            return top;
        }

        return null;
    }

    @Override
    public MainAnalytics getMainAnalyticsForStoreView(StoreBaseView storeView) {
        return getMainAnalytics();
    }

    @Override
    public MainCloud getMainCloudForStoreView(StoreBaseView storeView) {
        return getMainCloud();
    }

    @Override
    public MainStore getMainStoreForStoreView(StoreBaseView storeView) {
        return getMainStore();
    }

    @Override
    public MainTracker getMainTrackerForStoreView(StoreBaseView storeView) {
        return getMainTracker();
    }

    public BKMediaTime getMediaTimeForParams(PapyrusActionParams params) {
        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(params.timeIntervalForProperty("begin-time"));
        mediaTime.setEndTime(params.timeIntervalForProperty("end-time"));

        return mediaTime;
    }

    @Override
    public Side getMinimizeMargin() {
        // Both orientations are measured together on the first call and reused while
        // mMinimizeMarginsValid stays true. Slot 0 holds portrait and slot 1 landscape, matching
        // the index chosen below.
        if (!mMinimizeMarginsValid) {
            mMinimizeMargins[0] = mCatalogView.getMinimizeMarginForLandscape(false);
            mMinimizeMargins[1] = mCatalogView.getMinimizeMarginForLandscape(true);
            mMinimizeMarginsValid = true;
        }

        return mMinimizeMargins[isLandscape() ? 1 : 0];
    }

    public ArrayList<StoreNavigationView> getNavigationStack() {
        return mNavigationStack;
    }

    public UNNotificationContent getNotificationContentForParams(PapyrusActionParams params) {
        UNNotificationContent content = new UNNotificationContent();
        // All action params become userInfo. A param named "app" is overwritten with the app ID
        // whenever one exists.
        HashMap<String, Object> userInfo = params.getAllValues();

        if (getAppID() != null) {
            userInfo.put("app", getAppID());
        }

        content.setTitle(params.valueForProperty("title"));
        content.setSubtitle(params.valueForProperty("subtitle"));
        content.setBody(params.valueForProperty("body"));
        content.setBadge(params.numberForProperty("badge"));
        content.setUserInfo(userInfo);

        // Fall back to the app package title when no subtitle is given.
        if (content.getSubtitle() == null && getAppPackage() != null) {
            content.setSubtitle(getAppPackage().getTitle());
        }

        return content;
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        return getTopmostStoreView().getObjectViewForIdentifier(identifier);
    }

    public PapyrusObjectView getObjectViewForParams(PapyrusActionParams params) {
        // With no "object" property there is nothing to look up, and the result is null.
        String obj = params.valueForProperty("object");
        if (obj != null) {
            String subviewName = params.valueForProperty("subview");
            // A missing subview name or "__CURRENT__" searches this controller. Any other name
            // searches the topmost store view of that subview's controller, which must be a
            // StoreViewBaseController. If no such controller exists, the result is null.
            if (subviewName != null && !subviewName.equals("__CURRENT__")) {
                // 특정 서브뷰의 상단 스토어 뷰에서 국한해 검색.
                StoreViewBaseController subviewController =
                    (StoreViewBaseController)getMainViewController().getSubViewControllerForSubView(subviewName);
                return subviewController != null ? subviewController.getObjectViewForIdentifier(obj) : null;
            } else {
                return getObjectViewForIdentifier(obj);
            }
        }

        return null;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        return getTopmostStoreView().getObjectViewsForGroup(group);
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForParams(PapyrusActionParams params) {
        // Subview routing works as in getObjectViewForParams, but it collects every view in the
        // group.
        String group = params.valueForProperty("group");
        if (group != null) {
            String subviewName = params.valueForProperty("subview");
            if (subviewName != null && !subviewName.equals("__CURRENT__")) {
                // 특정 서브뷰의 상단 스토어 뷰에서 국한해 검색.
                StoreViewBaseController subviewController =
                    (StoreViewBaseController)getMainViewController().getSubViewControllerForSubView(subviewName);
                return subviewController != null ? subviewController.getObjectViewsForGroup(group) : null;
            } else {
                return getObjectViewsForGroup(group);
            }
        }

        return null;
    }

    public PapyrusObjectView getOwnerViewForParams(PapyrusActionParams params) {
        // The "owner" identifier is resolved exactly like "object" in getObjectViewForParams.
        String owner = params.valueForProperty("owner");
        if (owner != null) {
            String subviewName = params.valueForProperty("subview");
            if (subviewName != null && !subviewName.equals("__CURRENT__")) {
                // 특정 서브뷰의 상단 스토어 뷰에서 국한해 검색.
                StoreViewBaseController subviewController =
                    (StoreViewBaseController)getMainViewController().getSubViewControllerForSubView(subviewName);
                return subviewController != null ? subviewController.getObjectViewForIdentifier(owner) : null;
            } else {
                return getObjectViewForIdentifier(owner);
            }
        }

        return null;
    }

    @Override
    public PackageStorage getPackageStorageForStoreView(StoreBaseView storeView) {
        return getPackageStorage();
    }

    public String getPathForRootPath(String rootPath, String filename, StoreCatalog catalog) {
        // rootPath must not be null, since it is dereferenced here before any check. Only the
        // exact words "books", "library", "document" and "cache" name system directories; any
        // other non-catalog value is used as a literal base path. A null or empty filename returns
        // the directory itself.
        if (rootPath.startsWith("catalog")) {
            String catalogID = null;
            String dir = null;

            // The dir part after "@" is required by the pattern, so "catalog" or "catalog.X" with
            // no "@" does not match and leaves the passed catalog and the resource directory in
            // use. For "catalog.Foo@data", group 2 is "Foo" and group 4 is "data".
            Matcher m = NSString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))");
            if (m != null && m.group(2) != null) {
                catalogID = m.group(2);
                if (catalogID.length() > 0) {
                    catalog = getMainStore().getCatalogForIdentifier(catalogID);
                }
            }

            if (m != null && m.group(4) != null) {
                dir = m.group(4);
            }

            // Only "data" selects the data directory. Any other dir, or no match at all, falls
            // through to resources.
            if (dir != null && dir.equals("data")) {
                if (filename != null && filename.length() > 0) {
                    return catalog.getDataPathWithName(filename);
                } else {
                    return catalog.getDataPath();
                }
            } else {
                if (filename != null && filename.length() > 0) {
                    return catalog.getResourcePathWithName(filename);
                } else {
                    // With no filename, an embedded catalog answers with its asset path instead of
                    // its resource path.
                    if (catalog.isEmbedded()) {
                        return catalog.getAssetPath();
                    } else {
                        return catalog.getResourcePath();
                    }
                }
            }
        } else if (rootPath.equals("books")) {
            if (filename != null && filename.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForBooksDirectory(), filename);
            } else {
                return BaseKit.getPathForBooksDirectory();
            }
        } else if (rootPath.equals("library")) {
            if (filename != null && filename.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), filename);
            } else {
                return BaseKit.getPathForLibraryDirectory();
            }
        } else if (rootPath.equals("document")) {
            if (filename != null && filename.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForDocumentDirectory(), filename);
            } else {
                return BaseKit.getPathForDocumentDirectory();
            }
        } else if (rootPath.equals("cache")) {
            if (filename != null && filename.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), filename);
            } else {
                return BaseKit.getPathForCacheDirectory();
            }
        } else {
            if (filename != null && filename.length() > 0) {
                return NSString.getStringByAppendingPathComponent(NSString.safeString(rootPath), filename);
            } else {
                return NSString.safeString(rootPath);
            }
        }
    }

    @Override
    public PlaylistStorage getPlaylistStorageForStoreView(StoreBaseView storeView) {
        return getPlaylistStorage();
    }

    @Override
    public BKAudioSession.BKAudioSessionType getPreferredAudioSessionType() {
        DisplayUnit displayUnit = getTopmostStoreView().getDisplayUnit();

        if (displayUnit != null) {
            // An empty or missing value means no override, so the inherited session type applies.
            String audioSessionType = NSDictionary.getStringForKey(displayUnit.getDataDict(), "audio-session-type", "");
            if (audioSessionType.length() > 0) {
                return PapyrusObject.audioSessionTypeForValue(audioSessionType);
            }
        }

        return super.getPreferredAudioSessionType();
    }

    @Override
    public UIApplication.UIStatusBarStyle getPreferredStatusBarStyle() {
        StoreBaseView storeView = getTopmostStoreView();
        DisplayUnit displayUnit = storeView.getDisplayUnit();

        if (displayUnit != null) {
            // On tablets, a detail view does not set the status bar style; its display unit's
            // setting is ignored there.
            if (BaseKit.isPhone() || !(storeView instanceof StoreDetailBaseView)) {
                String statusBarStyle = NSDictionary.getStringForKey(displayUnit.getDataDict(), "statusbar-style", "");
                if (statusBarStyle.length() > 0) {
                    return PapyrusObject.statusBarStyleForValue(statusBarStyle);
                }
            }
        }

        return super.getPreferredStatusBarStyle();
    }

    @Override
    public ReadingHistory getReadingHistoryForStoreView(StoreBaseView storeView) {
        return getReadingHistory();
    }

    @Override
    public ReadingNoteList getReadingNotesForStoreView(StoreBaseView storeView) {
        return getReadingNotes();
    }

    @Override
    public ReadingSeries getReadingSeriesForStoreView(StoreBaseView storeView) {
        return getReadingSeries();
    }

    @Override
    public RecentBookList getRecentBooksForStoreView(StoreBaseView storeView) {
        return getRecentBooks();
    }

    @Override
    public HashMap<String, Integer> getRecordSettingsForAudioRecorder(BKAudioRecorder audioRecorder) { return null; }

    @Override
    public ArrayList<String> getRequiredMemberships() {
        return null;
    }

    public PapyrusReview getReviewFromFormData(HashMap<String, Object> formData) {
        PapyrusReview review = new PapyrusReview();
        review.setText(NSDictionary.getStringForKey(formData, "text"));
        review.setUpdatedDate(new Date());
        // Reviews built from form data are marked as local and stamped with the current time.
        review.setSource("local");

        return review;
    }

    @Override
    public RightsManager getRightsManagerForStoreView(StoreBaseView storeView) {
        return getRightsManager();
    }

    @Override
    public UIViewController getRootViewControllerForStoreView(StoreBaseView storeView) {
        return getMainViewController();
    }

    @Override
    public UIImage getScreenshot() {
        PapyrusObjectView owner = mCatalogView.getObjectViewForScreenshot();
        if (owner != null) {
            return owner.getScreenshot();
        } else {
            return super.getScreenshot();
        }
    }

    public StoreBaseView getScriptOwnerForParams(PapyrusActionParams params) {
        StoreBaseView owner = null;

        String context = params.valueForProperty("context");
        // Registered script context data takes precedence over routing. Otherwise
        // "routes-to-topmost" defaults to true, and false pins the owner to the root catalog view.
        if (context != null && getScriptRuntime().hasContextDataForIdentifier(context)) {
            owner = (StoreBaseView)getScriptRuntime().getContextDataForIdentifier(context);
        } else {
            if (params.boolValueForProperty("routes-to-topmost", true)) {
                owner = getTopmostStoreView();
            } else {
                owner = mCatalogView;
            }
        }

        return owner;
    }

    @Override
    public BKScriptRuntime getScriptRuntimeForStoreView(StoreBaseView storeView) {
        return getScriptRuntime();
    }

    public Number getSoundWithURL(Uri soundURL) {
        // Locking on the map lets concurrent callers with the same URL share one created sound
        // instead of each creating their own.
        synchronized (mSoundEffects) {
            // Sounds are keyed by the MD5 of the absolute URL string, so equal URLs reuse one
            // sound id.
            String key = NSString.md5String(NSURL.getAbsoluteString(soundURL));
            Number sound = mSoundEffects.get(key);

            if (sound == null) {
                sound = new Integer(BKSystemSound.getSharedInstance().createSoundWithURL(soundURL));
                mSoundEffects.put(key, sound);
            }

            return sound;
        }
    }

    public UIImagePickerController.SourceType getSourceTypeForImageWithParams(PapyrusActionParams params) {
        String sourceType = params.valueForProperty("source-type", "photo-library");

        // A missing source type, or an unknown value, falls back to the photo library.
        if (sourceType.equals("photo-library")) {
            return UIImagePickerController.SourceType.PhotoLibrary;
        } else if (sourceType.equals("photos-album")) {
            return UIImagePickerController.SourceType.PhotosAlbum;
        } else if (sourceType.equals("camera")) {
            return UIImagePickerController.SourceType.Camera;
        } else {
            return UIImagePickerController.SourceType.PhotoLibrary;
        }
    }

    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        return getTopmostStoreView().getStoreViewForIdentifier(identifier);
    }

    public String getStringFromDate(Date date) {
        NSDateFormatter formatter = new NSDateFormatter();
        // This is a 24-hour format with zero-padded fields and no time zone part.
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");

        return formatter.getStringFromDate(date);
    }

    public String getSubcatalog() {
        return mSubcatalog;
    }

    public String getSubcatalogForParams(PapyrusActionParams params, StoreCatalog catalog) {
        String subcatalog = params.valueForProperty("subcatalog");
        if (subcatalog != null) {
            return subcatalog;
        } else {
            return null;
        }
    }

    @Override
    public int getSupportedOrientations() {
        int supportedOrientations = 0;

        ArrayList<String> orientations = getMainViewController().getOrientationsForSubView(getSubView());
        if (orientations != null) {
            if (orientations.contains("portrait")) {
                supportedOrientations |= SubViewOrientationMaskPortrait;
            }
            if (orientations.contains("landscape")) {
                supportedOrientations |= SubViewOrientationMaskLandscape;
            }
        }

        // An absent or unrecognised orientation list means "no restriction". That becomes all
        // orientations, with landscape removed on phones. An explicit ["landscape"] still gives
        // landscape only, even on a phone.
        if (supportedOrientations == 0) {
            supportedOrientations = SubViewOrientationMaskAll;
            if (BaseKit.isPhone()) {
                supportedOrientations &= ~SubViewOrientationMaskLandscape;
            }
        }

        return supportedOrientations;
    }

    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForStoreView(StoreBaseView storeView) {
        return getMainViewController().getTabBarItems();
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForStoreView(StoreBaseView storeView) {
        HashMap<String, String> variables = new HashMap<>();

        if (getSubView() != null) {
            variables.put("SUBVIEW", getSubView());
        }

        if (mVariablesForSubView != null) {
            // This is applied after SUBVIEW, so a "SUBVIEW" entry in mVariablesForSubView replaces
            // the subview name.
            variables.putAll(mVariablesForSubView);
        }

        return variables;
    }

    public HashMap<String, String> getTemplateVariablesForSubView(String subviewName) {
        HashMap<String, String> variables = new HashMap<>();

        DisplayUnit subviewDisplayUnit = getMainStore().getCatalogForIdentifier("MainApp")
                                                       .getDisplayUnitForSubView(subviewName);

        if (subviewDisplayUnit != null && subviewDisplayUnit.getDataDict() != null) {
            String dataPrefix = NSDictionary.getStringForKey(subviewDisplayUnit.getDataDict(), "data-prefix", "subview");

            for (String key : subviewDisplayUnit.getDataDict().keySet()) {
                // Every value in the data dict must be a String, or this cast throws. Keys are
                // prefixed, so data-prefix "hero" with key "title" yields "hero.title". The
                // data-prefix entry itself is also emitted.
                String value = (String)subviewDisplayUnit.getDataDict().get(key);
                variables.put(String.format("%s.%s", dataPrefix, key), value);
            }
        }

        return variables;
    }

    public UNTimeIntervalNotificationTrigger getTimeIntervalNotificationTriggerForParams(PapyrusActionParams params) {
        long delay = params.timeIntervalForProperty("delay");
        boolean repeats = params.boolValueForProperty("repeats", false);

        // A missing, zero or negative delay produces no trigger.
        if (delay > 0) {
            return UNTimeIntervalNotificationTrigger.createTriggerWithTimeInterval(delay, repeats);
        } else {
            return null;
        }
    }

    public StoreCatalogBaseView getTopmostCatalogView() {
        StoreNavigationView topNavigation = getTopmostNavigationView();
        if (topNavigation instanceof StoreCatalogBaseView) {
            return (StoreCatalogBaseView)topNavigation;
        } else {
            return mCatalogView;
        }
    }

    public StoreBaseView getTopmostContentView() {
        StoreNavigationView topNavigation = getTopmostNavigationView();

        // The last pushed detail view wins over its navigation view.
        if (topNavigation.getDetailStack().size() > 0) {
            return (StoreBaseView)NSArray.getLastObject(topNavigation.getDetailStack());
        } else {
            return topNavigation;
        }
    }

    @Override
    public StoreBaseView getTopmostContentViewForStoreView(StoreBaseView storeView) {
        // Widget and navibar views resolve to themselves, or to the enclosing catalog view of
        // their owner, instead of the main content stack. The class test is exact, so subclasses
        // of these two classes do not qualify.
        Class viewClasses[] = { StoreWidgetView.class, SubViewNavibarView.class };
        for (Class viewClass : NSArray.getArrayWithObjects(viewClasses)) {
            if (storeView.getOwner() != null) {
                StoreCatalogBaseView daCatalogView = StoreCatalogBaseView.getCatalogViewForDescendant(storeView.getOwner());
                if (daCatalogView != null && daCatalogView.getClass().equals(viewClass)) {
                    return daCatalogView;
                }
            }

            if (storeView.getClass().equals(viewClass)) {
                return storeView;
            }
        }

        return getTopmostContentView();
    }

    public StoreNavigationView getTopmostNavigationView() {
        // An empty navigation stack falls back to the root catalog view, so this method never
        // answers from an empty stack.
        if (mNavigationStack.size() > 0) {
            return (StoreNavigationView)NSArray.getLastObject(mNavigationStack);
        } else {
            return mCatalogView;
        }
    }

    public StoreBaseView getTopmostStoreView() {
        // The precedence is bottom sheet, then popup, then the topmost content view. Lookups that
        // go through this method search the overlay whenever one is shown.
        if (mBottomSheetView != null) {
            return mBottomSheetView;
        }

        if (mPopupView != null) {
            return mPopupView;
        }

        return getTopmostContentView();
    }

    @Override
    public StoreBaseView getTopmostStoreViewForStoreView(StoreBaseView storeView) {
        // This uses the same exact-class rule as getTopmostContentViewForStoreView. Only the
        // fallback differs: here it also considers the bottom sheet and the popup.
        Class viewClasses[] = { StoreWidgetView.class, SubViewNavibarView.class };
        for (Class viewClass : NSArray.getArrayWithObjects(viewClasses)) {
            if (storeView.getOwner() != null) {
                StoreCatalogBaseView daCatalogView = StoreCatalogBaseView.getCatalogViewForDescendant(storeView.getOwner());
                if (daCatalogView != null && daCatalogView.getClass().equals(viewClass)) {
                    return daCatalogView;
                }
            }

            if (storeView.getClass().equals(viewClass)) {
                return storeView;
            }
        }

        return getTopmostStoreView();
    }

}
