/*
 * Lets the main app run with no activity on screen. The content view is built lazily by BaseKit
 * from the XML named by getXmlName, and didLoadMainApp configures remote commands and then
 * initializes the main app directly.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIView;

/**
 * Controller used without an activity on screen. Orientation, freezing and background transitions
 * are no-ops. Context and package name come from the BaseKit application, the window from its main
 * activity.
 */
public class BackgroundViewController extends MainViewBaseController {
    /**
     * Stays null until loadView runs, and getView triggers that on first use.
     */
    private UIView mContentView;

    //-------------------------------------------------------------------------
    // CONSTRUCTOR
    //-------------------------------------------------------------------------

    public BackgroundViewController() {

    }

    //-------------------------------------------------------------------------
    // PRIVATE
    //-------------------------------------------------------------------------

    @Override
    public void configureOrientation() {
        // do nothing.
    }

    //-------------------------------------------------------------------------
    // ACCESSOR
    //-------------------------------------------------------------------------

    @Override
    public Context getApplicationContext() {
        return BaseKit.getApplication();
    }

    @Override
    public UIView getContentView() {
        return this.mContentView;
    }

    @Override
    public Window getWindow() {
        return BaseKit.getWindow();
    }

    //-------------------------------------------------------------------------
    // PUBLIC
    //-------------------------------------------------------------------------

    @Override
    public void didEnterBackground() {
        // do nothing.
    }

    @Override
    public void didEnterForeground() {
        // do nothing.
    }

    @Override
    public void didLoadMainApp() {
        // Remote commands are configured before the main app is initialized.
        this.configureRemoteCommands();
        this.didInitMainApp();
    }

    @Override
    public void freezeWithMessage(String message) {
        // do nothing.
    }

    @Override
    public void freezeWithProgressMessage(String message) {
        // do nothing.
    }

    @Override
    public String getPackageName() {
        return BaseKit.getPackageName();
    }

    @Override
    public UIView getView() {
        // The view loads lazily on first request. The bundle passed is null because there is no
        // saved instance state to restore.
        if (this.mContentView == null) {
            this.loadView(null);
        }

        return super.getView();
    }

    @Override
    public void handleOrientation() {
        // do nothing.
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        // The cast assumes the root loaded from the XML is a UIView, and any other type throws
        // ClassCastException.
        this.mContentView =  (UIView)BaseKit.loadFromXml(this.getXmlName());
    }

    @Override
    public void startActivity(Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from the application
        // context instead of from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseKit.getApplication().startActivity(intent);
    }

    @Override
    public void unfreeze() {
        // do nothing.
    }
}
