/*
 * A store view owned by a CardObjectView that merges the owner's environment and template
 * variables into its own. It adds the owner's values for its own display unit when that unit is
 * present and is not the shared transient unit. Actions targeted at "owner" are routed to the
 * owner's performAction unless another owner is named. setOwner must run before the environment or
 * template variables are read, since both dereference the owner.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.store.DisplayUnit;

public class CardBaseView extends StoreBaseView {
    /**
     * Kept alongside the superclass owner so getOwner can return the CardObjectView type.
     */
    private CardObjectView mOwner;

    public CardBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CardBaseView(Context context) {
        super(context);
    }

    public CardBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    //----------------------------------------------------------------------------

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        DisplayUnit displayUnit = getDisplayUnit();
        // Merged after the view's own entries and before the per-unit entries, so on duplicate
        // keys the owner overrides the view and per-unit values override both.
        environment.putAll(mOwner.getEnvironment());
        // The shared transient unit carries no day data, so per-unit values are merged only for a
        // real unit.
        if (displayUnit != null && displayUnit != DisplayUnit.getTransient()) {
            environment.putAll(mOwner.getEnvironmentForDisplayUnit(displayUnit));
        }
        return environment;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> templateVariables = super.getTemplateVariables();
        DisplayUnit displayUnit = getDisplayUnit();
        templateVariables.putAll(mOwner.getTemplateVariables());
        if (displayUnit != null && displayUnit != DisplayUnit.getTransient()) {
            templateVariables.putAll(mOwner.getTemplateVariablesForDisplayUnit(displayUnit));
        }
        return templateVariables;
    }

    @Override
    public CardObjectView getOwner() {
        return mOwner;
    }

    public void setOwner(CardObjectView owner) {
        // Setting both the superclass owner and this field keeps the inherited behaviour and
        // getOwner pointing at the same object.
        super.setOwner(owner);
        mOwner = owner;
    }

    @Override
    public void didFireAction(String actionName, PapyrusActionDispatcher dispatcher, PapyrusActionParams actionParams) {
        String target = actionParams.valueForProperty("target");
        // With target "owner", a missing owner or "self" sends the action to this card's owner; a
        // named other owner, or any other target, goes to the superclass dispatch.
        if (target != null && target.equals("owner")) {
            String owner = actionParams.valueForProperty("owner");
            if (owner != null && !owner.equals("self")) {
                super.didFireAction(actionName, dispatcher, actionParams);
            }
            else {
                mOwner.performAction(actionName, actionParams);
            }
        }
        else {
            super.didFireAction(actionName, dispatcher, actionParams);
        }
    }
}
