/*
 * Wraps an sbml Page together with its orientation, a font factory and a resource loader, and
 * answers rendering questions about that page. Resource, image and data-path lookups go straight
 * to the loader. Style lookups go through the owning document's style map, so setValueForProperty
 * and removeProperty change the shared Style objects that later queries see. Page-level flags and
 * the background are read from the first box on the page, and named layout units are resolved from
 * the page's Layout.
 */
package net.jalsavo.papyrus;

import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.sbml.Box;
import net.jalsavo.sbml.Document;
import net.jalsavo.sbml.Page;
import net.jalsavo.sbml.PageBackgroundContext;
import net.jalsavo.sbml.PropMap;
import net.jalsavo.sbml.Section;
import net.jalsavo.sbml.Style;

public class PapyrusPage {

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    private Page mImpl;
    private Orientation mOrientation;
    private PapyrusFontFactory mFontFactory;
    private PapyrusResourceLoader mResourceLoader;

    public PapyrusPage(Page impl, Orientation orientation, PapyrusFontFactory fontFactory, PapyrusResourceLoader resourceLoader) {
        mImpl = impl;
        mOrientation = orientation;
        mFontFactory = fontFactory;
        mResourceLoader = resourceLoader;
    }

    /**
     * Returns a new empty map on every call, so callers may fill it without affecting one another.
     */
    public static HashMap<String, String> getBaseProperties() {
        return new HashMap<>();
    }

    /**
     * Yields null both when the document has no style map and when no style has this name; every
     * caller treats null as no value or as nothing to do.
     */
    private Style getStyleNamed(String name) {
        Map<String, Style> styleMap = getImpl().getDocument().getStyleMap();
        if (styleMap != null) {
            return styleMap.get(name);
        }
        return null;
    }

    public boolean downloadImageNamed(String name) {
        return mResourceLoader.downloadImageNamed(name);
    }

    public boolean downloadImageNamed(String name, boolean fromFront) {
        return mResourceLoader.downloadImageNamed(name, fromFront);
    }

    public Drawable getBackgroundColor() {
        // The background is drawn only when the first box belongs to the document itself.
        if (mImpl.getBoxCount() > 0) {
            Box box = mImpl.getBoxAt(0);
            if (box.getSection().equals(mImpl.getDocument()) == false)
                return null;
        }

        // An image background takes precedence over a plain color; the color is used only when no
        // image name is set or the image cannot be loaded.
        PageBackgroundContext def = mImpl.getBackgroundContext();
        if (def != null && def.imageName != null) {
            UIImage image = getImageNamed(def.imageName);
            if (image != null) {
                // The cast assumes the loader's image holds a BitmapDrawable; any other drawable
                // type throws ClassCastException here.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) image.getDrawable();
                // Only the exact type "stretch" returns the bitmap untouched; any other value,
                // including an unknown one, tiles it in both directions. The tile mode is set on
                // the drawable the image handed out, not on a new one.
                if (def.imageType.equals("stretch")) {
                    return bitmapDrawable;
                } else {
                    bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT,
                                                 Shader.TileMode.REPEAT);
                    return bitmapDrawable;
                }
            }
        }

        // A fully transparent color counts as no background, so the method returns null rather
        // than an invisible drawable.
        if (def != null && def.color != Color.TRANSPARENT) {
            return new ColorDrawable(def.color);
        }

