package net.jalsavo.baseapp;

import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKAudioRecorder;
import net.jalsavo.basekit.BKBottomSheetDialog;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKJob;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.UIImagePickerController;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.work.WorkManager;

public class StoreViewBaseController extends SubViewController implements StoreViewBaseControllerExportImpl, MainStore.StoreObserver, MainCloud.CloudObserver,
        MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate, BKBottomSheetDialog.Delegate,
        BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, UIImagePickerController.Delegate
{
    private StoreCatalog mCatalog;
    private String mSubcatalog;

    private ArrayList<StoreNavigationView> mNavigationStack;
    private StoreCatalogBaseView mCatalogView;
    private StorePopupBaseView mPopupView;
    private StoreBottomSheetBaseView mBottomSheetView;
    private boolean mContainerMode;

    private PapyrusActionDispatcher mActionDispatcher;
    private String mActionWhenDone;
    private HashMap<String, Object> mParamsWhenDone;

    private BKAudioPlayer mAudioPlayer;
    private BKAudioRecorder mAudioRecorder;
    private BKAudioPlayer mBgmPlayer;
    private HashMap<String, Number> mSoundEffects;

    private boolean mPlayingBGM;

    @Override
    public String getXmlName()
    {
        // The layout file is picked by device class.
        return BaseKit.isTablet() ? "storeview_controller_tablet" : "storeview_controller_phone";
    }

    /**
     * Resolution order: an explicit "url" wins, then "filename", then "path" used as given.
     * Returns null when none of them yields a path.
     */
    public Uri getURLForAudioWithParams(PapyrusActionParams params, boolean forRecorder)
    {
        Uri url = params.URLForProperty("url");
        if (url != null)
            return url;

        Uri fileUrl = null;
        PapyrusResourceLoader resourceLoader = getTopmostStoreView().getResourceLoader();
        String audioFileName = params.valueForProperty("filename");
        if (audioFileName != null)
        {
            String dataDirName = "Records";
            String dataPath = resourceLoader.getDataPathWithName(audioFileName, dataDirName);
            // Recordings are always stored as m4a, so the extension of "filename" is swapped. A
            // filename of intro.mp3 is looked up as intro.m4a in the Records data directory.
            String dataFilePath = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(dataPath), "m4a");

            // For the recorder the data path is returned even when no file exists yet, since that
            // is where the recording is written. For playback, a missing recording falls back to
            // the bundled audio.
            if (!forRecorder && !BKFileManager.fileExistsAtPath(dataFilePath))
            {
                String baseDirPath = getBasePathForCatalogWithParams(mCatalog, params);
                String basePath = NSString.getStringByAppendingPathComponent(baseDirPath, audioFileName);
                String resourceDirName = "Audios";

                String filePath;
                // An absolute base path is taken as it stands. A relative one is used only if it
                // exists in the assets; otherwise the Audios resource directory is searched.
                if (NSString.hasPrefix(basePath, "/") || BKAssetManager.fileExistsAtPath(basePath))
                    filePath = basePath;
                else
                    filePath = resourceLoader.getResourcePathWithName(audioFileName, resourceDirName);

                // An absolute path that is not on disk gets a second chance through the resource
                // lookup. That lookup may return null, which leaves the URL null.
                if (filePath != null && NSString.hasPrefix(filePath, "/"))
                {
                    if (!BKFileManager.fileExistsAtPath(filePath))
                        filePath = resourceLoader.getResourcePathWithName(audioFileName, resourceDirName);
                }

                if (filePath != null)
                    fileUrl = resourceLoader.getFileURLWithPath(filePath);
            }
            else
            {
                if (dataFilePath != null)
                    fileUrl = resourceLoader.getFileURLWithPath(dataFilePath);
            }
        }
        else
        {
            String audioFilePath = params.valueForProperty("path");
            if (audioFilePath != null)
                fileUrl = resourceLoader.getFileURLWithPath(audioFilePath);
        }
        return fileUrl;
    }

    /**
     * Same order as the audio lookup, except that the extension is not rewritten. The Records copy
     * is checked under the exact file name.
     */
    public Uri getURLForVideoWithParams(PapyrusActionParams params, boolean forRecorder)
    {
        Uri url = params.URLForProperty("url");
        if (url != null)
            return url;

        Uri fileUrl = null;
        PapyrusResourceLoader resourceLoader = getTopmostStoreView().getResourceLoader();
        String videoFileName = params.valueForProperty("filename");
        if (videoFileName != null)
        {
            String dataDirName = "Records";
            String dataPath = resourceLoader.getDataPathWithName(videoFileName, dataDirName);
            String dataFilePath;
            if (!forRecorder && !BKFileManager.fileExistsAtPath(dataPath))
            {
                String baseDirPath = getBasePathForCatalogWithParams(mCatalog, params);
                String basePath = NSString.getStringByAppendingPathComponent(baseDirPath, videoFileName);
                String resourceDirName = "Videos";

                String filePath;
                if (NSString.hasPrefix(basePath, "/") || BKAssetManager.fileExistsAtPath(basePath))
                    filePath = basePath;
                else
                    filePath = resourceLoader.getResourcePathWithName(videoFileName, resourceDirName);

                if (NSString.hasPrefix(filePath, "/"))
                {
                    if (!BKFileManager.fileExistsAtPath(filePath))
                        filePath = resourceLoader.getResourcePathWithName(videoFileName, resourceDirName);
                }

                dataFilePath = filePath;
            }
            else
            {
                dataFilePath = dataPath;
            }

            if (dataFilePath != null)
                fileUrl = resourceLoader.getFileURLWithPath(dataFilePath);
        }
        else
        {
            String videoFilePath = params.valueForProperty("path");
            if (videoFilePath != null)
                fileUrl = resourceLoader.getFileURLWithPath(videoFilePath);
        }
        return fileUrl;
    }

    /**
     * Here "filename" takes precedence over "url", the reverse of the audio and video lookups. A
     * filename that resolves to no resource falls through to "url".
     */
    public Uri getURLForParams(PapyrusActionParams params)
    {
        PapyrusResourceLoader resourceLoader = getTopmostStoreView().getResourceLoader();

        String localPath = params.valueForProperty("filename");
        if (localPath != null)
        {
            String path = resourceLoader.getResourcePathWithName(localPath);
            if (path != null)
                return NSURL.getFileURLWithPath(path);
        }

        Uri url = params.URLForProperty("url");
        if (url != null)
            return url;
        else
            return null;
    }

    public boolean isLoginRequiredForParams(PapyrusActionParams params)
    {
        return params.boolValueForProperty("login-required", false);
    }

    public boolean isAdultOnlyForParams(PapyrusActionParams params)
    {
        return params.boolValueForProperty("adult-only", false);
    }

    public boolean needsNetworkForParams(PapyrusActionParams params)
    {
        return params.boolValueForProperty("needs-network", false);
    }

    /**
     * The first key present decides, checked in this order: display-unit, collection, showcase,
     * panes, banner. "category" narrows every case except display-unit. With none of these keys
     * the answer is false.
     */
    public boolean hasCategoriesForCatalogWithParams(ArrayList<String> categories, StoreCatalog catalog, PapyrusActionParams params)
    {
        String displayUnitName = params.valueForProperty("display-unit");
        if (displayUnitName != null)
            return catalog.hasCategoriesForIdentifier(categories, displayUnitName);

        String collectionName = params.valueForProperty("collection");
        if (collectionName != null)
        {
            String categoryName = params.valueForProperty("category");
            return (categoryName != null) ? catalog.hasCategoriesInCollectionOfNameForCategory(categories, collectionName, categoryName) : catalog.hasCategoriesInCollectionOfName(categories, collectionName);
        }

        String showcaseName = params.valueForProperty("showcase");
        if (showcaseName != null)
        {
            String categoryName = params.valueForProperty("category");
            return (categoryName != null) ? catalog.hasCategoriesInShowcaseOfNameForCategory(categories, showcaseName, categoryName) : catalog.hasCategoriesInShowcaseOfName(categories, showcaseName);
        }

        String paneName = params.valueForProperty("panes");
        if (paneName != null)
        {
            String categoryName = params.valueForProperty("category");
            return (categoryName != null) ? catalog.hasCategoriesInPanesOfNameForCategory(categories, paneName, categoryName) : catalog.hasCategoriesInPanesOfName(categories, paneName);
        }

        String bannerName = params.valueForProperty("banner");
        if (bannerName != null)
        {
            String categoryName = params.valueForProperty("category");
            return (categoryName != null) ? catalog.hasCategoriesInBannerOfNameForCategory(categories, bannerName, categoryName) : catalog.hasCategoriesInBannerOfName(categories, bannerName);
        }

        return false;
    }

    public boolean hasDisplayUnitForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params)
    {
        String displayUnitName = params.valueForProperty("display-unit");
        if (displayUnitName != null)
            return catalog.hasDisplayUnitForIdentifier(displayUnitName);
        else
            return false;
    }

    /**
     * Only an exact, case-sensitive match counts; a missing "target" is false. The same holds for
     * the owner and group checks below.
     */
    public boolean isObjectTargetedForParams(PapyrusActionParams params)
    {
        String target = params.valueForProperty("target");
        return (target != null && target.equals("object"));
    }

    public boolean isOwnerTargetedForParams(PapyrusActionParams params)
    {
        String target = params.valueForProperty("target");
        return (target != null && target.equals("owner"));
    }

    public boolean isGroupTargetedForParams(PapyrusActionParams params)
    {
        String target = params.valueForProperty("target");
        return (target != null && target.equals("group"));
    }

    public void layoutDetailViews()
    {
        for (StoreNavigationView navigationView : mNavigationStack)
        {
            // Hidden detail containers keep their old frame and are not laid out.
            if (!navigationView.getDetailContainer().isHidden())
                navigationView.getDetailContainer().setFrame(getDetailViewFrame());
        }
        if (!mCatalogView.getDetailContainer().isHidden())
            mCatalogView.getDetailContainer().setFrame(getDetailViewFrame());
    }

    @Override
    public WorkManager getWorkManagerForStoreView(StoreBaseView storeView)
    {
        return getWorkManager();
    }

    @Override
    public WishList getWishListForStoreView(StoreBaseView storeView)
    {
        return getWishList();
    }

    @Override
    public BKWebProcessPool getWebProcessPoolForStoreView(StoreBaseView storeView)
    {
        return getWebProcessPool();
    }

    @Override
    public SharedPreferences getUserDefaultsForStoreView(StoreBaseView storeView)
    {
        return getUserDefaults();
    }

    @Override
    public UserSettings getUserSettingsForStoreView(StoreBaseView storeView)
    {
        return getUserSettings();
    }

    @Override
    public boolean isPlayingBGMForStoreView(StoreBaseView storeView)
    {
        return mPlayingBGM;
    }

    @Override
    public void myBooksStorageWillStartDownloadItem(MyBooksStorage storage, final MyBooksItem item, long startupBytes)
    {
        updateCatalogView();
    }

    @Override
    public void myBooksStorageDidReceivePortionOfItem(MyBooksStorage storage, final MyBooksItem item, long expectedBytes)
    {
    }

    @Override
    public void myBooksStorageDidFinishDownloadItem(MyBooksStorage storage, final MyBooksItem item)
    {
        updateCatalogView();
    }

    /**
     * A 404 prompts to restore purchases instead of showing an error. A 206 is silent, and a
     * timeout (-1001) shows the network message. Every branch refreshes the catalog view so the
     * item's state is redrawn.
     */
    @Override
    public void myBooksStorageDidFailToDownloadItemWithError(MyBooksStorage storage, final MyBooksItem item, int statusCode)
    {
        if (statusCode == 404)
        {
            promptToRestorePurchases();
            updateCatalogView();
        }
        else
        {
            if (statusCode != 206) // 부분 다운로드
            {
                String defaultMessage = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다."), item.getTitle());
                String defaultNetworkMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
                if (statusCode == -1001) // 타임아웃(-1001)은 네트워크 오류 메시지로 보여준다.
                    defaultMessage = defaultNetworkMessage;

                alertMessageWithError(defaultMessage, statusCode);
            }

            updateCatalogView();
        }
    }

    @Override
    public void myBooksStorageDidUpdateLocationForItem(MyBooksStorage storage, MyBooksItem item, String location)
    {
    }

    @Override
    public void myBooksStorageDidFailToUpdateLocationForItemWithError(MyBooksStorage storage, final MyBooksItem item, String requestUrl, int statusCode)
    {
    }

    @Override
    public void myBooksStorageDidSaveLocationForItem(MyBooksStorage storage, MyBooksItem item, String location)
    {
    }

    @Override
    public void myBooksStorageDidFailToSaveLocationForItemWithError(MyBooksStorage storage, final MyBooksItem item, String location, int statusCode)
    {
    }

    @Override
    public void myBooksStorageDidDiscardExpiryItems(MyBooksStorage storage)
    {
    }

    @Override
    public void myBooksStorageDidSyncMarksForItem(MyBooksStorage storage, MyBooksItem item)
    {
    }

    @Override
    public void myBooksStorageDidFailToSyncMarksForItemWithError(MyBooksStorage storage, final MyBooksItem item, int statusCode)
    {
    }

    @Override
    public void myBooksStorageDidSyncReadingStepsForItem(MyBooksStorage storage, MyBooksItem item)
    {
    }

    @Override
    public void myBooksStorageDidFailToSyncReadingStepsForItemWithError(MyBooksStorage storage, final MyBooksItem item, int statusCode)
    {
    }

    @Override
    public void imagePickerControllerDidFinishPickingMediaWithInfo(UIImagePickerController picker, HashMap<String, Object> info)
    {
        final HashMap<String, Object> result = new HashMap<>();
        result.put("image", picker.getImageForInfo(info));

        picker.dismissViewController(true, new Runnable()
        {
            @Override
            public void run()
            {
                // The result is delivered only after the picker's dismissal finishes, so the
                // action and script run with the picker gone.
                performActionWhenDoneWithResult(result);
                performScriptWhenDoneWithResult(result);
            }
        });
    }

    @Override
    public void imagePickerControllerDidCancel(UIImagePickerController picker)
    {
        picker.dismissViewController(true, new Runnable()
        {
            @Override
            public void run()
            {
                // Clearing the scheduled action and script keeps a later, unrelated completion
                // from firing them.
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }
        });
    }

    public void pauseAudioWithParams(PapyrusActionParams params)
    {
        Uri playerUrl = getURLForAudioWithParams(params, false);
        // A null URL means pause whatever is playing. Pausing the player returns early, so the
        // recorder is left alone in that case.
        if (mAudioPlayer.isPlaying() && (playerUrl == null || playerUrl.equals(mAudioPlayer.getURL())))
        {
            mAudioPlayer.pause();

            String message = params.valueForProperty("message-when-pause");
            if (message != null)
                showMessage(message);

            return;
        }

        Uri recorderUrl = getURLForAudioWithParams(params, true);
        if (mAudioRecorder.isRecording() && (recorderUrl == null || recorderUrl.equals(mAudioPlayer.getURL())))
        {
            mAudioRecorder.pause();

            String message = params.valueForProperty("message-when-pause");
            if (message != null)
                showMessage(message);
        }
    }

    public void pauseVideoWithParams(PapyrusActionParams params)
    {
        getURLForVideoWithParams(params, false);
        getURLForVideoWithParams(params, true);
    }

    /**
     * Does nothing unless "action" is set. Entries of the nested "params" map are copied onto
     * params and replace values with the same key.
     */
    public void performActionForParams(final PapyrusActionParams params, final PapyrusActionDispatcher dispatcher)
    {
        final String action = params.valueForProperty("action");
        if (action != null)
        {
            HashMap<String, Object> actionParams = params.paramsForProperty("params");
            for (String key : actionParams.keySet())
                params.setValueForProperty(key, (String) actionParams.get(key));

            // The action fires after a 10 ms delay. The popup and bottom sheet are closed only
            // after it has run, and only when asked and present.
            BaseKit.performBlockAfterDelay(10L, new Runnable()
            {
                @Override
                public void run()
                {
                    didFireAction(action, dispatcher, params);

                    if (params.boolValueForProperty("close-popup", false) && mPopupView != null)
                        dismissPopupView();

                    if (params.boolValueForProperty("close-bottom-sheet", false) && mBottomSheetView != null)
                        dismissBottomSheetView();
                }
            });
        }
    }

    /**
     * One-shot: the scheduled action is cleared at the end, so a second call does nothing.
     * mParamsWhenDone must be non-null whenever mActionWhenDone is set, because the HashMap copy
     * constructor throws on null.
     */
    public void performActionWhenDoneWithResult(HashMap<String, Object> result)
    {
        if (mActionWhenDone != null)
        {
            // The scheduled params are merged with the result before the action is fired.
            HashMap<String, Object> mergedParams = new HashMap<>(mParamsWhenDone);
            // Result entries replace scheduled params with the same key. For example, an "image"
            // in the result overrides a scheduled "image".
            if (result != null)
                mergedParams.putAll(result);

            final PapyrusDataActionParams params = new PapyrusDataActionParams(mergedParams);
            // Copied into a local because mActionWhenDone is cleared below, before the delayed
            // block runs.
            final String actionWhenDone = mActionWhenDone;

            BaseKit.performBlockAfterDelay(10L, new Runnable()
            {
                @Override
                public void run()
                {
                    didFireAction(actionWhenDone, mActionDispatcher, params);

                    if (params.boolValueForProperty("close-popup", false) && mPopupView != null)
                        dismissPopupView();

                    if (params.boolValueForProperty("close-bottom-sheet", false) && mBottomSheetView != null)
                        dismissBottomSheetView();
                }
            });

            // The post action and post script run right away, so they happen before the delayed
            // action fires.
            performPostActionForParams(params, mActionDispatcher);
            performPostScriptForParams(params);

            mActionWhenDone = null;
            mParamsWhenDone = null;
        }
    }

    /**
     * The players, recorder and navigation stack are created here. The other methods use them
     * without null checks, so this must run first.
     */
    @Override
    public void initController()
    {
        super.initController();

        mNavigationStack = new ArrayList<>();
        mAudioPlayer = new BKAudioPlayer();
        mAudioPlayer.setDelegate(this);
        mAudioRecorder = new BKAudioRecorder();
        mAudioRecorder.setDelegate(this);
        mBgmPlayer = new BKAudioPlayer();
        mBgmPlayer.setDelegate(this);
        mSoundEffects = new HashMap<>();
        mCatalog = getDefaultCatalog();
        mSubcatalog = getDefaultSubcatalog();
    }

    @Override
    public boolean isAdultOnly()
    {
        return mCatalog.isAdultOnly();
    }

    @Override
    public boolean isLoginRequired()
    {
        return mCatalog.isLoginRequired();
    }

    @Override
    public boolean isPasscodeRequired()
    {
        return mCatalog.isPasscodeRequired();
    }

    /**
     * "self" never presents and "popup" always does. Any other target presents only when the
     * catalog is a different object from the current one.
     */
    public boolean needsToPresentForTarget(String target, StoreCatalog catalog)
    {
        if (target != null && target.equals("self"))
            return false;
        if (target != null && target.equals("popup"))
            return true;
        return catalog != mCatalog;
    }

    /**
     * Every layer is asked: navigation views with their detail stacks, the root catalog's detail
     * stack, the popup, the bottom sheet and the root catalog. One true is enough.
     */
    public boolean needsInquiringPoints()
    {
        for (StoreNavigationView navigationView : mNavigationStack)
        {
            for (StoreDetailBaseView detailView : navigationView.getDetailStack())
            {
                if (detailView.needsInquiringPoints())
                    return true;
            }
            if (navigationView.needsInquiringPoints())
                return true;
        }
        for (StoreDetailBaseView detailView : mCatalogView.getDetailStack())
        {
            if (detailView.needsInquiringPoints())
                return true;
        }
        if (mPopupView != null && mPopupView.needsInquiringPoints())
            return true;
        if (mBottomSheetView != null && mBottomSheetView.needsInquiringPoints())
            return true;
        return mCatalogView.needsInquiringPoints();
    }

    public boolean isContainerMode()
    {
        return mContainerMode;
    }

    @Override
    public void keyboardWillShowForHeight(float keyboardHeight)
    {
        getTopmostStoreView().keyboardWillShowForHeight(keyboardHeight);
    }

    @Override
    public void keyboardWillHide()
    {
        getTopmostStoreView().keyboardWillHide();
    }

    @Override
    public void handleTouchEvent(MotionEvent event)
    {
        // Masking strips the pointer index so multi-touch actions match their cases. Only a final
        // ACTION_UP is forwarded.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_UP:
                touchesEnded(event);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event)
    {
        if (getTopmostStoreView().handleKeyUp(keyCode, event))
        {
            return true;
        }
        else
        {
            return super.handleKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event)
    {
        if (getTopmostStoreView().handleKeyDown(keyCode, event))
        {
            return true;
        }
        else
        {
            return super.handleKeyDown(keyCode, event);
        }
    }

    /**
     * Back is consumed one layer at a time: the topmost view itself, then the bottom sheet, popup,
     * detail stack and pushed navigation view. Only an empty stack at the root catalog reaches
     * super.
     */
    @Override
    public boolean handleBackPressed(boolean cancelled)
    {
        if (getTopmostStoreView().handleBackPressed(cancelled))
            return true;

        if (mBottomSheetView != null)
        {
            dismissBottomSheetView();
            return true;
        }

        if (mPopupView != null)
        {
            dismissPopupView();
            return true;
        }

        StoreNavigationView navigationView = getTopmostNavigationView();

        if (navigationView.getDetailStack().size() > 0)
        {
            // With several details the top one is popped. The last one is dismissed, which also
            // closes its container.
            if (navigationView.getDetailStack().size() > 1)
                popDetailView();
            else
                dismissDetailView();
            return true;
        }

        // The root catalog view is never dismissed here.
        if (navigationView != mCatalogView)
        {
            if (navigationView instanceof StoreCatalogBaseView)
                dismissCatalogView();
            else if (navigationView instanceof StorePageBaseView)
                dismissPageView();

            return true;
        }

        return super.handleBackPressed(cancelled);
    }

    /**
     * Date, media and time views share the same timer tick.
     */
    public void handleDateTimer()
    {
        updateDateLabels();
        updateMediaViews();
        updateTimeViews();
    }

    public void handleExpiryTimer()
    {
        updateExpiryLabels();
    }

    /**
     * A job for another subview returns false without being finished, so another handler can take
     * it. A job is finished only by the controller that ran it.
     */
    @Override
    public boolean handleJob(BKJob job)
    {
        if (job.getName().equals("StoreView:PerformAction"))
        {
            HashMap<String, Object> jobContext = (HashMap<String, Object>) job.getContext();
            if (!NSDictionary.getStringForKey(jobContext,"subview").equals(getSubView()))
                return false;

            didFireAction(NSDictionary.getStringForKey(jobContext, "action"), null, (PapyrusActionParams) jobContext.get("params"));
            job.finish();
            return true;
        }
        else if (job.getName().equals("StoreView:PerformScript"))
        {
            HashMap<String, Object> jobContext = (HashMap<String, Object>) job.getContext();
            if (!NSDictionary.getStringForKey(jobContext,"subview").equals(getSubView()))
                return false;

            String scriptCode = NSDictionary.getStringForKey(jobContext, "script");
            // The "formData" map serves both to choose the script owner and as the script's
            // context.
            HashMap<String, Object> scriptContext = NSDictionary.getDictionaryForKey(jobContext, "formData");
            StoreBaseView scriptOwner = getScriptOwnerForParams(new PapyrusDataActionParams(scriptContext));
            scriptOwner.performScript(scriptCode, scriptContext, true);
            job.finish();
            return true;
        }
        else
        {
            return super.handleJob(job);
        }
    }
}
