package net.jalsavo.basekit;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds only a format string, locale and time zone. Each conversion builds a new SimpleDateFormat
 * from them, so no SimpleDateFormat instance is kept between calls.
 */
public class NSDateFormatter {

    /**
     * Returns the date format that should be used for the specified locale and format template.
     * 
     * @param locale locale
     * @param template format template
     * @return the date format that should be used for the specified locale and format template.
     */
    public static String getBestDateFormatForLocale(NSLocale locale, String template) {
        return DateFormat.getBestDateTimePattern(locale.getLocale(), template);
    }

    /**
     * Return NSDateFormatter sharedInstance.
     * 
     * @return NSDateFormatter sharedInstance
     */
    public static NSDateFormatter getSharedFormatter() {
        // A null identifier maps to the "__MAIN__" entry, so this shares its formatter with
        // callers passing "__MAIN__".
        return getSharedFormatterForIdentifier(null);
    }

    /**
     * Return NSDateFormatter sharedInstance by identifier.
     * @param identifier NSDateFormatter identifier
     * @return NSDateFormatter sharedInstance by identifier
     */
    public static NSDateFormatter getSharedFormatterForIdentifier(String identifier) {
        // Runs once, so the map exists before it is used as the lock below.
        sDateFormattersOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object data) {
                sDateFormatters = new HashMap<String, NSDateFormatter>();
            }
        });

        // Lookup and insert happen under one lock, so concurrent callers with the same identifier
        // get the same instance.
        synchronized (sDateFormatters) {
            if (identifier == null) {
                identifier = "__MAIN__";
            }
            NSDateFormatter formatter = sDateFormatters.get(identifier);
            if (formatter == null) {
                formatter = new NSDateFormatter();
                sDateFormatters.put(identifier, formatter);
            } else {
                // Reset under the formatter's own lock, so a caller setting it up and converting
                // under that lock is not reset midway.
                synchronized (formatter) {
                    formatter.setLocale(NSLocale.getCurrentLocale());
                    formatter.setTimeZone(null);
                }
            }
            return formatter;
        }
    }

    private NSLocale mLocale;
    private NSTimeZone mTimeZone;
    private String mDateFormat;

    private static DispatchOnce sDateFormattersOnce = new DispatchOnce();
    private static HashMap<String, NSDateFormatter> sDateFormatters;

    /**
     * The time zone and date format start as null; a format must be set before converting.
     */
    public NSDateFormatter() {
        mLocale = NSLocale.getCurrentLocale();
    }

    /**
     * The receiver’s date format string.
     * @return date format string
     */
    public String getDateFormat() {
        return mDateFormat;
    }

    /**
     * Returns a Date object that represents the parsed date string.
     * @param string date string
     * @return a Date object that represents the parsed date string.
     */
    public Date getDateFromString(String string) {
        // A null format, an invalid pattern or an unparsable string all return null rather than
        // throw.
        try {
            SimpleDateFormat format = new SimpleDateFormat(mDateFormat, mLocale.getLocale());
            // With no time zone set, SimpleDateFormat uses the device default zone.
            if (mTimeZone != null) {
                format.setTimeZone(mTimeZone.getTimeZone());
            }
            return format.parse(string);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The receiver’s locale.
     * @return locale
     */
    public NSLocale getLocale() {
        return mLocale;
    }

    /**
     * Returns a string representation of the value of a given date formatted using the receiver’s current settings.
     * @param date date
     * @return a string representation of the value of a given date formatted using the receiver’s current settings.
     */
    public String getStringFromDate(Date date) {
        // A null format or a null date returns null.
        try {
            SimpleDateFormat format = new SimpleDateFormat(mDateFormat, mLocale.getLocale());
            if (mTimeZone != null) {
                format.setTimeZone(mTimeZone.getTimeZone());
            }            
            return format.format(date);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * NSTimeZone
     * @return NSTimeZone
     */
    public NSTimeZone getTimeZone() {
        return mTimeZone;
    }

    /**
     * Sets the receiver’s date format string.
     * @param dateFormat date format string
     */
    public void setDateFormat(String dateFormat) {
        mDateFormat = dateFormat;
    }

    /**
     * Sets the default locale of the receiver.
     * @param locale locale
     */
    public void setLocale(NSLocale locale) {
        mLocale = locale;
    }

    /**
     * Sets the default time zone of the receiver.
     * @param timeZone default time zone
     */
    public void setTimeZone(NSTimeZone timeZone) {
        mTimeZone = timeZone;
    }
}