        return null;
    }

    public String getDataPathWithName(String keyName) {
        return mResourceLoader.getDataPathWithName(keyName);
    }

    public String getDataPathWithName(String keyName, String subdirectory) {
        return mResourceLoader.getDataPathWithName(keyName, subdirectory);
    }

    public PapyrusFontFactory getFontFactory() {
        return mFontFactory;
    }

    public net.jalsavo.basekit.UIImage getImageNamed(String name) {
        return mResourceLoader.loadImageNamed(name);
    }

    public net.jalsavo.basekit.UIImage getImageNamed(String name, boolean forTwoForm) {
        return mResourceLoader.loadImageNamed(name, forTwoForm);
    }

    public Page getImpl() {
        return mImpl;
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    public Size getPageSize() {
        Page.Layout layout = mImpl.getLayout();
        return new Size(layout.width, layout.height);
    }

    /**
     * Copies every property of the named style into a fresh map; an unknown style gives an empty
     * map rather than null, so callers can iterate without checks.
     */
    public HashMap<String, Object> getParamsForStyle(String styleName) {
        HashMap<String, Object> result = new HashMap<>();
        Style style = getStyleNamed(styleName);
        if (style != null) {
            PropMap props = style.getProperties();
            Iterator<String> keys = props.keyIterator();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, props.get(key));
            }
        }
        return result;
    }

    public PapyrusResourceLoader getResourceLoader() {
        return mResourceLoader;
    }

    public String getResourcePathWithName(String keyName) {
        return mResourceLoader.getResourcePathWithName(keyName);
    }

    public String getResourcePathWithName(String keyName, String subdirectory) {
        return mResourceLoader.getResourcePathWithName(keyName, subdirectory);
    }

    public Uri getResourceURLWithName(String keyName) {
        return mResourceLoader.getResourceURLWithName(keyName);
    }

    public Uri getResourceURLWithName(String keyName, String subdirectory) {
        return mResourceLoader.getResourceURLWithName(keyName, subdirectory);
    }

    public Section getSectionNodeForIdentifier(String identifier) {
        Document document = mImpl.getDocument();
        return document.findSectionById(identifier);
    }

    /**
     * Hit-tests the page at the point with BaseKit's default tolerance and reports only the
     * matching style's name, or null when nothing matches.
     */
    public String getStyleForProperty(String propertyName, Point point) {
        Style style = mImpl.queryStyleForProperty(propertyName, point.x, point.y, BaseKit.getDefaultTolerance());
        if (style != null)
            return style.getName();
        return null;
    }

    public UIImage getThumbnailImageNamed(String name, Size maxSize) {
        return mResourceLoader.loadThumbnailImageNamed(name, maxSize);
    }

    public String getValueForProperty(String propertyName, String styleName) {
        Style style = getStyleNamed(styleName);
        if (style != null) {
            return style.getProperty(propertyName);
        }
        return null;
    }

    /**
     * The flag lives on the first child section of the first box's section. It is true only for
     * the exact value "yes"; an empty page or a section with no children gives false.
     */
    public boolean isLazyUnloading() {
        if (mImpl.getBoxCount() > 0) {
            Box box = mImpl.getBoxAt(0);
            if (box.getSection().getChildSectionCount() > 0) {
                Section first = box.getSection().getChildSectionAt(0);

                String value = first.getProperty("lazy-unloading");
                if (value != null && value.equals("yes")) {
                    return true;
                }
            }
        }

        return false;
    }

    public void removeProperty(String propertyName, String styleName) {
        Style style = getStyleNamed(styleName);
        if (style != null) {
            style.removeProperty(propertyName);
        }
    }

    /**
     * Maps the short names pw, ph, cw, ch, mt, mr, mb, ml, sbh and eb onto the matching Layout
     * field or computed content size; for example "ml" returns layout.marginLeft. Names are
     * compared case-sensitively, and any other name, including an empty one, returns 1.0. A null
     * name throws NullPointerException at the first comparison.
     */
    public float resolveLayoutUnit(String name) {
        Page.Layout layout = mImpl.getLayout();

        if (name.equals("pw"))
            return layout.width;
        if (name.equals("ph"))
            return layout.height;
        if (name.equals("cw"))
            return layout.contentWidth();
        if (name.equals("ch"))
            return layout.contentHeight();
        if (name.equals("mt"))
            return layout.marginTop;
        if (name.equals("mr"))
            return layout.marginRight;
        if (name.equals("mb"))
            return layout.marginBottom;
        if (name.equals("ml"))
            return layout.marginLeft;
        if (name.equals("sbh"))
            return layout.statusBarHeight;
        if (name.equals("eb"))
            return layout.edgeBottom;

        return 1.0f;
    }

    /**
     * The value comes first, then the property name, then the style name. A missing style makes
     * this a silent no-op.
     */
    public void setValueForProperty(String propertyValue, String propertyName, String styleName) {
        Style style = getStyleNamed(styleName);
        if (style != null) {
            style.setProperty(propertyName, propertyValue);
        }
    }

    /**
     * Reads the same first child section as isLazyUnloading, but checks the "skips-drawing"
     * property; only the exact value "yes" returns true.
     */
    public boolean skipsDrawing() {
        if (mImpl.getBoxCount() > 0) {
            Box box = mImpl.getBoxAt(0);
            if (box.getSection().getChildSectionCount() > 0) {
                Section first = box.getSection().getChildSectionAt(0);

                String value = first.getProperty("skips-drawing");
                if (value != null && value.equals("yes")) {
                    return true;
                }
            }
        }

        return false;
    }

}
