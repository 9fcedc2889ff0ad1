/*
 * Store view hosted inside a ShowcaseObjectView. Actions aimed at the owner go to it, and view
 * lookups try the owner's cache first. The owner's environment and template variables are merged
 * over this view's own. The owner's display-unit entries go on top of those, unless the unit is
 * null or transient. mOwner is read without a null check, so setOwner must run before actions fire
 * or values are built.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.store.DisplayUnit;

public class ShowcaseBaseView extends StoreBaseView {

    /**
     * Typed copy of the owner given to setOwner, so the owner's showcase methods can be called.
     */
    private ShowcaseObjectView mOwner;

    public ShowcaseBaseView(Context context) {
        super(context);
    }

    public ShowcaseBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShowcaseBaseView(Context context, Rect rect) {
        super(context, rect);
    }

    //----------------------------------------------------------------------------
    @Override
    public void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        // Routes to the owner only when target is "owner" and owner is missing or "self". For
        // example, target "owner" with owner "list" still goes to the superclass.
        String target = params.valueForProperty("target");
        if ( target != null && target.equals("owner") ) {
            String owner = params.valueForProperty("owner");
            if ( owner == null || owner.equals("self") ) {
                mOwner.performAction(action, params);
            }else {
                super.didFireAction(action, dispatcher, params);
            }
        }else {
            super.didFireAction(action, dispatcher, params);
        }
    }

    //----------------------------------------------------------------------------
    @Override
    public PapyrusObjectView getCachedViewForObject(PapyrusObject obj, PapyrusObjectHelper dlg) {
        // The owner's cache wins; this view's own cache is used only when the owner has nothing.
        PapyrusObjectView view = getOwner().getCachedViewForObject(obj, dlg);
        if ( view != null )
            return view;
        return super.getCachedViewForObject(obj, dlg);
    }

    //----------------------------------------------------------------------------
    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String,String> environment = super.getEnvironment();
        DisplayUnit displayUnit = getDisplayUnit();
        // putAll overwrites, so a later source wins. A key set by the superclass, then by the
        // owner, then for the display unit ends with the display-unit value.
        environment.putAll(mOwner.getEnvironment());
        if ( displayUnit != null && displayUnit != DisplayUnit.getTransient() )
            environment.putAll(mOwner.getEnvironmentForDisplayUnit(displayUnit));
        return environment;
    }

    //----------------------------------------------------------------------------
    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String,String> local = super.getTemplateVariables();
        DisplayUnit displayUnit = getDisplayUnit();
        local.putAll(mOwner.getTemplateVariables());
        if ( displayUnit != null && displayUnit != DisplayUnit.getTransient() )
            local.putAll(mOwner.getTemplateVariablesForDisplayUnit(displayUnit));
        return local;
    }

    //----------------------------------------------------------------------------
    @Override
    public ShowcaseObjectView getOwner() {
        return mOwner;
    }

    public void setOwner(ShowcaseObjectView owner) {
        // The superclass also gets the owner, so its own owner handling sees the same object.
        super.setOwner(owner);
        mOwner = owner;
    }
}
