/*
 * Base for pane views owned by a PanesObjectView. It keeps a typed owner reference and routes
 * actions aimed at the owner back to it. It layers the owner's environment and template variables
 * over the store view's own, adding per-display-unit values when a non-transient unit is set.
 * getEnvironment, getTemplateVariables and owner-targeted actions dereference mOwner, so setOwner
 * must run before them.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PanesBaseView extends StoreBaseView {

    private PanesObjectView mOwner;

    public PanesBaseView(Context context) {
        super(context);
    }

    public PanesBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public PanesBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanesBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void didFireAction(String identifier, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        // Only an action with target "owner" and an owner of null or "self" goes to mOwner. Any
        // other owner name, or any other target, falls back to the store view's dispatch.
        if (target != null && target.equals("owner")) {
            String owner = params.valueForProperty("owner");
            if (owner == null || owner.equals("self"))
                mOwner.performAction(identifier, params);
            else
                super.didFireAction(identifier, actionDispatcher, params);
        } else {
            super.didFireAction(identifier, actionDispatcher, params);
        }
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> env = super.getEnvironment();
        DisplayUnit displayUnit = getDisplayUnit();
        // The putAll order sets precedence: base values, then owner values, then display-unit
        // values. A key present in all three ends up with the display-unit value; the same holds
        // in getTemplateVariables.
        env.putAll(mOwner.getEnvironment());
        if (displayUnit != null && displayUnit != DisplayUnit.getTransient())
            env.putAll(mOwner.getEnvironmentForDisplayUnit(displayUnit));
        return env;
    }

    @Override
    public PanesObjectView getOwner() {
        return mOwner;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        DisplayUnit displayUnit = getDisplayUnit();
        variables.putAll(mOwner.getTemplateVariables());
        if (displayUnit != null && displayUnit != DisplayUnit.getTransient())
            variables.putAll(mOwner.getTemplateVariablesForDisplayUnit(displayUnit));
        return variables;
    }

    public void setOwner(PanesObjectView owner) {
        super.setOwner(owner);
        // Cached with its concrete type so getOwner can return a PanesObjectView rather than the
        // base owner type.
        mOwner = owner;
    }

}
