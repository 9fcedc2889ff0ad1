/*
 * Configures the app screen. It names a tablet or phone layout, resolves classes from its own
 * package before the superapp package, binds the throbber after the base load and removes it after
 * the first layout.
 */
package net.jalsavo.superapp.appview;

import android.os.Bundle;

import net.jalsavo.baseapp.AppViewBaseController;
import net.jalsavo.baseapp.SubViewThrobberView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.superapp.R;

public class AppViewController extends AppViewBaseController
{
    @Override
    public Class getClassForName(String ns, String className)
    {
        // Uses this controller's getPackageName and falls back below when that lookup gives null.
        Class c = BaseKit.getClassFromString(getPackageName(), ns, className);
        if (c != null)
            return c;

        c = BaseKit.getClassFromString("net.jalsavo.superapp", ns, className);
        return c;
    }

    @Override
    public String getXmlName()
    {
        if (BaseKit.isTablet()) {
            return "appview_tablet";
        }
        else {
            return "appview_phone";
        }
    }

    @Override
    public void loadView(Bundle savedInstanceState)
    {
        super.loadView(savedInstanceState);

        // Must be bound here, because onInitialLayout later removes it through this getter.
        this.setThrobberView((SubViewThrobberView) this.findViewById(R.id.throbberView));
    }

    @Override
    public void onInitialLayout()
    {
        super.onInitialLayout();

        // 初期レイアウト後、スロバーを取り外す
        getThrobberView().removeFromSuperview();
    }
}
