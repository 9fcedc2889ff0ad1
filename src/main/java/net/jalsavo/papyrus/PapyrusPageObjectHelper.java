/*
 * Supplies page-specific services to the generic PapyrusObjectHelper for an object embedded on a
 * PapyrusPage. resetWithObject points the nested impl at one object box at a time. The impl then
 * answers boundary, font, image size and property queries for that box. The boundary is the page's
 * SectionBox for the object's parent section, narrowed by that section's horizontal padding. The
 * impl is also its own LengthResolver delegate, mapping em to the object's font line height, dp
 * and px to pixels, and other units to page layout values.
 */
package net.jalsavo.papyrus;

import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.FontSpec;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.sbml.Box;
import net.jalsavo.sbml.ElementNode;
import net.jalsavo.sbml.LengthResolver;
import net.jalsavo.sbml.Node;
import net.jalsavo.sbml.ObjectHelper;
import net.jalsavo.sbml.Section;
import net.jalsavo.sbml.SectionBox;

public class PapyrusPageObjectHelper extends PapyrusObjectHelper {

    /**
     * Holds state for the current object only; resetWithBox must run before any query, because the
     * node, the box and the cached line height all depend on it.
     */
    public static class PapyrusPageObjectHelperImpl implements Impl, LengthResolver.Delegate {

        private PapyrusPage mPage;
        private net.jalsavo.sbml.Object mObjectBox;
        private Node mObjectNode;
        private LengthResolver mLengthResolver;
        private float mFontLineHeight;

        public PapyrusPageObjectHelperImpl(PapyrusPage page) {
            mPage = page;
        }

        /**
         * Scans the page's boxes in order and returns the first SectionBox whose section equals
         * the object node's parent. Returns null when there is no node, no parent or no such box.
         */
        private Box findSectionBox() {
            Node objectNode = mObjectNode;
            Node parent = null;

            if (objectNode != null) {
                parent = objectNode.getParent();
            }

            if (parent != null) {
                for (int index = 0; index < mPage.getImpl().getBoxCount(); ++index) {
                    Box otherBox = mPage.getImpl().getBoxAt(index);
                    if (otherBox instanceof SectionBox
                        && parent.equals(otherBox.getSection())) {
                        return otherBox;
                    }
                }
            }

            return null;
        }

        /**
         * Walks up the parent sections while the value ends in "em", multiplying at each step. For
         * example, "1.5em" under a parent whose size is "12" gives 1.5 × 12 = 18. A missing
         * font-size gives 1.0.
         */
        private float getElementFontSize(ElementNode elementNode) {
            String deepValue = elementNode.getDeepProperty("font-size");
            float result = 1.0f;

            if (deepValue != null) {
                result = atof(deepValue);
                Section parent = elementNode.getParent();

                if (parent != null && deepValue.endsWith("em")) {
                    result = result * getElementFontSize(parent);
                }
            }

            return result;
        }

        private FontSpec getFontSpecWithObjectBox(net.jalsavo.sbml.Object object) {
            Node node = object.getNode();

            // A node that is not an element, such as text, takes its font from its parent element
            // instead.
            ElementNode elementNode = (ElementNode)
                    ((!(node instanceof ElementNode)) ? node.getParent() :
                            node);

            String family = elementNode.getDeepProperty("font-family");
            float size = getElementFontSize(elementNode);
            String noScale = elementNode.getDeepProperty("font-no-scale");
            // Weight is fixed at 400 and the fourth argument at 0, so the em line height depends
            // only on family, size and the no-scale flag.
            return new FontSpec(family,
                                size,
                                400,
                                0,
                                NSString.isEqualToString(noScale, "yes"));
        }

        @Override
        public Rect getBoundary() {
            Box box = findSectionBox();
            float padLeft = 0, padRight = 0;

            if (box != null) {
                Rect result = box.getRect();

                // The padding strings are resolved relative to the object node, through the same
                // resolver used for other lengths. Example: a box at x = 10 with width 300,
                // padding-left 20 and padding-right 10 becomes x = 30, width 270.
                String leftStruct = box.getSection().getDeepProperty("padding-left");
                if (leftStruct != null) {
                    padLeft = resolveLengthValueForProperty("padding-left", leftStruct);
                }

                String rightStruct = box.getSection().getDeepProperty("padding-right");
                if (rightStruct != null) {
                    padRight = resolveLengthValueForProperty("padding-right", rightStruct);
                }

                result.x += padLeft;
                result.width -= padLeft + padRight;
                return result;
            }

            // An object with no matching section box gets an empty rectangle at the origin.
            return new Rect(0, 0, 0, 0);
        }

        @Override
        public net.jalsavo.basekit.UIImage getCachedImageNamed(String name) {
            return null;
        }

        @Override
        public PapyrusFontFactory getFontFactory() {
            return mPage.getFontFactory();
        }

        @Override
        public FontSpec getFontSpec() {
            return ObjectHelper.makeFontSpec(mObjectNode, mObjectBox.getProps());
        }

        @Override
        public Size getSizeForImageNamed(String name) {
            return mPage.getResourceLoader().getSizeForImageNamed(name);
        }

        @Override
        public String getValueForProperty(String name) {
            return mObjectBox.getProps().get(name);
        }

        public void resetWithBox(net.jalsavo.sbml.Object objectBox) {
            mObjectBox = objectBox;
            mObjectNode = objectBox != null ? objectBox.getNode() : null;
            // Setting this to -1 marks the em line height as not yet computed, so the next em
            // lookup measures the new object's font.
            mFontLineHeight = -1;
        }

        @Override
        public float resolveLengthUnit(LengthResolver sender, Node anchor, String name, String unit) {
            if (unit.equals("em")) {

                if (mFontLineHeight < 0) {
                    FontSpec spec = getFontSpecWithObjectBox(mObjectBox);
                    mFontLineHeight = mPage.getFontFactory().createFont(spec).lineHeight();
                }

                return mFontLineHeight;
            }

            else if (unit.equals("dp")) {
                    return DisplayUtils.DP2PX(1.0f);
            }

            else if (unit.equals("px")) {
                return 1.0f;
            }

            // Units not handled above go to the page, which returns 1.0 for names it does not
            // know.
            return mPage.resolveLayoutUnit(unit);
        }

        @Override
        public float resolveLengthValueForProperty(String name, String value) {
            if (mLengthResolver == null) {
                mLengthResolver = new LengthResolver(this);
            }

            return mLengthResolver.resolveLength(mObjectNode, name, value);
        }
    }

    private PapyrusPageObjectHelperImpl mPageImpl;

    public PapyrusPageObjectHelper(PapyrusPage page) {
        super(new PapyrusPageObjectHelperImpl(page));
        // Keeps a typed handle on the impl so that resetWithObject can reach resetWithBox. release
        // clears it, so resetWithObject cannot be used afterwards.
        mPageImpl = (PapyrusPageObjectHelperImpl) getImpl();
    }

    @Override
    public void release() {
        super.release();
        mPageImpl = null;
    }

    public void resetWithObject(PapyrusObject object) {
        mPageImpl.resetWithBox(object.getObjectBox());
    }
}
