/*
 * Adapts a page object view to act as delegate for the SBML views it hosts. Most delegate
 * callbacks are relayed to this view's own delegate, with this object view named as the source, so
 * requests from nested SBML content reach the outer handlers in one hop. getSbmlViews supplies the
 * children that the identifier lookups and scriptFormForIdentifier search in order, and the first
 * hit wins. The touch and drag callbacks share mLastScrollEnabled to suspend the inner scroll view
 * during a gesture and restore it afterwards, which relies on each start being followed by its
 * matching finish.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusSbmlObjectView extends PapyrusObjectView implements PapyrusSbmlView.Delegate {
    /**
     * Scroll-enabled state of the inner scroll view, recorded when a touch or drag starts. The
     * finish callbacks re-enable scrolling only if this is true, then reset it to false. Touch and
     * drag write the same field, so only one gesture's saved state is held at a time.
     */
    protected boolean mLastScrollEnabled;

    public PapyrusSbmlObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Returns a new empty list on each call. As written, the two identifier lookups and
     * scriptFormForIdentifier therefore iterate over nothing and return null; they find results
     * only when this method yields the hosted SBML views.
     */
    public ArrayList<PapyrusSbmlView> getSbmlViews() {
        return new ArrayList<>();
    }

    /**
     * Asks each SBML view in the order getSbmlViews lists them and returns the first non-null
     * match. Returns null when no view knows the identifier or the list is empty.
     */
    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        for (PapyrusSbmlView sbmlView : getSbmlViews()) {
            PapyrusObjectView objectView = sbmlView.getObjectViewForIdentifier(identifier);
            if (objectView != null) {
                return objectView;
            }
        }
        return null;
    }

    /**
     * Same first-match search as getObjectViewForIdentifier, but each child's own
     * getSbmlViewForIdentifier is asked instead.
     */
    @Override
    public PapyrusSbmlView getSbmlViewForIdentifier(String identifier) {
        for (PapyrusSbmlView sbmlView : getSbmlViews()) {
            PapyrusSbmlView found = sbmlView.getSbmlViewForIdentifier(identifier);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /* PapyrusSbmlView.Delegate */

    @Override
    public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView) {
        // This view's delegate decides background loading for the object view as a whole, so every
        // hosted SBML view gets the same answer. A delegate must be set before this is called,
        // because it is dereferenced directly.
        return getDelegate().needsBackgroundLoadingForObjectView(this);
    }

    /**
     * Sounds are not resolved here: the lookup returns null, and sbmlViewPlaySound below ignores
     * its argument.
     */
    @Override
    public Number sbmlViewGetSoundWithURL(PapyrusSbmlView sbmlView, Uri url) {
        return null;
    }

    /**
     * Input marks are looked up by the outer delegate under this object view, so the requesting
     * SBML view's identity is not passed on.
     */
    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return getDelegate().objectViewGetInputMarkForIdentifier(this, identifier);
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return getDelegate().objectViewGetInputMarkForObject(this, object);
    }

    @Override
    public void sbmlViewPlaySound(PapyrusSbmlView sbmlView, Number sound) {
    }

    /**
     * The environment, resource loader, font loader and media relay server all come from the outer
     * delegate keyed by this object view, so all hosted SBML views share what it returns.
     */
    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return getDelegate().getEnvironmentForObjectView(this);
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return getDelegate().getResourceLoaderForObjectView(this);
    }

    @Override
    public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return getDelegate().getFontLoaderForObjectView(this);
    }

    @Override
    public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(PapyrusSbmlView sbmlView, String basePath) {
        return getDelegate().objectViewGetMediaRelayServerForBasePath(this, basePath);
    }

    /**
     * Returns null instead of calling through when no delegate is set. The script context getter
     * and each forwarding notification below use the same guard.
     */
    @Override
    public BKWebProcessPool getWebProcessPoolForSbmlView(PapyrusSbmlView sbmlView) {
        return getDelegate() != null ? getDelegate().getWebProcessPoolForObjectView(this) : null;
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        return getDelegate().objectViewIsInLandscape(this);
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        return getDelegate().getInputHandlerForObjectView(this);
    }

    @Override
    public BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView sbmlView) {
        return getDelegate() != null ? getDelegate().getScriptContextForObjectView(this) : null;
    }

    /**
     * When no delegate is set, the block is dropped and never runs.
     */
    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable block) {
        if (getDelegate() != null) {
            getDelegate().objectViewAddOperation(this, block);
        }
    }

    /**
     * The originating SBML view is appended as the last argument, so the delegate learns both that
     * the request came through this object view and which nested view asked.
     */
    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper) {
        return getDelegate().objectViewCreateViewForObject(this, object, helper, sbmlView);
    }

    /**
     * This lookup goes to the outer delegate, whereas getObjectViewForIdentifier above searches
     * only this view's own SBML children.
     */
    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return getDelegate().objectViewGetObjectViewForIdentifier(this, identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String identifier) {
        return getDelegate().objectViewGetObjectViewsForOwner(this, identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String identifier) {
        return getDelegate().objectViewGetObjectViewsForGroup(this, identifier);
    }

    @Override
    public PapyrusSbmlView sbmlViewGetSbmlViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return getDelegate().objectViewGetSbmlViewForIdentifier(this, identifier);
    }

    /**
     * Hands back this view's inner scroll view, so a hosted SBML view treats it as its outer
     * scroller. The touch and drag handlers below treat a null result as nothing to lock.
     */
    @Override
    public UIScrollView sbmlViewGetOuterScrollView(PapyrusSbmlView sbmlView) {
        return getInnerScrollView();
    }

    @Override
    public UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        return getDelegate().getRootViewControllerForObjectView(this);
    }

    /**
     * No tab bar items are offered, and tab selection below is ignored.
     */
    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl inputControl, PapyrusObject object) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidChangeStateForControl(this, inputControl, object);
        }
    }

    @Override
    public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sbmlView, PapyrusTabBarView tabBarView, String identifier) {
    }

    /**
     * Example: if scrolling was on, this stores true and turns scrolling off, and the matching
     * finish turns it back on. If scrolling was already off, false is stored and the finish leaves
     * it off. When there is no inner scroll view, nothing is recorded.
     */
    @Override
    public void sbmlViewWillStartTouchingForControl(PapyrusSbmlView sbmlView, PapyrusInputControl inputControl) {
        UIScrollView scrollView = getInnerScrollView();
        if (scrollView != null) {
            mLastScrollEnabled = scrollView.isScrollEnabled();
            scrollView.setScrollEnabled(false);
        }
    }

    /**
     * The field is reset to false even when there is no scroll view, so a finish without a
     * preceding start never re-enables scrolling.
     */
    @Override
    public void sbmlViewDidFinishTouchingForControl(PapyrusSbmlView sbmlView, PapyrusInputControl inputControl, boolean isCancelled) {
        UIScrollView scrollView = getInnerScrollView();
        if (scrollView != null) {
            if (mLastScrollEnabled) {
                scrollView.setScrollEnabled(true);
            }
        }
        mLastScrollEnabled = false;
    }

    /**
     * Dragging an object view locks scrolling in the same way as touching a control, using the
     * same saved flag.
     */
    @Override
    public void sbmlViewWillStartDraggingForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        UIScrollView scrollView = getInnerScrollView();
        if (scrollView != null) {
            mLastScrollEnabled = scrollView.isScrollEnabled();
            scrollView.setScrollEnabled(false);
        }
    }

    @Override
    public void sbmlViewDidFinishDraggingForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView, boolean cancelled) {
        UIScrollView scrollView = getInnerScrollView();
        if (scrollView != null) {
            if (mLastScrollEnabled) {
                scrollView.setScrollEnabled(true);
            }
        }
        mLastScrollEnabled = false;
    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidPressButton(this, button, object);
        }
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidPressCheckBox(this, checkBox, objects);
        }
    }

    /**
     * Pairing, answer, load-finished and maximize/restore callbacks are accepted and ignored at
     * this level.
     */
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

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String actionType, PapyrusActionParams actionParams) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidFireAction(this, actionType, actionParams);
        }
    }

    /**
     * This request and the save and restore requests below pass only the object view to the
     * delegate, not this container.
     */
    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToBringToTopmost(objectView);
        }
    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToSaveState(objectView);
        }
    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToRestoreState(objectView);
        }
    }

    /**
     * Two overloads exist: this one carries a form name along with the script name and parameters,
     * and the next omits it. Each goes to the matching overload on the delegate.
     */
    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String scriptName, String formName, HashMap<String, Object> params) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToPerformScript(this, scriptName, formName, params);
        }
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String scriptName, HashMap<String, Object> params) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToPerformScript(this, scriptName, params);
        }
    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToFreezeWithMessage(this, message);
        }
    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToUnfreeze(this);
        }
    }

    /**
     * Walks the SBML views in order and answers from the first whose form data for the identifier
     * is non-null. With a non-null key, the string that NSDictionary.getStringForKey reads under
     * that key is returned; with a null key, the whole form map is returned. Returns null when no
     * view has form data for the identifier.
     */
    @Override
    public Object scriptFormForIdentifier(BKScriptContext context, String identifier, String key) {
        for (PapyrusSbmlView sbmlView : getSbmlViews()) {
            HashMap<String, Object> formData = sbmlView.getFormDataForIdentifier(identifier);
            if (formData != null) {
                if (key != null) {
                    return NSDictionary.getStringForKey(formData, key);
                }
                else {
                    return formData;
                }
            }
        }
        return null;
    }
}
