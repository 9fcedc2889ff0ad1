/*
 * Draws a PapyrusPage through the inherited page drawing, and serves images from the page's
 * resource loader, using its cache first.
 */
package net.jalsavo.papyrus;

import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusSbmlViewRenderer extends PapyrusPageRenderer {

    private PapyrusPage mPage;

    public PapyrusSbmlViewRenderer(PapyrusPage page, String theme) {
        super(theme);
        mPage = page;
    }

    public void drawPageForRect(Rect rect, String[] hiddenSections) {
        drawPage(mPage.getImpl(), rect, null, hiddenSections);
    }

    @Override
    public UIImage loadImageNamed(String imageName) {
        PapyrusResourceLoader source = mPage.getResourceLoader();
        // A null from the loader is returned as is and not cached, so a later call tries loading
        // again.
        UIImage image = source.cachedImageNamed(imageName);
        if (image == null) {
            image = source.loadImageNamed(imageName);
            if (image != null) {
                source.cacheImageForName(image, imageName);
            }
        }
        return image;
    }
}
