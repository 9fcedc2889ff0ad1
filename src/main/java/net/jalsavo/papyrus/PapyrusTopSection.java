/*
 * Reads layout properties of a top-level section and converts them to pixel lengths, points, sides
 * and sizes. It acts as its own LengthResolver's delegate, so "dp" and "px" units are resolved
 * here and any other unit is passed to the owning page. The point, side and size readers share one
 * scheme: parse a shorthand value, then let per-component suffixed keys override each part,
 * keeping any "@" qualifier. Empty strings are treated like missing properties throughout.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.sbml.LengthResolver;
import net.jalsavo.sbml.Node;
import net.jalsavo.sbml.Section;

public class PapyrusTopSection implements LengthResolver.Delegate {

    private Section mSection;
    private LengthResolver mLengthResolver;
    private PapyrusPage mOwner;

    /**
     * The resolver gets this object as its delegate, so unit lookups come back to
     * resolveLengthUnit.
     */
    public PapyrusTopSection(final Section section, final PapyrusPage owner) {
        mSection = section;
        mOwner = owner;
        mLengthResolver = new LengthResolver(this);
    }

    public boolean boolValueForProperty(final String key, boolean defaultValue) {
        final String value = valueForProperty(key);
        return value != null && value.length() > 0 ? PapyrusObject.boolForValue(value) : defaultValue;
    }

    /**
     * Creates the resolver again if it is ever absent.
     */
    public LengthResolver getLengthResolver() {
        if (mLengthResolver == null) {
            mLengthResolver = new LengthResolver(this);
        }
        return mLengthResolver;
    }

    /**
     * A missing property gives an empty map; an empty string is still passed to NSString.params.
     */
    public HashMap<String, Object> paramsForProperty(final String key) {
        String value = mSection.getProperty(key);
        return value != null ? NSString.params(value) : new HashMap<String, Object>();
    }

    /**
     * Missing or empty values resolve to 0; otherwise the key is passed to the resolver along with
     * the value.
     */
    public float resolveLengthForProperty(final String key) {
        String value = valueForProperty(key);
        return value != null && value.length() > 0 ? getLengthResolver().resolveLength(mSection, key, value) : 0.0f;
    }

    /**
     * Commas and spaces both separate parts, and a single part is used for both axes; an empty
     * value becomes "0 0".
     */
    public Point resolvePointForProperty(final String key) {
        String value = valueForProperty(key, "");
        if (value.length() > 0) {
            value = value.replace(",", " ");
        }
        else {
            value = "0 0";
        }

        ArrayList<String> components = NSString.getNonEmptyComponentsSeparatedByString(value, " ");

        String x, y;
        if (components.size() < 2) {
            x = components.get(0);
            y = components.get(0);
        }
        else {
            x = components.get(0);
            y = components.get(1);
        }

        // For "offset@wide" the overrides read are "offset-x@wide" and "offset-y@wide"; the
        // qualifier is reattached only when the key splits into exactly two parts.
        ArrayList<String> keys = NSString.getComponentsSeparatedByString(key, "@");
        ArrayList<String> suffixes = NSArray.getArrayWithObjects(new String[] { "-x", "-y" });
        for (int i = 0; i < suffixes.size(); ++i) {
            final String suffix = suffixes.get(i);

            String keyWithSuffix = String.format("%s%s", keys.get(0), suffix);
            if (keys.size() == 2) {
                keyWithSuffix = String.format("%s@%s", keyWithSuffix, keys.get(1));
            }
            // An override exists only if non-empty; otherwise the shorthand part is kept.
            String valueWithSuffix = valueForProperty(keyWithSuffix, i == 0 ? x : y);
            if (i == 0) {
                x = valueWithSuffix;
            }
            else {
                y = valueWithSuffix;
            }
        }

        // Parts are resolved with an empty property name, unlike resolveLengthForProperty.
        float xValue = getLengthResolver().resolveLength(mSection, "", x);
        float yValue = getLengthResolver().resolveLength(mSection, "", y);
        return new Point(xValue, yValue);
    }

    /**
     * One part sets all four sides, two or three parts set top and bottom from the first and right
     * and left from the second (a third is ignored), four parts go top, right, bottom, left; e.g.
     * "4 8 2" gives 4, 8, 4, 8.
     */
    public Side resolveSideForProperty(final String key) {
        String value = valueForProperty(key, "");
        if (value.length() > 0) {
            value = value.replace(",", " ");
        }
        else {
            value = "0 0 0 0";
        }

        ArrayList<String> components = NSString.getNonEmptyComponentsSeparatedByString(value, " ");

        String top, right, bottom, left;
        if (components.size() < 2) {
            top = components.get(0);
            right = components.get(0);
            bottom = components.get(0);
            left = components.get(0);
        }
        else if (components.size() < 4) {
            top = components.get(0);
            right = components.get(1);
            bottom = components.get(0);
            left = components.get(1);
        }
        else {
            top = components.get(0);
            right = components.get(1);
            bottom = components.get(2);
            left = components.get(3);
        }

        ArrayList<String> keys = NSString.getComponentsSeparatedByString(key, "@");
        // Each side can then be replaced by its own key, such as "margin-left" or
        // "margin-left@wide".
        ArrayList<String> suffixes = NSArray.getArrayWithObjects(new String[] { "-top", "-right", "-bottom", "-left" });
        for (int i = 0; i < suffixes.size(); ++i) {
            final String suffix = suffixes.get(i);

            String keyWithSuffix = String.format("%s%s", keys.get(0), suffix);
            if (keys.size() == 2) {
                keyWithSuffix = String.format("%s@%s", keyWithSuffix, keys.get(1));
            }
            String valueWithSuffix = valueForProperty(keyWithSuffix, i == 0 ? top : i == 1 ? right : i == 2 ? bottom : left);
            if (i == 0) {
                top = valueWithSuffix;
            }
            else if (i == 1) {
                right = valueWithSuffix;
            }
            else if (i == 2) {
                bottom = valueWithSuffix;
            }
            else {
                left = valueWithSuffix;
            }
        }

        float topValue = getLengthResolver().resolveLength(mSection, "", top);
        float rightValue = getLengthResolver().resolveLength(mSection, "", right);
        float bottomValue = getLengthResolver().resolveLength(mSection, "", bottom);
        float leftValue = getLengthResolver().resolveLength(mSection, "", left);

        return new Side(topValue, rightValue, bottomValue, leftValue);
    }

    /**
     * Same scheme as points, with "-width" and "-height" overrides; one part sets both.
     */
    public Size resolveSizeForProperty(final String key) {
        String value = valueForProperty(key, "");
        if (value.length() > 0) {
            value = value.replace(",", " ");
        }
        else {
            value = "0 0";
        }

        ArrayList<String> components = NSString.getNonEmptyComponentsSeparatedByString(value, " ");

        String w, h;
        if (components.size() < 2) {
            w = components.get(0);
            h = components.get(0);
        }
        else {
            w = components.get(0);
            h = components.get(1);
        }

        ArrayList<String> keys = NSString.getComponentsSeparatedByString(key, "@");
        ArrayList<String> suffixes = NSArray.getArrayWithObjects(new String[] { "-width", "-height" });
        for (int i = 0; i < suffixes.size(); ++i) {
            final String suffix = suffixes.get(i);

            String keyWithSuffix = String.format("%s%s", keys.get(0), suffix);
            if (keys.size() == 2) {
                keyWithSuffix = String.format("%s@%s", keyWithSuffix, keys.get(1));
            }
            String valueWithSuffix = valueForProperty(keyWithSuffix, i == 0 ? w : h);
            if (i == 0) {
                w = valueWithSuffix;
            }
            else {
                h = valueWithSuffix;
            }
        }

        float wValue = getLengthResolver().resolveLength(mSection, "", w);
        float hValue = getLengthResolver().resolveLength(mSection, "", h);
        return new Size(wValue, hValue);
    }

    /**
     * Returns the raw property, which may be null or empty.
     */
    public String valueForProperty(String key) {
        return mSection.getProperty(key);
    }

    /**
     * Empty strings count as missing and yield the default.
     */
    public String valueForProperty(String key, String defaultValue) {
        final String value = valueForProperty(key);
        return value != null && value.length() > 0 ? value : defaultValue;
    }

    /**
     * Splits on commas, trims each part and drops empty ones, e.g. "a, ,b" gives [a, b]; a missing
     * property gives null, while a present but blank one gives an empty list.
     */
    public ArrayList<String> valuesForProperty(String key) {
        final String string = valueForProperty(key);
        if (string != null) {
            ArrayList<String> values = new ArrayList<String>();
            for (String s : NSString.getComponentsSeparatedByString(string, ",")) {
                s = NSString.getStringByTrimmingWhitespaces(s);
                if (s.length() > 0) {
                    values.add(s);
                }
            }
            return values;
        }
        else {
            return null;
        }
    }

    //-------------------------------------------------------------------------
    // LengthResolver.Delegate

    @Override
    public float resolveLengthUnit(LengthResolver resolver, Node node, String property, String lengthUnitString) {
        // Returns pixels per one unit: the pixel size of 1 dp for "dp", 1 for "px", and the owning
        // page's value for any other unit.
        if (lengthUnitString.equals("dp")) {
            return DisplayUtils.DP2PX(1);
        }
        else if (lengthUnitString.equals("px")) {
            return 1.0f;
        }
        else {
            return mOwner.resolveLayoutUnit(lengthUnitString);
        }
    }

}
