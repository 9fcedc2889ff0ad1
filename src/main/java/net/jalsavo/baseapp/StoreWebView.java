/*
 * Hosts a store page in a web view, configures it from object properties, and hides or shows a
 * toolbar as the user scrolls. setObject reads the catalog, display unit and toolbar settings, and
 * didActivate picks the toolbar owner: a container named by a property, or else this view. The
 * scroll and load callbacks then toggle that owner's toolbar and call didShowToolbarAnimated or
 * didHideToolbarAnimated to resize the inner web view around it. Calls on the owner go through
 * reflection and fail silently, and most services come from the owner view cast to StoreBaseView.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.lang.reflect.Method;
import java.util.HashMap;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BKWebView;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusTemplateResourceLoader;
import net.jalsavo.papyrus.PapyrusWebView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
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
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;

public class StoreWebView extends PapyrusWebView {
    /**
     * Catalog used to resolve display units; setObject sets it to the owner's default catalog
     * unless a catalog property names another one.
     */
    private StoreCatalog mCatalog;
    /**
     * Stays null unless the display-unit property is present; when set, its data dictionary feeds
     * the template variables in getResourceLoader.
     */
    private DisplayUnit mDisplayUnit;

    /**
     * Resolved in setObject; whenever the toolbar is shown, the inner web view loses this much
     * height.
     */
    private float mToolbarHeight;
    private BKGeometry.BKGravity mToolbarPosition;

    private boolean mAutoHidesToolbar;
    private boolean mAnimatesToolbar;
    private long mToolbarAnimateDuration;
    /**
     * True after a backward scroll or a new page load, false after a forward scroll; a change of
     * direction is acted on only when this flag still shows the opposite direction.
     */
    private boolean mScrollsToForward;
    /**
     * Last scroll offset that passed the threshold in scrollViewDidScroll, used to tell forward
     * from backward; reset to 0 when a main document starts loading.
     */
    private float mLastScrollOffsetY;

    /**
     * Resolved once in didActivate; while null, this view acts as its own toolbar owner.
     */
    private ContainerObjectView mAlternateToolbarOwner;

    public StoreWebView(Context context, Rect rect) {
        super(context, rect);
    }

    /**
     * Calls a public showToolbarAnimated(boolean) found on the runtime class of target; a missing
     * method, a null target or an exception thrown by the call is swallowed, so nothing happens.
     */
    private void showToolbarAnimated(Object target, boolean animated)
    {
        try {
            Method method = target.getClass().getMethod("showToolbarAnimated", Boolean.TYPE);
            method.invoke(target, animated);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same reflective pattern as showToolbarAnimated, here for hideToolbarAnimated(boolean).
     */
    private void hideToolbarAnimated(Object target, boolean animated)
    {
        try {
            Method method = target.getClass().getMethod("hideToolbarAnimated", Boolean.TYPE);
            method.invoke(target, animated);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false whenever the call cannot be made or throws, and also when it yields null,
     * because unboxing null raises an exception that is caught below.
     */
    private boolean isToolbarVisible(Object target)
    {
        try {
            Method method = target.getClass().getMethod("isToolbarVisible");
            Object result = method.invoke(target);

            return ((Boolean) result).booleanValue();
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * When this view is its own toolbar owner, the reflective helpers land here through
     * getClass(), where nothing happens and visibility reads false unless a subclass overrides
     * these methods.
     */
    public void showToolbarAnimated(boolean animated) { }
    public void hideToolbarAnimated(boolean animated) { }
    public boolean isToolbarVisible() { return false; }

    public void didActivate() {
        super.didActivate();

        // didResume, scrollViewDidScroll and webViewDidStartLoadingURL all read this field; before
        // activation they target this view.
        mAlternateToolbarOwner = getAlternateToolbarOwner();
    }

    public void didResume() {
        super.didResume();

        // Brings the web view frame and the direction flag in line with the owner's current
        // toolbar state, animated when animation is enabled.
        PapyrusObjectView toolbarOwner = (mAlternateToolbarOwner != null) ? mAlternateToolbarOwner : this;

        if (isToolbarVisible(toolbarOwner)) {
            didShowToolbarAnimated(true);
            mScrollsToForward = true;
        } else {
            didHideToolbarAnimated(true);
            mScrollsToForward = false;
        }
    }

    public void didShowToolbarAnimated(boolean animated) {
        // With the toolbar on top the web view starts below it; at the bottom it starts at 0 and
        // only loses height. Example: bounds 800 high and a toolbar 56 high give frame (0, 56, w,
        // 744) on top and (0, 0, w, 744) at the bottom.
        float y = BKGeometry.BKGravity.isTop(mToolbarPosition) ? mToolbarHeight : 0.0f;
        float w = getBounds().width;
        float h = getBounds().height - mToolbarHeight;

        // Animates only when the caller asks for it and the animates-toolbar property allows it;
        // otherwise the frame changes at once.
        if (animated && mAnimatesToolbar) {
            BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
                @Override
                public void run() {
                    getWebView().setFrame(new Rect(0, y, w, h));
                }
            });
        } else {
            getWebView().setFrame(new Rect(0, y, w, h));
        }
    }

    /**
     * Gives the inner web view the full bounds, so it covers the toolbar's area.
     */
    public void didHideToolbarAnimated(boolean animated) {
        final float w = getBounds().width;
        final float h = getBounds().height;

        if (animated && mAnimatesToolbar) {
            BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
                @Override
                public void run() {
                    getWebView().setFrame(new Rect(0, 0, w, h));
                }
            });
        } else {
            getWebView().setFrame(new Rect(0, 0, w, h));
        }
    }

    /**
     * Resolves the alternate-toolbar-owner property through the delegate; an absent property, an
     * unknown identifier or a view that is not a ContainerObjectView all yield null.
     */
    public ContainerObjectView getAlternateToolbarOwner() {
        String alternateToolbarOwnerID;

        alternateToolbarOwnerID = valueForProperty("alternate-toolbar-owner", null);
        if (alternateToolbarOwnerID != null) {
            PapyrusObjectView view = getDelegate().objectViewGetObjectViewForIdentifier(this, alternateToolbarOwnerID);
            if (view instanceof ContainerObjectView) {
                return (ContainerObjectView) view;
            }
        }

        return null;
    }

    /**
     * Each of these getters casts the owner to StoreBaseView and forwards the call; an owner of
     * any other type throws ClassCastException.
     */
    public String getAppID() { return ((StoreBaseView) getOwner()).getAppID(); }
    public MainStore getMainStore() { return ((StoreBaseView) getOwner()).getMainStore(); }
    public StoreCatalog getDefaultCatalog() { return ((StoreBaseView) getOwner()).getCatalog(); }
    public StoreFileStorage getFileStorage() { return ((StoreBaseView) getOwner()).getFileStorage(); }
    public PackageStorage getPackageStorage() { return ((StoreBaseView) getOwner()).getPackageStorage(); }
    public PlaylistStorage getPlaylistStorage() { return ((StoreBaseView) getOwner()).getPlaylistStorage(); }
    public BookcaseStorage getBookcaseStorage() { return ((StoreBaseView) getOwner()).getBookcaseStorage(); }
    public MyBooksStorage getBooksStorage() { return ((StoreBaseView) getOwner()).getBooksStorage(); }
    public SharedPreferences getUserDefaults() { return ((StoreBaseView) getOwner()).getUserDefaults(); }
    public UserSettings getUserSettings() { return ((StoreBaseView) getOwner()).getUserSettings(); }
    public RecentBookList getRecentBooks() { return ((StoreBaseView) getOwner()).getRecentBooks(); }
    public ReadingSeries getReadingSeries() { return ((StoreBaseView) getOwner()).getReadingSeries(); }
    public WishList getWishList() { return ((StoreBaseView) getOwner()).getWishList(); }
    public ReadingHistory getReadingHistory() { return ((StoreBaseView) getOwner()).getReadingHistory(); }
    public ReadingNoteList getReadingNotes() { return ((StoreBaseView) getOwner()).getReadingNotes(); }
    public ArticleStore getArticleStore() { return ((StoreBaseView) getOwner()).getArticleStore(); }
    public RightsManager getRightsManager() { return ((StoreBaseView) getOwner()).getRightsManager(); }
    public MainTracker getMainTracker() { return ((StoreBaseView) getOwner()).getMainTracker(); }
    public AppSettings getAppSettings() { return ((StoreBaseView) getOwner()).getAppSettings(); }
    public MainAnalytics getMainAnalytics() { return ((StoreBaseView) getOwner()).getMainAnalytics(); }
    public MainCloud getMainCloud() { return ((StoreBaseView) getOwner()).getMainCloud(); }
    public BKWebProcessPool getWebProcessPool() { return ((StoreBaseView) getOwner()).getWebProcessPool(); }
    public BKScriptRuntime getScriptRuntime() { return ((StoreBaseView) getOwner()).getScriptRuntime(); }

    /**
     * Looks the catalog up in the owner's main store, not in mCatalog.
     */
    public StoreCatalog getCatalogForIdentifier(String identifier) {
        return ((StoreBaseView) getOwner()).getMainStore().getCatalogForIdentifier(identifier);
    }

    /**
     * Needs mCatalog to be set, so setObject resolves the catalog before it calls this.
     */
    public DisplayUnit getDisplayUnitForIdentifier(String identifier) {
        DisplayUnit displayUnit;

        displayUnit = mCatalog.getDisplayUnitForIdentifier(identifier);
        // When the catalog has no such unit, builds a web unit whose data carries the identifier
        // and has-own-sbml set to yes, so a unit is always returned.
        if (displayUnit == null) {
            HashMap<String, Object> dataDict = new HashMap<>();

            dataDict.put("id", identifier);
            dataDict.put("has-own-sbml", "yes");

            displayUnit = new DisplayUnit(identifier, "web", "__UNKNOWN__", dataDict);
        }

        return displayUnit;
    }

    /**
     * With a display unit set, wraps the base loader in a template loader that receives the unit's
     * data dictionary as variables; otherwise returns the base loader unchanged.
     */
    public PapyrusResourceLoader getResourceLoader() {
        PapyrusResourceLoader resourceLoader;

        resourceLoader = super.getResourceLoader();
        if (mDisplayUnit != null) {
            resourceLoader = new PapyrusTemplateResourceLoader(resourceLoader, null, NSDictionary.toVariables(mDisplayUnit.getDataDict()));
        }

        return resourceLoader;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);

        String catalogIdentifier;
        String displayUnitIdentifier;

        // The catalog must be settled before the display unit, because getDisplayUnitForIdentifier
        // reads mCatalog.
        catalogIdentifier = valueForProperty("catalog", null);
        mCatalog = getDefaultCatalog();
        if (catalogIdentifier != null) {
            mCatalog = getCatalogForIdentifier(catalogIdentifier);
        }

        displayUnitIdentifier = valueForProperty("display-unit", null);
        if (displayUnitIdentifier != null) {
            mDisplayUnit = getDisplayUnitForIdentifier(displayUnitIdentifier);
        }

        mToolbarHeight = objectHelper.resolveLengthForProperty("toolbar-height");
        mToolbarPosition = gravityForProperty("toolbar-position", BKGeometry.BKGravity.Bottom);
        mAutoHidesToolbar = boolValueForProperty("auto-hides-toolbar", false);

        // Assigns and tests in one step; the duration property is read in seconds and stored in
        // milliseconds, so the default 0.3 becomes 300. With animation off the duration is left as
        // it was.
        if ((mAnimatesToolbar = boolValueForProperty("animates-toolbar", true))) {
            mToolbarAnimateDuration = (long) (floatValueForProperty("toolbar-animate-duration", 0.3f) * 1000);
        }
    }

    /**
     * Does nothing unless auto-hides-toolbar is set.
     */
    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
        if (! mAutoHidesToolbar) {
            return;
        }

        float y = scrollView.getScrollY();
        // Reacts only after the offset has moved more than 10 dp from the last recorded one, and
        // only for offsets above 0. Smaller moves leave mLastScrollOffsetY unchanged, so they add
        // up until they cross the threshold.
        if (Math.abs(mLastScrollOffsetY - y) > DisplayUtils.DP2PX(10) &&
                y > 0 &&
                y < Float.MAX_VALUE) {
            PapyrusObjectView toolbarOwner = (mAlternateToolbarOwner != null) ? mAlternateToolbarOwner : this;
            float lastScrollOffsetY = mLastScrollOffsetY;

            // Example, if DP2PX(10) gives 30: last 100 and now 140 is forward, so if the previous
            // step was backward and the toolbar shows, it is hidden and the web view regains full
            // height. Later forward steps skip the check because mScrollsToForward is already
            // false.
            if (lastScrollOffsetY < y) {
                // Forward:
                if (mScrollsToForward) {
                    if (isToolbarVisible(toolbarOwner)) {
                        hideToolbarAnimated(toolbarOwner, true);
                        didHideToolbarAnimated(true);
                    }
                }

                mScrollsToForward = false;
            } else if (lastScrollOffsetY > y) {
                // Backward:
                if (! mScrollsToForward) {
                    if (! isToolbarVisible(toolbarOwner)) {
                        showToolbarAnimated(toolbarOwner, true);
                        didShowToolbarAnimated(true);
                    }
                }

                mScrollsToForward = true;
            }

            // Recorded only for moves that passed the threshold, so the next comparison starts
            // from here.
            mLastScrollOffsetY = y;
        }
    }

    /**
     * Only a main-document load resets the toolbar; other loads do nothing more after the super
     * call.
     */
    @Override
    public void webViewDidStartLoadingURL(BKWebView webView, Uri url, boolean mainDocument) {
        super.webViewDidStartLoadingURL(webView, url, mainDocument);

        if (mainDocument) {
            PapyrusObjectView toolbarOwner = (mAlternateToolbarOwner != null) ? mAlternateToolbarOwner : this;

            if (! isToolbarVisible(toolbarOwner)) {
                showToolbarAnimated(toolbarOwner, true);
            }

            // The frame is reset without animation, even when the owner animates its toolbar.
            didShowToolbarAnimated(false);

            // Resets scroll tracking so that the first forward scroll on the new page can hide the
            // toolbar again.
            mLastScrollOffsetY = 0.0f;
            mScrollsToForward = true;
        }
    }
}
