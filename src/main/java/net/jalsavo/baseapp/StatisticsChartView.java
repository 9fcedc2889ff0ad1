/*
 * Shows the user's tracked time as a chart. Activation, or a change of period or unit while
 * activated, runs reloadData. It picks a divisor for the unit, asks the main tracker for stats
 * over the period and, when they arrive, reloads the chart from the view's URL.
 * loadChartDataForURL then takes the chart data built by the superclass and replaces each
 * dataset's "data" with the stats values, in sorted key order, divided by that divisor. mBaseRadix
 * and mStatsData carry state from reloadData and its callback into the chart load.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;

public class StatisticsChartView extends StoreChartView {
    private String mPeriod;
    private String mUnit;
    private int mBaseRadix;
    /**
     * Length of the range, starting at 0, that is requested from the tracker.
     */
    private int mDataCount;
    /**
     * Latest answer from the tracker. It stays null until the first query returns, and while it is
     * null loadChartDataForURL returns null.
     */
    private HashMap<String, Object> mStatsData;

    public StatisticsChartView(Context context, Rect rect) {
        super(context, rect);
    }

    @Override
    public void didActivate() {
        super.didActivate();
        reloadData();
    }

    //------------------------------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------------------------------

    public String getPeriod() {
        return mPeriod;
    }

    public String getUnit() {
        return mUnit;
    }

    public int getDataCount() {
        return mDataCount;
    }

    public void setPeriod(String period) {
        mPeriod = period;
        if (isActivated())
            reloadData();
    }

    public void setUnit(String unit) {
        mUnit = unit;
        if (isActivated())
            reloadData();
    }

    /**
     * Unlike setPeriod and setUnit this does not reload. The new count is used by the next
     * reloadData.
     */
    public void setDataCount(int dataCount) {
        mDataCount = dataCount;
    }

    //------------------------------------------------------------------------------------------
    // Methods for Subclasses
    //------------------------------------------------------------------------------------------

    public int getBaseRadixForUnit(String unit, String period) {
        // A null unit falls back to the period's default, so period must then be non-null.
        // Example: unit null, period "weeks" gives "hours", so the result is 3600. Period "days"
        // gives "minutes", so the result is 60. Any unit other than "hours" also gives 60.
        if (unit == null)
            unit = getDefaultUnitForPeriod(period);

        if (unit.equals("hours"))
            return 3600;

        return 60;
    }

    public String getDefaultUnitForPeriod(String period) {
        if (period.equals("days"))
            return "minutes";

        return "hours";
    }

    //------------------------------------------------------------------------------------------
    // PapyrusObjectView Methods (Override)
    //------------------------------------------------------------------------------------------

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);

        // Defaults apply when the object lacks these properties. Unit stays null, so the divisor
        // is derived from the period.
        mPeriod = valueForProperty("period", "days");
        mUnit = valueForProperty("unit", null);
        mDataCount = intValueForProperty("data-count", 20);
    }

    //------------------------------------------------------------------------------------------
    // PapyrusChartView Methods (Overrides)
    //------------------------------------------------------------------------------------------

    @Override
    public HashMap<String, Object> loadChartDataForURL(Uri url) {
        HashMap<String, Object> chartData = super.loadChartDataForURL(url);
        HashMap<String, Object> statsDict;
        ArrayList<Double> dataList;

        statsDict = (mStatsData != null) ? NSDictionary.getDictionaryForKey(mStatsData, "stats") : null;

        // Returns null unless both the superclass data and a "stats" dictionary exist.
        if (chartData != null && statsDict != null) {
            dataList = new ArrayList<>();
            // Values follow the sorted date keys, and each is divided by the radix. Example: 7200
            // with unit "hours" gives 7200 / 3600 = 2.0. Every key must map to a number.
            for (String date : NSArray.getSortedArray(statsDict.keySet())) {
                Number time;
                time = NSDictionary.getNumberForKey(statsDict, date);
                dataList.add(time.doubleValue() / mBaseRadix);
            }

            // Every dataset gets the same list instance.
            for (HashMap<String, Object> dataset : NSDictionary.<HashMap<String, Object>>getArrayForKey(chartData, "datasets")) {
                dataset.put("data", dataList);
            }
            return chartData;
        }
        return null;
    }

    @Override
    public void reloadData() {
        // Set before the query, so the chart divides by the unit current at this reload.
        mBaseRadix = getBaseRadixForUnit(mUnit, mPeriod);
        getMainTracker().queryUserStatsForPeriod(mPeriod, new NSRange(0, mDataCount),
                new RunBlock() {
                    @Override
                    public void run(Object state) {
                        HashMap<String, Object> statsData = (HashMap)state;

                        mStatsData = statsData;
                        // The stats are stored even after the view is destroyed, but the chart is
                        // reloaded only while the view still exists.
                        if (!isDestroyed())
                            loadChartForURL(getURL());
                    }
                });
    }
}
