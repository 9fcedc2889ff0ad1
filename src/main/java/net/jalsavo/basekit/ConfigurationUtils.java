/*
 * Tests a Configuration's orientation; both methods return false for an undefined orientation, so
 * one being false does not make the other true.
 */
package net.jalsavo.basekit;

import android.content.res.Configuration;

public class ConfigurationUtils {
    public static boolean isLandscape(Configuration configuration) {
        return (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public static boolean isPortrait(Configuration configuration) {
        return (configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
    }
}
