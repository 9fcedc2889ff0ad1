/*
 * Host controller that chooses the tablet or phone main view layout and resolves classes by
 * namespace and name, falling back to the app's own package.
 */
package net.jalsavo.superapp.workerview;

import android.os.Bundle;

import net.jalsavo.baseapp.WorkerViewBaseController;
import net.jalsavo.basekit.BaseKit;

public class WorkerViewController extends WorkerViewBaseController {

    @Override
    public Class getClassForName(String ns, String className) {
        Class clazz = BaseKit.getClassFromString(getPackageName(), ns, className);
        // When the running package yields null, a second lookup is made under
        // net.jalsavo.superapp, and null is returned if both fail.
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
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        onLoadView();
    }

}
