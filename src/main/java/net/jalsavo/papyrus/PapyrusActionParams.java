/*
 * String property bag for actions, backed by mExtraDict. Every typed getter goes through
 * valueForProperty, which prepends mPrefix when one is set, looks up the raw string and converts
 * it through PapyrusObject, NSString or a similar helper, or returns a fixed default when the key
 * is absent. Writes through setValueForProperty never add the prefix, so stored keys are always
 * full keys, and getProperties and getAllValues report them in that form.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDateFormatter;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSLocale;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSTimeZone;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PapyrusActionParams {
    private String mPrefix;
    private DisplayUnit mDisplayUnit;
    /**
     * Keys are stored exactly as passed to setValueForProperty, prefix included if any; values are
     * the raw strings before conversion.
     */
    private HashMap<String, String> mExtraDict = new HashMap<String, String>();

    public Uri URLForProperty(String property) {
        String us = this.valueForProperty(property);
        if (us != null) {
            return NSURL.getURLWithString(us);
        }
        return null;
    }

    /**
     * defval is used only when the key is absent; any present string, even an empty one, goes
     * through boolForValue.
     */
    public boolean boolValueForProperty(String property, boolean defval) {
        String s = this.valueForProperty(property);
        if (s != null) {
            return PapyrusObject.boolForValue(s);
        }
        return defval;
    }

    /**
     * Returns 0 for a missing key, which callers cannot tell apart from a value that parses to 0.
     */
    public int colorForProperty(String property) {
        String s = this.valueForProperty(property);
        if (s != null) {
            return PapyrusObject.colorForValue(s);
        }
        return 0;
    }

    /**
     * The formatter is shared under this class's name, so formatting and parsing sit in one
     * synchronized block to stop another thread changing the pattern between them. "date-format"
     * and "date-locale" are looked up with the same prefix as the property. Without a locale, the
     * formatter keeps whatever locale was last set on it.
     */
    public Date dateForProperty(String property) {
        String format, s = this.valueForProperty(property);
        if (s != null) {
            NSDateFormatter formatter = NSDateFormatter.getSharedFormatterForIdentifier(this.getClass().getName());
            format = this.valueForProperty("date-format", "yyyy-MM-dd HH:mm:ss");
            NSLocale locale = this.localeForProperty("date-locale");

            synchronized (formatter) {
                formatter.setDateFormat(format);
                if (locale != null) {
                    formatter.setLocale(locale);
                }
                return formatter.getDateFromString(s);
            }
        }
        return null;
    }

    public float floatValueForProperty(String property, float defval) {
        String s = this.valueForProperty(property);
        if (s != null) {
            return PapyrusObject.floatForValue(s);
        }
        return defval;
    }

    /**
     * Joins the prefix and property with no separator: prefix "share-" and "url" give "share-url".
     */
    public String getActualProperty(String property) {
        String prefix = mPrefix;
        if (prefix != null) {
            return String.format("%s%s", prefix, property);
        }
        return property;
    }

    /**
     * Keys from getProperties already carry the prefix, so values are read with
     * getExtraValueForProperty; going through valueForProperty would apply the prefix twice.
     */
    public HashMap<String, Object> getAllValues() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        ArrayList<String> properties = this.getProperties();
        for (String property : properties) {
            Object value = this.getExtraValueForProperty(property);
            result.put(property, value);
        }
        return result;
    }

    public DisplayUnit getDisplayUnit() {
        return mDisplayUnit;
    }

    public String getExtraValueForProperty(String property) {
        return NSDictionary.getStringForKey(mExtraDict, property);
    }

    public String getPrefix() {
        return mPrefix;
    }

    /**
     * With a prefix set, only keys starting with it are returned, in their full prefixed form; a
     * new list is built on each call, so later writes do not change it.
     */
    public ArrayList<String> getProperties() {
        if (mPrefix != null) {
            ArrayList<String> result = new ArrayList<String>();
            Set<String> keys = mExtraDict.keySet();
            for (String key : keys) {
                if (NSString.hasPrefix(key, mPrefix)) {
                    result.add(key);
                }
            }
            return result;
        } else {
            return new ArrayList<String>(mExtraDict.keySet());
        }
    }

    /**
     * True as soon as any one property has a value, not all of them; an empty list returns false.
     */
    public boolean hasValueForProperties(ArrayList<String> properties) {
        for (String property : properties) {
            String value = this.valueForProperty(property);
            if (value != null) {
                return true;
            }
        }
        return false;
    }

    public HashMap<String, Object> httpHeadersForProperty(String property) {
        this.valueForProperty(property);
        return new HashMap<String, Object>();
    }

    /**
     * defval only covers a missing key; a present value always goes through intForValue.
     */
    public int intValueForProperty(String property, int defval) {
        String s = this.valueForProperty(property);
        if (s != null) {
            return PapyrusObject.intForValue(s);
        }
        return defval;
    }

    public String intentCategoryForProperty(String property) {
        String s = this.valueForProperty(property);
        if (s != null) {
            return PapyrusObject.intentCategoryForValue(s);
        }
        return null;
    }

    public String intentForProperty(String property) {
        String s = this.valueForProperty(property);
        if (s != null) {
            return PapyrusObject.intentForValue(s);
        }
        return null;
    }

    public NSLocale localeForProperty(String property) {
        String s = this.valueForProperty(property);
        if (s != null) {
            return NSLocale.getLocaleWithIdentifier(s);
        }
        return null;
    }

    /**
     * Entry 0 names the begin property and entry 1 the end property, both read with the prefix; a
     * missing entry or value leaves that time at 0, and extra entries are ignored.
     */
    public BKMediaTime mediaTimeForProperties(ArrayList<Object> properties) {
        String bs = null;
        String es = null;
        long bt = 0;
        long et = 0;

        if (properties.size() > 0) {
            bs = this.valueForProperty(NSArray.getStringAtIndex(properties, 0), null);
        }
        if (properties.size() > 1) {
            es = this.valueForProperty(NSArray.getStringAtIndex(properties, 1), null);
        }

        if (bs != null) {
            bt = NSString.timeInterval(bs);
        }
        if (es != null) {
            et = NSString.timeInterval(es);
        }

        BKMediaTime result = new BKMediaTime();
        result.setBeginTime(bt);
        result.setEndTime(et);
        return result;
    }

    /**
     * Returns null when the key is absent, so unlike intValueForProperty a caller can tell a
     * missing value from 0.
     */
    public Number numberForProperty(String property) {
        String s = this.valueForProperty(property);
        if (s != null) {
            return PapyrusObject.intForValue(s);
        }
        return null;
    }

    public ArrayList<String> optionsForProperty(String property) {
        String s = this.valueForProperty(property);
        if (s != null) {
            return NSString.options(s);
        }
        return null;
    }

    /**
     * Returns an empty map rather than null when absent, unlike optionsForProperty and
     * valuesForProperty.
     */
    public HashMap<String, Object> paramsForProperty(String property) {
        String s = this.valueForProperty(property);
        if (s != null) {
            return NSString.params(s);
        }
        return new HashMap<String, Object>();
    }

    /**
     * Falls back to the origin (0, 0) when the key is absent.
     */
    public Point pointForProperty(String property) {
        String s = this.valueForProperty(property);
        if (s != null) {
            return PapyrusObject.pointForValue(s);
        }
        return new Point(0, 0);
    }

    public void setDisplayUnit(DisplayUnit displayUnit) {
        mDisplayUnit = displayUnit;
    }

    public void setPrefix(String prefix) {
        mPrefix = prefix;
    }

    /**
     * The key is stored as given, with no prefix added: with prefix "a-", a value set under "a-x"
     * is read back through valueForProperty("x").
     */
    public void setValueForProperty(String property, String value) {
        mExtraDict.put(property, value);
    }

    /**
     * Returns 0 when absent, the same as a zero-length interval.
     */
    public long timeIntervalForProperty(String property) {
        String s = this.valueForProperty(property);
        if (s != null) {
            return NSString.timeInterval(s);
        }
        return 0;
    }

    public NSTimeZone timeZoneForProperty(String property) {
        String s = this.valueForProperty(property);
        if (s != null) {
            return NSTimeZone.getTimeZoneWithAbbreviation(s);
        }
        return null;
    }

    /**
     * Central lookup used by every typed getter; returns null only when the key is missing, and an
     * empty string is returned as is.
     */
    public String valueForProperty(String property) {
        String key = this.getActualProperty(property);
        String value = this.getExtraValueForProperty(key);
        if (value != null) {
            return value;
        }
        return null;
    }

    public String valueForProperty(String property, String defval) {
        String s = this.valueForProperty(property);
        if (s != null) {
            return s;
        }
        return defval;
    }

    public ArrayList<String> valuesForProperty(String property) {
        String s = this.valueForProperty(property);
        if (s != null) {
            return NSString.values(s);
        }
        return null;
    }
}
