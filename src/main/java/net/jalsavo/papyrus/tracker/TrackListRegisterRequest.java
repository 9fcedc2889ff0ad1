/*
 * Turns a list of TrackRecord objects into the request body: the constructor copies each record's
 * fields into its own map and stores the list of maps under "tracks". Only the URL path is
 * overridden here.
 */
package net.jalsavo.papyrus.tracker;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.NSDate;

/**
 * Uploads reading tracks. Each track is sent with the keys the local track list uses, the date
 * in Unix seconds.
 */
public class TrackListRegisterRequest extends TrackerDataRequest {

    //============================================================================================
    //  MARK: - Members

    private ArrayList<TrackRecord> mTracks;

    //============================================================================================
    //  Constructor

    public TrackListRegisterRequest(ArrayList<TrackRecord> tracks) {
        mTracks = tracks;

        ArrayList<Object> trackArray = new ArrayList<Object>();
        for (TrackRecord track : tracks) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("user", track.getUser());
            item.put("item", track.getItem());
            item.put("product", track.getProduct());
            item.put("points", track.getPoints());
            // A null date leaves the "date" key out of that track's map, while a null user, item,
            // product or points is still put in with a null value.
            if (track.getDate() != null)
                item.put("date", NSDate.getLongLongValue(track.getDate()));
            item.put("duration", track.getDuration());
            item.put("location", track.getLocation());
            item.put("volume", track.getVolume());
            trackArray.add(item);
        }
        // An empty tracks list still stores an empty array under "tracks".
        setValueForKey("tracks", trackArray);
    }

    //============================================================================================
    //  Public Methods

    @Override
    public String getPathForURL() {
        return "tracks";
    }

    /**
     * Returns the list given to the constructor, not a copy. The body was built from the records'
     * values at construction, so later setter calls on those records do not reach it.
     */
    public ArrayList<TrackRecord> getTracks() {
        return mTracks;
    }

}
