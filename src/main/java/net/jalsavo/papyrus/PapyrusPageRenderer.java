/*
 * Page renderer that registers itself as its own delegate and forwards each drawing callback to a
 * PapyrusPageRendererImpl built for the theme given at construction. Images are first resolved by
 * name through loadImageNamed and are drawn only when that returns an image. The impl holds the
 * target canvas, which is supplied through setCanvas.
 */
package net.jalsavo.papyrus;

import android.graphics.Canvas;

import net.jalsavo.basekit.UIImage;
import net.jalsavo.sbml.PageRenderer;
import net.jalsavo.sbml.drawable.BorderDrawable;
import net.jalsavo.sbml.drawable.ImageDrawable;
import net.jalsavo.sbml.drawable.LinesDrawable;
import net.jalsavo.sbml.drawable.RectDrawable;
import net.jalsavo.sbml.drawable.ShadowDrawable;
import net.jalsavo.sbml.drawable.TextDrawable;

public class PapyrusPageRenderer
    extends PageRenderer
        implements PageRenderer.Delegate {

    private PapyrusPageRendererImpl mImpl;

    public PapyrusPageRenderer(String theme) {
        mImpl = new PapyrusPageRendererImpl(theme);
        // Registering itself routes PageRenderer's border, image, line, shadow, text and rect
        // callbacks into the methods below.
        setDelegate(this);
    }

    @Override
    public void drawBorders(PageRenderer sender, BorderDrawable borderDrawable) {
        mImpl.drawBorders(borderDrawable);
    }

    @Override
    public void drawImage(PageRenderer sender, ImageDrawable imageDrawable) {
        UIImage image = loadImageNamed(imageDrawable.name);
        if (image != null) {
            mImpl.drawImage(imageDrawable, image);
        }
    }

    @Override
    public void drawLines(PageRenderer sender, LinesDrawable linesDrawable) {
        mImpl.drawLines(linesDrawable);
    }

    @Override
    public void drawShadow(PageRenderer sender, ShadowDrawable shadowDrawable) {
        mImpl.drawShadow(shadowDrawable);
    }

    @Override
    public void drawText(PageRenderer sender, TextDrawable textDrawable) {
        mImpl.drawText(textDrawable);
    }

    @Override
    public void fillRect(PageRenderer sender, RectDrawable rectDrawable) {
        mImpl.fillRect(rectDrawable);
    }

    /**
     * Public hook that drawImage uses to turn a drawable's name into an image; this version
     * returns null.
     */
    public UIImage loadImageNamed(String name) {
        return null;
    }

    public void setCanvas(Canvas canvas) {
        mImpl.setCanvas(canvas);
    }
}
