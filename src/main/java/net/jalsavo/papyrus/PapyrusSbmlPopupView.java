/*
 * Hosts one SBML scroll view inside a book popup and acts as its delegate, answering most requests
 * from the owner page's book or from the book view that contains that page. Loading is deferred:
 * loadSectionForIdentifier and loadContentOfFileNamed queue their work through
 * performBlockWhenLayoutDone, which runs it at the first layoutSubviews, or at once if layout has
 * already happened. Activation, deactivation and theming are passed down to the SBML view after
 * the popup handles them itself. Many callbacks that an object-view host forwards are empty or
 * return null here, so a popup does not lock scrolling, play sounds, fire actions or run scripts.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusSbmlPopupView extends PapyrusBookPopupView implements PapyrusSbmlView.Delegate {
    /**
     * Inflates the tablet or phone layout depending on the device and casts the result, so each
     * layout's root must be a PapyrusSbmlPopupView. The owner page is set before returning, and
     * the delegate methods below dereference it through getOwner.
     */
    public static PapyrusSbmlPopupView loadFromXmlWithOwner(PapyrusPageView owner) {
        String xmlName = BaseKit.isTablet() ? "sbmlpopupview_tablet" : "sbmlpopupview_phone";
        PapyrusSbmlPopupView popupView = (PapyrusSbmlPopupView)BaseKit.loadFromXml(xmlName);
        popupView.setOwner(owner);
        return popupView;
    }

    public PapyrusSbmlPopupView(Context context) {
        super(context);
    }

    public PapyrusSbmlPopupView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public PapyrusSbmlPopupView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public PapyrusSbmlPopupView(Context context, Rect frame) {
        super(context, frame);
    }

    /* Delegate */

    public interface Delegate extends PapyrusBookPopupView.Delegate {
    }

    /**
     * Narrows the accepted type to this class's Delegate; getDelegate casts on the assumption that
     * only this type was stored.
     */
    public void setDelegate(Delegate delegate) {
        super.setDelegate(delegate);
    }

    @Override
    public Delegate getDelegate() {
        return (Delegate)super.getDelegate();
    }

    /* Properties */

    private PapyrusSbmlScrollView mSbmlView;
    /**
     * Must be set before initSubviews runs, because that method calls setDelegate on it without a
     * null check.
     */
    public void setSbmlView(PapyrusSbmlScrollView sbmlView) {
        mSbmlView = sbmlView;
    }

    public PapyrusSbmlScrollView getSbmlView() {
        return mSbmlView;
    }

    /* XML */

    @Override
    public void onCreateView(AttributeSet attributeSet) {
        // A null attribute set means the view was built in code rather than inflated, so the popup
        // creates its own SBML scroll view. When the view is inflated, the SBML view has to be
        // supplied through setSbmlView.
        super.onCreateView(attributeSet);
        if (attributeSet == null) {
            setSbmlView(new PapyrusSbmlScrollView(getContext()));
        }
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        enableGlobalLayout();
    }

    @Override
    public void initSubviews() {
        // Registers the popup as the SBML view's delegate, so every callback below is answered by
        // this instance.
        super.initSubviews();
        mSbmlView.setDelegate(this);
    }

    /* Layout */

    private Runnable mLayoutHandler;
    /**
     * Becomes true after the first layoutSubviews and never goes back to false, so later loads
     * skip the queue.
     */
    private boolean mLayoutDone;

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();

        // The pending handler is cleared after it runs, so it fires only once even though layout
        // runs repeatedly.
        if (mLayoutHandler != null) {
            mLayoutHandler.run();
            mLayoutHandler = null;
        }
        mLayoutDone = true;
    }

    /**
     * Only one pending block is held, so a second call before the first layout replaces the first.
     * Example: loadSectionForIdentifier followed by loadContentOfFileNamed, both before layout,
     * leaves only the file load to run. After layout, the block runs synchronously on the caller's
     * thread.
     */
    public void performBlockWhenLayoutDone(Runnable layoutHandler) {
        if (mLayoutDone) {
            layoutHandler.run();
        }
        else {
            mLayoutHandler = layoutHandler;
        }
    }

    /* Lifecycle */

    @Override
    public void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        super.applyTheme(theme, orientation);
        // The SBML view gets the same theme as the popup, after the popup itself is
        // themed.
        mSbmlView.setTheme(theme);
    }

    /**
     * Objects in the SBML view are activated only after the popup's own activation, and
     * deactivated only after the popup's own deactivation.
     */
    @Override
    public void didActivate() {
        super.didActivate();
        mSbmlView.activateObjects();
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();
        mSbmlView.deactivateObjects();
    }

    /**
     * getOwner().getBook() is evaluated when the block runs, not when it is queued.
     */
    public void loadSectionForIdentifier(String identifier) {
        performBlockWhenLayoutDone(new Runnable() {
            @Override
            public void run() {
                mSbmlView.loadSectionForIdentifier(identifier, getOwner().getBook());
            }
        });
    }

    public void loadContentOfFileNamed(String sbmlName, HashMap<String, String> metadata, HashMap<String, String> variables) {
        performBlockWhenLayoutDone(new Runnable() {
            @Override
            public void run() {
                mSbmlView.loadContentsOfFileNamed(sbmlName, metadata, variables);
            }
        });
    }

    /* PapyrusSbmlView.Delegate */

    @Override
    public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView) {
        // Popup content is always loaded in the foreground, and no environment, web process pool
        // or script context is provided.
        return false;
    }

    @Override
    public Number sbmlViewGetSoundWithURL(PapyrusSbmlView sbmlView, Uri url) {
        return null;
    }

    /**
     * Input marks, the resource loader and the font loader come from the book of the owner page.
     */
    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return getOwner().getBook().getInputMarkForIdentifier(identifier);
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return getOwner().getBook().getInputMarkForObject(object);
    }

    @Override
    public void sbmlViewPlaySound(PapyrusSbmlView sbmlView, Number sound) {
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return getOwner().getBook().getResourceLoader();
    }

    @Override
    public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return getOwner().getBook().getFontLoader();
    }

    @Override
    public BKWebProcessPool getWebProcessPoolForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    /**
     * Always reports portrait, regardless of the device's orientation.
     */
    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        return false;
    }

    @Override
    public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(PapyrusSbmlView sbmlView, String basePath) {
        // The book's resource loader is cast to PapyrusBookResourceLoader, so this requires that
        // the book use that loader type.
        return ((PapyrusBookResourceLoader) getOwner().getBook().getResourceLoader()).getMediaRelayServerForBasePath(basePath);
    }

    /**
     * When the owner page has no containing book view, no input handler is returned, and queued
     * operations and control, button and checkbox events are dropped.
     */
    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        PapyrusBookView bookView = getOwner().getContainingBookView();
        return bookView != null ? bookView.getInputHandler() : null;
    }

    @Override
    public BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable block) {
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null) {
            bookView.addOperation(block);
        }
    }

    /**
     * The requesting SBML view builds the object view from its stock objects, with this popup
     * passed as delegate, rather than asking an outer host.
     */
    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper) {
        return sbmlView.createViewForStockObject(object, this, helper);
    }

    /**
     * Owner and group lookups here go to the popup's own SBML view rather than the sbmlView
     * argument.
     */
    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String identifier) {
        return mSbmlView.getObjectViewsForOwner(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String identifier) {
        return mSbmlView.getObjectViewsForGroup(identifier);
    }

    /**
     * No SBML view is resolved by identifier from within a popup.
     */
    @Override
    public PapyrusSbmlView sbmlViewGetSbmlViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    /**
     * No outer scroll view is reported, and the touch and drag callbacks below leave scrolling
     * untouched.
     */
    @Override
    public UIScrollView sbmlViewGetOuterScrollView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        // Uses the application's root view controller instead of asking a delegate.
        return UIViewController.getRootViewController();
    }

    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    /**
     * Control state changes are reported to the book view as if they came from the owner page;
     * button presses and checkbox presses below are handled the same way.
     */
    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl inputControl, PapyrusObject inputObject) {
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null) {
            bookView.pageViewDidChangeStateForControl(getOwner(), inputControl, inputObject);
        }
    }

    @Override
    public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sbmlView, PapyrusTabBarView tabBarView, String identifier) {
    }

    @Override
    public void sbmlViewWillStartDraggingForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidFinishDraggingForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView, boolean cancelled) {
    }

    @Override
    public void sbmlViewWillStartTouchingForControl(PapyrusSbmlView sbmlView, PapyrusInputControl inputControl) {
    }

    @Override
    public void sbmlViewDidFinishTouchingForControl(PapyrusSbmlView sbmlView, PapyrusInputControl inputControl, boolean isCancelled) {
    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject inputObject) {
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null) {
            bookView.pageViewDidPressButton(getOwner(), button, inputObject);
        }
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects) {
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null) {
            bookView.pageViewDidPressCheckBox(getOwner(), checkBox, objects);
        }
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> pair) {
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> pair) {
    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean correct) {
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    /**
     * Requests to bring to front, fire actions, save or restore state, run scripts, and freeze or
     * unfreeze are all ignored inside a popup.
     */
    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String type, PapyrusActionParams params) {
    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String formName, HashMap<String, Object> params) {
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, HashMap<String, Object> params) {
    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {
    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {
    }
}
