/*
 * Provides one process-wide LicenseManager: DispatchOnce runs the construction block only on the
 * first getSharedInstance call, and later calls return that same instance.
 */
package net.jalsavo.papyrus.license;

import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.RunBlock;

public class LicenseManager {

    private static LicenseManager sSharedInstance = null;
    private static DispatchOnce sSharedInstanceOnce = new DispatchOnce();

    public static LicenseManager getSharedInstance() {
        sSharedInstanceOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object blockArg) {
                sSharedInstance = new LicenseManager();
            }
        });
        return sSharedInstance;
    }

}
