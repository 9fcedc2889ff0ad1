/*
 * Root controller of the app. It resolves classes by name with a fixed fallback package, picks a
 * phone or tablet layout and reports itself as the main activity. It also keeps the throbber view
 * only until the first layout, so loadView must run before onInitialLayout reads it.
 */
package net.jalsavo.superapp.mainview;

import android.os.Bundle;

import net.jalsavo.baseapp.MainViewBaseController;
import net.jalsavo.baseapp.SubViewThrobberView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.superapp.R;

public class MainViewController extends MainViewBaseController {

    @Override
    public Class getClassForName(String ns, String className) {
        Class clazz = BaseKit.getClassFromString(getPackageName(), ns, className);
        // This is reached only when the app package lookup returned null. If both lookups miss,
        // the method returns null.
        if (clazz == null)
            clazz = BaseKit.getClassFromString("net.jalsavo.superapp", ns, className);
        return clazz;
    }

    @Override
    public String getXmlName() {
        if (BaseKit.isTablet())
            return "mainview_tablet";
        else
            return "mainview_phone";
    }

    @Override
    public boolean isMainActivity() {
        return true;
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        setThrobberView((SubViewThrobberView) findViewById(R.id.throbberView));
    }

    @Override
    public void onInitialLayout() {
        super.onInitialLayout();

        // The throbber is detached after the base first layout, but the controller still stores
        // the reference.
        getThrobberView().removeFromSuperview();
    }

}
