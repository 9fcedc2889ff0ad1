/*
 * Page-indicator control that differs from BKPageControl only in the active and inactive dot
 * images it uses.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.BKPageControl;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusPageControl extends BKPageControl {

    public PapyrusPageControl(Context context) {
        super(context);
    }

    public PapyrusPageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusPageControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PapyrusPageControl(Context context, Rect rect) {
        super(context, rect);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // The dot images are looked up by resource name once the base attributes are set up, so
        // they replace any dots the base chose.
        setActivePageDot(UIImage.getResourceImageNamed("pagecontrol_active_dot"));
        setInactivePageDot(UIImage.getResourceImageNamed("pagecontrol_inactive_dot"));
    }
}
