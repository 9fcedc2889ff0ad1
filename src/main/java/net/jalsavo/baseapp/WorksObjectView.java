/*
 * Shows the device's background works as showcase cells, optionally limited to one app and to a
 * filter. buildDisplayUnits copies matching works out of the WorkManager into mWorks, attaching
 * catalog metadata, and caches each app's package in mPackages. The display-unit getters turn
 * those lists into cached DisplayUnit objects. The "open", "start", "pause" and "remove" actions
 * change work state through the WorkManager and the app delegate's work services. After each
 * change the view refreshes the affected cell and asks its owner's delegate to reload the other
 * works view, with mLockReloading keeping that request from rescheduling this view's own reload.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.work.WorkItem;
import net.jalsavo.papyrus.work.WorkManager;

public class WorksObjectView extends ShowcaseObjectView {

    /**
     * Works shown, in display order; positions here are the indexes used by the display-unit
     * getters, so sortDisplayUnits reorders what the cells show.
     */
    protected ArrayList<WorkItem> mWorks;
    /**
     * Packages keyed by app identifier, holding only apps that PackageStorage could resolve.
     */
    protected HashMap<String, PapyrusPackage> mPackages;
    /**
     * Set only for the span of reloadOtherWorksView, so a reload request that reaches this view
     * during that call skips scheduling.
     */
    protected boolean mLockReloading;

    protected WorkManager mWorkManager;
    protected MainStore mMainStore;
    protected PackageStorage mPackageStorage;

    /**
     * Null means works of all apps are listed; set from the "app" property in setObject.
     */
    private String mAppIdentifier;
    /**
     * Defaults to "all" in setObject, the only value isWorkFiltered accepts.
     */
    private String mFilter;

    public WorksObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void buildDisplayUnits() {
        // The lists are built into locals and assigned together at the end, so readers of mWorks
        // and mPackages keep the previous complete lists until the rebuild finishes.
        super.buildDisplayUnits();

        ArrayList<WorkItem> works = new ArrayList<WorkItem>();
        HashMap<String, PapyrusPackage> packages = new HashMap<String, PapyrusPackage>();

        int n = getNumberOfWorks();
        for (int i = 0; i < n; i++) {
            WorkItem work = getWorkAtIndex(i);
            String appIdentifier = work.getAppIdentifier();

            if (isWorkFiltered(work, mFilter)) {
                work.setMetaData(getMetaDataForWork(work));
                works.add(work);

                // Each app's package is looked up once, however many of its works pass. When the
                // lookup returns null nothing is stored, so that app's units get no "app.*" keys.
                if (!packages.containsKey(appIdentifier)) {
                    PapyrusPackage pkg = mPackageStorage.getPackageForIdentifier(appIdentifier);
                    if (pkg != null) {
                        packages.put(appIdentifier, pkg);
                    }
                }
            }
        }

        mWorks = works;
        mPackages = packages;
    }

    @Override
    public void didClickButtonAtIndex(int buttonIndex, int tag) {
        // 2001 is the tag promptToRemoveWorksAtIndexes passes with its prompt, so this branch
        // answers only the remove confirmation.
        if (tag == 2001) {
            // Index 1 is the second button, the "yes" label passed as okButton. Any other answer
            // cancels the action and script that were scheduled when the prompt was shown.
            if (buttonIndex == 1) {
                ArrayList<WorkItem> works = getWorksAtIndexesForCell(mIndexesToPrompt);
                removeWorks(works);
                removeCellsAtIndexes(mIndexesToPrompt);

                reloadOtherWorksView();
                updateEmptyView();

                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
            }
            else {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }

            // Cleared on either answer, so a later prompt never reuses a stale selection.
            mIndexesToPrompt = null;
        }
    }

    public String getAppIdentifier() {
        return mAppIdentifier;
    }

    public Comparator<WorkItem> getComparatorForSortRule(CatalogSortRule sortRule) {
        // A null sort key is treated as empty, so it falls through to return null like any key
        // other than "title".
        String key = sortRule.sortKey != null ? sortRule.sortKey : "";

        if (key.equals("title")) {
            Comparator<WorkItem> comparator = new Comparator<WorkItem>() {
                public int compare(WorkItem item1, WorkItem item2) {
                    return NSString.compare(item1.getTitle(), item2.getTitle());
                }
            };

            return comparator;
        }

        return null;
    }

    /**
     * The index is a position in mWorks. An app missing from mPackages gives a null package, which
     * getDisplayUnitForWork tolerates.
     */
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        WorkItem work = mWorks.get(index);
        PapyrusPackage pkg = mPackages.get(work.getAppIdentifier());
        return getDisplayUnitForWork(work, pkg);
    }

    public DisplayUnit getDisplayUnitForWork(WorkItem work, PapyrusPackage pkg) {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();

        // The cache key joins app and subview, e.g. app "abc" with subview "s1" gives
        // "WORKS:abc:s1". Two works sharing both values therefore share one unit.
        String identifier = String.format("WORKS:%s:%s", work.getAppIdentifier(), work.getSubView());
        DisplayUnit unit = getCachedDisplayUnitForIdentifier(identifier);

        // A cached unit is returned as it is, so changed work data shows only after
        // uncacheDisplayUnitForWork removes it, as updateWorkForAppIdentifier does.
        if (unit != null) {
            return unit;
        }

        dataDict.put("id", identifier);
        dataDict.put("app", work.getAppIdentifier());
        dataDict.put("subview", work.getSubView());
        dataDict.put("paused", work.isPaused() ? "yes":"no");

        if (work.getControlSubView() != null) {
            dataDict.put("control-subview", work.getControlSubView());
        }

        // Metadata is merged after the base keys and the package keys after that, so on a name
        // clash the later source wins.
        if (work.getMetaData() != null) {
            dataDict.putAll(work.getMetaData());
        }
        if (pkg != null) {
            dataDict.put("app.id", pkg.getIdentifier());
            dataDict.put("app.version", pkg.getVersion());
            dataDict.put("app.title", pkg.getTitle());
        }

        unit = new DisplayUnit(identifier, "showcase", "works", dataDict);
        cacheDisplayUnit(unit);

        return unit;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> helpUnits  = new ArrayList<DisplayUnit>();

        // Each index in the range is visited in order, so the returned list matches the mWorks
        // order for that span. Units come from the cache when present.
        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            public void run(int idx, BooleanPtr stop) {
                WorkItem work = mWorks.get(idx);
                PapyrusPackage pkg = mPackages.get(work.getAppIdentifier());
                DisplayUnit unit = getDisplayUnitForWork(work, pkg);
                helpUnits.add(unit);
            }
        });

        return helpUnits;
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit unit) {
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(unit);
        HashMap<String, Object> metaData = unit.getDataDict();

        // PAUSED is only ever added, never set to another value; a work that is not paused leaves
        // the environment without the key.
        boolean isPaused = NSDictionary.getBoolForKey(metaData, "paused");
        if (isPaused) {
            environment.put("PAUSED", "yes");
        }

        return environment;
    }

    public String getFilter() {
        return mFilter;
    }

    /**
     * Linear scan returning the first match on both app identifier and subview, or
     * BaseKit.NotFound.
     */
    public int getIndexOfWorkForAppIdentifier(String appIdentifier, String subView) {
        int n = mWorks.size();
        for (int i = 0; i < n; i++) {
            WorkItem work = mWorks.get(i);
            if (work.getAppIdentifier().equals(appIdentifier) && work.getSubView().equals(subView)) {
                return i;
            }
        }

        return BaseKit.NotFound;
    }

    public HashMap<String, Object> getMetaDataForWork(WorkItem work) {
        HashMap<String, Object> metaData = new HashMap<String, Object>();

        // The catalog is named after the item's app, e.g. app "abc" gives "abc.MainApp"; the main
        // app's works are kept under "__MAIN__" (WorkManager), and its catalog is "MainApp".
        String appIdentifier = work.getAppIdentifier().equals("__MAIN__") ? null : work.getAppIdentifier();
        String catalogIdentifier = PapyrusCatalog.getIdentifierForAppID(appIdentifier, "MainApp");
        StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
        DisplayUnit subunit = catalog.getDisplayUnitForSubView(work.getSubView());

        // Localized entries are matched by the lowercased language code of the device's default
        // locale.
        String language = Locale.getDefault().getLanguage().toLowerCase();
        String title = subunit != null ? NSDictionary.getLocalizedStringForKey(subunit.getDataDict(), "title", language) : null;
        String desc = subunit != null ? NSDictionary.getLocalizedStringForKey(subunit.getDataDict(), "description", language) : null;

        // A title is always present in the result, falling back to a resource string; a
        // description is added only when the catalog provides one.
        metaData.put("title", title != null ? title : BKResources.getLocalizedString(R.string.label_default_work_title,
                "\uc774\ub984 \uc5c6\ub294 \ubc31\uadf8\ub77c\uc6b4\ub4dc \uc791\uc5c5"));
        if (desc != null) {
            metaData.put("description", desc);
        }

        return metaData;
    }

    public int getNumberOfDisplayUnits() {
        return mWorks.size();
    }

    /**
     * Works of a single app when mAppIdentifier is set, otherwise works of all apps.
     * getWorkAtIndex uses the same choice, so the two keep one index space.
     */
    public int getNumberOfWorks() {
        if (mAppIdentifier != null) {
            return mWorkManager.getNumberOfWorksForAppIdentifier(mAppIdentifier);
        }
        else {
            return mWorkManager.getNumberOfAllWorks();
        }
    }

    public WorkItem getWorkAtIndex(int index) {
        if (mAppIdentifier != null) {
            return mWorkManager.getWorkAtIndexForAppIdentifier(index, mAppIdentifier);
        }
        else {
            return mWorkManager.getWorkAtIndexForAllWorks(index);
        }
    }

    /**
     * The cell index is relative to the first visible cell. For example, with getFirstCell() at
     * 10, cell 2 maps to mWorks[12], and an index past the list end gives null.
     */
    public WorkItem getWorkAtIndexForCell(int cellIndex) {
        if (mWorks.size() > getFirstCell() + cellIndex) {
            return mWorks.get(getFirstCell() + cellIndex);
        }

        return null;
    }

    public WorkItem getWorkForAppIdentifier(String appIdentifier, String subView) {
        int n = mWorks.size();
        for (int i = 0; i < n; i++) {
            WorkItem work = mWorks.get(i);
            if (work.getAppIdentifier().equals(appIdentifier) && work.getSubView().equals(subView)) {
                return work;
            }
        }

        return null;
    }

    public ArrayList<WorkItem> getWorksAtIndexesForCell(ArrayList<Integer> indexes) {
        ArrayList<WorkItem> works = new ArrayList<WorkItem>();

        // Cells that map past the end of mWorks are skipped, so the result can be shorter than the
        // index list.
        for (Integer cellIndex : indexes) {
            WorkItem work = getWorkAtIndexForCell(cellIndex);
            if (work != null) {
                works.add(work);
            }
        }

        return works;
    }

    public boolean isWorkFiltered(WorkItem work, String filter) {
        if (filter.equals("all")) {
            return true;
        }

        // Only the "all" filter lets works through.

        return false;
    }

    public boolean isWorkPausedForAppIdentifier(String appIdentifier, String subView) {
        // Works of the running app are tracked by subview alone, and works of other apps by app
        // identifier and subview. removeWorks and the start and pause methods make the same split.
        if (!appIdentifier.equals(getAppID())) {
            return mWorkManager.isPausedForAppIdentifier(appIdentifier, subView);
        }
        else {
            return mWorkManager.isPausedForSubView(subView);
        }
    }

    public void pauseWorkForAppIdentifier(String appIdentifier, String subView) {
        BaseAppDelegate app = (BaseAppDelegate)BKAppDelegate.getSharedDelegate();
        // The work is looked up in the loaded list before the manager state changes, and its
        // paused flag is updated to match so the rebuilt unit shows the new state.
        WorkItem work = getWorkForAppIdentifier(appIdentifier, subView);

        if (!appIdentifier.equals(getAppID())) {
            mWorkManager.setPausedForAppIdentifier(appIdentifier, subView, true);
        }
        else {
            mWorkManager.setPausedForSubView(subView, true);
        }

        work.setPaused(true);

        // After the pause is recorded, the delegate stops the running service.
        app.stopWorkServiceForAppIdentifier(appIdentifier, subView);
        showMessage(BKResources.getLocalizedString(R.string.msg_work_007,
                "\uc791\uc5c5\uc774 \uc911\uc9c0\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("open")) {
            String appIdentifier = params.valueForProperty("app");

            // The subview to open comes from "control-subview", defaulting to "__CURRENT__". A
            // work of this app opens its page over the works page, as a popup page opens a subview.
            params.setValueForProperty("subview", params.valueForProperty("control-subview", "__CURRENT__"));
            // Works of other apps route the subview request to their own app.
            if (!appIdentifier.equals("__MAIN__")) {
                params.setValueForProperty("routes-to-app", "yes");
            } else {
                params.setValueForProperty("target", "popup");
            }

            didFireAction("subview", params);
        }
        else if (action.equals("start")) {
            String appIdentifier = params.valueForProperty("app");
            String subView = params.valueForProperty("subview");

            // A start or pause request without both "app" and "subview" is ignored.
            if (appIdentifier != null && subView != null) {
                boolean toggle = params.boolValueForProperty("toggle", false);
                // With "toggle" set, a running work is paused and a paused one is started. Without
                // it the work is always started, even if it is already running.
                if (toggle && !isWorkPausedForAppIdentifier(appIdentifier, subView)) {
                    pauseWorkForAppIdentifier(appIdentifier, subView);
                    // After either change the work's metadata and cell are refreshed, and the
                    // other works view is asked to reload.
                    updateWorkForAppIdentifier(appIdentifier, subView);
                    reloadOtherWorksView();
                }
                else {
                    startWorkForAppIdentifier(appIdentifier, subView);
                    updateWorkForAppIdentifier(appIdentifier, subView);
                    reloadOtherWorksView();
                }
            }
        }
        else if (action.equals("pause")) {
            String appIdentifier = params.valueForProperty("app");
            String subView = params.valueForProperty("subview");

            if (appIdentifier != null && subView != null) {
                pauseWorkForAppIdentifier(appIdentifier, subView);
                updateWorkForAppIdentifier(appIdentifier, subView);
                reloadOtherWorksView();
            }
        }
        else if (action.equals("remove")) {
            IndexSet indexSet = getIndexesForActionWithParams(params);

            // An empty selection alerts and returns before anything is scheduled, so no when-done
            // action or script runs.
            if (indexSet.size() == 0) {
                alertMessage(BKResources.getLocalizedString(R.string.msg_work_003,
                        "\uc120\ud0dd\ub41c \uc791\uc5c5\uc774 \uc5c6\uc2b5\ub2c8\ub2e4."));
                return;
            }

            // Prompting is the default. Here the when-done action and script are only scheduled;
            // didClickButtonAtIndex runs or cancels them depending on the answer.
            if (params.boolValueForProperty("prompts", true)) {
                promptToRemoveWorksAtIndexes(indexSet);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
            else {
                // Without a prompt, works are removed at once and the scheduled action and script
                // run immediately with a null result.
                ArrayList<WorkItem> works = getWorksAtIndexesForCell(indexSet);
                removeWorks(works);
                removeCellsAtIndexes(indexSet);

                // The state in the manager changes first, and the views and empty state are
                // refreshed afterward.
                reloadOtherWorksView();
                updateSubviews();
                updateEmptyView();

                if (hasPageControl()) {
                    updatePageControl();
                }

                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);

                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(null);
            }
        }
        else {
            super.performAction(action, params);
        }
    }

    public void promptToRemoveWorksAtIndexes(IndexSet indexes) {
        String title;
        String message = String.format(BKResources.getLocalizedString(R.string.msg_work_002,
                "%d\uac1c\uc758 \uc791\uc5c5\uc744 \uc0ad\uc81c\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?"), indexes.size());

        // With exactly one selected work that has a title, the count message is replaced by one
        // naming the work.
        if (indexes.size() == 1) {
            WorkItem work = getWorkAtIndexForCell(indexes.get(0));
            if (work.getTitle() != null) {
                message = String.format(BKResources.getLocalizedString(R.string.msg_work_001,
                        "\u2018%s\u2019 \uc791\uc5c5\uc744 \uc0ad\uc81c\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?"), work.getTitle());
            }
        }

        title = BKResources.getLocalizedString(R.string.alert_delete_work, "\uc791\uc5c5 \uc0ad\uc81c \ud655\uc778");
        String cancelButton = BKResources.getLocalizedString(R.string.label_no, "\uc544\ub2c8\uc624");
        String okButton = BKResources.getLocalizedString(R.string.label_yes, "\uc608");
        promptMessageWithNumber(2001, title, message, cancelButton, okButton, null);
        // The selection is kept so didClickButtonAtIndex can remove these cells when the answer
        // arrives.
        mIndexesToPrompt = indexes;
    }

    public void reloadOtherWorksView() {
        StoreBaseView storeView = (StoreBaseView) getOwner();

        mLockReloading = true;
        // The flag stays set only for the duration of this delegate call.
        storeView.getDelegate().storeViewDidRequestToReloadWorksView(storeView);
        mLockReloading = false;
    }

    public void reloadWorksView() {
        super.reloadWorksView();

        // The base reload always runs, and the extra scheduled reload is skipped only while this
        // view is itself requesting the reload.
        if (!mLockReloading) {
            scheduleToReload();
        }
    }

    public void removeWorks(ArrayList<WorkItem> works) {
        BaseAppDelegate app = (BaseAppDelegate)BKAppDelegate.getSharedDelegate();

        for (WorkItem work : works) {
            if (!work.getAppIdentifier().equals(getAppID())) {
                mWorkManager.removeWorkForAppIdentifier(work.getAppIdentifier(), work.getSubView());
            } else {
                mWorkManager.removeWorkForSubView(work.getSubView());
            }
            // The work is removed from the manager and its service stopped, one work at a time.
            app.stopWorkServiceForAppIdentifier(work.getAppIdentifier(), work.getSubView());
        }

        String message = String.format(BKResources.getLocalizedString(R.string.msg_work_005,
                "%d\uac1c\uc758 \uc791\uc5c5\uc774 \uc0ad\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4."), works.size());
        // Exactly one removal gets the singular message; any other count, zero included, uses the
        // count format.
        if (works.size() == 1) {
            message = BKResources.getLocalizedString(R.string.msg_work_004,
                    "\uc791\uc5c5\uc774 \uc0ad\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
        }

        showMessage(message);
    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);

        // A missing "app" property leaves mAppIdentifier null, meaning works of all apps.
        mAppIdentifier = valueForProperty("app", null);
        mFilter = valueForProperty("filter", "all");
    }

    public void setOwner(UIView owner) {
        super.setOwner(owner);

        // Services are taken from the new owner only when it is non-null; detaching keeps the
        // previous references.
        mWorkManager = (owner != null) ? getWorkManager() : mWorkManager;
        mMainStore = (owner != null) ? getMainStore() : mMainStore;
        mPackageStorage = (owner != null) ? getPackageStorage() : mPackageStorage;
    }

    public void sortDisplayUnits() {
        CatalogSortRule sortRule = getSortRule();
        Comparator<WorkItem> comparator = null;

        comparator = getComparatorForSortRule(sortRule);
        // Only a "title" sort key yields a comparator. Any other key leaves the order as built,
        // and Collections.sort keeps equal titles in their existing order.
        if (comparator != null) {
            Collections.sort(mWorks, comparator);
        }
    }

    public void startWorkForAppIdentifier(String appIdentifier, String subView) {
        BaseAppDelegate app = (BaseAppDelegate)BKAppDelegate.getSharedDelegate();
        WorkItem work = getWorkForAppIdentifier(appIdentifier, subView);

        if (!appIdentifier.equals(getAppID())) {
            mWorkManager.setPausedForAppIdentifier(appIdentifier, subView, false);
        }
        else {
            mWorkManager.setPausedForSubView(subView, false);
        }
        work.setPaused(false);

        // The service is started with the work's stored info after the unpaused state is recorded.
        app.startWorkServiceForAppIdentifier(appIdentifier, subView, work.getWorkInfo());
        showMessage(BKResources.getLocalizedString(R.string.msg_work_006,
                "\uc791\uc5c5\uc774 \uc2dc\uc791\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
    }

    public void uncacheDisplayUnitForWork(WorkItem work) {
        String identifier = String.format("WORKS:%s:%s", work.getAppIdentifier(), work.getSubView());
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);

        if (displayUnit != null) {
            uncacheDisplayUnit(displayUnit);
        }
    }

    /**
     * Refreshes a single work in place: its metadata is recomputed, its cached unit dropped and
     * its cell reloaded. A work not in mWorks is ignored.
     */
    public void updateWorkForAppIdentifier(String appIdentifier, String subView) {
        int n = getIndexOfWorkForAppIdentifier(appIdentifier, subView);
        if (n == BaseKit.NotFound) {
            return;
        }
        WorkItem work = mWorks.get(n);

        work.setMetaData(getMetaDataForWork(work));
        // The same object is written back at its own index; the stored metadata was already
        // changed by setMetaData.
        NSArray.replaceObjectAtIndex(mWorks, n, work);

        // Dropping the cached unit comes before the cell reload, so the reload builds a unit with
        // the new metadata.
        uncacheDisplayUnitForWork(work);
        reloadCellAtIndex(n);
    }
}
