/*
 * Forwards a pin request to the given ShortcutManager, with the IntentSender the system notifies
 * once the shortcut is pinned.
 */
package net.jalsavo.basekit;

import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

public final class ShortcutPinHelper {
    public static void requestPinnedShortcut(ShortcutManager shortcutManager, ShortcutInfo shortcutInfo, IntentSender sender) {
        shortcutManager.requestPinShortcut(shortcutInfo, sender);
    }
}
