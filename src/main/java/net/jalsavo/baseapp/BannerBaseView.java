/*
 * Shows a banner cell that works for a BannerObjectView owner. A fired action aimed at the owner
 * goes to the owner's performAction, and every other action goes to the superclass. getEnvironment
 * and getTemplateVariables are built in three layers: this view's own values, then the owner's,
 * then the owner's values for the current display unit, and a later layer overwrites an earlier
 * one on the same key. setOwner must be called before any action or environment call, because
 * mOwner is used without a null check.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.store.DisplayUnit;

public class BannerBaseView extends StoreBaseView {
    /**
     * Kept alongside the superclass owner so that getOwner can return the banner-specific type.
     */
    private BannerObjectView mOwner;

    //-------------------------------------------------------------------------
    // CONSTRUCTOR
    //-------------------------------------------------------------------------

    public BannerBaseView(Context context) {
        super(context);
    }

    public BannerBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BannerBaseView(Context context, Rect bounds) {
        super(context, bounds);
    }

    //-------------------------------------------------------------------------
    // ACCESSOR
    //-------------------------------------------------------------------------

    @Override
    public BannerObjectView getOwner() {
        return this.mOwner;
    }

    public void setOwner(BannerObjectView owner) {
        super.setOwner(owner);
        this.mOwner = owner;
    }

    //-------------------------------------------------------------------------
    // PUBLIC
    //-------------------------------------------------------------------------

    @Override
    public void didFireAction(String actionKey, PapyrusActionDispatcher dispatcher, PapyrusActionParams actionParams) {
        String target = actionParams.valueForProperty("target");
        // Only target "owner" together with owner absent or "self" is handled here. For example,
        // target "owner" with owner "parent" falls through to the superclass.
        if (target != null && target.equals("owner")) {
            String owner = actionParams.valueForProperty("owner");
            if (owner == null || owner.equals("self")) {
                // Returning here means the superclass dispatch never sees the action.
                this.mOwner.performAction(actionKey, actionParams);
                return;
            }
        }

        super.didFireAction(actionKey, dispatcher, actionParams);
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        DisplayUnit displayUnit = this.getDisplayUnit();

        // The owner's values overwrite this view's values on any shared key, so the order of the
        // putAll calls decides which value wins.
        environment.putAll(this.mOwner.getEnvironment());

        // A missing unit and the shared transient placeholder both skip the per-unit values,
        // leaving only the view and owner layers.
        if (displayUnit != null && displayUnit != DisplayUnit.getTransient()) {
            environment.putAll(this.mOwner.getEnvironmentForDisplayUnit(displayUnit));
        }

        return environment;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> templateVariables = super.getTemplateVariables();
        DisplayUnit displayUnit = this.getDisplayUnit();

        // As with the environment, the owner's variables win on shared keys, and the per-unit
        // variables below win over both.
        templateVariables.putAll(this.mOwner.getTemplateVariables());

        if (displayUnit != null && displayUnit != DisplayUnit.getTransient()) {
            templateVariables.putAll(this.mOwner.getTemplateVariablesForDisplayUnit(displayUnit));
        }

        return templateVariables;
    }
}
