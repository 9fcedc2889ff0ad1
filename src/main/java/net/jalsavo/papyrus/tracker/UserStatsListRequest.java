/*
 * Requests a user's statistics for a period and range as a GET to stats/users/ followed by the
 * user ID, so its period, location and length parameters travel in the query string. The parsed
 * reply dictionary is later passed to the handler kept here.
 */
package net.jalsavo.papyrus.tracker;

import java.util.ArrayList;

import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.RunBlock;

public class UserStatsListRequest extends TrackerDataRequest {

    //============================================================================================
    //  MARK: - Members

    private String mPeriod;
    private NSRange mRange;
    private RunBlock mHandler;
    public ArrayList<TrackRecord> mTracks;

    //============================================================================================
    //  Constructor

    public UserStatsListRequest(String period, NSRange range, RunBlock handler) {
        mPeriod = period;
        mRange = range;
        mHandler = handler;

        setValueForKey("period", mPeriod);
        // The range must be non-null; its fields are sent as strings, so location 20 and length 10
        // become location=20 and length=10 in the query.
        setValueForKey("location", String.valueOf(mRange.location));
        setValueForKey("length", String.valueOf(mRange.length));
    }

    //============================================================================================
    //  Properties

    public RunBlock getHandler() {
        return mHandler;
    }

    //============================================================================================
    //  Public Methods

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    @Override
    public String getPathForURL() {
        // The user ID comes from the session, or is "anonymous" without one, and is read when the
        // URL is built rather than at construction.
        return String.format("stats/users/%s", getUserID());
    }

    public String getPeriod() {
        return mPeriod;
    }

    public ArrayList<TrackRecord> getTracks() {
        return mTracks;
    }

}
