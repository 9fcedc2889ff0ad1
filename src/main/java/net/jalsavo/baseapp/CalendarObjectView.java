/*
 * Presents a calendar as a run of day display units in monthly, weekly or daily mode. setObject
 * reads the year, month, day, mode, data prefix and week start from the object's properties.
 * reloadData turns those into a base date, a first grid date, a day count and today's start. The
 * display-unit, environment and validity methods then read those values. Each day unit is keyed by
 * its yyyymmdd string, cached, and merged with catalog data found under that string. The prev,
 * next and today actions change the stored components and reload, and every display-unit request
 * needs a prior reloadData, since the derived dates stay null until then.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSCalendar;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDateComponents;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.store.DisplayUnit;

public class CalendarObjectView extends ShowcaseObjectView {
    /**
     * Year, month and day the view is positioned on; moveToPrev and moveToNext may leave
     * out-of-range values here briefly until normalizeDate reads them back.
     */
    private NSDateComponents mComponents;
    private String mMode;
    private boolean mMondayIsFirst;
    private int mNumberOfDays;
    private String mDataPrefix;
    private Date mBaseDate;
    private Date mFirstDate;
    private Date mToday;

    public CalendarObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    //----------------------------------------------------------------------------

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        Date now = new Date();
        // Starts from today's components and lets each property override one field, so an object
        // that gives only a month keeps the current year and day.
        NSDateComponents components = NSCalendar.getComponentsFromDate(NSCalendar.getCurrentCalendar(), NSCalendar.CalendarUnitYear|NSCalendar.CalendarUnitMonth|NSCalendar.CalendarUnitDay, now);
        components.year = intValueForProperty("year", components.year);
        components.month = intValueForProperty("month", components.month);
        components.day = intValueForProperty("day", components.day);
        mComponents = components;
        // Defaults to "monthly"; any string other than monthly, weekly or daily reaches the
        // fallback branches of the mode methods.
        mMode = this.valueForProperty("mode", "monthly");
        mDataPrefix = this.valueForProperty("data-prefix", null);
        mMondayIsFirst = this.boolValueForProperty("monday-is-first", false);
    }

    @Override
    public void reloadData() {
        // Base date must come first because the first date and day count derive from it; mToday is
        // refreshed on each reload so IS_TODAY and IS_PAST follow the clock, and super.reloadData
        // runs last so units are built from the new values.
        mBaseDate = getBaseDateForMode(mMode, mComponents.year, mComponents.month, mComponents.day);
        mFirstDate = getFirstDateForMode(mMode, mBaseDate);
        mNumberOfDays = getNumberOfDaysForMode(mMode, mBaseDate);
        mToday = getToday();
        super.reloadData();
    }

    //----------------------------------------------------------------------------

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        // Exposes the mode to templates alongside the inherited environment keys.
        environment.put("MODE", mMode);
        return environment;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        return super.getTemplateVariables();
    }

    //----------------------------------------------------------------------------

    @Override
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        // The index is a day offset from mFirstDate, so index 0 is the first grid cell, which in
        // monthly mode may fall in the previous month.
        NSDateComponents components = new NSDateComponents();
        components.day = index;
        return getDisplayUnitForDate(NSCalendar.getDateByAddingComponents(NSCalendar.getCurrentCalendar(), components, mFirstDate));
    }

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        // Each index of the range is mapped to its day unit and appended in enumeration order.
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> results = new ArrayList<>();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                results.add(getDisplayUnitAtIndex(index));
            }
        });
        return results;
    }

    @Override
    public DisplayUnit getDisplayUnitForSubviews() {
        // mBaseDate stays null until the first reloadData, so the inherited unit is used before
        // that.
        if (mBaseDate != null) {
            return getDisplayUnitForDate(mBaseDate);
        }
        else {
            return super.getDisplayUnitForSubviews();
        }
    }

    @Override
    public int getNumberOfDisplayUnits() {
        // Monthly mode counts whole weeks covering the month; weekly mode is fixed at 7, and daily
        // or unknown modes show a single unit.
        if (mMode.equals("monthly")) {
            return getNumberOfDisplayUnitsForMonthlyMode();
        }
        else if (mMode.equals("weekly")) {
            return 7;
        }
        else {
            return 1;
        }
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        return super.getTemplateVariablesForDisplayUnit(displayUnit);
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        // Each flag is added only when true, so templates test for the key's presence rather than
        // a "no" value.
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        if (isValidForDisplayUnit(displayUnit)) {
            environment.put("IS_VALID", "yes");
        }
        if (isTodayForDisplayUnit(displayUnit)) {
            environment.put("IS_TODAY", "yes");
        }
        if (isPastForDisplayUnit(displayUnit)) {
            environment.put("IS_PAST", "yes");
        }
        return environment;
    }

    @Override
    public void performAction(String actionName, PapyrusActionParams params) {
        // Only prev, next and today are handled here; every other action name goes to the
        // superclass.
        if (actionName.equals("prev")) {
            moveToPrev();
        }
        else if (actionName.equals("next")) {
            moveToNext();
        }
        else if (actionName.equals("today")) {
            moveToToday();
        }
        else {
            super.performAction(actionName, params);
        }
    }

    //----------------------------------------------------------------------------

    public DisplayUnit getDisplayUnitForDate(Date date) {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();

        final int CalendarUnitFlags = NSCalendar.CalendarUnitYear|NSCalendar.CalendarUnitMonth|NSCalendar.CalendarUnitDay|NSCalendar.CalendarUnitWeekday;
        NSDateComponents components = NSCalendar.getComponentsFromDate(NSCalendar.getCurrentCalendar(), CalendarUnitFlags, date);
        String[] weekdays = new String[]{"SUN","MON","TUE","WED","THU","FRI","SAT"};

        // Month and day are zero-padded to two digits, so month 3 and day 5 become "03" and "05",
        // and the string doubles as the cache key suffix and the catalog lookup key.
        String dateString = String.format("%4d%02d%02d", components.year, components.month, components.day);
        String itemIdentifier = String.format("CALENDAR:%s", dateString);

        // A cached unit is returned before any field is filled, so catalog data merged when it was
        // first built is not fetched again for that day.
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(itemIdentifier);
        if (displayUnit != null) {
            return displayUnit;
        }

        dataDict.put("id", itemIdentifier);
        dataDict.put("date", dateString);
        // Seconds since the epoch; isTodayForDisplayUnit, isPastForDisplayUnit and
        // isValidForDisplayUnit compare this against mToday and mBaseDate in the same unit.
        dataDict.put("timestamp", NSString.getStringWithInteger(date.getTime()/1000));
        dataDict.put("year", NSString.getStringWithInteger(components.year));
        dataDict.put("month", NSString.getStringWithInteger(components.month));
        dataDict.put("day", NSString.getStringWithInteger(components.day));
        // The weekday is treated as 1-based with 1 mapping to "SUN", matching the order of the
        // array above.
        dataDict.put("weekday", weekdays[components.weekday - 1]);

        displayUnit = new DisplayUnit(itemIdentifier, "showcase", "calendar", dataDict);

        // Catalog lookups are by this view's name, so unnamed views skip the auxiliary data.
        if (getName() != null) {
            DisplayUnit aux = getAuxiliaryForDisplayUnit(displayUnit);
            if (aux != null) {
                displayUnit.appendDataDict(aux.getDataDict());
            }
        }

        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    public DisplayUnit getAuxiliaryForDisplayUnit(DisplayUnit displayUnit) {
        // The key is the unit's yyyymmdd string with mDataPrefix in front when set, so prefix "p"
        // gives "pYYYYMMDD".
        String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "date");
        if (mDataPrefix != null) {
            identifier = String.format("%s%s", mDataPrefix, identifier);
        }
        // The same key is searched in a collection or in a showcase of this name, depending on
        // usesCollection.
        if (usesCollection()) {
            return getCatalog().getDisplayUnitForIdentifierInCollectionOfName(identifier, getName());
        }
        else {
            return getCatalog().getDisplayUnitForIdentifierInShowcaseOfName(identifier, getName());
        }
    }

    //----------------------------------------------------------------------------

    public int getNumberOfDisplayUnitsForMonthlyMode() {
        // Column of the month's first day in the grid; for Monday-first weeks one is subtracted,
        // with 7 added before the modulo so the column never goes negative.
        int dayOfWeek = (NSDate.getDayOfWeek(mBaseDate) + 7 - (mMondayIsFirst ? 1 : 0)) % 7;
        int numberOfDays = (int)NSCalendar.getRangeOfUnitInUnit(NSCalendar.getCurrentCalendar(), NSCalendar.CalendarUnitDay, NSCalendar.CalendarUnitMonth, mBaseDate).length;
        // Rounds the first column plus the month's days up to whole weeks: column 5 with 31 days
        // gives (35/7+1)*7 = 42 cells, while column 0 with 28 days gives (27/7+1)*7 = 28.
        return (((dayOfWeek + numberOfDays - 1) / 7) + 1) * 7;
    }

    /**
     * Monthly mode uses the month's first day, weekly mode the start of the week containing the
     * day, daily mode the day itself, and any other mode the current instant with its time of day.
     */
    public Date getBaseDateForMode(String mode, int year, int month, int day) {
        NSDateComponents components = new NSDateComponents();
        if (mode.equals("monthly")) {
            components.year = year;
            components.month = month;
            components.day = 1;
            return NSCalendar.getDateFromComponents(NSCalendar.getCurrentCalendar(), components);
        }
        else if (mode.equals("weekly")) {
            int dayOfWeek = (getDayOfWeek(year, month, day) + 7 - (mMondayIsFirst ? 1 : 0)) % 7;
            components.year = year;
            components.month = month;
            // Can be zero or negative, for example day 2 at column 4 gives -2, leaving
            // getDateFromComponents to place it in the previous month.
            components.day = day - dayOfWeek;
            return NSCalendar.getDateFromComponents(NSCalendar.getCurrentCalendar(), components);
        }
        else if (mode.equals("daily")) {
            components.year = year;
            components.month = month;
            components.day = day;
            return NSCalendar.getDateFromComponents(NSCalendar.getCurrentCalendar(), components);
        }
        else {
            return new Date();
        }
    }

    public String getDataPrefix() {
        return mDataPrefix;
    }

    /**
     * Steps back to the start of the week so a monthly grid begins with the week holding the 1st;
     * a weekly base already starts its week, so there the column is 0 and the date is unchanged.
     */
    public Date getFirstDateForMode(String mode, Date date) {
        if (mode.equals("monthly") || mode.equals("weekly")) {
            Calendar calendar = NSCalendar.getCurrentCalendar();
            NSDateComponents components = NSCalendar.getComponentsFromDate(calendar, NSCalendar.CalendarUnitYear|NSCalendar.CalendarUnitMonth|NSCalendar.CalendarUnitDay, date);
            int dayOfWeek = (NSDate.getDayOfWeek(date) + 7 - (mMondayIsFirst ? 1 : 0)) % 7;
            components.day -= dayOfWeek;
            return NSCalendar.getDateFromComponents(calendar, components);
        }
        else {
            return date;
        }
    }

    /**
     * Count of days treated as valid; an unknown mode returns 0, which places the last valid date
     * one day before the base, so no unit is valid.
     */
    public int getNumberOfDaysForMode(String mode, Date date) {
        if (mode.equals("monthly")) {
            return (int)NSCalendar.getRangeOfUnitInUnit(NSCalendar.getCurrentCalendar(), NSCalendar.CalendarUnitDay, NSCalendar.CalendarUnitMonth, date).length;
        }
        else if (mode.equals("weekly")) {
            return 7;
        }
        else if (mode.equals("daily")) {
            return 1;
        }
        else {
            return 0;
        }
    }

    public boolean mondayIsFirst() {
        return mMondayIsFirst;
    }

    public int getMonth() {
        return mComponents.month;
    }

    public String getMode() {
        return mMode;
    }

    public int getYear() {
        return mComponents.year;
    }

    public int getDayOfWeek(int year, int month, int day) {
        NSDateComponents components = new NSDateComponents();
        components.year = year;
        components.month = month;
        components.day = day;
        return NSDate.getDayOfWeek(NSCalendar.getDateFromComponents(NSCalendar.getCurrentCalendar(), components));
    }

    public int getDay() {
        return mComponents.day;
    }

    //----------------------------------------------------------------------------

    public void setDate(Date date) {
        // Replaces the stored components with the year, month and day of the given date.
        final int CalendarUnitFlags = NSCalendar.CalendarUnitYear|NSCalendar.CalendarUnitMonth|NSCalendar.CalendarUnitDay;
        mComponents = NSCalendar.getComponentsFromDate(NSCalendar.getCurrentCalendar(), CalendarUnitFlags, date);
        // When the view is not activated only the components change, and the derived dates stay
        // stale until the next reloadData.
        if (isActivated()) {
            disappearSubviews();
            reloadData();
        }
    }

    /**
     * This and the other setters below store the value without reloading, so derived dates keep
     * the old setting until reloadData runs.
     */
    public void setDataPrefix(String dataPrefix) {
        mDataPrefix = dataPrefix;
    }

    public void setMode(String mode) {
        mMode = mode;
    }

    public void setMondayIsFirst(boolean mondayIsFirst) {
        mMondayIsFirst = mondayIsFirst;
    }

    /**
     * Rebuilds the current date from year, month and day only, which drops the time of day so it
     * lines up with day-unit timestamps.
     */
    public Date getToday() {
        Calendar calendar = NSCalendar.getCurrentCalendar();
        Date date = new Date();
        NSDateComponents components = NSCalendar.getComponentsFromDate(calendar, NSCalendar.CalendarUnitYear|NSCalendar.CalendarUnitMonth|NSCalendar.CalendarUnitDay, date);
        return NSCalendar.getDateFromComponents(calendar, components);
    }

    //----------------------------------------------------------------------------

    public boolean isTodayForDisplayUnit(DisplayUnit displayUnit) {
        // A day is today only when its timestamp equals today's start to the second.
        long diff = NSString.integerValue(NSDictionary.getStringForKey(displayUnit.getDataDict(), "timestamp")) - mToday.getTime()/1000;
        return diff == 0;
    }

    public boolean isPastForDisplayUnit(DisplayUnit displayUnit) {
        // Any unit whose timestamp is before today's start counts as past, including grid cells
        // outside the current month.
        long diff = NSString.integerValue(NSDictionary.getStringForKey(displayUnit.getDataDict(), "timestamp")) - mToday.getTime()/1000;
        return diff < 0;
    }

    public boolean isValidForDisplayUnit(DisplayUnit displayUnit) {
        // Valid means between mBaseDate and mBaseDate + (mNumberOfDays - 1) days, inclusive. For a
        // 30-day month the last valid date is base plus 29 calendar days.
        long diff1 = NSString.integerValue(NSDictionary.getStringForKey(displayUnit.getDataDict(), "timestamp")) - mBaseDate.getTime()/1000;
        // Cells ahead of the base date, such as the previous month's days at the start of a
        // monthly grid, are invalid.
        if (diff1 < 0) {
            return false;
        }
        NSDateComponents components = new NSDateComponents();
        // The end is found by calendar day arithmetic on mBaseDate rather than a fixed number of
        // seconds.
        components.day = mNumberOfDays - 1;
        Date lastDate = NSCalendar.getDateByAddingComponents(NSCalendar.getCurrentCalendar(), components, mBaseDate);
        long diff2 = NSString.integerValue(NSDictionary.getStringForKey(displayUnit.getDataDict(), "timestamp")) - lastDate.getTime()/1000;
        return diff2 <= 0;
    }

    //----------------------------------------------------------------------------

    public void normalizeDate() {
        // Round-trips the stored fields through a Date so whatever the calendar makes of
        // out-of-range values, such as month 13 or day 0, is read back as an ordinary year, month
        // and day.
        Calendar calendar = NSCalendar.getCurrentCalendar();
        NSDateComponents components = new NSDateComponents();
        components.year = mComponents.year;
        components.month = mComponents.month;
        components.day = mComponents.day;

        Date date = NSCalendar.getDateFromComponents(calendar, components);
        NSDateComponents temp = NSCalendar.getComponentsFromDate(calendar, NSCalendar.CalendarUnitYear|NSCalendar.CalendarUnitMonth|NSCalendar.CalendarUnitDay, date);

        mComponents.year = temp.year;
        mComponents.month = temp.month;
        mComponents.day = temp.day;
    }

    public void moveToPrev() {
        if (mMode.equals("monthly")) {
            // The day resets to 1 so that stepping from day 31 into a 30-day month cannot spill
            // into the following month.
            mComponents.month -= 1;
            mComponents.day = 1;
        }
        else if (mMode.equals("weekly")) {
            mComponents.day -= 7;
        }
        else if (mMode.equals("daily")) {
            mComponents.day -= 1;
        }
        else {
            // Unknown modes return without normalizing or reloading.
            return;
        }
        normalizeDate();
        reloadData();
    }

    public void moveToNext() {
        if (mMode.equals("monthly")) {
            mComponents.month += 1;
            mComponents.day = 1;
        }
        else if (mMode.equals("weekly")) {
            mComponents.day += 7;
        }
        else if (mMode.equals("daily")) {
            mComponents.day += 1;
        }
        else {
            return;
        }
        normalizeDate();
        reloadData();
    }

    public void moveToToday() {
        final int CalendarUnitFlags = NSCalendar.CalendarUnitYear|NSCalendar.CalendarUnitMonth|NSCalendar.CalendarUnitDay;
        // Components of a real date need no normalizing, so only reloadData follows; the mode is
        // not consulted.
        NSDateComponents components = NSCalendar.getComponentsFromDate(NSCalendar.getCurrentCalendar(), CalendarUnitFlags, new Date());
        mComponents.year = components.year;
        mComponents.month = components.month;
        mComponents.day = components.day;
        reloadData();
    }
}
