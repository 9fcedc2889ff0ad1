/*
 * Adds nothing to ShowcaseObjectView; its only constructor forwards context and frame.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import net.jalsavo.basekit.graphics.Rect;

public class ContactsObjectView extends ShowcaseObjectView {

    public ContactsObjectView(Context context, Rect frame) {
        super(context, frame);
    }
    
}
