/*
 * A transparent view that ignores touches and hands all of its drawing to a Renderer, passing it
 * the canvas and the current image rect. Setting either the rect or the renderer invalidates the
 * view, so it redraws with the new value.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusSbmlImageView extends BKView {

    public interface Renderer {
        public void sbmlImageViewDidRequestToDrawRect(PapyrusSbmlImageView imageView, Canvas context, Rect imageRect);
    }

    private Renderer mRenderer;
    private Rect mImageRect;

    public PapyrusSbmlImageView(Context context, net.jalsavo.basekit.graphics.Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Without this, Android would not call onDraw for this view.
        setWillNotDraw(false);
        setBackgroundColor(Color.TRANSPARENT);
        setUserInteractionEnabled(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mRenderer != null) {
            // mImageRect is null until setImageRect is called, so the renderer may receive null.
            mRenderer.sbmlImageViewDidRequestToDrawRect(this, canvas, mImageRect);
        }
    }

    public void setImageRect(Rect imageRect) {
        this.mImageRect = imageRect;
        invalidate();
    }

    public void setRenderer(Renderer renderer) {
        this.mRenderer = renderer;
        invalidate();
    }
}
