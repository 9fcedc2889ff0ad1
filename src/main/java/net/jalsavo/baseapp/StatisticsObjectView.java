/*
 * Lists tracked time per date for a period as showcase display units, and shows a summary of the
 * totals. The showcase calls updateDisplayUnitsForRange. Its tracker answer fills mStatsDict (date
 * to seconds) and mStatsDates on the main thread, then the count and the units are read back from
 * those two collections by index. An answer for a range starting at 0 resets both collections and
 * also schedules the summary update shortly after. Display units are cached by identifier, so a
 * date's unit is built once and then served from the cache.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.tracker.MainTracker;

public class StatisticsObjectView extends ShowcaseObjectView {
    private String mPeriod;
    /**
     * Captured when an owner is set. When the owner is cleared the previous tracker is kept.
     */
    protected MainTracker mMainTracker;
    private HashMap<String, Object> mStatsDict;
    /**
     * Dates in the order they were added from each answer's key set; no sorting is done here. A
     * date's position is its display unit index.
     */
    private ArrayList<String> mStatsDates;

    public StatisticsObjectView(Context context, Rect rect) {
        super(context, rect);
    }

    //------------------------------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------------------------------

    public void setPeriod(String period) {
        mPeriod = period;

        // An inactive view only stores the period. An active one clears its subviews, then
        // reloads.
        if (isActivated()) {
            disappearSubviews();
            reloadData();
        }
    }

    public DisplayUnit getDisplayUnitForDate(String date, int time) {
        HashMap<String, Object> properties = new HashMap<>();
        DisplayUnit displayUnit;
        // The identifier holds only the date. Once cached, a date's unit keeps its first time even
        // if a later answer reports another.
        String identifier = String.format("STATISTICS:%s", date);

        displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null)
            return displayUnit;

        properties.put("id", identifier);
        properties.put("date", date);
        // Seconds become milliseconds in long arithmetic, so large counts don't overflow int.
        // Example: 90 gives 90000L.
        properties.put("time", getStringFromTime(time * 1000L));

        displayUnit = new DisplayUnit(identifier, "showcase", "statistics", properties);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    public DisplayUnit getDisplayUnitForStatsData(HashMap<String, Object> statsData) {
        HashMap<String, Object> properties = new HashMap<>();
        DisplayUnit displayUnit;
        // The summary is keyed by the period and the current date's string value, so a cached
        // summary is returned while both stay the same, whatever statsData holds.
        String identifier = String.format("STATISTICS:%s:%s", mPeriod, NSDate.getStringValue(new Date()));

        displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null)
            return displayUnit;

        // Both totals must be present in statsData, in seconds as the tracker counts them (shown
        // through getStringFromTime, which takes milliseconds). intValue drops any fraction.
        Number totalTime = NSDictionary.getNumberForKey(statsData, "total-time");
        Number averageTime = NSDictionary.getNumberForKey(statsData, "average-time");

        properties.put("id", identifier);
        properties.put("first-date", NSDictionary.getStringForKey(statsData, "first-date"));
        properties.put("total-time", getStringFromTime(totalTime.intValue() * 1000L));
        properties.put("average-time", getStringFromTime(averageTime.intValue() * 1000L));

        displayUnit = new DisplayUnit(identifier, "showcase", "statistics", properties);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    /**
     * Called after a short delay for each answer whose range starts at 0.
     */
    public void updateSubviewsWithStatsData(HashMap<String, Object> statsData) {
        DisplayUnit displayUnit;

        displayUnit = getDisplayUnitForStatsData(statsData);

        if (displayUnit != null)
            updateSubviewsWithDisplayUnit(displayUnit);
    }

    //------------------------------------------------------------------------------------------
    // PapyrusObjectView Methods (Override)
    //------------------------------------------------------------------------------------------

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Fresh collections are made here, so they exist before any tracker answer arrives.
        mStatsDict = new HashMap<>();
        mStatsDates = new ArrayList<>();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);

        mPeriod = valueForProperty("period", "days");
    }

    @Override
    public void setOwner(UIView owner) {
        super.setOwner(owner);

        mMainTracker = (owner != null) ? getMainTracker() : mMainTracker;
    }

    //------------------------------------------------------------------------------------------
    // ShowcaseObjectView Methods (Overrides)
    //------------------------------------------------------------------------------------------

    @Override
    public void updateDisplayUnitsForRange(final NSRange indexRange, final RunBlock handler) {
        // The handler is run with null once the collections hold the new answer.
        mMainTracker.queryUserStatsForPeriod(mPeriod, indexRange,
                new RunBlock() {
                    @Override
                    public void run(Object state) {
                        final HashMap<String, Object> statsData = (HashMap)state;
                        final HashMap<String, Object> statsDict = NSDictionary.getDictionaryForKey(statsData, "stats");

                        // Only the first page refreshes the summary.
                        if (indexRange.location == 0) {
                            BaseKit.performBlockAfterDelay(10, new Runnable() {
                                @Override
                                public void run() {
                                    updateSubviewsWithStatsData(statsData);
                                }
                            });
                        }

                        // The handler is skipped if the view was deactivated while the query was
                        // pending. The tracker answers on its queue thread; the lists are changed
                        // and the handler, as a showcase's always does, runs on the main thread.
                        performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // A range starting at 0 replaces the collections; later ranges
                                // append. If a date came back in two pages, it would be listed
                                // twice in mStatsDates but hold one value in mStatsDict.
                                if (indexRange.location == 0) {
                                    mStatsDict.clear();
                                    mStatsDates.clear();
                                }

                                if (statsDict != null) {
                                    mStatsDict.putAll(statsDict);
                                    mStatsDates.addAll(statsDict.keySet());
                                }

                                if (isActivated())
                                    handler.run(null);
                            }
                        });
                    }
                });
    }

    @Override
    public int getNumberOfDisplayUnits() {
        return mStatsDates.size();
    }

    @Override
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        // The index must be below getNumberOfDisplayUnits. The date's value must be a number.
        String date = mStatsDates.get(index);
        return getDisplayUnitForDate(date, NSDictionary.getNumberForKey(mStatsDict, date).intValue());
    }

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        // Every index in the range must be below mStatsDates.size(). Example: range (0, 5) with 3
        // dates fails at index 3.
        IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList();

        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int idx, BooleanPtr stop) {
                String date = mStatsDates.get(idx);
                Number time = NSDictionary.getNumberForKey(mStatsDict, date);

                displayUnits.add(getDisplayUnitForDate(date, time.intValue()));
            }
        });

        return displayUnits;
    }
}
