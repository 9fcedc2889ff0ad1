/*
 * Static helpers that read and write plain text on the system clipboard through the clipboard
 * service.
 */
package net.jalsavo.basekit;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class UIPasteboard {
    public static String getString() {
        ClipboardManager manager = (ClipboardManager)BaseKit.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager.hasPrimaryClip()) {
            ClipData clipData = manager.getPrimaryClip();
            if (clipData.getItemCount() > 0) {
                ClipData.Item item = clipData.getItemAt(0);
                // coerceToText also turns a URI or intent item into text, so clips that are not
                // plain text still yield a string.
                CharSequence sequence = item.coerceToText(BaseKit.getApplication());
                if (sequence != null) {
                    return sequence.toString();
                }
            }
        }
        // No clip, an empty clip or a null text all give the empty string.
        return "";
    }

    public static void setString(String value) {
        ClipboardManager manager = (ClipboardManager)BaseKit.getSystemService(Context.CLIPBOARD_SERVICE);
        // The new unlabelled clip replaces whatever was on the clipboard.
        ClipData clipData = ClipData.newPlainText(null, value);
        manager.setPrimaryClip(clipData);
    }
}
