/*
 * A view controller that builds its content view lazily from XML and routes the package name, the
 * application context and activity starts through BaseKit instead of its own context.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIView;

public class SubAppViewController extends MainViewBaseController {

    private UIView mContentView;

    @Override
    public UIView getContentView() {
        return mContentView;
    }

    @Override
    public UIView getView() {
        // The content view is inflated on first request, so callers need not call loadView first.
        if (mContentView == null) {
            loadView(null);
        }

        return super.getView();
    }

    @Override
    public void loadView(Bundle bundle) {
        mContentView = (UIView) BaseKit.loadFromXml(getXmlName());
    }

    @Override
    public String getPackageName() {
        return BaseKit.getPackageName();
    }

    @Override
    public Context getApplicationContext() {
        return BaseKit.getApplication();
    }

    @Override
    public void startActivity(Intent intent) {
        // Ensure that we are not starting an Activity within our task.
        // See the description of FLAG_ACTIVITY_NEW_TASK for more information.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Android throws when an activity is started from a non-Activity context without
        // FLAG_ACTIVITY_NEW_TASK, so the flag must be added before this call.
        BaseKit.getApplication().startActivity(intent);
    }
}
