/*
 * Compiles SBML markup into a PapyrusPage, builds a PapyrusObject list from the page's object
 * nodes, creates and attaches a view for each object, and draws the page itself or through an
 * outside Renderer. The markup can come from a file, from text, or from a section of a book or
 * parent page. With background loading, compiling runs off the main thread, while object loading
 * and the finish notice are posted back to the main thread and guarded by mLoadSignature. Most
 * lookups walk nested PapyrusSbmlObjectView children depth-first. Touches are checked against
 * links, input controls and draggable views, and most object-view, tab-bar and input-handler
 * events are forwarded to the Delegate with this view attached.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.sbml.Document;
import net.jalsavo.sbml.Page;
import net.jalsavo.sbml.Sbml;
import net.jalsavo.sbml.Section;

/**
 * Acts as the delegate of its own object views, tab bars and input handler. It answers their
 * requests locally, such as section show and hide or object lookups, or relays them to its own
 * Delegate with this view as the source.
 */
public class PapyrusSbmlView extends BKView implements PapyrusObjectView.Delegate, PapyrusTabBarView.Delegate, PapyrusInputHandler.Delegate {

    /**
     * Supplies resources such as loaders, script context, web process pool, root controller, outer
     * scroll view and environment, and receives the view's events. Every call site checks for a
     * null delegate first. Most events are then dropped, while resource lookups fall back to
     * defaults: the shared resource loader, the global root view controller, or null.
     */
    public interface Delegate {
        Number sbmlViewGetSoundWithURL(PapyrusSbmlView sbmlView, Uri uri);
        BKWebProcessPool getWebProcessPoolForSbmlView(PapyrusSbmlView sbmlView);
        PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView);
        PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView sbmlView);
        PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView);
        UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView);
        UIScrollView sbmlViewGetOuterScrollView(PapyrusSbmlView sbmlView);
        HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView);
        boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView);
        BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView sbmlView);
        void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation);
        void sbmlViewWillStartDraggingForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewDidFinishDraggingForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView, boolean isCancelled);
        void sbmlViewWillStartTouchingForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control);
        void sbmlViewDidFinishTouchingForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, boolean isCancelled);
        /**
         * Returning null here is allowed: createViewForObject then falls back to the stock view
         * built by createViewForStockObject.
         */
        PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper);
        void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, HashMap<String, Object> params);
        void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String formName, HashMap<String, Object> params);
        void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String event, PapyrusActionParams actionParams);
        void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView);
        PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier);
        ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group);
        ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner);
        /**
         * Used both to route touched points to another view and to answer object-view lookups
         * across views, so its scope decides how far such requests reach.
         */
        PapyrusSbmlView sbmlViewGetSbmlViewForIdentifier(PapyrusSbmlView sbmlView, String identifier);
        void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean correct);
        void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects);
        void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects);
        void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object);
        void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects);
        void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object);
        void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sbmlView, PapyrusTabBarView tabBarView, String identifier);
        boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView);
        ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView);
        void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message);
        void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView);
        void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object);
        PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier);
        void sbmlViewPlaySound(PapyrusSbmlView sbmlView, Number sound);
        PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(PapyrusSbmlView sbmlView, String basePath);
    }

    /**
     * When set, onDraw skips its own rendering, invalidate forwards redraw requests here, and
     * addView hands children here instead of adding them to this view.
     */
    public interface Renderer {
        void sbmlViewDidRequestToDrawPage(PapyrusSbmlView sbmlView);
        void sbmlViewDidRequestToAddSubview(PapyrusSbmlView sbmlView, View subview);
    }

    private Delegate mDelegate;
    private String mIdentifier;
    /**
     * Replaced on every completed load, including with null when compiling fails; nearly every
     * drawing and touch path checks it for null.
     */
    private PapyrusPage mPage;
    private PapyrusInputHandler mInputHandler;
    /**
     * A zero size, the default from initAttributes, means the compile methods use the current
     * bounds size instead.
     */
    private Size mPageSize;
    private float mFontSize;
    private float mFontScale;
    private String mTheme;
    /**
     * Created lazily by hideSectionForIdentifier and cleared on each load, so hidden sections
     * never carry over to a new page; the renderer receives it as an array, or null when never
     * created.
     */
    private HashSet<String> mHiddenSectionIdentifiers;
    /**
     * Null when the page has no displayable objects. Scans wrap it with NSArray.safeArray and
     * iterate a copy, so a null list or changes made during a callback do not break the loop.
     */
    private ArrayList<PapyrusObject> mObjects;
    /**
     * Views kept attached by destroyObjects when the page unloads lazily; they are removed and
     * released at the start of the next loadObjects.
     */
    private ArrayList<UIView> mObjectViewsToUnload;
    /**
     * Section views built by loadObjectWithHelper; getSectionForIdentifier rejects sections
     * already covered by one of them.
     */
    private ArrayList<PapyrusSectionView> mSectionViews;
    /**
     * Set from the current time, cast to int, at each load, and set to BaseKit.NotFound by
     * cancelLoading. Background results are dropped once it equals NotFound, and posted object
     * loading runs only if it still equals the value captured in didLoadPage.
     */
    private int mLoadSignature;
    /**
     * True when the page was loaded for a section identifier; buildObjects then keeps hidden
     * objects and drops objects imported as sections.
     */
    private boolean mPartialPage;
    /**
     * Section node of a partial load, or null for a whole page; it roots getTopSection and bounds
     * the sections accepted by getSectionForIdentifier.
     */
    private Section mSectionNode;
    /**
     * Maps a style to the highlight-color it had before a touch highlight replaced it, so that
     * clearing the highlight can restore the earlier value.
     */
    private HashMap<String, String> mHighlightColors;
    /**
     * Style of the link hit in touchesBegan; while it is non-null a link touch is in progress and
     * the touch script is not fired for that touch.
     */
    private String mClickedStyle;
    /**
     * Per-touch targets chosen in touchesBegan and reset to null at the end or cancel of the
     * touch.
     */
    private PapyrusObjectView mDraggingView;
    private PapyrusInputControl mInputControlForTouch;
    /**
     * Drawable taken from the page and stretched over the full bounds in onDraw before the page is
     * drawn.
     */
    private Drawable mPageBackgroundColor;
    /**
     * Once activateObjects has run, views created by later loads are activated immediately;
     * deactivateObjects clears it.
     */
    private boolean mObjectsActivated;
    private boolean mUsesBackgroundLoading;
    /**
     * Page flag that stops both onDraw rendering and the base invalidate call.
     */
    private boolean mSkipsDrawing;
    /**
     * Inverse of the page's lazy-unloading flag; decides whether destroyObjects releases views at
     * once or defers them.
     */
    private boolean mUnloadsImmediately;
    private Renderer mRenderer;

    public PapyrusSbmlView(Context context) {
        super(context);
    }

    public PapyrusSbmlView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public PapyrusSbmlView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public PapyrusSbmlView(Context context, Rect rect) {
        super(context, rect);
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Renderer getRenderer() {
        return mRenderer;
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public void setFontSize(float fontSize) {
        mFontSize = fontSize;
    }

    public float getFontSize() {
        return mFontSize;
    }

    public void setFontScale(float fontScale) {
        mFontScale = fontScale;
    }

    public float getFontScale() {
        return mFontScale;
    }

    public static String getSbmlVersion() {
        return Sbml.getSbmlVersion();
    }

    public PapyrusPage getPage() {
        return mPage;
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public void setPageSize(Size pageSize) {
        mPageSize = pageSize;
    }

    /**
     * Redraws only when the theme actually changes; the argument must be non-null because equals
     * is called on it.
     */
    public void setTheme(String theme) {
        if (!theme.equals(mTheme)) {
            mTheme = theme;
            invalidate();
        }
    }

    public String getTheme() {
        return mTheme;
    }

    public Drawable getPageBackgroundColor() {
        return mPageBackgroundColor;
    }

    public void setUsesBackgroundLoading(boolean usesBackgroundLoading) {
        mUsesBackgroundLoading = usesBackgroundLoading;
    }

    public boolean usesBackgroundLoading() {
        return mUsesBackgroundLoading;
    }

    /**
     * False both when no objects were built and when the list has been emptied, for example by
     * getReusableObjects removing every entry.
     */
    public boolean hasObjects() {
        return mObjects != null && mObjects.size() > 0;
    }

    public Section getSectionNode() {
        return mSectionNode;
    }

    /**
     * Uses the partial-load section when there is one, otherwise the document's first child
     * section. A new PapyrusTopSection is built on each call, and null is returned when there is
     * no page or no section. The touch, drag, resize and fit flags below are all read through it.
     */
    public PapyrusTopSection getTopSection() {
        Document document = (mPage != null) ? mPage.getImpl().getDocument() : null;
        Section topSectionNode = mSectionNode;

        if (topSectionNode == null && document != null && document.getChildSectionCount() > 0) {
            topSectionNode = document.getChildSectionAt(0);
        }

        if (topSectionNode != null) {
            return new PapyrusTopSection(topSectionNode, mPage);
        }
        return null;
    }

    public ArrayList<PapyrusObject> getObjects() {
        return mObjects;
    }

    /**
     * Depth-first search: each object's own identifier is tested before its nested sbml views are
     * searched, so an outer match wins over a nested one with the same identifier. Each object
     * must have a non-null identifier, since equals is called on it.
     */
    public PapyrusObject getObjectForIdentifier(String identifier) {
        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            if (object.getIdentifier().equals(identifier)) {
                return object;
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    PapyrusObject object2 = sbmlView.getObjectForIdentifier(identifier);
                    if (object2 != null) {
                        return object2;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null both when no object matches and when the matching object has no view yet.
     */
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObject object = getObjectForIdentifier(identifier);
        if (object != null && object.getView() != null) {
            return (PapyrusObjectView) object.getView();
        }
        return null;
    }

    /**
     * Objects without a view are skipped, so the result can be shorter than getObjectsForGroup for
     * the same group.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObject> objects = getObjectsForGroup(group);
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<>(objects.size());

        for (PapyrusObject object : objects) {
            if (object.getView() != null) {
                objectViews.add((PapyrusObjectView) object.getView());
            }
        }

        return objectViews;
    }

    /**
     * Same filtering as getObjectViewsForGroup, keyed by owner.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObject> objects = getObjectsForOwner(owner);
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<>(objects.size());

        for (PapyrusObject object : objects) {
            if (object.getView() != null) {
                objectViews.add((PapyrusObjectView) object.getView());
            }
        }

        return objectViews;
    }

    /**
     * Matches at this level and in nested views are merged in traversal order: an outer object,
     * then everything its nested views return, then the next outer object. For example, one outer
     * object in group "g" that hosts a nested view with two "g" objects yields three entries.
     */
    public ArrayList<PapyrusObject> getObjectsForGroup(String group) {
        ArrayList<PapyrusObject> objects = new ArrayList<>();

        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            if (object.getGroup().equals(group)) {
                objects.add(object);
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    objects.addAll(sbmlView.getObjectsForGroup(group));
                }
            }
        }

        return objects;
    }

    public ArrayList<PapyrusObject> getObjectsForOwner(String owner) {
        ArrayList<PapyrusObject> objects = new ArrayList<>();

        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            if (object.getOwner().equals(owner)) {
                objects.add(object);
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    objects.addAll(sbmlView.getObjectsForOwner(owner));
                }
            }
        }

        return objects;
    }

    /**
     * Pair members are gathered across nested views as well, so pairing done by the input handler
     * can span nested content.
     */
    public ArrayList<PapyrusObject> getObjectsForPair(String pair) {
        ArrayList<PapyrusObject> objects = new ArrayList<>();

        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            if (object.getPair().equals(pair)) {
                objects.add(object);
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    objects.addAll(sbmlView.getObjectsForPair(pair));
                }
            }
        }

        return objects;
    }

    /**
     * Order matters: getOwnerForTouchAtPoint takes the first control in this list that claims the
     * touch, so outer controls win over controls of nested views that appear later.
     */
    private ArrayList<PapyrusInputControl> getInputControls() {
        ArrayList<PapyrusInputControl> controls = new ArrayList<>();

        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            if (objectView instanceof PapyrusInputControl) {
                controls.add((PapyrusInputControl) objectView);
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    controls.addAll(sbmlView.getInputControls());
                }
            }
        }

        return controls;
    }

    /**
     * Destroyed views are excluded. As with input controls, the list order decides which view
     * getDraggingViewAtPoint picks when several accept the same point.
     */
    private ArrayList<PapyrusObjectView> getDraggableViews() {
        ArrayList<PapyrusObjectView> views = new ArrayList<>();

        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            if (objectView != null && !objectView.isDestroyed() && objectView.isDraggable()) {
                views.add(objectView);
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    views.addAll(sbmlView.getDraggableViews());
                }
            }
        }

        return views;
    }

    /**
     * Only objects flagged random and in the given group are included; shuffleRandomObjects swaps
     * frames among exactly this set.
     */
    public ArrayList<PapyrusObject> getRandomObjectsForGroup(String group) {
        ArrayList<PapyrusObject> objects = new ArrayList<>();

        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            if (object.isRandom() && object.getGroup().equals(group)) {
                objects.add(object);
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    objects.addAll(sbmlView.getRandomObjectsForGroup(group));
                }
            }
        }

        return objects;
    }

    /**
     * Collects every object with a non-empty reuse-id, nested ones included, and then applies
     * removeAll to this view's own list. The property value must be non-null, since length is
     * called on it.
     */
    public ArrayList<PapyrusObject> getReusableObjects() {
        ArrayList<PapyrusObject> objects = new ArrayList<>();

        // Scan for reuse-id targets
        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            // Check for a reuse-id
            if (object.valueForProperty("reuse-id").length() > 0) {
                objects.add(object);
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    objects.addAll(sbmlView.getReusableObjects());
                }
            }
        }

        NSArray.safeArray(mObjects).removeAll(objects);

        return objects;
    }

    /**
     * Runs on the background thread under the view's lock when background loading is on, or inline
     * otherwise. The object list is built here on the calling thread, but creating views and the
     * finish notice are posted to the main thread. With a null page only the page, section and
     * hidden-section state change.
     */
    private void didLoadPage(PapyrusPage page, String sectionId) {
        // A section node is looked up only for partial loads; a whole-page load always leaves
        // mSectionNode null.
        Section sectionNode = (page != null && sectionId != null) ? page.getSectionNodeForIdentifier(sectionId) : null;
        mPage = page;
        mSectionNode = sectionNode;
        mPartialPage = (sectionId != null);

        if (mHiddenSectionIdentifiers != null) {
            mHiddenSectionIdentifiers.clear();
        }

        // Build an object list
        if (mPage != null) {
            buildObjects();
            if (mObjects != null) {
                if (mUsesBackgroundLoading) {
                    // The signature is captured now so the posted block can tell whether another
                    // load or a cancel happened meanwhile. For example, a load stamped 1000 posts
                    // its block; if a new load restamps 1001 or cancelLoading runs before it
                    // executes, the comparison fails and the stale objects are not loaded.
                    int lastSignature = mLoadSignature;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (lastSignature == mLoadSignature) {
                                loadObjects();
                            }
                        }
                    });
                }
                else {
                    loadObjects();
                }
            }
            // Read after the object list is built; when the page is null these three keep their
            // previous values, but drawing is gated on mPage anyway.
            mPageBackgroundColor = mPage.getBackgroundColor();
            mSkipsDrawing = mPage.skipsDrawing();
            mUnloadsImmediately = !mPage.isLazyUnloading();
        }

        // The finish notice is posted without the signature check, so the delegate hears of each
        // completed load.
        if (mUsesBackgroundLoading) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFinishLoading();
                }
            });
        }
        else {
            didFinishLoading();
        }
    }

    /**
     * Random objects are shuffled before the redraw and before the delegate is told, so the first
     * visible layout already has its final positions.
     */
    private void didFinishLoading() {
        shuffleRandomObjects();
        invalidate();
        if (mDelegate != null) mDelegate.sbmlViewDidFinishLoading(this);
    }

    /**
     * For each group, the random objects are matched index by index with a random permutation of
     * themselves, and each view takes the frame of its partner. For example, A, B and C with
     * frames fA, fB and fC, shuffled to C, A, B, end with A at fC, B at fA and C at fB.
     */
    private void shuffleRandomObjects() {
        for (String group : enumerateGroups()) {
            ArrayList<PapyrusObject> objects = getRandomObjectsForGroup(group);
            ArrayList<PapyrusObject> randomizedObjects = NSArray.getArrayBySortingRandomly(objects);

            for (int i = 0; i < objects.size(); i++) {
                PapyrusObject object = objects.get(i);
                PapyrusObject randomizedObject = randomizedObjects.get(i);
                UIView.setFrame(object.getView(), randomizedObject.getFrame());
            }
        }
    }

    /**
     * Finds the section for a key and identifier in the page's document and returns null when this
     * view should not handle it. During a partial load, the section must equal the loaded section,
     * contain it, or lie inside it. Any section already shown by a nested section view, or lying
     * inside one, is rejected so that the nested view answers instead.
     */
    private Section getSectionForIdentifier(String identifier, String sectionKey) {
        Document document = (mPage != null) ? mPage.getImpl().getDocument() : null;
        Section section = (document != null) ? document.findSectionForKey(sectionKey, identifier) : null;

        if (section != null) {
            // Check the section node
            if (mSectionNode != null) {
                if (mSectionNode.equals(section)
                        || mSectionNode.isAncestorOf(section)
                        || section.isAncestorOf(mSectionNode)
                ) {
                    // OK
                }
                else {
                    return null;
                }
            }

            // Check against the existing section views
            for (PapyrusSectionView sectionView : NSArray.safeArray(mSectionViews)) {
                Section sectionNode = sectionView.getSectionNode();
                if (sectionNode != null && (sectionNode.equals(section) || sectionNode.isAncestorOf(section))) {
                    return null;
                }
            }
        }

        return section;
    }

    /**
     * A pair property takes precedence over a group property, and with neither the result is just
     * the control's own object. For example, a check box with group "q1" reports every object in
     * "q1" at any nesting depth.
     */
    private ArrayList<PapyrusObject> getObjectsForInputControl(PapyrusInputControl control) {
        String pair = control.valueForProperty("pair", null);
        if (pair != null) {
            return getObjectsForPair(pair);
        }
        else {
            String group = control.valueForProperty("group", null);
            if (group != null) {
                return getObjectsForGroup(group);
            }
            else {
                return NSArray.getArrayWithObjects(new PapyrusObject[] { control.getObject() });
            }
        }
    }

    /**
     * The control is updated before the delegate hears of the touch, so the delegate sees the
     * control's new state.
     */
    private void startTouchingForControlAtPoint(PapyrusInputControl control, Point point) {
        control.startTouchingAtPoint(this, point);
        if (mDelegate != null) mDelegate.sbmlViewWillStartTouchingForControl(this, control);
    }

    private void handleTouchingForControlAtPoint(PapyrusInputControl control, Point point) {
        control.handleTouchingAtPoint(this, point);
    }

    /**
     * Cancel and finish differ only in the control call and the isCancelled flag passed to the
     * delegate.
     */
    private void cancelTouchingForControlAtPoint(PapyrusInputControl control, Point point) {
        control.cancelTouchingAtPoint(this, point);
        if (mDelegate != null) mDelegate.sbmlViewDidFinishTouchingForControl(this, control, true);
    }

    private void finishTouchingForControlAtPoint(PapyrusInputControl control, Point point) {
        control.finishTouchingAtPoint(this, point);
        if (mDelegate != null) mDelegate.sbmlViewDidFinishTouchingForControl(this, control, false);
    }

    /**
     * Removing and re-adding makes the view the last child of this view, so it draws above its
     * siblings, even when it came from a nested view, and it is centred on the finger. The addView
     * call goes through the override, so with a Renderer set the child is handed to the renderer
     * instead.
     */
    private void beginDraggingAtPoint(PapyrusObjectView objectView, UIScrollView scrollView, Point point) {
        // Raise the dragging view
        objectView.removeFromSuperview();
        objectView.setCenter(point);
        addView(objectView);

        // Handle the event
        if (scrollView != null) {
            // With an outer scroll view, the point given to the drag script is converted into that
            // scroll view's coordinates; without one it stays in this view's coordinates.
            performScriptWhenDragForEvent(objectView, "begin", UIView.convertPoint(point, this, scrollView));
        }
        else {
            performScriptWhenDragForEvent(objectView, "begin", point);
        }

        if (mDelegate != null) mDelegate.sbmlViewWillStartDraggingForObjectView(this, objectView);
    }

    /**
     * Only the centre moves while dragging; the script receives each position as a "move" event.
     */
    private void updateDraggingAtPoint(PapyrusObjectView objectView, UIScrollView scrollView, Point point) {
        objectView.setCenter(point);

        // Handle the event
        if (scrollView != null) {
            performScriptWhenDragForEvent(objectView, "move", UIView.convertPoint(point, this, scrollView));
        }
        else {
            performScriptWhenDragForEvent(objectView, "move", point);
        }
    }

    /**
     * No position is restored here; the cancel is reported to the drag script and then to the
     * delegate with isCancelled true.
     */
    private void cancelDraggingAtPoint(PapyrusObjectView objectView, UIScrollView scrollView, Point point) {
        // Handle the event
        if (scrollView != null) {
            performScriptWhenDragForEvent(objectView, "cancel", UIView.convertPoint(point, this, scrollView));
        }
        else {
            performScriptWhenDragForEvent(objectView, "cancel", point);
        }

        if (mDelegate != null) mDelegate.sbmlViewDidFinishDraggingForObjectView(this, objectView, true);
    }

    /**
     * The delegate hears of the drop after the drag script has handled the "end" event.
     */
    private void finishDraggingAtPoint(PapyrusObjectView objectView, UIScrollView scrollView, Point point) {
        // Handle the event
        if (scrollView != null) {
            performScriptWhenDragForEvent(objectView, "end", UIView.convertPoint(point, this, scrollView));
        }
        else {
            performScriptWhenDragForEvent(objectView, "end", point);
        }

        if (mDelegate != null) mDelegate.sbmlViewDidFinishDraggingForObjectView(this, objectView, false);
    }

    /**
     * Builds the list only when the page has boxes and object nodes, and leaves mObjects null
     * otherwise. For a whole page, objects whose display is None are skipped. For a partial page
     * they are kept, but objects of type "section" record their "section" property as an import
     * identifier.
     */
    private void buildObjects() {
        int boxCount = mPage.getImpl().getBoxCount();
        ArrayList<PapyrusObject> objects = null;
        ArrayList<String> importIds = null;

        if (boxCount > 0 && mPage.getImpl().getObjects().length > 0) {
            net.jalsavo.sbml.Object[] objectNodes = mPage.getImpl().getObjects();

            for (net.jalsavo.sbml.Object objectNode : objectNodes) {
                PapyrusObject object = new PapyrusObject(objectNode, 0);

                if (!mPartialPage && object.getDisplay() == PapyrusObject.Display.None) {
                    continue;
                }

                if (objects == null) {
                    objects = new ArrayList<>();
                }

                // Remove entire sections matches the import identifiers
                if (mPartialPage && object.getType().equals("section")) {
                    if (importIds == null) {
                        importIds = new ArrayList<>();
                    }
                    importIds.add(object.valueForProperty("section"));
                }

                objects.add(object);
            }
        }

        // In a partial page, any object whose element ID equals a recorded import identifier is
        // removed. For example, a section object with section "s2" causes the object with element
        // ID "s2" to be dropped, while the section object itself stays. An emptied list becomes
        // null, so hasObjects and the null checks agree.
        if (mPartialPage && objects != null && importIds != null) {
            for (PapyrusObject object : new ArrayList<>(objects)) {
                if (importIds.contains(object.getElementID())) {
                    objects.remove(object);
                }
            }
            if (objects.size() == 0) {
                objects = null;
            }
        }

        mObjects = objects;
    }

    /**
     * Views deferred by the previous destroyObjects are detached and released first, so old and
     * new views never stay on screen together past this point. One helper is reset for each object
     * instead of creating one per object.
     */
    private void loadObjects() {
        PapyrusPageObjectHelper pageObjectHelper = new PapyrusPageObjectHelper(mPage);

        // Unload delayed objects
        for (UIView view : NSArray.safeArray(mObjectViewsToUnload)) {
            view.removeFromSuperview();
            view.release();
        }
        mObjectViewsToUnload = null;

        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            // Objects whose type starts with "sbml:" get no view at this point.
            if (NSString.hasPrefix(object.getType(), "sbml:")) {
                continue;
            }
            pageObjectHelper.resetWithObject(object);
            loadObjectWithHelper(object, pageObjectHelper);
        }
    }

    /**
     * Each object is detached from its view. The view is either released now or kept for the next
     * loadObjects, depending on the page's lazy-unloading flag. Afterwards mObjects and
     * mSectionViews are null, so every scan here sees an empty page.
     */
    private void destroyObjects() {
        ArrayList<UIView> objectViewsToUnload = null;
        ArrayList<PapyrusObject> objects = new ArrayList<>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView view = (PapyrusObjectView) object.getView();
            if (view != null) {
                if (!mUnloadsImmediately) {
                    if (objectViewsToUnload == null) {
                        objectViewsToUnload = new ArrayList<>();
                    }
                    objectViewsToUnload.add(view);
                }
                else {
                    view.removeFromSuperview();
                    view.release();
                }
            }
            object.setView(null);
        }

        mObjectViewsToUnload = objectViewsToUnload;
        mObjects = null;
        mSectionViews = null;
    }

    /**
     * Views already activated are resumed and, when marked topmost, raised again; the others are
     * activated for the first time. Setting mObjectsActivated makes views created by later loads
     * follow the same path in loadObjectWithHelper.
     */
    public void activateObjects() {
        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null) {
                if (objectView.isActivated()) {
                    objectView.resume();
                    if (objectView.boolValueForProperty("topmost", false)) {
                        objectView.bringToTopmost();
                    }
                }
                else {
                    objectView.activate();
                }
            }
        }
        mObjectsActivated = true;
    }

    public void resumeObjects() {
        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null) {
                objectView.resume();
            }
        }
    }

    public void suspendObjects() {
        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView view = (PapyrusObjectView) object.getView();
            if (view != null) {
                view.suspend();
            }
        }
    }

    /**
     * Views are deactivated while the objects still point to them, because destroyObjects then
     * clears those links. cancelLoading runs in between so that a pending background compile or
     * posted object load does not refill the page.
     */
    public void deactivateObjects() {
        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null) {
                objectView.deactivate();
            }
        }

        cancelLoading();
        destroyObjects();

        mObjectsActivated = false;
    }

    /**
     * Destroyed views are skipped, but nested sbml views are still asked to discard their caches.
     */
    public void discardCaches() {
        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && !objectView.isDestroyed()) {
                objectView.discardCaches();
            }
            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    sbmlView.discardCaches();
                }
            }
        }
    }

    /**
     * Only this level is updated; nested sbml views are not visited here.
     */
    public void updateObjects() {
        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && !objectView.isDestroyed()) {
                objectView.updateStatus();
            }
        }
    }

    /**
     * Only changes the hidden set and redraws; the renderer reads the set on the next drawing
     * pass.
     */
    public void showSectionForIdentifier(String identifier) {
        if (mHiddenSectionIdentifiers != null) {
            mHiddenSectionIdentifiers.remove(identifier);
        }
        invalidate();
    }

    public void hideSectionForIdentifier(String identifier) {
        if (mHiddenSectionIdentifiers == null) {
            mHiddenSectionIdentifiers = new HashSet<>();
        }
        mHiddenSectionIdentifiers.add(identifier);
        invalidate();
    }

    private String[] getHiddenSections() {
        return (mHiddenSectionIdentifiers != null) ? mHiddenSectionIdentifiers.toArray(new String[0]) : null;
    }

    /**
     * Makes pending background results and posted object loads fail their signature checks.
     */
    private void cancelLoading() {
        mLoadSignature = BaseKit.NotFound;
    }

    public boolean loadContentsOfFileNamed(String fileName, HashMap<String, String> env) {
        return loadContentsOfFileNamed(fileName, env, null);
    }

    /**
     * In background mode the method always returns false and completion is reported through
     * sbmlViewDidFinishLoading. Otherwise the return value tells whether the page compiled. Null
     * env and template maps are replaced by NSDictionary.safeDictionary before compiling.
     */
    public boolean loadContentsOfFileNamed(final String fileName, final HashMap<String, String> env, final HashMap<String, String> templateVariables) {
        mLoadSignature = (int)NSDate.getTimeIntervalSinceReferenceDate(new Date());

        if (mUsesBackgroundLoading) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    final PapyrusPage page = compilePageWithFile(fileName, NSDictionary.safeDictionary(env), NSDictionary.safeDictionary(templateVariables));
                    // Locking on the view serialises didLoadPage across loads, and the NotFound
                    // check drops the result if cancelLoading ran while compiling.
                    synchronized (PapyrusSbmlView.this) {
                        if (mLoadSignature != BaseKit.NotFound) {
                            didLoadPage(page, null);
                        }
                    }
                }
            });
            return false;
        }
        else {
            final PapyrusPage page = compilePageWithFile(fileName, NSDictionary.safeDictionary(env), NSDictionary.safeDictionary(templateVariables));
            synchronized (this) {
                didLoadPage(page, null);
            }
            return (page != null);
        }
    }

    public boolean loadSbmlText(String sbmlText, HashMap<String, String> env) {
        return loadSbmlText(sbmlText, env, null);
    }

    public boolean loadSbmlText(final String sbmlText, final HashMap<String, String> env, final HashMap<String, String> templateVariables) {
        mLoadSignature = (int)NSDate.getTimeIntervalSinceReferenceDate(new Date());

        if (mUsesBackgroundLoading) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    final PapyrusPage page = compilePageWithText(sbmlText, NSDictionary.safeDictionary(env), NSDictionary.safeDictionary(templateVariables));
                    synchronized (PapyrusSbmlView.this) {
                        if (mLoadSignature != BaseKit.NotFound) {
                            didLoadPage(page, null);
                        }
                    }
                }
            });
            return false;
        }
        else {
            final PapyrusPage page = compilePageWithText(sbmlText, NSDictionary.safeDictionary(env), NSDictionary.safeDictionary(templateVariables));
            synchronized (this) {
                didLoadPage(page, null);
            }
            return (page != null);
        }
    }

    public boolean loadSectionForIdentifier(String sectionId, PapyrusBook book) {
        return loadSectionForIdentifier(sectionId, book, null);
    }

    /**
     * Page size comes from mPageSize, or from the bounds when it is zero. Orientation comes from
     * the env, fonts from the delegate's font loader with the current size and scale, and
     * resources from a template loader wrapping the delegate's loader. Returns null when the
     * compiler fails.
     */
    private PapyrusPage compilePageWithFile(String fileName, HashMap<String, String> env, HashMap<String, String> templateVariables) {
        Size pageSize = EmptySizeTest.isSizeEqual(0, 0, mPageSize) ? getBoundsSize() : mPageSize;
        PapyrusPage.Orientation pageOrientation = getOrientationFromEnv(env);
        PapyrusFontFactory fontFactory = PapyrusFontFactory.getFontFactoryWithFontLoader(getFontLoader(), mFontSize, mFontScale);
        PapyrusResourceLoader resourceLoader = new PapyrusTemplateResourceLoader(getResourceLoader(), env, templateVariables);

        ArrayList<String> fileNames = new ArrayList<>();
        // For an ".sbml" name a sibling ".sbss" path is listed ahead of it; for example
        // "intro.sbml" becomes ["intro.sbss", "intro.sbml"], while other names are passed alone.
        if (fileName.endsWith(".sbml")) {
            fileNames.add(NSString.getStringByReplacingPathExtension(fileName, "sbss"));
        }
        fileNames.add(fileName);

        Page page = PapyrusCompiler.compilePage(fileNames.toArray(new String[0]), fontFactory, resourceLoader, env, pageSize);

        if (page != null) {
            return new PapyrusPage(page, pageOrientation, fontFactory, resourceLoader);
        }
        else {
            return null;
        }
    }

    /**
     * Same setup as compilePageWithFile, but the markup is compiled directly from the text, so no
     * companion file is added.
     */
    private PapyrusPage compilePageWithText(String sbmlText, HashMap<String, String> env, HashMap<String, String> templateVariables) {
        Size pageSize = EmptySizeTest.isSizeEqual(0, 0, mPageSize) ? getBoundsSize() : mPageSize;
        PapyrusPage.Orientation pageOrientation = getOrientationFromEnv(env);
        PapyrusFontFactory fontFactory = PapyrusFontFactory.getFontFactoryWithFontLoader(getFontLoader(), mFontSize, mFontScale);
        PapyrusResourceLoader resourceLoader = new PapyrusTemplateResourceLoader(getResourceLoader(), env, templateVariables);
        Page page = PapyrusCompiler.compilePage(sbmlText, fontFactory, resourceLoader, env, pageSize);

        if (page != null) {
            return new PapyrusPage(page, pageOrientation, fontFactory, resourceLoader);
        }
        else {
            return null;
        }
    }

    /**
     * Orientation, font factory and resource loader come from the book rather than from env or the
     * delegate; only the page size still comes from this view.
     */
    private PapyrusPage compilePageWithSection(PapyrusBook book, String sectionId, String which) {
        Size pageSize = EmptySizeTest.isSizeEqual(0, 0, mPageSize) ? getBoundsSize() : mPageSize;
        PapyrusPage.Orientation pageOrientation = book.getOrientation().toPageOrientation();
        PapyrusFontFactory fontFactory = book.getFontFactory();
        PapyrusResourceLoader resourceLoader = book.getResourceLoader();

        Page page = PapyrusCompiler.compilePage(book, sectionId, which, pageSize);

        if (page != null) {
            return new PapyrusPage(page, pageOrientation, fontFactory, resourceLoader);
        }
        else {
            return null;
        }
    }

    /**
     * Same flow as loadContentsOfFileNamed, but the section identifier is passed to didLoadPage,
     * which turns this into a partial load; a null which becomes a non-null string through
     * NSString.safeString.
     */
    public boolean loadSectionForIdentifier(final String sectionId, final PapyrusBook book, final String which) {
        mLoadSignature = (int)NSDate.getTimeIntervalSinceReferenceDate(new Date());

        if (mUsesBackgroundLoading) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    final PapyrusPage page = compilePageWithSection(book, sectionId, NSString.safeString(which));
                    synchronized (PapyrusSbmlView.this) {
                        if (mLoadSignature != BaseKit.NotFound) {
                            didLoadPage(page, sectionId);
                        }
                    }
                }
            });
            return false;
        }
        else {
            final PapyrusPage page = compilePageWithSection(book, sectionId, NSString.safeString(which));
            synchronized (this) {
                didLoadPage(page, sectionId);
            }
            return (page != null);
        }
    }

    /**
     * Orientation, fonts and resources are reused from the parent page, so a section loaded this
     * way matches its parent's settings.
     */
    private PapyrusPage compilePageWithSection(PapyrusPage parentPage, String sectionId) {
        Size pageSize = EmptySizeTest.isSizeEqual(0, 0, mPageSize) ? getBoundsSize() : mPageSize;
        PapyrusPage.Orientation pageOrientation = parentPage.getOrientation();
        PapyrusFontFactory fontFactory = parentPage.getFontFactory();
        PapyrusResourceLoader resourceLoader = parentPage.getResourceLoader();

        Page page = PapyrusCompiler.compilePage(parentPage, sectionId, pageSize);

        if (page != null) {
            return new PapyrusPage(page, pageOrientation, fontFactory, resourceLoader);
        }
        else {
            return null;
        }
    }

    public boolean loadSectionForIdentifier(final String sectionId, final PapyrusPage parentPage) {
        mLoadSignature = (int)NSDate.getTimeIntervalSinceReferenceDate(new Date());

        if (mUsesBackgroundLoading) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    final PapyrusPage page = compilePageWithSection(parentPage, sectionId);
                    synchronized (PapyrusSbmlView.this) {
                        if (mLoadSignature != BaseKit.NotFound) {
                            didLoadPage(page, sectionId);
                        }
                    }
                }
            });
            return false;
        }
        else {
            final PapyrusPage page = compilePageWithSection(parentPage, sectionId);
            synchronized (this) {
                didLoadPage(page, sectionId);
            }
            return (page != null);
        }
    }

    /**
     * With a section, objects not under it per isAncestorOf are skipped, as are section views
     * outside its family. A control's key is its group when non-empty, else its identifier, and
     * empty keys or values are left out. Later controls overwrite earlier ones with the same key:
     * for example, two "color" controls with values "red" and "" give color=red. Nested views add
     * all their data unfiltered.
     */
    public HashMap<String, Object> getFormDataForSection(Section section) {
        HashMap<String, Object> dict = new HashMap<>();
        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (section != null && (!section.isAncestorOf(object.getObjectBox().getNode()) || (objectView instanceof PapyrusSectionView && !((PapyrusSectionView) objectView).isFamilySection(section)))) {
                continue;
            }

            if (objectView instanceof PapyrusInputControl) {
                PapyrusInputControl control = (PapyrusInputControl) objectView;
                String key;

                if (object.getGroup().length() > 0) {
                    key = object.getGroup();
                }
                else {
                    key = control.getIdentifier();
                }

                if (key.length() > 0 && control.getValue().length() > 0) {
                    dict.put(key, control.getValue());
                }
            }
            else if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    dict.putAll(sbmlView.getFormDataForSection(null));
                }
            }
        }
        return dict;
    }

    /**
     * Stops at the first control that fails validation and gives it focus, so only one invalid
     * field is focused per call. Nested views are validated as a whole, without section filtering.
     */
    public boolean validateFormDataForSection(Section section) {
        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (section != null && (!section.isAncestorOf(object.getObjectBox().getNode()) || (objectView instanceof PapyrusSectionView && !((PapyrusSectionView) objectView).isFamilySection(section)))) {
                continue;
            }

            if (objectView instanceof PapyrusInputControl) {
                PapyrusInputControl control = (PapyrusInputControl)objectView;
                if (!control.validate()) {
                    control.becomeFirstResponder();
                    return false;
                }
            }
            else if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    if (!sbmlView.validateFormDataForSection(null)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns the first view marked for screenshots in depth-first order, or null when none is
     * marked.
     */
    public PapyrusObjectView getObjectViewForScreenshot() {
        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            if (objectView != null && objectView.usesForScreenshot()) {
                return objectView;
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    PapyrusObjectView view = sbmlView.getObjectViewForScreenshot();
                    if (view != null) {
                        return view;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A form section found and accepted here answers the call, possibly with an empty map.
     * Otherwise nested views are asked in order, and null means no view holds that form.
     */
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        Section section = getSectionForIdentifier(identifier, "form");
        if (section != null) {
            return getFormDataForSection(section);
        }

        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    HashMap<String, Object> dict = sbmlView.getFormDataForIdentifier(identifier);
                    if (dict != null) {
                        return dict;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns true when no view holds the form, so an unknown form identifier counts as valid.
     */
    public boolean validateFormDataForIdentifier(String identifier) {
        Section section = getSectionForIdentifier(identifier, "form");
        if (section != null) {
            return validateFormDataForSection(section);
        }

        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    if (!sbmlView.validateFormDataForIdentifier(identifier)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Empty groups are ignored and duplicates merged through a set, so the order of the returned
     * list is unspecified.
     */
    public ArrayList<String> enumerateGroups() {
        HashSet<String> marks = new HashSet<>();
        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            if (object.getGroup().length() > 0) {
                marks.add(object.getGroup());
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    marks.addAll(sbmlView.enumerateGroups());
                }
            }
        }
        return new ArrayList<>(marks);
    }

    /**
     * Without a delegate the operation is dropped rather than run.
     */
    private void addOperation(Runnable operation) {
        if (mDelegate != null) mDelegate.sbmlViewAddOperation(this, operation);
    }

    /**
     * This view matches first, then nested views depth-first; null when nothing has the
     * identifier.
     */
    public PapyrusSbmlView getSbmlViewForIdentifier(String identifier) {
        if (NSString.isEqualToString(getIdentifier(), identifier)) {
            return this;
        }
        for (PapyrusObject object : NSArray.safeArray(getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    PapyrusSbmlView sbmlView2 = sbmlView.getSbmlViewForIdentifier(identifier);
                    if (sbmlView2 != null) {
                        return sbmlView2;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The maxSize argument is ignored: the size is the page's own fit width and height, or zero
     * without a page.
     */
    @Override
    public Size getSizeThatFits(Size maxSize) {
        if (mPage != null) {
            float width = getWidthThatFits(mPage);
            float height = getHeightThatFits(mPage);
            return new Size(width, height);
        }
        else {
            return new Size(0, 0);
        }
    }

    private float getWidthThatFits(PapyrusPage page) {
        return page.getImpl().getFitWidth();
    }

    private float getHeightThatFits(PapyrusPage page) {
        return page.getImpl().getFitHeight();
    }

    /**
     * Without a delegate the shared loader is used; with one, its answer is used as is.
     */
    private PapyrusResourceLoader getResourceLoader() {
        if (mDelegate != null) {
            return mDelegate.getResourceLoaderForSbmlView(this);
        }
        else {
            return PapyrusResourceLoader.getSharedLoader();
        }
    }

    private PapyrusFontLoader getFontLoader() {
        if (mDelegate != null) {
            return mDelegate.getFontLoaderForSbmlView(this);
        }
        else {
            return null;
        }
    }

    private UIViewController getRootViewController() {
        if (mDelegate != null) {
            return mDelegate.getRootViewControllerForSbmlView(this);
        }
        else {
            return UIViewController.getRootViewController();
        }
    }

    /**
     * Used as the page size for compiling whenever mPageSize is zero.
     */
    private Size getBoundsSize() {
        return getBounds().size();
    }

    /**
     * The first control in list order that claims the point wins; null means the touch belongs to
     * no control.
     */
    private PapyrusInputControl getOwnerForTouchAtPoint(Point point, ArrayList<PapyrusInputControl> controls) {
        for (PapyrusInputControl control : controls) {
            if (control.isOwnerForTouchAtPoint(this, point)) {
                return control;
            }
        }
        return null;
    }

    /**
     * The first view that agrees to start dragging at the point is chosen; null means nothing is
     * dragged.
     */
    private PapyrusObjectView getDraggingViewAtPoint(Point point, ArrayList<PapyrusObjectView> objectViews) {
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView.shouldBeginDraggingAtPoint(this, point)) {
                return objectView;
            }
        }
        return null;
    }

    /**
     * Created on first use with this view as its delegate, so pair and answer events from it come
     * back here and are relayed.
     */
    public PapyrusInputHandler getInputHandler() {
        if (mInputHandler == null) {
            mInputHandler = new PapyrusInputHandler();
            mInputHandler.setDelegate(this);
        }
        return mInputHandler;
    }

    /**
     * Each of these flags reads a top-section property with a false default, so without a page or
     * section every one is false.
     */
    public boolean isControlTouchable() {
        PapyrusTopSection topSection = getTopSection();
        return topSection != null && topSection.boolValueForProperty("control-touchable", false);
    }

    public boolean isDraggingEnabled() {
        PapyrusTopSection topSection = getTopSection();
        return topSection != null && topSection.boolValueForProperty("dragging-enabled", false);
    }

    public boolean reloadsWhenResize() {
        PapyrusTopSection topSection = getTopSection();
        return topSection != null && topSection.boolValueForProperty("reloads-when-resize", false);
    }

    /**
     * True when the property exists at all, whatever its value.
     */
    public boolean hasScriptWhenTouch() {
        PapyrusTopSection topSection = getTopSection();
        return topSection != null && topSection.valueForProperty("script-when-touch", null) != null;
    }

    public boolean fitsToPage() {
        PapyrusTopSection topSection = getTopSection();
        return topSection != null && topSection.boolValueForProperty("fits-to-page", false);
    }

    private UIScrollView getOuterScrollView() {
        if (mDelegate != null) {
            return mDelegate.sbmlViewGetOuterScrollView(this);
        }
        else {
            return null;
        }
    }

    /**
     * Only the exact lowercase value "landscape" selects landscape; any other value or a missing
     * key gives portrait.
     */
    private PapyrusPage.Orientation getOrientationFromEnv(HashMap<String, String> env) {
        String os = NSDictionary.getStringForKey(env, "ORIENTATION");

        if (os != null && os.equals("landscape")) {
            return PapyrusPage.Orientation.LANDSCAPE;
        }
        else {
            return PapyrusPage.Orientation.PORTRAIT;
        }
    }

    private UIView getActionableViewForDirection(BKGeometry.BKDirection direction) {
        return null;
    }

    /**
     * Restores the highlight-color saved by highlightForClickedLink, or removes the property when
     * there was none. It then forgets the clicked style and redraws.
     */
    private void clearHighlightForClickedLink() {
        String highlightColor = mHighlightColors.get(mClickedStyle);
        if (highlightColor != null) {
            mPage.setValueForProperty(highlightColor, "highlight-color", mClickedStyle);
            mHighlightColors.remove(mClickedStyle);
        }
        else {
            mPage.removeProperty("highlight-color", mClickedStyle);
        }
        mClickedStyle = null;
        invalidate();
    }

    /**
     * Uses the style's active-color, or a fixed fallback when it has none. Any existing
     * highlight-color is saved first so the clear can restore it. For example, a style with
     * highlight-color X shows the active color during the touch and returns to X when released.
     */
    private void highlightForClickedLink() {
        String color = mPage.getValueForProperty("active-color", mClickedStyle);
        if (color == null) {
            color = "#DDDDDD";
        }

        String oldHighlightColor = mPage.getValueForProperty("highlight-color", mClickedStyle);
        if (oldHighlightColor != null) {
            mHighlightColors.put(mClickedStyle, oldHighlightColor);
        }

        mPage.setValueForProperty(color, "highlight-color", mClickedStyle);
        invalidate();
    }

    /**
     * Checks the same three properties as touchesBegan, so it agrees with whether a touch would
     * start a link.
     */
    public boolean isTouchInLink(MotionEvent ev) {
        Point location = UIView.getLocationInView(ev, this);
        for (String property : new String[] {"action", "script", "link"}) {
            String style = (mPage != null) ? mPage.getStyleForProperty(property, location) : null;
            if (style != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The style is found through its active-color property; restoring follows the same rules as
     * clearHighlightForClickedLink.
     */
    public void clearHighlightAtPoint(Point pt) {
        String style = (mPage != null) ? mPage.getStyleForProperty("active-color", pt) : null;
        if (style != null) {
            String highlightColor = mHighlightColors.get(style);
            if (highlightColor != null) {
                mPage.setValueForProperty(highlightColor, "highlight-color", style);
                mHighlightColors.remove(style);
            }
            else {
                mPage.removeProperty("highlight-color", style);
            }
            invalidate();
        }
    }

    /**
     * Because the style was found through its active-color property, that value is applied
     * directly, with no fallback color.
     */
    public void highlightAtPoint(Point pt) {
        String style = (mPage != null) ? mPage.getStyleForProperty("active-color", pt) : null;
        if (style != null) {
            String color = mPage.getValueForProperty("active-color", style);

            String oldHighlightColor = mPage.getValueForProperty("highlight-color", style);
            if (oldHighlightColor != null) {
                mHighlightColors.put(style, oldHighlightColor);
            }

            mPage.setValueForProperty(color, "highlight-color", style);
            invalidate();
        }
    }

    /**
     * Any responder control is resigned first, so an open input finishes before the action runs.
     * "action" sends the action name with page parameters for the style. "script" uses the form
     * overload when the style's parameters contain "form". "link" fires a "link" event carrying
     * the URL.
     */
    private void performActionForProperty(String type, String style, Point point) {
        PapyrusInputControl.resignResponderControl();

        if (type.equals("action")) {
            String action = mPage.getValueForProperty("action", style);
            PapyrusActionParams actionParams = new PapyrusPageActionParams(mPage, style);
            if (mDelegate != null) mDelegate.sbmlViewDidFireAction(this, action, actionParams);
        }
        else if (type.equals("script")) {
            final String scriptName = mPage.getValueForProperty("script", style);
            HashMap<String, Object> params = mPage.getParamsForStyle(style);
            String formName = NSDictionary.getStringForKey(params, "form");
            if (formName != null) {
                if (mDelegate != null) mDelegate.sbmlViewDidRequestToPerformScript(this, scriptName, formName, params);
            }
            else {
                if (mDelegate != null) mDelegate.sbmlViewDidRequestToPerformScript(this, scriptName, params);
            }
        }
        else if (type.equals("link")) {
            final String url = mPage.getValueForProperty("link", style);
            HashMap<String, Object> data = new HashMap<String, Object>() {{
                put("url", url);
            }};
            PapyrusActionParams actionParams = new PapyrusDataActionParams(data);
            if (mDelegate != null) mDelegate.sbmlViewDidFireAction(this, "link", actionParams);
        }
    }

    /**
     * The point is in this view's coordinates, and event is one of "begin", "move", "end" or
     * "cancel" from the touch handlers.
     */
    private void performScriptWhenTouchForEvent(String event, Point point) {
        PapyrusTopSection topSection = getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-touch", null) : null;
        if (script != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("event", event);
            params.put("point", point);
            if (mDelegate != null) mDelegate.sbmlViewDidRequestToPerformScript(this, script, params);
        }
    }

    /**
     * Sends the dragged view's identifier with the event name and point; nothing is sent when the
     * top section has no drag script.
     */
    private void performScriptWhenDragForEvent(PapyrusObjectView objectView, String event, Point point) {
        PapyrusTopSection topSection = getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-drag", null) : null;
        if (script != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("id", objectView.getIdentifier());
            params.put("event", event);
            params.put("point", point);
            if (mDelegate != null) mDelegate.sbmlViewDidRequestToPerformScript(this, script, params);
        }
    }

    // Input Control Events

    public void stateChanged(PapyrusInputControl control) {
        // The strings given to addTargetWithAction in createViewForStockObject name this method
        // and the two below, so a rename must change both places.
        if (mDelegate != null) mDelegate.sbmlViewDidChangeStateForControl(this, control, control.getObject());
    }

    public void buttonPressed(PapyrusInputControl button) {
        if (mDelegate != null) mDelegate.sbmlViewDidPressButton(this, (PapyrusButton)button, button.getObject());
    }

    public void checkBoxPressed(PapyrusInputControl checkBox) {
        // The delegate gets all objects linked to the box through its pair or group, not just the
        // box's own object.
        ArrayList<PapyrusObject> linkedObjects = getObjectsForInputControl(checkBox);
        if (mDelegate != null) mDelegate.sbmlViewDidPressCheckBox(this, (PapyrusCheckBox)checkBox, linkedObjects);
    }

    // Input Control Lifecycle

    public PapyrusObjectView createViewForStockObject(PapyrusObject object, UIView superview, PapyrusObjectHelper objectHelper) {
        // Views that are not input controls are returned without a target. Input controls get this
        // view as the target for the action chosen below.
        PapyrusObjectView objectView = PapyrusObjectView.createViewForObject(object, superview, this, objectHelper);
        String selector;

        // The check box, a kind of button, is tested first so that it gets its own action.
        if (objectView instanceof PapyrusCheckBox) {
            selector = "checkBoxPressed";
        }
        else if (objectView instanceof PapyrusButton) {
            selector = "buttonPressed";
        }
        else if (objectView instanceof PapyrusInputControl) {
            selector = "stateChanged";
        }
        else {
            return objectView;
        }

        PapyrusInputControl control = (PapyrusInputControl) objectView;
        control.addTargetWithAction(this, selector);

        return control;
    }

    /**
     * Section views are recorded for getSectionForIdentifier, and the view is attached to its
     * object and added through the renderer-aware addView. If objects are already active it is
     * activated or resumed at once, matching activateObjects.
     */
    private void loadObjectWithHelper(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        PapyrusObjectView objectView = createViewForObject(object, objectHelper);

        if (objectView != null) {
            if (objectView instanceof PapyrusSectionView) {
                if (mSectionViews == null) {
                    mSectionViews = new ArrayList<PapyrusSectionView>();
                }
                mSectionViews.add((PapyrusSectionView)objectView);
            }

            object.setView(objectView);
            addView(objectView);

            if (mObjectsActivated) {
                if (objectView.isActivated()) {
                    objectView.resume();
                    if (objectView.boolValueForProperty("topmost", false)) {
                        objectView.bringToTopmost();
                    }
                }
                else {
                    objectView.activate();
                }
            }
        }
    }

    /**
     * The delegate may supply a custom view; when it returns null or is absent, the stock view is
     * created with this view as superview.
     */
    private PapyrusObjectView createViewForObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        PapyrusObjectView objectView = null;
        if (mDelegate != null) {
            objectView = mDelegate.sbmlViewCreateViewForObject(this, object, objectHelper);
        }
        if (objectView == null) {
            objectView = createViewForStockObject(object, this, objectHelper);
        }
        return objectView;
    }

    // Event Handlers

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Offers the key depth-first and stops at the first view that consumes it; destroyed views
        // are skipped, but their nested views are still asked.
        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && !objectView.isDestroyed() && objectView.handleKeyDown(keyCode, event)) {
                return true;
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    if (sbmlView.handleKeyDown(keyCode, event)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && !objectView.isDestroyed() && objectView.handleKeyUp(keyCode, event)) {
                return true;
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    if (sbmlView.handleKeyUp(keyCode, event)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean handleDirection(BKGeometry.BKDirection direction) {
        return false;
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        // Same depth-first, first-consumer order as the key handlers.
        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && !objectView.isDestroyed() && objectView.handleBackPressed(backKeyPressed)) {
                return true;
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    if (sbmlView.handleBackPressed(backKeyPressed)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sent to every live view at every depth; nothing consumes it.
     */
    public void keyboardWillHide() {
        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            if (objectView != null && !objectView.isDestroyed()) {
                objectView.keyboardWillHide();
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    sbmlView.keyboardWillHide();
                }
            }
        }
    }

    public void keyboardWillShowForHeight(float height) {
        for (PapyrusObject object : new ArrayList<>(NSArray.safeArray(mObjects))) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            if (objectView != null && !objectView.isDestroyed()) {
                objectView.keyboardWillShowForHeight(height);
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    sbmlView.keyboardWillShowForHeight(height);
                }
            }
        }
    }

    // Internal Methods

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Lets Android call onDraw for this container, which draws the page itself. mPageSize of
        // zero means the bounds are used at compile time, and the highlight map must exist before
        // the first touch.
        setWillNotDraw(false);
        mPageSize = new Size(0, 0);
        mFontSize = PapyrusFontFactory.getDefaultFontSize();
        mFontScale = 1.0f;
        mTheme = "White";
        mHighlightColors = new HashMap<>();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Skipped when a Renderer is set, because the renderer draws through drawPageForRect
        // instead. A new renderer is built for each pass, and its canvas is cleared afterwards so
        // it holds no reference to it.
        if (mPage != null && !mSkipsDrawing && mRenderer == null) {
            PapyrusSbmlViewRenderer renderer = new PapyrusSbmlViewRenderer(mPage, mTheme);

            if (mPageBackgroundColor != null) {
                int width = (int) getBounds().width;
                int height = (int) getBounds().height;

                mPageBackgroundColor.setBounds(0, 0, width, height);
                mPageBackgroundColor.draw(canvas);
            }

            renderer.setCanvas(canvas);
            renderer.drawPageForRect(getBounds(), getHiddenSections());
            renderer.setCanvas(null);
        }
    }

    /**
     * Draws the region in dirtyRect onto a canvas whose origin is that region's corner. For a rect
     * at (100, 200) sized 50 by 40, the clip is 0..50 by 0..40 and the translate maps page point
     * (100, 200) to (0, 0). The page background is not drawn here, and save and restore leave the
     * canvas state unchanged for the caller.
     */
    public void drawPageForRect(Canvas canvas, Rect dirtyRect) {
        canvas.save();
        canvas.clipRect(0, 0, dirtyRect.width, dirtyRect.height);
        canvas.translate(-dirtyRect.x, -dirtyRect.y);

        if (mPage != null) {
            PapyrusSbmlViewRenderer renderer = new PapyrusSbmlViewRenderer(mPage, mTheme);
            renderer.setCanvas(canvas);
            renderer.drawPageForRect(dirtyRect, getHiddenSections());
            renderer.setCanvas(null);
        }

        canvas.restore();
    }

    @Override
    public void invalidate() {
        // Both branches can run: the view redraws itself when it has a drawable page, and a
        // Renderer is told in any case.
        if (mPage != null && !mSkipsDrawing) super.invalidate();
        if (mRenderer != null) mRenderer.sbmlViewDidRequestToDrawPage(this);
    }

    @Override
    public void release() {
        // Views of the current objects are released as well.
        super.release();
        for (PapyrusObject object : NSArray.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null) {
                objectView.release();
            }
        }
    }

    // Layout Events

    @Override
    public void addView(View child) {
        // With a Renderer the child is not added to this view at all, so the renderer decides
        // where it lives.
        if (mRenderer != null) {
            mRenderer.sbmlViewDidRequestToAddSubview(this, child);
        }
        else {
            super.addView(child);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            super.draw(canvas);
        } catch (StackOverflowError e) {
            // Schedule another pass instead of crashing
            invalidate();
        }
    }

    // Touch Events

    @Override
    public void touchesBegan(MotionEvent ev) {
        // Three checks run in order: link, touchable control, then draggable view. The first two
        // apply only when the top section enables them, and more than one can claim the same
        // touch. The touch script fires only when none of them claimed it.
        super.touchesBegan(ev);
        final Point location = UIView.getLocationInView(ev, this);

        if (mPage == null) {
            return;
        }

        // Check for an active link
        for (String property : new String[] {"action", "script", "link"}) {
            // mClickedStyle is overwritten on every pass, so it ends as the first matching style
            // or null. For example, with no "action" style but a "script" style at the point, the
            // first pass sets null, the second sets the script style and highlights it.
            String style = mPage.getStyleForProperty(property, location);
            mClickedStyle = style;

            if (style != null) {
                highlightForClickedLink();
                break;
            }
        }

        // Check for a touchable control
        if (isControlTouchable()) {
            PapyrusInputControl control = getOwnerForTouchAtPoint(location, getInputControls());
            mInputControlForTouch = control;
            if (control != null) {
                startTouchingForControlAtPoint(control, location);
            }
        }

        // Check for a dragging view
        if (isDraggingEnabled()) {
            PapyrusObjectView objectView = getDraggingViewAtPoint(location, getDraggableViews());
            mDraggingView = objectView;
            if (objectView != null) {
                beginDraggingAtPoint(objectView, getOuterScrollView(), location);
            }
        }

        // Check for an action frame
        if (mClickedStyle == null && mInputControlForTouch == null && mDraggingView == null) {
            performScriptWhenTouchForEvent("begin", location);
        }
    }

    @Override
    public void touchesMoved(MotionEvent ev) {
        // Links need no move handling; their highlight stays until the touch ends or is cancelled.
        super.touchesMoved(ev);
        Point location = UIView.getLocationInView(ev, this);

        // Check for a touched control
        if (mInputControlForTouch != null) {
            handleTouchingForControlAtPoint(mInputControlForTouch, location);
        }

        // Check for a dragging view
        if (mDraggingView != null) {
            updateDraggingAtPoint(mDraggingView, getOuterScrollView(), location);
        }

        // Check for an action frame
        if (mPage != null && mClickedStyle == null && mInputControlForTouch == null && mDraggingView == null) {
            performScriptWhenTouchForEvent("move", location);
        }
    }

    @Override
    public void touchesEnded(MotionEvent ev) {
        super.touchesEnded(ev);
        Point location = UIView.getLocationInView(ev, this);

        // Check for an active link
        if (mClickedStyle != null) {
            // The action fires only if the same style is still under the finger at release,
            // checked in the same property order. Releasing elsewhere just removes the highlight.
            for (String property : new String[] {"action", "script", "link"}) {
                String style = mPage.getStyleForProperty(property, location);

                if (style != null && style.equals(mClickedStyle)) {
                    performActionForProperty(property, style, location);
                    break;
                }
            }
            clearHighlightForClickedLink();
        }

        // Check for a touched control
        if (mInputControlForTouch != null) {
            finishTouchingForControlAtPoint(mInputControlForTouch, location);
        }

        // Check for a dragging view
        if (mDraggingView != null) {
            finishDraggingAtPoint(mDraggingView, getOuterScrollView(), location);
        }

        // Check for an action frame
        if (mPage != null && mClickedStyle == null && mInputControlForTouch == null && mDraggingView == null) {
            performScriptWhenTouchForEvent("end", location);
        }

        // Reset
        mClickedStyle = null;
        mInputControlForTouch = null;
        mDraggingView = null;
    }

    @Override
    public void touchesCancelled(MotionEvent ev) {
        // The link highlight is removed without firing, and the control and dragged view get their
        // cancel paths, including isCancelled true for the delegate.
        super.touchesCancelled(ev);
        Point location = UIView.getLocationInView(ev, this);

        // Check for an active link
        if (mClickedStyle != null) {
            clearHighlightForClickedLink();
        }

        // Check for a touched control
        if (mInputControlForTouch != null) {
            cancelTouchingForControlAtPoint(mInputControlForTouch, location);
        }

        // Check for a dragging view
        if (mDraggingView != null) {
            cancelDraggingAtPoint(mDraggingView, getOuterScrollView(), location);
        }

        // Check for an action frame
        if (mPage != null && mClickedStyle == null && mInputControlForTouch == null && mDraggingView == null) {
            performScriptWhenTouchForEvent("cancel", location);
        }

        // Reset
        mClickedStyle = null;
        mInputControlForTouch = null;
        mDraggingView = null;
    }

    // Object View Events

    @Override
    public String objectViewGetModifierForProperty(PapyrusObjectView objectView, String property) {
        // No property modifiers are supplied to object views.
        return null;
    }

    @Override
    public UIViewController getRootViewControllerForObjectView(PapyrusObjectView objectView) {
        return getRootViewController();
    }

    @Override
    public PapyrusInputHandler getInputHandlerForObjectView(PapyrusObjectView objectView) {
        return getInputHandler();
    }

    @Override
    public void objectViewAddOperation(PapyrusObjectView objectView, Runnable operation) {
        addOperation(operation);
    }

    @Override
    public void objectViewWillBeginScrolling(PapyrusObjectView objectView) {}

    @Override
    public void objectViewDidEndScrolling(PapyrusObjectView objectView) {}

    @Override
    public boolean objectViewCanMaximizeContent(PapyrusObjectView objectView) {
        return true;
    }

    @Override
    public PapyrusObjectView objectViewCreateViewForObject(PapyrusObjectView objectView, PapyrusObject object, PapyrusObjectHelper objectHelper, PapyrusSbmlView sbmlView) {
        // Passes the nested sbml view, not this one, so the delegate sees which view will host the
        // object; null when there is no delegate.
        return (mDelegate != null) ? mDelegate.sbmlViewCreateViewForObject(sbmlView, object, objectHelper) : null;
    }

    @Override
    public BKScriptContext getScriptContextForObjectView(PapyrusObjectView objectView) {
        return (mDelegate != null) ? mDelegate.getScriptContextForSbmlView(this) : null;
    }

    @Override
    public void objectViewDidTapWithGestureRecognizer(PapyrusObjectView objectView, UIGestureRecognizer gestureRecognizer) {}

    @Override
    public void objectViewDidPinchWithGestureRecognizer(PapyrusObjectView objectView, UIGestureRecognizer gestureRecognizer) {}

    @Override
    public void objectViewLoadSectionForIdentifier(PapyrusObjectView view, String identifier, PapyrusSbmlScrollView sbmlView) {
        // Loads the section into the nested scroll view with this view's page as the parent page.
        sbmlView.loadSectionForIdentifier(identifier, mPage);
    }

    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForTabBarView(PapyrusTabBarView tabBarView) {
        return (mDelegate != null) ? mDelegate.getTabBarItemsForSbmlView(this) : null;
    }

    @Override
    public void objectViewWillMaximizeContent(PapyrusObjectView view) {
        if (mDelegate != null) mDelegate.sbmlViewWillMaximizeContentInObjectView(this, view);
    }

    @Override
    public void objectViewDidRestoreContent(PapyrusObjectView view) {
        if (mDelegate != null) mDelegate.sbmlViewDidRestoreContentInObjectView(this, view);
    }

    @Override
    public void objectViewDidFireAction(PapyrusObjectView objectView, String event, PapyrusActionParams actionParams) {
        if (mDelegate != null) mDelegate.sbmlViewDidFireAction(this, event, actionParams);
    }

    @Override
    public void objectViewDidPressButton(PapyrusObjectView objectView, PapyrusButton button, PapyrusObject object) {
        if (mDelegate != null) mDelegate.sbmlViewDidPressButton(this, button, object);
    }

    @Override
    public void objectViewDidPressCheckBox(PapyrusObjectView objectView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects) {
        if (mDelegate != null) mDelegate.sbmlViewDidPressCheckBox(this, checkBox, objects);
    }

    @Override
    public void objectViewDidChangeStateForControl(PapyrusObjectView objectView, PapyrusInputControl control, PapyrusObject object) {
        if (mDelegate != null) mDelegate.sbmlViewDidChangeStateForControl(this, control, object);
    }

    @Override
    public void objectViewDidRequestToPerformScript(PapyrusObjectView objectView, String scriptName, HashMap<String, Object> params) {
        if (mDelegate != null) mDelegate.sbmlViewDidRequestToPerformScript(this, scriptName, params);
    }

    @Override
    public void objectViewDidRequestToPerformScript(PapyrusObjectView objectView, String scriptName, String formName, HashMap<String, Object> params) {
        if (mDelegate != null) mDelegate.sbmlViewDidRequestToPerformScript(this, scriptName, formName, params);
    }

    @Override
    public void objectViewPlaySound(PapyrusObjectView objectView, Number sound) {
        playSound(sound);
    }

    @Override
    public void objectViewDidRequestToSaveState(PapyrusObjectView view) {
        if (mDelegate != null) mDelegate.sbmlViewDidRequestToSaveStateForObjectView(this, view);
    }

    @Override
    public void objectViewDidRequestToRestoreState(PapyrusObjectView view) {
        if (mDelegate != null) mDelegate.sbmlViewDidRequestToRestoreStateForObjectView(this, view);
    }

    @Override
    public void objectViewDidRequestToFreezeWithMessage(PapyrusObjectView view, String message) {
        if (mDelegate != null) mDelegate.sbmlViewDidRequestToFreezeWithMessage(this, message);
    }

    @Override
    public void objectViewDidRequestToUnfreeze(PapyrusObjectView view) {
        if (mDelegate != null) mDelegate.sbmlViewDidRequestToRequestToUnfreeze(this);
    }

    @Override
    public void objectViewDidRequestToBringToTopmost(PapyrusObjectView objectView) {
        if (mDelegate != null) mDelegate.sbmlViewDidRequestToBringObjectViewToTopmost(this, objectView);
    }

    @Override
    public void objectViewDidRequestToHandleTouchedPoint(PapyrusObjectView objectView, String viewId, Point point) {
        // The request goes through the delegate so the target view can be anywhere it knows. The
        // object view must be a PapyrusPointView, because it is cast before handling the point.
        if (mDelegate != null) {
            PapyrusSbmlView sbmlView = mDelegate.sbmlViewGetSbmlViewForIdentifier(this, viewId);
            if (sbmlView != null) {
                ((PapyrusPointView)objectView).handleTouchingAtPoint(sbmlView, point);
            }
        }
    }

    @Override
    public boolean objectViewIsInLandscape(PapyrusObjectView objectView) {
        return (mDelegate != null) ? mDelegate.sbmlViewIsInLandscape(this) : false;
    }

    @Override
    public BKWebProcessPool getWebProcessPoolForObjectView(PapyrusObjectView objectView) {
        return (mDelegate != null) ? mDelegate.getWebProcessPoolForSbmlView(this) : null;
    }

    @Override
    public Number objectViewGetSoundWithURL(PapyrusObjectView objectView, Uri url) {
        return getSoundWithURL(url);
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForObjectView(PapyrusObjectView objectView) {
        return getResourceLoader();
    }

    @Override
    public PapyrusFontLoader getFontLoaderForObjectView(PapyrusObjectView objectView) {
        return getFontLoader();
    }

    @Override
    public HashMap<String, String> getEnvironmentForObjectView(PapyrusObjectView objectView) {
        return (mDelegate != null) ? mDelegate.getEnvironmentForSbmlView(this) : null;
    }

    @Override
    public PapyrusObjectView objectViewGetObjectViewForIdentifier(PapyrusObjectView objectView, String identifier) {
        // With a delegate the search scope is whatever the delegate covers; without one, only this
        // view and its nested views are searched. The group, owner and sbml-view lookups below
        // follow the same rule.
        return (mDelegate != null) ? mDelegate.sbmlViewGetObjectViewForIdentifier(this, identifier) : getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> objectViewGetObjectViewsForGroup(PapyrusObjectView objectView, String group) {
        return (mDelegate != null) ? mDelegate.sbmlViewGetObjectViewsForGroup(this, group) : getObjectViewsForGroup(group);
    }

    @Override
    public ArrayList<PapyrusObjectView> objectViewGetObjectViewsForOwner(PapyrusObjectView objectView, String owner) {
        return (mDelegate != null) ? mDelegate.sbmlViewGetObjectViewsForOwner(this, owner) : getObjectViewsForOwner(owner);
    }

    @Override
    public PapyrusSbmlView objectViewGetSbmlViewForIdentifier(PapyrusObjectView objectView, String identifier) {
        return (mDelegate != null) ? mDelegate.sbmlViewGetSbmlViewForIdentifier(this, identifier) : getSbmlViewForIdentifier(identifier);
    }

    @Override
    public void objectViewHideSectionForIdentifier(PapyrusObjectView objectView, String identifier) {
        // Object views can hide or show page sections; the next draw reflects the change.
        hideSectionForIdentifier(identifier);
    }

    @Override
    public void objectViewShowSectionForIdentifier(PapyrusObjectView objectView, String identifier) {
        showSectionForIdentifier(identifier);
    }

    @Override
    public PapyrusInputMark objectViewGetInputMarkForObject(PapyrusObjectView view, PapyrusObject object) {
        return (mDelegate != null) ? mDelegate.sbmlViewGetInputMarkForObject(this, object) : null;
    }

    @Override
    public PapyrusInputMark objectViewGetInputMarkForIdentifier(PapyrusObjectView view, String identifier) {
        return (mDelegate != null) ? mDelegate.sbmlViewGetInputMarkForIdentifier(this, identifier) : null;
    }

    @Override
    public int getCurrentPageForObjectView(PapyrusObjectView view) {
        // Always reports page 0.
        return 0;
    }

    @Override
    public boolean needsBackgroundLoadingForObjectView(PapyrusObjectView view) {
        return (mDelegate != null) ? mDelegate.needsBackgroundLoadingForSbmlView(this) : false;
    }

    @Override
    public PapyrusMediaRelayServer objectViewGetMediaRelayServerForBasePath(PapyrusObjectView view, String basePath) {
        return (mDelegate != null) ? mDelegate.sbmlViewGetMediaRelayServerForBasePath(this, basePath) : null;
    }

    // Internal helper events

    public Number getSoundWithURL(Uri url) {
        // Null without a delegate, so callers must allow a missing sound.
        return (mDelegate != null) ? mDelegate.sbmlViewGetSoundWithURL(this, url) : null;
    }

    public void playSound(Number sound) {
        if (mDelegate != null) mDelegate.sbmlViewPlaySound(this, sound);
    }

    // Tab Bar View Events

    @Override
    public void tabBarViewDidSelectItemForIdentifier(PapyrusTabBarView tabBarView, String identifier) {
        if (mDelegate != null) mDelegate.sbmlViewDidSelectItemForTabBarViewWithIdentifier(this, tabBarView, identifier);
    }

    // Input Handler Events

    @Override
    public void inputHandlerDidPairForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> objects) {
        if (mDelegate != null) mDelegate.sbmlViewDidPairForObjects(this, objects);
    }

    @Override
    public void inputHandlerDidFailToPairForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> objects) {
        if (mDelegate != null) mDelegate.sbmlViewDidFailToPairForObjects(this, objects);
    }

    @Override
    public void inputHandlerDidAnswerForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> objects, boolean correct) {
        if (mDelegate != null) mDelegate.sbmlViewDidAnswerForObjects(this, objects, correct);
    }

    @Override
    public ArrayList<PapyrusObject> inputHandlerGetObjectsForPair(PapyrusInputHandler inputHandler, String pair) {
        // Pair and group lookups from the input handler include objects in nested views.
        return getObjectsForPair(pair);
    }

    @Override
    public ArrayList<PapyrusObject> inputHandlerGetObjectsForGroup(PapyrusInputHandler inputHandler, String group) {
        return getObjectsForGroup(group);
    }

}
