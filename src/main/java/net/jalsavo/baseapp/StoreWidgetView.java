/*
 * Displays a catalog widget whose appearance waits for background loading of its sbml view.
 * setCatalog decides whether background loading is used and takes a script runtime keyed by the
 * catalog's app ID. A didAppear that arrives before loading finishes is only recorded, and
 * sbmlViewDidFinishLoading delivers it later. setCatalog must run before the lifecycle calls that
 * use mScriptRuntime.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreWidgetView extends StoreCatalogBaseView {
    private WidgetObjectView mOwner;
    private BKScriptRuntime mScriptRuntime;
    private boolean mRequestToAppear;
    private boolean mLoadingDone;

    public StoreWidgetView(Context context) {
        super(context);
    }

    public StoreWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreWidgetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StoreWidgetView(Context context, Rect frame) {
        super(context, frame);
    }

    public void didAppear() {
        // While background loading is still running, the appearance is deferred instead of being
        // passed up.
        if (getSbmlView().usesBackgroundLoading() && ! mLoadingDone) {
            mRequestToAppear = true;
        } else {
            super.didAppear();
        }
    }

    public void didDisappear() {
        // When a deferred appearance never reached super, super.didDisappear is skipped so appear
        // and disappear stay paired.
        if (! getSbmlView().usesBackgroundLoading() || ! mRequestToAppear) {
            super.didDisappear();
        }

        mScriptRuntime.synchronize();
        mRequestToAppear = false;
    }

    public void didSuspend() {
        super.didSuspend();

        mScriptRuntime.synchronize();
    }

    public void release() {
        super.release();

        BKScriptRuntime.releaseScriptRuntime(mScriptRuntime);
    }

    // Property
    public WidgetObjectView getOwner() {
        return mOwner;
    }

    public void setOwner(WidgetObjectView widgetObjectView) {
        super.setOwner(widgetObjectView);

        mOwner = widgetObjectView;
    }

    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);

        // Delivers an appearance that didAppear deferred, now that the content has loaded.
        if (mRequestToAppear) {
            super.didAppear();
        }

        mRequestToAppear = false;
        mLoadingDone = true;
    }

    public void setCatalog(StoreCatalog catalog) {
        // needsBackgroundLoading reads getOwner(), so setOwner must have been called first.
        getSbmlView().setUsesBackgroundLoading(needsBackgroundLoading());

        if (getSbmlView().usesBackgroundLoading()) {
            mLoadingDone = false;
        }

        mScriptRuntime = BKScriptRuntime.getScriptRuntimeForIdentifier(catalog.getAppID(), null);

        super.setCatalog(catalog, "widget");
    }

    // StoreCatalogBaseView
    public boolean usesModuleLoader() {
        return false;
    }

    public BKScriptRuntime getScriptRuntime() {
        return mScriptRuntime;
    }

    public boolean needsBackgroundLoading() {
        // Background loading is off for the transient display unit, compared by identity, and
        // otherwise follows the owner.
        return (getDisplayUnit() != DisplayUnit.getTransient()) &&
                getOwner().needsBackgroundLoading();
    }
}
