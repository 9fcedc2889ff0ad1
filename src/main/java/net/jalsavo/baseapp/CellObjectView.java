/*
 * Hosts one StoreViewCell chosen by a DisplayUnit and passes most view, form, key and lookup calls
 * on to it. setObject reads layout properties to pick a catalog, a data URL and a display unit;
 * the first load then runs either in didLoadObject or in didActivate, depending on lazy-loading.
 * Every load goes through reloadData, which swaps the current cell for one built by the owner
 * acting as DataSource. While the view is hidden and loads-when-hide is off, a load request only
 * sets mShouldLoadWhenShow, and setHidden(false) carries it out later. Scripts can read, extend or
 * reset the display unit's data through scriptDataForKey.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.net.Uri;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class CellObjectView extends ContainerObjectView {

    /**
     * The cell currently shown, or null before the first load, after unloadCurrentCell, or when no
     * display unit is set; every forwarding method checks it for null first.
     */
    protected StoreViewCell mCell;

    private String mAlternateName;
    /**
     * Set by setObject and read by getDisplayUnitForIdentifier, so a display-unit lookup made
     * before setObject has run has no catalog to query.
     */
    private StoreCatalog mCatalog;
    private DisplayUnit mDisplayUnit;
    private String mDataScript;
    private Uri mDataURL;
    private String mDataPath;
    private String mDataKey;
    private boolean mLoadsWhenHide;
    private boolean mBackgroundLoading;
    private boolean mDataDownloadable;
    private boolean mExtendsData;
    private boolean mDecodesHtml;
    private boolean mLoadsImmediately;
    /**
     * Pending-load flag: set when a load is asked for while the view is hidden and loads-when-hide
     * is off, then consumed and cleared by setHidden(false).
     */
    protected boolean mShouldLoadWhenShow;

    public interface DataSource {
        StoreViewCell cellViewGetCellForDisplayUnit(CellObjectView cellView, DisplayUnit displayUnit);
    }

    public interface Delegate {
        /**
         * Notifies the receiver that the cell view has been selected.
         */
        void cellViewDidSelectCell(CellObjectView cellView);
    }

    public CellObjectView(Context context, Rect rect) {
        super(context, rect);
    }

    /**
     * Always returns a zero size; neither the helper nor the frame is read.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0, 0);
    }

    @Override
    public void didActivate() {
        super.didActivate();
        // With lazy-loading left at its default of true, mLoadsImmediately is false, so the first
        // load waits for activation rather than running in didLoadObject.
        if (!mLoadsImmediately) {
            loadDataInitially();
        }
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.didLoadObject(object, helper);
        if (mLoadsImmediately) {
            loadDataInitially();
        }
    }

    /**
     * 要素がバインドされたときに呼ばれる。
     */
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Both properties default to null; a null catalog identifier keeps the default catalog
        // assigned on the next lines.
        String alternateName = valueForProperty("alternate-name", null);
        String catalogIdentifier = valueForProperty("catalog", null);

        mAlternateName = alternateName;
        mCatalog = getDefaultCatalog();
        if (catalogIdentifier != null) {
            mCatalog = getCatalogForIdentifier(catalogIdentifier);
        }

        // An explicit data-url wins; otherwise a filename property is resolved to a resource in
        // the "Texts" group, and with neither the URL stays null.
        Uri dataURL = URLForProperty("data-url");
        if (dataURL == null) {
            String filename = valueForProperty("filename", null);
            if (filename != null) {
                dataURL = getResourceURLWithName(filename, "Texts");
            }
        }

        mDataURL = dataURL;
        // data-path and data-key are read only when a URL exists, so without one they keep
        // whatever values they had before.
        if (dataURL != null) {
            mDataPath = valueForProperty("data-path", null);
            mDataKey = valueForProperty("data-key", null);
        }
        mDataScript = valueForProperty("data-script", null);

        mLoadsWhenHide = boolValueForProperty("loads-when-hide", false);
        mBackgroundLoading = boolValueForProperty("background-loading", false);
        mDataDownloadable = boolValueForProperty("data-downloadable", false);
        // This lookup reads mDataDownloadable and mDataURL, so it runs after both are assigned.
        String displayUnitIdentifier = valueForProperty("display-unit", null);
        if (displayUnitIdentifier != null) {
            mDisplayUnit = getDisplayUnitForIdentifier(displayUnitIdentifier);
        }
        mExtendsData = boolValueForProperty("extends-data", false);
        mDecodesHtml = boolValueForProperty("decodes-html", false);
        // Decoding runs here rather than at the lookup because mDecodesHtml is only known after
        // the line above.
        if (mDecodesHtml && mDisplayUnit != null)
            decodeHtmlForDisplayUnit(mDisplayUnit);
        // lazy-loading defaults to true, so mLoadsImmediately is false unless the layout sets
        // lazy-loading to false.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        // Only alternate-name and display-unit are handled here; each value is read as a string,
        // and other keys are left to the superclass.
        for (String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);
            if (key.equals("alternate-name")) {
                mAlternateName = value;
            } else if (key.equals("display-unit")) {
                // Unlike setObject and setDisplayUnit, this path stores the unit without
                // HTML-decoding it and without reloading.
                mDisplayUnit = getDisplayUnitForIdentifier(value);
            }
        }
    }

    public DisplayUnit getDisplayUnitForIdentifier(String identifier) {
        return getDisplayUnitForIdentifier(identifier, false);
    }

    public DisplayUnit getDisplayUnitForIdentifier(String identifier, boolean bypassPoolCheck) {
        // When the catalog has no unit, or the data is downloadable, a fresh unit is built below,
        // so with mDataDownloadable set the catalog result is always replaced. Example: identifier
        // "top", downloadable, URL set gives a dict with id "top", has-own-sbml "yes",
        // data-downloadable "yes" and the absolute data-url.
        DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(identifier, bypassPoolCheck);

        if (displayUnit == null || mDataDownloadable) {

            HashMap<String, Object> dataDict = new HashMap<>();

            dataDict.put("id", identifier);
            dataDict.put("has-own-sbml", "yes");

            if (mDataDownloadable) {
                dataDict.put("data-downloadable", "yes");
                if (mDataURL != null)
                    dataDict.put("data-url", NSURL.getAbsoluteString(mDataURL));
            }

            // The built unit takes the identifier as its own identifier, with the fixed "showcase"
            // and "cell" arguments.
            displayUnit = new DisplayUnit(identifier, "showcase", "cell", dataDict);

        }

        return displayUnit;
    }

    public Uri getDataURL() {
        return mDataURL;
    }

    public String getDataPath() {
        return mDataPath;
    }

    public String getDataKey() {
        return mDataKey;
    }

    public String getDataScript() {
        return mDataScript;
    }

    public boolean loadsWhenHide() {
        return mLoadsWhenHide;
    }

    public boolean isBackgroundLoading() {
        return mBackgroundLoading;
    }

    public boolean isDataDownloadable() {
        return mDataDownloadable;
    }

    public boolean extendsData() {
        return mExtendsData;
    }

    public String getAlternateName() {
        return mAlternateName;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public DisplayUnit getDisplayUnit() {
        return mDisplayUnit;
    }

    public void setLoadsWhenHide(boolean loadsWhenHide) {
        mLoadsWhenHide = loadsWhenHide;
    }

    public void setBackgroundLoading(boolean backgroundLoading) {
        mBackgroundLoading = backgroundLoading;
    }

    public void setDataDownloadable(boolean dataDownloadable) {
        mDataDownloadable = dataDownloadable;
    }

    public void setExtendsData(boolean extendsData) {
        mExtendsData = extendsData;
    }

    public void setDecodesHtml(boolean decodesHtml) {
        mDecodesHtml = decodesHtml;
    }

    public void setDisplayUnit(DisplayUnit displayUnit) {
        mDisplayUnit = displayUnit;

        // The unit's data dictionary is changed in place, so a unit passed here more than once is
        // decoded again each time.
        if (mDecodesHtml && mDisplayUnit != null)
            decodeHtmlForDisplayUnit(mDisplayUnit);

        // Before activation the unit is only stored; the first load comes from didActivate or
        // didLoadObject. Once active, a hidden view that skips hidden loads defers the load, and
        // otherwise the old cell is told it disappears before the reload replaces it.
        if (isActivated()) {
            if (isHidden() && !mLoadsWhenHide) {
                mShouldLoadWhenShow = true;
            } else {
                this.disappearSubviews();
                this.reloadData();
            }
        }
    }

    /* [override] View protocol */

    @Override
    public void setHidden(boolean hidden) {
        super.setHidden(hidden);

        // The flag is cleared only after the reload, so a hide followed by another show without a
        // new request does not reload again.
        if (!hidden && mShouldLoadWhenShow) {
            this.disappearSubviews();
            this.reloadData();
            mShouldLoadWhenShow = false;
        }
    }

    /* 要素のロード・アンロード */

    public boolean loadsImmediately() {
        return mLoadsImmediately;
    }

    public void loadDataInitially() {
        // Same deferral rule as setDisplayUnit: a hidden view reloads now only when
        // loads-when-hide is set.
        if (isHidden() && !mLoadsWhenHide) {
            mShouldLoadWhenShow = true;
        } else {
            reloadData();
        }
    }

    @Override
    public boolean needsInquiringPoints() {
        return mCell != null && mCell.needsInquiringPoints();
    }

    @Override
    public void discardCachesForSubViews() {
        if (mCell != null)
            mCell.discardCaches();
    }

    @Override
    public boolean needsBackgroundLoading() {
        // Background loading is forced on by the background-loading property; when it is off, the
        // superclass decides.
        if (mBackgroundLoading) {
            return true;
        }
        return super.needsBackgroundLoading();
    }

    @Override
    public void reloadData() {
        // The old cell is removed before the new one is added, so at most one cell is attached by
        // this method.
        if (mCell != null)
            unloadCurrentCell();

        if (mDisplayUnit != null)
            loadCellForDisplayUnit(mDisplayUnit);

        // The loaded action and script run even when no display unit is set and no cell was
        // created.
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    @Override
    public void updateExpiryLabels() {
        // This and the following update and reload methods do nothing without a cell and otherwise
        // hand the call straight to it.
        if (mCell != null)
            mCell.updateExpiryLabels();
    }

    @Override
    public void updateDateLabels() {
        if (mCell != null)
            mCell.updateDateLabels();
    }

    @Override
    public void updateMediaViews() {
        if (mCell != null)
            mCell.updateMediaViews();
    }

    @Override
    public void reloadReadingsView() {
        if (mCell != null)
            mCell.reloadReadingsView();
    }

    @Override
    public void reloadWorksView() {
        if (mCell != null)
            mCell.reloadWorksView();
    }

    @Override
    public void reloadPackagesView() {
        if (mCell != null)
            mCell.reloadPackagesView();
    }

    @Override
    public void reloadMyBooksView() {
        if (mCell != null)
            mCell.reloadMyBooksView();
    }

    @Override
    public void reloadPurchasesView() {
        if (mCell != null)
            mCell.reloadPurchasesView();
    }

    /**
     * 指定したパッケージのステータス表示を更新する。
     */
    @Override
    public void updatePackagesViewForPackage(PapyrusPackage pkg) {
        if (mCell != null)
            mCell.updatePackagesViewForPackage(pkg);
    }

    @Override
    public void updateStatus() {
        // The superclass status update runs first, then the cell's.
        super.updateStatus();

        if (mCell != null)
            mCell.updateStatus();
    }

    @Override
    public void performAction(String actionName, PapyrusActionParams paramDict) {
        if (actionName.equals("load")) {
            // The unit identifier comes from the display-unit parameter, or from id when that is
            // absent; with neither, the action does nothing.
            String id = paramDict.valueForProperty("display-unit");
            if (id == null)
                id = paramDict.valueForProperty("id");
            if (id != null ) {
                DisplayUnit du = getDisplayUnitForIdentifier(id);
                if (du != null) {
                    // setDisplayUnit reloads or defers as usual, and the catalog view is refreshed
                    // afterwards.
                    this.setDisplayUnit(du);
                    this.updateCatalogView();
                }
            }
        } else {
            super.performAction(actionName, paramDict);
        }
    }

    @Override
    public boolean validateFormDataForIdentifier(String controlIdentifier) {
        synchronized (this) {
            // The cell can veto validation; super is consulted only when there is no cell or the
            // cell accepts the data.
            if (mCell != null && !mCell.validateFormDataForIdentifier(controlIdentifier))
                return false;
        }

        return super.validateFormDataForIdentifier(controlIdentifier);
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String controlIdentifier) {
        synchronized (this) {
            if (mCell != null) {
                HashMap<String, Object> data = mCell.getFormDataForIdentifier(controlIdentifier);
                // A non-null map from the cell takes precedence; otherwise the superclass data is
                // returned.
                if (data != null)
                    return data;
            }
        }
        return super.getFormDataForIdentifier(controlIdentifier);
    }

    /* [override] ViewController */

    @Override
    public void suspendSubviews() {
        if (mCell != null) {
            mCell.didSuspend();
        }
    }

    @Override
    public void resumeSubviews() {
        if (mCell != null) {
            mCell.didResume();
        }
    }

    @Override
    public void disappearSubviews() {
        if (mCell != null) {
            mCell.didDisappear();
        }
    }

    /* StoreView */

    public DataSource getDataSource() {
        // The owner is cast to StoreBaseView, so an owner of any other type makes this throw
        // ClassCastException.
        return (StoreBaseView)getOwner();
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> dict = super.getEnvironmentForDisplayUnit(displayUnit);
        // These four overrides never return null: a null result from the superclass becomes an
        // empty map.
        if (dict == null)
            dict = new HashMap<>();
        return dict;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> dict = super.getEnvironment();
        if (dict == null)
            dict = new HashMap<>();
        return dict;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> dict = super.getTemplateVariablesForDisplayUnit(displayUnit);
        if (dict == null)
            dict = new HashMap<>();
        return dict;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> dict = super.getTemplateVariables();
        if (dict == null)
            dict = new HashMap<>();
        return dict;
    }

    public void loadCellForDisplayUnit(DisplayUnit displayUnit) {

        // The cell is taken from the data source and used without a null check, so the data source
        // must return a cell.
        StoreViewCell cell = getDataSource().cellViewGetCellForDisplayUnit(this, displayUnit);

        addView(cell);

        mCell = cell;

        // Only a cell whose catalog is set is told it appeared; otherwise
        // didExtendDisplayUnitForCell can do that later.
        if (mCell.getCatalog() != null) {
            mCell.didAppear();
        }
    }

    public void unloadCurrentCell() {
        // Requires a current cell; reloadData checks mCell before calling this.
        mCell.removeFromSuperview();
        mCell = null;
    }

    public void didExtendDisplayUnitForCell(StoreViewCell cell) {
        // 親がある場合はdidAppearする
        if (cell.getParent() != null) {
            cell.didAppear();
        }
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        synchronized (this) {
            if (mCell != null) {
                // The cell's views are searched first, so a view in the cell shadows one with the
                // same identifier known to the superclass.
                PapyrusObjectView res = mCell.getObjectViewForIdentifier(identifier);
                if (res != null)
                    return res;
            }
        }
        return super.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        // The superclass list is extended in place with the cell's matches, which come after the
        // superclass entries.
        ArrayList<PapyrusObjectView> views = super.getObjectViewsForOwner(owner);
        synchronized (this) {
            if (mCell != null)
                views.addAll(mCell.getObjectViewsForOwner(owner));
        }
        return views;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        ArrayList<PapyrusObjectView> views = super.getObjectViewsForGroup(groupName);
        synchronized (this) {
            if (mCell != null)
                views.addAll(mCell.getObjectViewsForGroup(groupName));
        }
        return views;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        synchronized (this) {
            if (mCell != null) {
                // Like the other lookups below, the cell's non-null answer wins and the superclass
                // is the fallback.
                PapyrusObjectView res =  mCell.getObjectViewForScreenshot();
                if (res != null)
                    return res;
            }
        }
        return super.getObjectViewForScreenshot();
    }

    @Override
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        synchronized (this) {
            if (mCell != null) {
                StoreBaseView res = mCell.getStoreViewForIdentifier(identifier);
                if (res != null) {
                    return res;
                }
            }
        }
        return super.getStoreViewForIdentifier(identifier);
    }

    @Override
    public StoreBaseView getHostViewForObjectView(ContainerObjectView objectView) {
        synchronized (this) {
            if (mCell != null) {
                StoreBaseView storeView = mCell.getHostViewForObjectView(objectView);
                if (storeView != null)
                    return storeView;
            }
        }

        return super.getHostViewForObjectView(objectView);
    }

    /**
     * Every value is converted to a string and HTML-decoded, so "a &amp; b" becomes "a & b". The
     * decoded copy is merged back over the original entries.
     */
    public void decodeHtmlForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> oldDict = displayUnit.getDataDict();
        HashMap<String, Object> newDict = new HashMap<>(oldDict.size());
        for (String key : oldDict.keySet()) {
            String value = NSDictionary.getStringForKey(oldDict, key);
            value = NSString.HTMLDecodedString(value);
            newDict.put(key, value);
        }
        displayUnit.appendDataDict(newDict);
    }

    public boolean decodesHtml() {
        return mDecodesHtml;
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction, Rect bounds) {
        return super.handleDirection(direction, bounds);
    }

    /* [override] BKView */

    /**
     * キーが押されたときに呼ぶ。
     */
    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // The cell gets the first chance at each key and back event; the superclass sees it only
        // when the cell does not consume it.
        if (mCell != null && mCell.handleKeyDown(keyCode, event))
            return true;

        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (mCell != null && mCell.handleKeyUp(keyCode, event))
            return true;
        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        if (mCell != null && mCell.handleBackPressed(backKeyPressed))
            return true;
        return super.handleBackPressed(backKeyPressed);
    }

    @Override
    public void keyboardWillShowForHeight(float height) {
        // Unlike key events, keyboard notices go to the superclass first and then to the cell.
        super.keyboardWillShowForHeight(height);

        if (mCell != null)
            mCell.keyboardWillShowForHeight(height);
    }

    @Override
    public void keyboardWillHide() {
        super.keyboardWillHide();

        if (mCell != null)
            mCell.keyboardWillHide();
    }

    /* [commands] */

    /**
     * スクリプトから display-unit プロパティを参照・設定してきたときに呼ばれる。
     */
    @Override
    public Object scriptDataForKey(BKScriptContext context, String key, Object oldValue) {
        if (key.equals("display-unit")) {
            // Returns null when no display unit is set. A HashMap old value means a write, which
            // returns null; any other old value is a read, which returns the unit's live data
            // dictionary.
            if (mDisplayUnit != null) {
                if (oldValue instanceof HashMap<?, ?>) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> newDict = (HashMap<String, Object>)oldValue;
                    if (newDict.size() > 0) {
                        mDisplayUnit.appendDataDict(newDict);
                        // The whole dictionary is decoded again, not just the appended keys.
                        // Values that were already decoded are decoded once more, so "&amp;lt;"
                        // becomes "&lt;" on one pass and "<" on the next.
                        if (mDecodesHtml) {
                            decodeHtmlForDisplayUnit(mDisplayUnit);
                        }
                    } else {
                        // An empty map resets the unit: it is looked up again by identifier with
                        // the pool check bypassed, and replaced by a freshly built unit when the
                        // catalog has none or the data is downloadable.
                        mDisplayUnit = getDisplayUnitForIdentifier(mDisplayUnit.getIdentifier(), true);
                    }
                    return null;
                }
                return mDisplayUnit.getDataDict();
            }
            return null;
        }
        return super.scriptDataForKey(context, key, oldValue);
    }

    @Override
    public Object scriptViewForKey(BKScriptContext context, String key, String relation) {
        // A null or empty key asks for the content cell itself, wrapped in a script bridge, or
        // null when no cell is loaded.
        if (key == null || key.length() == 0) {
            StoreViewCell contentCell = mCell;
            if (contentCell != null)
                return new StoreBaseView.Bridge(context, contentCell);
            return null;
        }

        return super.scriptViewForKey(context, key, relation);
    }
}
