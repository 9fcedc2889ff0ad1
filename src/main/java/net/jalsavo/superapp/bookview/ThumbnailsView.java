/*
 * Lets layouts in this package use the Papyrus thumbnails view by a local class name. Once the
 * base class has inflated the view, it also binds the tile view.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusThumbnailsView;

public class ThumbnailsView extends PapyrusThumbnailsView
{
    public ThumbnailsView(Context context) {
        super(context);
    }

    public ThumbnailsView(Context context, AttributeSet attrs) { super(context, attrs); }

    public ThumbnailsView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public ThumbnailsView(Context context, Rect frame) { super(context, frame); }

    @Override
    public void onInflateView() {
        super.onInflateView();
        // Runs after the base inflation step. It finds the subview tagged "tileView" and casts it
        // to BKTileView.
        this.setTileView((BKTileView)this.findViewWithTag("tileView", BKTileView.class));
    }
}
