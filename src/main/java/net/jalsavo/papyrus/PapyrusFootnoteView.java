/*
 * Shows one footnote section of a PapyrusBook inside a PapyrusSbmlScrollView and serves as that
 * view's delegate. setNoteIdentifier loads the section, setTheme restyles it and getContentSize
 * reports how much room it needs. Resource and font loaders are borrowed from the book. Actions,
 * control state changes and button or check box presses go to the book view containing the owner
 * page view, as if that page view had raised them. Most other callbacks answer null or do nothing,
 * so there is no tab bar, sound, dragging or pairing handling here. setOwner must be called before
 * any callback that reaches getOwner() or mOwner, since those dereference it without a check.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusFootnoteView extends BKView implements
        PapyrusSbmlView.Delegate {

    /**
     * setNoteIdentifier skips loading when the book is null.
     */
    public PapyrusFootnoteView(Context context, Rect rect, PapyrusBook book) {
        super(context, rect);
        mBook = book;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        setBackgroundColor(0);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Subviews
        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        // The sbml view fills the bounds and resizes with this view; this view is its delegate, so
        // every callback below arrives here.
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(0);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public void release() {
        super.release();

        // Subviews
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    /**
     * Activation and deactivation are relayed to the sbml view unchanged.
     */
    public void activateObjects() {
        mSbmlView.activateObjects();
    }

    public void deactivateObjects() {
        mSbmlView.deactivateObjects();
    }

    public void setOwner(PapyrusPageView owner) {
        mOwner = owner;
    }

    public PapyrusPageView getOwner() {
        return mOwner;
    }

    public void setNoteIdentifier(String noteIdentifier) {
        mNoteIdentifier = noteIdentifier;

        // The identifier is stored either way, but loading needs both a book and an identifier.
        if (mBook != null && noteIdentifier != null)
            mSbmlView.loadSectionForIdentifier(noteIdentifier, mBook, "footnote");
    }

    public void setTheme(PapyrusPageView.PapyrusPageViewTheme theme) {
        PapyrusThemeData sharedThemeData = PapyrusThemeData.getSharedData();
        String themeName = PapyrusPageView.getNameForTheme(theme);

        // The theme enum is turned into its name once; the container takes that theme's menu color
        // from the shared theme data, and the sbml view is restyled by the same name.
        setBackgroundColor(sharedThemeData.getMenuColorForTheme(0, themeName));
        mSbmlView.setTheme(themeName);
    }

    public Size getContentSize() {
        // Reports the loaded section's content size from the sbml view, so a caller can size this
        // view to fit the footnote.
        return mSbmlView.getContentSize();
    }

    /*
     * PapyrusSbmlView.Delegate
     */

    /*
     * SBML section related delegate methods.
     */

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
    }

    /*
     * Environment related delegate methods
     */

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(
            PapyrusSbmlView sbmlView) {
        PapyrusBookView bookView = getOwner().getContainingBookView();
        // Input goes to the containing book view's handler; with no book view the sbml view gets
        // null.
        return bookView != null ? bookView.getInputHandler() : null;
    }

    @Override
    public BKWebProcessPool getWebProcessPoolForSbmlView(
            PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(
            PapyrusSbmlView sbmlView) {
        return null; // No tab bar items for footnote.
    }

    @Override
    public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(
            PapyrusSbmlView sbmlView, PapyrusTabBarView tabBarView,
            String itemIdentifier) {
        // No tab bar for footnote view.
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(
            PapyrusSbmlView sbmlView) {
        // Footnote content shares the book's resource and font loaders, so mBook must be non-null
        // once the sbml view asks for them.
        return mBook.getResourceLoader(); // NOTE: Borrow from the containing book.
    }

    @Override
    public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return mBook.getFontLoader(); // NOTE: Borrow from the containing book.
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(
            PapyrusSbmlView sbmlView) {
        // No extra environment values are supplied for footnote content.
        return null;
    }

    @Override
    public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView) {
        // The footnote section is loaded without background loading.
        return false;
    }

    @Override
    public BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView sbmlView) {
        // No script context is supplied, and both script request callbacks below are empty.
        return null;
    }

    @Override
    public UIViewController getRootViewControllerForSbmlView(
            PapyrusSbmlView sbmlView) {
        return UIViewController.getRootViewController();
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        return false; // LATER: Returns appropriate value.
    }

    @Override
    public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(
            PapyrusSbmlView sbmlView, String basePath) {
        return null; // LATER: Returns appropriate relay server.
    }

    @Override
    public UIScrollView sbmlViewGetOuterScrollView(PapyrusSbmlView sbmlView) {
        return null; // Not needed.
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(
            PapyrusSbmlView sbmlView, String identifier) {
        // Input marks come from the owner page view's book rather than from mBook.
        return mOwner.getBook().getInputMarkForIdentifier(identifier);
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action,
            PapyrusActionParams params) {
        PapyrusPageView pageView = getOwner();
        PapyrusBookView bookView = getOwner().getContainingBookView();
        // A new dispatcher is built for each action, with the owner page view as its view and this
        // footnote's frame as its rect; the action reaches the book view's delegate only when a
        // containing book view exists.
        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(pageView); // TODO: Set appropriate view and rect here.
        dispatcher.setRect(getFrame());

        if (bookView != null)
            bookView.getDelegate().bookViewDidFireAction(bookView, action, dispatcher, params);
    }

    /*
     * Input object related delegate methods
     */

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(
            PapyrusSbmlView sbmlView, PapyrusObject object) {
        // Resolved through the owner's book, like the identifier lookup above.
        return mOwner.getBook().getInputMarkForObject(object);
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView,
            String scriptName, String handlerName,
            HashMap<String, Object> script) {
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView,
            String funcName, HashMap<String, Object> funcDecl) {
    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable op) {
        // TODO: Implement OR Suppress this call completely
    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(
            PapyrusSbmlView sbmlView) {
    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(
            PapyrusSbmlView sbmlView, String message) {
    }

    /**
     * Return the view for the object, created as a stock object view.
     *
     * @param sbmlView
     * @param object
     *                    Information of the object, such as type or name.
     * @param objectHelper
     *                    Helper for creating the object view.
     * @return The object view populated with the appropriate content.
     */
    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(
            PapyrusSbmlView sbmlView, PapyrusObject object,
            PapyrusObjectHelper objectHelper) {
        return sbmlView.createViewForStockObject(object, this, objectHelper);
    }

    @Override
    public void sbmlViewWillStartTouchingForControl(PapyrusSbmlView sbmlView,
            PapyrusInputControl control) {
    }

    @Override
    public void sbmlViewDidFinishTouchingForControl(PapyrusSbmlView sbmlView,
            PapyrusInputControl control, boolean touchEnded) {
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView,
            PapyrusInputControl inputControl, PapyrusObject object) {
        // State changes are reported as coming from the owner page view; without a containing book
        // view they are dropped.
        PapyrusBookView bookView = getOwner().getContainingBookView();

        if (bookView != null)
            bookView.pageViewDidChangeStateForControl(getOwner(), inputControl, object);
    }

    @Override
    public void sbmlViewDidFinishDraggingForObjectView(
            PapyrusSbmlView sbmlView, PapyrusObjectView objectView,
            boolean cancelled) {
        // LATER: Not supported.
    }

    @Override
    public void sbmlViewWillStartDraggingForObjectView(
            PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        // LATER: Not supported.
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(
            PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        // LATER: Not supported.
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView,
            PapyrusObjectView objectView) {
        // LATER: Not supported.
    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(
            PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        // Do nothing.
    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(
            PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        // Do nothing.
    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(
            PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        // LATER: Not supported.
    }

    @Override
    public Number sbmlViewGetSoundWithURL(PapyrusSbmlView sbmlView, Uri audioURL) {
        return null; // No special sound implementation for footnote.
    }

    @Override
    public void sbmlViewPlaySound(PapyrusSbmlView sbmlView, Number soundID) {
        // No special sound implementation for footnote.
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView,
            ArrayList<PapyrusObject> objectGroup) {
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView,
            ArrayList<PapyrusObject> objectGroup) {
    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView,
            ArrayList<PapyrusObject> objectGroup, boolean correct) {
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(
            PapyrusSbmlView sbmlView, String groupIdentifier) {
        // Lookups of other object views and sbml views by group, owner or identifier all answer
        // null.
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(
            PapyrusSbmlView sbmlView, String ownerIdentifier) {
        return null;
    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(
            PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public PapyrusSbmlView sbmlViewGetSbmlViewForIdentifier(
            PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView,
            PapyrusButton button, PapyrusObject object) {
        // Button and check box presses follow the same path as control state changes and are
        // attributed to the owner page view.
        PapyrusBookView bookView = getOwner().getContainingBookView();

        if (bookView != null)
            bookView.pageViewDidPressButton(getOwner(), button, object);
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView,
            PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objectGroup) {
        PapyrusBookView bookView = getOwner().getContainingBookView();

        if (bookView != null)
            bookView.pageViewDidPressCheckBox(getOwner(), checkBox, objectGroup);
    }

    private PapyrusBook mBook;
    private String mNoteIdentifier;
    /**
     * Created in initSubviews; release, loading, theming, sizing and activation all dereference
     * it.
     */
    private PapyrusSbmlScrollView mSbmlView;
    /**
     * The page view this footnote belongs to; it is the route to the containing book view and to
     * the book used for input marks.
     */
    private PapyrusPageView mOwner;
}
