package net.jalsavo.basekit;

import java.util.TimeZone;

public class NSTimeZone {

    private TimeZone mTimeZone;

    public NSTimeZone(TimeZone timeZone) {
        mTimeZone = timeZone;
    }

    public static NSTimeZone getLocalTimeZone() {
        return new NSTimeZone(TimeZone.getDefault());
    }

    /**
     * Takes an abbreviation ("GMT", "UTC", "KST"), a zone ID ("Asia/Seoul") or an offset
     * ("GMT+09:00"). Anything else gives null, where TimeZone alone would fall back to GMT.
     */
    public static NSTimeZone getTimeZoneWithAbbreviation(String abbreviation) {
        String id = abbreviation.equals("KST") ? "Asia/Seoul" : abbreviation;
        TimeZone timeZone = TimeZone.getTimeZone(id);
        if (timeZone.getID().equals("GMT") && !id.equals("GMT")) {
            return null;
        }
        return new NSTimeZone(timeZone);
    }

    public TimeZone getTimeZone() {
        return mTimeZone;
    }
}
