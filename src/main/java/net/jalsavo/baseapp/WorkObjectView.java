/*
 * A list cell that binds itself to one background work item, named by an app identifier and a
 * subview taken from the "app"/"subview" properties or else from its display unit's data. setOwner
 * caches the work manager and main store. setObject and reloadData look the item up through the
 * work manager, and getEnvironment and getTemplateVariables give its validity, paused state and
 * localized title and description to the template. The "start" and "pause" actions change the
 * paused state in the work manager and on the item, tell the shared app delegate to start or stop
 * the work service, then reload this cell and ask the store view's delegate to reload the works
 * views.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.work.WorkItem;
import net.jalsavo.papyrus.work.WorkManager;

public class WorkObjectView extends CellObjectView {

    private PackageStorage mPackageStorage;
    private MainStore mMainStore;
    /**
     * mWorkManager and mMainStore are used without null checks, so setOwner must have run with a
     * non-null owner before setObject, reloadData or any action.
     */
    private WorkManager mWorkManager;
    /**
     * True only while reloadOtherWorksView's delegate request is running; reloadWorksView checks
     * it to skip scheduling a reload of this cell.
     */
    private boolean mLockReloading;

    private String mAppIdentifier;
    private String mSubView;
    /**
     * The bound item, or null when no work matches; null gives IS_VALID "no" and makes every
     * action a no-op.
     */
    private WorkItem mWork;

    //==============================================================================================
    //
    //  MARK: - Constructors
    //
    //==============================================================================================
    public WorkObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    //==============================================================================================
    //
    //  MARK: - Property accessors
    //
    //==============================================================================================
    public String    getAppIdentifier() { return mAppIdentifier; }
    public String    getSubView()       { return mSubView; }

    //==============================================================================================
    //
    //  MARK: - Public methods
    //
    //==============================================================================================
    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();

        if (mWork != null) {
            environment.put("IS_VALID", "yes");

            // PAUSED is written only for a paused item; for a running one this method leaves the
            // key unset.
            if (mWork.isPaused()) {
                environment.put("PAUSED", "yes");
            }
        } else {
            environment.put("IS_VALID", "no");
        }

        return environment;
    }

    /**
     * Reads the display unit for the work's subview from its app's catalog. The title is always
     * present, falling back to a resource string, and the description key is left out when the
     * unit has none.
     */
    public HashMap<String, Object> getMetaDataForWork(WorkItem work) {
        HashMap<String, Object> metaData = new HashMap<>();

        // The catalog is named after the item's app, e.g. app "abc" gives "abc.MainApp"; the main
        // app's works are kept under "__MAIN__" (WorkManager), and its catalog is "MainApp".
        String appIdentifier = work.getAppIdentifier().equals("__MAIN__") ? null : work.getAppIdentifier();
        String catalogIdentifier = PapyrusCatalog.getIdentifierForAppID(appIdentifier, "MainApp");
        DisplayUnit displayUnit = mMainStore.getCatalogForIdentifier(catalogIdentifier)
                .getDisplayUnitForSubView(work.getSubView());

        // Only the language code, lowercased, is used to pick the localized title and description.
        String locale = Locale.getDefault().getLanguage().toLowerCase();

        String title = (displayUnit != null) ? NSDictionary.getLocalizedStringForKey(displayUnit.getDataDict(), "title", locale) : null;
        String description = (displayUnit != null) ? NSDictionary.getLocalizedStringForKey(displayUnit.getDataDict(), "description", locale) : null;

        if (title == null) {
            title = BKResources.getLocalizedString(R.string.label_default_work_title, "이름 없는 백그라운드 작업");
        }

        metaData.put("title", title);

        if (description != null) {
            metaData.put("description", description);
        }

        return metaData;
    }

    @Override
    public HashMap<String,String> getTemplateVariables() {
        HashMap<String,String> templateVariables;

        templateVariables = super.getTemplateVariables();

        if (mWork != null) {
            // Title and description reach the template only when a work is bound.
            templateVariables.putAll(NSDictionary.toVariables(getMetaDataForWork(mWork)));
        }

        return templateVariables;
    }

    /**
     * Both identifiers set gives an app-scoped lookup, and only subView set gives a lookup by
     * subview alone. A null subView returns null whatever the app identifier is; for example
     * (null, "w1") looks up "w1", and ("abc", null) gives null.
     */
    public WorkItem getWorkForAppIdentifier(String appIdentifier, String subView) {
        if (appIdentifier == null || subView == null) {
            if (subView != null) {
                return mWorkManager.getWorkForSubView(subView);
            }

            return null;
        }

        return mWorkManager.getWorkForAppIdentifier(appIdentifier, subView);
    }

    /**
     * Reads the stored pause state from the work manager rather than the item's own flag. The
     * item's app identifier must be non-null, since equals is called on it.
     */
    public boolean isWorkPaused(WorkItem work) {
        String appIdentifier = work.getAppIdentifier();
        String subView = work.getSubView();

        // Works of another app are tracked under their app identifier; works of this cell's own
        // app (getAppID) are tracked by subview only.
        if (!appIdentifier.equals(getAppID())) {
            return mWorkManager.isPausedForAppIdentifier(appIdentifier, subView);
        } else {
            return mWorkManager.isPausedForSubView(subView);
        }
    }

    /**
     * Order: stored state first, then the in-memory item, then the work service, then the user
     * message.
     */
    public void pauseWork(WorkItem work) {
        BaseAppDelegate delegate = (BaseAppDelegate)BKAppDelegate.getSharedDelegate();
        String appIdentifier = work.getAppIdentifier();
        String subView = work.getSubView();

        if (!appIdentifier.equals(getAppID())) {
            mWorkManager.setPausedForAppIdentifier(appIdentifier, subView, true);
        } else {
            mWorkManager.setPausedForSubView(subView, true);
        }

        // Keeps the item's flag in step with the stored state until reloadData fetches it again.
        work.setPaused(true);

        // 백그라운드 작업 서비스에게 통보함.
        delegate.stopWorkServiceForAppIdentifier(appIdentifier, subView);

        showMessage(BKResources.getLocalizedString(R.string.msg_work_007, "작업이 중지되었습니다."));
    }

    //==============================================================================================
    //
    //  MARK: - Override methods
    //
    //==============================================================================================
    @Override
    public void performAction(String action, PapyrusActionParams params) {
        // With toggle true, a running work is paused and a paused one is started; without toggle,
        // "start" always starts.
        if (action.equals("start")) {
            if (mWork != null && params.boolValueForProperty("toggle", false) && !isWorkPaused(mWork)) {
                pauseWork(mWork);

                // After any state change, hide subviews, fetch mWork again and re-render, then ask
                // the other works views to refresh.
                disappearSubviews();
                reloadData();
                reloadOtherWorksView();
            } else if (mWork != null) {
                startWork(mWork);

                disappearSubviews();
                reloadData();
                reloadOtherWorksView();
            }
        } else if (action.equals("pause")) {
            if (mWork != null) {
                pauseWork(mWork);

                disappearSubviews();
                reloadData();
                reloadOtherWorksView();
            }
        }
    }

    @Override
    public void reloadData() {
        // The work is fetched again on every reload because its paused state or existence may have
        // changed since setObject.
        mWork = getWorkForAppIdentifier(mAppIdentifier, mSubView);

        super.reloadData();
    }

    public void reloadOtherWorksView() {
        // The owner must be a StoreBaseView; the cast throws otherwise.
        StoreBaseView storeView = (StoreBaseView) getOwner();

        mLockReloading = true;
        // Setting the flag around the request keeps a reloadWorksView call that arrives during it
        // from scheduling a second reload of this cell.
        storeView.getDelegate().storeViewDidRequestToReloadWorksView(storeView);
        mLockReloading = false;
    }

    @Override
    public void reloadWorksView() {
        super.reloadWorksView();

        if (!mLockReloading) {
            scheduleToReload();
        }
    }

    //==============================================================================================
    //
    //  MARK: - Object override methods
    //
    //==============================================================================================
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);

        // Explicit properties win; the display unit's data fills only the values still null.
        mAppIdentifier = valueForProperty("app", null);
        mSubView = valueForProperty("subview", null);

        if (getDisplayUnit() != null) {
            if (mAppIdentifier == null) {
                mAppIdentifier = NSDictionary.getStringForKey(getDisplayUnit().getDataDict(), "app");
            }

            if (mSubView == null) {
                mSubView = NSDictionary.getStringForKey(getDisplayUnit().getDataDict(), "subview");
            }
        }

        mWork = getWorkForAppIdentifier(mAppIdentifier, mSubView);
    }


    //==============================================================================================
    //
    //  MARK: - Owner override methods
    //
    //==============================================================================================
    @Override
    public void setOwner(UIView owner) {
        super.setOwner(owner);

        // A null owner leaves the previously cached services in place.
        mWorkManager = (owner != null) ? getWorkManager() : mWorkManager;
        mMainStore = (owner != null) ? getMainStore() : mMainStore;
        mPackageStorage = (owner != null) ? getPackageStorage() : mPackageStorage;
    }

    //==============================================================================================
    //
    //  MARK: - Property override methods
    //
    //==============================================================================================
    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        // Only the "app" and "subview" keys are taken here. mWork is not fetched again until
        // reloadData or setObject runs.
        for (String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);

            if (key.equals("app")) {
                mAppIdentifier = value;
            } else if (key.equals("subview")) {
                mSubView = value;
            }
        }
    }

    /**
     * Mirrors pauseWork but clears the paused state and passes the item's work info when starting
     * the service.
     */
    public void startWork(WorkItem work) {
        BaseAppDelegate delegate = (BaseAppDelegate)BKAppDelegate.getSharedDelegate();
        String appIdentifier = work.getAppIdentifier();
        String subView = work.getSubView();

        if (!appIdentifier.equals(getAppID())) {
            mWorkManager.setPausedForAppIdentifier(appIdentifier, subView, false);
        } else {
            mWorkManager.setPausedForSubView(subView, false);
        }

        work.setPaused(false);

        // 백그라운드 작업 서비스에게 통보함.
        delegate.startWorkServiceForAppIdentifier(appIdentifier, subView, work.getWorkInfo());

        showMessage(BKResources.getLocalizedString(R.string.msg_work_006, "작업이 시작되었습니다."));
    }

}
