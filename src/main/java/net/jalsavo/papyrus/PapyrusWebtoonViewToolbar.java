/*
 * Places the webtoon reading toolbar when the orientation changes, and on phones only. On a phone
 * it keeps the current x position and width, and moves the bar to a fixed 60 dp strip at the
 * bottom of the parent view. On tablets the frame is left as it is.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusWebtoonViewToolbar extends PapyrusBookViewToolbar {
    public PapyrusWebtoonViewToolbar(Context context) {
        super(context);
    }

    public PapyrusWebtoonViewToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public PapyrusWebtoonViewToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusWebtoonViewToolbar(Context context, Rect rect) {
        super(context, rect);
    }

    //--------------------------------------------------------------------------------
    // Override for PapyrusBookViewToolbar
    //--------------------------------------------------------------------------------

    @Override
    public void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        boolean isLandscape = false;
        if (orientation == PapyrusBook.Orientation.LANDSCAPE) {
            isLandscape = true;
        }

        // On phones the toolbar is pinned to the bottom of the parent view.
        if (!BaseKit.isTablet()) {
            // Only the vertical position and the height are recomputed; x and width come from the
            // current frame and bounds, so a horizontal layout made elsewhere is kept.
            float x = getFrame().x;
            // The bar's top edge sits one bar height above the parent's bottom. For example, if 60
            // dp converts to 180 px and the parent is 2000 px tall, y becomes 1820.
            float y = UIView.getBounds((View) getParent()).height - DisplayUtils.DP2PX(60.0F);
            float width = getBounds().width;
            float height = DisplayUtils.DP2PX(60.0F);
            setFrame(new Rect(x, y, width, height));
        }
    }

}
