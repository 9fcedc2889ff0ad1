/*
 * Answers each native Page call from the in-memory SPage that SbmlEngine keeps under the handle. A
 * handle with no page gives 0, false, null, -1 or an empty result, and never touches native
 * memory. Location checks use the half-open range from start to end, and the intersection test
 * counts a length below one as one. Drawables are built through the real page's mDrawableFactory,
 * read by reflection. The layout comes back as a copy, or as eight zeros when there is no page.
 */
package net.jalsavo.sbml;

/*
 * Stands in for the native methods of Page in the native library libsbml, handing on to SbmlEngine.
 */
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.sbml.SbmlEngine.SBox;
import net.jalsavo.sbml.SbmlEngine.SNode;
import net.jalsavo.sbml.SbmlEngine.SPage;
import net.jalsavo.sbml.drawable.Drawable;
import net.jalsavo.sbml.drawable.DrawableFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@Implements(Page.class)
public class ShadowPage {

    @RealObject
    private Page mRealPage;

    private static SPage page(long handle) {
        return SbmlEngine.get(handle, SPage.class);
    }

    @Implementation
    protected boolean nativeContainsLocation(long nativePage, long location) {
        SPage page = page(nativePage);
        return page != null && location >= page.start && location < page.end;
    }

    /** A page of a book stays with the book; a compiled single page is freed with its boxes. */
    @Implementation
    protected void nativeDisposePage(long nativePage) {
        SPage page = page(nativePage);
        if (page != null && page.book == null) {
            for (SBox box : page.boxes)
                SbmlEngine.release(box.handle);
            SbmlEngine.release(nativePage);
        }
    }

    @Implementation
    protected PageBackgroundContext nativeGetBackgroundContext(long nativePage) {
        SPage page = page(nativePage);
        return page != null ? SbmlEngine.backgroundContext(page) : null;
    }

    /** Writes 't' (text), 'o' (object) or 's' (section) into boxType[0]. */
    @Implementation
    protected long nativeGetBoxAt(long nativePage, int index, char[] boxType) {
        SPage page = page(nativePage);
        if (page == null || index < 0 || index >= page.boxes.size())
            return 0;
        SBox box = page.boxes.get(index);
        boxType[0] = box.type;
        return box.handle;
    }

    @Implementation
    protected int nativeGetBoxCount(long nativePage) {
        SPage page = page(nativePage);
        return page != null ? page.boxes.size() : 0;
    }

    @Implementation
    protected long nativeGetDocument(long nativePage) {
        SPage page = page(nativePage);
        return page != null ? page.doc.root.handle : 0;
    }

    @Implementation
    protected Drawable[] nativeGetDrawables(long nativePage, Rect rect, Selection[] selections, String[] taggedStyles) {
        SPage page = page(nativePage);
        if (page == null)
            return new Drawable[0];
        DrawableFactory factory = ReflectionHelpers.getField(mRealPage, "mDrawableFactory");
        return SbmlEngine.drawables(page, factory, false, selections, taggedStyles, null, 0, 0);
    }

    @Implementation
    protected float nativeGetFitHeight(long nativePage) {
        SPage page = page(nativePage);
        return page != null ? page.fitHeight : 0;
    }

    @Implementation
    protected float nativeGetFitWidth(long nativePage) {
        SPage page = page(nativePage);
        return page != null ? page.fitWidth : 0;
    }

    @Implementation
    protected float[] nativeGetLayout(long nativePage) {
        SPage page = page(nativePage);
        return page != null ? page.layout.clone() : new float[8];
    }

    @Implementation
    protected Object[] nativeGetObjects(long nativePage) {
        SPage page = page(nativePage);
        return page != null ? SbmlEngine.objects(page) : new Object[0];
    }

    @Implementation
    protected String nativeGetProperty(long nativePage, String property, int options) {
        SPage page = page(nativePage);
        SNode section = page != null ? SbmlEngine.sectionForProperty(page, property, options) : null;
        return section != null ? section.attrs.get(property) : null;
    }

    @Implementation
    protected long nativeGetSectionForProperty(long nativePage, String property, int options) {
        SPage page = page(nativePage);
        SNode section = page != null ? SbmlEngine.sectionForProperty(page, property, options) : null;
        return section != null ? section.handle : 0;
    }

    @Implementation
    protected TextRect[] nativeGetTextRects(long nativePage, long location, long length) {
        SPage page = page(nativePage);
        return page != null ? SbmlEngine.textRects(page, location, length) : new TextRect[0];
    }

    @Implementation
    protected TextRect[] nativeGetWordRects(long nativePage, long location) {
        SPage page = page(nativePage);
        return page != null ? SbmlEngine.wordRects(page, location) : null;
    }

    @Implementation
    protected boolean nativeIntersectsWithRange(long nativePage, long location, long length) {
        SPage page = page(nativePage);
        return page != null && location < page.end && location + Math.max(length, 1) > page.start;
    }

    @Implementation
    protected long nativeQueryLocationForPoint(long nativePage, float x, float y, float ex_margin) {
        SPage page = page(nativePage);
        return page != null ? SbmlEngine.locationForPoint(page, x, y, ex_margin) : -1;
    }

    @Implementation
    protected long nativeQueryStyleForProperty(long nativePage, String property, float x, float y, float ex_margin) {
        SPage page = page(nativePage);
        return page != null ? SbmlEngine.styleForProperty(page, property, x, y, ex_margin) : 0;
    }
}
