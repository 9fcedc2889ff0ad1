/*
 * Holds a series' identifier and title plus a raw data map, and reads optional fields from that
 * map on each call, with defaults for type and cover. updateWithSeries takes the title and map of
 * another series while keeping this identifier.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;

public class StoreSeries {
    private String mIdentifier;
    private String mTitle;
    private HashMap<String, Object> mDataDict;

    public StoreSeries(String identifier, String title, HashMap<String, Object> dataDict) {
        mIdentifier = identifier;
        mTitle = title;
        mDataDict = dataDict;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAuthor() {
        return NSDictionary.getStringForKey(mDataDict, "author");
    }

    public String getType() {
        // Falls back to "serial" when the map has no "type" value.
        return NSDictionary.getStringForKey(mDataDict, "type", "serial");
    }

    public String getPublisher() {
        return NSDictionary.getStringForKey(mDataDict, "publisher");
    }

    public String getCover() {
        String cover = NSDictionary.getStringForKey(mDataDict, "cover");
        if (cover == null) {
            // Example: identifier "s1" with no "cover" entry gives "s1_cover.jpg".
            cover = String.format("%s_cover.jpg", mIdentifier);
        }
        return cover;
    }

    public Date getPublicationDate() {
        String text = NSDictionary.getStringForKey(mDataDict, "published-at");
        if (text != null) {
            // Parsed with the pattern yyyy-MM-dd; when the key is absent the method returns null
            // without parsing.
            return NSDate.getDateWithString(text, "yyyy-MM-dd");
        }
        return null;
    }

    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }

    public void updateWithSeries(StoreSeries series) {
        mTitle = series.getTitle();
        // Adopts the other series' map object itself, so later changes to that map show here too.
        mDataDict = series.getDataDict();
    }
}
